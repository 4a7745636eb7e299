// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.material;

/** A fluid with a source and a flowing form. */
public class FlowingFluid extends Fluid {
    private final boolean source;
    private FlowingFluid other;

    public FlowingFluid() {
        this("fluid", true);
    }

    protected FlowingFluid(String name, boolean source) {
        super(name);
        this.source = source;
    }

    void pair(FlowingFluid other) {
        this.other = other;
    }

    public Fluid getSource() {
        return source || other == null ? this : other;
    }

    public Fluid getFlowing() {
        return !source || other == null ? this : other;
    }

    public FluidState getSource(boolean falling) {
        return getSource().defaultFluidState();
    }

    public FluidState getFlowing(int amount, boolean falling) {
        // The falling flag is dropped; Minecraft keeps it in the fluid state.
        return new FluidState(getFlowing(), amount, false);
    }

    @Override
    public boolean isSame(Fluid fluid) {
        return fluid == this || fluid == other;
    }

    public boolean isSource(FluidState state) {
        return source;
    }
}
