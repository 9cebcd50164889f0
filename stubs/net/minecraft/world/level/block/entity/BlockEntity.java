package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

/** Stand-in for Minecraft's BlockEntity: extra state kept at one block position. */
public class BlockEntity {
    private final BlockPos worldPosition;

    public BlockEntity(BlockPos pos) {
        this.worldPosition = pos.immutable();
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }
}
