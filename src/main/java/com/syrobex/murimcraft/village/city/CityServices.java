/*
 * Gives city role villagers their trade offers and the services a player reaches by sneaking.
 * addOffers appends the tael trades and then the role's own offers, while sneak picks a service by
 * cityRole and answers through say, charges through take or takeNote, and pays out through give.
 * Per-player daily counters for rumours and gambling stakes live in the villager's persistent data
 * under one compound tied to an in-game day: usedToday reads them and markUsed writes them. The
 * value from place mixes the world seed with the villager's block column, so a stall's lots and
 * hints stay fixed while the villager stays in that column.
 */
package com.syrobex.murimcraft.village.city;

import com.syrobex.murimcraft.crime.Confiscation;
import com.syrobex.murimcraft.crime.Jurisdictions;
import com.syrobex.murimcraft.economy.TaelTrades;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.realm.quest.Rumours;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageWork;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/** Trades and services of a city's role villagers.
 *
 *  Trades are added to the offer list; services are reached by sneaking
 *  and talking:
 *  <ol>
 *   <li>innkeeper - a rumour, and a rumour note once a day;
 *   <li>beggar   - intelligence for a guild note or five emeralds;
 *   <li>auctioneer - the current lot;
 *   <li>gambler  - a three-emerald stake, five plays a day;
 *   <li>magistrate - the player's standing with the side served;
 *   <li>recruiter - a recruiting line;
 *   <li>priest, caravan - a line;
 *   <li>jailer - reclaiming confiscated goods.</ol> */
public final class CityServices {

    /** Rumour and intel hint keys. */
    private static final String[] HINTS = {
            "murimcraft.city.hint.tomb",
            "murimcraft.city.hint.outpost",
            "murimcraft.city.hint.camp",
            "murimcraft.city.hint.mine",
            "murimcraft.city.hint.herb"
    };

    /** Lots at the auctioneer's. */
    private static final String[] LOTS = {
            "jian", "dao", "spirit_elixir", "foundation_pill", "qi_restoring_pill"
    };

    /** Gambler's plays a player may make per in-game day. */
    public static final int STAKES_PER_DAY = 5;

    /**
     * Key of the compound holding a "day" long plus one "what:uuid" int counter per player and
     * service; every player's counters for this villager share it.
     */
    private static final String DAILY = "MurimCityDaily";

    private CityServices() { }

    // Marker papers.

    /** @return whether this stack is the city note [key] named. */
    public static boolean isNote(ItemStack stack, String key) {
        // A stack counts as a note only when its custom name equals the translatable component for
        // the key, which is exactly what note() sets; a stack with no custom name gives false.
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        return name != null && name.equals(Component.translatable(key));
    }

    // Trades.

    /** Adds the tael trades, then the role's own offers. */
    public static void addOffers(SectVillager villager, MerchantOffers offers) {
        // Tael trades go first, so the role's offers always follow them in the list.
        TaelTrades.addOffers(villager, offers);
        long place = place(villager);
        switch (villager.cityRole()) {
            case "innkeeper" -> offers.add(noteOffer(1, "murimcraft.city.paper.rumour", 8));
            case "beggar" -> offers.add(noteOffer(5, "murimcraft.city.paper.intel", 6));
            case "auctioneer" -> {
                // The cast keeps the low 32 bits of place and floorMod keeps the index in 0..4
                // even when they are negative. The stall sells three consecutive lots, wrapping:
                // start 3 gives foundation_pill at 18, qi_restoring_pill at 10 and jian at 12,
                // each one item for two uses.
                int start = Math.floorMod((int) place, LOTS.length);
                for (int i = 0; i < 3; i++) {
                    sell(offers, VillageWork.item(LOTS[Math.floorMod(start + i, LOTS.length)]),
                            price(LOTS[Math.floorMod(start + i, LOTS.length)]), 1, 2);
                }
            }
            case "gambler" -> {
                // No fixed price card; the wager is in the chat.
            }
            case "guild" -> {
                // Sixteen wheat buy two emeralds, twelve uses, plus a guild note that the beggar
                // accepts as payment.
                offers.add(new MerchantOffer(new ItemCost(Items.WHEAT, 16),
                        new ItemStack(Items.EMERALD, 2), 12, 3, 0.05F));
                offers.add(noteOffer(4, "murimcraft.city.paper.guild", 4));
            }
            case "magistrate" -> { }
            // The note's key follows whether the villager's sect is an alliance party, as does the
            // recruiter's spoken line.
            case "recruiter" -> offers.add(noteOffer(2,
                    MurimAlliance.party(villager.sect())
                            ? "murimcraft.city.paper.recruit.alliance"
                            : "murimcraft.city.paper.recruit", 8));
            case "alchemist" -> sell(offers, VillageWork.item("foundation_pill"), 18, 1, 2);
            case "caravan" -> offers.add(noteOffer(2, "murimcraft.city.paper.schedule", 8));
            case "priest", "jailer" -> { }
            default -> { }
        }
    }

    // The service a player reaches by sneaking. ///////////////////////////

    /** @return whether the role has a service. */
    public static boolean sneak(SectVillager villager, ServerPlayer player) {
        // Every role named below returns true after acting; only unknown roles return false, so
        // the caller can tell the role has no service.
        long place = place(villager);
        switch (villager.cityRole()) {
            case "innkeeper" -> {
                // Uses the low bits of place, while the beggar uses place >>> 8, so the two hints
                // for one place can differ.
                String hint = HINTS[Math.floorMod((int) place, HINTS.length)];
                say(player, villager, Component.translatable("murimcraft.city.rumour",
                        Component.translatable(hint)));
                // The rumour is spoken every time, but the note is given, counted and passed to
                // Rumours only on the player's first visit of the day and only when they are not
                // already holding one.
                if (usedToday(villager, player, "rumour") == 0
                        && !holding(player, "murimcraft.city.paper.rumour")) {
                    give(player, note("murimcraft.city.paper.rumour"));
                    markUsed(villager, player, "rumour");
                    Rumours.fromInnkeeper(player, villager);
                }
                return true;
            }
            case "beggar" -> {
                // Short-circuit order: one guild note is spent if any is held, and five emeralds
                // are taken only when none is.
                if (takeNote(player, "murimcraft.city.paper.guild")
                        || take(player, Items.EMERALD, 5)) {
                    String hint = HINTS[Math.floorMod((int) (place >>> 8), HINTS.length)];
                    say(player, villager, Component.translatable(
                            "murimcraft.city.intel", Component.translatable(hint)));
                    give(player, note("murimcraft.city.paper.intel"));
                } else {
                    say(player, villager, Component.translatable("murimcraft.city.intel.need"));
                }
                return true;
            }
            case "auctioneer" -> {
                String lot = LOTS[Math.floorMod((int) place, LOTS.length)];
                say(player, villager, Component.translatable("murimcraft.city.auction",
                        Component.translatable("item.murimcraft." + lot)));
                return true;
            }
            case "gambler" -> {
                // The limit is checked before payment, so a closed table costs nothing, and
                // markUsed runs only after the stake is taken, so a failed payment does not use up
                // a play.
                if (usedToday(villager, player, "stake") >= STAKES_PER_DAY) {
                    say(player, villager, Component.translatable("murimcraft.city.gamble.closed"));
                    return true;
                }
                if (!take(player, Items.EMERALD, 3)) {
                    say(player, villager, Component.translatable("murimcraft.city.gamble.need"));
                    return true;
                }
                markUsed(villager, player, "stake");
                // One in three loses the stake; the rest pay it back or double it.
                int roll = villager.getRandom().nextInt(3);
                // Roll 0 pays nothing, 1 returns the three staked, 2 pays six; the mean payout is
                // (0 + 3 + 6) / 3 = 3, equal to the stake.
                int pay = roll == 0 ? 0 : roll == 1 ? 3 : 6;
                if (pay > 0) {
                    give(player, new ItemStack(Items.EMERALD, pay));
                }
                say(player, villager, Component.translatable(
                        pay == 0 ? "murimcraft.city.gamble.lose" : "murimcraft.city.gamble.win",
                        pay));
                return true;
            }
            case "magistrate" -> {
                // The player's standing with the side the magistrate serves.
                boolean alliance = MurimAlliance.party(villager.sect());
                // Standing is read from the righteous track for an alliance magistrate and from
                // the demonic track otherwise.
                int standing = Factions.get(player)
                        .get(alliance ? Factions.RIGHTEOUS
                                : Factions.DEMONIC);
                say(player, villager, Component.translatable(
                        alliance ? "murimcraft.city.magistrate.alliance"
                                : "murimcraft.city.magistrate", standing));
                return true;
            }
            case "recruiter" -> {
                say(player, villager, Component.translatable(
                        MurimAlliance.party(villager.sect())
                                ? "murimcraft.city.recruit.alliance"
                                : "murimcraft.city.recruit"));
                return true;
            }
            case "priest" -> {
                say(player, villager, Component.translatable("murimcraft.city.priest"));
                return true;
            }
            case "caravan" -> {
                say(player, villager, Component.translatable("murimcraft.city.caravan"));
                return true;
            }
            case "jailer" -> {
                // Reclaims confiscated goods under the local law, falling back
                // to the villager's sect.
                String law = Jurisdictions.at(
                        player.level(), villager.getBlockX(), villager.getBlockZ());
                // With no jurisdiction at the villager's column, the sect id's path is used as the
                // law instead.
                if (law == null && villager.sect() != null) {
                    law = villager.sect().getPath();
                }
                // Goods are reclaimed only when a positive fee is owed under that law; otherwise
                // the jailer just speaks.
                if (law != null && Confiscation.fee(player, law) > 0) {
                    Confiscation.reclaim(player, law);
                } else {
                    say(player, villager, Component.translatable("murimcraft.city.jailer"));
                }
                return true;
            }
            default -> { return false; }
        }
    }

    // Daily limits, kept on the villager. /////////////////////////////////

    /** How many times [player] has used [what] ("rumour" or "stake")
     *  today, by in-game days. */
    public static int usedToday(SectVillager villager, Player player, String what) {
        CompoundTag daily = villager.getPersistentData().getCompoundOrEmpty(DAILY);
        // A stored day other than today, or a missing one, read as Long.MIN_VALUE, counts as zero
        // uses; the stale counters are left in place until the next markUsed.
        if (daily.getLongOr("day", Long.MIN_VALUE) != today(villager)) {
            return 0;
        }
        return daily.getIntOr(what + ":" + player.getStringUUID(), 0);
    }

    private static void markUsed(SectVillager villager, Player player, String what) {
        CompoundTag daily = villager.getPersistentData().getCompoundOrEmpty(DAILY);
        long day = today(villager);
        // A new day replaces the whole compound, dropping every player's counters from earlier
        // days at once.
        if (daily.getLongOr("day", Long.MIN_VALUE) != day) {
            daily = new CompoundTag();
            daily.putLong("day", day);
        }
        String key = what + ":" + player.getStringUUID();
        daily.putInt(key, daily.getIntOr(key, 0) + 1);
        // Writing the compound back stores the fresh tag when one was created above.
        villager.getPersistentData().put(DAILY, daily);
    }

    private static long today(SectVillager villager) {
        // Days are whole blocks of 24000 overworld ticks: clock time 50000 gives day 2.
        return Math.floorDiv(villager.level().getOverworldClockTime(), 24000L);
    }

    /** Deterministic per-place variety for a stall. */
    private static long place(SectVillager villager) {
        // Depends only on the seed and the block column, so moving the villager to another column
        // changes its lots and hints.
        return CityPlanner.mix(worldSeed(villager), villager.getBlockX(), villager.getBlockZ());
    }

    private static long worldSeed(SectVillager villager) {
        // Outside a server level the seed is taken as zero.
        return villager.level() instanceof ServerLevel s ? s.getSeed() : 0L;
    }

    // Goods.

    private static int price(String item) {
        return switch (item) {
            case "foundation_pill" -> 18;
            case "jian", "dao", "spirit_elixir" -> 12;
            default -> 10;
        };
    }

    private static void sell(MerchantOffers offers, Item item,
                             int price, int count, int uses) {
        // When the item lookup gives null or air, no offer is added, so the auctioneer may list
        // fewer than three lots.
        if (item == null || item == Items.AIR) {
            return;
        }
        // Result count, then maximum uses, five experience and a 0.05 price multiplier.
        offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, price),
                new ItemStack(item, count), uses, 5, 0.05F));
    }

    private static MerchantOffer noteOffer(int emeralds, String key, int uses) {
        return new MerchantOffer(new ItemCost(Items.EMERALD, emeralds), note(key), uses, 5, 0.05F);
    }

    /** A paper carrying a city note by its name component. */
    private static ItemStack note(String key) {
        ItemStack stack = new ItemStack(Items.PAPER);
        // The translatable name alone marks the paper; isNote, holding and takeNote all match on
        // it.
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable(key));
        return stack;
    }

    // Inventory helpers. //////////////////////////////////////////////////

    private static boolean holding(Player player, String key) {
        Inventory inv = player.getInventory();
        // Scans every slot up to the container size, not just the main inventory.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (isNote(inv.getItem(i), key)) {
                return true;
            }
        }
        return false;
    }

    private static boolean takeNote(Player player, String key) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (isNote(stack, key)) {
                // Only one item from the first matching stack is spent.
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    private static boolean take(Player player, Item item, int count) {
        Inventory inv = player.getInventory();
        // The total is checked first, so a player who is short loses nothing. Removal then runs in
        // slot order: taking five from slot 0 holding 2 and slot 5 holding 4 leaves slot 5 with 1.
        if (inv.countItem(item) < count) {
            return false;
        }
        int left = count;
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.is(item)) {
                int n = Math.min(left, stack.getCount());
                stack.shrink(n);
                left -= n;
            }
        }
        return left == 0;
    }

    private static void give(Player player, ItemStack stack) {
        // When the inventory add reports failure, the stack is dropped at the player instead of
        // being lost.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false,
                    Prediction.SERVER_ONLY);
        }
    }

    private static void say(ServerPlayer player, SectVillager villager, Component line) {
        // Every line is wrapped in the shared speech template with the villager's name, so players
        // see who spoke.
        player.sendSystemMessage(Component.translatable(
                "murimcraft.master.say", villager.getName(), line));
    }
}
