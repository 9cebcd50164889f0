package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Create's contraption entity: a {@link Contraption} carried at an anchor and turned about
 * the vertical axis through its anchor block's centre, remembered for the previous and the current tick.
 */
public class AbstractContraptionEntity extends Entity {
    private final Contraption contraption;
    private Vec3 previousAnchor;
    private float previousYaw;
    private float yaw;

    public AbstractContraptionEntity(Contraption contraption, Vec3 anchor, float yaw) {
        super(1, 1);
        this.contraption = contraption;
        setPos(anchor.x, anchor.y, anchor.z);
        this.previousAnchor = anchor;
        this.previousYaw = yaw;
        this.yaw = yaw;
    }

    /** The host: one tick of motion to a new anchor and yaw (degrees). */
    public void move(Vec3 anchor, float yaw) {
        previousAnchor = getAnchorVec();
        previousYaw = this.yaw;
        setPos(anchor.x, anchor.y, anchor.z);
        this.yaw = yaw;
    }

    public Contraption getContraption() {
        return contraption;
    }

    public Vec3 getAnchorVec() {
        return position();
    }

    /** A local position in world space, between the previous tick (0) and this one (1). */
    public Vec3 toGlobalVector(Vec3 local, float partialTicks) {
        Vec3 anchor = getAnchorVec();
        double angle = Math.toRadians(previousYaw + (yaw - previousYaw) * partialTicks);
        double cos = Math.cos(angle), sin = Math.sin(angle);
        double x = local.x - 0.5, z = local.z - 0.5;
        return new Vec3(previousAnchor.x + (anchor.x - previousAnchor.x) * partialTicks + 0.5 + x * cos - z * sin,
                previousAnchor.y + (anchor.y - previousAnchor.y) * partialTicks + local.y,
                previousAnchor.z + (anchor.z - previousAnchor.z) * partialTicks + 0.5 + x * sin + z * cos);
    }

    /** The box around the carried blocks where they stand now. */
    @Override
    public AABB getBoundingBox() {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (BlockPos pos : contraption.getBlocks().keySet()) {
            Vec3 center = toGlobalVector(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), 1f);
            minX = Math.min(minX, center.x);
            minY = Math.min(minY, center.y);
            minZ = Math.min(minZ, center.z);
            maxX = Math.max(maxX, center.x);
            maxY = Math.max(maxY, center.y);
            maxZ = Math.max(maxZ, center.z);
        }
        return minX > maxX ? super.getBoundingBox() : new AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(0.5);
    }
}
