package com.syrobex.murimcraft.cultivation;

import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Operations on the dantian injury attachment: crippling and curing the
 * dantian, locking arts, and counting the cure pills.
 */
public final class Dantian {

    /** The three pills that together cure a crippled dantian. */
    public static final Identifier HEART = Identifier.fromNamespaceAndPath("murimcraft", "heart_protecting_pill");
    public static final Identifier GATHERING = Identifier.fromNamespaceAndPath("murimcraft", "qi_gathering_pill");
    public static final Identifier MERIDIAN = Identifier.fromNamespaceAndPath("murimcraft", "meridian_opening_pill");

    private Dantian() {
    }

    /** The injury state of `entity`. */
    public static DantianInjury get(LivingEntity entity) {
        return entity.getData(MurimAttachments.DANTIAN_INJURY);
    }

    /** Whether the dantian is crippled. */
    public static boolean crippled(LivingEntity entity) {
        return get(entity).crippled();
    }

    /** Whether arts are locked at `now`. */
    public static boolean locked(LivingEntity entity, long now) {
        return get(entity).locked(now);
    }

    /** Applies `change` to the state; writes only when it changed. */
    public static void update(LivingEntity entity, UnaryOperator<DantianInjury> change) {
        DantianInjury old = get(entity);
        DantianInjury next = change.apply(old);
        // Skipping equal writes avoids needless attachment updates and syncs.
        if (!next.equals(old)) entity.setData(MurimAttachments.DANTIAN_INJURY, next);
    }

    /** Cripples the dantian, resetting the pill count and emptying the player's qi. */
    public static void cripple(ServerPlayer player) {
        if (crippled(player)) return;
        DantianInjury now = get(player);
        // Keeps any running arts lock; cureDay -1 and pills 0 reset pill progress.
        update(player, d -> new DantianInjury(true, d.artsLockedUntil(), -1, 0));
        // Qi is zeroed on crippling even though stored reservoirs are untouched here.
        MurimAttachments.update(player, c -> c.withQi(0f));
        if (!now.crippled()) {
            player.sendSystemMessage(Component.translatable("murimcraft.dantian.crippled"), true);
        }
    }

    /** Restores a crippled dantian. */
    public static void cure(ServerPlayer player) {
        if (!crippled(player)) return;
        // Resets the pill state so a later crippling starts counting afresh.
        update(player, d -> new DantianInjury(false, d.artsLockedUntil(), -1, 0));
        player.sendSystemMessage(Component.translatable("murimcraft.dantian.whole"), true);
    }

    /** Locks arts until `until`; never shortens a running lock. */
    public static void lock(ServerPlayer player, long until) {
        // Max keeps a later existing expiry, e.g. lock at 500 then 300 stays 500.
        update(player, d -> new DantianInjury(d.crippled(),
                Math.max(d.artsLockedUntil(), until), d.cureDay(), d.pills()));
    }

    /** Clears the arts lock; no-op when not locked. */
    public static void unlock(ServerPlayer player) {
        // 0 means unlocked; the early return skips a redundant update.
        if (get(player).artsLockedUntil() == 0L) return;
        update(player, d -> new DantianInjury(d.crippled(), 0L, d.cureDay(), d.pills()));
    }

    /**
     * Notes a grade-3 cure pill taken by a crippled player. Once all three
     * are noted the dantian is cured and this returns true.
     */
    public static boolean notePill(ServerPlayer player, Identifier item, int grade) {
        if (!crippled(player) || grade != 3) return false;
        // One bit per pill; all three set gives 1+2+4 = 7, checked below.
        int bit = item.equals(HEART) ? 1
                : item.equals(GATHERING) ? 2
                : item.equals(MERIDIAN) ? 4 : 0;
        if (bit == 0) return false;
        // Day index from overworld time, 24000 ticks per day; e.g. 50000 gives day 2.
        int day = (int) (player.level().getOverworldClockTime() / 24000L);
        update(player, d -> d.note(day, bit));
        // Read back after note(), since note() decides how the day and bit combine.
        if (get(player).pills() == 7) {
            cure(player);
            return true;
        }
        player.sendSystemMessage(Component.translatable("murimcraft.dantian.stirs", get(player).counted()), true);
        return false;
    }

    /** Applies {@link DantianInjury#afterDeath(boolean)} to the state. */
    public static void onDeath(LivingEntity entity, boolean wiped) {
        update(entity, d -> d.afterDeath(wiped));
    }
}
