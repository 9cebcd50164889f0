package dev.propulsionteam.propulsionsimulated.content.thruster;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Stand-in for the Propulsion add-on's thruster block entity (mod id createpropulsion): its plume and power. */
public abstract class AbstractThrusterBlockEntity extends BlockEntity {
    private float power;

    protected AbstractThrusterBlockEntity(BlockPos pos) {
        super(pos);
    }

    public void setPower(float power) {
        this.power = power;
    }

    public boolean shouldEmitPlume() {
        return power > 0;
    }

    public float getPower() {
        return power;
    }
}
