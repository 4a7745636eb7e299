package com.syrobex.murimcraft.village.city.life;

import com.syrobex.murimcraft.crime.BlackPath;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Cutpurses. A thief walks up to a nearby player, takes their taels or a stack from their
 * inventory, and flees. Hitting the thief gets the loot back.
 */
public final class Pickpockets {

    /** Absolute tick before this player is worth picking again. */
    public static final String COOLDOWN = "murimcraft.pickpocket_next";

    /** A thief's state: whom he robbed, what he carries, how long he flees, and whether he has made his try. */
    static final class Thief {
        /**
         * Null until a lift succeeds. giveBack and robbed compare against it.
         */
        UUID victim;
        final List<ItemStack> loot = new ArrayList<>();
        /**
         * This is an absolute game tick. giveBack sets it to 0 so fleeing ends.
         */
        long fleeUntil;
        boolean done;
    }

    /** Keyed by the mob's UUID. */
    private static final Map<UUID, Thief> THIEVES = new HashMap<>();

    private Pickpockets() {}

    /** A player hitting the thief who robbed them gets the loot back. */
    static void register() {
        // Any damage a player deals to a villager tries giveBack. giveBack does nothing unless
        // that player is the recorded victim and loot remains.
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent e) -> {
            if (e.getSource().getEntity() instanceof ServerPlayer p
                    && e.getEntity() instanceof SectVillager v) {
                giveBack(p, v, "murimcraft.city.pickpocket.returned");
            }
        });
    }

    /** Whether {@code e} is marked as a thief. */
    public static boolean isThief(Entity e) {
        return e != null && THIEVES.containsKey(e.getUUID());
    }

    /** Copies of what this thief carries, empty when there is none. */
    public static List<ItemStack> loot(UUID thief) {
        Thief t = THIEVES.get(thief);
        // Copies are returned, so callers cannot change the carried loot.
        return t == null ? List.of() : t.loot.stream().map(ItemStack::copy).toList();
    }

    /** Whether this thief robbed {@code player}. */
    public static boolean robbed(LivingEntity thief, ServerPlayer player) {
        Thief t = THIEVES.get(thief.getUUID());
        return t != null && player.getUUID().equals(t.victim);
    }

    /** Marks {@code mob} as a thief; {@link #tick} then picks his mark. */
    public static void mark(SectVillager mob) {
        // putIfAbsent keeps the existing state, so marking a thief again does not reset his try or
        // his loot.
        THIEVES.putIfAbsent(mob.getUUID(), new Thief());
    }

    /** Drops a thief's state. */
    public static void forget(UUID body) {
        THIEVES.remove(body);
    }

    static void clear() {
        THIEVES.clear();
    }

    /**
     * The lift. Takes up to the configured number of taels from the hotbar and main inventory;
     * only when no coin is there does it take from one random main-inventory stack. The selected
     * slot is never touched.
     */
    public static boolean steal(ServerPlayer player, SectVillager thief) {
        com.syrobex.murimcraft.village.city.life.LifeRules.Pickpocket r =
                com.syrobex.murimcraft.village.city.life.LifeRules.get().pickpocket();
        // Direct callers get a thief state even without mark.
        Thief t = THIEVES.computeIfAbsent(thief.getUUID(), k -> new Thief());
        Inventory inv = player.getInventory();
        int selected = inv.getSelectedSlot();
        List<ItemStack> took = new ArrayList<>();

        int taels = r.maxTaels();
        // Slots 0 to 35 are the hotbar and main inventory. Armour and offhand are never searched.
        for (int i = 0; i < 36 && taels > 0; i++) {
            if (i == selected || !inv.getItem(i).is(MurimItems.TAEL.get())) {
                continue;
            }
            // removeItem takes at most taels. The count actually taken is then subtracted from
            // what is still wanted.
            ItemStack s = inv.removeItem(i, taels);
            taels -= s.getCount();
            took.add(s);
        }
        if (took.isEmpty()) {
            // No coin: take from one random non-empty main-inventory stack.
            List<Integer> full = new ArrayList<>();
            // The item fallback starts at slot 9, so it skips the hotbar, and with it the selected
            // slot.
            for (int i = 9; i < 36; i++) {
                if (!inv.getItem(i).isEmpty()) {
                    full.add(i);
                }
            }
            if (!full.isEmpty()) {
                // This takes at most maxItems from the chosen stack, and can take fewer if the
                // stack is smaller.
                took.add(inv.removeItem(full.get(thief.getRandom().nextInt(full.size())), r.maxItems()));
            }
        }

        // The thief gets one try, whether or not it took anything.
        t.done = true;
        if (took.isEmpty()) {
            return false;
        }

        t.victim = player.getUUID();
        t.loot.addAll(took);
        t.fleeUntil = player.level().getGameTime() + r.fleeTicks();
        // Glowing marks the thief for the victim. giveBack removes it, but Speed is left to run
        // out.
        thief.addEffect(new MobEffectInstance(MobEffects.GLOWING, r.glowTicks(), 0));
        thief.addEffect(new MobEffectInstance(MobEffects.SPEED, r.fleeTicks(), 1));
        player.sendSystemMessage(Component.translatable("murimcraft.city.pickpocket.robbed"), true);
        return true;
    }

    /**
     * Returns the loot to its victim and tells them {@code line}. Does nothing unless the thief
     * carries loot taken from {@code player}.
     */
    public static boolean giveBack(ServerPlayer player, SectVillager thief, String line) {
        Thief t = THIEVES.get(thief.getUUID());
        // Only the victim can get the loot back. Hitting a thief with empty pockets does nothing.
        if (t == null || t.loot.isEmpty() || !player.getUUID().equals(t.victim)) {
            return false;
        }
        for (ItemStack s : t.loot) {
            player.getInventory().placeItemBackInInventory(s, Prediction.SERVER_ONLY);
        }
        t.loot.clear();
        t.fleeUntil = 0L;
        thief.removeEffect(MobEffects.GLOWING);
        player.sendSystemMessage(Component.translatable(line), true);
        return true;
    }

    /**
     * One tick of a thief. Without loot he seeks the nearest eligible player and tries his lift;
     * with loot he runs from the victim. Returns false once he has got away with it.
     */
    static boolean tick(SectVillager thief, List<ServerPlayer> players, long now) {
        Thief t = THIEVES.get(thief.getUUID());
        // A thief with a target is left to combat, and tick keeps him registered.
        if (t == null || thief.getTarget() != null) {
            return true;
        }
        com.syrobex.murimcraft.village.city.life.LifeRules.Pickpocket r =
                com.syrobex.murimcraft.village.city.life.LifeRules.get().pickpocket();

        if (!t.loot.isEmpty()) {
            ServerPlayer victim = null;
            for (ServerPlayer p : players) {
                if (p.getUUID().equals(t.victim)) {
                    victim = p;
                }
            }
            // A victim who is absent from the list counts as infinitely far away, so the thief
            // gets away once fleeing ends.
            double d = victim == null ? Double.MAX_VALUE : victim.distanceTo(thief);
            if (now >= t.fleeUntil) {
                // He gets away only when fleeing is over and the victim is more than 8 blocks off.
                if (d > 8.0) {
                    if (victim != null) {
                        victim.sendSystemMessage(Component.translatable("murimcraft.city.pickpocket.got_away"), true);
                    }
                    return false;
                }
                // Victim still close: keep fleeing a while longer.
                t.fleeUntil = now + r.fleeTicks() / 2;
            }
            if (victim != null) {
                double dx = thief.getX() - victim.getX();
                double dz = thief.getZ() - victim.getZ();
                // The 0.1 floor avoids dividing by zero when thief and victim share a spot. The
                // thief aims 12 blocks straight away from the victim.
                double l = Math.max(0.1, Math.hypot(dx, dz));
                thief.getNavigation().moveTo(thief.getX() + dx / l * 12.0, thief.getY(), thief.getZ() + dz / l * 12.0, 0.8);
            }
            return true;
        }

        // A thief whose try is spent and who has no loot idles, but is not dropped.
        if (t.done) {
            return true;
        }
        ServerPlayer mark = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer p : players) {
            GameType mode = p.gameMode.getGameModeForPlayer();
            if (mode == GameType.CREATIVE || mode == GameType.SPECTATOR
                    || p.getPersistentData().getLongOr(COOLDOWN, 0L) > now) {
                continue;
            }
            // Players ranked on the black path are left alone.
            if (BlackPath.rank(p) > 0) {
                continue;
            }
            double d = p.distanceTo(thief);
            // Only players within 16 blocks are considered, and the nearest one is chosen.
            if (d < 16.0 && d < best) {
                best = d;
                mark = p;
            }
        }
        if (mark == null) {
            return true;
        }
        if (best > r.reach()) {
            thief.getNavigation().moveTo(mark, 0.6);
            return true;
        }
        // The cooldown is set before the roll, so a mark who felt the try is spared just as long
        // as one who was robbed.
        mark.getPersistentData().putLong(COOLDOWN, now + r.cooldownTicks());
        if (thief.getRandom().nextDouble() < r.chance()) {
            steal(mark, thief);
        } else {
            // A failed try is felt by the mark, and the thief does not try again.
            t.done = true;
            mark.sendSystemMessage(Component.translatable("murimcraft.city.pickpocket.felt"), true);
        }
        return true;
    }
}
