/*
 * Checks that the world map can draw a dimension the player has left. A sub-level's image is made
 * in the nether, the player logs out, joins the overworld and browses the nether from there. The
 * image must come back at the same place and colour, and its texture must be freed once browsing
 * stops.
 */
package com.ralvoro;

import static com.ralvoro.MapHost.MC;
import static com.ralvoro.MapHost.PLOT_X;
import static com.ralvoro.MapHost.PLOT_Y;
import static com.ralvoro.MapHost.PLOT_Z;
import static com.ralvoro.MapHost.block;
import static com.ralvoro.MapHost.drawing;
import static com.ralvoro.MapHost.join;
import static com.ralvoro.MapHost.pixel;
import static com.ralvoro.MapHost.pose;
import static com.ralvoro.MapHost.subLevel;
import static com.ralvoro.MapHost.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource.BufferSource;
import net.minecraft.client.renderer.MultiBufferSource.BufferSource.Quad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

/** The world map browsing a dimension the player is not in. */
class BrowsedDimensionTest {
    @Test
    void worldMapDrawsAnotherDimensionsSavedImagesAndReleasesThemWhenItStops() throws Exception {
        ClientLevel nether = join("browse", Level.NETHER);
        nether.setBlock(new BlockPos(PLOT_X, PLOT_Y, PLOT_Z), block(MapColor.COLOR_RED));
        subLevel(nether, pose(2, 80, 2));
        // Three ticks let the image be rastered. Pose (2, 80, 2) shows the red plot-origin block
        // at block (2, 2), and that pixel is kept for comparison after the reload.
        Quad saved = drawing(tick(nether, 3), "sublevel/").get(0);
        int red = pixel(saved, 2, 2);
        // The logout handler saves and resets the held images, so the nether image now exists only
        // in the save.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());

        ClientLevel overworld = join("browse");
        tick(overworld, 1);
        List<Quad> browsed = List.of();
        // The browsed image may not be ready on the first frame. The loop redraws up to 300 times,
        // 10 ms apart, and stops at the first frame that draws a quad.
        for (int i = 0; i < 300 && browsed.isEmpty(); i++, Thread.sleep(10)) {
            PoseStack poseStack = new PoseStack();
            poseStack.scale(4, 4, 1);
            BufferSource buffers = new BufferSource();
            SublevelMapRenderer.renderBrowsedDimension(poseStack, buffers, 0, 0, 0.0F, MapOcclusion.SURFACE, Level.NETHER);
            browsed = buffers.drawn();
        }
        assertEquals(saved.corners(), browsed.get(0).corners());
        assertEquals(red, pixel(browsed.get(0), 2, 2));

        // These ticks draw only minimap frames, so the browse sits idle. One tick past the expiry,
        // its texture is no longer registered.
        tick(overworld, MapConfig.BROWSED_IDLE_EXPIRY_TICKS + 1);
        assertNull(MC.getTextureManager().getTexture(browsed.get(0).texture()));
    }
}
