package com.ralvoro;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * How sub-level imagery is clipped by the terrain around it.
 *
 * Outside cave mode the clip is the world surface heightmap. In cave mode ({@code caveLayer} a build height rather than {@link #SURFACE}) the clip is the first solid,
 * occluding block found scanning down from the cave layer.
 */
final class MapOcclusion {
    private MapOcclusion() {
    }

    /**
     * Cave-layer sentinel for the overhead (surface) view.
     */
    static final int SURFACE = Integer.MAX_VALUE;

    /**
     * How far below the cave layer to look for a solid block before giving up on a column.
     */
    private static final int CAVE_SCAN_LIMIT = 64;

    /**
     * Whether {@code caveLayer} is a cave cut-away within the level's build range rather than the surface view.
     */
    static boolean isCaveMode(ClientLevel level, int caveLayer) {
        // SURFACE is tested first. The build-range bounds are inclusive, so a layer exactly at the
        // max build height still counts as cave mode.
        return caveLayer != SURFACE && caveLayer >= level.getMinBuildHeight() && caveLayer <= level.getMaxBuildHeight();
    }

    /**
     * The height sampler for an image whose origin sits at {@code (originX, originY, originZ)}: for each cell, the occluding height relative to {@code originY}, or
     * {@link Double#NEGATIVE_INFINITY} when the column has nothing to occlude with.
     */
    static SampleImage.HeightSampler sampler(ClientLevel level, int caveLayer, double originX, double originY, double originZ) {
        int minBuild = level.getMinBuildHeight();

        if (!isCaveMode(level, caveLayer)) {
            // The column's surface from the WORLD_SURFACE heightmap, read without loading anything.
            return (cellX, cellZ) -> {
                // +0.5 samples the cell's centre. Mth.floor rounds toward negative infinity, so
                // cells at negative coordinates land in the right column.
                int wx = Mth.floor(originX + cellX + 0.5);
                int wz = Mth.floor(originZ + cellZ + 0.5);
                // WORLD_SURFACE gives the Y just above the top block, so height - 0.5 is that
                // block's centre. This matches the y + 0.5 used in cave mode.
                int height = level.getHeight(Heightmap.Types.WORLD_SURFACE, wx, wz);
                // A column at or below the build floor (e.g. not loaded yet) occludes nothing.
                return height <= minBuild ? Double.NEGATIVE_INFINITY : height - 0.5 - originY;
            };
        }

        // The highest placeable block is one below getMaxBuildHeight(), so the scan starts no
        // higher than that.
        int top = Math.min(caveLayer, level.getMaxBuildHeight() - 1);
        // Example: cave layer 40 with build floor -64 scans Y 40 down to -24. The floor clamp
        // stops the scan leaving the world.
        int stop = Math.max(minBuild, top - CAVE_SCAN_LIMIT);
        // One mutable position is reused for every lookup of this sampler, so the sampler must not
        // be called from two threads at once.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        return (cellX, cellZ) -> {
            int wx = Mth.floor(originX + cellX + 0.5);
            int wz = Mth.floor(originZ + cellZ + 0.5);
            for (int y = top; y >= stop; y--) {
                BlockState state = level.getBlockState(pos.set(wx, y, wz));
                // Air and blocks that don't occlude are skipped, so only a solid block ends the
                // scan.
                if (!state.isAir() && state.canOcclude())
                    return y + 0.5 - originY;
            }
            return Double.NEGATIVE_INFINITY;
        };
    }

    /**
     * The highest visible height relative to {@code originY}: the cave layer in cave mode, otherwise unbounded ({@link Double#POSITIVE_INFINITY}).
     */
    static double maxVisibleY(ClientLevel level, int caveLayer, double originY) {
        // caveLayer + 0.5 is the centre of the layer's block, in the same convention as the
        // sampled heights.
        return isCaveMode(level, caveLayer) ? caveLayer + 0.5 - originY : Double.POSITIVE_INFINITY;
    }
}
