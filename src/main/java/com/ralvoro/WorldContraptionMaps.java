package com.ralvoro;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Create contraptions standing in the world rather than on a sub-level: each is rasterised in world
 * coordinates into its own image and drawn at the absolute origin. Like a sub-level's image, a parked
 * one that leaves tracking is held where it stopped until it returns or is proven gone.
 */
final class WorldContraptionMaps {
    /** Re-raster if the sky brightness drifted this far since the last bake. */
    private static final float SKY_BRIGHTNESS_EPSILON = 0.02f;

    /** One contraption's image: live while its entity is tracked, frozen once it has left. */
    private static final class Entry {
        /**
         * Every entry takes a new texture id and ids are never reused, so a closed image's
         * location cannot collide with a later one.
         */
        final SampleImage image = new SampleImage(
                ResourceLocation.fromNamespaceAndPath(RalvoRo.MOD_ID, "contraption/" + nextTextureId++));
        /** Pose signature at the last raster; null forces a raster. */
        double[] signature;
        float bakedSkyBrightness = -1f;
        int bakedCaveLayer = MapOcclusion.SURFACE;
        long lastRasterGameTime;
        double frozenX;
        double frozenY;
        double frozenZ;
        long frozenSince;
    }

    /**
     * Live entries are keyed by entity id. A frozen entry has no id because its entity has left,
     * so it can only be matched again by position.
     */
    private static final Map<Integer, Entry> LIVE = new HashMap<>();
    private static final List<Entry> FROZEN = new ArrayList<>();
    private static int nextTextureId;

    private WorldContraptionMaps() {
    }

    /** Re-rasters the contraptions that changed, holds or drops those that left, and draws them all. */
    static void render(ImageSink sink, ClientLevel level, long gameTime, float skyBrightness, float pixelsPerBlock,
                       int caveLayer) {
        // Contraptions near a sub-level's plot are drawn with that sub-level.
        List<AABB> plots = new ArrayList<>();
        ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container != null) {
            for (ClientSubLevel subLevel : container.getAllSubLevels()) {
                if (subLevel != null && !subLevel.isRemoved())
                    plots.add(CreateContraptionRaster.searchBox(subLevel.getPlot().getBoundingBox()));
            }
        }
        // This holds the ids seen this frame. Any id still in LIVE but not in this set is swept
        // after the loop.
        Set<Integer> alive = new HashSet<>();
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof AbstractContraptionEntity contraption)) continue;
            AABB bounds = entity.getBoundingBox();
            // A skipped contraption is not added to the alive set, so one that drifts into a
            // plot's search box has its live entry swept like one that left tracking.
            if (plots.stream().anyMatch(plot -> plot.intersects(bounds))) continue;
            int id = entity.getId();
            alive.add(id);
            Vec3 position = entity.position();
            MapMotionMemory.sample(id, position.x, position.y, position.z, gameTime);
            Entry entry = LIVE.get(id);
            // A frozen or restored image where this contraption stands is this contraption's.
            Entry held = takeFrozenNear(position);
            if (held != null) {
                SublevelMapRenderer.markHeldChanged();
                if (entry == null) {
                    // Pixels that were held or restored may be stale, so a null signature forces
                    // the adopted entry to raster this frame.
                    held.signature = null;
                    entry = held;
                } else {
                    held.image.close();
                }
            }
            if (entry == null) entry = new Entry();
            LIVE.put(id, entry);
            double[] signature = CreateContraptionRaster.entitySignature(contraption);
            // A null signature from the raster helper forces a re-raster on every frame until it
            // yields one.
            if (entry.signature == null || signature == null
                    || SublevelMapTexture.signatureValuesDiffer(entry.signature, signature)
                    || Math.abs(skyBrightness - entry.bakedSkyBrightness) > SKY_BRIGHTNESS_EPSILON
                    || caveLayer != entry.bakedCaveLayer
                    || gameTime - entry.lastRasterGameTime >= MapConfig.RERASTER_INTERVAL_TICKS) {
                try {
                    // The raster fields are set before rasterising. If rasterising throws, the
                    // entry does not retry until a trigger fires again.
                    raster(entry, level, contraption, signature, gameTime, skyBrightness, caveLayer);
                } catch (Exception e) { // one contraption's failure must never take the others down
                    RalvoRo.LOGGER.warn("Failed to rasterize world contraption {} for the map", id, e);
                }
            }
        }
        // The sweep must follow the loop so that the alive set is complete.
        sweepUntracked(alive, gameTime);
        // Frozen images are handed to the sink first and live ones after.
        for (Entry entry : FROZEN) {
            // Frozen pixels were baked for one display mode; they can't be re-rastered for another.
            if (entry.bakedCaveLayer == caveLayer) draw(sink, entry, pixelsPerBlock);
        }
        for (Entry entry : LIVE.values()) draw(sink, entry, pixelsPerBlock);
    }

    private static void raster(Entry entry, ClientLevel level, AbstractContraptionEntity contraption, double[] signature,
                               long gameTime, float skyBrightness, int caveLayer) {
        entry.signature = signature;
        entry.bakedSkyBrightness = skyBrightness;
        entry.bakedCaveLayer = caveLayer;
        entry.lastRasterGameTime = gameTime;
        List<SampleImage.Sample> samples = new ArrayList<>();
        List<SampleImage.BlurSample> blurSamples = new ArrayList<>();
        CreateContraptionRaster.rasterWorld(level, contraption, samples, blurSamples, new RasterStats());
        // The image is drawn at an absolute origin, so occlusion is sampled absolutely too.
        entry.image.compose(samples, blurSamples, skyBrightness, MapOcclusion.sampler(level, caveLayer, 0, 0, 0),
                MapOcclusion.maxVisibleY(level, caveLayer, 0));
    }

    /** Draws an image unless it would cover less than {@link MapConfig#MIN_ON_SCREEN_EDGE} pixels. */
    private static void draw(ImageSink sink, Entry entry, float pixelsPerBlock) {
        // The image's longer side is measured in screen pixels. For example, 8 blocks at 0.5
        // pixels a block gives a 4-pixel edge, which is then checked against the minimum.
        if (entry.image.hasContent() && Math.max(entry.image.width(), entry.image.depth()) * pixelsPerBlock
                >= MapConfig.MIN_ON_SCREEN_EDGE) {
            // The image is already in world coordinates, so it is placed at origin (0, 0).
            sink.accept(entry.image, 0, 0);
        }
    }

    /** Removes and returns a frozen image within {@link MapConfig#PERSIST_MATCH_DISTANCE} of {@code position}. */
    private static Entry takeFrozenNear(Vec3 position) {
        for (Iterator<Entry> it = FROZEN.iterator(); it.hasNext(); ) {
            Entry entry = it.next();
            double dx = entry.frozenX - position.x, dy = entry.frozenY - position.y, dz = entry.frozenZ - position.z;
            // Squared distances are compared, which avoids a square root; a distance exactly at
            // the limit still matches.
            if (dx * dx + dy * dy + dz * dz <= MapConfig.PERSIST_MATCH_DISTANCE * MapConfig.PERSIST_MATCH_DISTANCE) {
                // Only the first match is taken, and removing it means one frozen image can be
                // adopted by at most one contraption.
                it.remove();
                return entry;
            }
        }
        return null;
    }

    /**
     * Contraptions not seen this frame: a parked one is frozen where it stopped; one that was travelling or
     * has no image is dropped. A frozen one is dropped once it is proven gone.
     */
    private static void sweepUntracked(Set<Integer> alive, long gameTime) {
        for (Iterator<Map.Entry<Integer, Entry>> it = LIVE.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Entry> live = it.next();
            int id = live.getKey();
            if (alive.contains(id)) continue;
            it.remove();
            Entry entry = live.getValue();
            // The track and the travelling flag must be read before the forget call, which
            // discards this id's motion memory.
            MapMotionMemory.Track track = MapMotionMemory.track(id);
            boolean travelling = MapMotionMemory.travelledRecently(id, gameTime);
            MapMotionMemory.forget(id);
            SublevelMapRenderer.markHeldChanged();
            // The image is held only when it has pixels, a positioned track, and no recent travel.
            if (!entry.image.hasContent() || track == null || !track.positioned || travelling) {
                RalvoRo.LOGGER.info("world contraption {} left tracking; dropping its map image ({})", id,
                        travelling ? "was travelling" : "no image to hold");
                entry.image.close();
                continue;
            }
            // The image freezes at the last tracked position, which is not necessarily where the
            // entity was last drawn.
            freeze(entry, track.x, track.y, track.z, gameTime);
            RalvoRo.LOGGER.info("world contraption {} left tracking while parked; holding its map image at {},{},{}",
                    id, Math.round(track.x), Math.round(track.y), Math.round(track.z));
        }
        // Proof is checked every frame and measured from each entry's freeze time.
        FROZEN.removeIf(entry -> {
            if (!MapMotionMemory.provenGone(entry.frozenX, entry.frozenY, entry.frozenZ, entry.frozenSince, gameTime,
                    MapConfig.FROZEN_PROOF_DISTANCE)) return false;
            RalvoRo.LOGGER.info("world contraption gone from {},{},{}; dropping its map image",
                    Math.round(entry.frozenX), Math.round(entry.frozenY), Math.round(entry.frozenZ));
            entry.image.close();
            SublevelMapRenderer.markHeldChanged();
            return true;
        });
    }

    private static void freeze(Entry entry, double x, double y, double z, long gameTime) {
        entry.frozenX = x;
        entry.frozenY = y;
        entry.frozenZ = z;
        entry.frozenSince = gameTime;
        FROZEN.add(entry);
    }

    /** The images to save: frozen ones where they were left, live ones where they were last seen at rest. */
    static List<MapPersistence.Held> collectHeld(long worldTime) {
        List<MapPersistence.Held> held = new ArrayList<>();
        for (Entry entry : FROZEN) addHeld(held, entry, entry.frozenX, entry.frozenY, entry.frozenZ);
        for (Map.Entry<Integer, Entry> live : LIVE.entrySet()) {
            MapMotionMemory.Track track = MapMotionMemory.track(live.getKey());
            // Live contraptions are saved only when they have a positioned track and are at rest;
            // travelling ones are not saved.
            if (track != null && track.positioned && !MapMotionMemory.travelledRecently(live.getKey(), worldTime))
                addHeld(held, live.getValue(), track.x, track.y, track.z);
        }
        return held;
    }

    private static void addHeld(List<MapPersistence.Held> held, Entry entry, double x, double y, double z) {
        int[] pixels = entry.image.snapshot();
        // An image with no snapshot is left out of the save.
        if (pixels != null) {
            held.add(new MapPersistence.Held(null, x, y, z, entry.bakedCaveLayer, entry.image.relMinX(),
                    entry.image.relMinZ(), entry.image.width(), entry.image.depth(), pixels));
        }
    }

    /** Raises a saved image, frozen at its saved position and baked for its saved cave layer. */
    static void restoreHeld(MapPersistence.Held held, long gameTime) {
        Entry entry = new Entry();
        // The new entry is never stored when restoring fails, so its texture is closed here.
        if (!entry.image.restore(held.pixels(), held.width(), held.depth(), held.relMinX(), held.relMinZ())) {
            entry.image.close();
            return;
        }
        // The saved cave layer limits drawing to the matching display mode.
        entry.bakedCaveLayer = held.caveLayer();
        // The freeze time starts at the restore, so proof of being gone is counted from now and
        // not from the save.
        freeze(entry, held.x(), held.y(), held.z(), gameTime);
    }

    /** Releases every texture and forgets every contraption. */
    static void reset() {
        // Textures are closed before the collections are cleared, because after clearing nothing
        // refers to them.
        for (Entry entry : LIVE.values()) entry.image.close();
        for (Entry entry : FROZEN) entry.image.close();
        LIVE.clear();
        FROZEN.clear();
    }
}
