package net.minecraft.world.level.storage;

/** Stand-in for Minecraft's LevelResource: a path within a world's save folder. */
public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
