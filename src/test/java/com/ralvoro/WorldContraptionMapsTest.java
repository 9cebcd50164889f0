/*
 * Checks Create contraption entities placed straight in the world rather than on a sub-level. cart
 * builds a two-block contraption and adds it to the level; the tests then tick and take the quads
 * whose texture names start with "contraption/". The live image is drawn at the anchor, a parked
 * contraption's image is held after it leaves tracking while a recently moved one's is not, and a
 * held image survives a logout and rejoin through persistence.
 */
package com.ralvoro;

import static com.ralvoro.MapHost.block;
import static com.ralvoro.MapHost.drawing;
import static com.ralvoro.MapHost.frameUntil;
import static com.ralvoro.MapHost.join;
import static com.ralvoro.MapHost.pixel;
import static com.ralvoro.MapHost.shade;
import static com.ralvoro.MapHost.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource.BufferSource.Quad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.MapColor.Brightness;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** Create contraptions standing in the world, off any sub-level. */
class WorldContraptionMapsTest {
    /** A two-block cart, wood then red along X, anchored at (x, 65, z). */
    private static AbstractContraptionEntity cart(ClientLevel level, double x, double z) {
        // Block (0, 0, 0) is wood and block (1, 0, 0) is red, so the cart spans two blocks along
        // X.
        Contraption contraption = new Contraption();
        contraption.addBlock(new BlockPos(0, 0, 0), block(MapColor.WOOD), null);
        contraption.addBlock(new BlockPos(1, 0, 0), block(MapColor.COLOR_RED), null);
        // Yaw 0 leaves the blocks unturned, so each block's X offset adds straight to the anchor
        // X.
        AbstractContraptionEntity cart = new AbstractContraptionEntity(contraption, new Vec3(x, 65, z), 0);
        level.addEntity(cart);
        return cart;
    }

    @Test
    void worldContraptionDrawnAtItsWorldPosition() throws Exception {
        ClientLevel level = join("cart");
        cart(level, 5, 7);
        // One tick is enough for the image to be drawn.
        Quad quad = drawing(tick(level, 1), "contraption/").get(0);
        // At anchor (5, 7), the two blocks cover map X 5 to 7 and map Y 7 to 8.
        assertEquals(new Vector3f(5, 7, 0), quad.corners().get(0));
        assertEquals(new Vector3f(7, 8, 0), quad.corners().get(2));
        // Pixel (5, 7) is the wood block and pixel (6, 7) the red one.
        assertEquals(shade(MapColor.WOOD, Brightness.NORMAL, 1f), pixel(quad, 5, 7));
        assertEquals(shade(MapColor.COLOR_RED, Brightness.NORMAL, 1f), pixel(quad, 6, 7));
    }

    @Test
    void parkedContraptionHeldWhenItLeavesTrackingAndTravellingOneDropped() throws Exception {
        ClientLevel level = join("cart-hold");
        AbstractContraptionEntity parked = cart(level, 5, 7);
        AbstractContraptionEntity travelling = cart(level, -10, -10);
        // Moving the cart one block a tick for three ticks makes it count as travelling.
        for (int x = -9; x <= -7; x++) {
            travelling.move(new Vec3(x, 65, -10), 0);
            tick(level, 1);
        }
        // Both carts leave tracking in the same step.
        level.removeEntity(parked);
        level.removeEntity(travelling);
        List<Quad> held = drawing(tick(level, 1), "contraption/");
        // Only the parked cart's image remains, still at its anchor (5, 7).
        assertEquals(1, held.size());
        assertEquals(new Vector3f(5, 7, 0), held.get(0).corners().get(0));
    }

    @Test
    void heldContraptionSavedAndRestoredThroughPersistence() throws Exception {
        ClientLevel level = join("cart-persist");
        cart(level, 5, 7);
        // Three ticks let the live image be drawn before its corners and red pixel are kept.
        Quad live = drawing(tick(level, 3), "contraption/").get(0);
        int red = pixel(live, 6, 7);
        // Logging out writes this world's held images.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());

        ClientLevel again = join("cart-persist");
        // No cart exists after the rejoin, so the quad can only come from the saved file;
        // frameUntil keeps rendering until it appears.
        Quad restored = drawing(frameUntil(quads -> !drawing(quads, "contraption/").isEmpty()), "contraption/").get(0);
        assertEquals(live.corners(), restored.corners());
        assertEquals(red, pixel(restored, 6, 7));

        // Back in range, the contraption takes its restored image's place.
        cart(again, 5, 7);
        // The live cart and the restored image stand at the same place, and only one quad is drawn
        // for them.
        assertEquals(1, drawing(tick(again, 1), "contraption/").size());
    }
}
