package net.minecraft.world.level.block.state.properties;

/** Stand-in for Minecraft's block state Property: a named, typed value. */
public record Property<T extends Comparable<T>>(String name, Class<T> type) {
}
