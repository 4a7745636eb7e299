/*
 * Server-side cultivation rules for players and hostile mobs, driven by NeoForge game events and
 * the QiData attachment on each entity. When an eligible mob joins a level, its path, qi type and
 * level are rolled once and turned into health and damage modifiers. Every hit is scaled by realm,
 * organization passives and nearby auras, then may trigger lifesteal and a PvP qi clash. Player
 * ticks refresh attribute modifiers and sync qi once per second, and run mobility flight, auras
 * and demonic invasion on longer intervals. Every attribute change goes through updateModifier,
 * keyed by the fixed identifiers below, so refreshing replaces a bonus instead of stacking it.
 */
package com.syrobex.murimcraft.event;

import com.syrobex.murimcraft.config.MurimcraftConfig;
import com.syrobex.murimcraft.cultivation.ComprehensionManager;
import com.syrobex.murimcraft.cultivation.CultivationLevel;
import com.syrobex.murimcraft.cultivation.CultivationPath;
import com.syrobex.murimcraft.cultivation.OrganizationPassiveManager;
import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.cultivation.QiType;
import com.syrobex.murimcraft.item.PoisonVialItem;
import com.syrobex.murimcraft.network.QiSyncPayload;
import com.syrobex.murimcraft.registry.HPAttachments;
import com.syrobex.murimcraft.registry.HPEffects;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.golem.SnowGolem;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.illager.Evoker;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.skeleton.WitherSkeleton;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "murimcraft")
public class CultivationEvents {

    /**
     * Fixed modifier ids give each bonus exactly one slot on its attribute. updateModifier finds
     * the old value by id and replaces it. Realm speed and mobility speed use separate ids so both
     * can sit on MOVEMENT_SPEED at once.
     */
    private static final Identifier HP_MODIFIER = Identifier.fromNamespaceAndPath("murimcraft", "realm_hp");
    private static final Identifier SPEED_MODIFIER = Identifier.fromNamespaceAndPath("murimcraft", "realm_speed");
    private static final Identifier MOBILITY_SPEED_MODIFIER = Identifier.fromNamespaceAndPath("murimcraft", "mobility_speed");
    private static final Identifier JUMP_MODIFIER = Identifier.fromNamespaceAndPath("murimcraft", "realm_jump");
    private static final Identifier MOB_HP_MODIFIER = Identifier.fromNamespaceAndPath("murimcraft", "mob_cultivation_hp");
    private static final Identifier MOB_DAMAGE_MODIFIER = Identifier.fromNamespaceAndPath("murimcraft", "mob_cultivation_damage");
    private static final Identifier KNOCKBACK_MODIFIER = Identifier.fromNamespaceAndPath("murimcraft", "realm_knockback_resist");
    private static final Identifier ATTACK_MODIFIER = Identifier.fromNamespaceAndPath("murimcraft", "realm_attack_damage");
    /**
     * Used both for once-per-second cadence checks and for converting configured seconds into
     * ticks.
     */
    private static final int TICKS_PER_SECOND = 20;
    /**
     * The side holding more inner qi takes only this share of the clash bonus; the weaker side
     * takes the full bonus.
     */
    private static final float STRONGER_CLASH_DAMAGE_MULTIPLIER = 0.25f;

    /**
     * Aura radii in blocks, chosen by getAuraRadius: level 7 uses the king radius, level 8+ the
     * emperor radius, and demonic level 8+ the widest.
     */
    private static final int KING_AURA_RADIUS = 12;
    private static final int EMPEROR_AURA_RADIUS = 16;
    private static final int HEAVENLY_DEMON_AURA_RADIUS = 20;
    /**
     * Ticks (3 s). Auras are reapplied every 40 ticks, so each effect overlaps the next refresh by
     * 20 ticks and doesn't lapse while the target stays in range.
     */
    private static final int AURA_EFFECT_DURATION = 60;
    /**
     * Fractional attack bonuses returned by getAllyDamageBonus; 0.20 becomes a ×1.20 damage factor
     * in getAuraDamageMultiplier.
     */
    private static final float ORTHODOX_KING_ALLY_DAMAGE = 0.10f;
    private static final float ORTHODOX_EMPEROR_ALLY_DAMAGE = 0.20f;
    private static final float DEMONIC_KING_ALLY_DAMAGE = 0.10f;
    private static final float HEAVENLY_DEMON_ALLY_DAMAGE = 0.25f;
    /**
     * Fraction of the final hit damage healed back to an attacker standing in an allied demonic
     * aura.
     */
    private static final float DEMONIC_KING_LIFESTEAL = 0.10f;
    private static final float HEAVENLY_DEMON_LIFESTEAL = 0.15f;

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Attachment writes and random rolls happen only on the server copy of the entity.
        if (event.getLevel().isClientSide()) return;
        if (!MurimcraftConfig.MOB_CULTIVATION.get()) return;
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        if (living instanceof Player) return;
        if (!(living instanceof Monster) && !(living instanceof EnderDragon) && !(living instanceof WitherBoss)) return;

        QiData data = living.getData(HPAttachments.QI_DATA.get());
        // A nonzero level or qi means this entity was already rolled, so only the modifiers are
        // reapplied and the roll is not repeated.
        if (data.getLevel() > 0 || data.getQi() > 0) {
            applyMobCultivationAttributes(living, data);
            return;
        }
        // && binds tighter than ||, so always-demonic types are demonic, and every other type is
        // demonic on a coin flip unless it is always orthodox.
        boolean demonic = isAlwaysDemonic(living) || !isAlwaysOrthodox(living) && living.getRandom().nextBoolean();
        data.setPath(demonic ? CultivationPath.DEMONIC : CultivationPath.ORTHODOX);
        data.setQiType(demonic ? QiType.DEMONIC : QiType.PURE);
        int level = chooseMobLevel(living);
        data.setLevel(level);
        // The level is set first so getMaxQi reflects the new level, and the mob starts with a
        // full pool.
        data.setQi(data.getMaxQi());
        // Purity is uniform in [0.35, 0.70).
        data.setQiPurity(0.35f + living.getRandom().nextFloat() * 0.35f);
        applyMobCultivationAttributes(living, data);
    }

    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide()) return;
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        LivingEntity defender = event.getEntity();
        if (attacker == defender) return;

        // The poisoned-weapon check sees the raw hit, before any scaling below.
        PoisonVialItem.tryApplyPoisonedWeaponHit(attacker, defender, attacker.getMainHandItem());

        QiData attackerData = attacker.getData(HPAttachments.QI_DATA.get());
        QiData defenderData = defender.getData(HPAttachments.QI_DATA.get());

        // Example: 10 damage, realm reduction 0.2, outgoing passive 1.1, incoming passive 0.9
        // gives 10 × 0.8 × 1.1 × 0.9 = 7.92.
        float realmReduction = defenderData.getCultivationLevel().getDamageReduction();
        float dmgMult = 1.0f - realmReduction;
        event.setAmount(event.getAmount()
                * dmgMult
                * OrganizationPassiveManager.getOutgoingDamageMultiplier(attacker, defender, attackerData)
                * OrganizationPassiveManager.getIncomingDamageMultiplier(defender, defenderData));

        // The aura factor multiplies the already realm- and passive-scaled amount. The 1.0 check
        // skips a needless setAmount.
        float auraDamageMultiplier = getAuraDamageMultiplier(attacker, defender);
        if (auraDamageMultiplier != 1.0f) {
            event.setAmount(event.getAmount() * auraDamageMultiplier);
        }
        // Lifesteal and the after-hit passive both see the post-aura amount, before any clash
        // bonus is added.
        applyAuraLifeSteal(attacker, event.getAmount());
        OrganizationPassiveManager.afterSuccessfulHit(attacker, event.getAmount(), attackerData);

        // The qi clash applies only between two players whose qi types are the opposing
        // PURE/DEMONIC pair.
        if (!MurimcraftConfig.PVP_QI_CLASH.get()) return;
        if (!(attacker instanceof Player) || !(defender instanceof Player)) return;
        if (!isOpposingInnerQi(attackerData.getQiType(), defenderData.getQiType())) return;

        int attackerQi = attackerData.getInnerQi();
        int defenderQi = defenderData.getInnerQi();
        // Example: attacker 500 inner qi, defender 300, 0.01 per qi gives a bonus of 2. The
        // attacker has more, so the defender takes +2 and the attacker takes 0.5 recoil. Equal qi
        // gives 0 and returns.
        float clashBonus = (float) (Math.abs(attackerQi - defenderQi) * MurimcraftConfig.QI_CLASH_DAMAGE_PER_QI.get());
        if (clashBonus <= 0.0f) return;

        boolean attackerHasMoreQi = attackerQi > defenderQi;
        float defenderClashDamage = clashBonus * (attackerHasMoreQi ? 1.0f : STRONGER_CLASH_DAMAGE_MULTIPLIER);
        float attackerClashDamage = clashBonus * (attackerHasMoreQi ? STRONGER_CLASH_DAMAGE_MULTIPLIER : 1.0f);
        event.setAmount(event.getAmount() + defenderClashDamage);
        // Recoil is a separate magic hurt on the attacker. That source has no causing entity, so
        // the nested damage event for it returns at the attacker check above.
        attacker.hurt(attacker.damageSources().magic(), attackerClashDamage);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Only kills credited to a server player give rewards.
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer)) return;

        if (!(event.getEntity() instanceof LivingEntity slain)) return;

        QiData killerData = killer.getData(HPAttachments.QI_DATA.get());
        QiData slainData = slain.getData(HPAttachments.QI_DATA.get());
        // A level-0 victim counts as level 1. Example: a level-4 victim gives 40 inner qi, +0.002
        // purity and +0.01 combat comprehension. A demonic killer gets 60 more inner qi, 100 in
        // total.
        int rewardLevel = Math.max(1, slainData.getLevel());
        killerData.incrementKills();
        killerData.addInnerQi(10 * rewardLevel);
        killerData.addQiPurity(0.0005f * rewardLevel);
        ComprehensionManager.addCombatComprehension(killerData, 0.0025f * rewardLevel);

        if (killerData.getQiType() == QiType.DEMONIC) {
            killerData.addInnerQi(15 * rewardLevel);
        }
        OrganizationPassiveManager.afterKill(killer, killerData, rewardLevel);
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Only respawn after death is penalized; other clones, such as leaving the End, return
        // here untouched.
        if (!event.isWasDeath()) return;

        QiData data = event.getEntity().getData(HPAttachments.QI_DATA.get());
        // Mobility mode and domain are cleared under every penalty mode.
        data.setMobilityMode(0);
        data.deactivateDomain();
        switch (MurimcraftConfig.DEATH_PENALTY.get()) {
            case NORMAL -> {
                // NORMAL keeps 90% of qi, truncated: 155 becomes 139. It also removes 0.03 purity.
                data.setQi((int)(data.getQi() * 0.9f));
                data.addQiPurity(-0.03f);
            }
            case HARDCORE -> data.fullReset();
            // Any other penalty mode leaves qi and purity as they are.
            default -> {}
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) return;
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        QiData data = player.getData(HPAttachments.QI_DATA.get());

        // Modifiers and the sync packet run once per second rather than every tick, and
        // updateModifier skips values that haven't changed.
        if (player.tickCount % TICKS_PER_SECOND == 0) {
            CultivationLevel cl = data.getCultivationLevel();
            int totalHpBonus = cl.getRealmBonusHp() + data.getInnateQiHpBonus();
            updateModifier(player, Attributes.MAX_HEALTH, HP_MODIFIER, totalHpBonus,
                    AttributeModifier.Operation.ADD_VALUE);
            // Turning max speed off yields 0, which makes updateModifier remove the realm speed
            // modifier. The realm bonus is scaled by 0.1 before it is added to movement speed.
            float speedBonus = data.isMaxSpeedEnabled() ? cl.getSpeedBonus() : 0.0f;
            updateModifier(player, Attributes.MOVEMENT_SPEED, SPEED_MODIFIER, speedBonus * 0.1,
                    AttributeModifier.Operation.ADD_VALUE);
            updateModifier(player, Attributes.MOVEMENT_SPEED, MOBILITY_SPEED_MODIFIER,
                    getActiveMobilitySpeedBonus(data), AttributeModifier.Operation.ADD_VALUE);
            updateModifier(player, Attributes.JUMP_STRENGTH, JUMP_MODIFIER,
                    getActiveJumpBonus(data, cl), AttributeModifier.Operation.ADD_VALUE);
            updateModifier(player, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_MODIFIER,
                    cl.getKnockbackResistance(), AttributeModifier.Operation.ADD_VALUE);
            updateModifier(player, Attributes.ATTACK_DAMAGE, ATTACK_MODIFIER,
                    cl.getAttackDamageBonus(), AttributeModifier.Operation.ADD_VALUE);
            // The sync is sent after the modifiers so the client receives the same second's state.
            PacketDistributor.sendToPlayer(serverPlayer, QiSyncPayload.from(serverPlayer, data));
        }

        // Mobility and organization passives run every tick, unlike the block above.
        tickMobilityArts(serverPlayer, data);
        OrganizationPassiveManager.tickPassive(serverPlayer, data);

        // Every 2 s while the effect is active, the player takes wither damage of 1 + amplifier:
        // amplifier 0 deals 1, amplifier 2 deals 3.
        if (player.tickCount % 40 == 0 && player.hasEffect(HPEffects.DEMONIC_QI_INVASION)) {
            player.hurt(player.damageSources().wither(), 1.0f + player.getEffect(HPEffects.DEMONIC_QI_INVASION).getAmplifier());
        }
        if (player.tickCount % 40 == 0 && MurimcraftConfig.AURA_SKILLS.get()) {
            applyAuraSkills(serverPlayer, data);
        }
        // The invasion check runs every 200 ticks (10 s); applyDemonicInvasion adds exposure per
        // call based on that interval.
        if (player.tickCount % 200 == 0 && MurimcraftConfig.DEMONIC_INVASION.get()) {
            applyDemonicInvasion(player, data);
        }
    }

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        // Only players get cultivation fall reductions; this handler does not check the logical
        // side.
        if (!(event.getEntity() instanceof Player player)) return;
        QiData data = player.getData(HPAttachments.QI_DATA.get());
        float realmReduction = data.getCultivationLevel().getFallDamageReduction();
        float dataReduction = data.getFallDamageReduction();
        // The larger reduction wins; the two are not summed. For 0.3 and 0.5 the multiplier is
        // scaled by 0.5, and any reduction of 1 or more cancels the fall outright.
        float reduction = Math.max(realmReduction, dataReduction);
        if (reduction <= 0.0f) return;

        if (reduction >= 1.0f) {
            event.setCanceled(true);
        } else {
            event.setDamageMultiplier(event.getDamageMultiplier() * (1.0f - reduction));
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // Purely visual: cultivated non-player mobs emit particles once per second from the
        // server.
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        if (living.level().isClientSide() || living instanceof Player) return;
        if (!MurimcraftConfig.MOB_CULTIVATION.get()) return;
        if (living.tickCount % TICKS_PER_SECOND != 0) return;

        QiData data = living.getData(HPAttachments.QI_DATA.get());
        // Only level 5+ mobs glow. Level 8+ uses 10 particles of a stronger type instead of 4.
        if (data.getLevel() < 5) return;
        if (!(living.level() instanceof ServerLevel serverLevel)) return;

        int count = data.getLevel() >= 8 ? 10 : 4;
        // The height is floored at 0.8 so small mobs still show particles above their feet. Spread
        // is 55% of the mob's width horizontally and 45% of the height vertically.
        double height = Math.max(0.8, living.getBbHeight() * 0.65);
        if (data.getQiType() == QiType.DEMONIC) {
            serverLevel.sendParticles(data.getLevel() >= 8 ? net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE : net.minecraft.core.particles.ParticleTypes.SOUL,
                    living.getX(), living.getY() + height, living.getZ(),
                    count, living.getBbWidth() * 0.55, height * 0.45, living.getBbWidth() * 0.55, 0.01);
        } else {
            serverLevel.sendParticles(data.getLevel() >= 8 ? net.minecraft.core.particles.ParticleTypes.END_ROD : net.minecraft.core.particles.ParticleTypes.ENCHANT,
                    living.getX(), living.getY() + height, living.getZ(),
                    count, living.getBbWidth() * 0.55, height * 0.45, living.getBbWidth() * 0.55, 0.01);
        }
    }

    /**
     * Runs every 40 ticks for players of level 7+, sorting each living entity in range into ally,
     * enemy or terrified bystander.
     */
    private static void applyAuraSkills(ServerPlayer source, QiData sourceData) {
        if (sourceData.getLevel() < 7) return;
        int radius = getAuraRadius(sourceData);
        if (radius <= 0) return;

        // The candidate set is the bounding box inflated by the radius, a cube, not the
        // squared-distance sphere that isWithinAura uses for combat bonuses.
        for (LivingEntity target : source.level().getEntitiesOfClass(LivingEntity.class, source.getBoundingBox().inflate(radius), LivingEntity::isAlive)) {
            // The source always receives its own ally effects, whatever its qi type.
            if (target == source) {
                applyAllyAuraEffects(target, sourceData);
                continue;
            }
            QiData targetData = target.getData(HPAttachments.QI_DATA.get());
            if (isAlliedInnerQi(sourceData, targetData)) {
                applyAllyAuraEffects(target, sourceData);
            } else if (isOpposingInnerQi(sourceData.getQiType(), targetData.getQiType())) {
                applyEnemyAuraEffects(target, sourceData);
            } else if (sourceData.getQiType() == QiType.DEMONIC && sourceData.getLevel() >= 8 && targetData.getLevel() < 5) {
                applyTerrorEffects(target);
            }
        }
    }

    /**
     * PURE auras give strength, speed and, at level 8+, regeneration. Any other type gives
     * strength and fire resistance. The flags make the effects ambient, with no particles and with
     * an icon.
     */
    private static void applyAllyAuraEffects(LivingEntity target, QiData sourceData) {
        if (sourceData.getQiType() == QiType.PURE) {
            target.addEffect(new MobEffectInstance(MobEffects.STRENGTH, AURA_EFFECT_DURATION, sourceData.getLevel() >= 8 ? 1 : 0, true, false, true));
            target.addEffect(new MobEffectInstance(MobEffects.SPEED, AURA_EFFECT_DURATION, 0, true, false, true));
            if (sourceData.getLevel() >= 8) {
                target.addEffect(new MobEffectInstance(MobEffects.REGENERATION, AURA_EFFECT_DURATION, 0, true, false, true));
            }
        } else {
            target.addEffect(new MobEffectInstance(MobEffects.STRENGTH, AURA_EFFECT_DURATION, sourceData.getLevel() >= 8 ? 1 : 0, true, false, true));
            target.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, AURA_EFFECT_DURATION, 0, true, false, true));
        }
    }

    private static void applyEnemyAuraEffects(LivingEntity target, QiData sourceData) {
        // Level 8+ raises weakness and slowness to amplifier 1.
        int amplifier = sourceData.getLevel() >= 8 ? 1 : 0;
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, AURA_EFFECT_DURATION, amplifier, true, false, true));
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, AURA_EFFECT_DURATION, amplifier, true, false, true));
        // Demonic level 8+ sources add terror on top; it reapplies the same two effects at
        // amplifier 1.
        if (sourceData.getQiType() == QiType.DEMONIC && sourceData.getLevel() >= 8) {
            applyTerrorEffects(target);
        }
    }

    private static void applyTerrorEffects(LivingEntity target) {
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, AURA_EFFECT_DURATION, 1, true, false, true));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, AURA_EFFECT_DURATION, 1, true, false, true));
    }

    /**
     * Example: ally bonus 0.25 and enemy penalty 0.10 give 1.25 × 0.9 = 1.125. The result is
     * floored at 0.1 so an attack never loses more than 90%.
     */
    private static float getAuraDamageMultiplier(LivingEntity attacker, LivingEntity defender) {
        float multiplier = 1.0f;
        multiplier *= 1.0f + getStrongestAllyDamageBonus(attacker);
        multiplier *= 1.0f - getStrongestEnemyDamagePenalty(attacker, defender);
        return Math.max(0.1f, multiplier);
    }

    /**
     * Scans players within 20 blocks, the largest aura radius, then keeps those whose own aura
     * covers the actor. Only the single best bonus counts, and the actor can be its own source.
     */
    private static float getStrongestAllyDamageBonus(LivingEntity actor) {
        float strongest = 0.0f;
        QiData actorData = actor.getData(HPAttachments.QI_DATA.get());
        for (Player source : actor.level().getEntitiesOfClass(Player.class, actor.getBoundingBox().inflate(20.0))) {
            QiData sourceData = source.getData(HPAttachments.QI_DATA.get());
            if (isWithinAura(source, sourceData, actor) && isAlliedInnerQi(sourceData, actorData)) {
                strongest = Math.max(strongest, getAllyDamageBonus(sourceData));
            }
        }
        return strongest;
    }

    /**
     * Penalty on the attacker from opposing-qi players whose aura covers it; only the strongest
     * single penalty applies.
     */
    private static float getStrongestEnemyDamagePenalty(LivingEntity actor, LivingEntity defender) {
        float strongest = 0.0f;
        QiData actorData = actor.getData(HPAttachments.QI_DATA.get());
        for (Player source : actor.level().getEntitiesOfClass(Player.class, actor.getBoundingBox().inflate(20.0))) {
            QiData sourceData = source.getData(HPAttachments.QI_DATA.get());
            if (isWithinAura(source, sourceData, actor) && isOpposingInnerQi(sourceData.getQiType(), actorData.getQiType())) {
                strongest = Math.max(strongest, getEnemyDamagePenalty(sourceData, defender));
            }
        }
        return strongest;
    }

    /**
     * Example: 8 final damage under a heavenly-demon aura heals 8 × 0.15 = 1.2.
     */
    private static void applyAuraLifeSteal(LivingEntity attacker, float damage) {
        float lifeSteal = getStrongestDemonicLifeSteal(attacker);
        if (lifeSteal > 0.0f && damage > 0.0f) {
            attacker.heal(damage * lifeSteal);
        }
    }

    /**
     * Only allied demonic sources give lifesteal, so the actor must itself have DEMONIC qi.
     */
    private static float getStrongestDemonicLifeSteal(LivingEntity actor) {
        float strongest = 0.0f;
        QiData actorData = actor.getData(HPAttachments.QI_DATA.get());
        for (Player source : actor.level().getEntitiesOfClass(Player.class, actor.getBoundingBox().inflate(20.0))) {
            QiData sourceData = source.getData(HPAttachments.QI_DATA.get());
            if (isWithinAura(source, sourceData, actor) && isAlliedInnerQi(sourceData, actorData)
                    && sourceData.getQiType() == QiType.DEMONIC) {
                strongest = Math.max(strongest, sourceData.getLevel() >= 8 ? HEAVENLY_DEMON_LIFESTEAL : DEMONIC_KING_LIFESTEAL);
            }
        }
        return strongest;
    }

    /**
     * Level 7 gives the king value and level 8+ the higher tier. Any non-PURE type falls to the
     * demonic values; callers only reach here for allied inner-qi sources.
     */
    private static float getAllyDamageBonus(QiData sourceData) {
        if (sourceData.getLevel() < 7) return 0.0f;
        if (sourceData.getQiType() == QiType.PURE) {
            return sourceData.getLevel() >= 8 ? ORTHODOX_EMPEROR_ALLY_DAMAGE : ORTHODOX_KING_ALLY_DAMAGE;
        }
        return sourceData.getLevel() >= 8 ? HEAVENLY_DEMON_ALLY_DAMAGE : DEMONIC_KING_ALLY_DAMAGE;
    }

    /**
     * A level-8+ demonic source is halved against a level-8+ pure defender: 0.25 becomes 0.125.
     */
    private static float getEnemyDamagePenalty(QiData sourceData, LivingEntity defender) {
        if (sourceData.getLevel() < 7) return 0.0f;
        float penalty = sourceData.getLevel() >= 8 ? 0.25f : 0.10f;
        QiData defenderData = defender.getData(HPAttachments.QI_DATA.get());
        if (sourceData.getQiType() == QiType.DEMONIC && sourceData.getLevel() >= 8
                && defenderData.getQiType() == QiType.PURE && defenderData.getLevel() >= 8) {
            return penalty * 0.5f;
        }
        return penalty;
    }

    /**
     * Compares squared distance with radius squared, so radius 20 checks against 400. A level
     * below 7 gives radius 0 and is never within.
     */
    private static boolean isWithinAura(Player source, QiData sourceData, LivingEntity target) {
        int radius = getAuraRadius(sourceData);
        return radius > 0 && source.distanceToSqr(target) <= radius * radius;
    }

    private static int getAuraRadius(QiData sourceData) {
        if (sourceData.getLevel() < 7) return 0;
        if (sourceData.getQiType() == QiType.DEMONIC && sourceData.getLevel() >= 8) return HEAVENLY_DEMON_AURA_RADIUS;
        if (sourceData.getLevel() >= 8) return EMPEROR_AURA_RADIUS;
        return KING_AURA_RADIUS;
    }

    /**
     * Needs both sides to share one qi type that is also inner qi; a matching non-inner type is
     * not allied.
     */
    private static boolean isAlliedInnerQi(QiData sourceData, QiData targetData) {
        return sourceData.getQiType().isInnerQi() && sourceData.getQiType() == targetData.getQiType();
    }

    /**
     * Active only at level 3+, with max speed enabled and a mobility mode within the level's cap.
     */
    private static double getActiveMobilitySpeedBonus(QiData data) {
        if (!data.isMaxSpeedEnabled() || data.getLevel() < 3 || data.getMobilityMode() > data.getLevelBasedMaximumMobilityMode()) {
            return 0.0;
        }
        return data.getMobilitySpeedBonus();
    }

    /**
     * The jump bonus is 0.08 × the realm speed bonus, or 0 when jumping is toggled off or the
     * player is level 0.
     */
    private static double getActiveJumpBonus(QiData data, CultivationLevel level) {
        if (!data.isMaxJumpEnabled() || data.getLevel() <= 0) {
            return 0.0;
        }
        return level.getSpeedBonus() * 0.08;
    }

    /**
     * Every tick this clamps the mobility mode to the level cap and matches flight permission to
     * the flight rules. Creative players (instabuild) keep their own flight, and qi is drained
     * once per second while a mode is on.
     */
    private static void tickMobilityArts(ServerPlayer player, QiData data) {
        if (player.isSpectator()) return;

        if (data.getMobilityMode() > data.getLevelBasedMaximumMobilityMode()) {
            data.setMobilityMode(0);
        }

        boolean hadGrantedFlight = player.getAbilities().mayfly && !player.getAbilities().instabuild;
        boolean shouldFly = MurimcraftConfig.MOBILITY_FLIGHT.get()
                && data.isFlightActive()
                && data.getLevel() >= 7
                && data.getQi() > 0;
        // Abilities change, and onUpdateAbilities runs, only when mayfly differs from the target,
        // which avoids an ability update every tick.
        if (!player.getAbilities().instabuild && player.getAbilities().mayfly != shouldFly) {
            player.getAbilities().mayfly = shouldFly;
            if (!shouldFly) {
                player.getAbilities().flying = false;
            }
            player.onUpdateAbilities();
        } else if (hadGrantedFlight && !shouldFly && player.getAbilities().flying) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }

        if (data.getMobilityMode() <= 0) return;

        // When consumeQi fails, the mode turns off, non-creative flight is revoked, and the mode
        // text is shown on the action bar (overlay flag true).
        if (player.tickCount % TICKS_PER_SECOND == 0) {
            int drain = data.getMobilityQiDrainPerSecond();
            if (drain > 0 && !data.consumeQi(drain)) {
                data.setMobilityMode(0);
                if (!player.getAbilities().instabuild) {
                    player.getAbilities().mayfly = false;
                    player.getAbilities().flying = false;
                    player.onUpdateAbilities();
                }
                player.sendSystemMessage(data.getMobilityModeComponent(), true);
                return;
            }
        }
    }

    /**
     * Symmetric, and true only for the PURE/DEMONIC pair in either order.
     */
    private static boolean isOpposingInnerQi(QiType first, QiType second) {
        return first == QiType.PURE && second == QiType.DEMONIC
                || first == QiType.DEMONIC && second == QiType.PURE;
    }

    /**
     * Only PURE players are invaded, and only by other demonic players within the configured range
     * who hold more qi.
     */
    private static void applyDemonicInvasion(Player player, QiData data) {
        if (data.getQiType() != QiType.PURE) return;

        int strongestDemonicLevel = -1;
        int strongestInvasionMultiplier = 1;
        for (Player nearby : player.level().getEntitiesOfClass(Player.class, player.getBoundingBox().inflate(MurimcraftConfig.DEMONIC_INVASION_RANGE.get()),
                other -> other != player)) {
            QiData otherData = nearby.getData(HPAttachments.QI_DATA.get());
            if (otherData.getQiType() == QiType.DEMONIC && otherData.getQi() > data.getQi()) {
                strongestDemonicLevel = Math.max(strongestDemonicLevel, otherData.getLevel());
                // The strongest invader sets the pace: ×10 for level 8+, ×2 for level 7, and ×1
                // otherwise.
                if (otherData.getLevel() >= 8) {
                    strongestInvasionMultiplier = Math.max(strongestInvasionMultiplier, 10);
                } else if (otherData.getLevel() >= 7) {
                    strongestInvasionMultiplier = Math.max(strongestInvasionMultiplier, 2);
                }
            }
        }

        // With no qualifying demonic player nearby, exposure resets to zero instead of decaying.
        if (strongestDemonicLevel < 0) {
            data.setDemonicInvasionTicks(0);
            return;
        }

        int thresholdSeconds = strongestDemonicLevel >= 8
                ? MurimcraftConfig.HEAVENLY_DEMON_INVASION_SECONDS.get()
                : MurimcraftConfig.DEMONIC_INVASION_SECONDS.get();
        int threshold = thresholdSeconds * TICKS_PER_SECOND;
        // Each call adds 200 × multiplier ticks. Example: a 60 s threshold is 1200 ticks; a
        // level-7 invader adds 400 per call and reaches it on the third call.
        data.addDemonicInvasionTicks(10 * TICKS_PER_SECOND * strongestInvasionMultiplier);

        if (data.getDemonicInvasionTicks() >= threshold) {
            // The amplifier grows by one per 600 ticks past the threshold. The 700-tick duration
            // outlasts the 200-tick call interval, so the effect persists while exposure
            // continues.
            int amplifier = Math.max(0, (data.getDemonicInvasionTicks() - threshold) / (30 * TICKS_PER_SECOND));
            player.addEffect(new MobEffectInstance(HPEffects.DEMONIC_QI_INVASION, 35 * TICKS_PER_SECOND, amplifier));
        }
    }

    private static boolean isAlwaysDemonic(LivingEntity entity) {
        return entity instanceof Pillager || entity instanceof Vindicator || entity instanceof Evoker || entity instanceof Witch || entity instanceof Ravager;
    }

    private static boolean isAlwaysOrthodox(LivingEntity entity) {
        return entity instanceof AbstractVillager || entity instanceof IronGolem || entity instanceof SnowGolem;
    }

    /**
     * Picks a level between a floor set by nearby players and a cap set by mob type and dimension,
     * skewed toward the floor.
     */
    private static int chooseMobLevel(LivingEntity entity) {
        int maxLevel = getMobTypeMaxLevel(entity);
        if (maxLevel < 8) {
            // Caps below 8 gain the dimension bonus, clamped to 8: a plain monster (4) in the End
            // becomes 6.
            maxLevel = Math.min(8, maxLevel + getDimensionLevelBonus(entity.level()));
        }

        int highestNearbyPlayerLevel = getHighestNearbyPlayerLevel(entity);
        // The floor is the highest nearby player level minus 3, clamped to [0, max]; with no
        // cultivated player nearby it is 0.
        int minimumLevel = highestNearbyPlayerLevel <= 0 ? 0 : Math.min(maxLevel, Math.max(0, highestNearbyPlayerLevel - 3));
        if (maxLevel <= minimumLevel) {
            return maxLevel;
        }

        double roll = entity.getRandom().nextDouble();
        // Squaring the roll skews results low. Example: min 2, max 6, roll 0.5 gives 0.25 × 5 =
        // 1.25, so level 3. The roll is below 1, so the floor stays under the span.
        int level = minimumLevel + (int) Math.floor(roll * roll * (maxLevel - minimumLevel + 1));
        return Math.max(minimumLevel, Math.min(maxLevel, level));
    }

    /**
     * The specific types are checked before the general Monster case because they are Monster
     * subclasses with higher caps.
     */
    private static int getMobTypeMaxLevel(LivingEntity entity) {
        if (entity instanceof EnderDragon || entity instanceof WitherBoss || entity instanceof Warden) {
            return 8;
        }
        if (entity instanceof ElderGuardian || entity instanceof Ravager) {
            return 7;
        }
        if (entity instanceof EnderMan || entity instanceof Blaze || entity instanceof WitherSkeleton || entity instanceof Witch) {
            return 6;
        }
        if (entity instanceof Monster) {
            return 4;
        }
        if (entity instanceof Animal || entity instanceof AbstractVillager || entity instanceof IronGolem || entity instanceof SnowGolem) {
            return 2;
        }
        return 2;
    }

    private static int getDimensionLevelBonus(Level level) {
        // The End adds 2 and the Nether 1; any other dimension adds nothing.
        if (level.dimension().equals(Level.END)) return 2;
        if (level.dimension().equals(Level.NETHER)) return 1;
        return 0;
    }

    /**
     * Searches a box inflated by 64 blocks and returns 0 if no player is found.
     */
    private static int getHighestNearbyPlayerLevel(LivingEntity entity) {
        int highest = 0;
        for (Player nearby : entity.level().getEntitiesOfClass(Player.class, entity.getBoundingBox().inflate(64.0))) {
            QiData playerData = nearby.getData(HPAttachments.QI_DATA.get());
            highest = Math.max(highest, playerData.getLevel());
        }
        return highest;
    }

    /**
     * Bonuses are linear in level: level 5 at 4 health per level adds 20 max health. Health is
     * then topped up to the new maximum, on every join including re-joins.
     */
    private static void applyMobCultivationAttributes(LivingEntity entity, QiData data) {
        int level = data.getLevel();
        updateModifier(entity, Attributes.MAX_HEALTH, MOB_HP_MODIFIER,
                level * MurimcraftConfig.MOB_HEALTH_BONUS_PER_LEVEL.get(),
                AttributeModifier.Operation.ADD_VALUE);
        updateModifier(entity, Attributes.ATTACK_DAMAGE, MOB_DAMAGE_MODIFIER,
                level * MurimcraftConfig.MOB_DAMAGE_BONUS_PER_LEVEL.get(),
                AttributeModifier.Operation.ADD_VALUE);
        if (level > 0 && entity.getHealth() < entity.getMaxHealth()) {
            entity.setHealth(entity.getMaxHealth());
        }
    }

    /**
     * Does nothing if the entity lacks the attribute or the modifier already has this amount.
     * Otherwise it removes the old modifier and adds the new one, and a value of 0 leaves the slot
     * empty.
     */
    private static void updateModifier(LivingEntity entity, net.minecraft.core.Holder<Attribute> attribute, Identifier id, double value, AttributeModifier.Operation op) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return;
        AttributeModifier existing = instance.getModifier(id);
        if (existing != null && existing.amount() == value) return;
        if (existing != null) instance.removeModifier(id);
        if (value != 0.0) instance.addPermanentModifier(new AttributeModifier(id, value, op));
    }
}
