package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's StructureTemplate: the block entry a Create contraption stores per block. */
public final class StructureTemplate {
    private StructureTemplate() {
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state) {
    }
}
