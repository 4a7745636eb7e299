package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.syrobex.murimcraft.item.MurimItems;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * A herb's bracket, 0-5, carried on its item. A stack without the component
 * counts as Wild.
 */
public final class HerbAge {

    public static final int CULTIVATED = 0;
    public static final int WILD = 1;
    public static final int HUNDRED = 2;
    public static final int FIVE_HUNDRED = 3;
    public static final int THOUSAND = 4;
    public static final int TEN_THOUSAND = 5;

    public static final int MAX = 5;

    public static final Codec<Integer> CODEC = Codec.intRange(0, MAX);
    /**
     * The wire form is a plain varint. Unlike CODEC, it does not bound the value to 0..MAX.
     */
    public static final StreamCodec<ByteBuf, Integer> STREAM_CODEC = ByteBufCodecs.VAR_INT;

    /** Potency per bracket; everything that reads potency reads it through {@link #potency(int)}. */
    private static final float[] POTENCY = { 0.5f, 1.0f, 2.0f, 4.0f, 8.0f, 16.0f };

    private HerbAge() {}

    /** 1 - Wild when the stack carries no age. */
    public static int of(ItemStack stack) {
        Integer b = stack.get(MurimItems.HERB_AGE.get());
        return b == null ? WILD : b;
    }

    public static ItemStack with(ItemStack stack, int bracket) {
        // The bracket is clamped before it is stored, so 7 is stored as 5 and -1 as 0.
        stack.set(MurimItems.HERB_AGE.get(), Math.max(CULTIVATED, Math.min(MAX, bracket)));
        return stack;
    }

    public static float potency(int bracket) {
        // The index is clamped, so any int is accepted: potency(9) is 16 and potency(-2) is 0.5.
        // Each bracket doubles the one below it.
        return POTENCY[Math.max(CULTIVATED, Math.min(MAX, bracket))];
    }

    /** Translation key of the bracket's name. */
    public static String nameKey(int bracket) {
        // The bracket is not clamped here, so an out-of-range value yields a key outside 0..5.
        return "murimcraft.herb.age." + bracket;
    }

    public static String ringsKey(int bracket) {
        return "murimcraft.herb.rings." + bracket;
    }
}
