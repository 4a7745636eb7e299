/*
 * One item class serves four talisman kinds, chosen by the Kind given at construction. FIRE, WARD
 * and SHIELD act on the server as soon as use runs and then consume one from the stack. RETURN
 * instead defers to the base use and does its work in finishUsingItem, where returnHome teleports
 * the player. inCombat is checked both when RETURN starts and when it finishes, so a hit taken
 * during the cast cancels it; a blocked or failed return leaves the stack untouched. WARD hands
 * the fear bookkeeping to Talismans.
 */
package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.claim.SectClaims;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.entity.QiProjectile;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 符：火球、辟邪、護身、回門四種。
 *
 * 回門符走延遲 use，傳送於 {@link #finishUsingItem}；其餘在使用時立即生效並耗一張。
 */
public class TalismanItem extends Item {
    public enum Kind {
        /** 火球符：朝準星射一團火。 */
        FIRE,
        /** 辟邪符：令身旁一帶的亡魂暫時恐懼。 */
        WARD,
        /** 護身符：給自己吸收效果。 */
        SHIELD,
        /** 回門符：回宗門或重生點。延遲 use。 */
        RETURN
    }

    /** 回門符：被攻擊後這段 tick 內符無效。 */
    public static final int COMBAT_TICKS = 200;

    /** 火球符的傷害。 */
    public static final float FIRE_DAMAGE = 4.0f;

    /** 辟邪符：恐懼持續的 tick 數。 */
    public static final int WARD_TICKS = 600;

    /** 辟邪符：驅邪的半徑（格）。 */
    public static final int WARD_RADIUS = 16;

    /** 護身符：吸收效果長度（tick）。 */
    public static final int SHIELD_TICKS = 2400;

    /** 火球的外觀（真實傷害走 {@link QiProjectile}）。 */
    private static final Identifier FIRE_LOOK = Identifier.fromNamespaceAndPath("murimcraft", "hua_falling_blossoms");

    /**
     * Set once in the constructor, so each registered talisman item is exactly one kind.
     */
    private final Kind kind;

    public TalismanItem(Properties properties, Kind kind) {
        super(properties);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // 回門符是延遲 use；戰鬥中直接拒絕，連開始施放都不行。
        if (kind == Kind.RETURN) {
            // Checked before the cast begins so a fighting player cannot start it; finishUsingItem
            // checks again for hits taken mid-cast.
            if (inCombat(player)) {
                if (player instanceof ServerPlayer sp) {
                    // The true flag sends the message to the action bar rather than chat.
                    sp.sendSystemMessage(Component.translatable("message.murimcraft.talisman.combat"), true);
                }
                // FAIL is returned before consume, so no talisman is used up.
                return InteractionResult.FAIL;
            }
            return super.use(level, player, hand);
        }
        // The client skips the effects but still reaches consume and SUCCESS below.
        if (level instanceof ServerLevel server) {
            // RETURN has already returned above, so only FIRE, WARD and SHIELD reach this switch.
            switch (kind) {
                case FIRE -> {
                    // 火球符：朝準星射出一顆火屬性的 QiProjectile。
                    Vec3 dir = player.getLookAngle();
                    // The projectile starts 0.6 blocks ahead of the eyes along the look direction
                    // and moves at the look vector scaled by 1.2.
                    Vec3 at = player.getEyePosition().add(dir.scale(0.6));
                    server.addFreshEntity(QiProjectile.of(server, player, FIRE_LOOK,
                            null, FIRE_DAMAGE, Optional.of(ElementTable.Element.FIRE), at, dir.scale(1.2), 30));
                    level.playSound(null, player.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.7f, 1.4f);
                }
                case WARD -> {
                    // 辟邪符：一帶亡魂暫時恐懼（見 Talismans）。
                    int n = Talismans.scare(server, player.position(), WARD_RADIUS, WARD_TICKS);
                    server.sendParticles(ParticleTypes.ENCHANT, player.getX(), player.getY() + 1.0, player.getZ(),
                            30, 0.6, 0.8, 0.6, 0.3);
                    level.playSound(null, player.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.PLAYERS, 0.8f, 1.2f);
                    if (player instanceof ServerPlayer sp) {
                        sp.sendSystemMessage(
                                Component.translatable("message.murimcraft.talisman.ward", n), true);
                    }
                }
                case SHIELD -> {
                    // 護身符：給自己吸收效果。
                    player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, SHIELD_TICKS, 0, false, true, true));
                    level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0f, 1.2f);
                }
            }
        }
        // Reached for FIRE, WARD and SHIELD on both sides; consume leaves the stack alone for
        // players with infinite materials.
        stack.consume(1, player);
        return InteractionResult.SUCCESS;
    }

    /** 戰鬥中判定：被怪物打後 200 tick 內，或當下正受傷。 */
    public static boolean inCombat(LivingEntity e) {
        // Reads as (mob-hit timestamp set and recent) or currently hurt. Example: last hit by a
        // mob at tick 1000, now tick 1150, so 150 < 200 and the player is in combat; from tick
        // 1200 only hurtTime can still block. A timestamp of 0 is ignored.
        return e.getLastHurtByMobTimestamp() > 0 && e.tickCount - e.getLastHurtByMobTimestamp() < COMBAT_TICKS
                || e.hurtTime > 0;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        // Other kinds, and any user that is not a server player, go straight to the base finish.
        if (kind == Kind.RETURN && user instanceof ServerPlayer player) {
            // 施放期間被打→戰鬥中時不傳；傳送失敗（無目的地）也不白耗符。
            if (inCombat(player)) {
                player.sendSystemMessage(Component.translatable("message.murimcraft.talisman.combat"), true);
                // Returning the stack unchanged means nothing is consumed.
                return stack;
            }
            if (!returnHome(player)) {
                player.sendSystemMessage(Component.translatable("message.murimcraft.talisman.no_home"), true);
                return stack;
            }
        }
        // For RETURN this is reached only after a successful teleport; any consumption is left to
        // the base implementation.
        return super.finishUsingItem(stack, level, user);
    }

    /** 回門：傳去宗門箱子的位置，沒有就去重生點。 */
    public static boolean returnHome(ServerPlayer player) {
        // The sect's chest claim wins; the player's sect, if any, is looked up in SectClaims, and
        // an empty result falls back to the respawn point.
        MinecraftServer server = player.level().getServer();
        Optional<GlobalPos> home = MurimAttachments.get(player)
                .sect().flatMap(s -> SectClaims.get(server).chest(s));
        ServerLevel to;
        Vec3 pos;
        if (home.isPresent()) {
            to = server.getLevel(home.get().dimension());
            // Lands one block above the stored position, centred in X and Z: a position of (10,
            // 64, -3) gives (10.5, 65.0, -2.5).
            pos = Vec3.atBottomCenterOf(home.get().pos().above());
        } else {
            ServerPlayer.RespawnConfig cfg = player.getRespawnConfig();
            if (cfg == null) {
                // No sect chest and no respawn config gives false, so the caller keeps the
                // talisman.
                return false;
            }
            to = server.getLevel(cfg.respawnData().dimension());
            pos = Vec3.atBottomCenterOf(cfg.respawnData().pos().above());
        }
        // A destination dimension that the server cannot find also fails before any particles or
        // movement.
        if (to == null) {
            return false;
        }
        // Particles go in the departure level before the teleport; the sound plays in the
        // destination afterwards.
        player.level().sendParticles(ParticleTypes.PORTAL,
                player.getX(), player.getY() + 1.0, player.getZ(), 30, 0.4, 0.8, 0.4, 0.2);
        // An empty relative set makes the coordinates absolute; the current yaw and pitch are
        // kept.
        player.teleportTo(to, pos.x, pos.y, pos.z, Set.of(), player.getYRot(), player.getXRot(), true);
        to.playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8f, 1.3f);
        return true;
    }
}
