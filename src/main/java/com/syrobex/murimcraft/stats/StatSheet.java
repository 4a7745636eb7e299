package com.syrobex.murimcraft.stats;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.combat.DamagePipeline;
import com.syrobex.murimcraft.cultivation.QiScale;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.SwordTier;
import com.syrobex.murimcraft.qinggong.QinggongProfile;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import org.jspecify.annotations.Nullable;

/**
 * Immutable snapshot of a player's cultivation stats, movement ceilings and quality-of-life values,
 * built by {@link #of}.
 */
public record StatSheet(
        /* cultivation */
        int realm, int str, int agi, int vit, int dex,
        float qi, int spi,
        float meleeBonus, float techniqueMin, float techniqueMax,
        /* movement ceilings, blocks per second or blocks of rise */
        float walk, float sprint, float jump,
        float leap, int airSteps, float fallReduction,
        float safeFall, float treadClimb, float flight,
        /* qi regeneration */
        float qiRegen, float secondsToFull,
        // sword and body
        @Nullable SwordTier sword, float reach, float maxHealth, float attackSpeed,
        Body body, Qol qol) {

    /** Walk b/s ladder by realm, 0 to 9. Vanilla walk (~4.32) at realm 0. */
    static final float[] WALK = {4.317f, 5.0f, 6.0f, 7.5f, 10.0f, 14.0f, 20.0f, 30.0f, 45.0f, 60.0f};
    /** Sprint b/s ladder by realm. */
    static final float[] SPRINT = {5.6121f, 7.0f, 9.0f, 12.0f, 18.0f, 30.0f, 50.0f, 90.0f, 200.0f, 300.0f};
    /** Jump height in blocks by realm. Vanilla 1.25 blocks at realm 0. */
    static final float[] JUMP = {1.2522f, 1.6f, 2.2f, 3.0f, 4.5f, 7.0f, 11.0f, 20.0f, 50.0f, 80.0f};
    /** Health ladder by realm, in health points. Vanilla 20 at realm 0. */
    static final float[] HEALTH = {20.0f, 24.0f, 30.0f, 40.0f, 55.0f, 80.0f, 120.0f, 180.0f, 300.0f, 400.0f};
    /** Blocks per second per point of movement speed attribute. */
    public static final float BPS_PER_SPEED = 43.17f;
    /** Vanilla sprint speed over walk speed. */
    public static final float SPRINT_FACTOR = 1.3f;
    /** Lowest walk and sprint speed a limit may set. */
    public static final float MIN_GROUND = 1.0f;      // b/s
    /**
     * Lowest jump height a limit may set.
     */
    public static final float MIN_JUMP = 0.5f;     // blocks
    /** Lowest flight speed a limit may set. */
    public static final float MIN_FLIGHT = 1.0f;    // b/s
    /** Lowest technique power a limit may set. */
    public static final float MIN_TECHNIQUE = 10.0f; // %
    /** Lowest max health a limit may set. */
    public static final float MIN_HEALTH = 2.0f;      // points
    /**
     * A public constant; nothing in this class reads it.
     */
    public static final float TIER_STEP = 0.1f;

    /** Fall-damage reduction by realm, 0 to 1. */
    static final float[] FALL_RESIST = {0f, 0.10f, 0.20f, 0.30f, 0.40f, 0.55f, 0.70f, 0.85f, 0.95f, 1.00f};
    /** Step-up height in blocks by realm; vanilla 0.6 at the start. */
    static final float[] STEP = {0.60f, 0.60f, 1.00f, 1.00f, 1.00f, 1.25f, 1.50f, 2.00f, 2.50f, 3.00f};
    /** Swim-speed bonus by realm. */
    static final float[] SWIM = {0.0f, 0.10f, 0.20f, 0.30f, 0.40f, 0.50f, 0.60f, 0.80f, 1.00f, 1.00f};
    /** Extra breath by realm. */
    static final float[] OXYGEN = {0.0f, 0.5f, 1.0f, 2.0f, 3.0f, 5.0f, 8.0f, 15.0f, 30.0f, 30.0f};
    /** Knockback resistance by realm, 0 to 1. */
    static final float[] KNOCKBACK = {0.0f, 0.0f, 0.05f, 0.10f, 0.15f, 0.20f, 0.30f, 0.40f, 0.50f, 0.60f};
    /** Hunger reduction by realm. */
    static final float[] HUNGER = {0.0f, 0.05f, 0.10f, 0.15f, 0.20f, 0.30f, 0.40f, 0.50f, 0.60f, 0.70f};
    /** Natural regeneration by realm. */
    static final float[] REGEN = {0.0f, 0.0f, 0.05f, 0.10f, 0.15f, 0.25f, 0.40f, 0.60f, 1.00f, 1.50f};
    /** Mining speed multiplier by realm. */
    static final float[] MINING = {1.0f, 1.05f, 1.10f, 1.15f, 1.20f, 1.30f, 1.40f, 1.50f, 1.60f, 1.70f};
    /** Attack-speed bonus by realm. */
    static final float[] ATTACK_SPEED = {0.0f, 0.0f, 0.02f, 0.04f, 0.06f, 0.08f, 0.10f, 0.12f, 0.15f, 0.15f};
    /** Burn reduction by realm. */
    static final float[] BURN = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.25f, 0.50f, 0.75f, 0.90f, 0.90f};
    /** Realm from which a fire element gives a partial fire ward and a water element a full cold ward. */
    public static final int ELEMENT_WARD_REALM = 5;
    /** Realm from which a fire element gives a full fire ward. */
    public static final int ELEMENT_IMMUNE_REALM = 7;
    /** Realm from which night sight is available. */
    public static final int NIGHT_SIGHT_REALM = 7;

    /**
     * The quality-of-life values the body carries. Pure function of realm, element and band, so the
     * client and server compute the same values.
     */
    public record Qol(float fallResist, float step, float swim, float oxygen, float knockback,
                      float hunger, float regen, float mining, float attackSpeed, float burn,
                      float fireWard, boolean freezeWard, boolean nightSight,
                      float coldWard, boolean commonPoisons) {

        /**
         * Without a band: no realm ward and no common-poison resistance.
         */
        public static Qol of(int realm, ElementTable.@Nullable Element element) {
            return of(realm, element, 0F, false);
        }

        /** Takes the ward and common-poison resistance from the realm band, if any. */
        public static Qol of(int realm, ElementTable.@Nullable Element element,
                             Progression.@Nullable Realm band) {
            return band == null ? of(realm, element)
                    : of(realm, element, band.ward(), band.commonPoisons());
        }

        public static Qol of(int realm, ElementTable.@Nullable Element element,
                             float realmWard, boolean commonPoisons) {
            // The realm ward is clamped to 0 to 1 before being compared with element wards.
            float ward = Math.clamp(realmWard, 0F, 1F);
            // Fire takes the larger of the realm ward and the element ward: 0.5 from realm 5, 1
            // from realm 7.
            float fire = Math.max(ward, element == ElementTable.Element.FIRE
                    ? (realm >= ELEMENT_IMMUNE_REALM ? 1F : realm >= ELEMENT_WARD_REALM ? 0.5F : 0F) : 0F);
            float cold = element == ElementTable.Element.WATER && realm >= ELEMENT_WARD_REALM
                    ? 1F : ward; // water gives a full cold ward from the ward realm on
            // Every ladder is read directly by realm, so callers must pass a realm from 0 to 9;
            // StatSheet.of clamps it first.
            return new Qol(FALL_RESIST[realm], STEP[realm], SWIM[realm], OXYGEN[realm],
                    KNOCKBACK[realm], HUNGER[realm], REGEN[realm], MINING[realm], ATTACK_SPEED[realm],
                    BURN[realm], fire, cold >= 1F, realm >= NIGHT_SIGHT_REALM, cold, commonPoisons);
        }
    }

    /**
     * The body's base attribute values. Vanilla when nothing says otherwise.
     */
    public record Body(
            float moveSpeed,
            float jumpStrength,
            float gravity,
            float safeFall,
            float maxHealth,
            float attackSpeed,
            float step) {

        /**
         * Vanilla 0.42 jump strength with 0.08 gravity gives about the 1.25-block rise the JUMP
         * ladder starts from.
         */
        public static final Body VANILLA = new Body(0.10F, 0.42F, 0.08F, 3.0F, 20.0F, 4.0F, 0.6F);
    }

    public record HealthRule(int percent, int from) {

        public static final HealthRule DEFAULT = new HealthRule(100, 0);
        public static final int TRANSCENDENT = 5;

        public static final Codec<HealthRule> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("percent").forGetter(HealthRule::percent),
                Codec.INT.fieldOf("from").forGetter(HealthRule::from))
                .apply(i, HealthRule::new));

        public static final StreamCodec<ByteBuf, HealthRule> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, HealthRule::percent,
                ByteBufCodecs.VAR_INT, HealthRule::from,
                HealthRule::new);

        /**
         * Health multiplier over the body's base: from realm {@code from} on, adds {@code percent}% of
         * the ladder's gain since the realm before {@code from}.
         */
        public float factor(int realm) {
            // Both realms are clamped, so out-of-range rule data cannot index past the ladder.
            int r = Math.clamp(realm, 0, HEALTH.length - 1);
            int f = Math.clamp(from, 0, HEALTH.length - 1);
            if (r < f) return 1F; // below the starting realm, health stays at the base
            // Example: from 3, realm 5 gives gain 80 - 30 = 50. At 100 percent the factor is (20 +
            // 50) / 20 = 3.5.
            float gain = HEALTH[r] - HEALTH[Math.max(f - 1, 0)];
            // A negative percent counts as 0, giving a factor of 1.
            return (HEALTH[0] + gain * Math.max(0, percent) / 100F) / HEALTH[0];
        }
    }

    public static StatSheet of(int realm, float innerQi, Body body, Progression progression,
                               QinggongProfile qinggong, float flightCap, int flightRealm) {
        return of(realm, innerQi, body, progression, qinggong, flightCap, flightRealm, null);
    }

    public static StatSheet of(int realm, float innerQi, Body body, Progression progression,
                               QinggongProfile qinggong, float flightCap, int flightRealm,
                               ElementTable.@Nullable Element element) {
        return of(realm, innerQi, body, progression, qinggong, flightCap, flightRealm, element, HealthRule.DEFAULT);
    }

    /** Builds the sheet for a realm on top of the given body. */
    public static StatSheet of(int realm, float innerQi, Body body, Progression progression,
                               QinggongProfile qinggong, float flightCap, int flightRealm,
                               ElementTable.@Nullable Element element, HealthRule healthRule) {
        // Realms outside 0 to 9 are clamped here, since every ladder has ten entries.
        int r = Math.clamp(realm, 0, 9);
        // A progression with fewer realms reuses its last band for higher realms; an empty list
        // would throw.
        Progression.Realm band = progression.realms().get(Math.min(r, progression.realms().size() - 1));
        float melee = DamagePipeline.meleeBonus(progression, r);
        float fall = qinggong.fallReduction(r);

        SwordTier sword = null;
        int tiers = 0;
        // Goes in enum order, so the last unlocked tier is kept as the sword and tiers counts all
        // unlocked ones.
        for (SwordTier t : SwordTier.values()) {
            Progression.Threshold th = progression.swordTiers().get(t);
            if (th != null && th.realm() <= r) {
                sword = t;
                tiers++;
            }
        }
        float reach = sword == null ? 0f : progression.swordTiers().get(sword).reachBonus();
        float vanillaWalk = body.moveSpeed() * BPS_PER_SPEED;
        float vanillaJump = jumpHeight(body.jumpStrength(), body.gravity());
        // Ladders only give ratios to realm 0, so a non-vanilla body scales the same way. Example:
        // body 0.1 at realm 4 gives 4.317 × 10 / 4.317 = 10 b/s.
        float walk = vanillaWalk * WALK[r] / WALK[0];
        // Realm 0 sprint is walk × 1.3; vanilla walk × 1.3 is about 5.612, the SPRINT[0] entry.
        float sprint = vanillaWalk * SPRINT_FACTOR * SPRINT[r] / SPRINT[0];
        float jump = vanillaJump * JUMP[r] / JUMP[0];
        // Health scales the body's base by the rule's factor.
        float health = body.maxHealth() * healthRule.factor(r);
        // Tread climbing is only granted to realms that cannot fly yet.
        boolean flies = r >= flightRealm;
        float tread = r >= qinggong.treadRealm() && !flies ? qinggong.treadClimb() : 0f;
        float inner = Math.max(0f, innerQi);

        // Argument order has to match the record components exactly; several floats sit side by
        // side and could be swapped without a compile error.
        return new StatSheet(
                r, 10 + Math.round(melee),
                Math.round(10f * WALK[r] / WALK[0]), // agility tracks the movement ladder
                Math.round(10f * healthRule.factor(r)), // vitality tracks the health factor
                10 + 4 * tiers, inner, 10 + 5 * r, melee, band.damageMin(), band.damageMax(),
                walk, sprint, jump, qinggong.sprintJump(r) * 20f, qinggong.airSteps(r), fall,
                body.safeFall() + fall + Math.max(0f, jump - vanillaJump), tread,
                flies ? qinggong.flyTop(r, flightCap) : 0f,
                QiScale.regenPerSecond(r, inner, 1f), QiScale.secondsToFull(r),
                sword, reach, health, body.attackSpeed(),
                body, Qol.of(r, element, band));
    }

    public float vanillaWalk() {
        return body.moveSpeed() * BPS_PER_SPEED;
    }

    public float vanillaJump() {
        return jumpHeight(body.jumpStrength(), body.gravity());
    }

    /**
     * Default value of a limit the player has not set: the body's own walk, sprint or jump, capped at
     * the maximum. Safe fall follows the jump height in use; night sight defaults off; everything else
     * is its maximum.
     */
    public float comfort(Limit limit, float jumpInUse) {
        return switch (limit) {
            // Comfort defaults are the body's own values, never more than the current max.
            case WALK_SPEED -> Math.min(max(limit), vanillaWalk());
            case SPRINT_SPEED -> Math.min(max(limit), vanillaWalk() * SPRINT_FACTOR);
            case JUMP_HEIGHT -> Math.min(max(limit), vanillaJump());
            // Matches the safe fall formula in of, but with the jump in use in place of the full
            // jump.
            case SAFE_FALL -> Math.min(max(limit), body.safeFall() + fallReduction
                    + Math.max(0, jumpInUse - vanillaJump()));
            case NIGHT_SIGHT -> 0; // off by default
            default -> max(limit);
        };
    }

    /**
     * Whether the menu offers this limit: always for the core ones, otherwise only when the sheet
     * grants something above the body's base.
     */
    public boolean adjustable(Limit limit) {
        return switch (limit) {
            // Core limits are always offered, even when they grant nothing over the base.
            case WALK_SPEED, SPRINT_SPEED, JUMP_HEIGHT, TECHNIQUE_POWER, MAX_HEALTH -> true;
            case SAFE_FALL -> safeFall > body.safeFall();
            case NIGHT_SIGHT -> qol.nightSight();
            case FALL_RESIST -> qol.fallResist() > 0;
            case STEP_HEIGHT -> qol.step() > body.step();
            case SWIM_SPEED -> qol.swim() > 0;
            case KNOCKBACK_RESIST -> qol.knockback() > 0;
            case SPRINT_LEAP -> leap > 0;
            case AIR_STEPS -> airSteps > 0;
            case FLIGHT_SPEED -> flight > 0;
            case STRIKE_FORCE -> meleeBonus > 0;
        };
    }

    public float max(Limit limit) {
        return switch (limit) {
            case WALK_SPEED -> walk;
            case SPRINT_SPEED -> sprint;
            case JUMP_HEIGHT -> jump;
            case SAFE_FALL -> safeFall;
            case NIGHT_SIGHT -> qol.nightSight() ? 1F : 0F;
            // Technique power is a percent of the technique's own output, so its max does not
            // depend on realm.
            case TECHNIQUE_POWER -> 100f; // 100 percent is the technique's max
            case MAX_HEALTH -> maxHealth;
            // Fractions are shown as percents so the slider step of 1 is one percent.
            case FALL_RESIST -> qol.fallResist() * 100f;
            case STEP_HEIGHT -> Math.max(body.step(), qol.step());
            case SWIM_SPEED -> qol.swim() * 100f;
            case KNOCKBACK_RESIST -> qol.knockback() * 100f;
            case SPRINT_LEAP -> leap;
            case AIR_STEPS -> airSteps;
            case FLIGHT_SPEED -> flight;
            case STRIKE_FORCE -> meleeBonus;
        };
    }

    /**
     * The lowest value a limit may be set to, never above {@link #max}.
     */
    public float min(Limit limit) {
        float floor = switch (limit) {
            case WALK_SPEED, SPRINT_SPEED -> MIN_GROUND;
            case JUMP_HEIGHT -> MIN_JUMP;
            case SAFE_FALL -> body.safeFall();
            case NIGHT_SIGHT, FALL_RESIST, SWIM_SPEED, KNOCKBACK_RESIST -> 0f;
            case TECHNIQUE_POWER -> MIN_TECHNIQUE;
            case MAX_HEALTH -> MIN_HEALTH;
            case STEP_HEIGHT -> body.step();
            case SPRINT_LEAP, AIR_STEPS, STRIKE_FORCE -> 0f;
            case FLIGHT_SPEED -> MIN_FLIGHT;
        };
        // With a max under the floor, for example flight at 0, the min drops to the max so min
        // never exceeds max.
        return Math.min(floor, max(limit));
    }


    /** Peak rise of jumping from rest at the given strength and gravity. */
    public static float jumpHeight(float strength, float gravity) {
        double y = 0.0;
        double top = 0.0;
        double v = strength;
        // capped at 400 ticks in case the velocity never drops to zero
        for (int i = 0; i < 400 && v > 0.0; i++) {
            y += v;
            top = Math.max(top, y);
            v = (v - gravity) * 0.98;
        }
        return (float) top;
    }

    /** Inverse of {@link #jumpHeight} by bisection; 0 for a non-positive height. */
    public static float jumpStrength(float height, float gravity) {
        if (height <= 0) return 0f;
        double lo = 0.0;
        // Starts at the vanilla strength and doubles until the height is reached, with 64 as the
        // upper bound.
        double hi = 0.42;
        while (jumpHeight((float) hi, gravity) < height && hi < 64.0) hi *= 2.0;
        // After 40 halvings the bracket is far below float precision.
        for (int i = 0; i < 40; i++) {
            double mid = (lo + hi) / 2.0;
            if (jumpHeight((float) mid, gravity) < height) lo = mid;
            else hi = mid;
        }
        // Returns hi, the bound that reaches the height, so the result never falls short of it.
        return (float) hi;
    }
}
