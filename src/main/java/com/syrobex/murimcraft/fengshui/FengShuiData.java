package com.syrobex.murimcraft.fengshui;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Per-chunk Feng Shui data — the core of the classification system.
 *
 * Stores 5 Wu Xing element values + 1 demonic value.
 * All values are non-negative floats (negative input clamped to 0).
 *
 * Data lifecycle:
 *   Initialization → initFromBiome()  — one-time, skipped on re-init
 *   Interaction    → applyDelta()     — positive or negative changes
 *   Holy Land      → setHolyLand()    — lock element at 150
 *   Decay          → applyDecay()     — half-life pull toward biome baseline
 *   Save/Load      → Codec
 */
public class FengShuiData {
    public static final float HOLY_LAND_VALUE = 150.0f;

    // ================================================================
    // Codec
    // ================================================================

    public static final Codec<FengShuiData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.FLOAT.fieldOf("wood").forGetter(d -> d.wood),
        Codec.FLOAT.fieldOf("fire").forGetter(d -> d.fire),
        Codec.FLOAT.fieldOf("earth").forGetter(d -> d.earth),
        Codec.FLOAT.fieldOf("metal").forGetter(d -> d.metal),
        Codec.FLOAT.fieldOf("water").forGetter(d -> d.water),
        Codec.FLOAT.fieldOf("demonic").forGetter(d -> d.demonic),
        Codec.FLOAT.fieldOf("wood_delta").forGetter(d -> d.woodDelta),
        Codec.FLOAT.fieldOf("fire_delta").forGetter(d -> d.fireDelta),
        Codec.FLOAT.fieldOf("earth_delta").forGetter(d -> d.earthDelta),
        Codec.FLOAT.fieldOf("metal_delta").forGetter(d -> d.metalDelta),
        Codec.FLOAT.fieldOf("water_delta").forGetter(d -> d.waterDelta),
        Codec.FLOAT.fieldOf("cumulative_abs_delta").forGetter(d -> d.cumulativeAbsDelta),
        Codec.BOOL.fieldOf("initialized").forGetter(d -> d.initialized),
        Codec.LONG.optionalFieldOf("last_decay_tick", 0L).forGetter(d -> d.lastDecayTick),
        Codec.INT.optionalFieldOf("holy_land_flags", 0).forGetter(d -> d.holyLandFlags)
    ).apply(instance, (wood, fire, earth, metal, water, demonic,
                       woodDelta, fireDelta, earthDelta, metalDelta, waterDelta, cumulativeAbsDelta,
                       initialized, lastDecayTick, holyLandFlags) ->
        new FengShuiData(
            wood.floatValue(), fire.floatValue(), earth.floatValue(), metal.floatValue(),
            water.floatValue(), demonic.floatValue(),
            woodDelta.floatValue(), fireDelta.floatValue(), earthDelta.floatValue(),
            metalDelta.floatValue(), waterDelta.floatValue(), cumulativeAbsDelta.floatValue(),
            initialized.booleanValue(), lastDecayTick, holyLandFlags)
    ));

    // ================================================================
    // Instance fields
    // ================================================================

    private float wood;
    private float fire;
    private float earth;
    private float metal;
    private float water;
    private float demonic;
    private float woodDelta;
    private float fireDelta;
    private float earthDelta;
    private float metalDelta;
    private float waterDelta;
    private float cumulativeAbsDelta;
    private boolean initialized;
    private long lastDecayTick;
    private int holyLandFlags;

    // ================================================================
    // Decay configuration
    // ================================================================

    /** Half-life in ticks: 36000 ticks = 1.5 MC days */
    private static final double DECAY_HALF_LIFE = 36000.0;

    /** Decay interval: every 200 ticks (10 seconds) */
    private static final long DECAY_INTERVAL = 200L;

    /** Minimum absolute delta to trigger decay (avoid micro-decay) */
    private static final float DECAY_MIN = 0.01f;

    // ================================================================
    // Constructors
    // ================================================================

    /** Default constructor — all zeros, not initialized */
    public FengShuiData() {
        // lastDecayTick 0 makes the first applyDecay call only record the tick.
        this(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, 0, 0);
    }

    /** Full constructor for Codec deserialization */
    public FengShuiData(float wood, float fire, float earth, float metal, float water,
                        float demonic, float woodDelta, float fireDelta, float earthDelta,
                        float metalDelta, float waterDelta, float cumulativeAbsDelta,
                        boolean initialized, long lastDecayTick, int holyLandFlags) {
        this.wood = wood;
        this.fire = fire;
        this.earth = earth;
        this.metal = metal;
        this.water = water;
        this.demonic = demonic;
        this.woodDelta = woodDelta;
        this.fireDelta = fireDelta;
        this.earthDelta = earthDelta;
        this.metalDelta = metalDelta;
        this.waterDelta = waterDelta;
        this.cumulativeAbsDelta = cumulativeAbsDelta;
        this.initialized = initialized;
        this.lastDecayTick = lastDecayTick;
        this.holyLandFlags = holyLandFlags;
    }

    // ================================================================
    // Initialization
    // ================================================================

    /** Initialize from biome data. No-op if already initialized. */
    public void initFromBiome(float[] baseValues, float baseDemonic) {
        // Only the first call takes effect; the array must hold at least five entries in Wu Xing
        // order (wood, fire, earth, metal, water).
        if (initialized) return;
        wood = baseValues[0];
        fire = baseValues[1];
        earth = baseValues[2];
        metal = baseValues[3];
        water = baseValues[4];
        demonic = baseDemonic;
        initialized = true;
    }

    /**
     * Force re-initialize from baseline + accumulated delta.
     */
    public void reinitFromBiome(float[] baseValues, float baseDemonic) {
        // Unlike initFromBiome, this runs even when already initialized and leaves the initialized
        // flag unchanged. Holy Land elements are recomputed too, so a locked element's 150 can be
        // replaced here.
        wood = baseValues[0] + woodDelta;
        fire = baseValues[1] + fireDelta;
        earth = baseValues[2] + earthDelta;
        metal = baseValues[3] + metalDelta;
        water = baseValues[4] + waterDelta;
        demonic = baseDemonic;
        clampAll();
    }

    // ================================================================
    // Element value access
    // ================================================================

    /** Get the value for any element. Elements other than Wu Xing and Demonic return 0. */
    public float get(FengShuiElement element) {
        return switch (element) {
            case WOOD -> wood;
            case FIRE -> fire;
            case EARTH -> earth;
            case METAL -> metal;
            case WATER -> water;
            case DEMONIC -> demonic;
            default -> 0.0f;
        };
    }

    /** Set a value directly. Non-negative only. */
    public void set(FengShuiElement element, float value) {
        switch (element) {
            case WOOD -> wood = Math.max(0, value);
            case FIRE -> fire = Math.max(0, value);
            case EARTH -> earth = Math.max(0, value);
            case METAL -> metal = Math.max(0, value);
            case WATER -> water = Math.max(0, value);
            case DEMONIC -> demonic = Math.max(0, value);
            default -> {}
        }
    }

    /**
     * Apply a delta (can be positive or negative).
     * Holy Land elements ignore deltas.
     * Updates cumulativeAbsDelta for spillover tracking.
     */
    public void applyDelta(FengShuiElement element, float delta) {
        // Reserved tiers are rejected here, so they never change any stored value.
        if (!element.isWuXing() && element != FengShuiElement.DEMONIC) return;

        if (element == FengShuiElement.DEMONIC) {
            // Demonic has no persisted delta, so it never decays and is reset to the biome value
            // by reinitFromBiome.
            demonic = Math.max(0, demonic + delta);
            return;
        }

        // Ignored deltas are dropped, not stored, so removing the lock later does not replay them.
        if (isHolyLand(element)) return;

        switch (element) {
            // The value is clamped at 0 and the stored delta records only the change actually
            // applied, so reinit and decay work from the real drop.
            case WOOD -> { float v = Math.max(0, wood + delta); woodDelta += v - wood; wood = v; }
            case FIRE -> { float v = Math.max(0, fire + delta); fireDelta += v - fire; fire = v; }
            case EARTH -> { float v = Math.max(0, earth + delta); earthDelta += v - earth; earth = v; }
            case METAL -> { float v = Math.max(0, metal + delta); metalDelta += v - metal; metal = v; }
            case WATER -> { float v = Math.max(0, water + delta); waterDelta += v - water; water = v; }
            default -> {}
        }
        // Only Wu Xing changes that pass the Holy Land check reach this line; demonic changes and
        // ignored deltas never count toward spillover.
        cumulativeAbsDelta += Math.abs(delta);
    }

    // ================================================================
    // Spillover helpers
    // ================================================================

    /** Only spill if at least one element is not in Holy Land state */
    public boolean shouldSpillover(float threshold) {
        // 0x1F has all five element bits (0 to 4) set, meaning every Wu Xing element is locked.
        if (holyLandFlags == 0x1F) return false;
        return cumulativeAbsDelta >= threshold;
    }

    /** Reset accumulator after spillover triggered */
    public void resetSpilloverAccumulator() {
        cumulativeAbsDelta = 0;
    }

    // ================================================================
    // Area Classification
    // ================================================================

    /** Sum all five Wu Xing elements */
    public float getTotal() {
        return wood + fire + earth + metal + water;
    }

    /** Return the element with the highest value (from the 5 Wu Xing) */
    public FengShuiElement getDominantElement() {
        // Starting from earth and comparing with strict greater-than means ties go to the earliest
        // of earth, wood, fire, metal, water, and all-zero data reports EARTH.
        FengShuiElement dominant = FengShuiElement.EARTH;
        float max = earth;
        if (wood > max) { max = wood; dominant = FengShuiElement.WOOD; }
        if (fire > max) { max = fire; dominant = FengShuiElement.FIRE; }
        if (metal > max) { max = metal; dominant = FengShuiElement.METAL; }
        if (water > max) { dominant = FengShuiElement.WATER; }
        return dominant;
    }

    /** Return the max value among the five Wu Xing */
    public float getDominantValue() {
        return get(getDominantElement());
    }

    /** Standard deviation of the five Wu Xing values — measures harmony */
    public float getHarmonyStdDev() {
        float mean = getTotal() / 5.0f;
        float variance = 0;
        float[] values = {wood, fire, earth, metal, water};
        for (float v : values) {
            float diff = v - mean;
            variance += diff * diff;
        }
        // Population standard deviation, dividing by 5 rather than 4. Example: values 10, 20, 30,
        // 40, 50 give mean 30 and a result of about 14.14.
        return (float) Math.sqrt(variance / 5.0f);
    }

    /**
     * Classify this chunk's area type.
     * Priority: HolyLand → DemonicLand → ForbiddenZone → SpiritVein → BlessedLand → Desolate → Normal
     */
    public AreaClassification getAreaClassification() {
        // Order matters: any Holy Land wins even with high demonic, and demonic above 40 returns
        // before the forbidden-zone check, so its "demonic > 60" test can never be the deciding
        // one.
        if (hasAnyHolyLand()) return AreaClassification.HOLY_LAND;
        if (demonic > 40) return AreaClassification.DEMONIC_LAND;

        float dominantVal = getDominantValue();
        float stdDev = getHarmonyStdDev();
        float total = getTotal();

        if (dominantVal > 150 || demonic > 60) return AreaClassification.FORBIDDEN_ZONE;
        if (dominantVal > 120) return AreaClassification.SPIRIT_VEIN;
        // A stdDev below 10 with a total over 300 means all five values sit near or above 60, e.g.
        // five values of 61 give total 305 and stdDev 0.
        if (stdDev < 10 && total > 300) return AreaClassification.BLESSED_LAND;

        boolean allLow = wood < 15 && fire < 15 && earth < 15 && metal < 15 && water < 15;
        if (allLow) return AreaClassification.DESOLATE;

        return AreaClassification.NORMAL;
    }

    // ================================================================
    // Decay
    // ================================================================

    /**
     * Apply half-life decay pulling toward biome-baseline + persisted deltas.
     * effective = baseline + persistedDelta
     * decayAmount = persistedDelta * (1 - 0.5^(elapsed / HALF_LIFE))
     * new persistedDelta = persistedDelta * 0.5^(elapsed / HALF_LIFE)
     * Holy Lands are permanent — no decay applied.
     * @param currentTick current tick
     */
    public void applyDecay(long currentTick) {
        // A zero tick marks data that has never decayed, so the first call only records the tick;
        // elapsed time before it is ignored. A real tick of 0 is treated the same way.
        if (lastDecayTick == 0) {
            lastDecayTick = currentTick;
            return;
        }

        long elapsed = currentTick - lastDecayTick;
        // Calls closer together than the interval are skipped without moving lastDecayTick, so the
        // skipped time is counted by the next call that passes.
        if (elapsed < DECAY_INTERVAL) return;

        lastDecayTick = currentTick;
        // Elapsed time is measured since the last applied decay, not in fixed 200-tick steps, so
        // uneven call spacing still yields the same total decay. Example: elapsed 36000 gives
        // factor 0.5, and a woodDelta of 20 removes 10 from wood and leaves woodDelta at 10.
        float factor = (float) Math.pow(0.5, elapsed / DECAY_HALF_LIFE);
        float invFactor = 1.0f - factor;

        // Deltas at or below DECAY_MIN in magnitude stop decaying and stay as a small permanent
        // offset. Negative deltas decay too, which raises the value back toward baseline.
        if (!isHolyLand(FengShuiElement.WOOD) && Math.abs(woodDelta) > DECAY_MIN) {
            wood -= woodDelta * invFactor;
            woodDelta *= factor;
        }
        if (!isHolyLand(FengShuiElement.FIRE) && Math.abs(fireDelta) > DECAY_MIN) {
            fire -= fireDelta * invFactor;
            fireDelta *= factor;
        }
        if (!isHolyLand(FengShuiElement.EARTH) && Math.abs(earthDelta) > DECAY_MIN) {
            earth -= earthDelta * invFactor;
            earthDelta *= factor;
        }
        if (!isHolyLand(FengShuiElement.METAL) && Math.abs(metalDelta) > DECAY_MIN) {
            metal -= metalDelta * invFactor;
            metalDelta *= factor;
        }
        if (!isHolyLand(FengShuiElement.WATER) && Math.abs(waterDelta) > DECAY_MIN) {
            water -= waterDelta * invFactor;
            waterDelta *= factor;
        }
        // Subtracting a delta here could push a value negative, so it is clamped afterwards.
        clampAll();
    }

    // ================================================================
    // Getters
    // ================================================================

    public boolean isInitialized() { return initialized; }
    public float getWood() { return wood; }
    public float getFire() { return fire; }
    public float getEarth() { return earth; }
    public float getMetal() { return metal; }
    public float getWater() { return water; }
    public float getDemonic() { return demonic; }
    public float getCumulativeAbsDelta() { return cumulativeAbsDelta; }

    // ================================================================
    // Holy Land
    // ================================================================

    /** Check if a Wu Xing element is locked as a Holy Land */
    public boolean isHolyLand(FengShuiElement element) {
        // Only the five Wu Xing elements can hold a lock; DEMONIC is always reported unlocked.
        if (!element.isWuXing()) return false;
        int bit = elementBit(element);
        // Bit positions come from elementBit: wood 0, fire 1, earth 2, metal 3, water 4.
        return bit >= 0 && (holyLandFlags & (1 << bit)) != 0;
    }

    /**
     * Set or remove Holy Land status for an element.
     * Setting to true sets the element value to 150; deltas and decay no longer change it.
     * Setting to false only removes the lock — the element retains its current value.
     */
    public void setHolyLand(FengShuiElement element, boolean holyLand) {
        if (!element.isWuXing()) return;
        int bit = elementBit(element);
        if (bit < 0) return;

        if (holyLand) {
            // The flag is set before the value, but set() does not check the flag, so the order
            // only matters if that changes.
            holyLandFlags |= (1 << bit);
            set(element, HOLY_LAND_VALUE);
        } else {
            // Removing the lock keeps the value at 150 while the stored delta may be near zero, so
            // decay will not pull it back to baseline.
            holyLandFlags &= ~(1 << bit);
        }
    }

    /** Check if any Wu Xing element is in Holy Land state */
    public boolean hasAnyHolyLand() {
        return holyLandFlags != 0;
    }

    /** Get the raw flags bitmask */
    public int getHolyLandFlags() {
        return holyLandFlags;
    }

    /**
     * Returns -1 for anything outside the five Wu Xing elements; callers check for a negative bit
     * before shifting.
     */
    private static int elementBit(FengShuiElement element) {
        return switch (element) {
            case WOOD -> 0;
            case FIRE -> 1;
            case EARTH -> 2;
            case METAL -> 3;
            case WATER -> 4;
            default -> -1;
        };
    }

    // ================================================================
    // Helpers
    // ================================================================

    private void clampAll() {
        wood = Math.max(0, wood);
        fire = Math.max(0, fire);
        earth = Math.max(0, earth);
        metal = Math.max(0, metal);
        water = Math.max(0, water);
        demonic = Math.max(0, demonic);
    }
}
