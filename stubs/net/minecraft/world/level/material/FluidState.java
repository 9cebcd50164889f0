package net.minecraft.world.level.material;

/** Stand-in for Minecraft's FluidState: the levels here hold no fluids. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {
    }
}
