package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.syrobex.murimcraft.item.MurimItems;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * Herb preparation, read from and written to the MurimItems.HERB_PREP component.
 *
 * The chain is forward-only: raw -> dried -> powder.
 */
public final class HerbPrep {
    private HerbPrep() {}

    /** Untreated. */
    public static final int RAW = 0;
    /** Dried herb. */
    public static final int DRIED = 1;
    /** Ground herb. */
    public static final int POWDER = 2;

    /** Stored prep: RAW omits the component, so fresh stacks stay identical. */
    public static final Codec<Integer> CODEC = Codec.intRange(DRIED, POWDER);

    public static final StreamCodec<ByteBuf, Integer> STREAM_CODEC = ByteBufCodecs.VAR_INT;

    /** The stack's prep; RAW when the component is absent. */
    public static int of(ItemStack stack) {
        Integer p = stack.get(MurimItems.HERB_PREP.get());
        return p == null ? RAW : p;
    }

    public static ItemStack with(ItemStack stack, int prep) {
        // Removing rather than storing 0 lets a raw stack stay identical to a fresh one, so they
        // still stack.
        if (prep <= RAW) stack.remove(MurimItems.HERB_PREP.get());
        else stack.set(MurimItems.HERB_PREP.get(), Math.min(POWDER, prep));
        return stack;
    }

    /** Dryable now: an herb still raw. */
    public static boolean dryable(ItemStack stack) {
        return stack.getItem() instanceof HerbItem && of(stack) == RAW;
    }

    /** Grindable now: an herb not yet powder. */
    public static boolean grindable(ItemStack stack) {
        // Both RAW and DRIED pass, so grinding can skip drying.
        return stack.getItem() instanceof HerbItem && of(stack) != POWDER;
    }

    public static String nameKey(int prep) {
        return "murimcraft.herb.prep." + prep;
    }

    public static String noteKey(int prep) {
        return "murimcraft.herb.prep." + prep + ".note";
    }
}
