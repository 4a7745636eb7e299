// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid with an amount (1 to 8); the empty fluid has none. */
public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean source;

    public FluidState(Fluid type, int amount, boolean source) {
        this.type = type;
        this.amount = amount;
        this.source = source;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return source && !isEmpty();
    }

    public int getAmount() {
        return amount;
    }

    public float getOwnHeight() {
        return amount / 9.0F;
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return !isEmpty() && type.is(tag);
    }

    public boolean isSourceOfType(Fluid fluid) {
        return isSource() && type == fluid;
    }

    public BlockState createLegacyBlock() {
        // Water and lava give their block's default state whatever the amount, unlike Minecraft,
        // where the block's level follows the fluid's amount.
        if (type.isSame(Fluids.WATER)) return Blocks.WATER.defaultBlockState();
        if (type.isSame(Fluids.LAVA)) return Blocks.LAVA.defaultBlockState();
        return type.createLegacyState(this);
    }

    @Override
    public String toString() {
        return type + "[" + amount + (source ? ",source" : "") + "]";
    }
}
