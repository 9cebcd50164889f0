package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's Entity: an id, a position and a box around it. */
public class Entity {
    private static int nextId;

    /**
     * Ids here start at 0 from a plain static int, unlike Minecraft's AtomicInteger counter, which
     * starts at 1.
     */
    private final int id = nextId++;
    private final double width;
    private final double height;
    private double x;
    private double y;
    private double z;

    public Entity(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public int getId() {
        return id;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public AABB getBoundingBox() {
        return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }
}
