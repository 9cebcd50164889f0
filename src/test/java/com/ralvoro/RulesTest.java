/*
 * Unit checks, with no world, of two rules: MapMotionMemory judges from timed position samples per
 * object whether that object travelled recently, and SampleImage.compose turns surface and blur
 * samples into pixels. Motion state is kept statically per object, so the test resets it at the
 * end.
 */
package com.ralvoro;

import static com.ralvoro.MapHost.shade;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.MapColor.Brightness;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: how motion is judged, and how samples become pixels. */
class RulesTest {
    @Test
    void motionMemorySpeedGapAndRelocationRules() {
        Object ship = new Object();
        MapMotionMemory.sample(ship, 0, 0, 0, 100);
        // 0.04 blocks in one tick is below the moving speed, so it does not count as travel.
        MapMotionMemory.sample(ship, 0.04, 0, 0, 101);
        assertFalse(MapMotionMemory.travelledRecently(ship, 101), "under the moving speed");
        // 0.16 blocks over the two ticks to 103 is 0.08 a tick, which does count as travel.
        MapMotionMemory.sample(ship, 0.2, 0, 0, 103);
        // The memory holds through MOTION_MEMORY_TICKS after the last moving sample and is gone
        // one tick later.
        assertTrue(MapMotionMemory.travelledRecently(ship, 103 + MapConfig.MOTION_MEMORY_TICKS));
        assertFalse(MapMotionMemory.travelledRecently(ship, 104 + MapConfig.MOTION_MEMORY_TICKS), "memory expired");

        Object drifting = new Object();
        MapMotionMemory.sample(drifting, 0, 0, 0, 100);
        // 3 blocks over 100 ticks is too slow to count as moving and too short to count as a
        // relocation.
        MapMotionMemory.sample(drifting, 3, 0, 0, 200);
        assertFalse(MapMotionMemory.travelledRecently(drifting, 200), "across a long gap, 3 blocks is no relocation");
        // Five more blocks over the next 100 ticks counts as travel.
        MapMotionMemory.sample(drifting, 8, 0, 0, 300);
        assertTrue(MapMotionMemory.travelledRecently(drifting, 300));
        // A sample timed earlier than the last one clears what was remembered.
        MapMotionMemory.sample(drifting, 8, 0, 0, 250);
        assertFalse(MapMotionMemory.travelledRecently(drifting, 250), "a clock stepping back resets the motion");
        MapMotionMemory.reset();
    }

    @Test
    void sampleImageKeepsEachColumnsHighestSampleAndBlendsBlurOverIt() {
        SampleImage image = new SampleImage(ResourceLocation.fromNamespaceAndPath("ralvoro", "test/compose"));
        // Column 0 gets red at height 1 and blue at height 3, column 1 gets red only, and columns
        // 1 and 2 each get a white blur sample of weight 0.5.
        image.compose(List.of(
                        new SampleImage.Sample(0.5, 1, 0.5, MapColor.COLOR_RED, 0, 0.5, 0.5),
                        new SampleImage.Sample(0.5, 3, 0.5, MapColor.COLOR_BLUE, 0, 0.5, 0.5),
                        new SampleImage.Sample(1.5, 1, 0.5, MapColor.COLOR_RED, 0, 0.5, 0.5)),
                List.of(new SampleImage.BlurSample(1.5, 2, 0.5, 0xFFFFFFFF, 15, 0.5f, 0.5, 0.5),
                        new SampleImage.BlurSample(2.5, 2, 0.5, 0xFFFFFFFF, 15, 0.5f, 0.5, 0.5)),
                1f, null, Double.POSITIVE_INFINITY);
        int[] pixels = image.snapshot();
        // The higher blue sample wins column 0.
        assertEquals(shade(MapColor.COLOR_BLUE, Brightness.NORMAL, 1f), pixels[0]);
        int red = shade(MapColor.COLOR_RED, Brightness.NORMAL, 1f);
        // Expected blend: each colour channel is red × 0.5 + 255 × 0.5, truncated, with alpha kept
        // opaque.
        int halfway = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8)
            halfway |= (int) (((red >> shift) & 0xFF) * 0.5f + 255 * 0.5f) << shift;
        assertEquals(halfway, pixels[1], "blur half over the red surface");
        // White at weight 0.5 gives alpha 127, which is 0x7F.
        assertEquals(0x7FFFFFFF, pixels[2], "blur alone: its colour, its weight as alpha");
        image.close();
    }
}
