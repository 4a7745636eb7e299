/*
 * Builds a fixed table that maps technique short IDs to TechniqueHitEffect instances and answers
 * lookups from it. The static initializer runs each builder chain once, when the class is first
 * initialized, and stores each result through register. After that, get only reads the map. The
 * JVM finishes class initialization before any other thread can use the class, so callers of get
 * see every entry without extra locking. An ID with no entry yields null, so callers must treat a
 * missing effect as a normal outcome.
 */
package com.syrobex.murimcraft.technique;

import com.syrobex.murimcraft.registry.HPEffects;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffects;

/**
 * Registry of technique hit effects, keyed by technique short ID.
 */
public final class TechniqueHitEffects {

    /**
     * Written only from the static block through register and read only by get. No writes happen
     * after class initialization, so the map is never modified while get reads it.
     */
    private static final Map<String, TechniqueHitEffect> EFFECTS = new HashMap<>();

    static {
        // Each entry is a full builder chain that ends in build(). The numbers are passed through
        // as written, and the builder decides what they mean, so a changed value changes the
        // effect only as that builder reads it. In this table the third effect argument is always
        // 0, 1 or 2. The second argument mixes whole numbers with fractions such as 0.5f, 0.33f
        // and 1.67f.
        register("one_finger_zen", TechniqueHitEffect.builder()
                .effect(MobEffects.WEAKNESS, 1, 1)
                .particle(ParticleTypes.END_ROD, 10, 0.1, 0.2, 0.1, 0.08)
                .build());
        // Knockback values in the table run from 0.4f (sea_dragon_thrust) to 0.8f
        // (lotus_falling_staff), with 0.5f and 0.6f in between.
        register("luohan_fist", TechniqueHitEffect.builder()
                .effect(MobEffects.SLOWNESS, 0.5f, 0)
                .knockback(0.6f)
                .particle(ParticleTypes.END_ROD, 6, 0.2, 0.2, 0.2, 0.02)
                .build());
        // effect may be called more than once in one chain, as it is here with two status effects.
        // How repeated calls combine is up to the builder.
        register("plum_blossom_sword_art", TechniqueHitEffect.builder()
                .effect(MobEffects.SLOWNESS, 1, 1)
                .effect(MobEffects.WEAKNESS, 1, 1)
                .particle(ParticleTypes.CHERRY_LEAVES, 24, 0.6, 0.4, 0.6, 0.03)
                .build());
        register("emei_sting", TechniqueHitEffect.builder()
                .effect(MobEffects.MINING_FATIGUE, 0.5f, 0)
                .effect(MobEffects.SLOWNESS, 0.33f, 0)
                .particle(ParticleTypes.CRIT, 3, 0.05, 0.05, 0.05, 0.01)
                .build());
        // magicDamage takes two floats. Each entry in this table sets either the first (1.0f or
        // 2.0f) or the second (0.2f or 0.25f) and leaves the other at 0.0f.
        register("flying_needle_rain", TechniqueHitEffect.builder()
                .effect(MobEffects.WEAKNESS, 1, 0)
                .effect(MobEffects.SLOWNESS, 0.5f, 1)
                .magicDamage(1.0f, 0.0f)
                .particle(ParticleTypes.CRIT, 8, 0.15, 0.3, 0.15, 0.02)
                .build());

        // A chain with no particle call still builds. This entry and several below register status
        // effects only.
        register("emei_twelve_stances", TechniqueHitEffect.builder()
                .effect(MobEffects.WEAKNESS, 1, 1)
                .effect(MobEffects.MINING_FATIGUE, 0.5f, 0)
                .build());

        // HPEffects constants go through the same effect method as the MobEffects constants, so
        // both kinds must fit the same builder parameter type.
        register("sleeve_dart", TechniqueHitEffect.builder()
                .effect(HPEffects.NUMBING_POWDER, 1, 0)
                .build());
        register("poison_mist_cloud", TechniqueHitEffect.builder()
                .effect(MobEffects.POISON, 1.67f, 1)
                .effect(MobEffects.SLOWNESS, 1, 1)
                .effect(HPEffects.NUMBING_POWDER, 1, 0)
                .build());
        register("rain_of_needles", TechniqueHitEffect.builder()
                .effect(HPEffects.NUMBING_POWDER, 1.33f, 0)
                .effect(MobEffects.POISON, 1, 0)
                .magicDamage(2.0f, 0.0f)
                .build());

        // freeze takes one integer. The entries in this group use 20, 30, 60 and 80, rising with
        // each later entry.
        register("kunlun_saber_art", TechniqueHitEffect.builder()
                .effect(MobEffects.SLOWNESS, 1, 0)
                .freeze(20)
                .particle(ParticleTypes.SNOWFLAKE, 6, 0.2, 0.2, 0.2, 0.02)
                .build());
        register("mountain_wind_blade", TechniqueHitEffect.builder()
                .effect(MobEffects.SLOWNESS, 0.5f, 0)
                .freeze(30)
                .particle(ParticleTypes.SNOWFLAKE, 12, 0.3, 0.3, 0.3, 0.03)
                .build());
        register("snowstorm_fury", TechniqueHitEffect.builder()
                .effect(MobEffects.SLOWNESS, 1, 2)
                .effect(MobEffects.WEAKNESS, 0.5f, 0)
                .freeze(60)
                .particle(ParticleTypes.SNOWFLAKE, 16, 0.5, 0.4, 0.5, 0.04)
                .build());
        register("kunlun_heaven_splitting_blade", TechniqueHitEffect.builder()
                .effect(MobEffects.SLOWNESS, 1, 2)
                .effect(MobEffects.WEAKNESS, 1, 1)
                .freeze(80)
                .build());

        // selfDamage takes two floats. The pairs in the table are (0.15f, 4.0f), (0.12f, 3.0f),
        // (0.1f, 3.0f) and (0.2f, 6.0f), and full_seven_harms_fist holds the largest of both.
        register("seven_harms_fist", TechniqueHitEffect.builder()
                .effect(MobEffects.WEAKNESS, 1, 0)
                .selfDamage(0.15f, 4.0f)
                .build());
        register("kongtong_five_elements_palm", TechniqueHitEffect.builder()
                .effect(MobEffects.WEAKNESS, 1, 1)
                .effect(MobEffects.SLOWNESS, 0.5f, 0)
                .effect(MobEffects.MINING_FATIGUE, 0.33f, 0)
                .selfDamage(0.12f, 3.0f)
                .particle(ParticleTypes.EXPLOSION, 3, 0.3, 0.2, 0.3, 0.0)
                .build());

        register("seven_wounds_barrage", TechniqueHitEffect.builder()
                .effect(MobEffects.WEAKNESS, 0.5f, 0)
                .selfDamage(0.1f, 3.0f)
                .build());
        register("full_seven_harms_fist", TechniqueHitEffect.builder()
                .effect(MobEffects.WEAKNESS, 1, 1)
                .effect(MobEffects.SLOWNESS, 1, 1)
                .selfDamage(0.2f, 6.0f)
                .build());

        register("qingcheng_swift_sword", TechniqueHitEffect.builder()
                .effect(MobEffects.SLOWNESS, 0.5f, 0)
                .particle(ParticleTypes.SWEEP_ATTACK, 4, 0.2, 0.15, 0.2, 0.0)
                .build());
        // This chain calls particle twice, with two particle types and different counts. The
        // builder receives the calls in the order written.
        register("qingcheng_sixteen_stance_sword", TechniqueHitEffect.builder()
                .effect(MobEffects.SLOWNESS, 1, 1)
                .effect(MobEffects.WEAKNESS, 0.5f, 1)
                .effect(MobEffects.DARKNESS, -60, 0)
                .particle(ParticleTypes.SWEEP_ATTACK, 8, 0.4, 0.3, 0.4, 0.0)
                .particle(ParticleTypes.HAPPY_VILLAGER, 6, 0.3, 0.2, 0.3, 0.01)
                .build());

        register("namgung_clan_sword_art", TechniqueHitEffect.builder()
                .effect(MobEffects.WEAKNESS, 0.5f, 0)
                .particle(ParticleTypes.END_ROD, 4, 0.2, 0.15, 0.2, 0.01)
                .build());
        register("thunder_emperor_sword", TechniqueHitEffect.builder()
                .effect(MobEffects.SLOWNESS, 0.5f, 1)
                .effect(MobEffects.WEAKNESS, 0.5f, 0)
                .particle(ParticleTypes.CRIT, 6, 0.3, 0.2, 0.3, 0.04)
                .build());
        register("namgung_zenith_sword", TechniqueHitEffect.builder()
                .effect(MobEffects.WEAKNESS, 1, 2)
                .effect(MobEffects.SLOWNESS, 1, 1)
                .magicDamage(0.0f, 0.2f)
                .particle(ParticleTypes.END_ROD, 14, 0.4, 0.3, 0.4, 0.03)
                .build());

        register("lotus_falling_staff", TechniqueHitEffect.builder()
                .effect(MobEffects.SLOWNESS, 1, 1)
                .effect(MobEffects.WEAKNESS, 0.5f, 0)
                .knockback(0.8f)
                .particle(ParticleTypes.POOF, 8, 0.3, 0.2, 0.3, 0.03)
                .build());
        register("eighteen_dragon_subduing_palms", TechniqueHitEffect.builder()
                .effect(MobEffects.WEAKNESS, 1, 2)
                .effect(MobEffects.SLOWNESS, 1, 1)
                .particle(ParticleTypes.EXPLOSION, 3, 0.3, 0.3, 0.3, 0.0)
                .build());
        register("dog_beating_staff", TechniqueHitEffect.builder()
                .effect(MobEffects.SLOWNESS, 0.5f, 0)
                .knockback(0.6f)
                .particle(ParticleTypes.POOF, 4, 0.3, 0.1, 0.3, 0.02)
                .build());
        register("mountain_spring_slash", TechniqueHitEffect.builder()
                .effect(MobEffects.BLINDNESS, 0.5f, 0)
                .effect(MobEffects.SLOWNESS, 0.33f, 1)
                .particle(ParticleTypes.CLOUD, 10, 0.4, 0.3, 0.4, 0.02)
                .build());

        register("shadow_step_assassination", TechniqueHitEffect.builder()
                .effect(HPEffects.SHADOW_SLEEP_DUST, 1, 0)
                .effect(MobEffects.POISON, 1, 1)
                .build());
        register("soul_chasing_needle", TechniqueHitEffect.builder()
                .effect(HPEffects.NUMBING_POWDER, 1, 0)
                .effect(MobEffects.SLOWNESS, 0.5f, 0)
                .build());
        register("corpse_poison_cloud", TechniqueHitEffect.builder()
                .effect(MobEffects.POISON, 1.67f, 1)
                .effect(HPEffects.SHADOW_SLEEP_DUST, 1, 0)
                .effect(MobEffects.SLOWNESS, 1, 1)
                .build());

        register("soul_seeker_shot", TechniqueHitEffect.builder()
                .effect(MobEffects.SLOWNESS, 1, 1)
                .effect(MobEffects.WEAKNESS, 1, 0)
                .build());
        register("eclipse_annihilation", TechniqueHitEffect.builder()
                .effect(MobEffects.DARKNESS, 1, 0)
                .effect(MobEffects.WEAKNESS, 1, 1)
                .effect(MobEffects.SLOWNESS, 1, 1)
                .build());
        register("blood_moon_volley", TechniqueHitEffect.builder()
                .effect(MobEffects.DARKNESS, 0.5f, 0)
                .effect(MobEffects.SLOWNESS, 0.5f, 0)
                .effect(HPEffects.NUMBING_POWDER, 0.5f, 0)
                .magicDamage(1.0f, 0.0f)
                .particle(ParticleTypes.SOUL, 4, 0.2, 0.2, 0.2, 0.02)
                .build());

        register("sea_dragon_thrust", TechniqueHitEffect.builder()
                .effect(MobEffects.SLOWNESS, 0.5f, 0)
                .knockback(0.4f)
                .particle(ParticleTypes.SPLASH, 8, 0.25, 0.2, 0.25, 0.03)
                .build());
        register("trident_storm", TechniqueHitEffect.builder()
                .effect(MobEffects.SLOWNESS, 1, 1)
                .effect(MobEffects.WEAKNESS, 0.5f, 0)
                .magicDamage(1.0f, 0.0f)
                .particle(ParticleTypes.SPLASH, 10, 0.4, 0.3, 0.4, 0.04)
                .build());

        register("leviathans_wrath", TechniqueHitEffect.builder()
                .effect(MobEffects.SLOWNESS, 1, 2)
                .particle(ParticleTypes.SPLASH, 20, 0.5, 0.4, 0.5, 0.05)
                .build());

        register("peng_family_saber", TechniqueHitEffect.builder()
                .effect(MobEffects.SLOWNESS, 0.5f, 0)
                .knockback(0.5f)
                .particle(ParticleTypes.CRIT, 4, 0.2, 0.15, 0.2, 0.03)
                .build());
        register("hegemons_cleave", TechniqueHitEffect.builder()
                .effect(MobEffects.WEAKNESS, 1, 1)
                .effect(MobEffects.SLOWNESS, 0.5f, 1)
                .build());

        register("sword_qi_manifestation", TechniqueHitEffect.builder()
                .effect(MobEffects.WEAKNESS, 1, 0)
                .particle(ParticleTypes.ENCHANT, 16, 0.3, 0.3, 0.3, 0.05)
                .build());
        // The only entry with no effect call: its build() gets magic damage and two particle
        // settings alone, so the builder must accept a chain with no status effect.
        register("transcendent_slash", TechniqueHitEffect.builder()
                .magicDamage(0.0f, 0.25f)
                .particle(ParticleTypes.SWEEP_ATTACK, 10, 0.35, 0.3, 0.35, 0.0)
                .particle(ParticleTypes.ENCHANT, 8, 0.3, 0.3, 0.3, 0.05)
                .build());

        register("one_sword_to_cut_the_heavens", TechniqueHitEffect.builder()
                .effect(MobEffects.WEAKNESS, 1, 2)
                .effect(MobEffects.SLOWNESS, 1, 2)
                .particle(ParticleTypes.ENCHANT, 30, 0.5, 0.5, 0.5, 0.08)
                .build());

        // This chain repeats the values of hegemons_cleave exactly. That is allowed, because each
        // ID stores the result of its own build() call.
        register("tyrants_domain", TechniqueHitEffect.builder()
                .effect(MobEffects.WEAKNESS, 1, 1)
                .effect(MobEffects.SLOWNESS, 0.5f, 1)
                .build());

        // Last registration. Every short ID in this block is distinct, so no put replaces an
        // earlier entry. An added entry with an existing ID would silently replace the first one,
        // because register does not check.
        register("fist_that_shatters_heaven", TechniqueHitEffect.builder()
                .effect(MobEffects.WEAKNESS, 1, 2)
                .effect(MobEffects.SLOWNESS, 1, 2)
                .effect(MobEffects.MINING_FATIGUE, 1, 2)
                .particle(ParticleTypes.EXPLOSION, 5, 0.4, 0.4, 0.4, 0.0)
                .build());

    }

    /**
     * The class holds only static state, so it is never instantiated.
     */
    private TechniqueHitEffects() {}

    /**
     * Private and called only from the static block, so the table cannot be extended from outside
     * this class.
     */
    private static void register(String shortId, TechniqueHitEffect effect) {
        // HashMap.put replaces any earlier value for the same key without warning and also accepts
        // a null key.
        EFFECTS.put(shortId, effect);
    }

    /**
     * Lookup technique hit effects by technique short ID.
     *
     * @param shortId the short ID (e.g. "one_finger_zen", "kunlun_saber_art")
     * @return the technique hit effect, or null if not defined
     */
    public static TechniqueHitEffect get(String shortId) {
        // Plain map lookup that needs an exact, case-sensitive match. A misspelled ID, a different
        // letter case, an unregistered ID or null all return null.
        return EFFECTS.get(shortId);
    }
}
