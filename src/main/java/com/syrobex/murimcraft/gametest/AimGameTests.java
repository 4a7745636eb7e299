package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.combat.TechniqueCaster;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.SwordTier;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;

import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.Vec3;

/**
 * Reach and aim tests: every technique at every tier meets its archetype's minimum reach, and a
 * cast follows the player's look pitch, hitting a target on the look ray while leaving an
 * eye-level target alone.
 */
final class AimGameTests {

    // param key per archetype, then the minimum for martial forms, other kinds and ultimates
    static final Map<Technique.Archetype, Object[]> FLOORS = Map.of(
            Technique.Archetype.STRIKE,  new Object[] {"range",    4f, 8f, 12f},
            Technique.Archetype.FAN,     new Object[] {"range",    6f, 12f, 24f},
            Technique.Archetype.WAVE,    new Object[] {"length",  12f, 20f, 32f},
            Technique.Archetype.PROJECTILE, new Object[] {"range", 32f, 32f, 32f},
            Technique.Archetype.DASH,    new Object[] {"distance", 10f, 10f, 10f});

    // the pitch tests stand the player one block above this height
    static final double LIFT = 22.0;
    /**
     * Extra padding around the test area gives room for reach along the pitched rays.
     */
    static final int AIM_PADDING = 40;

    private AimGameTests() {}

    static void register() {
        // The floors test only reads registry data, so a 20 tick limit is enough.
        CoreGameTests.test("aim_reach_floors", 20, AimGameTests::floors);
        CoreGameTests.test("aim_pitch_strike_shadow_fang", 100, AIM_PADDING,
                h -> pitched(h, "demonic_shadow_fang", "range"));
        CoreGameTests.test("aim_pitch_fan_ink_strokes", 100, AIM_PADDING,
                h -> pitched(h, "demonic_ink_strokes", "range"));
        CoreGameTests.test("aim_pitch_wave_severing", 100, AIM_PADDING,
                h -> pitched(h, "demonic_severing_wave", "length"));
    }

    private static void floors(GameTestHelper helper) {
        List<String> short_ = new java.util.ArrayList<>();
        var techniques = helper.getLevel().registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE);
        techniques.listElements().forEach(h -> {
            // every sword tier plus the untiered cast
            List<SwordTier> tiers = new java.util.ArrayList<>(java.util.Arrays.asList(SwordTier.values()));
            // null stands for the untiered cast, which at(null) resolves.
            tiers.add(null);
            for (SwordTier tier : tiers) {
                Technique t = h.value().at(tier);
                Object[] f = FLOORS.get(t.archetype());
                // The column in FLOORS is 1 for martial forms, 3 for ultimates and 2 for every
                // other kind.
                int col = t.kind() == Technique.Kind.MARTIAL_FORM ? 1
                        : t.kind() == Technique.Kind.ULTIMATE ? 3 : 2;
                // archetypes without a floor, or techniques without the reach key, are skipped
                if (f == null || !t.params().containsKey((String) f[0])) continue;
                float min = (float) f[col], got = t.param((String) f[0], 0f);
                if (got < min) short_.add(h.key().identifier() + "@" + tier + " " + f[0] + " " + got + " < " + min);
                // a wave moving `speed` blocks a second must cover its length within the active phase
                if (t.archetype() == Technique.Archetype.WAVE) {
                    int active = t.feel().value().at(tier).timeline().active();
                    // speed is in blocks per second and active is in ticks. For example, at speed
                    // 20 and 12 active ticks a wave covers 20*12/20 = 12 blocks, so its length can
                    // be at most 12. The 1e-3 allows for float rounding.
                    if (t.param("speed", 20f) * active / 20f < got - 1e-3f)
                        short_.add(h.key().identifier() + " wave outruns its active phase");
                }
            }
        });
        helper.assertTrue(short_.isEmpty(), "short reach: " + short_);
        helper.succeed();
    }

    private static void pitched(GameTestHelper helper, String technique, String key) {
        var tid = CoreGameTests.id(technique);
        var p = helper.makeMockServerPlayerInLevel();
        // Realm 7 and full qi let the cast resolve without resource limits, on top of the ADMIN
        // option.
        MurimAttachments.update(p, c -> c.withRealm(7).withInnerQi(60f).withQi(60f).learn(tid));
        float reach = helper.getLevel().registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE)
                .getValue(ResourceKey.create(MurimRegistries.TECHNIQUE, tid))
                .at(null).param(key, 0f);
        // Raising the player gives the downward ray (+45°) room above the floor.
        Vec3 feet = new Vec3(1.5, LIFT + 1, 1.5);
        Vec3 eye = feet.add(0, p.getEyeHeight(), 0);
        float[] pitches = {-45f, 45f}; // negative pitch looks up in MC: +Y
        Zombie[] onRay = new Zombie[2]; // one target on each look ray, half a block inside reach
        // an eye-level zombie straight ahead that neither pitched cast should hit
        Vec3 flatAt = eye.add(Vec3.directionFromRotation(0f, 0f)
                .scale((reach - 0.5) * Math.cos(Math.PI / 4)));
        // 0.975 is subtracted so the zombie's body is centred on the target point instead of its
        // feet.
        Zombie level = still(helper, flatAt.subtract(0, 0.975, 0));
        for (int i = 0; i < 2; i++) {
            float pitch = pitches[i];
            Vec3 look = Vec3.directionFromRotation(pitch, 0f);
            Vec3 at = eye.add(look.scale(reach - 0.5));
            onRay[i] = still(helper, at.subtract(0, 0.975, 0));
            int k = i;
            // The two casts are 30 ticks apart, so the 22 ticks after each cast are checked before
            // the next one fires.
            helper.runAfterDelay(1 + 30 * i, () -> {
                // The snap happens inside the delayed task because a position set at test start
                // could be changed by physics first. No gravity and zero motion keep the aim fixed
                // for the cast.
                p.snapTo(helper.absoluteVec(feet), 0f, pitch);
                p.setNoGravity(true);
                p.setDeltaMovement(Vec3.ZERO);
                helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), p, tid, TechniqueCaster.Options.ADMIN)
                        == TechniqueCaster.Result.OK, "cast at pitch " + pitch);
            });
            helper.runAfterDelay(23 + 30 * i, () -> {
                // The eye-level zombie is checked after both casts, so a single stray hit fails
                // the test.
                helper.assertTrue(CombatGameTests.cut(onRay[k]), technique + " at pitch " + pitches[k]
                        + " cuts the zombie " + (reach - 0.5) + " along the look");
                helper.assertFalse(CombatGameTests.cut(level), technique + " at pitch " + pitches[k]
                        + " leaves the eye-level zombie alone");
            });
        }
        // The test finishes at tick 70, after the second check at tick 53.
        helper.runAfterDelay(70, () -> CombatGameTests.done(helper, p));
    }

    private static net.minecraft.world.entity.monster.zombie.Zombie still(GameTestHelper helper, Vec3 feet) {
        var z = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, feet);
        z.setNoGravity(true);
        // Fire resistance, plus putting out any fire, keeps daylight burning from damaging the
        // targets, since damage could be read as a cut.
        z.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 1200, 0, false, false));
        z.clearFire();
        return z;
    }
}
