package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's ClientLevel: the level the client shows, with its sky brightness over the day. */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, int minBuildHeight, int height) {
        super(dimension, minBuildHeight, height);
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities;
    }

    /** Sky brightness, 1 at noon (day time 6000) down to 0.2 at night. */
    public float getSkyDarken(float partialTick) {
        double sun = Math.sin((dayTime % 24000 + partialTick) / 24000.0 * 2.0 * Math.PI);
        return Mth.clamp((float) (0.5 + sun * 2.0), 0.0F, 1.0F) * 0.8F + 0.2F;
    }
}
