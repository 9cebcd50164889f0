package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/** Stand-in for Minecraft's Block: a map colour, whether it hides what is behind it, whether it has a block entity. */
public class Block {
    public static final Block AIR = new Block(MapColor.NONE, false, false);

    private final MapColor mapColor;
    private final boolean canOcclude;
    private final boolean hasBlockEntity;
    private final BlockState defaultState;

    public Block(MapColor mapColor, boolean canOcclude, boolean hasBlockEntity) {
        this.mapColor = mapColor;
        this.canOcclude = canOcclude;
        this.hasBlockEntity = hasBlockEntity;
        this.defaultState = new BlockState(this);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public MapColor mapColor() {
        return mapColor;
    }

    public boolean canOcclude() {
        return canOcclude;
    }

    public boolean hasBlockEntity() {
        return hasBlockEntity;
    }
}
