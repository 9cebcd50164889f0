/*
 * Drives a client level through the MapHost helpers and checks how a sub-level is drawn on the
 * minimap and the world map. Each test joins a named level, places coloured blocks in the plot,
 * spawns the sub-level at a pose, renders a frame and takes the quads whose texture names start
 * with "sublevel/". Corners are compared in map units, where map Y is world Z, and pixels are
 * compared against MapHost.shade for a map colour, a hillshade brightness and a light factor. The
 * last test calls SublevelMapTexture directly to check the reason strings that decide when an
 * image is rastered again.
 */
package com.ralvoro;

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
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource.BufferSource.Quad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.MapColor.Brightness;

import org.joml.Quaterniond;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The minimap and world map drawing a sub-level: colours, hillshade, light, pose, occlusion, cave mode. */
class MapRenderTest {
    @Test
    void subLevelDrawnOnBothMapsWithColoursHillshadeAndLight() throws Exception {
        ClientLevel level = join("render");
        // A column of three cells: flat red, a raised blue step (lit by a lamp), then yellow back down.
        level.setBlock(new BlockPos(PLOT_X, PLOT_Y, PLOT_Z), block(MapColor.COLOR_RED));
        level.setBlock(new BlockPos(PLOT_X, PLOT_Y + 1, PLOT_Z + 1), block(MapColor.COLOR_BLUE));
        level.setBlock(new BlockPos(PLOT_X, PLOT_Y, PLOT_Z + 2), block(MapColor.COLOR_YELLOW));
        level.setBlockLight(new BlockPos(PLOT_X, PLOT_Y + 2, PLOT_Z + 1), 15);
        subLevel(level, pose(5, 80, -3));

        // Both surfaces must give the same quad and pixels, so the surface name is passed as the
        // assertion message to show which one failed.
        for (String surface : List.of("minimap", "worldmap")) {
            Quad quad = drawing(frame(surface, MapOcclusion.SURFACE), "sublevel/").get(0);
            // The three cells run along plot Z from the pose at world (5, -3), one block wide in X
            // and three long, so the quad spans map X 5 to 6 and map Y -3 to 0.
            assertEquals(List.of(new Vector3f(5, -3, 0), new Vector3f(5, 0, 0), new Vector3f(6, 0, 0), new Vector3f(6, -3, 0)),
                    quad.corners(), surface);
            // The hooks' pose: 4 pixels a block around the camera at block (0, 0).
            assertEquals(new Vector3f(24, 0, 0), quad.screenCorners().get(2), surface);
            // Pixel rows follow plot Z: row -3 is the red cell, which is expected at normal
            // brightness as the first cell of the column.
            assertEquals(shade(MapColor.COLOR_RED, Brightness.NORMAL, 1f), pixel(quad, 5, -3), surface);
            // The blue cell sits one block above the red cell before it, so it is expected bright.
            assertEquals(shade(MapColor.COLOR_BLUE, Brightness.HIGH, 1f), pixel(quad, 5, -2), surface);
            // The yellow cell drops one block below the blue cell before it, so it is expected
            // dark.
            assertEquals(shade(MapColor.COLOR_YELLOW, Brightness.LOW, 1f), pixel(quad, 5, -1), surface);
        }

        // At midnight only the lamp-lit block keeps its full colour.
        level.setDayTime(18000);
        Quad night = drawing(frame(), "sublevel/").get(0);
        // The expected red is shaded by the level's own sky darkening at this time, not by a fixed
        // number.
        float sky = level.getSkyDarken(1.0F);
        // Guards that the factor really dropped, so the checks below can tell a lamp-lit cell from
        // an unlit one.
        assertTrue(sky < 0.5f);
        assertEquals(shade(MapColor.COLOR_RED, Brightness.NORMAL, sky), pixel(night, 5, -3));
        // The block light of 15 set above the blue step keeps its factor at 1 even though the sky
        // has darkened.
        assertEquals(shade(MapColor.COLOR_BLUE, Brightness.HIGH, 1f), pixel(night, 5, -2));
    }

    @Test
    void rotatedAndScaledPoseLandsWhereItShould() throws Exception {
        ClientLevel level = join("pose");
        level.setBlock(new BlockPos(PLOT_X + 2, PLOT_Y, PLOT_Z), block(MapColor.COLOR_RED));
        // A quarter turn about Y at twice the size: plot offset (2.5, 0.5, 0.5) becomes (1, 1, -5).
        subLevel(level, pose(10, 80, 10, new Quaterniond().rotateY(Math.PI / 2), 2));

        Quad quad = drawing(frame(), "sublevel/").get(0);
        // The rotated offset puts the block's centre at world (11, 81, 5), and at double scale its
        // footprint is 2 by 2, so the quad runs from map (10, 4) to (12, 6).
        assertEquals(new Vector3f(10, 4, 0), quad.corners().get(0));
        assertEquals(new Vector3f(12, 6, 0), quad.corners().get(2));
        // (11, 5) is the centre of that footprint.
        assertEquals(shade(MapColor.COLOR_RED, Brightness.NORMAL, 1f), pixel(quad, 11, 5));
    }

    @Test
    void higherTerrainHidesImageryAndCaveModeHidesWhatIsAboveTheLayer() throws Exception {
        ClientLevel level = join("occlusion");
        // Plot Y 64 shows at world Y 60.5 (under the grass), 70 at 66.5 and 84 at 80.5.
        level.setBlock(new BlockPos(PLOT_X, PLOT_Y, PLOT_Z), block(MapColor.COLOR_RED));
        level.setBlock(new BlockPos(PLOT_X + 1, PLOT_Y + 6, PLOT_Z), block(MapColor.COLOR_BLUE));
        level.setBlock(new BlockPos(PLOT_X + 2, PLOT_Y + 20, PLOT_Z), block(MapColor.COLOR_YELLOW));
        subLevel(level, pose(0, 60, 0));

        // Pose X 0 puts each plot column PLOT_X + i at map X i, so pixels 0, 1 and 2 are the red,
        // blue and yellow blocks.
        Quad surface = drawing(frame(), "sublevel/").get(0);
        // The red block lies under the terrain, so its pixel stays 0 on the surface map.
        assertEquals(0, pixel(surface, 0, 0));
        assertEquals(shade(MapColor.COLOR_BLUE, Brightness.NORMAL, 1f), pixel(surface, 1, 0));
        assertEquals(shade(MapColor.COLOR_YELLOW, Brightness.NORMAL, 1f), pixel(surface, 2, 0));

        // Cave mode at Y 70 (a layer change re-rasters after 5 ticks): the floor is the grass; the yellow
        // block above the layer is cut away.
        for (int i = 0; i < 5; i++) level.tick();
        Quad cave = drawing(frame("minimap", 70), "sublevel/").get(0);
        // The red block is still below the grass floor, so its pixel stays 0 in cave mode too.
        assertEquals(0, pixel(cave, 0, 0));
        // Blue at 66.5 lies between the floor and the layer and is kept.
        assertEquals(shade(MapColor.COLOR_BLUE, Brightness.NORMAL, 1f), pixel(cave, 1, 0));
        // Yellow at 80.5 is above the layer and is cut to 0.
        assertEquals(0, pixel(cave, 2, 0));
    }

    @Test
    void rasterTriggers() throws Exception {
        ClientLevel level = join("triggers");
        level.setBlock(new BlockPos(PLOT_X, PLOT_Y, PLOT_Z), block(MapColor.COLOR_RED));
        Pose3dc pose = pose(0, 80, 0);
        ClientSubLevel subLevel = subLevel(level, pose);
        // A texture built outside the renderer, so the test controls every input to rasterTrigger.
        SublevelMapTexture texture = new SublevelMapTexture(subLevel.getUniqueId());
        String first = texture.rasterTrigger(subLevel, 100, subLevel.getPlot().getBoundingBox(), pose, 1f, MapOcclusion.SURFACE);
        // With no earlier raster, the first call reports the first-raster reason.
        assertEquals("first raster", first);
        // This raster at tick 100, with sky 1 and the surface layer, is the baseline for the
        // checks below; none of the later calls rasters again.
        texture.raster(subLevel, pose, 100, 1f, MapOcclusion.SURFACE, first);

        // One tick later with nothing changed there is no reason, so the result is null.
        assertNull(trigger(texture, subLevel, 101, pose, 1f, MapOcclusion.SURFACE));
        assertEquals("sky brightness changed", trigger(texture, subLevel, 101, pose, 0.9f, MapOcclusion.SURFACE));
        // Cave layer 70 four ticks after the raster is not yet a reason; at tick 105, five ticks
        // after, it is.
        assertNull(trigger(texture, subLevel, 104, pose, 1f, 70), "a cave layer change waits 5 ticks");
        assertEquals("cave layer changed surface -> cave@70", trigger(texture, subLevel, 105, pose, 1f, 70));
        // Only the scale differs here, and in the next check only the orientation, with every
        // other input as at the baseline.
        assertEquals("scale changed", trigger(texture, subLevel, 101, pose(0, 80, 0, new Quaterniond(), 2), 1f, MapOcclusion.SURFACE));
        assertEquals("orientation changed",
                trigger(texture, subLevel, 101, pose(0, 80, 0, new Quaterniond().rotateY(0.1), 1), 1f, MapOcclusion.SURFACE));
        // Forty ticks after the raster, with unchanged inputs, the reason is the interval.
        assertEquals("interval", trigger(texture, subLevel, 140, pose, 1f, MapOcclusion.SURFACE));
        // A second block beside the first widens the plot, and the helper reads the bounds afresh,
        // so the next check sees new bounds; only the start of that message is fixed.
        level.setBlock(new BlockPos(PLOT_X + 1, PLOT_Y, PLOT_Z), block(MapColor.COLOR_RED));
        assertTrue(trigger(texture, subLevel, 101, pose, 1f, MapOcclusion.SURFACE).startsWith("plot bounds changed"));
        // Releases the texture made in this test.
        texture.close();
    }

    /**
     * Reads the plot's bounding box on every call, so the block added late in rasterTriggers shows
     * up as changed bounds.
     */
    private static String trigger(SublevelMapTexture texture, ClientSubLevel subLevel, long gameTime, Pose3dc pose,
            float sky, int caveLayer) {
        return texture.rasterTrigger(subLevel, gameTime, subLevel.getPlot().getBoundingBox(), pose, sky, caveLayer);
    }
}
