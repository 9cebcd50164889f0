package com.ralvoro;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;

/**
 * The contrail map: recorded exhaust points drawn onto the map as a
 * drifting, fading cloud of blurred clumps, in absolute world positions.
 */
final class ContrailMap {
    /**
     * The top byte is fully opaque alpha; the fade is carried by sample weights.
     */
    private static final int CONTRAIL_COLOR = 0xFFF8F0EB;
    /** Re-composite if the sky brightness drifted this far since the last bake. */
    private static final float SKY_BRIGHTNESS_EPSILON = 0.02f;
    /**
     * Caps the cloud at 1024 points times CONTRAIL_CLUMPS clumps per compose.
     */
    private static final int MAX_POINTS = 1024;

    private record Point(double x, double y, double z, long born) {
    }

    private static final ArrayDeque<Point> POINTS = new ArrayDeque<>();
    /** The composed cloud; rebuilt only when points changed, on a
     *  periodic refresh, when the sky brightness drifted or the cave
     *  layer changed. */
    private static final SampleImage IMAGE = new SampleImage(ResourceLocation.fromNamespaceAndPath(RalvoRo.MOD_ID, "contrails"));
    /**
     * Set by add and cleared by compose.
     */
    private static boolean dirty;
    /** Game time of the last compose. */
    private static long lastComposeGameTime = Long.MIN_VALUE;

    private ContrailMap() {
    }

    /** Records a point, dropping the oldest once the buffer is full. */
    static void add(double x, double y, double z, long gameTime) {
        if (POINTS.size() >= MAX_POINTS) {
            POINTS.pollFirst();
        }
        POINTS.addLast(new Point(x, y, z, gameTime));
        dirty = true;
    }

    /** Expires old points, re-composes the cloud when due and draws it. */
    static void render(ImageSink sink, ClientLevel level, long gameTime,
                       float skyBrightness, int caveLayer) {
        // Points are appended in call order, so expiry stops at the first live point. This assumes
        // add receives non-decreasing game times.
        while (!POINTS.isEmpty() && gameTime - POINTS.peekFirst().born >= MapConfig.CONTRAIL_LIFETIME_TICKS) {
            POINTS.pollFirst();
        }
        if (POINTS.isEmpty()) {
            if (IMAGE.hasContent()) IMAGE.clear();
            return;
        }
        // A cave layer change re-composes at most every 5 ticks.
        boolean due = dirty
                || gameTime - lastComposeGameTime >= MapConfig.CONTRAIL_REFRESH_TICKS
                || Math.abs(skyBrightness - bakedSkyBrightness) > SKY_BRIGHTNESS_EPSILON
                || (caveLayer != bakedCaveLayer && gameTime - lastComposeGameTime >= 5);
        if (due) {
            compose(level, gameTime, skyBrightness, caveLayer);
        }
        if (IMAGE.hasContent()) sink.accept(IMAGE, 0, 0);
    }

    /** The sky brightness and cave layer the cloud was last composed with. */
    private static float bakedSkyBrightness = -1f;
    private static int bakedCaveLayer = MapOcclusion.SURFACE;

    /** Rebuilds the cloud: each live point spawns three blurred clumps
     *  that spread, drift and fade with age. */
    private static void compose(ClientLevel level, long gameTime,
                                float skyBrightness, int caveLayer) {
        dirty = false;
        lastComposeGameTime = gameTime;
        bakedSkyBrightness = skyBrightness;
        bakedCaveLayer = caveLayer;
        List<SampleImage.BlurSample> clumps = new ArrayList<>(POINTS.size() * MapConfig.CONTRAIL_CLUMPS);
        for (Point point : POINTS) {
            double age = gameTime - point.born;
            double ageFrac = age / MapConfig.CONTRAIL_LIFETIME_TICKS;
            // A negative age comes from a point stamped later than the current game time; such
            // points are skipped rather than drawn.
            if (ageFrac < 0 || ageFrac >= 1.0) {
                continue;
            }
            // The seed depends only on the point. Its clumps therefore keep the same random
            // offsets on every re-compose, and only the age terms move them.
            long seed = point.born * 0x9E3779B97F4A7C15L ^ Double.doubleToLongBits(point.x + point.z);
            // Full strength for the first half of the lifetime, then a linear fade.
            double fadeOut = ageFrac < 0.5 ? 1.0 : (1.0 - ageFrac) * 2.0;
            // Fades in over the first 8 ticks: at age 4 the weight is half of CONTRAIL_OPACITY.
            float baseWeight = (float) (MapConfig.CONTRAIL_OPACITY * Math.min(1.0, age / 8.0) * fadeOut);
            // Clumps spread further apart as they age.
            double spread = 0.6 + 2.0 * ageFrac;
            for (int i = 0; i < MapConfig.CONTRAIL_CLUMPS; i++) {
                // Gives each of the point's clumps its own stable seed.
                long s = seed + i * 0xD6E8FEB86659FD93L;
                double drift = age * MapConfig.CONTRAIL_DRIFT_SPEED * (1.0 + ThrusterPlumeRaster.noise(s, 3, 1));
                double whirlR = (0.7 + 1.5 * ageFrac) * (1.0 + 0.6 * ThrusterPlumeRaster.noise(s, 3, 2));
                float weight = baseWeight * (0.66f + (float) ThrusterPlumeRaster.noise(s, 3, 3) * 0.8f);
                clumps.add(new SampleImage.BlurSample(
                        point.x + ThrusterPlumeRaster.noise(s, 0, 1) * 2.0 * spread
                                + ThrusterPlumeRaster.noise(s, 1, 1) * 2.0 * drift,
                        point.y + ThrusterPlumeRaster.noise(s, 0, 2) * 0.6 * spread
                                + ThrusterPlumeRaster.noise(s, 1, 2) * 0.6 * drift,
                        point.z + ThrusterPlumeRaster.noise(s, 0, 3) * 2.0 * spread
                                + ThrusterPlumeRaster.noise(s, 1, 3) * 2.0 * drift,
                        CONTRAIL_COLOR, 6, weight, whirlR, whirlR));
            }
        }
        // The cloud is drawn at an absolute origin, so occlusion is sampled absolutely too.
        SampleImage.HeightSampler occlusion = MapOcclusion.sampler(level, caveLayer, 0, 0, 0);
        double maxVisibleY = MapOcclusion.maxVisibleY(level, caveLayer, 0);
        // No plain samples are passed; the cloud is made of blur samples only.
        IMAGE.compose(List.of(), clumps, skyBrightness, occlusion, maxVisibleY);
    }

    /** Lifecycle hook: drops all points and the composed cloud. */
    static void reset() {
        POINTS.clear();
        IMAGE.clear();
        dirty = false;
        lastComposeGameTime = Long.MIN_VALUE;
        bakedSkyBrightness = -1f;
        bakedCaveLayer = MapOcclusion.SURFACE;
    }
}
