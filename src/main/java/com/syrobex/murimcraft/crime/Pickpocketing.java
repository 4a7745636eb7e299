package com.syrobex.murimcraft.crime;

import com.syrobex.murimcraft.cultivation.CirculationSense;
import com.syrobex.murimcraft.talk.Talk;
import com.syrobex.murimcraft.village.SectVillager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

/**
 * Pickpocketing villagers: a crouching player may try once a day per villager. Success yields taels and sometimes a
 * stolen trinket; being noticed or failing the roll is a crime.
 */
public final class Pickpocketing {
    /** Persistent-data key holding the day after the last attempt on this villager. */
    static final String TRIED = "murimcraft.pocket_tried";

    private Pickpocketing() {}

    public enum Outcome { LIFTED, EMPTY, CAUGHT, NOT_ALLOWED }

    /**
     * Whether an attempt is possible: a crouching, non-spectating player and a living villager that is neither a
     * warrior nor of the Black Path, not already tried today.
     */
    public static boolean offered(SectVillager npc, ServerPlayer p) {
        var gm = p.gameMode.getGameModeForPlayer();
        return Talk.crouched(p) && npc.isAlive() && !npc.isWarrior() && !BlackPath.ofThePath(npc)
                && gm != GameType.SPECTATOR && !triedToday(npc);
    }

    static boolean triedToday(SectVillager npc) {
        // Stores day + 1 so a villager never tried, whose value defaults to 0, cannot match day 0
        // by mistake.
        return npc.getPersistentData().getLongOr(TRIED, 0L)
                == npc.level().getGameTime() / 24000L + 1L;
    }

    /** Whether the player stands more than 100 degrees off the villager's facing. */
    public static boolean behind(SectVillager npc, ServerPlayer p) {
        double dx = p.getX() - npc.getX(), dz = p.getZ() - npc.getZ();
        // The constant converts radians to degrees; the minus 90 shifts atan2's angle into the
        // same frame as the entity yaw.
        float toPlayer = (float) (Mth.atan2(dz, dx) * 57.2957763671875) - 90.0F;
        // wrapDegrees folds the gap into -180..180, so a gap over 100 in either direction is
        // behind.
        return Math.abs(Mth.wrapDegrees(toPlayer - npc.getYRot())) > 100.0F;
    }

    /**
     * Attempts a pickpocket. {@code hand} is the roll against the rule's chance; rolling at or above it gets the
     * player caught.
     */
    public static Outcome attempt(ServerPlayer p, SectVillager npc, float hand) {
        if (!offered(npc, p) || !(p.level() instanceof ServerLevel level)) return Outcome.NOT_ALLOWED;
        long day = level.getGameTime() / 24000L;
        // The attempt is marked before the roll, so both being caught and succeeding use up the
        // day.
        npc.getPersistentData().putLong(TRIED, day + 1L);

        var rules = CrimeRules.get(level.registryAccess());
        var ppRules = rules.underworld().pickpocket();
        // Noticing is checked first; a noticing villager catches the player whatever the roll.
        if (CirculationSense.notices(npc, p) || hand >= ppRules.chance(behind(npc, p), BlackPath.rank(p))) {
            npc.getLookControl().setLookAt(p);
            Crimes.commit(p, npc.blockPosition(), "pickpocketing", 0, npc);
            return Outcome.CAUGHT;
        }

        RandomSource rand = npc.getRandom();
        int taels = Mth.nextInt(rand, ppRules.minTaels(),
                Math.max(ppRules.minTaels(), ppRules.maxTaels()));
        boolean item = rand.nextFloat() < ppRules.trinket();
        if (taels > 0) Fences.give(p, taels);
        if (item) {
            var trinket = TRINKETS[rand.nextInt(TRINKETS.length)];
            // A gold ingot comes singly; other trinkets come 1 to 3 at a time.
            int amount = trinket == Items.GOLD_INGOT ? 1 : 1 + rand.nextInt(3);
            ItemStack stack = new ItemStack(trinket, amount);
            // Marked as stolen from this villager, in the jurisdiction where it was taken.
            String land = Jurisdictions.at(level, npc.getBlockX(), npc.getBlockZ());
            stack.set(Crime.STOLEN.get(), new Stolen(land == null ? "" : land, "pocket:" + npc.getUUID(), day,
                    Stolen.placeAt(level, npc.getBlockX(), npc.getBlockZ())));
            Component name = stack.getHoverName();
            // add may only partly place the stack, leaving the rest in it; that remainder is
            // dropped at the player.
            if (!p.getInventory().add(stack)) {
                // Whatever did not fit in the inventory is dropped.
                if (!stack.isEmpty()) p.drop(stack, false, Prediction.PREDICTED);
            }
            p.sendSystemMessage(Component.translatable("murimcraft.underworld.pocket.lifted_more",
                    taels, name), true);
        } else if (taels > 0) {
            p.sendSystemMessage(Component.translatable("murimcraft.underworld.pocket.lifted", taels), true);
        }
        // EMPTY only when there were no taels and no trinket; a zero-tael result with a trinket is
        // still LIFTED.
        return taels <= 0 && !item ? Outcome.EMPTY : Outcome.LIFTED;
    }

    private static final Item[] TRINKETS = {Items.GOLD_NUGGET, Items.EMERALD, Items.AMETHYST_SHARD, Items.GOLD_INGOT};
}
