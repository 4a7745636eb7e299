package com.syrobex.murimcraft.realm;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * A faction's coffers: war taels and food, both kept in thousandths. Mutable on
 * purpose; the ledger persists the values.
 */
public final class Treasury {
    /**
     * Fixed-point scale: 1 tael = 1000 milli, so 2.5 taels is stored as 2500.
     */
    public static final long MILLI = 1000;

    public static final Codec<Treasury> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.fieldOf("taels_milli").forGetter(t -> t.taelsMilli),
            Codec.LONG.fieldOf("food_milli").forGetter(t -> t.foodMilli)
    ).apply(i, Treasury::new));

    /**
     * Package-private so classes in this package can reach the raw values; outside callers go
     * through the methods.
     */
    long taelsMilli;
    long foodMilli;

    public Treasury(long taelsMilli, long foodMilli) {
        this.taelsMilli = taelsMilli;
        this.foodMilli = foodMilli;
    }

    /**
     * Whole units to milli: of(3, 7) holds 3000 taels-milli and 7000 food-milli. Very large inputs
     * overflow silently.
     */
    public static Treasury of(long taels, long food) {
        return new Treasury(taels * MILLI, food * MILLI);
    }

    public long taelsMilli() { return taelsMilli; }
    public long foodMilli() { return foodMilli; }

    /** Whole taels (floor). */
    public long taels() { return Math.floorDiv(taelsMilli, MILLI); }
    /**
     * floorDiv rounds toward negative infinity, so a negative balance of -1500 reads as -2, not
     * -1.
     */
    public long food() { return Math.floorDiv(foodMilli, MILLI); }

    /** Income. Non-positive amounts are ignored. */
    public void addTaels(long milli) { if (milli > 0) taelsMilli += milli; }

    /**
     * Pay out up to {@code milli}, never below zero in the books: returns what was
     * actually paid. The shortfall is the caller's problem.
     */
    public long payTaels(long milli) {
        // Clamped on both sides: a negative request pays 0, and a request over the balance pays
        // only what is there. With 800 held, payTaels(1000) returns 800 and leaves 0.
        long paid = Math.max(0, Math.min(milli, taelsMilli));
        taelsMilli -= paid;
        return paid;
    }

    /** Exact spend: the whole amount or nothing. */
    public boolean spendTaels(long milli) {
        // Refuses negative amounts, which would otherwise add taels, and any amount above the
        // balance; the balance is left unchanged on refusal.
        if (milli < 0 || milli > taelsMilli) return false;
        taelsMilli -= milli;
        return true;
    }

    /** Food swings freely. A deficit is clamped to zero and the shortfall
     *  (milli-food) is returned. */
    public long changeFood(long milli) {
        // A negative change is a draw: 500 held and changeFood(-800) leaves 0 and returns 300.
        foodMilli += milli;
        if (foodMilli >= 0) return 0;
        long shortfall = -foodMilli;
        foodMilli = 0;
        return shortfall;
    }
}
