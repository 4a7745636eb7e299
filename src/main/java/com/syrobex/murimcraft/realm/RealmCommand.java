/*
 * Builds the /murim realm command tree and carries out each subcommand: realm status, armies,
 * peace, building, governance, vassals and the AI governor. Most handlers follow the same path.
 * They load the realm ledger through Realm.found, resolve a holding, army or faction from the
 * arguments, and check the caller's right to act through mayCommand, commanded, speaksFor or
 * authority. Only then do they call the realm and war helpers and report the result to the source.
 * Handlers return 1 on success and 0 on failure. Where a handler changes the ledger directly, it
 * calls setDirty afterwards.
 */
package com.syrobex.murimcraft.realm;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.realm.ai.RealmAi;
import com.syrobex.murimcraft.realm.ai.RealmAiRules;
import com.syrobex.murimcraft.realm.vassal.Vassal;
import com.syrobex.murimcraft.realm.vassal.VassalBook;
import com.syrobex.murimcraft.realm.vassal.VassalRules;
import com.syrobex.murimcraft.realm.vassal.Vassals;
import com.syrobex.murimcraft.war.FieldOfficers;
import com.syrobex.murimcraft.war.HierarchyCommanderGate;
import com.syrobex.murimcraft.war.UnitType;
import com.syrobex.murimcraft.war.WarCampaign;
import com.syrobex.murimcraft.war.WarEnd;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarState;
import com.syrobex.murimcraft.war.mass.Chain;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** /murim realm — status any realm; build queue for your own. */
public final class RealmCommand {
    /**
     * Holds only static handlers and suggestion providers, so nothing creates an instance.
     */
    private RealmCommand() {}

    /**
     * Optional trailing arguments reach the handlers as an empty string, which means "the holding
     * nearby" or "the caller's own realm". The general and officer handlers get a mode instead:
     * null means read, an empty string means hand the post to an NPC, and "player" means appoint
     * the player argument. The bare status form passes RealmFactions.CULT_ID outright.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // Each greedy-string argument (holding, holdings) is the last node on its branch, because
        // it takes the rest of the input, spaces included. The numeric ranges are enforced by
        // Brigadier before any handler runs: recruit count 1 to 10 000, garrison count 1 to 100
        // 000, cancel order 1 to 64 (one-based), vassal number from 1, and peace taels within plus
        // or minus 100 000 000.
        d.register(MurimPerms.root(d)
                .then(Commands.literal("realm")
                        .then(Commands.literal("status")
                                .executes(c -> status(c, RealmFactions.CULT_ID))
                                .then(Commands.argument("faction", StringArgumentType.word())
                                        .suggests(FACTIONS)
                                        .executes(c -> status(c, StringArgumentType.getString(c, "faction")))))
                        // Military — status, recruitment and orders for armies.
                        .then(Commands.literal("army")
                                .executes(c -> armyStatus(c, ""))
                                .then(Commands.literal("status")
                                        .executes(c -> armyStatus(c, ""))
                                        .then(Commands.argument("faction", StringArgumentType.word())
                                                .suggests(FACTIONS)
                                                .executes(c -> armyStatus(c,
                                                        StringArgumentType.getString(c, "faction")))))
                                .then(Commands.literal("recruit")
                                        .then(Commands.argument("type", StringArgumentType.word())
                                                .suggests(UNIT_TYPES)
                                                .then(Commands.argument("count", IntegerArgumentType.integer(1, 10_000))
                                                        .executes(c -> recruit(c, ""))
                                                        .then(Commands.argument("holding", StringArgumentType.greedyString())
                                                                .executes(c -> recruit(c,
                                                                        StringArgumentType.getString(c, "holding")))))))
                                .then(Commands.literal("disband")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .executes(c -> disband(c))))
                                .then(Commands.literal("move")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .then(Commands.argument("holding", StringArgumentType.greedyString())
                                                        .executes(c -> move(c)))))
                                .then(Commands.literal("stop")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .executes(c -> stop(c))))
                                .then(Commands.literal("garrison")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .executes(c -> garrison(c, 0))
                                                .then(Commands.argument("count",
                                                        IntegerArgumentType.integer(1, 100_000))
                                                        .executes(c -> garrison(c,
                                                                IntegerArgumentType.getInteger(c, "count"))))))
                                .then(Commands.literal("general")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .executes(c -> general(c, null))
                                                .then(Commands.literal("npc")
                                                        .executes(c -> general(c, "")))
                                                .then(Commands.argument("player",
                                                        EntityArgument.player())
                                                        .executes(c -> general(c, "player")))))
                                // Named officer posts within an army.
                                .then(Commands.literal("officer")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .executes(c -> officer(c, null))
                                                .then(Commands.argument("post", StringArgumentType.string())
                                                        .then(Commands.literal("npc")
                                                                .executes(c -> officer(c, "")))
                                                        .then(Commands.argument("player",
                                                                EntityArgument.player())
                                                                .executes(c -> officer(c, "player")))))))
                        // Diplomacy — only the realm's leader offers or accepts peace.
                        .then(Commands.literal("peace")
                                .then(Commands.literal("offer")
                                        .then(Commands.argument("taels",
                                                LongArgumentType.longArg(-100_000_000L, 100_000_000L))
                                                .executes(c -> offer(c, ""))
                                                .then(Commands.argument("holdings", StringArgumentType.greedyString())
                                                        .executes(c -> offer(c,
                                                                StringArgumentType.getString(c, "holdings"))))))
                                .then(Commands.literal("accept")
                                        .executes(c -> acceptPeace(c))))
                        .then(Commands.literal("build")
                                .then(Commands.argument("building", StringArgumentType.word())
                                        .suggests(BUILDINGS)
                                        .executes(c -> build(c, false, ""))
                                        .then(Commands.argument("holding", StringArgumentType.greedyString())
                                                .executes(c -> build(c, false,
                                                        StringArgumentType.getString(c, "holding"))))))
                        .then(Commands.literal("upgrade")
                                .then(Commands.argument("building", StringArgumentType.word())
                                        .suggests(BUILDINGS)
                                        .executes(c -> build(c, true, ""))
                                        .then(Commands.argument("holding", StringArgumentType.greedyString())
                                                .executes(c -> build(c, true,
                                                        StringArgumentType.getString(c, "holding"))))))
                        .then(Commands.literal("queue")
                                .executes(c -> queue(c, ""))
                                .then(Commands.argument("holding", StringArgumentType.greedyString())
                                        .executes(c -> queue(c, StringArgumentType.getString(c, "holding")))))
                        .then(Commands.literal("cancel")
                                .then(Commands.argument("order", IntegerArgumentType.integer(1, 64))
                                        .executes(c -> cancel(c, ""))
                                        .then(Commands.argument("holding", StringArgumentType.greedyString())
                                                .executes(c -> cancel(c,
                                                        StringArgumentType.getString(c, "holding"))))))
                        // Found an outpost where the player stands.
                        .then(Commands.literal("outpost")
                                .executes(c -> outpost(c)))
                        // Governance: claim or release the holding nearby, or a named one.
                        .then(Commands.literal("claim")
                                .executes(c -> govern(c, true, ""))
                                .then(Commands.argument("holding", StringArgumentType.greedyString())
                                        .executes(c -> govern(c, true,
                                                StringArgumentType.getString(c, "holding")))))
                        .then(Commands.literal("release")
                                .executes(c -> govern(c, false, ""))
                                .then(Commands.argument("holding", StringArgumentType.greedyString())
                                        .executes(c -> govern(c, false,
                                                StringArgumentType.getString(c, "holding")))))
                        .then(Commands.literal("vassals")
                                .executes(c -> vassals(c, ""))
                                .then(Commands.argument("faction", StringArgumentType.word())
                                        .suggests(FACTIONS)
                                        .executes(c -> vassals(c, StringArgumentType.getString(c, "faction")))))
                        .then(Commands.literal("vassal")
                                .then(Commands.literal("tax")
                                        .then(Commands.argument("n", IntegerArgumentType.integer(1, 100_000))
                                                .then(Commands.argument("rate", StringArgumentType.word())
                                                        .suggests(RATES)
                                                        .executes(RealmCommand::vassalTax)))))
                        .then(MurimPerms.admin("ai")
                                .then(MurimPerms.arg("faction", StringArgumentType.word())
                                        .suggests(FACTIONS)
                                        .then(MurimPerms.admin("status")
                                                .executes(c -> ai(c, "status")))
                                        .then(MurimPerms.admin("on")
                                                .executes(c -> ai(c, "on")))
                                        .then(MurimPerms.admin("off")
                                                .executes(c -> ai(c, "off")))
                                        .then(MurimPerms.admin("difficulty")
                                                .then(MurimPerms.arg("level", StringArgumentType.word())
                                                        .executes(c -> difficulty(c,
                                                                StringArgumentType.getString(c, "level")))))))));
    }

    /**
     * Suggests UnitType ids, the same form recruit resolves with UnitType.byId. Any other word
     * still parses here, and recruit then reports it as an unknown type.
     */
    private static final SuggestionProvider<CommandSourceStack> UNIT_TYPES =
            (c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                    java.util.Arrays.stream(UnitType.values()).map(UnitType::id), b);

    /** List a realm's vassal states; anyone may ask. */
    private static int vassals(CommandContext<CommandSourceStack> c, String name) {
        // A blank name resolves to the caller's realm, or to the cult realm for the console or a
        // player without a realm. So "No realm for" with an empty name only appears if that
        // fallback id is unknown to RealmFactions.
        String id = factionOf(c, name);
        if (RealmFactions.get(id).isEmpty()) {
            c.getSource().sendFailure(Component.literal("No realm for " + name));
            return 0;
        }
        MinecraftServer server = c.getSource().getServer();
        // The ledger passed to Vassals.summary is the same one returned by Realm.found for this
        // server. The listing's order gives the numbers that vassal tax takes.
        String text = Vassals.summary(server, Realm.found(server), id);
        c.getSource().sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    /** Set a vassal's rate of tribute. Only the overlord realm's leader sets
     *  rates. */
    private static int vassalTax(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().getServer();
        Realm.found(server);
        // The name is blank, so the faction is the caller's own realm. A leader can therefore only
        // set rates for their own vassals, and the console acts for the cult realm.
        String faction = factionOf(c, "");
        // speaksFor lets an admin through for any faction. Other callers must belong to this realm
        // and hold realm rank.
        if (!speaksFor(c.getSource(), faction)) {
            c.getSource().sendFailure(Component.literal("Only the realm's leader sets a vassal's tribute."));
            return 0;
        }
        VassalBook book = VassalBook.get(server);
        // The vassal number is one-based, as in the listing. The argument's minimum of 1 keeps n -
        // 1 from going negative, and the size check rejects numbers past the end. For example,
        // with three vassals, n = 3 picks index 2 and n = 4 fails; an empty list rejects every n.
        java.util.List<Vassal> list = book.of(faction);
        int n = IntegerArgumentType.getInteger(c, "n");
        if (n > list.size()) {
            c.getSource().sendFailure(Component.literal("The " + Realm.factionName(faction)
                    + " has no vassal #" + n + " (see /murim realm vassals)."));
            return 0;
        }
        String rateName = StringArgumentType.getString(c, "rate");
        // The rate name must match a serialized name exactly and with the same case, so "Heavy" is
        // refused even though "heavy" works.
        VassalRules.Rate rate = null;
        for (VassalRules.Rate r : VassalRules.Rate.values()) {
            if (r.getSerializedName().equals(rateName)) rate = r;
        }
        if (rate == null) {
            c.getSource().sendFailure(Component.literal("Unknown rate " + rateName
                    + "; choose light, normal or heavy."));
            return 0;
        }
        Vassal v = list.get(n - 1);
        // Vassals.setRate receives the book along with the vassal. The success message passes
        // true, so it is also broadcast to server operators.
        Vassals.setRate(book, v, rate);
        String done = v.name + " now pays " + rate.getSerializedName() + " tribute.";
        c.getSource().sendSuccess(() -> Component.literal(done), true);
        return 1;
    }

    /**
     * Suggestions come from the same serialized names that vassalTax compares against, so any
     * suggested word is accepted.
     */
    private static final com.mojang.brigadier.suggestion.SuggestionProvider<CommandSourceStack> RATES =
            (c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                    java.util.Arrays.stream(VassalRules.Rate.values())
                            .map(VassalRules.Rate::getSerializedName), b);

    /**
     * Names come from the shared Realm.rules(), while build checks the word against the holding's
     * faction rules. When a word is missing there, the UNKNOWN_BUILDING message lists the
     * faction's own building names.
     */
    private static final SuggestionProvider<CommandSourceStack> BUILDINGS =
            (c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                    Realm.rules().buildings().keySet(), b);

    /**
     * With a name, scans every holding for a case-insensitive match on the trimmed name, whatever
     * its faction. Without one, asks RealmGovernance.find for the holding around the player; a
     * console with no name gets null. On null the failure is already sent, so callers only need to
     * return 0.
     */
    private static Holding holdingArg(CommandContext<CommandSourceStack> c,
                                      RealmLedger ledger, String name) {
        ServerPlayer player = c.getSource().getPlayer();
        Holding h = null;
        if (!name.isBlank()) {
            for (Holding x : ledger.holdings()) {
                // The loop does not stop at a match, so if two holdings share a name, the later
                // one in ledger order wins.
                if (x.name.equalsIgnoreCase(name.trim())) h = x;
            }
        } else if (player != null) {
            h = RealmGovernance.find(ledger, player, "").orElse(null);
        }
        if (h == null) {
            c.getSource().sendFailure(Component.literal(name.isBlank()
                    ? "No holding nearby; name one." : "No holding named " + name));
        }
        return h;
    }

    /**
     * The upgrade flag picks RealmBuilds.upgrade or RealmBuilds.queue. Both run only after the
     * caller is shown to govern the holding, so no treasury spending happens on a refused request.
     */
    private static int build(CommandContext<CommandSourceStack> c, boolean upgrade, String name) {
        RealmLedger ledger = Realm.found(c.getSource().getServer());
        Holding h = holdingArg(c, ledger, name);
        if (h == null) return 0;
        if (!mayCommand(c.getSource(), h)) {
            c.getSource().sendFailure(Component.literal("You do not govern " + h.name + "."));
            return 0;
        }
        String building = StringArgumentType.getString(c, "building");
        RealmRules rules = RealmFactions.rules(h.faction());
        RealmBuilds.Result r = upgrade ? RealmBuilds.upgrade(ledger, rules, h, building)
                : RealmBuilds.queue(ledger, rules, h, building);
        if (r == RealmBuilds.Result.OK) {
            // On OK, the last order in the queue is reported as the one just placed. The days
            // figure sums daysLeft over the whole queue, so it is when this order finishes behind
            // the earlier ones. For example, orders with 3 and 5 days left give "ready in 8 days".
            Holding.Order o = h.queue().getLast();
            c.getSource().sendSuccess(() -> Component.literal(
                    h.name + " queued " + RealmBuilds.describe(o.building(), o.level())
                            + " for " + RealmEconomy.taels(o.paidMilli()) + " taels; ready in "
                            + h.queue().stream().mapToInt(Holding.Order::daysLeft).sum() + " days."), true);
            return 1;
        }
        // b is null for an unknown building; lowTierNeed handles that by answering "?".
        var b = rules.buildings().get(building);
        String why = switch (r) {
            case UNKNOWN_BUILDING -> "No such building: " + building + " (" + String.join(", ", rules.buildings().keySet()) + ").";
            case NO_SLOT -> h.name + " has no free building slot (" + rules.tier(h.tier).slots()
                    + " for a " + h.tier.getSerializedName() + ").";
            case QUEUE_FULL -> h.name + "'s build queue is full ("
                    + RealmBuilds.rules(h.faction()).maxOrders() + " orders).";
            case LOW_TIER -> "That level needs a holding of tier " + lowTierNeed(h, b) + " or greater; "
                    + h.name + " is a " + h.tier.getSerializedName() + ".";
            // The top level is fixed at 3 here, the same bound lowTierNeed walks up to.
            case MAX_LEVEL -> "Every " + building + " in " + h.name + " is at or queued for level "
                    + RealmBuilds.roman(3) + ".";
            case NOTHING_TO_UPGRADE -> h.name + " has no " + building + " to upgrade.";
            case NO_TAELS -> "The treasury cannot pay for it.";
            // Covers any result not listed above by printing its enum name.
            default -> "Cannot build: " + r;
        };
        c.getSource().sendFailure(Component.literal(why));
        return 0;
    }

    /**
     * Returns the minimum tier of the first level, from 1 to 3, that the holding's tier falls
     * below, comparing enum ordinals. HoldingTier order therefore counts as rank. For example, if
     * the holding's ordinal is 1 and levels 1 to 3 need ordinals 0, 1 and 3, level 3 is the first
     * too high, and the name of the tier with ordinal 3 is returned. It gives "?" for an unknown
     * building or when no level is too high.
     */
    private static String lowTierNeed(Holding h, RealmRules.Building b) {
        if (b == null) return "?";
        for (int level = 1; level <= 3; level++) {
            if (h.tier.ordinal() < b.minTier(level).ordinal()) return b.minTier(level).getSerializedName();
        }
        return "?";
    }

    /**
     * Read-only, with no governance check, so anyone may view any holding's queue.
     */
    private static int queue(CommandContext<CommandSourceStack> c, String name) {
        RealmLedger ledger = Realm.found(c.getSource().getServer());
        Holding h = holdingArg(c, ledger, name);
        if (h == null) return 0;
        String text = RealmBuilds.summary(h, RealmFactions.rules(h.faction()));
        c.getSource().sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    /**
     * The order number shown to players is one-based and is passed to RealmBuilds.cancel as n - 1.
     */
    private static int cancel(CommandContext<CommandSourceStack> c, String name) {
        RealmLedger ledger = Realm.found(c.getSource().getServer());
        Holding h = holdingArg(c, ledger, name);
        if (h == null) return 0;
        if (!mayCommand(c.getSource(), h)) {
            c.getSource().sendFailure(Component.literal("You do not govern " + h.name + "."));
            return 0;
        }
        int n = IntegerArgumentType.getInteger(c, "order");
        // A negative result means no such order. Zero or more is the refund, formatted through
        // RealmEconomy.taels like the paid amounts, so a zero refund still counts as success.
        long refund = RealmBuilds.cancel(ledger, RealmFactions.rules(h.faction()), h, n - 1);
        if (refund < 0) {
            c.getSource().sendFailure(Component.literal(h.name + " has no order " + n + "."));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.literal(h.name + ": order " + n
                + " cancelled, " + RealmEconomy.taels(refund) + " taels refunded."), true);
        return 1;
    }

    /** The faction a command speaks for: the one named, else the player's own realm. */
    private static String factionOf(CommandContext<CommandSourceStack> c, String name) {
        // A named faction goes through id, which maps the "cult" and "alliance" aliases and passes
        // any other word through unchanged as a raw faction id.
        if (!name.isBlank()) return id(name);
        ServerPlayer player = c.getSource().getPlayer();
        return player == null ? RealmFactions.CULT_ID
                : RealmGovernance.realmOf(player).orElse(RealmFactions.CULT_ID);
    }

    /** Whether a source may give orders for a holding: an admin, or a player of
     *  the holding's realm who rules it or holds at least its governance rank. */
    private static boolean mayCommand(net.minecraft.commands.CommandSourceStack source, Holding h) {
        // Checking admin first means an admin passes even when h is null. Everyone else needs to
        // be a player of the holding's realm and either be its ruler, matched by UUID, or hold at
        // least the governance rank the realm's rules set for the holding's tier.
        if (MurimPerms.ADMIN.test(source)) return true;
        ServerPlayer player = source.getPlayer();
        if (player == null || h == null) return false;
        if (!RealmGovernance.realmOf(player).map(f -> f.equals(h.faction())).orElse(false)) return false;
        return player.getUUID().equals(h.ruler)
                || RealmGovernance.atLeast(player, h.faction(),
                        RealmFactions.rules(h.faction()).governanceRank(h.tier));
    }

    /** Report a realm's armies; anyone may ask. */
    private static int armyStatus(CommandContext<CommandSourceStack> c, String name) {
        // Resolves the faction the same way vassals does: a named faction, else the caller's
        // realm, else the cult realm.
        String id = factionOf(c, name);
        if (RealmFactions.get(id).isEmpty()) {
            c.getSource().sendFailure(Component.literal("No realm for " + name));
            return 0;
        }
        String text = armySummary(Realm.found(c.getSource().getServer()), id);
        c.getSource().sendSuccess(() -> Component.literal(text), false);
        return 1;
    }

    /**
     * Builds a multi-line report with one line per army and a closing line of daily costs. The
     * header reads "1 army" or "N armies"; a realm with no armies gets a single line instead.
     */
    public static String armySummary(RealmLedger ledger, String faction) {
        RealmRules.Army rules = RealmFactions.rules(faction).army();
        List<RealmArmy> armies = RealmArmies.of(ledger, faction);
        if (armies.isEmpty()) return Realm.factionName(faction) + ": no standing army.";
        StringBuilder out = new StringBuilder(Realm.factionName(faction)).append(": ")
                .append(armies.size()).append(armies.size() == 1 ? " army" : " armies");
        // Upkeep and food are milli amounts summed over all armies and formatted once at the end.
        long taels = 0, food = 0;
        for (RealmArmy a : armies) {
            int[] men = a.men();
            taels += RealmArmies.upkeepMilli(men, rules);
            food += RealmArmies.foodMilli(men, rules);
            // An army whose position matches no holding key is reported as being in "the field".
            String at = ledger.holdingByKey(a.at()).map(h -> h.name).orElse("the field");
            // Gear and unpaid days are added only when positive. The march and supply suffix from
            // marching goes on the same line.
            out.append("\n  #").append(a.id).append(" at ").append(at).append(": ")
                    .append(a.size()).append(" men (").append(a.describe())
                    .append("), morale ").append(a.morale())
                    .append(", supply ").append(a.supply())
                    .append(a.gear() > 0 ? ", gear " + a.gear() : "")
                    .append(a.unpaidDays() > 0 ? ", unpaid " + a.unpaidDays() + " days" : "")
                    .append(marching(ledger, a, rules.march()));
        }
        return out.append("\n  Upkeep a day: ").append(RealmEconomy.taels(taels))
                .append(" taels, ").append(RealmEconomy.taels(food)).append(" rations.")
                .toString();
    }

    /** Describes an army's march order and its supply line. */
    static String marching(RealmLedger ledger, RealmArmy a, RealmRules.March m) {
        // Describes a march order in one of three states: not yet planned, halted, or under way
        // with the days left at the army's pace. Locale.ROOT keeps the decimal point a '.'
        // whatever the server's locale, so a value of 2.25 prints as "2.3" or "2.2" by Java's
        // rounding, never "2,2". The supply part then adds enemy land, being beyond the supply
        // line, or the road distance to the source.
        StringBuilder out = new StringBuilder();
        a.order().ifPresent(o -> {
            String to = RealmMarch.destName(ledger, o.dest());
            if (!o.planned()) {
                out.append(", planning a march to ").append(to);
            } else if (o.halted()) {
                out.append(", halted on the road to ").append(to);
            } else {
                out.append(", marching to ").append(to).append(", ")
                        .append(String.format(Locale.ROOT, "%.1f",
                                RealmMarch.daysLeft(o.legs(), o.progress(), RealmMarch.pace(a.men(), m))))
                        .append(" days left");
            }
        });
        RealmMarch.Supply s = RealmMarch.supply(ledger, a, m);
        if (s.enemyLand()) out.append(", in enemy land");
        // An army within reach at road distance 0 gets no supply text at all. A positive distance
        // is rounded to whole blocks.
        if (!s.inReach()) out.append(", beyond the supply line");
        else if (s.road() > 0) out.append(", supplied from ").append(s.source())
                .append(" (").append(Math.round(s.road())).append(" blocks by road)");
        return out.toString();
    }

    /** The army a dispatch command names — provided the source may command it:
     *  an admin, a player of rank in the army's realm, or one who may command
     *  the army's home holding. */
    private static RealmArmy commanded(CommandContext<CommandSourceStack> c, RealmLedger ledger) {
        // Stripping '#' lets players type the id as shown in the army summary ("#12") or bare
        // ("12").
        String id = StringArgumentType.getString(c, "id").replace("#", "");
        RealmArmy army = ledger.army(id).orElse(null);
        if (army == null) {
            c.getSource().sendFailure(Component.literal("No army #" + id));
            return null;
        }
        Holding home = ledger.holdingByKey(army.home).orElse(null);
        // Because && binds tighter than ||, this reads as: admin, or a player who is in the army's
        // realm and holds realm rank.
        boolean realmRank = MurimPerms.ADMIN.test(c.getSource())
                || c.getSource().getPlayer() != null
                && RealmGovernance.realmOf(c.getSource().getPlayer())
                        .map(f -> f.equals(army.faction)).orElse(false)
                && RealmGovernance.holdsRealmRank(c.getSource().getPlayer());
        // Without realm rank, the caller must be able to command the army's home holding. That
        // holding must still exist and still belong to the army's faction. If another realm has
        // taken the home, only admins and players of realm rank can give the army orders.
        if (!realmRank
                && (home == null || !home.faction().equals(army.faction) || !mayCommand(c.getSource(), home))) {
            c.getSource().sendFailure(Component.literal("You do not command army #" + id + "."));
            return null;
        }
        return army;
    }

    /**
     * Returns the first active war in WarLedger order where the faction is attacker or defender,
     * comparing ids by their string form. Returns null when the faction is at peace.
     */
    private static WarState.War warOf(CommandContext<CommandSourceStack> c, String faction) {
        for (WarState.War war : WarLedger.get(c.getSource().getServer()).state().wars()) {
            if (war.end() == WarEnd.ACTIVE && (war.attacker().toString().equals(faction)
                    || war.defender().toString().equals(faction))) return war;
        }
        return null;
    }

    /** Whether the source speaks for a realm: an admin, or a player of that
     *  realm who holds realm rank. */
    private static boolean speaksFor(net.minecraft.commands.CommandSourceStack source, String faction) {
        // The realm-rank test here is the same as in commanded and general, but applied to a
        // faction rather than an army.
        if (MurimPerms.ADMIN.test(source)) return true;
        ServerPlayer player = source.getPlayer();
        return player != null
                && RealmGovernance.realmOf(player).map(f -> f.equals(faction)).orElse(false)
                && RealmGovernance.holdsRealmRank(player);
    }

    /** Offer white peace through /murim realm peace offer <taels> [holdings…].
     *  Positive taels are paid by the other side, negative by the proposer;
     *  the named holdings, comma-separated, pass from their realm to the other. */
    private static int offer(CommandContext<CommandSourceStack> c, String holdings) {
        MinecraftServer server = c.getSource().getServer();
        RealmLedger ledger = Realm.found(server);
        // The blank name makes the offer speak for the caller's own realm. The console acts for
        // the cult realm.
        String faction = factionOf(c, "");
        if (!speaksFor(c.getSource(), faction)) {
            c.getSource().sendFailure(Component.literal("Only the realm's leader speaks for peace."));
            return 0;
        }
        WarState.War war = warOf(c, faction);
        if (war == null) {
            c.getSource().sendFailure(Component.literal("The " + Realm.factionName(faction) + " fights no war."));
            return 0;
        }
        // Resolve each named holding by key, else by name.
        List<String> keys = new ArrayList<>();
        // Splitting on commas and skipping blank parts means an empty holdings argument yields no
        // keys. For example, "Red Gate, , Blue Ford" gives two names.
        for (String part : holdings.split(",")) {
            String name = part.trim();
            if (name.isEmpty()) continue;
            // The part is tried first as a holding key. Only if that fails does the loop take the
            // first holding whose name matches, ignoring case; the h == null guard stops later
            // matches from replacing it.
            Holding h = ledger.holdingByKey(name).orElse(null);
            for (Holding x : ledger.holdings()) {
                if (h == null && x.name.equalsIgnoreCase(name)) h = x;
            }
            // A single unresolved name aborts the whole offer before anything is proposed.
            if (h == null) {
                c.getSource().sendFailure(Component.literal("No holding named " + name));
                return 0;
            }
            keys.add(h.id.key());
        }
        PeaceOffers.Extras extras = new PeaceOffers.Extras(LongArgumentType.getLong(c, "taels"), keys);
        // An empty refusal string means PeaceOffers accepts the terms. Any other text is the
        // reason given to the player.
        String why = PeaceOffers.refusal(ledger, war, faction, extras);
        if (!why.isEmpty()) {
            c.getSource().sendFailure(Component.literal(why));
            return 0;
        }
        // The offer's lifetime in minutes comes from the AI rules of the war's defender, whichever
        // side proposes.
        var rules = RealmAi.rules(ledger, war.defender().toString());
        // The offer is stored in the ledger's peace offers as white peace plus the extras, stamped
        // with the current server minute.
        PeaceOffers.propose(ledger.peaceOffers(), war.id(), faction, WarState.Term.WHITE, extras,
                PeaceOffers.minute(server), rules.peace().offerMinutes());
        // The offer lives in the ledger, so the ledger is marked dirty to have it saved.
        ledger.setDirty();
        c.getSource().sendSuccess(() -> Component.literal("Peace offered in " + war.id() + ": "
                + describe(ledger, war, faction, extras) + "."), true);
        return 1;
    }

    /**
     * A positive tael amount is paid by the side opposite the proposer, and a negative one by the
     * proposer; the absolute value is printed. For example, if the cult proposes -500, the text
     * reads "the <cult name> pays 500 taels". Each holding passes to the side opposite its current
     * owner. Keys that no longer match a holding are skipped silently.
     */
    static String describe(RealmLedger ledger, WarState.War war, String from, PeaceOffers.Extras e) {
        StringBuilder out = new StringBuilder("white peace");
        if (e.taels() != 0) {
            String payer = e.taels() > 0 ? PeaceOffers.other(war, from) : from;
            out.append("; the ").append(Realm.factionName(payer)).append(" pays ")
                    .append(Math.abs(e.taels())).append(" taels");
        }
        for (String key : e.holdings()) {
            ledger.holdingByKey(key).ifPresent(h -> out.append("; ").append(h.name)
                    .append(" passes to the ")
                    .append(Realm.factionName(PeaceOffers.other(war, h.faction()))));
        }
        return out.toString();
    }

    private static int acceptPeace(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().getServer();
        RealmLedger ledger = Realm.found(server);
        String faction = factionOf(c, "");
        if (!speaksFor(c.getSource(), faction)) {
            c.getSource().sendFailure(Component.literal("Only the realm's leader speaks for peace."));
            return 0;
        }
        WarState.War war = warOf(c, faction);
        // With no active war there can be no offer. Otherwise PeaceOffers.to looks up an offer
        // addressed to this faction in this war as of the current server minute.
        java.util.Optional<PeaceOffers.Offer> offer = war == null ? java.util.Optional.empty()
                : PeaceOffers.to(ledger.peaceOffers(), war.id(), faction, PeaceOffers.minute(server));
        if (offer.isEmpty()) {
            c.getSource().sendFailure(Component.literal("No peace offer waits for the "
                    + Realm.factionName(faction) + "."));
            return 0;
        }
        // PeaceOffers.accept returns both the success flag and the text, used for either outcome.
        var out = PeaceOffers.accept(server, offer.get());
        if (!out.ok()) {
            c.getSource().sendFailure(Component.literal(out.message()));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.literal("Peace: " + out.message()), true);
        return 1;
    }

    /**
     * Checks run in a fixed order: the caller's right to command the army, then the destination,
     * then the standing war order through authority. Nothing is ordered unless all three pass.
     */
    private static int move(CommandContext<CommandSourceStack> c) {
        RealmLedger ledger = Realm.found(c.getSource().getServer());
        RealmArmy army = commanded(c, ledger);
        if (army == null) return 0;
        String name = StringArgumentType.getString(c, "holding").trim();
        Holding dest = null;
        // The destination is matched by name only, ignoring case. When names repeat, the later
        // holding in ledger order wins, and a holding of any faction can be chosen.
        for (Holding h : ledger.holdings()) {
            if (h.name.equalsIgnoreCase(name)) dest = h;
        }
        if (dest == null) {
            c.getSource().sendFailure(Component.literal("No holding named " + name));
            return 0;
        }
        if (!authority(c, army, false)) return 0;
        // A false return from RealmMarch.order is reported as the army already standing in the
        // destination.
        if (!RealmMarch.order(c.getSource().getServer(), army, dest)) {
            c.getSource().sendFailure(Component.literal("Army #" + army.id
                    + " already stands in " + dest.name + "."));
            return 0;
        }
        // Java lambdas need an effectively final variable, and dest is reassigned in the loop, so
        // it is copied first.
        Holding to = dest;
        c.getSource().sendSuccess(() -> Component.literal("Army #" + army.id
                + " is ordered to " + to.name + "; the road is being planned."), true);
        return 1;
    }

    private static int stop(CommandContext<CommandSourceStack> c) {
        RealmLedger ledger = Realm.found(c.getSource().getServer());
        RealmArmy army = commanded(c, ledger);
        if (army == null) return 0;
        // An army with no order is refused before the war-order check, so authority is consulted
        // only for real halts.
        if (army.order().isEmpty()) {
            c.getSource().sendFailure(Component.literal("Army #" + army.id + " is not marching."));
            return 0;
        }
        // A halt is an order too; a standing order may countermand it.
        if (!authority(c, army, true)) return 0;
        // The second check reports a false return from RealmMarch.stop with the same message as
        // the first.
        if (!RealmMarch.stop(ledger, army)) {
            c.getSource().sendFailure(Component.literal("Army #" + army.id + " is not marching."));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.literal("Army #" + army.id
                + " halts at " + army.x() + ", " + army.z() + "."), true);
        return 1;
    }

    /** Whether the source's order on this army stands against the standing war
     *  order, judged by the issuer's name and hierarchy rank; the console counts
     *  as the highest rank. Reports the countermand otherwise. */
    private static boolean authority(CommandContext<CommandSourceStack> c, RealmArmy army, boolean hold) {
        // The console has no player, so its text name stands in as the issuer. Its rank is
        // Ladder.values().length, one more than the highest ordinal: with five rungs the console's
        // rank is 5. A non-empty string from realmOrder is the standing order that overrides this
        // one; it fills the countermand message, with "stop" or "move" chosen by the hold flag.
        ServerPlayer player = c.getSource().getPlayer();
        String issuer = player == null ? c.getSource().getTextName() : player.getGameProfile().name();
        int rank = player == null ? HierarchyCommanderGate.Ladder.values().length : WarCampaign.rankOf(player);
        String held = WarCampaign.realmOrder(c.getSource().getServer(),
                army.id, issuer, rank, hold);
        if (held.isEmpty()) return true;
        c.getSource().sendFailure(Component.translatable(
                "murimcraft.war.order.countermanded", hold ? "stop" : "move", held));
        return false;
    }

    /** {@code null} → read who leads the army; {@code ""} → fall back to the NPC
     *  general; anything else → appoint that player. Only an admin or a player
     *  of rank in the army's realm appoints. */
    private static int general(CommandContext<CommandSourceStack> c, String mode) {
        // Does not go through commanded, so looking up the general needs no rights. Only
        // appointing checks the caller.
        RealmLedger ledger = Realm.found(c.getSource().getServer());
        String id = StringArgumentType.getString(c, "id").replace("#", "");
        RealmArmy army = ledger.army(id).orElse(null);
        if (army == null) {
            c.getSource().sendFailure(Component.literal("No army #" + id));
            return 0;
        }
        if (mode == null) {
            // Anyone may ask who leads it.
            String who = army.general().map(u -> {
                // A general who is offline has no player object and is shown by UUID.
                ServerPlayer p = c.getSource().getServer().getPlayerList().getPlayer(u);
                return p == null ? u.toString() : p.getGameProfile().name();
            }).orElse("an NPC general");
            c.getSource().sendSuccess(
                    () -> Component.translatable("murimcraft.realm.army.general.is", army.id, who), false);
            return 1;
        }
        ServerPlayer src = c.getSource().getPlayer();
        // By && precedence, this reads as: admin, or a player of the army's realm who holds realm
        // rank. Holding rank over the army's home is not enough here.
        boolean ruler = MurimPerms.ADMIN.test(c.getSource())
                || src != null
                && RealmGovernance.realmOf(src).map(f -> f.equals(army.faction)).orElse(false)
                && RealmGovernance.holdsRealmRank(src);
        if (!ruler) {
            c.getSource().sendFailure(
                    Component.translatable("murimcraft.realm.army.general.not_ruler", army.id));
            return 0;
        }
        if (mode.isEmpty()) {
            // Appointing null hands command back to the NPC general.
            army.appoint(null);
            ledger.setDirty();
            c.getSource().sendSuccess(
                    () -> Component.translatable("murimcraft.realm.army.general.npc", army.id), true);
            return 1;
        }
        ServerPlayer target;
        try {
            // EntityArgument.getPlayer throws CommandSyntaxException when the selector finds no
            // single player. Its message is passed back to the caller instead of failing the
            // command.
            target = EntityArgument.getPlayer(c, "player");
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            c.getSource().sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
        // The general must belong to the army's realm.
        if (!RealmGovernance.realmOf(target).map(f -> f.equals(army.faction)).orElse(false)) {
            c.getSource().sendFailure(
                    Component.translatable("murimcraft.realm.army.general.not_member", target.getGameProfile().name()));
            return 0;
        }
        army.appoint(target.getUUID());
        ledger.setDirty();
        // The appointee is told directly, and the caller's confirmation is broadcast to operators.
        target.sendSystemMessage(Component.translatable("murimcraft.realm.army.general.appointed", army.id));
        c.getSource().sendSuccess(() -> Component.translatable(
                "murimcraft.realm.army.general.set", army.id, target.getGameProfile().name()), true);
        return 1;
    }

    /** Read or set an army's named officer posts. {@code null} → list the posts;
     *  otherwise an admin, a player of rank in the army's realm, or the army's
     *  general appoints a player to the post or gives it to an NPC. */
    private static int officer(CommandContext<CommandSourceStack> c, String mode) {
        RealmLedger ledger = Realm.found(c.getSource().getServer());
        String id = StringArgumentType.getString(c, "id").replace("#", "");
        RealmArmy army = ledger.army(id).orElse(null);
        if (army == null) {
            c.getSource().sendFailure(Component.literal("No army #" + id));
            return 0;
        }
        // Officer posts live in FieldOfficers, keyed by army id, rather than in the realm ledger.
        // That is why no setDirty call follows the appointments below.
        var officers = FieldOfficers.get(c.getSource().getServer());
        if (mode == null) {
            java.util.Map<String, java.util.UUID> held = officers.of(army.id);
            StringBuilder b = new StringBuilder();
            // Sorting by post key makes the listing come out in the same order every time. An
            // offline holder is shown by UUID, and "-" means no posts are filled.
            held.entrySet().stream().sorted(java.util.Map.Entry.comparingByKey()).forEach(e -> {
                ServerPlayer p = c.getSource().getServer().getPlayerList().getPlayer(e.getValue());
                b.append(b.isEmpty() ? "" : ", ").append(e.getKey()).append(" = ")
                        .append(p == null ? e.getValue().toString() : p.getGameProfile().name());
            });
            String text = b.isEmpty() ? "-" : b.toString();
            c.getSource().sendSuccess(
                    () -> Component.translatable("murimcraft.realm.army.officer.list", army.id, text), false);
            return 1;
        }
        String post = StringArgumentType.getString(c, "post");
        // A negative parse result or a chain level of 0 is refused as a post. An accepted post is
        // then stored under the key from Chain.key, so different spellings that parse the same
        // share one key.
        int parsed = Chain.parse(post);
        if (parsed < 0 || Chain.level(parsed) == 0) {
            c.getSource().sendFailure(
                    Component.translatable("murimcraft.realm.army.officer.bad_post", post));
            return 0;
        }
        String key = Chain.key(parsed);
        ServerPlayer src = c.getSource().getPlayer();
        // Adds the army's general to those allowed, but only while the general belongs to the
        // army's realm. Admins and players of realm rank pass as in general.
        boolean ruler = MurimPerms.ADMIN.test(c.getSource())
                || src != null
                && RealmGovernance.realmOf(src).map(f -> f.equals(army.faction)).orElse(false)
                && (RealmGovernance.holdsRealmRank(src)
                        || army.general().map(g -> g.equals(src.getUUID())).orElse(false));
        if (!ruler) {
            c.getSource().sendFailure(
                    Component.translatable("murimcraft.realm.army.officer.not_ruler", army.id));
            return 0;
        }
        if (mode.isEmpty()) {
            // A null holder gives the post to an NPC.
            officers.appoint(army.id, key, null);
            c.getSource().sendSuccess(
                    () -> Component.translatable("murimcraft.realm.army.officer.npc", army.id, key), true);
            return 1;
        }
        ServerPlayer target;
        try {
            target = EntityArgument.getPlayer(c, "player");
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            c.getSource().sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
        if (!RealmGovernance.realmOf(target).map(f -> f.equals(army.faction)).orElse(false)) {
            // Reuses the general's not_member translation for officers from outside the realm.
            c.getSource().sendFailure(
                    Component.translatable("murimcraft.realm.army.general.not_member", target.getGameProfile().name()));
            return 0;
        }
        officers.appoint(army.id, key, target.getUUID());
        target.sendSystemMessage(Component.translatable("murimcraft.realm.army.officer.appointed", army.id, key));
        c.getSource().sendSuccess(() -> Component.translatable(
                "murimcraft.realm.army.officer.set", army.id, key, target.getGameProfile().name()), true);
        return 1;
    }

    /** Raise troops at a named holding, or at the holding nearby. */
    private static int recruit(CommandContext<CommandSourceStack> c, String name) {
        // The unit type is checked before any holding lookup, so an unknown type fails even when
        // the holding is also wrong.
        UnitType type = UnitType.byId(StringArgumentType.getString(c, "type"));
        int count = IntegerArgumentType.getInteger(c, "count");
        if (type == null) {
            c.getSource().sendFailure(Component.literal("No such unit type: "
                    + StringArgumentType.getString(c, "type")));
            return 0;
        }
        RealmLedger ledger = Realm.found(c.getSource().getServer());
        ServerPlayer player = c.getSource().getPlayer();
        Holding h = null;
        // Resolves the holding the same way holdingArg does: by trimmed name ignoring case, else
        // the holding around the player. The failure message here says "command" instead of
        // "govern".
        if (!name.isBlank()) {
            for (Holding x : ledger.holdings()) {
                if (x.name.equalsIgnoreCase(name.trim())) h = x;
            }
        } else if (player != null) {
            h = RealmGovernance.find(ledger, player, "").orElse(null);
        }
        if (h == null) {
            c.getSource().sendFailure(Component.literal(name.isBlank()
                    ? "No holding nearby; name one." : "No holding named " + name));
            return 0;
        }
        if (!mayCommand(c.getSource(), h)) {
            c.getSource().sendFailure(Component.literal("You do not command " + h.name + "."));
            return 0;
        }
        RealmRules rules = RealmFactions.rules(h.faction());
        // Recruitment uses the rules of the holding's faction, not the caller's, and is dated with
        // Realm.today.
        RealmArmies.Recruit r = RealmArmies.recruit(ledger, rules, h, type, count,
                Realm.today(c.getSource().getServer()));
        // h is reassigned above, so it is copied into an effectively final variable for the
        // lambdas.
        Holding at = h;
        if (r == RealmArmies.Recruit.OK) {
            // The cost shown is worked out again after recruiting, from the same ledger, faction,
            // type, count and army rules. The population is read after recruiting, so it is what
            // remains.
            long cost = RealmArmies.recruitCostMilli(ledger, at.faction(), type, count, rules.army());
            c.getSource().sendSuccess(() -> Component.literal(at.name + " raised " + count + " "
                    + type.id() + " for " + RealmEconomy.taels(cost) + " taels; "
                    + at.population() + " people remain."), true);
            return 1;
        }
        String why = switch (r) {
            case NO_BARRACKS -> at.name + " has no barracks (build one, or recruit in a city or the palace).";
            // Reports how many people RealmArmies.recruitable says the holding can spare under
            // these rules.
            case TOO_FEW_PEOPLE -> at.name + " can spare only "
                    + RealmArmies.recruitable(at, rules) + " people.";
            case ELITE_TIER -> "Elites are raised only in a "
                    + rules.army().eliteMinTier().getSerializedName() + " or greater.";
            // The shortfall message recomputes the full cost of the request for display.
            case NO_TAELS -> "The treasury cannot pay "
                    + RealmEconomy.taels(RealmArmies.recruitCostMilli(
                            ledger, at.faction(), type, count, rules.army())) + " taels.";
            default -> "Cannot recruit: " + r;
        };
        c.getSource().sendFailure(Component.literal(why));
        return 0;
    }

    private static int disband(CommandContext<CommandSourceStack> c) {
        RealmLedger ledger = Realm.found(c.getSource().getServer());
        RealmArmy army = commanded(c, ledger);
        if (army == null) return 0;
        // The id and size are read before RealmArmies.disband, so the message can still report
        // them afterwards.
        String id = army.id;
        int size = army.size();
        RealmArmies.disband(ledger, id);
        // The army's officer posts go with it.
        FieldOfficers.get(c.getSource().getServer()).forget(id);
        c.getSource().sendSuccess(() -> Component.literal("Army #" + id + " disbanded; its "
                + size + " men were sent home."), true);
        return 1;
    }

    /** Leave men of an army as a garrison where it stands. */
    private static int garrison(CommandContext<CommandSourceStack> c, int count) {
        // A count of 0 comes only from the form without a count, because the count argument's
        // minimum is 1. RealmGarrison.leave receives it unchanged.
        RealmLedger ledger = Realm.found(c.getSource().getServer());
        RealmArmy army = commanded(c, ledger);
        if (army == null) return 0;
        String id = army.id;
        RealmGarrison.Left left = RealmGarrison.leave(c.getSource().getServer(), ledger, army, count);
        // An army left whole as a garrison no longer holds officer posts.
        if (left.whole()) FieldOfficers.get(c.getSource().getServer()).forget(id);
        Component out = RealmGarrison.message(left, id);
        if (left.result() == RealmGarrison.Leave.OK) {
            c.getSource().sendSuccess(() -> out, true);
        } else {
            c.getSource().sendFailure(out);
        }
        // The return code follows the same OK test as the choice of message.
        return left.result() == RealmGarrison.Leave.OK ? 1 : 0;
    }

    /** The player founds an outpost on the spot where they stand. */
    private static int outpost(CommandContext<CommandSourceStack> c) {
        // Founding needs a player position, so the console is refused. The outpost goes at the
        // block x and z of the player's feet.
        ServerPlayer player = c.getSource().getPlayer();
        if (player == null) {
            c.getSource().sendFailure(Component.literal("Only a player founds an outpost."));
            return 0;
        }
        RealmOutposts.Founded f = RealmOutposts.byPlayer(player, player.getBlockX(), player.getBlockZ());
        // A player with no realm passes an empty realm id to the message.
        var text = RealmOutposts.message(f, RealmGovernance.realmOf(player).orElse(""));
        if (f.result() == RealmOutposts.Result.OK) {
            c.getSource().sendSuccess(() -> text, true);
        } else {
            c.getSource().sendFailure(text);
        }
        return f.result() == RealmOutposts.Result.OK ? 1 : 0;
    }

    /**
     * Only a player can govern, since claims and releases act for the player themselves. Without a
     * matching holding, NO_HOLDING is reported and RealmGovernance.govern is never called.
     */
    private static int govern(CommandContext<CommandSourceStack> c, boolean claim, String name) {
        ServerPlayer player = c.getSource().getPlayer();
        if (player == null) {
            c.getSource().sendFailure(Component.literal("Only a player governs."));
            return 0;
        }
        MinecraftServer server = c.getSource().getServer();
        RealmLedger ledger = Realm.found(server);
        Holding h = RealmGovernance.find(ledger, player, name).orElse(null);
        RealmGovernance.Result r = h == null ? RealmGovernance.Result.NO_HOLDING
                : RealmGovernance.govern(player, h, claim, ledger, Realm.today(server));
        // message receives h even when it is null, in the NO_HOLDING case. The same verb, claim or
        // release, shapes the text for every result.
        Component text = RealmGovernance.message(claim ? "claim" : "release", r, h);
        if (r == RealmGovernance.Result.OK) {
            // Unlike the build and army commands, governance results are not broadcast to
            // operators.
            c.getSource().sendSuccess(() -> text, false);
        } else {
            c.getSource().sendFailure(text);
        }
        return r == RealmGovernance.Result.OK ? 1 : 0;
    }

    /** Enable/disable/report the AI governor of a faction. */
    private static int ai(CommandContext<CommandSourceStack> c, String action) {
        // This node is built with MurimPerms.admin. The faction word goes straight through id,
        // with no fallback to the caller's realm.
        String name = StringArgumentType.getString(c, "faction");
        String id = id(name);
        if (RealmFactions.get(id).isEmpty()) {
            c.getSource().sendFailure(Component.literal("No realm for " + name));
            return 0;
        }
        RealmLedger ledger = Realm.found(c.getSource().getServer());
        // Any action other than "status" sets the flag: "on" enables and "off" disables. The
        // ledger is marked dirty only when it changed.
        if (!action.equals("status")) {
            ledger.aiState(id).enabled = action.equals("on");
            ledger.setDirty();
        }
        c.getSource().sendSuccess(() -> Component.literal(RealmAi.status(ledger, id)), false);
        return 1;
    }

    /** Set the governor's difficulty preset. */
    private static int difficulty(CommandContext<CommandSourceStack> c, String level) {
        // Uses the same faction resolution and check as ai, so an unknown faction fails before the
        // level is read.
        String id = id(StringArgumentType.getString(c, "faction"));
        if (RealmFactions.get(id).isEmpty()) {
            c.getSource().sendFailure(Component.literal("No realm for "
                    + StringArgumentType.getString(c, "faction")));
            return 0;
        }
        Set<String> presets = RealmAiRules.difficulties(id);
        // The level must match one of the faction's presets exactly, case included. The refusal
        // lists the whole set.
        if (!presets.contains(level)) {
            c.getSource().sendFailure(Component.literal("Unknown difficulty " + level
                    + "; choose one of " + presets));
            return 0;
        }
        RealmLedger ledger = Realm.found(c.getSource().getServer());
        // Changing difficulty leaves the AI's enabled flag as it was.
        ledger.aiState(id).difficulty = level;
        ledger.setDirty();
        c.getSource().sendSuccess(() -> Component.literal(RealmAi.status(ledger, id)), false);
        return 1;
    }

    /**
     * Suggests only the two aliases that id maps. A raw faction id typed instead is still accepted
     * when RealmFactions knows it.
     */
    public static final SuggestionProvider<CommandSourceStack> FACTIONS =
            (c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(List.of("cult", "alliance"), b);

    /**
     * Maps the two aliases to their faction ids and returns every other word unchanged.
     */
    private static String id(String name) {
        return switch (name) {
            case "cult" -> RealmFactions.CULT_ID;
            case "alliance" -> RealmFactions.ALLIANCE_ID;
            default -> name;
        };
    }

    /**
     * The bare form passes RealmFactions.CULT_ID directly, so unlike armyStatus and vassals it
     * never looks at the caller's realm.
     */
    private static int status(CommandContext<CommandSourceStack> c, String name) {
        String id = id(name);
        if (RealmFactions.get(id).isEmpty()) {
            c.getSource().sendFailure(Component.literal("No realm for " + name));
            return 0;
        }
        c.getSource().sendSuccess(() -> Component.literal(summary(
                Realm.found(c.getSource().getServer()), id)), false);
        return 1;
    }

    /**
     * Counts the faction's holdings per tier by ordinal and totals their queued build orders, then
     * prints the tiers in enum order. PALACE ends the list without a comma. The treasury part
     * reads "no treasury" when the faction has none. The build part is left out at zero orders,
     * and reads "1 build queued" for one or "3 builds queued" for three.
     */
    public static String summary(RealmLedger ledger, String faction) {
        int[] tiers = new int[HoldingTier.values().length];
        int total = 0, orders = 0;
        for (Holding h : ledger.holdings()) {
            if (!h.faction().equals(faction)) continue;
            tiers[h.tier.ordinal()]++;
            total++;
            orders += h.queue.size();
        }
        StringBuilder out = new StringBuilder(Realm.factionName(faction))
                .append(": ").append(total).append(" holdings (");
        for (HoldingTier t : HoldingTier.values()) {
            out.append(tiers[t.ordinal()]).append(' ').append(t.getSerializedName())
                    .append(t == HoldingTier.PALACE ? "" : ", ");
        }
        var t = ledger.treasury(faction).orElse(null);
        return out.append("), ")
                .append(t == null ? "no treasury" : t.taels() + " taels, " + t.food() + " rations")
                .append(orders == 0 ? "" : ", " + orders + (orders == 1 ? " build" : " builds") + " queued")
                .toString();
    }
}
