/*
 * Each getContraptionWorld call here builds a fresh view over the current blocks, whose fluid
 * state is always empty, whereas Create's Contraption makes one ContraptionWorld lazily and reuses
 * it.
 */
package com.simibubi.create.content.contraptions;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.level.material.FluidState;

/** Stand-in for Create's Contraption: the blocks a contraption carries, in its own local coordinates. */
public class Contraption {
    private final Map<BlockPos, StructureBlockInfo> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    /** The host: a block the contraption picked up, with its block entity or null. */
    public void addBlock(BlockPos localPos, BlockState state, BlockEntity blockEntity) {
        blocks.put(localPos, new StructureBlockInfo(localPos, state));
        if (blockEntity != null)
            blockEntities.put(localPos, blockEntity);
    }

    public Map<BlockPos, StructureBlockInfo> getBlocks() {
        return blocks;
    }

    public BlockEntity getBlockEntityClientSide(BlockPos localPos) {
        return blockEntities.get(localPos);
    }

    /** The contraption's blocks as a level of their own, spanning their Y range. */
    public BlockGetter getContraptionWorld() {
        int minY = blocks.keySet().stream().mapToInt(BlockPos::getY).min().orElse(0);
        int maxY = blocks.keySet().stream().mapToInt(BlockPos::getY).max().orElse(-1);
        return new BlockGetter() {
            @Override
            public BlockEntity getBlockEntity(BlockPos pos) {
                return getBlockEntityClientSide(pos);
            }

            @Override
            public BlockState getBlockState(BlockPos pos) {
                StructureBlockInfo info = blocks.get(pos);
                return info == null ? Block.AIR.defaultBlockState() : info.state();
            }

            @Override
            public FluidState getFluidState(BlockPos pos) {
                return FluidState.EMPTY;
            }

            @Override
            public int getHeight() {
                return maxY - minY + 1;
            }

            @Override
            public int getMinBuildHeight() {
                return minY;
            }
        };
    }
}
