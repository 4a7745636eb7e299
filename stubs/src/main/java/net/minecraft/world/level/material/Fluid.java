// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of fluid. The stand-in knows its name (for water and lava tags) and its default state. */
public class Fluid {
    private final String name;
    private FluidState defaultState;

    public Fluid() {
        this("fluid");
    }

    protected Fluid(String name) {
        this.name = name;
    }

    public FluidState defaultFluidState() {
        if (defaultState == null) defaultState = new FluidState(this, isEmptyFluid() ? 0 : 8, true);
        return defaultState;
    }

    /** The block that stands for the fluid in the level: none (air) unless the fluid names its block. */
    protected BlockState createLegacyState(FluidState state) {
        return Blocks.AIR.defaultBlockState();
    }

    protected boolean isEmptyFluid() {
        return false;
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    /** Vanilla fluid tags (water, lava) answer by the fluid's kind. */
    public boolean is(TagKey<Fluid> tag) {
        // Matches when the tag's path equals the name, not by the tag's contents as in Minecraft.
        String path = tag.location().getPath();
        return path.equals(name);
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return "Fluid{" + name + "}";
    }
}
