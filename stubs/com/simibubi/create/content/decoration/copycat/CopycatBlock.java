package com.simibubi.create.content.decoration.copycat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/** Stand-in for Create's copycat blocks: a metal frame showing the material its block entity holds. */
public class CopycatBlock extends Block {
    public CopycatBlock() {
        super(MapColor.METAL, false, true);
    }

    public static BlockState getMaterial(BlockGetter reader, BlockPos pos) {
        return reader.getBlockEntity(pos) instanceof CopycatBlockEntity copycat ? copycat.getMaterial() : Block.AIR.defaultBlockState();
    }
}
