package com.ralvoro;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

/**
 * The overlay engine: owns the per-sub-level cache, the hold-and-draw freeze logic, level-lifecycle
 * cleanup, and drawing the held images of a browsed dimension. Every image is drawn through the
 * shared {@link ImageSink}.
 */
public final class SublevelMapRenderer {
    /**
     * Keyed by sub-level id. Every image is closed when it leaves the map, whether through drop or
     * reset.
     */
    private static final Map<UUID, SublevelMapTexture> CACHE = new HashMap<>();
    /**
     * Compared by identity, so any new level object counts as a world change.
     */
    private static ClientLevel cachedLevel;

    /** Whether Create is loaded this session, taken from {@link SublevelMapTexture}. */
    private static final boolean CREATE_LOADED = SublevelMapTexture.CREATE_LOADED;

    /**
     * Last logged draw/cull/freeze decision per surface and sub-level -- log lines fire only when this
     * state CHANGES, so a piece that stays frozen or hidden doesn't spam the log every frame. Surface
     * and state are tracked together since several surfaces render the same sub-levels.
     */
    private static final Map<String, String> DRAW_STATE = new HashMap<>();

    /** An in-flight read of the level's saved held images, started by loadAsync; null when idle.
     *  Polled between frames rather than blocked on. */
    private static CompletableFuture<MapPersistence.Saved> restoring;

    /** The recovered entries -- sub-levels, then contraptions -- drained a few at a time per frame
     *  so a large save never hitches the frame that finds it. */
    private static final Deque<MapPersistence.Held> RESTORE_QUEUE = new ArrayDeque<>();

    private SublevelMapRenderer() {}

    /** Moves a finished read into the restore queue, then raises a slice of the queue. */
    private static void pumpRestore(long gameTime) {
        // isDone() is checked first, so join() never blocks the frame. A failed or cancelled read
        // surfaces here as a RuntimeException.
        if (restoring != null && restoring.isDone()) {
            try {
                MapPersistence.Saved saved = restoring.join();
                RESTORE_QUEUE.addAll(saved.subLevels());
                RESTORE_QUEUE.addAll(saved.contraptions());
            } catch (RuntimeException e) {
                RalvoRo.LOGGER.warn("Failed to restore held map images", e);
            }
            // Cleared even after a failure, so a failed read is logged once and never retried.
            restoring = null;
        }
        // The isEmpty() check keeps poll() from returning null. A skipped entry still uses up one
        // slot of the per-frame budget.
        for (int i = 0; i < MapConfig.PERSIST_RESTORE_PER_FRAME && !RESTORE_QUEUE.isEmpty(); i++) {
            MapPersistence.Held held = RESTORE_QUEUE.poll();
            try {
                if (held.id() != null) {
                    // A live image already cached for this sub-level is newer than the saved one.
                    if (CACHE.containsKey(held.id())) continue;
                    SublevelMapTexture image = new SublevelMapTexture(held.id());
                    // A failed restore closes the new image instead of caching it.
                    if (image.restore(held, gameTime)) CACHE.put(held.id(), image);
                    else image.close();
                } else if (CREATE_LOADED) {
                    // Entries without a sub-level id are contraptions.
                    WorldContraptionMaps.restoreHeld(held, gameTime);
                }
            } catch (Exception e) { // one corrupt entry costs that piece, never the rest
                RalvoRo.LOGGER.warn("Failed to restore one held map image", e);
            }
        }
    }

    /** Set whenever the held set changes, so the next autosave writes it. */
    private static boolean heldChanged;

    /** The game time of the last save -- the clock the autosave throttle reads. */
    private static long lastSaveGameTime = Long.MIN_VALUE;

    static void markHeldChanged() {
        heldChanged = true;
    }

    /** The cadence-throttled write. A world-change save bypasses this (saveAndReset writes
     *  unconditionally -- see {@link #writeHeld}). */
    private static void autosave(long gameTime) {
        // Nothing is written while the saved file is still being read, since the caches hold only
        // part of it; heldChanged stays set, so the write happens on a later frame.
        if (!heldChanged || restoring != null) return;
        // Long.MIN_VALUE means no save yet in this level, so the first change saves at once. The
        // check also keeps gameTime - Long.MIN_VALUE from overflowing.
        if (lastSaveGameTime != Long.MIN_VALUE && gameTime - lastSaveGameTime < MapConfig.PERSIST_AUTOSAVE_TICKS) return;
        writeHeld(true);
    }

    /**
     * Saves every held image: sub-levels from the cache (frozen ones at their frozen position,
     * live ones where motion tracking last saw them at rest), contraptions from
     * {@link WorldContraptionMaps}, plus entries still waiting in the restore queue.
     */
    private static void writeHeld(boolean async) {
        // While the saved file is still being read, the caches hold only part of it, so a write
        // now would lose the rest.
        if (restoring != null) {
            RalvoRo.LOGGER.info("skipping a held-image write: this world's file is still being read");
            return;
        }
        // Cleared before collecting, so any change made after this point sets it again for the
        // next autosave.
        heldChanged = false;
        long worldTime = cachedLevel == null ? 0L : cachedLevel.getGameTime();
        // With no level the throttle clock resets, so the next level's first autosave is not held
        // back.
        lastSaveGameTime = cachedLevel == null ? Long.MIN_VALUE : worldTime;
        List<MapPersistence.Held> subLevels = new ArrayList<>();
        List<MapPersistence.Held> contraptions = new ArrayList<>();
        Set<UUID> written = new HashSet<>();
        for (Map.Entry<UUID, SublevelMapTexture> entry : CACHE.entrySet()) {
            UUID id = entry.getKey();
            SublevelMapTexture image = entry.getValue();
            MapPersistence.Held held;
            if (image.isFrozen()) {
                held = image.held(id, image.frozenX(), image.frozenY(), image.frozenZ());
            } else {
                // A live sub-level: persist it where motion tracking last saw it.
                MapMotionMemory.Track track = MapMotionMemory.track(id);
                // A skipped live piece is not added to written, so a still-queued saved copy with
                // the same id is written in its place below.
                if (track == null || !track.positioned || MapMotionMemory.travelledRecently(id, worldTime)) {
                    continue; // never sampled, or still travelling where we last saw it
                }
                held = image.held(id, track.x, track.y, track.z);
            }
            if (held != null) {
                subLevels.add(held);
                written.add(id);
            }
        }
        if (CREATE_LOADED) contraptions.addAll(WorldContraptionMaps.collectHeld(worldTime));
        // Still-queued entries carry forward; a cache entry already written wins its id over the
        // queued copy.
        for (MapPersistence.Held queued : RESTORE_QUEUE) {
            // Contraption entries carry no id, so they are added without any de-duplication.
            if (queued.id() == null) contraptions.add(queued);
            else if (written.add(queued.id())) subLevels.add(queued);
        }
        MapPersistence.save(subLevels, contraptions, async);
    }

    /** Draws the held map images saved for a dimension other than the current one. */
    public static void renderBrowsedDimension(PoseStack matrixStack, MultiBufferSource.BufferSource buffers,
            int cameraBlockX, int cameraBlockZ, float zOffset, int caveLayer, ResourceKey<Level> dimension) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        matrixStack.pushPose();
        matrixStack.translate(-cameraBlockX, -cameraBlockZ, zOffset);
        ImageSink sink = QuadImageSink.of(matrixStack, buffers);
        float pixelsPerBlock = sink.pixelsPerBlock();
        try {
            BrowsedDimensionMaps.render(sink, dimension, level.getGameTime(), pixelsPerBlock, caveLayer);
        } catch (Exception e) {
            // Caught so the popPose below always runs.
            RalvoRo.LOGGER.warn("Failed to draw held map images for the browsed dimension", e);
        }
        matrixStack.popPose();
    }

    /** Logs a decision for a sub-level only when it CHANGED for the given surface. */
    private static void logDrawState(String surface, UUID id, String state) {
        // The key scopes the state to a surface. On a first sighting old is null, so the state is
        // always logged once.
        String old = DRAW_STATE.put(surface + ":" + id, state);
        if (!state.equals(old)) {
            RalvoRo.LOGGER.info("[{}] sub-level {}: {}", surface,
                    id.toString().substring(0, 8), state);
        }
    }

    /**
     * @param surface a stable name for what this call is drawing -- only used to scope
     *                {@link #DRAW_STATE} tracking, purely diagnostic
     */
    public static void render(String surface, PoseStack matrixStack, MultiBufferSource.BufferSource buffers,
            int cameraBlockX, int cameraBlockZ, float zOffset, int caveLayer) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // After the first call cachedLevel is null, so later frames with no level only reset
            // and never write again.
            saveAndReset(); // level unloaded
            return;
        }
        // Worlds share no map images -- a different level object drops everything cached for the
        // old one.
        if (cachedLevel != level) {
            saveAndReset();
            cachedLevel = level;
            MapPersistence.beginLevel(level);
            restoring = MapPersistence.loadAsync();
        }
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        // This returns before pushPose, so there is no pose to pop. It also returns before restore
        // pumping, so nothing is restored until a container exists.
        if (container == null) return;

        long gameTime = level.getGameTime();
        pumpRestore(gameTime);
        BrowsedDimensionMaps.expireIfUnused(gameTime);
        // Holds every id seen this frame, culled ones included, so a live piece that is merely too
        // small is never swept as untracked.
        Set<UUID> alive = new HashSet<>();
        List<DrawEntry> drawList = new ArrayList<>(); // sorted by world Y below, after every piece is gathered

        float skyBrightness = level.getSkyDarken(1.0F);
        matrixStack.pushPose();
        matrixStack.translate(-cameraBlockX, -cameraBlockZ, zOffset);
        ImageSink sink = QuadImageSink.of(matrixStack, buffers);

        float pixelsPerBlock = sink.pixelsPerBlock();

        for (ClientSubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel == null || subLevel.isRemoved()) continue;
            UUID id = subLevel.getUniqueId();
            // Every cache, freeze and motion key depends on this id.
            if (id == null) continue; // can't key a cached image or a frozen position without a stable id
            alive.add(id);
            // Sampled before the cull, so motion is known even for pieces too small to draw.
            Pose3dc mappedPose = subLevel.renderPose();
            MapMotionMemory.sample(id, mappedPose.position().x(), mappedPose.position().y(),
                    mappedPose.position().z(), gameTime);

            // Back in tracking range: a held image goes live again.
            SublevelMapTexture held = CACHE.get(id);
            // An image frozen while out of range thaws the first frame its sub-level is seen
            // again, and the held set is marked for saving.
            if (held != null && held.isFrozen()) {
                held.thaw();
                heldChanged = true;
                logDrawState(surface, id, "back in range; resuming live raster");
            }

            // Skip pieces that would cover less than 1.5 pixels on screen.
            BoundingBox3ic mappedBounds = subLevel.getPlot().getBoundingBox();
            // Bounds are inclusive, hence the +1: minX 0 and maxX 15 give 16 blocks. At scale 0.5
            // and 0.25 pixels per block that is 2px on screen.
            int span = Math.max(mappedBounds.maxX() - mappedBounds.minX(),
                    mappedBounds.maxZ() - mappedBounds.minZ()) + 1;
            double mappedScale = Math.max(mappedPose.scale().x(), mappedPose.scale().z());
            double onScreen = span * mappedScale * pixelsPerBlock;
            if (onScreen < MapConfig.MIN_ON_SCREEN_EDGE) {
                // Rounds to one decimal: 1.234 becomes 12.34, rounds to 12, and prints as 1.2.
                logDrawState(surface, id, "culled: ~" + Math.round(onScreen * 10.0) / 10.0
                        + "px on screen (min " + MapConfig.MIN_ON_SCREEN_EDGE + "px)");
                continue;
            }
            // Created only after the cull, so a piece that is always culled never gets a cached
            // image.
            SublevelMapTexture image = CACHE.computeIfAbsent(id, SublevelMapTexture::new);
            String trigger = image.rasterTrigger(subLevel, gameTime, mappedBounds, mappedPose,
                    skyBrightness, caveLayer);
            if (trigger != null) {
                try {
                    image.raster(subLevel, mappedPose, gameTime, skyBrightness, caveLayer, trigger);
                } catch (Exception e) { // one piece's failure must never take the others down
                    RalvoRo.LOGGER.warn("Failed to rasterize sub-level {} for the map ({}); {}",
                            id, trigger, image.hasContent() ? "drawing stale image"
                                    : "no previous image to draw", e);
                }
            }
            // Reached only when no raster has ever succeeded. An image that rendered once keeps
            // drawing its stale content after a later failure.
            if (!image.hasContent()) { // first render errored with nothing stale to fall back to
                logDrawState(surface, id, "hidden: image has no content (see raster log lines)");
                continue;
            }
            logDrawState(surface, id, "drawn");
            drawList.add(new DrawEntry(image.image(), mappedPose.position().x(),
                    mappedPose.position().y(), mappedPose.position().z()));
        }

        // Cached images whose sub-level wasn't seen this frame: hold parked ones, drop the rest.
        sweepUntracked(surface, alive, gameTime, drawList, pixelsPerBlock, caveLayer);
        MapMotionMemory.prune(gameTime);
        autosave(gameTime);

        // Contrails go through the sink before the sorted sub-level draws, so the pieces draw over
        // them.
        if (ThrusterPlumeRaster.ANY_LOADED) try {
            ContrailMap.render(sink, level, gameTime, skyBrightness, caveLayer);
        } catch (Exception e) {
            RalvoRo.LOGGER.warn("Failed to render contrails on the map", e);
        }

        // Lowest pieces first, so higher ones draw over them.
        drawList.sort(Comparator.comparingDouble(entry -> entry.worldY()));
        for (DrawEntry entry : drawList) {
            sink.accept(entry.image(), entry.originX(), entry.originZ());
        }

        // Create contraptions draw above every sub-level.
        if (CREATE_LOADED) try {
            WorldContraptionMaps.render(sink, level, gameTime, skyBrightness,
                    pixelsPerBlock, caveLayer);
        } catch (Exception e) {
            RalvoRo.LOGGER.warn("Failed to render world contraptions on the map", e);
        }
        matrixStack.popPose();
    }

    /**
     * Handles cached images whose sub-level was not seen this frame. A parked piece's image is
     * frozen where it stopped and keeps drawing; one that was travelling, has no image, or is
     * proven gone from where it was left is dropped.
     */
    private static void sweepUntracked(String surface, Set<UUID> alive, long gameTime, List<DrawEntry> drawList,
            float pixelsPerBlock, int caveLayer) {
        Iterator<Map.Entry<UUID, SublevelMapTexture>> it = CACHE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, SublevelMapTexture> entry = it.next();
            UUID gone = entry.getKey();
            if (alive.contains(gone)) continue;
            SublevelMapTexture image = entry.getValue();
            MapMotionMemory.Track track = MapMotionMemory.track(gone);
            // A live image is held only when it has content, a positioned track and no recent
            // travel. Otherwise it is dropped along with its motion memory.
            if (!image.isFrozen()) {
                if (!image.hasContent() || track == null || !track.positioned
                        || MapMotionMemory.travelledRecently(gone, gameTime)) {
                    drop(it, gone, image,
                            image.hasContent() && track != null && track.positioned
                                    ? "was travelling when it left tracking" : "no image to hold");
                    continue;
                }
                // The freeze point is the last tracked position, not this frame's pose, because
                // the sub-level was not seen this frame.
                image.freeze(track.x, track.y, track.z, gameTime);
                heldChanged = true;
                RalvoRo.LOGGER.info("sub-level {} left tracking while parked; holding its map image at {},{},{}",
                        gone.toString().substring(0, 8), Math.round(track.x), Math.round(track.y),
                        Math.round(track.z));
            } else if (MapMotionMemory.provenGone(image.frozenX(), image.frozenY(), image.frozenZ(),
                    image.frozenSince(), gameTime, MapConfig.FROZEN_PROOF_DISTANCE)) {
                drop(it, gone, image, "gone from where it was left");
                continue;
            }
            // Hidden but kept: a frozen image cannot re-raster for another cave layer, and it
            // draws again when the layer matches.
            if (image.bakedCaveLayer() != caveLayer) {
                logDrawState(surface, gone, "hidden while frozen: baked for another display mode");
                continue;
            }
            // Frozen pieces have no plot to measure, so the cull uses the image's own width and
            // depth in blocks.
            double onScreen = Math.max(image.image().width(), image.image().depth()) * pixelsPerBlock;
            if (onScreen < MapConfig.MIN_ON_SCREEN_EDGE) {
                logDrawState(surface, gone,
                        "culled while frozen: ~" + Math.round(onScreen * 10.0) / 10.0 + "px on screen");
                continue;
            }
            logDrawState(surface, gone, "drawn frozen (out of tracking range)");
            drawList.add(new DrawEntry(image.image(), image.frozenX(), image.frozenY(), image.frozenZ()));
        }
    }

    /** Removes a cached image along with its motion memory and logged draw states. */
    private static void drop(Iterator<Map.Entry<UUID, SublevelMapTexture>> it, UUID gone, SublevelMapTexture image,
            String why) {
        RalvoRo.LOGGER.info("sub-level {} no longer in the level; dropping its map image ({})",
                gone.toString().substring(0, 8), why);
        image.close();
        it.remove();
        MapMotionMemory.forget(gone);
        heldChanged = true;
        // Draw states for this id are removed across every surface, because keys are "surface:id".
        DRAW_STATE.keySet().removeIf(key -> key.endsWith(":" + gone));
    }

    /** One frame's draw: the image and where to draw it; worldY only orders the draws. */
    private record DrawEntry(SampleImage image, double originX, double worldY, double originZ) {}

    /** Draws one image as a textured quad at its origin and flushes it straight away. */
    static void drawQuad(Matrix4f matrix, MultiBufferSource.BufferSource buffers, SampleImage image, double originX,
            double originZ) {
        // The corners are the origin plus the image's relative minimum, spanning width by depth
        // blocks. UV runs 0 to 1 across the quad.
        double x0 = originX + image.relMinX();
        double z0 = originZ + image.relMinZ();
        double x1 = x0 + image.width();
        double z1 = z0 + image.depth();
        RenderType type = SublevelRenderType.of(image.location());
        VertexConsumer vc = buffers.getBuffer(type);
        vertex(vc, matrix, x0, z0, 0.0F, 0.0F);
        vertex(vc, matrix, x0, z1, 0.0F, 1.0F);
        vertex(vc, matrix, x1, z1, 1.0F, 1.0F);
        vertex(vc, matrix, x1, z0, 1.0F, 0.0F);
        // Alpha is OVERLAY_ALPHA out of 255, so 191 gives about 0.75. It must be set before
        // endBatch, which issues the draw, and reset afterwards so later draws are not tinted.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, MapConfig.OVERLAY_ALPHA / 255.0F);
        buffers.endBatch(type);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static void vertex(VertexConsumer vc, Matrix4f matrix, double worldX, double worldZ, float u, float v) {
        // The map's world X and Z become the vertex X and Y on a flat z = 0 plane.
        vc.addVertex(matrix, (float) worldX, (float) worldZ, 0.0F).setUv(u, v);
    }

    /** Writes the held images of the current level, if any, then clears all state. */
    public static void saveAndReset() {
        if (cachedLevel != null) {
            writeHeld(false);
        }
        // reset() closes every cached image and clears the restore state, and only then does
        // persistence end the level.
        reset();
        MapPersistence.endLevel();
    }

    public static void reset() {
        if (!CACHE.isEmpty()) {
            RalvoRo.LOGGER.info("level changed; dropping {} cached sub-level map image(s)",
                    CACHE.size());
        }
        for (SublevelMapTexture image : CACHE.values()) {
            image.close();
        }
        CACHE.clear();
        DRAW_STATE.clear();
        BrowsedDimensionMaps.reset();
        MapMotionMemory.reset();
        RESTORE_QUEUE.clear();
        // Dropping the reference means a read still running is never applied to the next level.
        restoring = null;
        heldChanged = false;
        lastSaveGameTime = Long.MIN_VALUE;
        cachedLevel = null;
        if (CREATE_LOADED) {
            WorldContraptionMaps.reset();
        }
        if (ThrusterPlumeRaster.ANY_LOADED) {
            ContrailMap.reset();
        }
    }
}
