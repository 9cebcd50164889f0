package net.minecraft.resources;

/** Stand-in for Minecraft's ResourceKey: a location within a registry, such as a dimension. */
public record ResourceKey<T>(ResourceLocation registry, ResourceLocation location) {
}
