package com.rieno.gadgetsandgizmos.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Stand-in for Gadgets and Gizmos' thruster block entity (mod id createthrusters): the throttle it is set to. */
public class ThrusterBlockEntity extends BlockEntity {
    private float throttle;

    public ThrusterBlockEntity(BlockPos pos) {
        super(pos);
    }

    /** The host: the throttle a player or a redstone signal sets. */
    public void setThrottle(float throttle) {
        this.throttle = throttle;
    }

    public boolean isActive() {
        return throttle > 0;
    }

    public float getThrottle() {
        return throttle;
    }
}
