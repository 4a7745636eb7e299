/*
 * Registers every mob effect of the mod on one deferred register: plain marker effects, instant
 * potion effects whose logic is a lambda over the player's cultivation data, antidotes, poisons
 * and herb absorption effects set up through builders, and status effects with their own classes.
 * The suppliers run only when the register fires, so no holder here can be resolved with get()
 * before then. The potion lambdas share the same cultivation data (inner qi, purity, demonic
 * invasion ticks, comprehension), and several of them grant or remove the two marker effects
 * declared first.
 */
package com.syrobex.murimcraft.registry;

import com.syrobex.murimcraft.cultivation.BreakthroughManager;
import com.syrobex.murimcraft.effect.AntidoteInstantEffect;
import com.syrobex.murimcraft.effect.BindingRootsEffect;
import com.syrobex.murimcraft.effect.CrushingPressureEffect;
import com.syrobex.murimcraft.effect.CultivationInstantEffect;
import com.syrobex.murimcraft.effect.CultivationPoisonEffect;
import com.syrobex.murimcraft.effect.ElementalBurnEffect;
import com.syrobex.murimcraft.effect.FrostBindEffect;
import com.syrobex.murimcraft.effect.HerbAbsorptionEffect;
import com.syrobex.murimcraft.effect.QiLacerationEffect;
import com.syrobex.murimcraft.fengshui.FengShuiElement;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class HPEffects {

    /**
     * All effects go under the "murimcraft" namespace, and each name passed to register becomes
     * the path of the effect's id, so names must be unique within this register.
     */
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "murimcraft");

    /**
     * The empty anonymous subclass is needed because MobEffect's constructor is protected; the
     * result has only a category and a colour, with no tick or apply logic of its own.
     */
    private static DeferredHolder<MobEffect, MobEffect> harmful(String name, int color) {
        return EFFECTS.register(name, () -> new MobEffect(MobEffectCategory.HARMFUL, color) {
        });
    }

    /**
     * Counterpart of harmful with the BENEFICIAL category; the supplier makes a new instance each
     * time the register runs it.
     */
    private static DeferredHolder<MobEffect, MobEffect> beneficial(String name, int color) {
        return EFFECTS.register(name, () -> new MobEffect(MobEffectCategory.BENEFICIAL, color) {
        });
    }

    /**
     * Qi Purification removes this effect and also lowers the separate invasion tick counter in
     * cultivation data; the two are not linked, so both must be cleared.
     */
    public static final DeferredHolder<MobEffect, MobEffect> DEMONIC_QI_INVASION = harmful("demonic_qi_invasion", 0x8B0000);

    /**
     * Granted by five potions below, with durations scaled by prox and amplifiers from 0 (Frost
     * Meridian, Spirit Sight) up to 3 (Blood Qi).
     */
    public static final DeferredHolder<MobEffect, MobEffect> QI_INFUSION = beneficial("qi_infusion", 0x00CCFF);

    // --- Potion: Qi Restoration (restores inner qi) ---

    public static final DeferredHolder<MobEffect, MobEffect> QI_RESTORATION_EFFECT =
            EFFECTS.register("qi_restoration", () ->
                    new CultivationInstantEffect(MobEffectCategory.BENEFICIAL, 0x42A5F5,
                            (level, player, data, amp, prox) -> {
                                // Takes a fifth of max inner qi with a floor of 250, then scales
                                // by prox, and the int cast truncates: max 2000 at prox 0.5 gives
                                // max(250, 400) * 0.5 = 200, while max 1000 hits the floor and
                                // gives 125.
                                int amount = (int) (Math.max(250, data.getMaxInnerQi() / 5) * prox);
                                data.addInnerQi(amount);
                                // The message reports the computed amount that was passed to
                                // addInnerQi.
                                player.sendSystemMessage(Component.literal(
                                        "The potion floods your meridians with " + amount + " Inner Qi."));
                            }));

    // --- Potion: Qi Purification (lowers demonic invasion, raises purity) ---

    public static final DeferredHolder<MobEffect, MobEffect> QI_PURIFICATION_EFFECT =
            EFFECTS.register("qi_purification", () ->
                    new CultivationInstantEffect(MobEffectCategory.BENEFICIAL, 0xE0F7FA,
                            (level, player, data, amp, prox) -> {
                                // Purity rises by 0.05 at prox 1, which the message shows as five
                                // more percent after multiplying by 100.
                                data.addQiPurity((float) (0.05 * prox));
                                // Subtracts 2400 invasion ticks and clamps at zero, so a counter
                                // of 1000 becomes 0 rather than -1400.
                                data.setDemonicInvasionTicks(Math.max(0, data.getDemonicInvasionTicks() - 2400));
                                // Removes the marker effect outright, however many invasion ticks
                                // remain after the subtraction.
                                player.removeEffect(DEMONIC_QI_INVASION);
                                // Purity is read after the add, so the shown percent already
                                // includes this potion; Math.round gives the nearest whole
                                // percent, e.g. 0.456 shows as 46%.
                                player.sendSystemMessage(Component.literal(
                                        "Your qi runs clearer. Purity is now "
                                                + Math.round(data.getQiPurity() * 100f) + "%."));
                            }));

    // --- Potion: Marrow Cleansing (raises innate qi and purity) ---

    public static final DeferredHolder<MobEffect, MobEffect> MARROW_CLEANSING_EFFECT =
            EFFECTS.register("marrow_cleansing", () ->
                    new CultivationInstantEffect(MobEffectCategory.BENEFICIAL, 0xFFF8E1,
                            (level, player, data, amp, prox) -> {
                                // Innate qi gains 150 at prox 1 and 75 at prox 0.5; the cast
                                // truncates any fraction.
                                data.addInnateQi((int) (150 * prox));
                                data.addQiPurity((float) (0.03 * prox));
                                // Qi Infusion at amplifier 1 lasts 6000 ticks at prox 1, five
                                // minutes at the standard 20 ticks per second.
                                player.addEffect(new MobEffectInstance(
                                        QI_INFUSION, (int) (6000 * prox), 1));
                                player.sendSystemMessage(Component.literal(
                                        "Your marrow is cleansed. Innate Qi rises to "
                                                + data.getInnateQi() + "."));
                            }));

    // --- Potion: Inner Fire (heals inner qi, fire-themed, purity costs) ---

    public static final DeferredHolder<MobEffect, MobEffect> INNER_FIRE_EFFECT =
            EFFECTS.register("inner_fire", () ->
                    new CultivationInstantEffect(MobEffectCategory.BENEFICIAL, 0xFF6D00,
                            (level, player, data, amp, prox) -> {
                                // Same shape as Qi Restoration with a quarter of max and a floor
                                // of 400: max 3000 gives max(400, 750) = 750 at prox 1.
                                int amount = (int) (Math.max(400, data.getMaxInnerQi() / 4) * prox);
                                data.addInnerQi(amount);
                                // Demonic qi gains purity; any other qi loses a little
                                if (data.getInnerQiType() == com.syrobex.murimcraft.cultivation.QiType.DEMONIC) {
                                    data.addQiPurity((float) (0.02 * prox));
                                } else {
                                    // Non-demonic qi loses 0.01 purity at prox 1, half the size of
                                    // the demonic gain.
                                    data.addQiPurity((float) (-0.01 * prox));
                                }
                                // Amplifier 2 for 3600 ticks at prox 1.
                                player.addEffect(new MobEffectInstance(
                                        QI_INFUSION, (int) (3600 * prox), 2));
                                player.sendSystemMessage(Component.literal(
                                        "Inner fire erupts through your meridians, restoring "
                                                + amount + " qi."));
                            }));

    // --- Potion: Frost Meridian (heals inner qi, boosts purity) ---

    public static final DeferredHolder<MobEffect, MobEffect> FROST_MERIDIAN_EFFECT =
            EFFECTS.register("frost_meridian", () ->
                    new CultivationInstantEffect(MobEffectCategory.BENEFICIAL, 0x00E5FF,
                            (level, player, data, amp, prox) -> {
                                // A sixth of max with a floor of 300: max 1200 gives 200, so the
                                // floor applies and 300 is restored at prox 1.
                                int amount = (int) (Math.max(300, data.getMaxInnerQi() / 6) * prox);
                                data.addInnerQi(amount);
                                // Purity gain here, 0.04 at prox 1, applies to every qi type,
                                // unlike Inner Fire and Blood Qi.
                                data.addQiPurity((float) (0.04 * prox));
                                player.addEffect(new MobEffectInstance(
                                        QI_INFUSION, (int) (4800 * prox), 0));
                                player.sendSystemMessage(Component.literal(
                                        "Frost settles your meridians. Purity is now "
                                                + Math.round(data.getQiPurity() * 100f) + "%."));
                            }));

    // --- Potion: Blood Qi (heals inner qi rapidly, purity cost, invasion tick) ---

    public static final DeferredHolder<MobEffect, MobEffect> BLOOD_QI_EFFECT =
            EFFECTS.register("blood_qi", () ->
                    new CultivationInstantEffect(MobEffectCategory.BENEFICIAL, 0xD50000,
                            (level, player, data, amp, prox) -> {
                                // A third of max with a floor of 700: max 3000 gives 1000 at prox
                                // 1, and max 1500 gives the floor of 700.
                                int amount = (int) (Math.max(700, data.getMaxInnerQi() / 3) * prox);
                                data.addInnerQi(amount);
                                // Demonic cultivators absorb it; all others get invaded
                                if (data.getInnerQiType() == com.syrobex.murimcraft.cultivation.QiType.DEMONIC) {
                                    data.addQiPurity((float) (0.03 * prox));
                                } else {
                                    data.addQiPurity((float) (-0.04 * prox));
                                    // Non-demonic drinkers also gain 2400 invasion ticks at prox
                                    // 1, the same amount Qi Purification subtracts at prox 1.
                                    data.addDemonicInvasionTicks((int) (2400 * prox));
                                }
                                // Amplifier 3 for 2400 ticks, the highest amplifier and shortest
                                // duration of the Qi Infusion grants in this register.
                                player.addEffect(new MobEffectInstance(
                                        QI_INFUSION, (int) (2400 * prox), 3));
                                player.sendSystemMessage(Component.literal(
                                        "Blood qi surges, restoring " + amount + " qi."));
                            }));

    // --- Potion: Spirit Sight (raises comprehension of every known technique) ---

    public static final DeferredHolder<MobEffect, MobEffect> SPIRIT_SIGHT_EFFECT =
            EFFECTS.register("spirit_sight", () ->
                    new CultivationInstantEffect(MobEffectCategory.BENEFICIAL, 0xAA00FF,
                            (level, player, data, amp, prox) -> {
                                // With no comprehension entries the potion gives a small purity
                                // gain instead, so it still has an effect on a player who knows no
                                // techniques.
                                if (data.getComprehension().isEmpty()) {
                                    data.addQiPurity((float) (0.01 * prox));
                                    player.sendSystemMessage(Component.literal("Your inner sight awakens, but you know no techniques to contemplate."));
                                } else {
                                    // Each known technique gets the same flat gain rather than a
                                    // share: at prox 1, three techniques each gain 0.03.
                                    float gainPerTechnique = (float) (0.03 * prox);
                                    data.getComprehension().keySet().forEach(techniqueId ->
                                            data.addComprehension(techniqueId, gainPerTechnique));
                                    player.sendSystemMessage(Component.literal(
                                            "Spirit sight reveals flaws in your technique forms."));
                                }
                                // Applied on both branches, at amplifier 0 for 7200 ticks at prox
                                // 1.
                                player.addEffect(new MobEffectInstance(
                                        QI_INFUSION, (int) (7200 * prox), 0));
                            }));

    // --- Potion: Heavenly Breakthrough (fills qi, attempts a boosted breakthrough) ---

    public static final DeferredHolder<MobEffect, MobEffect> HEAVENLY_BREAKTHROUGH_EFFECT =
            EFFECTS.register("heavenly_breakthrough", () ->
                    new CultivationInstantEffect(MobEffectCategory.BENEFICIAL, 0xFFD700,
                            (level, player, data, amp, prox) -> {
                                // Below prox 0.75 no breakthrough is tried: only half of max inner
                                // qi times prox is restored, e.g. max 2000 at prox 0.5 gives 500,
                                // and the return skips the rest.
                                if (prox < 0.75) {
                                    data.addInnerQi((int) (data.getMaxInnerQi() * 0.5 * prox));
                                    data.addQiPurity((float) (0.03 * prox));
                                    player.sendSystemMessage(Component.literal(
                                            "The heavenly elixir partially restores your qi."));
                                    return;
                                }

                                // On the full path the qi value from getMaxQi is filled, which is
                                // separate from the inner qi restored in the branch above.
                                data.setQi(data.getMaxQi());
                                data.addQiPurity((float) (0.06 * prox));

                                // The boost passed is 0.18 * prox, from 0.135 at prox 0.75 up to
                                // 0.18 at prox 1; the result supplies both the message and the
                                // chance shown.
                                var result = BreakthroughManager.attempt(data, (float) (0.18 * prox));
                                // The chance is a fraction turned into a whole percent, so 0.42 is
                                // shown as 42%.
                                player.sendSystemMessage(Component.literal(
                                        result.message() + " Chance: "
                                                + Math.round(result.chance() * 100f) + "%."));
                            }));

    /**
     * The three antidotes share AntidoteInstantEffect and differ only in colour and the three
     * trailing constructor arguments, which that class interprets.
     */
    public static final DeferredHolder<MobEffect, MobEffect> MINOR_ANTIDOTE_EFFECT =
            EFFECTS.register("minor_antidote", () ->
                    new AntidoteInstantEffect(0x81C784, 1, false, false));

    public static final DeferredHolder<MobEffect, MobEffect> MAJOR_ANTIDOTE_EFFECT =
            EFFECTS.register("major_antidote", () ->
                    new AntidoteInstantEffect(0x2E7D32, 4, false, true));

    /**
     * The supreme antidote passes Integer.MAX_VALUE where the others pass 1 and 4, and true for
     * both flags.
     */
    public static final DeferredHolder<MobEffect, MobEffect> SUPREME_ANTIDOTE_EFFECT =
            EFFECTS.register("supreme_antidote", () ->
                    new AntidoteInstantEffect(0xFFF9C4, Integer.MAX_VALUE, true, true));

    // ===== Cultivation Poisons =====
    public static final DeferredHolder<MobEffect, MobEffect> NUMBING_POWDER =
            EFFECTS.register("numbing_powder", () ->
                    CultivationPoisonEffect.builder(0x8A8F96)
                            .tier(1).tickDamage(2.0f).qiDrain(0.05f)
                            .build());

    /**
     * Each poison is one CultivationPoisonEffect that differs only in colour and the tier,
     * tickDamage and qiDrain given to its builder; build() runs inside the supplier, when the
     * register fires.
     */
    public static final DeferredHolder<MobEffect, MobEffect> BONE_SOFTENING_POISON =
            EFFECTS.register("bone_softening_poison", () ->
                    CultivationPoisonEffect.builder(0xD5D7C6)
                            .tier(1).tickDamage(2.5f).qiDrain(0.05f)
                            .build());

    public static final DeferredHolder<MobEffect, MobEffect> MERIDIAN_BLOCKING_VENOM =
            EFFECTS.register("meridian_blocking_venom", () ->
                    CultivationPoisonEffect.builder(0x313E8F)
                            .tier(1).tickDamage(1.5f).qiDrain(0.25f)
                            .build());

    public static final DeferredHolder<MobEffect, MobEffect> SHADOW_SLEEP_DUST =
            EFFECTS.register("shadow_sleep_dust", () ->
                    CultivationPoisonEffect.builder(0x382D4E)
                            .tier(1).tickDamage(2.0f).qiDrain(0.1f)
                            .build());

    public static final DeferredHolder<MobEffect, MobEffect> HEART_PIERCING_TOXIN =
            EFFECTS.register("heart_piercing_toxin", () ->
                    CultivationPoisonEffect.builder(0x7B1010)
                            .tier(2).tickDamage(4.0f).qiDrain(0.15f)
                            .build());

    public static final DeferredHolder<MobEffect, MobEffect> FIVE_STEP_SNAKE_VENOM =
            EFFECTS.register("five_step_snake_venom", () ->
                    CultivationPoisonEffect.builder(0x47611F)
                            .tier(2).tickDamage(3.5f).qiDrain(0.1f)
                            .build());

    public static final DeferredHolder<MobEffect, MobEffect> IRON_CORPSE_POISON =
            EFFECTS.register("iron_corpse_poison", () ->
                    CultivationPoisonEffect.builder(0x4D4F4A)
                            .tier(2).tickDamage(3.0f).qiDrain(0.15f)
                            .build());

    public static final DeferredHolder<MobEffect, MobEffect> BLOOD_ROT_POISON =
            EFFECTS.register("blood_rot_poison", () ->
                    CultivationPoisonEffect.builder(0xA10B27)
                            .tier(2).tickDamage(4.0f).qiDrain(0.2f)
                            .build());

    /**
     * Pairs low tick damage with a qiDrain of 0.55, the highest of the tier 2 poisons.
     */
    public static final DeferredHolder<MobEffect, MobEffect> QI_SCATTERING_POWDER =
            EFFECTS.register("qi_scattering_powder", () ->
                    CultivationPoisonEffect.builder(0x6DD6E8)
                            .tier(2).tickDamage(2.0f).qiDrain(0.55f)
                            .build());

    public static final DeferredHolder<MobEffect, MobEffect> SOUL_CHILL_VENOM =
            EFFECTS.register("soul_chill_venom", () ->
                    CultivationPoisonEffect.builder(0xB7E4FF)
                            .tier(2).tickDamage(3.5f).qiDrain(0.15f)
                            .build());

    public static final DeferredHolder<MobEffect, MobEffect> BLACK_LOTUS_TOXIN =
            EFFECTS.register("black_lotus_toxin", () ->
                    CultivationPoisonEffect.builder(0x1D0F2B)
                            .tier(2).tickDamage(4.5f).qiDrain(0.25f)
                            .build());

    public static final DeferredHolder<MobEffect, MobEffect> CRIMSON_MIST_POISON =
            EFFECTS.register("crimson_mist_poison", () ->
                    CultivationPoisonEffect.builder(0xC9303D)
                            .tier(2).tickDamage(4.0f).qiDrain(0.15f)
                            .build());

    public static final DeferredHolder<MobEffect, MobEffect> JADE_FROST_POISON =
            EFFECTS.register("jade_frost_poison", () ->
                    CultivationPoisonEffect.builder(0x80FFD4)
                            .tier(2).tickDamage(3.0f).qiDrain(0.2f)
                            .build());

    /**
     * The only tier 3 poison registered here.
     */
    public static final DeferredHolder<MobEffect, MobEffect> THOUSAND_ANT_VENOM =
            EFFECTS.register("thousand_ant_venom", () ->
                    CultivationPoisonEffect.builder(0x7A4D25)
                            .tier(3).tickDamage(8.0f).qiDrain(0.3f)
                            .build());

    public static final DeferredHolder<MobEffect, MobEffect> HEAVEN_SEVERING_POISON =
            EFFECTS.register("heaven_severing_poison", () ->
                    CultivationPoisonEffect.builder(0xEEE6A8)
                            .tier(4).tickDamage(6.0f).qiDrain(0.75f)
                            .build());

    /**
     * tickDamage 10 is the largest of all the poisons in this register.
     */
    public static final DeferredHolder<MobEffect, MobEffect> NINE_HELLS_VENOM =
            EFFECTS.register("nine_hells_venom", () ->
                    CultivationPoisonEffect.builder(0x260000)
                            .tier(4).tickDamage(10.0f).qiDrain(0.4f)
                            .build());

    public static final DeferredHolder<MobEffect, MobEffect> IMMORTAL_FALLING_DUST =
            EFFECTS.register("immortal_falling_dust", () ->
                    CultivationPoisonEffect.builder(0xCDA6FF)
                            .tier(4).tickDamage(7.0f).qiDrain(0.5f)
                            .build());

    // ===== Herb Absorption Effects =====
    public static final DeferredHolder<MobEffect, MobEffect> GINSENG_ABSORPTION =
            EFFECTS.register("ginseng_absorption", () ->
                    HerbAbsorptionEffect.builder(FengShuiElement.WOOD, 0x228B22)
                            .qi(3).purity(0.0003f).heal(0.5f)
                            .build());

    /**
     * Each herb effect is built from a feng shui element and colour, then only the builder
     * settings listed for that herb; settings that are not called are left at the builder's
     * defaults.
     */
    public static final DeferredHolder<MobEffect, MobEffect> LINGZHI_ABSORPTION =
            EFFECTS.register("lingzhi_absorption", () ->
                    HerbAbsorptionEffect.builder(FengShuiElement.EARTH, 0xDAA520)
                            .qi(2).purity(0.0001f).innateQi(1)
                            .build());

    public static final DeferredHolder<MobEffect, MobEffect> DRAGON_TONGUE_ABSORPTION =
            EFFECTS.register("dragon_tongue_absorption", () ->
                    HerbAbsorptionEffect.builder(FengShuiElement.FIRE, 0xFF4500)
                            .qi(5).fireImmune().fengShuiBoost(0.3f)
                            .build());

    public static final DeferredHolder<MobEffect, MobEffect> SPIRIT_LOTUS_ABSORPTION =
            EFFECTS.register("spirit_lotus_absorption", () ->
                    HerbAbsorptionEffect.builder(FengShuiElement.WATER, 0x4169E1)
                            .qi(3).purity(0.0005f).comprehension(0.001f).waterBreath()
                            .build());

    public static final DeferredHolder<MobEffect, MobEffect> PHOENIX_FLOWER_ABSORPTION =
            EFFECTS.register("phoenix_flower_absorption", () ->
                    HerbAbsorptionEffect.builder(FengShuiElement.FIRE, 0xFF6347)
                            .qi(8).purity(0.0004f).fireImmune().heal(1.0f)
                            .build());

    public static final DeferredHolder<MobEffect, MobEffect> FROST_DEW_ABSORPTION =
            EFFECTS.register("frost_dew_absorption", () ->
                    HerbAbsorptionEffect.builder(FengShuiElement.METAL, 0xC0C0C0)
                            .qi(4).purity(0.0008f)
                            .build());

    /**
     * The only herb marked harmful, and the only one with a negative purity and a demonicInvasion
     * setting; the four demonicHerb values are interpreted by HerbAbsorptionEffect.
     */
    public static final DeferredHolder<MobEffect, MobEffect> BLOOD_ROOT_ABSORPTION =
            EFFECTS.register("blood_root_absorption", () ->
                    HerbAbsorptionEffect.builder(FengShuiElement.WOOD, 0x8B0000)
                            .harmful().purity(-0.002f).demonicInvasion(5)
                            .demonicHerb(15, 0.001f, 1.0f, 1.0f)
                            .build());

    public static final DeferredHolder<MobEffect, MobEffect> HEAVENLY_TEAR_ABSORPTION =
            EFFECTS.register("heavenly_tear_absorption", () ->
                    HerbAbsorptionEffect.builder(FengShuiElement.WATER, 0x87CEEB)
                            .qi(6).purity(0.001f).comprehension(0.002f).waterBreath()
                            .build());

    // ===== Status Effects =====
    public static final DeferredHolder<MobEffect, MobEffect> FROST_BIND =
            EFFECTS.register("frost_bind", FrostBindEffect::new);

    /**
     * Status effects use constructor references, so each supplier calls a no-argument constructor
     * when the register fires.
     */
    public static final DeferredHolder<MobEffect, MobEffect> BINDING_ROOTS =
            EFFECTS.register("binding_roots", BindingRootsEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> CRUSHING_PRESSURE =
            EFFECTS.register("crushing_pressure", CrushingPressureEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> QI_LACERATION =
            EFFECTS.register("qi_laceration", QiLacerationEffect::new);

    public static final DeferredHolder<MobEffect, MobEffect> ELEMENTAL_BURN =
            EFFECTS.register("elemental_burn", ElementalBurnEffect::new);
}
