package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/** Stand-in for Minecraft's BlockStateProperties: the facing property. */
public final class BlockStateProperties {
    public static final Property<Direction> FACING = new Property<>("facing", Direction.class);

    private BlockStateProperties() {
    }
}
