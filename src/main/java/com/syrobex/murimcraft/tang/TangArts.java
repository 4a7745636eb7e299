package com.syrobex.murimcraft.tang;

import com.syrobex.murimcraft.alchemy.ElixirEffects;
import com.syrobex.murimcraft.alchemy.MurimEffects;
import com.syrobex.murimcraft.alchemy.PoisonBody;
import com.syrobex.murimcraft.alchemy.PoisonKit;
import com.syrobex.murimcraft.alchemy.Poisons;
import com.syrobex.murimcraft.combat.ActiveCasts;
import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.Technique;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * The Tang techniques' special effects at cast and at hit, the ghost shadow's decoys, and the hundred-poison
 * heart's gains from outlasting poison doses.
 */
public final class TangArts {

    /** The cultivation method id of the hundred-poison heart. */
    public static final Identifier METHOD = Identifier.fromNamespaceAndPath(
            "murimcraft", "tang_hundred_poison_heart");

    /**
     * Both effects last twenty ticks, one second.
     */
    private static final int SMOKE_TICKS = 20;
    private static final int SHADE_TICKS = 20;
    private static final float TEAR_QI = 4.0f;
    /** The qi a heart cultivator gains each time a poison dose expires on them. */
    private static final float SURVIVED_QI = 0.5f;

    /** A spawned decoy and when the ghost shadow removes it. */
    private record Shade(UUID id, ServerLevel level, long until) {
    }

    /**
     * Not synchronized; touched only from server-thread hooks. Cleared when the server stops so no
     * level is held past shutdown.
     */
    private static final List<Shade> SHADES = new ArrayList<>();

    private TangArts() {
    }

    /** Hooks: expired doses and the removal of expired shades. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(TangArts::onExpired);
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> SHADES.clear());
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            if (SHADES.isEmpty()) {
                return;
            }
            // A shade is dropped once its level's game time reaches until; an entity already gone
            // is simply forgotten.
            SHADES.removeIf(s -> {
                if (s.level.getGameTime() < s.until) {
                    return false;
                }
                Entity body = s.level.getEntity(s.id);
                if (body != null) {
                    body.discard();
                }
                return true;
            });
        });
    }

    /** The Tang techniques at cast: concealment, decoys, broken soul sand, formless poison, revealing. */
    public static void onCast(ServerLevel level, LivingEntity caster, Identifier technique,
            @Nullable Technique data) {
        if (!tang(technique)) {
            return;
        }
        switch (technique.getPath()) {
            case "tang_sleeve_smoke" -> hide(caster);
            case "tang_ghost_shadow" -> {
                hide(caster);
                shade(level, caster);
            }
            case "tang_broken_soul_sand" -> PoisonKit.brokenSoul(level,
                    caster.getEyePosition().add(caster.getLookAngle().scale(3.0)),
                    data == null ? 5.0 : data.param("radius", 5.0f));
            case "tang_formless_poison" -> PoisonKit.armFormless(caster);
            case "tang_purple_demon_eye" -> reveal(level, caster);
            case "tang_mancheonhwau" -> Mancheonhwau.began(caster);
            default -> {
            }
        }
    }

    /** The Tang techniques at hit; other techniques are passed to {@link TangRivals}. */
    public static void onHit(ServerLevel level, LivingEntity caster, LivingEntity target,
            Identifier technique, float amount) {
        // A target that died from the hit gets no follow-up effect, Tang or rival.
        if (!target.isAlive()) {
            return;
        }
        if (!tang(technique)) {
            TangRivals.onHit(target, technique);
            return;
        }
        switch (technique.getPath()) {
            // Each case's number is a duration or buildup in ticks where passed; 60 for the palm
            // against 20 for hua sky.
            case "tang_needle_flick" -> ActiveCasts.cancel(level, target);
            case "tang_poison_palm" -> PoisonKit.buildup(target, MurimEffects.VENOM, 60, caster);
            case "tang_flashing_death" -> target.addEffect(new MobEffectInstance(
                    MurimEffects.STAGGERED, 10, 0, false, false, false));
            case "tang_blood_mark" -> mark(caster, target);
            case "tang_heavenly_maiden" -> detonate(level, caster, target, amount);
            case "tang_guanyin_tear" -> drain(target, TEAR_QI);
            case "tang_hua_sky" -> PoisonKit.buildup(target, MurimEffects.VENOM, 20, caster);
            default -> {
            }
        }
    }

    /**
     * The heart's discount on purging: half the price.
     *
     * @param player the body purging
     * @param cost   the standard purge price
     * @return the price halved for the heart, whole for an ordinary body
     */
    public static float purgePrice(ServerPlayer player, float cost) {
        return heart(player) ? cost * 0.5f : cost;
    }

    /**
     * A heart cultivator outlasting a dose gains a poison body point and, when cultivating, some qi.
     *
     * @param entity the body that survived the dose
     */
    public static void survived(LivingEntity entity) {
        if (!entity.isAlive() || !heart(entity)) {
            return;
        }
        PoisonBody body = Poisons.body(entity);
        // The poison body is immutable, so a new one replaces it with one more point and the rest
        // kept.
        entity.setData(ElixirEffects.POISON_BODY, new PoisonBody(
                body.points() + 1, body.trained(), body.antidoteUntil()));
        // Qi is only added to a body that already carries cultivation data.
        if (entity.hasData(MurimAttachments.CULTIVATION)) {
            MurimAttachments.update(entity, c -> c.withQi(c.qi() + SURVIVED_QI));
        }
    }

    /** An expired poison dose counts as survived. */
    private static void onExpired(MobEffectEvent.Expired event) {
        MobEffectInstance inst = event.getEffectInstance();
        // The event can carry no instance; there is then no dose to count.
        if (inst == null) {
            return;
        }
        if (dose(inst.getEffect())) {
            survived(event.getEntity());
        }
    }

    /** The effects that count as a poison dose. */
    private static boolean dose(Holder<MobEffect> effect) {
        return effect.is(MurimEffects.VENOM)
                || effect.is(MurimEffects.NUMBNESS)
                || effect.is(MurimEffects.QI_SCATTERING)
                || effect.is(MurimEffects.SEVEN_STEP)
                || effect.is(MurimEffects.RED_DUST)
                || effect.is(MobEffects.POISON);
    }

    /** True when the body cultivates the hundred-poison heart. */
    private static boolean heart(LivingEntity entity) {
        return METHOD.equals(CultivationMethods.id(entity));
    }

    private static boolean tang(Identifier technique) {
        // Null-guarded so callers may pass a missing technique id.
        return technique != null
                && "murimcraft".equals(technique.getNamespace())
                && technique.getPath().startsWith("tang_");
    }

    /** A brief invisibility. */
    private static void hide(LivingEntity caster) {
        caster.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, SMOKE_TICKS, 0, false, false, true));
    }

    /** Makes every poisoned entity within twelve blocks of the caster glow for a moment. */
    private static void reveal(ServerLevel level, LivingEntity caster) {
        AABB box = caster.getBoundingBox().inflate(12.0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != caster && e.isAlive() && poisoned(e))) {
            e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0, false, false, true));
        }
    }

    /** Bearing any poison -- the mod's doses, a poison mark, or the vanilla kind. */
    private static boolean poisoned(LivingEntity entity) {
        return entity.hasEffect(MurimEffects.VENOM)
                || entity.hasEffect(MurimEffects.RED_DUST)
                || entity.hasEffect(MurimEffects.NUMBNESS)
                || entity.hasEffect(MobEffects.POISON)
                || PoisonKit.mark(entity).points() > 0;
    }

    /** The ghost shadow's decoy: a motionless zombie standing where the caster stood. */
    private static void shade(ServerLevel level, LivingEntity caster) {
        Zombie body = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (body == null) {
            return;
        }
        body.setPos(caster.position());
        body.setYRot(caster.getYRot());
        body.setNoAi(true);
        body.setSilent(true);
        // Persistence keeps the decoy from despawning before the shade tick removes it.
        body.setPersistenceRequired();
        body.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, SHADE_TICKS, 0, false, false, false));
        // Resistance amplifier 4 is level five.
        body.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, SHADE_TICKS, 4, false, false, false));
        body.setCustomName(Component.translatable("entity.murimcraft.tang_shade"));
        body.setCustomNameVisible(false);
        // Only a decoy actually added to the level is tracked for removal.
        if (!level.addFreshEntity(body)) {
            return;
        }
        SHADES.add(new Shade(body.getUUID(), level, level.getGameTime() + SHADE_TICKS));
        // Mobs nearby that were targeting the caster turn on the decoy.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, caster.getBoundingBox().inflate(8.0),
                m -> m != body && m.getTarget() == caster)) {
            mob.setTarget(body);
        }
    }

    /** Blood mark: red dust on the target, spending the caster's armed formless poison on it. */
    private static void mark(LivingEntity caster, LivingEntity target) {
        // An armed formless poison is spent on this mark and passed as a flag to apply.
        boolean formless = PoisonKit.mark(caster).formlessArmed();
        if (formless) {
            caster.setData(ElixirEffects.POISON_MARK, PoisonKit.mark(caster).disarmFormless());
        }
        PoisonKit.apply(target, MurimEffects.RED_DUST, 100, 0, caster, formless);
    }

    /** Consumes the target's red dust for a second, wood-element hit of the same amount. */
    private static void detonate(ServerLevel level, LivingEntity caster, LivingEntity target, float amount) {
        if (!target.hasEffect(MurimEffects.RED_DUST)) {
            return;
        }
        // Red dust is removed before the second hit, so the follow-up cannot detonate it again.
        target.removeEffect(MurimEffects.RED_DUST);
        if (amount > 0.0f && target.isAlive()) {
            // The second hit repeats the first hit's amount as wood-element damage.
            CombatDamage.technique(level, caster, target, amount, Optional.of(ElementTable.Element.WOOD));
        }
    }

    /** Drains the target's qi, never below zero. */
    private static void drain(LivingEntity target, float years) {
        if (!target.hasData(MurimAttachments.CULTIVATION)) {
            return;
        }
        MurimAttachments.update(target, c -> c.withQi(Math.max(0.0f, c.qi() - years)));
    }
}
