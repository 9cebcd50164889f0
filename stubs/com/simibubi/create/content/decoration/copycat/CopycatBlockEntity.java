package com.simibubi.create.content.decoration.copycat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Create's copycat block entity: the material a copycat block imitates. */
public class CopycatBlockEntity extends BlockEntity {
    private final BlockState material;

    public CopycatBlockEntity(BlockPos pos, BlockState material) {
        super(pos);
        this.material = material;
    }

    public BlockState getMaterial() {
        return material;
    }
}
