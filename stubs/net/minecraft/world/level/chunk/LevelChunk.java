/*
 * Stores blocks in 16-high sections indexed from the build floor and tracks per column the Y above
 * the highest non-air block.
 */
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/** Stand-in for Minecraft's LevelChunk: a 16-block column of sections, its block entities and its surface heights. */
public class LevelChunk implements BlockGetter {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    /** Per column, the Y just above its highest block. */
    private final int[] surface = new int[16 * 16];

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        this.sections = new LevelChunkSection[level.getHeight() >> 4];
        for (int i = 0; i < sections.length; i++)
            sections[i] = new LevelChunkSection();
        Arrays.fill(surface, level.getMinBuildHeight());
    }

    public ChunkPos getPos() {
        return pos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - (getMinBuildHeight() >> 4);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndexFromSectionY(pos.getY() >> 4);
        if (index < 0 || index >= sections.length)
            return Block.AIR.defaultBlockState();
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    public void setBlockState(BlockPos pos, BlockState state) {
        int x = pos.getX() & 15, y = pos.getY(), z = pos.getZ() & 15;
        int index = getSectionIndexFromSectionY(y >> 4);
        if (index < 0 || index >= sections.length)
            return;
        sections[index].setBlockState(x, y & 15, z, state);
        int column = z * 16 + x;
        if (!state.isAir()) {
            surface[column] = Math.max(surface[column], y + 1);
        } else if (surface[column] == y + 1) {
            int top = y - 1;
            while (top >= getMinBuildHeight() && getBlockState(new BlockPos(x, top, z)).isAir())
                top--;
            surface[column] = top + 1;
        }
    }

    /**
     * Ignores type and returns the Y just above the top block, unlike Minecraft, whose chunk
     * height is the top block's own Y for the given heightmap.
     */
    public int getHeight(Heightmap.Types type, int localX, int localZ) {
        return surface[localZ * 16 + localX];
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos().asLong(), blockEntity);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return FluidState.EMPTY;
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }
}
