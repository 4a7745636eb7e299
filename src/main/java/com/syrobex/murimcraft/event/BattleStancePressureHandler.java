/*
 * Applies an aura of status effects, pushes and visuals to weaker living entities around a player
 * who is in battle stance. Once per second per player, onPlayerTick screens the player and
 * collects every living entity within 16 blocks. It then calls applyPressure for each target that
 * the player's level outranks by the organization's threshold. applyPressure always runs the
 * shared base effects, the organization's extra effects and the particles, then adds screen shake
 * for player victims and a sound for large gaps. Effects last 40 ticks so that they outlive the
 * 20-tick gap and stay unbroken while the stance holds.
 */
package com.syrobex.murimcraft.event;

import com.syrobex.murimcraft.cultivation.Organization;
import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.network.ScreenShakePayload;
import com.syrobex.murimcraft.registry.HPAttachments;
import com.syrobex.murimcraft.registry.HPEffects;
import com.syrobex.murimcraft.registry.HPSounds;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 战斗姿态压迫感处理器。
 *
 * <p>当玩家处于战斗姿态且境界等级高于周围生物时，
 * 对所有境界低于玩家的周围生物施加持续性压迫效果。</p>
 *
 * <p>压迫效果包括：</p>
 * <ul>
 *   <li>速度降低（Slowness）</li>
 *   <li>挖掘疲劳（Mining Fatigue）— 模拟威压导致的操作迟滞。</li>
 *   <li>虚弱（Weakness）— 境界差距大时。</li>
 *   <li>黑暗/暗幕（Darkness）— 极端境界差距时模拟"无形压力"。</li>
 *   <li>压力粒子效果 + 屏幕震动（玩家受害者）。</li>
 * </ul>
 */
@EventBusSubscriber(modid = "murimcraft")
public final class BattleStancePressureHandler {

    /** 每 20 tick（1 秒）检查一次压迫效果。 */
    private static final int CHECK_INTERVAL = 20;
    /** 压迫范围（方块）。 */
    private static final double PRESSURE_RADIUS = 16.0;
    /** 基础压迫效果持续时间（tick） — 需覆盖检查间隔。 */
    private static final int EFFECT_DURATION = 40;

    private BattleStancePressureHandler() {
    }

    /** 每次玩家 Tick 后检查是否需要施加压迫效果。 */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Effects, particles and packets are only produced on the logical server; the client tick
        // exits here.
        if (event.getEntity().level().isClientSide()) {return;}
        // Uses each player's own tick counter, so the once-per-second checks of different players
        // are not aligned to the same server tick.
        if (event.getEntity().tickCount % CHECK_INTERVAL != 0) {return;}
        // The ServerPlayer binding is needed for the typed ServerLevel and for sending packets
        // later.
        if (!(event.getEntity() instanceof ServerPlayer player)) {return;}

        QiData data = player.getData(HPAttachments.QI_DATA.get());
        if (!data.isBattleStance()) {return;}

        int playerLevel = data.getLevel();
        Organization org = data.getOrganization();
        // ★ MARTIAL_DRAGON 只需 1 级境界差即可施压，其余需 2 级
        int threshold = (org == Organization.MARTIAL_DRAGON) ? 1 : 2;
        // A source below its organization's threshold can never reach it even against a level-0
        // target, and without an organization there is no effect profile to apply.
        if (org == null || playerLevel < threshold) {return;}

        ServerLevel level = player.level();
        // Inflating the bounding box by 16 on every side makes a cube, so entities near its
        // corners are farther than 16 blocks yet still affected.
        AABB box = player.getBoundingBox().inflate(PRESSURE_RADIUS);
        // The source is excluded so a player never pressures themselves, and dead entities are
        // skipped.
        List<LivingEntity> nearbyEntities = level.getEntitiesOfClass(
                LivingEntity.class, box,
                e -> e != player && e.isAlive());

        for (LivingEntity target : nearbyEntities) {
            // Only players carry a readable level here, so mobs and other non-player entities
            // count as level 0; for example, a level 3 player with threshold 2 pressures every
            // nearby mob (difference 3).
            int targetLevel = 0;
            if (target instanceof ServerPlayer tp) {
                QiData d = tp.getData(HPAttachments.QI_DATA.get());
                targetLevel = d.getLevel();
            }
            int realmDiff = playerLevel - targetLevel;
            // For example, a MARTIAL_DRAGON player at level 4 pressures a level 3 player
            // (difference 1 meets threshold 1), but any other organization skips that target.
            if (realmDiff < threshold) {continue;}

            applyPressure(level, player, target, data, org, realmDiff);
        }
    }

    private static void applyPressure(ServerLevel level, ServerPlayer source,
                                      LivingEntity target, QiData sourceData,
                                      Organization org, int realmDiff) {
        // ★ 不同阵营产生不同类型的压迫效果

        // 所有人：基础压迫（速度+挖掘疲劳）
        applyBasePressure(target, org, realmDiff);

        // 按阵营添加特色效果
        applyOrgSpecificPressure(level, source, target, sourceData, org, realmDiff);

        // 粒子效果
        spawnPressureParticles(level, target, org, realmDiff);

        // 屏幕震动（对玩家受害者）
        if (target instanceof ServerPlayer victimPlayer) {
            // Intensity grows by 0.15 per level of difference and reaches its 0.6 cap at a
            // difference of 4; a difference of 2 gives 0.3.
            float shakeIntensity = Math.min(0.6f, 0.15f * realmDiff);
            PacketDistributor.sendToPlayer(victimPlayer,
                    new ScreenShakePayload(shakeIntensity, 10, 1));
        }

        // 大差距时播放压力声
        if (realmDiff >= 3) {
            // Passing null as the player means no one is excluded from hearing it; the pitch rises
            // with the gap, e.g. 0.9 at a difference of 3.
            level.playSound(null, target.blockPosition(),
                    HPSounds.PRESSURE_PULSE.get(), SoundSource.PLAYERS,
                    0.2f, 0.6f + realmDiff * 0.1f);
        }
    }

    /** 所有阵营共通的基础压迫效果。 */
    private static void applyBasePressure(LivingEntity target,
                                          Organization org, int realmDiff) {
        // 医道派使用更温和的范围压制（只有轻微减速）
        if (org == Organization.MEDICINE_IMMORTAL) {
            // MEDICINE_IMMORTAL gets only amplifier-0 Slowness and returns early, so it skips
            // fatigue, weakness and darkness regardless of the gap. The trailing flags mark the
            // effect as ambient, hide its particles and show its icon.
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,
                    EFFECT_DURATION, 0, true, false, true));
            return;
        }
        // ★ MARTIAL_DRAGON：效果等级 +1
        int ampBonus = (org == Organization.MARTIAL_DRAGON) ? 1 : 0;

        // 速度降低：境界差距越大减速越多
        int slowAmp = Math.min(realmDiff - 1 + ampBonus, 3);
        // 挖掘疲劳：模拟威压导致的操作迟滞
        int fatigueAmp = Math.min(realmDiff - 1 + ampBonus, 3);

        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,
                EFFECT_DURATION, slowAmp, true, false, true));
        target.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE,
                EFFECT_DURATION, fatigueAmp, true, false, true));

        // 境界差距≥3 → 虚弱
        if (realmDiff >= 3) {
            // At a difference of 3 this is amplifier 1 for most organizations and 2 for
            // MARTIAL_DRAGON; larger gaps stay capped at 2.
            int weakAmp = Math.min(realmDiff - 2 + ampBonus, 2);
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,
                    EFFECT_DURATION, weakAmp, true, false, true));
        }

        // 境界差距≥4 → 短暂黑暗（少林除外）
        if (realmDiff >= 4 && org != Organization.SHAOLIN) {
            // This Darkness lasts 20 ticks, exactly one check interval, so it is renewed each
            // second while the gap stays at 4 or more.
            target.addEffect(new MobEffectInstance(MobEffects.DARKNESS,
                    20, 0, true, false, true));
        }

        // ★ MARTIAL_DRAGON 特有：额外缓慢
        if (org == Organization.MARTIAL_DRAGON && realmDiff >= 3) {
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,
                    EFFECT_DURATION, 1, true, false, true));
        }
    }

    /** 根据阵营添加特色压迫效果。 */
    private static void applyOrgSpecificPressure(ServerLevel level,
                                                 ServerPlayer source, LivingEntity target,
                                                 QiData sourceData, Organization org,
                                                 int realmDiff) {
        // org is never null here because onPlayerTick returns early for a missing organization.
        switch (org) {
            // 昆仑派：寒冷压迫 — 持续冰冻感
            case KUNLUN -> {
                // Adds to the current frozen ticks rather than setting them, so each one-second
                // check stacks another 10 ticks per level of difference.
                target.setTicksFrozen(target.getTicksFrozen() + 10 * realmDiff);
            }
            // 唐门：毒雾渗入 — 附加麻痹粉效果
            case TANG_CLAN -> {
                target.addEffect(new MobEffectInstance(HPEffects.NUMBING_POWDER,
                        EFFECT_DURATION, 0, true, false, true));
            }
            // 南宫世家：大差距时附加虚弱
            case NAMGUNG_CLAN -> {
                // 大差距时增加虚弱
                if (realmDiff >= 3) {
                    // At a difference of 3 this Weakness uses amplifier 2, higher than the base
                    // Weakness amplifier of 1 for this organization.
                    target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,
                            EFFECT_DURATION, Math.min(realmDiff - 1, 3), true, false, true));
                }
            }
            // 彭门：盖世霸气 — 威势震慑（击退）
            case PENG_CLAN -> {
                // Points from the source toward the target and scales it by 0.2 per level, e.g.
                // 0.6 blocks per tick at a difference of 3; if both positions coincide, normalize
                // yields a zero vector and no horizontal push.
                Vec3 push = target.position().subtract(source.position())
                        .normalize().scale(0.2 * realmDiff);
                target.setDeltaMovement(target.getDeltaMovement()
                        .add(push.x, 0.05, push.z));
                // Setting this flag makes the server resend the changed velocity to the client, so
                // a player target actually feels the push.
                target.hurtMarked = true;
            }
            // 魔门：魔气入侵 — 侵蚀心神
            case ASURA_SWORD, IRON_DEMON_FIST, ABYSSAL_SPEAR, CRIMSON_DEVOURING -> {
                // Demonic invasion only builds on player targets that belong to an organization,
                // gaining 20 ticks per level of difference on each check.
                if (target instanceof ServerPlayer tp) {
                    QiData d = tp.getData(HPAttachments.QI_DATA.get());
                    if (d.getOrganization() != null) {
                        d.addDemonicInvasionTicks(20 * realmDiff);
                    }
                }
            }
            // 暗影之毒: 中毒 + 魔染
            case SHADOW_VENOM -> {
                // SHADOW_VENOM pairs Poison with the same invasion build-up used by the demonic
                // organizations above.
                target.addEffect(new MobEffectInstance(MobEffects.POISON,
                        EFFECT_DURATION, 0, true, false, true));
                if (target instanceof ServerPlayer tp) {
                    QiData d = tp.getData(HPAttachments.QI_DATA.get());
                    if (d.getOrganization() != null) {
                        d.addDemonicInvasionTicks(20 * realmDiff);
                    }
                }
            }
            case ECLIPSE_BOW -> {
                // ECLIPSE_BOW adds a 40-tick Darkness on top of the base Darkness, independent of
                // the gap size.
                target.addEffect(new MobEffectInstance(MobEffects.DARKNESS,
                        EFFECT_DURATION, 0, true, false, true));
                if (target instanceof ServerPlayer tp) {
                    QiData d = tp.getData(HPAttachments.QI_DATA.get());
                    if (d.getOrganization() != null) {
                        d.addDemonicInvasionTicks(20 * realmDiff);
                    }
                }
            }
            // A stronger variant of the PENG_CLAN push: 0.3 per level horizontally and a 0.15
            // upward lift.
            case FIST_KING -> {
                // 打铁拳震波 — 额外击退
                Vec3 push = target.position().subtract(source.position())
                        .normalize().scale(0.3 * realmDiff);
                target.setDeltaMovement(target.getDeltaMovement()
                        .add(push.x, 0.15, push.z));
                target.hurtMarked = true;
            }
            // 神偷：暗影快步 — 压迫感
            case PHANTOM_THIEF -> {
                // 神偷不造成明显压迫，只是短暂黑暗
                target.addEffect(new MobEffectInstance(MobEffects.DARKNESS,
                        30, 0, true, false, true));
            }
            // Organizations without a case here get only the base effects and particles from
            // applyPressure.
            default -> {
            }
        }
    }

    /** 生成压迫粒子效果。 */
    private static void spawnPressureParticles(ServerLevel level,
                                               LivingEntity target,
                                               Organization org, int realmDiff) {
        ParticleOptions particle = getPressureParticle(org);
        // The particle count grows with the gap; a difference of 2 sends 8 particles.
        int count = 4 + realmDiff * 2;

        // Particles are spread around a point one block above the target's feet, with a wider
        // vertical spread to cover the body.
        level.sendParticles(particle,
                target.getX(), target.getY() + 1.0, target.getZ(),
                count, 0.3, 0.5, 0.3, 0.02);

        // 特殊效果：剑宗在目标周围留下剑鸣
        if (org == Organization.SWORD_SAINT) {
            // Spawns one sweep particle per level of difference at a random angle, 0.5 to 1.5
            // blocks out horizontally and 0.5 to 1.5 blocks up.
            for (int i = 0; i < realmDiff; i++) {
                double angle = level.getRandom().nextDouble() * Math.PI * 2;
                double dist = 0.5 + level.getRandom().nextDouble();
                level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                        target.getX() + Math.cos(angle) * dist,
                        target.getY() + 0.5 + level.getRandom().nextDouble(),
                        target.getZ() + Math.sin(angle) * dist,
                        1, 0.1, 0.1, 0.1, 0);
            }
        }

        // 特殊效果：横练功在目标身上产生爆炸冲击
        if (org == Organization.FIST_KING) {
            // A single explosion particle is purely visual and does no damage.
            level.sendParticles(ParticleTypes.EXPLOSION,
                    target.getX(), target.getY() + 0.8, target.getZ(),
                    1, 0.2, 0.2, 0.2, 0);
        }
    }

    /** 按阵营返回压迫粒子类型。 */
    private static ParticleOptions getPressureParticle(Organization org) {
        if (org == null) {return ParticleTypes.ENCHANT;}

        // 部分组织有专属粒子，其余按组织类别映射
        ParticleOptions particle = switch (org) {
            case KUNLUN -> ParticleTypes.SNOWFLAKE;         // 昆仑 — 冰晶寒压
            case FIST_KING -> ParticleTypes.CRIT;           // 横练功 — 重压冲击
            case SWORD_SAINT -> ParticleTypes.ENCHANT;      // 剑临 — 意境压制
            case PHANTOM_THIEF -> ParticleTypes.SOUL;       // 妙手空空 — 无形之压
            case SHAOLIN -> ParticleTypes.END_ROD;          // 少林 — 佛门威压
            case MOUNT_HUA -> ParticleTypes.CHERRY_LEAVES;  // 华山 — 道门剑意
            case MEDICINE_IMMORTAL -> ParticleTypes.HAPPY_VILLAGER; // 医道 — 平和包容
            case MARTIAL_DRAGON -> ParticleTypes.FLAME;     // 魔焰镇压
            // Organizations without a dedicated particle fall back to their category; the nested
            // switch expression must cover every category constant to compile.
            default -> switch (org.getCategory()) {
                case ORTHODOX_SECT -> ParticleTypes.ENCHANT;
                case ORTHODOX_CLAN -> ParticleTypes.END_ROD;
                case DEMONIC_PALACE -> ParticleTypes.SOUL_FIRE_FLAME;
                case INDEPENDENT -> ParticleTypes.CRIT;
                case DEITY -> ParticleTypes.FLAME;
            };
        };
        return particle;
    }
}
