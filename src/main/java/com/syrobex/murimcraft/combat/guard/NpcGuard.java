package com.syrobex.murimcraft.combat.guard;

import com.syrobex.murimcraft.combat.style.Styles;
import com.syrobex.murimcraft.npc.NpcCombat;
import com.syrobex.murimcraft.npc.NpcTiers;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * What an NPC does with a guard.
 *
 * <p>On being struck by a hostile foe, a mob rolls against its sect's guard
 * bias and may raise its guard (the vanilla use-item pose). The raised guard
 * lowers after {@code npc.hold_ticks}, when the mob stops using the item, or
 * as soon as it strikes back.
 */
public final class NpcGuard {

    /**
     * Keeps a direct mob reference, so the tick below must drop entries once their mob is removed.
     */
    private record Held(Mob mob, long until) {}

    /** Guarding mobs to lower. Server thread only. */
    private static final List<Held> HELD = new ArrayList<>();

    private NpcGuard() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(NpcGuard::struck);
        NeoForge.EVENT_BUS.addListener(NpcGuard::strikes);
        // Skips the timing cost entirely when nothing is held, and runs once for each server
        // level.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            if (!HELD.isEmpty() && e.getLevel() instanceof ServerLevel level) {
                long t0 = TickTimings.open();
                tick(level);
                TickTimings.close(Section.OTHER, t0);
            }
        });
        // Clearing on stop keeps the static list from carrying mobs from one server into the next.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> HELD.clear());
    }

    /** True when the mob can raise a guard with its main-hand item now. */
    public static boolean canGuard(Mob mob) {
        // Tridents are excluded because their use pose is a throw charge, not a guard.
        ItemStack main = mob.getMainHandItem();
        return mob.isAlive()
                && !mob.isUsingItem()
                && GuardItems.guards(main)
                && !(main.getItem() instanceof TridentItem)
                && !Guard.disabled(mob);
    }

    /**
     * The per-hit judgement: raise the guard (return {@code true}) when the foe
     * is within reach and the roll lands below the sect's guard bias.
     */
    public static boolean consider(Mob mob, LivingEntity foe, float roll) {
        // The server check comes after canGuard, so it still has to guard the registry lookup and
        // the HELD list.
        if (!canGuard(mob) || !(mob.level() instanceof ServerLevel)) {
            return false;
        }
        GuardRules rules = GuardRules.of(mob.level().registryAccess());
        // Compares squared distances to avoid a square root; with the built-in reach of 5, that is
        // anything beyond 25.
        if (mob.distanceToSqr(foe) > rules.npc().reach() * rules.npc().reach()) {
            return false;
        }
        // With the neutral bias of 0.25, roughly one struck hit in four raises the guard.
        if (roll >= Styles.sectGuard(mob, rules).guardBias()) {
            return false;
        }

        raise(mob, rules.npc().holdTicks());
        return true;
    }

    /** Rolls with the mob's own random source. */
    public static boolean consider(Mob mob, LivingEntity foe) {
        return consider(mob, foe, mob.getRandom().nextFloat());
    }

    /**
     * Raises the guard for {@code ticks} using the vanilla use-item pose; the
     * guard is lowered again from the level tick.
     */
    public static void raise(Mob mob, int ticks) {
        // startUsingItem can decline, for example for an item with no use, so HELD is only touched
        // once the pose has actually begun.
        mob.startUsingItem(InteractionHand.MAIN_HAND);
        if (!mob.isUsingItem()) {
            return;
        }
        // Re-raising replaces the old entry, so each mob is held at most once and its timer
        // restarts.
        HELD.removeIf(h -> h.mob == mob);
        HELD.add(new Held(mob, mob.level().getGameTime() + ticks));
    }

    /** Lowers the guard if the mob is using a guarding item. */
    public static void lower(Mob mob) {
        // Only a guarding item is stopped, so a mob eating or drawing a bow is left alone.
        if (mob.isUsingItem() && GuardItems.guards(mob.getUseItem())) {
            mob.stopUsingItem();
        }
    }

    private static void tick(ServerLevel level) {
        long now = level.getGameTime();
        // Each level's tick handles only its own mobs; an entry for another level is dropped only
        // if that mob is removed, and otherwise waits for its own level.
        HELD.removeIf(h -> {
            if (h.mob.level() != level) {
                return h.mob.isRemoved();
            }
            if (h.mob.isRemoved() || !h.mob.isAlive()) {
                return true;
            }
            // Ends the hold at the deadline, or early if something else already stopped the use.
            if (now >= h.until || !h.mob.isUsingItem()) {
                lower(h.mob);
                return true;
            }
            return false;
        });
    }

    /** A direct, damaging blow from a hostile foe: the mob considers guarding. */
    private static void struck(LivingDamageEvent.Post e) {
        if (!(e.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel)) {
            return;
        }

        DamageSource s = e.getSource();
        // Only blows dealt directly by a living foe count, so projectiles and indirect damage
        // never trigger a guard.
        if (!(s.getEntity() instanceof LivingEntity foe) || s.getDirectEntity() != foe) {
            return;
        }

        // A fully absorbed hit does not prompt a guard.
        if (e.getInflictedDamage() <= 0f) {
            return;
        }

        // Only mobs with a standing guard, and only against hostile foes.
        if (!(NpcTiers.standing(mob) != null && NpcCombat.hostile(mob, foe))) {
            return;
        }

        consider(mob, foe);
    }

    /** Striking back drops the guard. */
    private static void strikes(LivingIncomingDamageEvent e) {
        // Runs when the mob's own direct hit lands, dropping its guard as it strikes.
        if (e.getSource().getEntity() instanceof Mob mob && e.getSource().getDirectEntity() == mob) {
            lower(mob);
        }
    }
}
