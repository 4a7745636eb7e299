package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.syrobex.murimcraft.item.MurimItems;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** Pill grade, stored on pill items as the {@link MurimItems#PILL_GRADE} component. */
public final class PillGrade {

    public static final int LOW = 0;
    public static final int MID = 1;
    public static final int HIGH = 2;
    public static final int PEAK = 3;
    public static final int PATTERNED = 4;
    /**
     * MAX equals PATTERNED and is the highest amplifier an aid pill gives; it is not the top
     * grade.
     */
    public static final int MAX = 4;
    public static final int DIVINE = 5;

    /**
     * Saved data accepts grades from 0 to 5 only. The network codec has no range check.
     */
    public static final Codec<Integer> CODEC = Codec.intRange(LOW, DIVINE);
    public static final StreamCodec<ByteBuf, Integer> STREAM_CODEC = ByteBufCodecs.VAR_INT;

    /** Qi multiplier per grade. */
    private static final float[] QI_MULT = {0.5F, 1.0F, 1.25F, 1.5F, 1.75F, 2.0F};

    private PillGrade() {}

    /** A pill stack's grade; stacks without the component read as {@link #MID}. */
    public static int of(ItemStack stack) {
        Integer grade = stack.get(MurimItems.PILL_GRADE.get());
        // A missing component reads as MID, not LOW.
        return grade == null ? MID : grade;
    }

    /** Sets the grade, clamped to {@link #LOW}..{@link #DIVINE}. */
    public static ItemStack with(ItemStack stack, int grade) {
        // Values outside the range are clamped, so -1 becomes LOW and 9 becomes DIVINE.
        stack.set(MurimItems.PILL_GRADE.get(), Math.max(LOW, Math.min(DIVINE, grade)));
        return stack;
    }

    /**
     * Clamping keeps the index within the six-entry table; grade 3 gives 1.5.
     */
    public static float qiMultiplier(int grade) {
        return QI_MULT[Math.max(LOW, Math.min(DIVINE, grade))];
    }

    /** Effect amplifier an aid pill of this grade grants: the grade up to
     *  {@link #PEAK}, and {@link #MAX} from {@link #DIVINE}. */
    public static int aidAmplifier(int grade) {
        // PATTERNED is capped at PEAK's amplifier 3, and DIVINE gives 4.
        return grade >= DIVINE ? MAX : Math.clamp(grade, LOW, PEAK);
    }

    /** Translation key for the tooltip's grade line. */
    public static String nameKey(int grade) {
        return "murimcraft.pill_grade." + grade;
    }
}
