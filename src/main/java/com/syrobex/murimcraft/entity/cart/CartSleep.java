package com.syrobex.murimcraft.entity.cart;

import com.mojang.datafixers.util.Either;
import com.syrobex.murimcraft.SleepCompat;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.util.Unit;
import net.minecraft.world.attribute.BedRule;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.clock.ClockTimeMarkers;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;

import org.jspecify.annotations.Nullable;

/**
 * Lets a player spend the night in a parked cart that has beds, running the phases of a bed
 * sleep without needing a bed block.
 */
public final class CartSleep {
    private CartSleep() {}

    /** One open wagon sleep per player, with the cart and where it stood when the player lay down. */
    private static final Map<UUID, Sleep> OPEN = new ConcurrentHashMap<>();

    /** The reason the last sleep attempt was refused. */
    public static String lastRefusal = "";

    public record Sleep(UUID cart, double x, double y, double z) {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(CartSleep::onCanSleep);
        NeoForge.EVENT_BUS.addListener(CartSleep::onContinue);
        NeoForge.EVENT_BUS.addListener(CartSleep::onWake);
    }

    /** Moves the level's default clock to midnight. */
    public static void night(ServerLevel level) {
        level.dimensionType().defaultClock().ifPresent(clock -> {
            if (level.clockManager() instanceof ServerClockManager clocks) {
                clocks.moveToTimeMarker(clock, ClockTimeMarkers.MIDNIGHT);
            }
        });
        level.updateSkyBrightness();
    }

    /**
     * Puts the player to sleep in the wagon. Returns false, with the reason in lastRefusal,
     * when the sleep is refused.
     */
    public static boolean trySleep(ServerPlayer player, CartEntity cart) {
        if (cart.type().beds() < 1) { lastRefusal = "no beds"; return false; }
        if (!(player.level() instanceof ServerLevel level)) { lastRefusal = "not server"; return false; }
        if (!cart.stationary()) {
            lastRefusal = "moving";
            player.sendSystemMessage(Component.translatable("murimcraft.cart.sleep_moving"), true);
            return false;
        }
        BlockPos foot = cart.blockPosition();
        BedRule rule = level.environmentAttributes().getValue(EnvironmentAttributes.BED_RULE, foot);
        // The cart is refused only when the bed rule allows neither sleeping nor setting spawn.
        if (!rule.canSleep(level) && !rule.canSetSpawn(level)) {
            lastRefusal = "dimension";
            player.sendSystemMessage(Component.translatable("murimcraft.cart.sleep_dimension"), true);
            return false;
        }
        if (!level.isDarkOutside()) {
            lastRefusal = "not dark";
            player.sendSystemMessage(Component.translatable("murimcraft.cart.sleep_no"), true);
            return false;
        }
        // Checked before starting the sleep, so nearby monsters refuse it whatever sleep handling is installed.
        Player.BedSleepingProblem early = problem(player, level, cart.position());
        if (early != null) {
            lastRefusal = "problem " + early;
            Component message = early.message();
            player.sendSystemMessage(message != null ? message : Component.translatable("murimcraft.cart.sleep_no"), true);
            return false;
        }

        // Kept so a failed sleep can put the respawn point back.
        ServerPlayer.RespawnConfig previous = player.getRespawnConfig();

        // Recorded before the sleep starts, so onCanSleep, fired during it, can judge the spot by
        // the cart's position.
        OPEN.put(player.getUUID(), new Sleep(cart.getUUID(), cart.getX(), cart.getY(), cart.getZ()));
        var result = startSleep(player, level, foot);
        // Both a refusal and a sleep that never took hold count as failure; the open entry and the
        // respawn point are both undone.
        if (result.left().isPresent() || !player.isSleeping()) {
            lastRefusal = "bed " + result.left().orElse(null) + " sleeping=" + player.isSleeping();
            OPEN.remove(player.getUUID());
            CartSpawn.restoreSpawn(player, previous);
            player.sendSystemMessage(Component.translatable("murimcraft.cart.sleep_no"), true);
            return false;
        }
        // Lay the sleeper on the cart's bed.
        player.setPos(cart.bedX(), cart.bedY(), cart.bedZ());
        player.setYRot(cart.getYRot());
        if (player.connection != null) {
            player.connection.teleport(cart.bedX(), cart.bedY(), cart.bedZ(), cart.getYRot(), 0f);
        }
        player.setYBodyRot(cart.sleeperBodyYaw());
        player.setYHeadRot(cart.getYRot());
        CartSpawn.remember(player, cart, previous);
        return true;
    }

    private static Either<Player.BedSleepingProblem, Unit> startSleep(ServerPlayer player, ServerLevel level, BlockPos foot) {
        BlockState state = level.getBlockState(foot);
        // A real bed under the cart takes the vanilla path; otherwise the bed sleep's steps are run here.
        if (state.getBlock() instanceof AbstractBedBlock bed) {
            return player.startSleepInBed(bed, state, bed.getBedRule(level, foot), foot);
        }
        var permit = EventHooks.canPlayerStartSleeping(player, foot, Either.right(Unit.INSTANCE));
        // A listener's refusal is returned before any sleep state is touched.
        if (permit.left().isPresent()) return permit;

        SleepCompat.startSleeping(player, foot);
        player.resetStat(Stats.CUSTOM.get(Stats.TIME_SINCE_REST));
        ((SleepCounter) player).murimcraft$resetSleepCounter();
        player.awardStat(Stats.SLEEP_IN_BED);
        CriteriaTriggers.SLEPT_IN_BED.trigger(player);
        if (!level.canSleepThroughNights()) player.sendOverlayMessage(Component.translatable("sleep.not_possible"));
        level.updateSleepingPlayerList();
        // On success permit still holds the right-hand Unit, so the caller sees no problem.
        return permit;
    }

    /**
     * Why sleeping at this spot is refused, or null if it is allowed: the bed rule at the spot,
     * darkness, and monsters close by.
     */
    private static Player.@Nullable BedSleepingProblem problem(ServerPlayer player, ServerLevel level, Vec3 at) {
        BlockPos foot = BlockPos.containing(at);
        BedRule rule = level.environmentAttributes().getValue(EnvironmentAttributes.BED_RULE, foot);
        // A refused spot or daylight reports the bed rule's own problem.
        if (!rule.canSleep(level) || !level.isDarkOutside()) return rule.asProblem();
        if (!player.isCreative()) {
            // Creative players skip the monster check. The box is 8 either way horizontally and 5
            // vertically.
            AABB safe = new AABB(at.x - 8, at.y - 5, at.z - 8, at.x + 8, at.y + 5, at.z + 8);
            if (!level.getEntitiesOfClass(Monster.class, safe, m -> m.isPreventingPlayerRest(level, player)).isEmpty()) {
                return Player.BedSleepingProblem.NOT_SAFE;
            }
        }
        return null;
    }

    /** Judges a wagon sleep by where the cart stood, not by a bed block. */
    private static void onCanSleep(CanPlayerSleepEvent event) {
        Sleep sleep = OPEN.get(event.getEntity().getUUID());
        if (sleep == null || !(event.getLevel() instanceof ServerLevel level)) return;
        // A null problem here allows the sleep.
        event.setProblem(problem(event.getEntity(), level, new Vec3(sleep.x(), sleep.y(), sleep.z())));
    }

    private static void onContinue(CanContinueSleepingEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Sleep sleep = OPEN.get(player.getUUID());
        if (sleep == null) return;
        CartEntity cart = cart(player, sleep);
        // The sleep ends if the cart is gone, moved, far from the player, or it is no longer dark.
        if (cart == null || !cart.stationary() || cart.position().distanceToSqr(sleep.x(), sleep.y(), sleep.z()) > 0.25
                || player.distanceToSqr(cart) > 16.0 || !player.level().isDarkOutside()) {
            event.setContinueSleeping(false);
        } else if (event.getProblem() != Player.BedSleepingProblem.NOT_SAFE) {
            event.setContinueSleeping(true);
        }
    }

    /** Sets the waking player down beside the cart. */
    private static void onWake(PlayerWakeUpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The entry is removed on every wake, even when the cart is gone and the player stays
        // where it is.
        Sleep sleep = OPEN.remove(player.getUUID());
        if (sleep == null || !(player.level() instanceof ServerLevel level)) return;
        if (level.getEntity(sleep.cart()) instanceof CartEntity cart) {
            // The player is set 0.8 beside the cart along x, facing the cart's yaw.
            player.teleportTo(level, cart.getX() + 0.8, cart.getY(), cart.getZ(), Set.of(), cart.getYRot(), 0f, true);
        }
    }

    /** True while this player is sleeping in a wagon. */
    public static boolean inWagon(ServerPlayer player) {
        return OPEN.containsKey(player.getUUID());
    }

    private static CartEntity cart(ServerPlayer player, Sleep sleep) {
        if (!(player.level() instanceof ServerLevel level)) return null;
        Entity e = level.getEntity(sleep.cart());
        // Returns null for a cart that is gone, dead or not a CartEntity, or when the player is
        // not on a server level.
        return e instanceof CartEntity cart && cart.isAlive() ? cart : null;
    }
}
