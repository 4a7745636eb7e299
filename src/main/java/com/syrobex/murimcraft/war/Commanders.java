package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.realm.RealmArmy;
import com.syrobex.murimcraft.realm.RealmLedger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Field command for war armies: a player commands a unit through {@code CommandOrder} payloads,
 * judged against the rank written in the unit's order ({@code WarOrders.judge}), and receives
 * {@code CommandView} updates in return.
 */
public final class Commanders {

    private Commanders() {}

    // ---- rulings (chat) ----
    public static final String OK_PLAN = "murimcraft.war.command.ok.plan";
    public static final String OK_RELEASE = "murimcraft.war.command.ok.release";
    public static final String OK_NEXT = "murimcraft.war.command.ok.next";
    public static final String LAST_STEP = "murimcraft.war.command.last_step";
    public static final String NO_PLAN = "murimcraft.war.command.no_plan";
    public static final String NO_ARMY = "murimcraft.war.command.no_army";
    public static final String BAD_PLAN = "murimcraft.war.command.bad_plan";
    public static final String NOT_SIDE = "murimcraft.war.command.not_side";
    public static final String RANK = "murimcraft.war.command.rank";
    public static final String AT_TABLE = "murimcraft.war.command.at_table";
    public static final String HELD = "murimcraft.war.command.held";
    // ---- the step wheel's rulings ----
    public static final String OK_FIELD = "murimcraft.war.wheel.ok.field";
    public static final String OK_LOOSE = "murimcraft.war.wheel.ok.loose";
    public static final String OK_HOLD_FIRE = "murimcraft.war.wheel.ok.hold_fire";
    public static final String NO_STANCE = "murimcraft.war.wheel.no_stance";
    public static final String NO_VOLLEYS = "murimcraft.war.wheel.no_volleys";
    // ---- wheel actions ----
    public static final String FIELD = "field";

    public static final String FIELD_VOLLEYS = "field_volleys";

    public static final String FIELD_RELEASE = "field_release";
    public static final String WHEEL = "wheel";
    /** Each player's last-commanded side key — the default when a field order omits one. */
    private static final Map<UUID, String> LAST = new HashMap<>();
    /**
     * Players watching the command view, with the army key each one has selected; they are sent
     * a fresh view after any accepted order.
     */
    private static final Map<UUID, String> WATCHERS = new HashMap<>();
    /** Stop watching the command view. */
    public static final String UNWATCH = "unwatch";

    /** Registers the command view (to client) and command order (to server) payloads. */
    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterPayloadHandlersEvent e) -> {
            e.registrar("1").playToClient(CommandView.TYPE, CommandView.STREAM_CODEC)
                    .playToServer(CommandOrder.TYPE, CommandOrder.STREAM_CODEC,
                            (orderPayload, context) -> {
                                Player p = context.player();
                                // Only server players are handled. Any other player object is
                                // dropped without a reply.
                                if (p instanceof ServerPlayer sp)
                                    handle(sp, orderPayload);
                            });
        });
    }

    /**
     * Stable key of a unit: its realm army id when it is a standing army, else its war side
     * ({@link #sideKey}).
     */
    public static String key(WarCampaign.Unit u) {
        // Standing armies key by realm army id, so their key survives war changes. Other units
        // share one key per war and sect, and find returns the first of them.
        return u.standing() ? "realm:" + u.realmArmy : sideKey(u.warId, u.sect);
    }

    public static String sideKey(String warId, String sect) {
        // The "|" separator assumes war ids contain no "|", or two different pairs could produce
        // the same key.
        return "war:" + warId + "|" + sect;
    }

    /** Resolve the key to a live, non-commander unit that still holds troops. */
    static WarCampaign.Unit find(MinecraftServer server, String key) {
        if (key == null || key.isEmpty())
            return null;
        for (WarCampaign.Unit u : WarLedger.get(server).campaign().units()) {
            // Commander units and units with no troops never resolve, so orders to a wiped-out
            // unit answer NO_ARMY.
            if (!u.commander && u.troops() > 0 && key(u).equals(key))
                return u;
        }
        return null;
    }

    /**
     * Whether the given rank may override the order currently written in the unit: the
     * {@code WarOrders.judge} verdict must be APPLY.
     */
    static boolean holds(MinecraftServer server, WarCampaign.Unit u, int rank) {
        // The minute index is cast to int, so the order minute stored in units is in the same
        // units as this value.
        int minute = (int) WarTicker.minuteIndex(server);
        return WarOrders.judge(rank, u.orderRank, u.orderMinute, minute) == WarOrders.Verdict.APPLY;
    }

    private static Answer held(WarCampaign.Unit u) {
        // An order recorded without an issuer name is shown as coming from a higher title.
        return Answer.no(HELD, u.orderBy.isEmpty() ? "a higher title" : u.orderBy);
    }

    /** Install a whole battle plan as the unit's commanded override, recording rank, minute and issuer. */
    public static Answer plan(MinecraftServer server, WarCampaign.Unit u, FieldCommand.BattlePlan plan, String issuer,
            int rank) {
        if (u == null)
            return Answer.no(NO_ARMY);
        if (plan == null || plan.steps().isEmpty())
            return Answer.no(BAD_PLAN);
        if (!holds(server, u, rank))
            return held(u);
        int minute = (int) WarTicker.minuteIndex(server);
        u.orderRank = rank;
        u.orderMinute = minute;
        u.orderBy = issuer;
        // A new plan cancels an earlier release, and direct mode is cleared so the plan takes
        // over.
        u.orderReleased = false;
        // Only an installed plan stamps playerMinute. Release leaves it unchanged.
        u.playerMinute = minute;
        u.direct = false;
        Generals.command(server, u, plan);
        touch(server);
        return Answer.yes(OK_PLAN, plan.steps().size(), stepText(plan.current()));
    }

    /** Release the whole force back to automatic command. */
    public static Answer release(MinecraftServer server, WarCampaign.Unit u, String issuer, int rank) {
        if (u == null)
            return Answer.no(NO_ARMY);
        if (!holds(server, u, rank))
            return held(u);
        int minute = (int) WarTicker.minuteIndex(server);
        u.orderRank = rank;
        u.orderMinute = minute;
        u.orderBy = issuer;
        // The release is still written as a ranked order, so later orders must beat this rank and
        // minute before they apply.
        u.orderReleased = true;
        u.direct = false;
        // Passing null clears the commanded plan.
        Generals.command(server, u, null);
        touch(server);
        return Answer.yes(OK_RELEASE);
    }

    /**
     * Advance a commanded plan to its next step. Refuses when there is no commanded plan or it
     * is already on its last step.
     */
    public static Answer next(MinecraftServer server, WarCampaign.Unit u, int rank) {
        if (u == null)
            return Answer.no(NO_ARMY);
        var plan = Generals.commanded(u);
        // Without a commanded plan the reply is NO_PLAN even for an outranked player, because rank
        // is judged only after this check.
        if (plan == null)
            return Answer.no(NO_PLAN);
        if (!holds(server, u, rank))
            return held(u);
        // On the last step nothing changes and the ledger is not touched.
        if (plan.last())
            return Answer.no(LAST_STEP, stepText(plan.current()));
        // Generals.next returns the step now in force. The plan is re-read afterwards so the
        // reported index is the advanced one.
        FieldCommand.Order step = Generals.next(server, u);
        touch(server);
        plan = Generals.commanded(u);
        // The index is zero-based, so it is shown plus one. For example, moving from index 0 to 1
        // of 3 steps reports "2 of 3".
        return Answer.yes(OK_NEXT, plan.index() + 1, plan.steps().size(), stepText(step));
    }

    /** The wheel's single-step battle: installed like any plan, answered with the wheel's wording. */
    public static Answer field(MinecraftServer server, WarCampaign.Unit u,
            FieldCommand.BattlePlan step, String issuer, int rank) {
        Answer a = plan(server, u, step, issuer, rank);
        return a.ok() ? Answer.yes(OK_FIELD, stepText(step.current())) : a;
    }

    /**
     * Toggle volleys on the step now in force (the commanded plan's current step, else one built
     * from the unit's stance) and reinstall it through {@link #plan}, so rank is judged the same
     * way as any other order. Formations where volleys do not apply are refused.
     */
    public static Answer volleys(MinecraftServer server, WarCampaign.Unit u, String issuer, int rank) {
        if (u == null)
            return Answer.no(NO_ARMY);
        var plan = Generals.commanded(u);
        // With no commanded plan, the step is built from the unit's stance, with volleys on unless
        // the unit holds fire.
        var now = plan != null ? plan.current() : CommandPlan.step(u.stance, null, !u.holdFire);
        if (now == null)
            return Answer.no(NO_STANCE);
        if (!CommandPlan.volleysApply(now.formation()))
            return Answer.no(NO_VOLLEYS);
        // The toggle acts on the step now in force. Reinstalling it through plan also rewrites
        // rank, minute and issuer, and clears the released flag.
        var flipped = now.volleys(!now.volleys());
        // Keep the rest of the installed plan: swap only the current step.
        FieldCommand.BattlePlan next;
        if (plan == null) {
            next = FieldCommand.BattlePlan.of(flipped);
        } else {
            var steps = new ArrayList<>(plan.steps());
            steps.set(plan.index(), flipped);
            // The plan keeps its current index, so the flipped step stays the one in force.
            next = new FieldCommand.BattlePlan(steps, plan.index());
        }
        Answer a = plan(server, u, next, issuer, rank);
        return a.ok() ? Answer.yes(flipped.volleys() ? OK_LOOSE : OK_HOLD_FIRE) : a;
    }

    /** Dispatch a wheel action; an unknown action is refused by name. */
    public static Answer wheel(MinecraftServer server, WarCampaign.Unit u, CommandOrder order, String issuer, int rank) {
        return switch (order.action()) {
            // A field order must carry exactly one step; a decode failure answers BAD_PLAN.
            case FIELD -> order.steps().size() != 1 ? Answer.no(BAD_PLAN)
                    : CommandPlan.decode(order.steps(), 0)
                            .map(p -> field(server, u, p, issuer, rank))
                            .orElse(Answer.no(BAD_PLAN));
            case FIELD_VOLLEYS -> volleys(server, u, issuer, rank);
            case FIELD_RELEASE -> release(server, u, issuer, rank);
            // The next action takes no issuer, because advancing a plan does not rewrite who gave
            // the order.
            case "next" -> next(server, u, rank);
            default -> Answer.no("murimcraft.war.table.unknown", order.action());
        };
    }

    /** Wheel actions, which may be given away from the war table. */
    static boolean anywhere(String action) {
        return switch (action) {
            case "next", FIELD, FIELD_VOLLEYS, FIELD_RELEASE -> true;
            default -> false;
        };
    }

    private static void touch(MinecraftServer server) {
        var ledger = WarLedger.get(server);
        // Marks the ledger for saving and refreshes intel so other views see the change.
        ledger.setDirty();
        ledger.touchIntel();
    }

    /** Readable text for a step: stance, formation (or the general's pick), and whether volleys are held. */
    static String stepText(FieldCommand.Order o) {
        if (o == null)
            return "";
        String s = o.stance().id()
                + o.formation().map(f -> ", " + f.id().replace('_', ' ')).orElse(", the general's pick");
        // Volleys are on by default, so only the held state is mentioned.
        return o.volleys() ? s : s + ", volleys held";
    }

    /**
     * Server handler for a {@code CommandOrder}: view, unwatch and wheel requests first, then
     * authorised commands, answered in chat, with a drum sound on success and a refreshed view.
     */
    private static void handle(ServerPlayer player, CommandOrder order) {
        MinecraftServer server = player.level().getServer();
        String action = order.action();
        if ("view".equals(action)) {
            // Opening the view starts watching the selected army.
            WATCHERS.put(player.getUUID(), order.army());
            Broadcast.send(player, view(player, order.army(), null));
            return;
        }
        if (UNWATCH.equals(action)) {
            WATCHERS.remove(player.getUUID());
            return;
        }
        // The wheel opens on the named army if it is live, else on the player's fallback army.
        if (WHEEL.equals(action)) {
            // A named army that is dead, empty or unknown is replaced by the fallback, which may
            // itself be the empty key.
            String hint = find(server, order.army()) != null ? order.army() : fallback(server, player);
            CommandView v = view(player, hint, null);
            // The wheel reply uses the view's army list but keeps the hint as the selection, even
            // when the hint is not among the shown armies.
            Broadcast.send(player, new CommandView(v.armies(), hint, false, false, Component.empty()));
            return;
        }
        // Wheel actions without a named army act on the fallback army; every army still passes
        // the full authority check.
        String key = order.army();
        boolean anywhere = anywhere(action);
        // Only wheel actions fall back to another army when none is named. A table order with an
        // empty key finds no unit and answers NO_ARMY.
        if (anywhere && key.isEmpty())
            key = fallback(server, player);
        WarCampaign.Unit u = find(server, key);
        // Wheel actions skip the war-table presence check; everything else requires it unless the
        // player is the appointed general.
        String refusal = u == null ? NO_ARMY : refusal(player, u, !anywhere);
        Answer answer;
        if (refusal != null) {
            answer = Answer.no(refusal);
        } else {
            String issuer = player.getGameProfile().name();
            int rank = WarCampaign.rankOf(player);
            answer = switch (action) {
                case "plan" -> CommandPlan.decode(order.steps(), order.index())
                        .map(p -> plan(server, u, p, issuer, rank))
                        .orElse(Answer.no(BAD_PLAN));
                case "release" -> release(server, u, issuer, rank);
                default -> anywhere ? wheel(server, u, order, issuer, rank)
                        : Answer.no("murimcraft.war.table.unknown", action);
            };
            // Only plan and wheel orders other than next update the remembered army. Release and
            // next leave it unchanged.
            if (answer.ok() && ("plan".equals(action) || (anywhere && !"next".equals(action)))) {
                LAST.put(player.getUUID(), key);
            }
        }
        // Watchers are refreshed only on accepted orders. The requester is excluded from push
        // because their own view is sent at the end.
        if (answer.ok()) {
            // A watcher's selection follows the army they just commanded.
            if (WATCHERS.containsKey(player.getUUID()))
                WATCHERS.put(player.getUUID(), key);
            push(server, player.getUUID());
        }
        Component text = answer.text();
        player.sendSystemMessage(text);
        if (answer.ok())
            player.level().playSound(null, player.blockPosition(),
                    SoundEvents.NOTE_BLOCK_BASEDRUM.value(),
                    SoundSource.PLAYERS, 0.9f, "next".equals(action) ? 1.1f : 0.75f);
        // The requester's view reflects the outcome, accepted or refused.
        Broadcast.send(player, view(player, key, answer));
    }

    /**
     * The last-commanded army if still live, else the first live army the player is the
     * appointed general of, else an empty key.
     */
    private static String fallback(MinecraftServer server, ServerPlayer player) {
        String last = LAST.get(player.getUUID());
        if (last != null && find(server, last) != null)
            return last;
        var realm = RealmLedger.get(server);
        for (WarCampaign.Unit u : WarLedger.get(server).campaign().units())
            if (!u.commander && u.troops() > 0 && appointed(realm, player, u))
                return key(u);
        return "";
    }

    /** True when the unit is a standing realm army whose appointed general is this player. */
    private static boolean appointed(RealmLedger realm, ServerPlayer player, WarCampaign.Unit u) {
        return u.standing()
                && realm.army(u.realmArmy)
                        .flatMap(RealmArmy::general)
                        .map(player.getUUID()::equals)
                        .orElse(false);
    }

    /**
     * Why the player may not command the unit, or null. Checks side membership (unless admin or
     * appointed general), rank for the war's size (unless appointed general) and, when
     * {@code atTable} is set, presence at the war table (unless appointed general).
     */
    private static String refusal(ServerPlayer player, WarCampaign.Unit u, boolean atTable) {
        MinecraftServer server = player.level().getServer();
        boolean admin = WarTableAccess.admin(player);
        boolean general = appointed(RealmLedger.get(server), player, u);
        Identifier sect = Identifier.tryParse(u.sect);
        // Admins and the appointed general skip the side check. An unparsable sect fails it for
        // everyone else.
        if (!admin && !general && (sect == null || !WarAuthority.memberOf(player, sect)))
            return NOT_SIDE;
        WarSize size = WarLedger.get(server).state()
                .war(u.warId)
                .map(WarState.War::size)
                .orElse(WarSize.SMALL);
        if (!general && !WarTableAccess.mayOrder(player, size))
            return RANK;
        if (atTable && !general && !WarTableSession.at(player))
            return AT_TABLE;
        return null;
    }

    /**
     * Builds the command view: the armies the player may see (at most 32), each with the reason a
     * command would be refused ({@code ""} when it would be accepted), and the selected army. A
     * side key selection also matches the unit's own key.
     */
    static CommandView view(ServerPlayer player, String selected, Answer answer) {
        MinecraftServer server = player.level().getServer();
        boolean admin = WarTableAccess.admin(player);
        RealmLedger realm = RealmLedger.get(server);
        var units = WarLedger.get(server).campaign().units();
        int rank = WarCampaign.rankOf(player);
        List<CommandView.Army> armies = new ArrayList<>();
        String alias = null;
        for (WarCampaign.Unit u : units) {
            if (u.commander || u.troops() <= 0)
                continue;
            Identifier sect = Identifier.tryParse(u.sect);
            boolean general = appointed(realm, player, u);
            // Only admins, appointed generals and members of the unit's side see it.
            if (!admin && !general && (sect == null || !WarAuthority.memberOf(player, sect)))
                continue;
            // The cap is checked after the visibility filter, so hidden units never use up the 32
            // slots.
            if (armies.size() >= 32)
                break;
            // Only the first unit whose side key matches is used, so a side-key selection picks
            // the earliest listed unit of that war side.
            if (alias == null && selected != null && selected.equals(sideKey(u.warId, u.sect)))
                alias = key(u);
            // Each shown army gets the table-bound refusal. A wheel order might still be accepted
            // away from the table even when the view marks it refused.
            String why = refusal(player, u, true);
            // An authorised player can still be outranked by the order already written in the
            // unit, which shows as HELD.
            if (why == null && !holds(server, u, rank))
                why = HELD;
            var commanded = Generals.commanded(u);
            var plan = Generals.planOf(u);
            List<Integer> steps = plan == null ? List.of() : plan.steps().stream().map(CommandPlan::display).toList();
            String label = u.standing() ? u.realmArmy : "field army";
            if (admin && sect != null)
                label = label + " (" + sect.getPath() + ")";
            armies.add(new CommandView.Army(key(u), label,
                    u.troops(), u.stance.id(), u.formation.id(),
                    !u.holdFire, u.fieldWhy,
                    u.direct ? u.order.id() : "", steps, plan == null ? 0 : plan.index(),
                    commanded != null, why == null, why == null ? "" : why));
        }
        // Keep the asked army if shown; else the player's last-commanded army if shown, else the first.
        String asked = alias != null ? alias : selected == null ? "" : selected;
        String pick = asked;
        // An asked key that is not shown (an empty key included) falls back to the first army. The
        // last-commanded army wins instead when it is shown.
        if (armies.stream().noneMatch(army -> army.key().equals(asked))) {
            pick = armies.isEmpty() ? "" : armies.getFirst().key();
            for (CommandView.Army a : armies)
                if (a.key().equals(LAST.get(player.getUUID())))
                    pick = a.key();
        }
        // With no answer the view carries no outcome flags. With an answer, the second flag marks
        // a refusal.
        return answer == null
                ? new CommandView(armies, pick, false, false, Component.empty())
                : new CommandView(armies, pick, true, !answer.ok(), answer.text());
    }

    /** Send a fresh view to every online watcher except the given player; offline watchers are dropped. */
    public static void push(MinecraftServer server, UUID except) {
        if (WATCHERS.isEmpty())
            return;
        var it = WATCHERS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // getPlayer returns null for a player who is offline, and that entry is removed
            // through the iterator. Removing from the map directly inside this loop would throw.
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p == null) {
                it.remove();
                continue;
            }
            // The excluded player still stays in the map. Only the broadcast is skipped.
            if (!e.getKey().equals(except))
                Broadcast.send(p, view(p, e.getValue(), null));
        }
    }

    public static boolean watchingForTest(UUID player) {
        return WATCHERS.containsKey(player);
    }

    public static void remember(ServerPlayer player, WarCampaign.Unit u) {
        LAST.put(player.getUUID(), key(u));
    }

    public static void resetForTest() {
        LAST.clear();
        WATCHERS.clear();
    }

    /** Outcome of a command: accepted or not, a translation key and its arguments; {@code text()} renders it. */
    public record Answer(boolean ok, String key, List<Object> args) {
        static Answer yes(String key, Object... args) {
            // List.of rejects null elements, so a null argument such as a missing step text throws
            // here.
            return new Answer(true, key, List.of(args));
        }

        static Answer no(String key, Object... args) {
            // List.of rejects null elements, so a null argument here throws instead of building a
            // refusal.
            return new Answer(false, key, List.of(args));
        }

        public Component text() {
            return Component.translatable(key, args.toArray());
        }
    }
}
