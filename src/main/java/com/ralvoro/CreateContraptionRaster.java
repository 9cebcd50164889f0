/*
 * Turns Create contraption entities into map samples: raster does this for every contraption near
 * a sub-level's plot, rasterWorld for one contraption in the client world, and both hand each
 * entity to rasterEntity. rasterEntity walks the contraption's block map, picks each block's map
 * color (looking through copycat blocks to the material they hold) and carries block centers into
 * a target frame by subtracting the rotation point, scaling and rotating. Slow blocks give one
 * sharp Sample, while faster ones give several lighter BlurSamples along their one-tick path or
 * around a full circle when the contraption turned far enough in that tick. Samples outside the
 * X/Z clamp rectangle are dropped and counted in RasterStats, and entitySignature and
 * captureSignature build a per-entity pose fingerprint keyed by entity id.
 */
package com.ralvoro;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.decoration.copycat.CopycatBlock;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Rasterizes Create {@link Contraption} blocks onto the map from the
 * contraption entity's pose. Blocks that moved little since the previous
 * tick become plain samples; faster blocks become motion-blur samples
 * along their path, or around a disc when the contraption spins fast.
 */
final class CreateContraptionRaster {
    /**
     * Used by rasterWorld as the rotation point and scale, so subtracting ZERO and multiplying by
     * ONE leave world coordinates unchanged; they are only passed as arguments and never written.
     */
    private static final Vector3d ZERO = new Vector3d();
    private static final Vector3d ONE = new Vector3d(1.0, 1.0, 1.0);

    private CreateContraptionRaster() {
    }

    /**
     * Map color of a copycat block: the color of the material it holds,
     * or {@code fallback} for non-copycat blocks, missing or air
     * materials, colorless materials, and any lookup failure.
     */
    static MapColor copycatAwareMapColor(BlockState state, BlockGetter getter, BlockPos pos, MapColor fallback) {
        // Non-copycat blocks return before any material lookup, so they never reach the try block.
        if (!(state.getBlock() instanceof CopycatBlock)) {
            return fallback;
        }
        // Any exception while reading the held material or its color yields fallback, so one odd
        // copycat block cannot abort the rest of the contraption.
        try {
            return materialColor(CopycatBlock.getMaterial(getter, pos), getter, pos, fallback);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * A view that answers block entities from the contraption's client-side
     * block entities and everything else from {@code fallback}.
     */
    private static BlockGetter blockEntityView(Contraption contraption, BlockGetter fallback) {
        // Only getBlockEntity is redirected, to the contraption's client-side block entities,
        // which is where CopycatBlock.getMaterial can find the held material; states, fluids and
        // height bounds all come from fallback.
        return new BlockGetter() {
            @Override
            public BlockEntity getBlockEntity(BlockPos pos) {
                return contraption.getBlockEntityClientSide(pos);
            }

            @Override
            public BlockState getBlockState(BlockPos pos) {
                return fallback.getBlockState(pos);
            }

            @Override
            public FluidState getFluidState(BlockPos pos) {
                return fallback.getFluidState(pos);
            }

            @Override
            public int getHeight() {
                return fallback.getHeight();
            }

            @Override
            public int getMinBuildHeight() {
                return fallback.getMinBuildHeight();
            }
        };
    }

    private static MapColor materialColor(BlockState material, BlockGetter getter, BlockPos pos, MapColor fallback) {
        // A null, air or nested copycat material falls back to the copycat's own color, and so
        // does a material whose color is MapColor.NONE.
        if (material != null && !material.isAir() && !(material.getBlock() instanceof CopycatBlock)) {
            MapColor materialColor = material.getMapColor(getter, pos);
            return materialColor == MapColor.NONE ? fallback : materialColor;
        }
        return fallback;
    }

    /** The plot bounds, inflated by 8 blocks so contraption entities near
     *  the edges are still found. */
    static AABB searchBox(BoundingBox3ic plotBounds) {
        // Plot bounds are inclusive block coordinates, so adding 1 reaches the far faces; a plot
        // spanning 0..15 becomes a box 0..16, then -8..24 after inflating.
        return new AABB(plotBounds.minX(), plotBounds.minY(), plotBounds.minZ(),
                plotBounds.maxX() + 1.0, plotBounds.maxY() + 1.0, plotBounds.maxZ() + 1.0)
                .inflate(8.0);
    }

    /** Pose signature: the global origin, the three global unit-axis
     *  points and the block count; null without a contraption. */
    static double[] entitySignature(AbstractContraptionEntity contraptionEntity) {
        Contraption contraption = contraptionEntity.getContraption();
        // Without a contraption there is no signature, and captureSignature leaves the entity out.
        if (contraption == null) return null;
        Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = contraption.getBlocks();
        // Partial tick 1 gives the current pose; the origin and the three unit-axis points
        // together capture translation, rotation and scale, and the thirteenth entry, the block
        // count, changes when blocks are added or removed.
        Vec3 o = contraptionEntity.toGlobalVector(Vec3.ZERO, 1f);
        Vec3 px = contraptionEntity.toGlobalVector(new Vec3(1, 0, 0), 1f);
        Vec3 py = contraptionEntity.toGlobalVector(new Vec3(0, 1, 0), 1f);
        Vec3 pz = contraptionEntity.toGlobalVector(new Vec3(0, 0, 1), 1f);
        return new double[]{o.x, o.y, o.z, px.x, px.y, px.z, py.x, py.y, py.z, pz.x, pz.y, pz.z,
                blocks == null ? 0 : blocks.size()};
    }

    /** Entity id to pose signature for every contraption entity near the
     *  sub-level's plot; entities whose signature fails are left out. */
    static Map<Integer, double[]> captureSignature(ClientSubLevel subLevel,
                                                   BoundingBox3ic plotBounds) {
        Map<Integer, double[]> signature = new HashMap<>();
        AABB search = searchBox(plotBounds);
        // Uses the same search box as raster, so the signature covers the same entities a raster
        // pass would draw.
        for (Entity entity : subLevel.getLevel().getEntities((Entity) null, search,
                candidate -> candidate instanceof AbstractContraptionEntity)) {
            // Exceptions are swallowed, so a failing entity simply has no entry in the returned
            // map.
            try {
                double[] sig = entitySignature((AbstractContraptionEntity) entity);
                if (sig != null) signature.put(entity.getId(), sig);
            } catch (Exception ignored) {
            }
        }
        return signature;
    }

    /** Rasterizes every contraption entity near the sub-level's plot into
     *  the plot frame given by orientation, rotation point and scale. */
    static void raster(ClientSubLevel subLevel,
                       BoundingBox3ic plotBounds,
                       Quaterniond orientation, Vector3dc rotationPoint, Vector3dc scale,
                       double clampMinX, double clampMaxX, double clampMinZ, double clampMaxZ,
                       List<SampleImage.Sample> samples, List<SampleImage.BlurSample> blurSamples,
                       RasterStats stats) {
        AABB search = searchBox(plotBounds);
        List<Entity> entities = subLevel.getLevel().getEntities((Entity) null, search,
                candidate -> candidate instanceof AbstractContraptionEntity);
        for (Entity entity : entities) {
            // Counted before rasterizing, so empty and failing entities are included in this
            // total.
            stats.contraptionEntities++;
            try {
                rasterEntity(subLevel.getLevel(), (AbstractContraptionEntity) entity, orientation,
                        rotationPoint, scale, clampMinX, clampMaxX, clampMinZ, clampMaxZ, samples,
                        blurSamples, stats);
            } catch (Exception e) {
                // A broken contraption loses its map samples, never the whole pass.
                stats.contraptionErrors++;
                RalvoRo.LOGGER.warn("Failed to rasterize contraption {} for the map",
                        entity.getId(), e);
            }
        }
    }

    /** World-space variant of {@link #raster} for a contraption in the
     *  client world: identity transform, clamped to its bounding box
     *  inflated by 64 blocks. */
    static void rasterWorld(ClientLevel level, AbstractContraptionEntity contraptionEntity,
                            List<SampleImage.Sample> samples, List<SampleImage.BlurSample> blurSamples,
                            RasterStats stats) {
        // The 64-block margin leaves room for blur samples from paths or discs that reach beyond
        // the entity's own box.
        AABB clamp = contraptionEntity.getBoundingBox().inflate(64.0);
        rasterEntity(level, contraptionEntity, new Quaterniond(), ZERO, ONE,
                clamp.minX, clamp.maxX, clamp.minZ, clamp.maxZ, samples, blurSamples, stats);
    }

    private static void rasterEntity(ClientLevel level,
                                     AbstractContraptionEntity contraptionEntity,
                                     Quaterniond orientation, Vector3dc rotationPoint, Vector3dc scale,
                                     double clampMinX, double clampMaxX,
                                     double clampMinZ, double clampMaxZ,
                                     List<SampleImage.Sample> samples,
                                     List<SampleImage.BlurSample> blurSamples, RasterStats stats) {
        // The anchor is read up front because it sets the disc pivot further down.
        Vec3 anchor = contraptionEntity.getAnchorVec();
        Contraption contraption = contraptionEntity.getContraption();
        if (contraption == null) {
            stats.contraptionEmpty++;
            return;
        }

        Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = contraption.getBlocks();
        if (blocks == null || blocks.isEmpty()) {
            stats.contraptionEmpty++;
            return;
        }

        // Colors of ordinary blocks are read from the contraption world; copycatGetter is only
        // used for the copycat material lookup.
        BlockGetter getter = contraption.getContraptionWorld();
        BlockGetter copycatGetter = blockEntityView(contraption, getter);

        // Both are reused for every block and sample, so the loop does not allocate a position or
        // vector per block.
        BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();
        Vector3d scratch = new Vector3d();

        // Half-block axes of the contraption in global space, carried into
        // the target frame; their summed extents give each sample's half size.
        Vec3 origin = contraptionEntity.toGlobalVector(Vec3.ZERO, 1f);
        // Subtracting the origin removes translation and leaves only rotation and scale applied to
        // a half-block step along each local axis.
        Vec3 gx = contraptionEntity.toGlobalVector(new Vec3(0.5, 0, 0), 1f).subtract(origin);
        Vec3 gy = contraptionEntity.toGlobalVector(new Vec3(0, 0.5, 0), 1f).subtract(origin);
        Vec3 gz = contraptionEntity.toGlobalVector(new Vec3(0, 0, 0.5), 1f).subtract(origin);
        Vector3d axisX = orientation.transform(new Vector3d(gx.x, gx.y, gx.z).mul(scale));
        Vector3d axisY = orientation.transform(new Vector3d(gy.x, gy.y, gy.z).mul(scale));
        Vector3d axisZ = orientation.transform(new Vector3d(gz.x, gz.y, gz.z).mul(scale));
        // The box's X and Z half sizes are the summed absolute projections of the three half-axes;
        // unrotated at unit scale this gives 0.5, while a 45-degree turn about Y gives about 0.354
        // + 0.354 = 0.707.
        double halfX = Math.abs(axisX.x) + Math.abs(axisY.x) + Math.abs(axisZ.x);
        double halfZ = Math.abs(axisX.z) + Math.abs(axisY.z) + Math.abs(axisZ.z);

        // Rotation over the last tick: basis at partial tick 0 versus 1.
        Vec3 o0 = contraptionEntity.toGlobalVector(Vec3.ZERO, 0f);
        Vec3 x0 = contraptionEntity.toGlobalVector(new Vec3(1, 0, 0), 0f);
        Vec3 y0 = contraptionEntity.toGlobalVector(new Vec3(0, 1, 0), 0f);
        Vec3 z0 = contraptionEntity.toGlobalVector(new Vec3(0, 0, 1), 0f);
        // JOML fills the matrix column by column, so the columns are the local unit axes at
        // partial tick 0; basis1 doubles the half-axes into the same axes at partial tick 1.
        Matrix3d basis0 = new Matrix3d(x0.x - o0.x, x0.y - o0.y, x0.z - o0.z, y0.x - o0.x, y0.y - o0.y, y0.z - o0.z,
                z0.x - o0.x, z0.y - o0.y, z0.z - o0.z);
        Matrix3d basis1 = new Matrix3d(2.0 * gx.x, 2.0 * gx.y, 2.0 * gx.z, 2.0 * gy.x, 2.0 * gy.y, 2.0 * gy.z,
                2.0 * gz.x, 2.0 * gz.y, 2.0 * gz.z);
        // basis1 times the transpose of basis0 maps the old orientation onto the new one, and
        // taking the normalized rotation discards any scale.
        Quaterniond tickSpin = basis1.mul(basis0.transpose()).getNormalizedRotation(new Quaterniond());
        // Using |w| treats q and -q as the same rotation, so the angle lies in 0..pi; clamping to
        // 1 keeps acos from returning NaN on rounding, and w = cos(pi/8) gives 45 degrees.
        double tickAngle = 2.0 * Math.acos(Math.min(1.0, Math.abs(tickSpin.w)));
        // This length is sin(angle/2); when it is near zero the rotation has no usable axis.
        double axisLen = Math.sqrt(tickSpin.x * tickSpin.x + tickSpin.y * tickSpin.y + tickSpin.z * tickSpin.z);
        // Spinning 45 degrees or more per tick: blur fast blocks around a full disc.
        boolean discMode = Double.isFinite(tickAngle) && axisLen > 1e-09 && tickAngle >= Math.toRadians(MapConfig.BLUR_DISC_MIN_ANGLE_DEG);
        // The axis only matters in disc mode, which already requires axisLen > 1e-9; the Y default
        // just keeps the vector defined.
        Vector3d spinAxis = axisLen > 1e-09 ? new Vector3d(tickSpin.x, tickSpin.y, tickSpin.z).div(axisLen)
                : new Vector3d(0.0, 1.0, 0.0);
        // Disc blur circles around the center of the anchor block.
        Vector3d pivot = new Vector3d(anchor.x + 0.5, anchor.y + 0.5, anchor.z + 0.5);

        for (Map.Entry<BlockPos, StructureTemplate.StructureBlockInfo> entry : blocks.entrySet()) {
            BlockState state = entry.getValue().state();
            if (state.isAir()) {
                continue;
            }
            BlockPos pos = entry.getKey();
            // The block state's own map color is the fallback for the copycat lookup.
            MapColor color = copycatAwareMapColor(state, copycatGetter, pos, state.getMapColor(getter, pos));
            if (color == MapColor.NONE) {
                continue;
            }
            Vec3 blockCenter = new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            Vec3 globalPos = contraptionEntity.toGlobalVector(blockCenter, 1f);
            // Block light is sampled from the client level at the block's current global cell, not
            // from the contraption world.
            lightPos.set(Mth.floor(globalPos.x), Mth.floor(globalPos.y), Mth.floor(globalPos.z));
            int blockLight = level.getBrightness(LightLayer.BLOCK, lightPos);
            // The distance between the block center's poses at partial ticks 0 and 1 is how far it
            // moved over the last tick, in blocks.
            double speed = globalPos.distanceTo(contraptionEntity.toGlobalVector(blockCenter, 0f));
            // The negated comparison makes a NaN speed count as slow, giving one sharp sample
            // instead of a blur.
            if (!(speed >= MapConfig.BLUR_MIN_SPEED)) {
                // Slow block: a single sharp sample.
                scratch.set(globalPos.x, globalPos.y, globalPos.z).sub(rotationPoint).mul(scale);
                orientation.transform(scratch);
                // Only X and Z are clamped; the height is passed through unchanged.
                if (scratch.x >= clampMinX && scratch.x <= clampMaxX && scratch.z >= clampMinZ
                        && scratch.z <= clampMaxZ) {
                    samples.add(new SampleImage.Sample(scratch.x, scratch.y, scratch.z, color, blockLight, halfX,
                            halfZ));
                    continue;
                }
                stats.clampedSamples++;
                continue;
            }
            // Blur samples carry a packed RGB color at normal brightness instead of the MapColor.
            int blurColor = color.calculateRGBColor(MapColor.Brightness.NORMAL);
            if (discMode) {
                // The position is split into a part along the spin axis and a radial part; the
                // circle is centered on the pivot moved along the axis, with e1 and e2 spanning
                // its plane.
                Vector3d rel = new Vector3d(globalPos.x, globalPos.y, globalPos.z).sub(pivot);
                double axial = rel.dot(spinAxis);
                Vector3d radial = rel.sub(new Vector3d(spinAxis).mul(axial), new Vector3d());
                double radius = radial.length();
                // A block within 0.001 of the axis has no circle, so it falls through to path blur
                // below.
                if (radius > 0.001) {
                    double circumference = 2.0 * Math.PI * radius;
                    // The sample count follows the circumference and is held between 8 and 128;
                    // for radius 2 and a spacing of 0.5 that is ceil(12.57 / 0.5) = 26.
                    int n = (int) Math.min(Math.max(Math.ceil(circumference / MapConfig.BLUR_SAMPLE_SPACING), 8.0), 128.0);
                    // Splitting BLUR_OPACITY across n keeps the whole ring's weight the same
                    // however many samples it has.
                    float weight = (float) (MapConfig.BLUR_OPACITY / n);
                    Vector3d e1 = new Vector3d(radial).div(radius);
                    Vector3d e2 = new Vector3d(spinAxis).cross(e1);
                    double cx = pivot.x + spinAxis.x * axial;
                    double cy = pivot.y + spinAxis.y * axial;
                    double cz = pivot.z + spinAxis.z * axial;
                    for (int k = 0; k < n; k++) {
                        // k / n stops short of a full turn, so the first point is not repeated at
                        // the end.
                        double phi = 2.0 * Math.PI * k / n;
                        double c = Math.cos(phi);
                        double s = Math.sin(phi);
                        addBlurSample(cx + radius * (c * e1.x + s * e2.x), cy + radius * (c * e1.y + s * e2.y),
                                cz + radius * (c * e1.z + s * e2.z), orientation, rotationPoint, scale, clampMinX,
                                clampMaxX, clampMinZ, clampMaxZ, blurColor, blockLight, weight, halfX, halfZ,
                                blurSamples, scratch, stats);
                    }
                    continue;
                }
            }
            // Fast block: blur samples along its path over the last tick.
            int n = (int) Math.min(Math.max(Math.ceil(speed / MapConfig.BLUR_SAMPLE_SPACING) + 1.0, 2.0), 48.0);
            float weight = (float) (MapConfig.BLUR_OPACITY / (n - 1));
            for (int k = 0; k < n; k++) {
                // The partial tick k / (n - 1) runs from 0 to 1 inclusive, e.g. 0, 0.5 and 1 for n
                // = 3.
                Vec3 pk = contraptionEntity.toGlobalVector(blockCenter, (float) k / (n - 1));
                addBlurSample(pk.x, pk.y, pk.z, orientation, rotationPoint, scale, clampMinX, clampMaxX, clampMinZ,
                        clampMaxZ, blurColor, blockLight, weight, halfX, halfZ, blurSamples, scratch, stats);
            }
        }
    }

    private static void addBlurSample(double globalX, double globalY, double globalZ, Quaterniond orientation,
                                      Vector3dc rotationPoint, Vector3dc scale, double clampMinX, double clampMaxX,
                                      double clampMinZ, double clampMaxZ, int color, int blockLight, float weight,
                                      double halfX, double halfZ, List<SampleImage.BlurSample> out,
                                      Vector3d scratch, RasterStats stats) {
        // This is the same frame transform as the sharp path, and it overwrites the caller's
        // scratch vector.
        scratch.set(globalX, globalY, globalZ).sub(rotationPoint).mul(scale);
        orientation.transform(scratch);
        if (scratch.x >= clampMinX && scratch.x <= clampMaxX && scratch.z >= clampMinZ && scratch.z <= clampMaxZ) {
            out.add(new SampleImage.BlurSample(scratch.x, scratch.y, scratch.z, color, blockLight, weight, halfX, halfZ));
            return;
        }
        // Counted for each dropped blur sample, so one fast block can add many clamped samples.
        stats.clampedSamples++;
    }

}
