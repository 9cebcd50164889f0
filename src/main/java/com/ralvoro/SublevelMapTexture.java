package com.ralvoro;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.fml.ModList;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * An aerial map image for one sub-level, backed by a {@link SampleImage}.
 * <p>
 * The picture is rasterized in the craft's rotated local space. A fresh raster is requested whenever
 * the orientation, scale, bounds, sky brightness, cave layer or nearby occluding terrain change, or
 * when the periodic interval elapses.
 */
public final class SublevelMapTexture implements AutoCloseable {
    // minimum |dot| between the baked and live orientation before a re-raster
    private static final double ORIENTATION_DOT_EPSILON = 0.9998;
    // per-axis scale change that forces a re-raster
    private static final double SCALE_EPSILON = 0.0001;
    private static final float SKY_BRIGHTNESS_EPSILON = 0.02f;
    // per-value tolerance when comparing contraption signatures
    private static final double CONTRAPTION_MOTION_EPSILON = 0.02;

    /**
     * Evaluated once when the class loads.
     */
    static final boolean CREATE_LOADED = ModList.get().isLoaded("create");

    // contraption samples are kept up to this many blocks (times the largest scale axis) past the
    // plot footprint
    private static final double CONTRAPTION_MARGIN_BLOCKS = 64.0;

    private final SampleImage image;

    // plot bounds seen by the last raster; a mismatch with the live bounds triggers a re-raster
    private int plotMinX;
    private int plotMinY;
    private int plotMinZ;
    private int plotMaxX;
    private int plotMaxY;
    private int plotMaxZ;

    private double bakedQx;
    private double bakedQy;
    private double bakedQz;
    private double bakedQw;
    private boolean baked;
    /**
     * -1 lies outside any real brightness, so it never matches a live value.
     */
    private float bakedSkyBrightness = -1.0f;
    // world position the occlusion sampler was last baked at — re-sample as it moves
    private double bakedPosX;
    private double bakedPosY;
    private double bakedPosZ;
    // cave layer the occlusion was baked for (MapOcclusion.SURFACE = surface mode) — re-sample on change
    private int bakedCaveLayer = MapOcclusion.SURFACE;
    // throttle for the occlusion re-test: at most once per game tick
    private long lastOcclusionCheckGameTime = Long.MIN_VALUE;
    private boolean lastOcclusionResult;

    private double bakedScaleX;
    private double bakedScaleY;
    private double bakedScaleZ;

    // game time of the last raster — drives the periodic interval re-raster
    private long lastRasterGameTime = Long.MIN_VALUE;

    // stable short id (diagnostics)
    private final String shortId;

    // counters for the outcome log
    private final RasterStats stats = new RasterStats();

    // last logged outcome key (de-duplication: only a change is logged)
    private String lastOutcomeKey;

    // attached Create contraption signature captured at bake time (empty when Create isn't loaded);
    // a diff against the live signature means a contraption moved
    private Map<Integer, double[]> bakedContraptionSig = Map.of();

    // game time the contraption motion signature was last checked — at most once per game tick
    private long lastMotionCheckGameTime = Long.MIN_VALUE;
    private boolean lastMotionResult;

    // thruster signature at last raster (block position -> throttle); a diff against the live
    // signature means a thruster started or stopped firing
    private Map<Long, Float> bakedPlumeSig = Map.of();
    // game time the plume signature was last checked — at most once per game tick
    private long lastPlumeCheckGameTime = Long.MIN_VALUE;
    private boolean lastPlumeResult;

    // per-sub-level exhaust contrail recorder, pruned, flushed and rendered on every raster
    private final ThrusterPlumeRaster.Trail plumeTrail = new ThrusterPlumeRaster.Trail();

    // frozen state: the image is held at a fixed world position until thawed
    private boolean frozen;
    private double frozenX;
    private double frozenY;
    private double frozenZ;
    // game time when freeze() was last called
    private long frozenSince;

    public SublevelMapTexture(UUID id) {
        // Resource paths must be lowercase, so the UUID text is normalised with Locale.ROOT.
        image = new SampleImage(ResourceLocation.fromNamespaceAndPath(RalvoRo.MOD_ID,
                "sublevel/" + id.toString().toLowerCase(Locale.ROOT)));
        // The first 8 characters of the UUID string, the leading hex group.
        shortId = id.toString().substring(0, 8);
    }

    /** The underlying image. */
    public SampleImage image() {
        return image;
    }

    public boolean hasContent() {
        return image.hasContent();
    }

    /**
     * Freezes this sub-level's image at the given world position and records when the freeze began.
     */
    void freeze(double x, double y, double z, long gameTime) {
        this.frozen = true;
        this.frozenX = x;
        this.frozenY = y;
        this.frozenZ = z;
        this.frozenSince = gameTime;
    }

    void thaw() {
        this.frozen = false;
    }

    boolean isFrozen() {
        return frozen;
    }

    double frozenX() {
        return frozenX;
    }

    double frozenY() {
        return frozenY;
    }

    double frozenZ() {
        return frozenZ;
    }

    long frozenSince() {
        return frozenSince;
    }

    /** The cave layer the current pixels were baked for. */
    int bakedCaveLayer() {
        return bakedCaveLayer;
    }

    /**
     * Restores this texture from a held record: pixels come from the record and the texture starts
     * frozen at the recorded position. False if the image could not be restored.
     */
    boolean restore(MapPersistence.Held held, long gameTime) {
        // Nothing else changes if the pixels cannot be restored.
        if (!image.restore(held.pixels(), held.width(), held.depth(), held.relMinX(), held.relMinZ())) return false;
        bakedCaveLayer = held.caveLayer();
        freeze(held.x(), held.y(), held.z(), gameTime);
        return true;
    }

    /** This texture's snapshot for persistence, or null when there are no pixels. */
    MapPersistence.Held held(UUID id, double x, double y, double z) {
        int[] pixels = image.snapshot();
        // No pixels means nothing to persist, so the caller gets null.
        if (pixels == null) return null;
        return new MapPersistence.Held(id, x, y, z, bakedCaveLayer,
                image.relMinX(), image.relMinZ(), image.width(), image.depth(), pixels);
    }

    /**
     * Cheap check of whether anything has changed since the last raster.
     *
     * @return a short human-readable reason a raster should happen now, or null to skip
     */
    public String rasterTrigger(ClientSubLevel subLevel, long gameTime, BoundingBox3ic bounds, Pose3dc pose, float skyBrightness, int caveLayer) {
        Quaterniondc q = pose.orientation();
        Vector3dc scale = pose.scale();
        if (!baked) return "first raster";
        if (Math.abs(skyBrightness - bakedSkyBrightness) > SKY_BRIGHTNESS_EPSILON) return "sky brightness changed";
        // Cave layer changed; debounced to at most one such re-raster every 5 ticks.
        if (caveLayer != bakedCaveLayer && gameTime - lastRasterGameTime >= 5) {
            return "cave layer changed " + layerName(bakedCaveLayer) + " -> " + layerName(caveLayer);
        }
        if (Math.abs(scale.x() - bakedScaleX) > SCALE_EPSILON
                || Math.abs(scale.y() - bakedScaleY) > SCALE_EPSILON
                || Math.abs(scale.z() - bakedScaleZ) > SCALE_EPSILON) return "scale changed";
        // Track the exact plot bounds: any growth or shrink of the plot re-rasters.
        if (bounds.minX() != plotMinX || bounds.minY() != plotMinY || bounds.minZ() != plotMinZ
                || bounds.maxX() != plotMaxX || bounds.maxY() != plotMaxY || bounds.maxZ() != plotMaxZ) {
            return "plot bounds changed [" + plotMinX + "," + plotMinY + "," + plotMinZ + ".." + plotMaxX + ","
                    + plotMaxY + "," + plotMaxZ + "] -> [" + bounds.minX() + "," + bounds.minY() + "," + bounds.minZ() + ".."
                    + bounds.maxX() + "," + bounds.maxY() + "," + bounds.maxZ() + "]";
        }
        // q and -q describe the same rotation, so the sign of the dot product is ignored. |dot| is
        // cos(θ/2) of the angle between the two; 0.9998 allows about 2·acos(0.9998) ≈ 0.04 rad ≈
        // 2.3° before re-rastering.
        double dot = bakedQx * q.x() + bakedQy * q.y() + bakedQz * q.z() + bakedQw * q.w();
        if (Math.abs(dot) < ORIENTATION_DOT_EPSILON) return "orientation changed";
        // Once the craft has drifted half a block from the baked position, re-test whether terrain
        // near it now occludes the hull (at most once per game tick).
        Vector3dc p = pose.position();
        // Chebyshev distance: the largest single-axis move. A move of (0.3, 0, 0.4) is 0.4 and
        // does not re-test yet.
        double drift = Math.max(Math.abs(p.x() - bakedPosX), Math.max(Math.abs(p.y() - bakedPosY), Math.abs(p.z() - bakedPosZ)));
        if (drift >= 0.5) {
            // The result is cached per tick, so repeat calls within one tick reuse it. The
            // Long.MIN_VALUE start value makes the first call always compute.
            if (gameTime != lastOcclusionCheckGameTime) {
                lastOcclusionCheckGameTime = gameTime;
                try {
                    // Any failure while sampling terrain counts as no occlusion, so an exception
                    // can never force a raster.
                    lastOcclusionResult = occlusionNearby(subLevel, pose, bounds);
                } catch (Exception e) {
                    lastOcclusionResult = false;
                }
            }
            if (lastOcclusionResult) return "occlusion shift";
        }
        // Attached Create contraption moved or rotated.
        if (CREATE_LOADED) {
            if (gameTime != lastMotionCheckGameTime) {
                lastMotionCheckGameTime = gameTime;
                try {
                    lastMotionResult = signaturesDiffer(bakedContraptionSig, CreateContraptionRaster.captureSignature(subLevel, bounds));
                } catch (Exception e) {
                    lastMotionResult = false;
                }
            }
            if (lastMotionResult) return "contraption motion";
        }
        // A thruster started or stopped firing.
        if (ThrusterPlumeRaster.ANY_LOADED && !bakedPlumeSig.isEmpty()) {
            if (gameTime != lastPlumeCheckGameTime) {
                lastPlumeCheckGameTime = gameTime;
                try {
                    lastPlumeResult = ThrusterPlumeRaster.signatureDiffers(subLevel.getLevel(), bakedPlumeSig);
                } catch (Exception e) {
                    lastPlumeResult = false;
                }
            }
            if (lastPlumeResult) return "thruster plume changed";
        }
        // Keep re-rastering every 2 ticks while thrusters fire or exhaust is painted, and every
        // 10 ticks while contrail stamps are waiting to be flushed.
        if (ThrusterPlumeRaster.ANY_LOADED
                && gameTime - lastRasterGameTime >= MapConfig.PLUME_FLICKER_INTERVAL_TICKS) {
            if (ThrusterPlumeRaster.anyFiring(bakedPlumeSig) || plumeTrail.hasExhaust()) return "thruster plume flicker";
            if (plumeTrail.hasPending() && gameTime - lastRasterGameTime >= MapConfig.CONTRAIL_REFRESH_TICKS) return "contrail pending";
        }
        if (gameTime - lastRasterGameTime >= MapConfig.RERASTER_INTERVAL_TICKS) return "interval";
        return null;
    }

    /** Log label for a cave state — "surface" for the surface-mode sentinel, else "cave@y". */
    private static String layerName(int caveLayer) {
        return caveLayer == MapOcclusion.SURFACE ? "surface" : "cave@" + caveLayer;
    }

    /**
     * Whether world terrain under this craft's footprint reaches up to within a block of its lowest
     * point. Samples the WORLD_SURFACE heightmap on a 3×3 grid over the rotated footprint; columns at
     * or below the minimum build height are ignored.
     */
    private static boolean occlusionNearby(ClientSubLevel subLevel, Pose3dc pose, BoundingBox3ic bounds) {
        // The footprint extremes are found by transforming the 8 plot-cell corners.
        Quaterniond q = new Quaterniond(pose.orientation());
        Vector3dc rotationPoint = pose.rotationPoint();
        Vector3dc scale = pose.scale();
        Vector3dc pos = pose.position();
        Vector3d rp = new Vector3d();
        double localMinX = Double.POSITIVE_INFINITY;
        double localMaxX = Double.NEGATIVE_INFINITY;
        double localMinZ = Double.POSITIVE_INFINITY;
        double localMaxZ = Double.NEGATIVE_INFINITY;
        double localMinY = Double.POSITIVE_INFINITY;
        for (int c = 0; c < 8; c++) {
            // Bits 0, 1 and 2 of c pick min or max on X, Y and Z, covering all 8 corners. Bounds
            // are inclusive block coordinates, so max + 1 is the far face of the last block.
            rp.set((c & 1) == 0 ? bounds.minX() : bounds.maxX() + 1.0,
                    (c & 2) == 0 ? bounds.minY() : bounds.maxY() + 1.0,
                    (c & 4) == 0 ? bounds.minZ() : bounds.maxZ() + 1.0);
            // Same order as the per-block sample transform: offset from the rotation point, scale,
            // then rotate. If this order changes, the footprint no longer matches the samples.
            rp.sub(rotationPoint).mul(scale);
            q.transform(rp);
            localMinX = Math.min(localMinX, rp.x);
            localMaxX = Math.max(localMaxX, rp.x);
            localMinZ = Math.min(localMinZ, rp.z);
            localMaxZ = Math.max(localMaxZ, rp.z);
            localMinY = Math.min(localMinY, rp.y);
        }
        // World Y of the lowest rotated corner.
        double originY = pos.y() + localMinY;
        int voidHeight = subLevel.getLevel().getMinBuildHeight();
        for (int ix = 0; ix <= 2; ix++) {
            for (int iz = 0; iz <= 2; iz++) {
                // ix / 2.0 is 0, 0.5 or 1, giving the min, middle and max of the rotated extent.
                // For an extent of -4..6 that is -4, 1 and 6 before adding pos.x().
                int x = Mth.floor(pos.x() + localMinX + (localMaxX - localMinX) * ix / 2.0);
                int z = Mth.floor(pos.z() + localMinZ + (localMaxZ - localMinZ) * iz / 2.0);
                int surface = subLevel.getLevel().getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                // A heightmap at or below the minimum build height means the column has no blocks,
                // so it cannot occlude.
                if (surface <= voidHeight) continue;
                // surface - 1 is the top block's Y. True when that block reaches within one block
                // of the craft's lowest point.
                if (surface - 1 >= originY - 1.0) return true;
            }
        }
        return false;
    }

    /**
     * Whether two contraption signatures differ: a different key set, or any value differing by more
     * than {@link #CONTRAPTION_MOTION_EPSILON}.
     */
    static boolean signaturesDiffer(Map<Integer, double[]> baked, Map<Integer, double[]> live) {
        // Equal sizes plus every baked key present in live means the key sets are identical, so
        // live never needs its own loop.
        if (baked.size() != live.size()) return true;
        for (Map.Entry<Integer, double[]> e : baked.entrySet()) {
            double[] d = live.get(e.getKey());
            if (d == null) return true;
            if (signatureValuesDiffer(e.getValue(), d)) return true;
        }
        return false;
    }

    /**
     * Arrays of different length always differ. Otherwise each element is compared with the same
     * tolerance.
     */
    static boolean signatureValuesDiffer(double[] base, double[] live) {
        if (base.length != live.length) return true;
        for (int i = 0; i < base.length; i++) {
            if (Math.abs(base[i] - live[i]) > CONTRAPTION_MOTION_EPSILON) return true;
        }
        return false;
    }

    /** Logs the outcome, using the outcome itself as the dedup key. */
    private void logOutcome(String outcome, String trigger) {
        logOutcome(outcome, outcome, trigger);
    }

    /**
     * Logs the outcome only when {@code key} differs from the last logged key.
     */
    private void logOutcome(String key, String outcome, String trigger) {
        // lastOutcomeKey starts null, so the first outcome is always logged.
        if (!key.equals(lastOutcomeKey)) {
            lastOutcomeKey = key;
            RalvoRo.LOGGER.info("sub-level {} raster: {} [trigger: {}]", shortId, outcome, trigger);
        }
    }

    /**
     * Rebuilds the picture from the live plot, then re-bakes orientation, scale, sky brightness,
     * position, cave layer and the contraption/plume signatures.
     *
     * @param trigger the {@link #rasterTrigger} reason for this raster (logging only)
     * @return whether an image is being shown after this raster
     */
    public boolean raster(ClientSubLevel subLevel, Pose3dc pose, long gameTime, float skyBrightness, int caveLayer, String trigger) {
        // Set before any early return, so the interval and the cave-layer debounce are measured
        // from the last attempt, including failed ones.
        lastRasterGameTime = gameTime;
        stats.reset();
        ClientLevelPlot plot = subLevel.getPlot();
        BoundingBox3ic bb = plot.getBoundingBox();
        // Inverted bounds mean an empty plot. The image is cleared and nothing is baked or stored.
        if (bb.minX() > bb.maxX() || bb.minY() > bb.maxY() || bb.minZ() > bb.maxZ()) {
            image.clear();
            logOutcome("no image, plot bounds are EMPTY", trigger);
            return false;
        }
        plotMinX = bb.minX();
        plotMinY = bb.minY();
        plotMinZ = bb.minZ();
        plotMaxX = bb.maxX();
        plotMaxY = bb.maxY();
        plotMaxZ = bb.maxZ();
        // Scan window: the plot bounds, capped at 1024 blocks per horizontal axis.
        int scanMinX = bb.minX();
        int scanMinZ = bb.minZ();
        // The window keeps at most MAX_IMAGE_EDGE columns per axis. With minX 100 and an edge of
        // E, the last scanned X is 100 + E - 1.
        int scanMaxX = Math.min(bb.maxX(), bb.minX() + MapConfig.MAX_IMAGE_EDGE - 1);
        int scanMaxZ = Math.min(bb.maxZ(), bb.minZ() + MapConfig.MAX_IMAGE_EDGE - 1);

        Quaterniond q = new Quaterniond(pose.orientation());
        Vector3dc rotationPoint = pose.rotationPoint();
        Vector3dc scale = pose.scale();

        // Horizontal half-extents of one rotated, scaled block: the sum of the absolute X (or Z)
        // components of its three rotated half-axes.
        Vector3d ax = q.transform(new Vector3d(0.5 * scale.x(), 0, 0));
        Vector3d ay = q.transform(new Vector3d(0, 0.5 * scale.y(), 0));
        Vector3d az = q.transform(new Vector3d(0, 0, 0.5 * scale.z()));
        double radiusX = Math.abs(ax.x) + Math.abs(ay.x) + Math.abs(az.x);
        double radiusZ = Math.abs(ax.z) + Math.abs(ay.z) + Math.abs(az.z);

        // Sample every non-air block of the plot window, skipping fully enclosed ones.
        List<SampleImage.Sample> samples = new ArrayList<>();
        List<SampleImage.BlurSample> blurSamples = new ArrayList<>();
        // Thruster signature collected during this pass (block position -> throttle).
        Map<Long, Float> plumeSig = new HashMap<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        Vector3d rp = new Vector3d();
        for (PlotChunkHolder holder : plot.getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            if (chunk == null) {
                stats.unloadedChunks++;
                continue;
            }
            // Clamp the plot's Y range to the chunk's build range. A chunk with no overlap is
            // skipped without being counted.
            int topY = Math.min(plotMaxY, chunk.getMaxBuildHeight() - 1);
            int botY = Math.max(plotMinY, chunk.getMinBuildHeight());
            if (topY < botY) continue;
            // A chunk whose sections in the plot's Y range are all air is counted as empty.
            boolean dataReady = false;
            LevelChunkSection[] sections = chunk.getSections();
            for (int sy = SectionPos.blockToSectionCoord(botY); sy <= SectionPos.blockToSectionCoord(topY); sy++) {
                // The section index can fall outside the array when the plot's Y range extends
                // past the chunk's sections, hence the bounds check.
                int idx = chunk.getSectionIndexFromSectionY(sy);
                if (idx >= 0 && idx < sections.length && !sections[idx].hasOnlyAir()) {
                    dataReady = true;
                    break;
                }
            }
            if (!dataReady) {
                stats.emptyChunks++;
                continue;
            }
            stats.loadedChunks++;
            int cbx = chunk.getPos().getMinBlockX();
            int cbz = chunk.getPos().getMinBlockZ();
            for (int lx = 0; lx < 16; lx++) {
                int x = cbx + lx;
                if (x < scanMinX || x > scanMaxX) continue;
                for (int lz = 0; lz < 16; lz++) {
                    int z = cbz + lz;
                    if (z < scanMinZ || z > scanMaxZ) continue;
                    // Scanned top-down, so higher blocks are added before the ones beneath them in
                    // each column.
                    for (int y = topY; y >= botY; y--) {
                        pos.set(x, y, z);
                        BlockState state = chunk.getBlockState(pos);
                        if (state.isAir()) continue;
                        // Thruster plumes: checked for every block with a block entity, before the
                        // color and enclosure filters.
                        if (ThrusterPlumeRaster.ANY_LOADED && state.hasBlockEntity()) {
                            try {
                                ThrusterPlumeRaster.raster(chunk, pos, state, q, rotationPoint, scale,
                                        pose.position(), radiusX, radiusZ, gameTime, blurSamples, plumeSig, plumeTrail);
                            } catch (Exception e) {
                                // degrade silently: no plume for this block
                            }
                        }
                        MapColor col = state.getMapColor(subLevel.getLevel(), pos);
                        if (CREATE_LOADED) col = CreateContraptionRaster.copycatAwareMapColor(state, chunk, pos, col);
                        if (col == MapColor.NONE) continue;
                        // isEnclosed moves pos while testing neighbours but puts it back on
                        // return.
                        if (isEnclosed(chunk, pos, lx, lz)) continue;
                        // Block light is read from the position just above the block.
                        pos.set(x, y + 1, z);
                        int above = subLevel.getLevel().getBrightness(LightLayer.BLOCK, pos);
                        // Put pos back on the block itself after reading light from the block
                        // above.
                        pos.set(x, y, z);
                        // Block center relative to the rotation point, scaled and rotated.
                        rp.set(x + 0.5, y + 0.5, z + 0.5).sub(rotationPoint).mul(scale);
                        q.transform(rp);
                        samples.add(new SampleImage.Sample(rp.x, rp.y, rp.z, col, above, radiusX, radiusZ));
                    }
                }
            }
        }

        // Rotated XZ extent of the full plot cell, used to clamp contraption samples.
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        // Repeats the corner transform from occlusionNearby, but here it keeps the rotated X/Z
        // extents used to clamp contraption samples.
        for (int c = 0; c < 8; c++) {
            rp.set((c & 1) == 0 ? bb.minX() : bb.maxX() + 1.0,
                    (c & 2) == 0 ? bb.minY() : bb.maxY() + 1.0,
                    (c & 4) == 0 ? bb.minZ() : bb.maxZ() + 1.0).sub(rotationPoint).mul(scale);
            q.transform(rp);
            minX = Math.min(minX, rp.x);
            maxX = Math.max(maxX, rp.x);
            minZ = Math.min(minZ, rp.z);
            maxZ = Math.max(maxZ, rp.z);
        }
        stats.plotSamples = samples.size();

        // Attached Create contraptions, clamped to the footprint plus a margin scaled by the
        // largest scale axis.
        double marginBlocks = CONTRAPTION_MARGIN_BLOCKS * Math.max(scale.x(), Math.max(scale.y(), scale.z()));
        rasterContraptions(subLevel, bb, q, rotationPoint, scale, minX - marginBlocks, maxX + marginBlocks, minZ - marginBlocks, maxZ + marginBlocks, samples, blurSamples, stats);
        // This relies on the contraption pass only appending to samples after the plot samples.
        stats.contraptionSamples = samples.size() - stats.plotSamples;

        // Exhaust trail: prune old bands, flush pending stamps at the current pose, and paint the
        // rest into the blur layer.
        if (ThrusterPlumeRaster.ANY_LOADED) {
            // Order matters: old bands are pruned first, then pending stamps are flushed at the
            // current position, then everything left is painted.
            try {
                plumeTrail.prune(gameTime);
                plumeTrail.flush(pose.position(), gameTime);
                plumeTrail.render(gameTime, pose.position(), radiusX, radiusZ, blurSamples);
            } catch (Exception e) {
                // degrade silently: no contrail this raster
            }
        }
        stats.blurSamples = blurSamples.size();

        if (samples.isEmpty() && blurSamples.isEmpty()) {
            // Nothing sampled while an image is shown and chunks are unloaded (or there were no
            // chunks at all): hold the last image instead of blanking it.
            boolean contentInFlight = stats.unloadedChunks > 0 || stats.loadedChunks + stats.emptyChunks + stats.unloadedChunks == 0;
            if (image.hasContent() && contentInFlight) {
                logOutcome("holding last image, plot chunks not synced (" + stats.summary() + ")", trigger);
                // Nothing is baked here, so later triggers still fire and the raster is retried
                // once chunks arrive.
                return true;
            }
            // The empty result is baked like a real one, so an empty plot does not re-trigger on
            // every call.
            image.clear();
            bake(q, scale);
            bakedSkyBrightness = skyBrightness;
            bakedPosX = pose.position().x();
            bakedPosY = pose.position().y();
            bakedPosZ = pose.position().z();
            bakedCaveLayer = caveLayer;
            bakeContraptionSignature(subLevel, bb);
            bakePlumeSignature(plumeSig);
            logOutcome("no image, 0 samples (" + stats.summary() + ")", trigger);
            return false;
        }
        // Occlusion sampler for the current position and cave layer, applied while composing.
        Vector3dc occCenter = pose.position();
        SampleImage.HeightSampler occlusion = MapOcclusion.sampler(subLevel.getLevel(),
                caveLayer, occCenter.x(), occCenter.y(), occCenter.z());
        double occlusionMaxY = MapOcclusion.maxVisibleY(subLevel.getLevel(), caveLayer, occCenter.y());
        boolean copied = image.compose(samples, blurSamples, skyBrightness, occlusion, occlusionMaxY);
        // On failure nothing is re-baked, so the previous baked state stays in force.
        if (!copied) {
            logOutcome("no image, texture pixels unavailable", trigger);
            return false;
        }
        // Baking happens only after a successful compose, so the baked state always describes the
        // pixels on screen.
        bakedPosX = occCenter.x();
        bakedPosY = occCenter.y();
        bakedPosZ = occCenter.z();
        bakedCaveLayer = caveLayer;
        bake(q, scale);
        bakedSkyBrightness = skyBrightness;
        bakeContraptionSignature(subLevel, bb);
        bakePlumeSignature(plumeSig);
        // The dedup key leaves out size and position. A raster that only changes the image's
        // dimensions or offset is not logged again.
        logOutcome("image (" + stats.summary() + ")",
                "image " + image.width() + "x" + image.depth() + " at rel(" + (long) image.relMinX() + "," + (long) image.relMinZ() + ") (" + stats.summary() + ")", trigger);
        return true;
    }

    /**
     * Rasters the Create contraptions attached to this sub-level into {@code out} and
     * {@code blurOut}, with the same rotation and scale as the plot blocks.
     */
    private static void rasterContraptions(ClientSubLevel subLevel, BoundingBox3ic bb, Quaterniond q,
                                           Vector3dc rotationPoint, Vector3dc scale,
                                           double minX, double maxX, double minZ, double maxZ,
                                           List<SampleImage.Sample> out, List<SampleImage.BlurSample> blurOut, RasterStats stats) {
        if (!CREATE_LOADED) return;
        try {
            CreateContraptionRaster.raster(subLevel, bb, q, rotationPoint, scale, minX, maxX, minZ, maxZ, out, blurOut, stats);
        } catch (Exception e) {
            // A failure here must only drop the contraption overlay, not the plot raster.
            RalvoRo.LOGGER.warn("Failed to rasterize attached contraptions for the map", e);
        }
    }

    /**
     * Whether {@code pos} is buried: all six face neighbours are non-air. Blocks on a chunk edge are
     * never treated as enclosed. {@code pos} is restored before returning.
     */
    private static boolean isEnclosed(LevelChunk chunk, BlockPos.MutableBlockPos pos, int lx, int lz) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        // Neighbours of an edge block lie in another chunk, so edge blocks are always sampled.
        if (lx == 0 || lx == 15 || lz == 0 || lz == 15) {
            return false;
        }
        // && stops at the first air neighbour. pos is restored afterwards either way.
        boolean enclosed = solid(chunk, pos.set(x, y + 1, z)) && solid(chunk, pos.set(x, y - 1, z))
                && solid(chunk, pos.set(x - 1, y, z)) && solid(chunk, pos.set(x + 1, y, z))
                && solid(chunk, pos.set(x, y, z - 1)) && solid(chunk, pos.set(x, y, z + 1));
        pos.set(x, y, z);
        return enclosed;
    }

    private static boolean solid(LevelChunk chunk, BlockPos pos) {
        return !chunk.getBlockState(pos).isAir();
    }

    /**
     * Stores the thruster signature collected during a raster and resets the plume check clock.
     */
    private void bakePlumeSignature(Map<Long, Float> live) {
        bakedPlumeSig = live;
        // Resetting to Long.MIN_VALUE stops rasterTrigger from reusing a result computed against
        // the previous signature.
        lastPlumeCheckGameTime = Long.MIN_VALUE;
    }

    /** Captures the contraption signature for change detection and resets the motion check clock. */
    private void bakeContraptionSignature(ClientSubLevel subLevel, BoundingBox3ic bb) {
        if (CREATE_LOADED) {
            try {
                bakedContraptionSig = CreateContraptionRaster.captureSignature(subLevel, bb);
            } catch (Exception e) {
                RalvoRo.LOGGER.warn("Failed to capture contraption signature", e);
                // An empty baked signature differs from any non-empty live one.
                bakedContraptionSig = Map.of();
            }
        }
        // Same reset as for plumes, so the next motion check compares against the fresh signature.
        lastMotionCheckGameTime = Long.MIN_VALUE;
    }

    private void bake(Quaterniondc q, Vector3dc scale) {
        bakedQx = q.x();
        bakedQy = q.y();
        bakedQz = q.z();
        bakedQw = q.w();
        bakedScaleX = scale.x();
        bakedScaleY = scale.y();
        bakedScaleZ = scale.z();
        baked = true;
    }

    @Override
    public void close() {
        image.close();
    }
}
