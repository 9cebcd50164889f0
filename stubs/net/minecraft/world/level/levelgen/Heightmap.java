package net.minecraft.world.level.levelgen;

/** Stand-in for Minecraft's Heightmap: the heightmap kinds the mod reads. */
public final class Heightmap {
    private Heightmap() {
    }

    public enum Types { WORLD_SURFACE }
}
