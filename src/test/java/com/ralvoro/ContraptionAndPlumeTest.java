/*
 * Covers what a sub-level's image carries besides its own blocks. A Create contraption on the plot
 * is drawn into it, is blurred when it swings fast, and shows copycat blocks in their material. A
 * firing thruster adds a flame, and exhaust puffs drift outward. A moving, firing ship leaves a
 * separate contrail image that fades and then expires. Image extents are read from quad corners in
 * block units, and fading is read from alpha bytes.
 */
package com.ralvoro;

import static com.ralvoro.MapHost.MC;
import static com.ralvoro.MapHost.PLOT_X;
import static com.ralvoro.MapHost.PLOT_Y;
import static com.ralvoro.MapHost.PLOT_Z;
import static com.ralvoro.MapHost.block;
import static com.ralvoro.MapHost.drawing;
import static com.ralvoro.MapHost.frame;
import static com.ralvoro.MapHost.join;
import static com.ralvoro.MapHost.pixel;
import static com.ralvoro.MapHost.pose;
import static com.ralvoro.MapHost.shade;
import static com.ralvoro.MapHost.subLevel;
import static com.ralvoro.MapHost.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.rieno.gadgetsandgizmos.content.ThrusterBlockEntity;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.decoration.copycat.CopycatBlock;
import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource.BufferSource.Quad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.MapColor.Brightness;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** What a sub-level carries besides its blocks: Create contraptions, thruster plumes and their contrails. */
class ContraptionAndPlumeTest {
    @Test
    void contraptionOnSubLevelDrawnWithItBlurredWhenFastAndCopycatsInTheirMaterial() throws Exception {
        ClientLevel level = join("create");
        level.setBlock(new BlockPos(PLOT_X, PLOT_Y, PLOT_Z), block(MapColor.STONE));
        Contraption arm = new Contraption();
        arm.addBlock(new BlockPos(0, 0, 0), block(MapColor.WOOD), null);
        arm.addBlock(new BlockPos(1, 0, 0), new CopycatBlock().defaultBlockState(),
                new CopycatBlockEntity(new BlockPos(1, 0, 0), block(MapColor.COLOR_RED)));
        // The entity stands at plot x + 2, inside the plot, so it is drawn with the sub-level
        // rather than as a world contraption. Its block at local (0, 0, 0) shows at x = 2, and the
        // copycat at local (1, 0, 0) shows at x = 3.
        AbstractContraptionEntity entity = new AbstractContraptionEntity(arm, new Vec3(PLOT_X + 2, PLOT_Y, PLOT_Z), 0);
        level.addEntity(entity);
        subLevel(level, pose(0, 80, 0));

        // Pose (0, 80, 0) puts the plot origin at block (0, 0). At noon the light is 1, so each
        // pixel is its colour's plain NORMAL shade.
        Quad quad = drawing(tick(level, 1), "sublevel/").get(0);
        assertEquals(shade(MapColor.STONE, Brightness.NORMAL, 1f), pixel(quad, 0, 0));
        assertEquals(shade(MapColor.WOOD, Brightness.NORMAL, 1f), pixel(quad, 2, 0));
        // The copycat pixel must show its held red material.
        assertEquals(shade(MapColor.COLOR_RED, Brightness.NORMAL, 1f), pixel(quad, 3, 0));

        // A quarter turn in one tick: the swinging block smears into a see-through blur.
        entity.move(entity.getAnchorVec(), 90);
        // Any alpha strictly between 0 and 255 shows a see-through blurred pixel.
        NativeImage blurred = texture(drawing(tick(level, 1), "sublevel/").get(0));
        assertTrue(alphas(blurred).anyMatch(alpha -> alpha > 0 && alpha < 255));
    }

    @Test
    void firingThrusterAddsFlameAndPuffsAndAPowerChangeReRasters() throws Exception {
        ClientLevel level = join("plume");
        ThrusterBlockEntity thruster = thruster(level, Direction.EAST);
        thruster.setThrottle(0.05f);
        subLevel(level, pose(0, 80, 0));
        // With east exhaust at throttle 0.05, the third corner's x must pass x = 1, which is the
        // thruster block's far edge.
        float low = drawing(tick(level, 1), "sublevel/").get(0).corners().get(2).x;
        assertTrue(low > 1, "the flame core reaches past the thruster block");

        thruster.setThrottle(1f);
        // No tick runs here. The bare frame() must re-raster right after the throttle change, so
        // the longer flame shows in the same tick.
        float high = drawing(frame(), "sublevel/").get(0).corners().get(2).x;
        assertTrue(high > low, "the same tick's frame re-rasters the longer flame");

        // Puffs drift out along the exhaust, beyond the longest flame core.
        assertTrue(drawing(tick(level, 20), "sublevel/").get(0).corners().get(2).x > 7);
    }

    @Test
    void movingShipLeavesAContrailThatFadesAndExpires() throws Exception {
        ClientLevel level = join("contrail");
        ThrusterBlockEntity thruster = thruster(level, Direction.WEST);
        thruster.setThrottle(1f);
        ClientSubLevel ship = subLevel(level, pose(0, 100, 0));
        // The ship moves one block a tick for 80 ticks with its west-facing thruster at full
        // throttle, which lays down the trail.
        for (int x = 1; x <= 80; x++) {
            ship.setPose(pose(x, 100, 0));
            tick(level, 1);
        }
        // With the throttle at zero, no new trail is laid. The single contrail quad is measured as
        // it stands.
        thruster.setThrottle(0f);
        List<Quad> contrail = drawing(frame(), "contrails");
        assertEquals(1, contrail.size());
        // Only pixels with alpha above zero are averaged, so transparent background does not hide
        // the fading.
        double fresh = alphas(texture(contrail.get(0))).filter(alpha -> alpha > 0).average().getAsDouble();

        double aged = alphas(texture(drawing(tick(level, 500), "contrails").get(0))).filter(alpha -> alpha > 0).average().getAsDouble();
        assertTrue(aged < fresh, aged + " < " + fresh);
        // One more full lifetime of ticks, on top of the 500, leaves no contrail quad at all.
        assertTrue(drawing(tick(level, MapConfig.CONTRAIL_LIFETIME_TICKS), "contrails").isEmpty());
    }

    /** A firing-capable thruster at the plot's origin, its exhaust along {@code facing}. */
    private static ThrusterBlockEntity thruster(ClientLevel level, Direction facing) {
        // The thruster sits at the plot origin, so it appears at block (0, 0) under the poses
        // these tests use.
        BlockPos pos = new BlockPos(PLOT_X, PLOT_Y, PLOT_Z);
        // FACING sets which way the exhaust points.
        level.setBlock(pos, new Block(MapColor.METAL, true, true).defaultBlockState().setValue(BlockStateProperties.FACING, facing));
        ThrusterBlockEntity thruster = new ThrusterBlockEntity(pos);
        level.setBlockEntity(thruster);
        return thruster;
    }

    private static NativeImage texture(Quad quad) {
        // This reads the uploaded texture's pixels, so the checks see exactly what the quad shows.
        return MC.getTextureManager().getTexture(quad.texture()).getPixels();
    }

    private static IntStream alphas(NativeImage image) {
        // Pixels are walked row by row as index i: x = i mod width, y = i / width. The unsigned
        // shift keeps the alpha byte as 0 to 255.
        return IntStream.range(0, image.getWidth() * image.getHeight())
                .map(i -> image.getPixelRGBA(i % image.getWidth(), i / image.getWidth()) >>> 24);
    }
}
