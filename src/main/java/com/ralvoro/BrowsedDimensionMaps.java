package com.ralvoro;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Lets the world map browse a dimension other than the live one: while the
 * map draws it, the map images held for that dimension by
 * {@link MapPersistence} are loaded in the background, uploaded a few at a
 * time and drawn at their stored world positions.
 */
final class BrowsedDimensionMaps {
    /**
     * Null means no dimension is browsed. A null value never equals the incoming dimension, so the
     * first render always starts a load.
     */
    private static ResourceKey<Level> loaded;
    private static CompletableFuture<MapPersistence.Saved> loading;
    private static final Deque<MapPersistence.Held> QUEUE = new ArrayDeque<>();
    private static final List<Placed> PLACED = new ArrayList<>();
    /**
     * This counter is never reset, so restored images get fresh texture names even after a reset
     * or a dimension switch.
     */
    private static int nextTextureId;
    /** Game time of the last draw; used to notice that the map stopped
     *  browsing this dimension. */
    private static long lastDrawnGameTime = Long.MIN_VALUE;

    private BrowsedDimensionMaps() {
    }

    /** Draws the browsed dimension's held images, starting a load whenever
     *  the browsed dimension changes. Images too small on screen are
     *  skipped. */
    static void render(ImageSink sink, ResourceKey<Level> dimension, long gameTime, float pixelsPerBlock,
                       int caveLayer) {
        // Dimension switch: drop textures, images and queue, then reload.
        if (!dimension.equals(loaded)) {
            reset();
            loaded = dimension;
            loading = MapPersistence.loadAsync(dimension);
            RalvoRo.LOGGER.info("world map is browsing {}; reading its held map images",
                    dimension.location());
        }
        // Refreshed on every draw; expireIfUnused measures idle time from this value.
        lastDrawnGameTime = gameTime;
        pump();
        // Draw bottom-to-top so higher images stack over lower ones.
        PLACED.sort(Comparator.comparingDouble(Placed::worldY));
        for (Placed placed : PLACED) {
            // Only images baked for the cave layer being shown.
            if (placed.bakedCaveLayer() != caveLayer) continue;
            // Sub-pixel structures are skipped.
            double onScreenEdge = Math.max(placed.image().width(), placed.image().depth()) * pixelsPerBlock;
            if (onScreenEdge < MapConfig.MIN_ON_SCREEN_EDGE) continue;
            sink.accept(placed.image(), placed.originX(), placed.originZ());
        }
    }

    /** Finishes the held-map load and uploads at most eight queued images
     *  per call so a dimension full of structures never hitches. */
    private static void pump() {
        // The load is only collected once it has finished, so join never blocks the render thread.
        if (loading != null && loading.isDone()) {
            try {
                MapPersistence.Saved saved = loading.join();
                QUEUE.addAll(saved.subLevels());
                QUEUE.addAll(saved.contraptions());
                RalvoRo.LOGGER.info("browsed dimension holds {} map image(s)", saved.size());
            } catch (RuntimeException e) {
                RalvoRo.LOGGER.warn("Failed to read held map images for the browsed dimension", e);
            }
            // Cleared on failure as well, so a failed read is not retried until the browsed
            // dimension changes or is reset.
            loading = null;
        }
        for (int i = 0; i < MapConfig.PERSIST_RESTORE_PER_FRAME && !QUEUE.isEmpty(); i++) {
            MapPersistence.Held held = QUEUE.poll();
            SampleImage image = new SampleImage(ResourceLocation.fromNamespaceAndPath(RalvoRo.MOD_ID, "browsed/" + nextTextureId++));
            try {
                // A rejected image is closed and skipped, and its texture id stays used.
                if (!image.restore(held.pixels(), held.width(), held.depth(), held.relMinX(), held.relMinZ())) {
                    image.close();
                    continue;
                }
            } catch (Exception e) {
                RalvoRo.LOGGER.warn("Failed to upload a browsed dimension map image", e);
                image.close();
                continue;
            }
            // Images with an id use their stored x and z as origin; images without one are drawn
            // at origin 0,0. Y is kept for both because it is the sort key.
            boolean subLevel = held.id() != null;
            PLACED.add(new Placed(image, subLevel ? held.x() : 0, held.y(), subLevel ? held.z() : 0, held.caveLayer()));
        }
    }

    /** A browsed dimension not drawn for more than 40 ticks (~2s) is
     *  released along with its held images. */
    static void expireIfUnused(long gameTime) {
        // The Long.MIN_VALUE guard keeps the subtraction from overflowing before the first draw.
        if (loaded != null && lastDrawnGameTime != Long.MIN_VALUE
                && gameTime - lastDrawnGameTime > MapConfig.BROWSED_IDLE_EXPIRY_TICKS) {
            RalvoRo.LOGGER.info(
                    "world map stopped browsing {}; releasing its held map images", loaded.location());
            reset();
        }
    }

    /**
     * Closes every placed texture before dropping it. A load still running is not cancelled; its
     * result is simply never collected.
     */
    static void reset() {
        for (Placed placed : PLACED) placed.close();
        PLACED.clear();
        QUEUE.clear();
        loading = null;
        loaded = null;
        lastDrawnGameTime = Long.MIN_VALUE;
    }

    /**
     * Owns its image, so closing a Placed frees the texture.
     */
    private record Placed(SampleImage image, double originX, double worldY, double originZ,
                          int bakedCaveLayer) implements AutoCloseable {
        @Override
        public void close() {
            image.close();
        }
    }
}
