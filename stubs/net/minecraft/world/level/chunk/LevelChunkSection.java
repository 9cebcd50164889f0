package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's LevelChunkSection: the 16x16x16 block states of one section and a count of those not air. */
public class LevelChunkSection {
    private final BlockState[] states = new BlockState[16 * 16 * 16];
    private int nonEmptyBlockCount;

    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states[(y << 8) | (z << 4) | x];
        return state == null ? Block.AIR.defaultBlockState() : state;
    }

    /**
     * Returns nothing, where Minecraft returns the replaced state.
     */
    public void setBlockState(int x, int y, int z, BlockState state) {
        if (!getBlockState(x, y, z).isAir())
            nonEmptyBlockCount--;
        if (!state.isAir())
            nonEmptyBlockCount++;
        states[(y << 8) | (z << 4) | x] = state;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }
}
