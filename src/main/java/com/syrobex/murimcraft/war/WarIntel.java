/*
 * Builds the private war-table snapshot that the server sends to one player, filtered by what that
 * player's sect may know. build gathers live server state into an Input record, and compose turns
 * that record into a WarIntelSync payload. compose hands off to helpers for unit simulations,
 * battles, economy rows, peace terms and order lines. Admins and the viewer's own sect see full
 * figures. Enemy data appears only on revealed cells, and hidden numbers are sent as -1 or empty
 * strings. Most lists are capped (64 units, 16 wars, 96 log lines, 32 factions) to bound the
 * payload size.
 */
package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.village.network.CaravanLedger;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Sends clients a filtered authoritative war table view. */
public final class WarIntel {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private WarIntel() {}

    /**
     * Must be called with the mod event bus so the listener sees RegisterPayloadHandlersEvent. It
     * registers WarIntelSync as a server-to-client payload under registrar version "1", using the
     * payload's own type and stream codec.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterPayloadHandlersEvent event) -> event.registrar("1")
                .playToClient(WarIntelSync.TYPE, WarIntelSync.STREAM_CODEC));
    }

    /** Server-side inputs needed to build one private view. */
    public record Input(
            WarState state,
            WarRules rules,
            List<WarCampaign.Unit> units,
            List<WarMap.Cell> cells,
            String viewer,
            boolean admin,
            boolean canCommand,
            int battleSize,
            long minute,
            List<WarIntelSync.PlayerLine> players,
            List<WarLog.Entry> log,
            java.util.function.Function<String, String> names,
            java.util.function.Function<WarState.War, String> destruction,
            List<CaravanLedger.Moving> caravans,
            String viewerFaction,
            java.util.Map<String, WarSim.Purse> purses,
            WarSim.Theatre theatre,
            List<WarSpies.Spy> spies) {

            /** Defaults to no spies. */
            public Input(
                WarState state, WarRules rules, List<WarCampaign.Unit> units,
                List<WarMap.Cell> cells, String viewer, boolean admin, boolean canCommand,
                int battleSize, long minute, List<WarIntelSync.PlayerLine> players,
                List<WarLog.Entry> log, java.util.function.Function<String, String> names,
                java.util.function.Function<WarState.War, String> destruction,
                List<CaravanLedger.Moving> caravans, String viewerFaction,
                java.util.Map<String, WarSim.Purse> purses, WarSim.Theatre theatre) {
                    // Delegates to the canonical constructor with an empty spy list, so no enemy
                    // cell is revealed by spies and no spy lines are produced.
                    this(state, rules, units, cells, viewer, admin, canCommand, battleSize,
                    minute, players, log, names, destruction, caravans, viewerFaction, purses,
                    theatre, List.of());
                }

            /** Defaults to no purses and a plain theatre. */
            public Input(
                    WarState state,
                    WarRules rules,
                    List<WarCampaign.Unit> units,
                    List<WarMap.Cell> cells,
                    String viewer,
                    boolean admin,
                    boolean canCommand,
                    int battleSize,
                    long minute,
                    List<WarIntelSync.PlayerLine> players,
                    List<WarLog.Entry> log,
                    java.util.function.Function<String, String> names,
                    java.util.function.Function<WarState.War, String> destruction,
                    List<CaravanLedger.Moving> caravans,
                    String viewerFaction) {
                        // Supplies an empty purse map and a plain theatre built from the same
                        // cells and battle size, then chains to the constructor above, which adds
                        // the empty spy list.
                        this(state, rules, units, cells, viewer, admin, canCommand, battleSize,
                        minute, players, log, names, destruction, caravans, viewerFaction,
                        java.util.Map.of(), WarSim.Theatre.plain(cells, battleSize));
                    }

            /** Defaults to no caravans and no viewer faction. */
            public Input(
                    WarState state,
                    WarRules rules,
                    List<WarCampaign.Unit> units,
                    List<WarMap.Cell> cells,
                    String viewer,
                    boolean admin,
                    boolean canCommand,
                    int battleSize,
                    long minute,
                    List<WarIntelSync.PlayerLine> players,
                    List<WarLog.Entry> log,
                    java.util.function.Function<String, String> names,
                    java.util.function.Function<WarState.War, String> destruction) {
                        // Adds no caravans and an empty viewer faction. With an empty faction,
                        // only an admin can see any caravan as its own.
                        this(state, rules, units, cells, viewer, admin, canCommand, battleSize,
                        minute, players, log, names, destruction, List.of(), "");
                    }
        }

    /**
     * Collects every server-side input for this player and delegates all filtering to compose, so
     * compose can also be driven directly from a hand-built Input.
     */
    public static WarIntelSync build(MinecraftServer server, ServerPlayer player) {
        WarLedger ledger = WarLedger.get(server);
        WarState state = ledger.state();
        WarRules rules = WarTicker.rules(server);
        boolean admin = WarTableAccess.admin(player);
        String viewer = WarCampaign.viewerSect(player);
        DestructionView view = WarTicker.view(server);
        // The map cells are chosen around the player's current block position, so the visible
        // theatre follows where the viewer stands.
        List<WarMap.Cell> cells = WarTheatre.cellsFor(
            server, player.getBlockX(), player.getBlockZ());
        // The destruction lambda computes an offline-destruction verdict per war only when compose
        // asks for it. The viewer faction is "" when the viewer sect is empty or not a parsable
        // identifier, and also when Factions.ofSect finds no faction for it.
        return compose(new Input(state, rules, ledger.campaign().units(), cells, viewer, admin,
                WarTableAccess.mayOrder(player, WarSize.SMALL),
                WarTicker.battleSize(server), WarTicker.minuteIndex(server),
                players(server, ledger, viewer, admin), ledger.log().entries(),
                ledger::name, war -> destruction(war, rules, view, state).reason(),
                CaravanLedger.get(server.overworld()).moving(),
                viewer.isEmpty() || net.minecraft.resources.Identifier.tryParse(viewer) == null
                    ? "" : com.syrobex.murimcraft.faction.Factions.ofSect(server.registryAccess(),
                    net.minecraft.resources.Identifier.parse(viewer))
                    .map(net.minecraft.resources.Identifier::toString).orElse(""),
                ledger.campaign().purses(), WarCampaign.theatre(server),
                ledger.campaign().spies()));
    }

    /**
     * Builds each section of the payload in turn from the Input; no section depends on another
     * except orders, which reads the unit lines built first.
     */
    public static WarIntelSync compose(Input in) {
        WarState state = in.state();
        WarRules rules = in.rules();
        List<WarIntelSync.UnitLine> units = new ArrayList<>();
        List<WarCampaign.Unit> all = in.units();
        // The cap counts only lines actually added, so skipped hidden enemies do not use up the 64
        // slots. Each line keeps i, its index in the full unit list, which the order pass later
        // uses to look the unit back up.
        for (int i = 0; i < all.size() && units.size() < 64; i++) {
            WarCampaign.Unit unit = all.get(i);
            // An admin sees every unit as its own; otherwise ownership is an exact string match of
            // the unit's sect against the viewer sect.
            boolean own = in.admin() || unit.sect().equals(in.viewer());
            if (own) units.add(full(i, unit, rules, sim(unit, in)));
            // Enemy bands with troops show only where the viewer has revealed the cell.
            else if (unit.troops() > 0
                    && WarCampaign.revealed(all, state, in.viewer(),
                        unit.cellX(), unit.cellZ(), in.spies())) {
                // -1 marks every number the viewer may not know, so the client can tell hidden
                // values from zero.
                int none = -1;
                // A spy in the cell also reveals morale, supply and orders.
                boolean spied = !in.viewer().isEmpty() && WarSpies.inCell(
                    in.spies(), in.viewer(), unit.cellX(), unit.cellZ());
                // Enemy lines are sent with known=false and present=false. Pool, living count,
                // ETA, casualties and kills are always hidden; morale, supply, order and target
                // are shown only when spied.
                units.add(new WarIntelSync.UnitLine(i, unit.warId(), unit.sect(),
                    unit.commander(), false, unit.troops(), none, none,
                        spied ? unit.morale() :
                            none, spied ? unit.supply() : none,
                    unit.cellX(), unit.cellZ(),
                    spied ? unit.order().name().toLowerCase(java.util.Locale.ROOT) : "",
                    spied ? unit.targetX() : none, spied ? unit.targetZ() : none,
                    none, none, none, false, WarIntelSync.UnitSim.seen(unit.totals())));
            }
        }
        List<WarIntelSync.WarDetail> wars = new ArrayList<>();
        // Sorting a copy leaves the state's own war list untouched.
        List<WarState.War> ordered = new ArrayList<>(state.wars());
        // Active wars come first, then each group runs in reverse of state order. For example, [A
        // ended, B active, C active] becomes C, B, A.
        ordered.sort((left, right) -> {
            boolean aa = left.end() == WarEnd.ACTIVE;
            boolean bb = right.end() == WarEnd.ACTIVE;
            if (aa != bb) return aa ? -1 : 1;
            return Integer.compare(state.wars().indexOf(right), state.wars().indexOf(left));
        });
        for (WarState.War war : ordered) {
            // At most 16 wars are sent, so older ended wars are the first to be dropped.
            if (wars.size() >= 16) break;
            // Only an admin or a party to the war gets the destruction reason; every other war
            // gets an empty string.
            boolean involved = in.admin()
                || war.attacker().toString().equals(in.viewer())
                || war.defender().toString().equals(in.viewer());
            wars.add(detail(war, state, rules, involved ? in.destruction().apply(war) : ""));
        }
        List<WarIntelSync.LogLine> log = new ArrayList<>();
        for (WarLog.Entry entry : in.log()) {
            // Visibility is checked first, so entries the viewer may not see never reach the name
            // lookup below.
            if (!visible(entry, in.viewer(), in.admin())) continue;
            // Resolve the raw UUID detail only after the log is filtered to the viewer.
            String detail = entry.kind() == WarLog.Kind.ENLISTED
                ? nameOr(in.names().apply(entry.detail())) : entry.detail();
            log.add(new WarIntelSync.LogLine(entry.minute(), entry.warMinute(),
                lower(entry.kind()), entry.warId(), entry.actor(), entry.enemy(), detail,
                entry.milli(), entry.x(), entry.z(), entry.a(), entry.b()));
        }
        while (log.size() > 96) log.removeFirst();
        // Map cells are sent unfiltered; each is only marked as a front when its coordinates match
        // any front in the state.
        List<WarIntelSync.CellLine> cells = new ArrayList<>();
        for (WarMap.Cell cell : in.cells()) {
            boolean front = false;
            for (WarState.Front f : state.fronts())
                if (f.x() == cell.x() && f.z() == cell.z()) front = true;
            cells.add(new WarIntelSync.CellLine(cell.x(), cell.z(), cell.label(),
                cell.owner(), cell.contested(), front));
        }
        List<WarIntelSync.TruceLine> truces = new ArrayList<>();
        // Copying into a TreeMap sends truces in sorted key order. Each key holds two sides joined
        // by '|', and a key without that separator is skipped.
        new java.util.TreeMap<>(state.truceMinutes()).forEach((pair, minutes) -> {
            String[] two = pair.split("\\|", 2);
            if (two.length == 2 && truces.size() < 64) {
                truces.add(new WarIntelSync.TruceLine(two[0], two[1], minutes));
            }
        });
        // When more than 64 players are listed, only the first 64 in list order are sent.
        List<WarIntelSync.PlayerLine> players = in.players().size()
            <= 64
                ? in.players()
                : in.players().subList(0, 64);
        // Foreign caravans show only on revealed overworld cells, without their cargo.
        List<WarIntelSync.CaravanLine> caravans = new ArrayList<>();
        for (CaravanLedger.Moving haul : in.caravans()) {
            if (caravans.size() >= 64) break;
            // Any dimension other than the overworld sets the nether flag. Such caravans get cell
            // 0,0 and are never placed on the map.
            boolean nether = !"minecraft:overworld".equals(haul.dim());
            int cx = nether ? 0 : WarSurface.cellOf(haul.x());
            int cz = nether ? 0 : WarSurface.cellOf(haul.z());
            boolean onMap = !nether;
            // With an empty viewer faction, a non-admin owns no caravan, because an empty string
            // never matches here.
            boolean own = in.admin()
                || (!in.viewerFaction().isEmpty()
                    && haul.faction().equals(in.viewerFaction()));
            // Own caravans carry cargo, leg progress and alert state. Foreign ones below send -1
            // for these and false for nether and alerted.
            if (own) {
                caravans.add(new WarIntelSync.CaravanLine(haul.kind(), haul.faction(), true,
                    haul.cargo(), haul.leg(), haul.legs(), nether, cx, cz, haul.embodied(),
                    haul.alerted()));
            } else if (onMap && WarCampaign.revealed(all, state, in.viewer(), cx, cz, in.spies())) {
                int none = -1;
                caravans.add(new WarIntelSync.CaravanLine(haul.kind(), haul.faction(), false,
                    none, none, none, false, cx, cz, haul.embodied(), false));
            }
        }
        // Spies and their risk show only to their own sect.
        List<WarIntelSync.SpyLine> spyLines = new ArrayList<>();
        for (WarSpies.Spy spy : in.spies()) {
            // Non-admins see only spies of their own sect.
            if (!in.admin() && !spy.sect().equals(in.viewer())) continue;
            // Risk is recomputed from the current units and state on every build, together with
            // the factors behind it.
            WarSim.Breakdown risk = WarSpies.risk(spy, all, state);
            spyLines.add(new WarIntelSync.SpyLine(spy.sect(),
                spy.x(), spy.z(), spy.cover(), risk.value(),
                WarIntelSync.Factor.of(risk.factors())));
        }
        // Orders are listed only for units the viewer fully knows.
        List<WarIntelSync.OrderLine> orders = new ArrayList<>();
        for (WarIntelSync.UnitLine line : units) {
            // known is true only for full lines, meaning own units or everything for an admin, so
            // enemy orders are never listed.
            if (!line.known()) continue;
            // line.index() is the position in the full unit list, not in the filtered list, so it
            // indexes all correctly.
            WarIntelSync.OrderLine order = orderLine(line.index(), all.get(line.index()));
            if (order != null) orders.add(order);
        }
        return new WarIntelSync(in.minute(), in.viewer(), in.admin(), in.canCommand(),
            in.battleSize(), rules.tickMinutes(), 2, units, wars, players, log,
            cells, truces, caravans, factions(in), spyLines, battles(in), orders);
    }

    /** Describes who ordered a band and what it is doing. Null for a general or a
     *  band with no order giver. */
    static WarIntelSync.OrderLine orderLine(
            int index, WarCampaign.Unit u) {
        // Generals and bands with an empty orderBy have no order giver to report.
        if (u.commander || u.orderBy.isEmpty()) return null;
        FieldCommand.BattlePlan plan = Generals.commanded(u);
        boolean planned = false;
        String step;
        // A plan is shown only for indirect orders with a current step. Otherwise the band's own
        // order fields describe it.
        if (!u.direct && plan != null && plan.current() != null) {
            // A live plan names its current step.
            planned = true;
            step = Commanders.stepText(plan.current());
            if (plan.steps().size() > 1) {
                // The step counter is shown 1-based: a plan at index 0 with three steps reads ",
                // step 1 of 3".
                step += ", step " + (plan.index() + 1)
                    + " of " + plan.steps().size();
            }
        } else {
            // HOLD shows only the order id. Any other kind appends its target, for example an
            // order at target 3,-2 reads "<id> toward cell 3,-2".
            String kind = u.order.id();
            // Without a plan, name the order and its target; a released indirect
            // order reads as a return to the general.
            step = u.orderReleased && !u.direct ? "back to the general"
                : u.order == WarCampaign.OrderKind.HOLD ? kind
                    : kind + " toward cell " + u.targetX + "," + u.targetZ;
        }
        return new WarIntelSync.OrderLine(index, u.orderBy, u.orderRank,
            u.orderMinute, step, planned);
    }

    /** One line per contested cell the viewer may see, including skirmishes
     *  still running or held. */
    static List<WarIntelSync.BattleLine> battles(Input in) {
        List<WarCampaign.Unit> all = in.units();
        WarState state = in.state();
        // Keyed by packed cell so that several bands on one cell merge into a single line, with
        // insertion order kept.
        java.util.Map<Long, WarIntelSync.BattleLine> out = new java.util.LinkedHashMap<>();
        for (WarCampaign.Unit u : all) {
            // Generals and empty bands never start a battle line, and the foe search skips them as
            // well.
            if (u.commander || u.troops() <= 0) continue;
            // Find the first hostile band in contact on the same cell.
            String foe = null;
            boolean live = u.present;
            int minutes = u.contact;
            for (WarCampaign.Unit o : all) {
                if (o.commander || o.troops() <= 0 || o.cellX != u.cellX || o.cellZ != u.cellZ
                    || !WarSim.hostile(state, u.sect, o.sect)) continue;
                // Contact counts when either side has contact minutes, or when both are present at
                // once. Only the first matching foe in list order is used.
                if (u.contact > 0 || o.contact > 0 || (u.present && o.present)) {
                    foe = o.sect;
                    live |= o.present;
                    minutes = Math.max(minutes, o.contact);
                    break;
                }
            }
            // With no live contact, a running or held skirmish still yields a line if it names a
            // foe.
            if (foe == null
                && (u.skirmishSeconds > 0 || u.skirmishHeld)
                && !u.skirmishFoe.isEmpty()) foe = u.skirmishFoe;
            if (foe == null) continue;
            // The X coordinate fills the high 32 bits and Z the low 32 bits. Masking Z stops a
            // negative value from sign-extending over X: cell 1,-1 packs to 0x00000001FFFFFFFF.
            long key = ((long) u.cellX << 32) ^ (u.cellZ & 0xffffffffL);
            boolean mine = u.sect.equals(in.viewer());
            boolean theirs = foe.equals(in.viewer());
            // A non-admin sees a battle only if one side is their sect or the cell is revealed to
            // them.
            if (!in.admin() && !mine && !theirs
                && !WarCampaign.revealed(all, state, in.viewer(), u.cellX, u.cellZ, in.spies())) continue;
            WarIntelSync.BattleLine had = out.get(key);
            // Only admin and first-party viewers receive true troop totals.
            String side = !mine && (had != null || theirs)
                ? had != null ? had.sect() : foe : u.sect;
            String other = side.equals(u.sect) ? foe : u.sect;
            int ours = 0;
            int foes = 0;
            // Troops of every non-general band on the cell are summed for the two named sects;
            // bands of a third sect count toward neither.
            for (WarCampaign.Unit o : all) {
                if (o.commander || o.cellX != u.cellX || o.cellZ != u.cellZ) continue;
                if (o.sect.equals(side)) ours += o.troops();
                else if (o.sect.equals(other)) foes += o.troops();
            }
            // Only the viewer's own side total, or both totals for an admin, is real; hidden
            // totals are -1.
            boolean viewerFights = side.equals(in.viewer()) || in.admin();
            boolean wasLive = had != null && had.live();
            // A merged line stays live if any contributing band was live, and keeps the longest
            // contact time seen.
            out.put(key, new WarIntelSync.BattleLine(u.cellX, u.cellZ, side, other,
                viewerFights ? ours : -1, in.admin() ? foes : -1, live || wasLive,
                Math.max(minutes, had == null ? 0 : had.minutes())));
        }
        // Returns an unmodifiable copy in cell insertion order.
        return List.copyOf(out.values());
    }

    /**
     * Builds the detailed simulation preview for a fully known unit, combining its troop mix, its
     * leader and the factor breakdowns.
     */
    static WarIntelSync.UnitSim sim(WarCampaign.Unit unit, Input in) {
        List<WarCampaign.Unit> all = in.units();
        WarSim.Theatre theatre = in.theatre();
        Doctrine doctrine = theatre.doctrine(unit.sect());
        int[] totals = unit.totals();
        int heads = 0;
        int realms = 0;
        List<Integer> types = new ArrayList<>();
        List<Integer> lost = new ArrayList<>();
        // Troop counts and losses are read by unit type ordinal, so the lists follow UnitType
        // declaration order.
        for (UnitType t : UnitType.values()) {
            heads += totals[t.ordinal()];
            realms += totals[t.ordinal()] * doctrine.realm(t);
            types.add(totals[t.ordinal()]);
            lost.add(unit.lost()[t.ordinal()]);
        }
        // A commander leads itself; other bands look up their leader.
        WarCampaign.Unit lead = unit.commander() ? unit : WarSim.leaderOf(all, unit);
        boolean alive = WarSim.leads(lead);
        WarCommander leader = lead == null ? WarCommander.NONE : lead.leader();
        // Commanders get no force breakdowns.
        List<WarIntelSync.Factor> morale = List.of();
        List<WarIntelSync.Factor> supply = List.of();
        List<WarIntelSync.Factor> power = List.of();
        List<WarIntelSync.Factor> fatigue = List.of();
        List<WarIntelSync.Factor> exhaustion = List.of();
        int strength = -1;
        if (!unit.commander()) {
            morale = WarIntelSync.Factor.of(
                WarSim.moraleTarget(unit, in.state(), all, in.purses(), theatre).factors());
            supply = WarIntelSync.Factor.of(
                WarSim.supplyTarget(unit, in.state(), all, in.purses(), theatre).factors());
            // The engaged enemy may be null, and is passed to the power calculation as is.
            WarCampaign.Unit enemy = engaged(unit, all);
            WarSim.Breakdown p = WarSim.power(unit, enemy, in.state(), all, theatre);
            strength = p.value();
            power = WarIntelSync.Factor.of(p.factors());
            fatigue = WarIntelSync.Factor.of(
                    WarSim.fatigueBreakdown(unit, theatre).factors());
            // Exhaustion uses the unit's own side of the war.
            WarState.War war = in.state().war(unit.warId()).orElse(null);
            if (war != null) {
                // A unit whose sect matches the attacker uses the attacker's exhaustion. Any other
                // sect, including one not party to the war, uses the defender's.
                long total = war.attacker().toString().equals(unit.sect())
                    ? war.attackerExhaustionMilli() : war.defenderExhaustionMilli();
                exhaustion = WarIntelSync.Factor.of(
                    WarSim.exhaustionBreakdown(unit, total).factors());
            }
        }
        // The average realm is scaled by ten with integer division. For example, three troops of
        // realm 2 plus one of realm 4 give 10*10/4 = 25. A unit with no troops reports 0.
        return new WarIntelSync.UnitSim(types, lost, heads == 0 ? 0 : realms * 10 / heads,
            unit.fatigue(), strength, unit.routed(), unit.cut(), theatre.terrainAt(
                unit.cellX(), unit.cellZ()).id(), doctrine.id(),
            unit.establishment(), unit.raised(), unit.deserted(), unit.momentum(),
            leader.name(), leader.rank(), leader.present() ? leader.trait().id() : "",
            leader.realm(), alive, lead == null ? 0 : lead.vacancy(),
            lead == null ? 0 : lead.fallen(), lead == null ? "" : lead.lastFallen(),
            unit.lastLost(), unit.lastKilled(), unit.contact(), morale, supply, power, fatigue,
            exhaustion);
    }

    /** First enemy band of the same war on the same cell, for a power preview. */
    private static WarCampaign.Unit engaged(WarCampaign.Unit unit, List<WarCampaign.Unit> all) {
        // Returns the first match in list order; bands of another sect in a different war on the
        // same cell are ignored.
        for (WarCampaign.Unit other : all)
            if (!other.commander() && other.troops() > 0
                && other.warId().equals(unit.warId()) && !other.sect().equals(unit.sect())
                && other.cellX() == unit.cellX() && other.cellZ() == unit.cellZ())
                return other;
        return null;
    }

    /** Economy rows: the viewer's own realm in full, an active enemy's bare
     *  doctrine only. */
    static List<WarIntelSync.FactionLine> factions(Input in) {
        // Enemies are the opposite parties of every active war the viewer is in; ended wars add
        // none.
        List<WarIntelSync.FactionLine> out = new ArrayList<>();
        java.util.Set<String> enemies = new java.util.HashSet<>();
        for (WarState.War war : in.state().wars()) {
            if (war.end() != WarEnd.ACTIVE) continue;
            if (war.attacker().toString().equals(in.viewer()))
                enemies.add(war.defender().toString());
            if (war.defender().toString().equals(in.viewer()))
                enemies.add(war.attacker().toString());
        }
        // Sects are visited in sorted order, and the 32-row cap counts own and enemy rows alike.
        for (java.util.Map.Entry<String, WarSim.Purse> entry
            : new java.util.TreeMap<>(in.purses()).entrySet()) {
                if (out.size() >= 32) break;
                String sect = entry.getKey();
                String doctrine = in.theatre().doctrine(sect).id();
                boolean own = in.admin() || sect.equals(in.viewer());
                if (!own) {
                    // Sects that are neither the viewer's own nor an active enemy get no row at
                    // all.
                    if (!enemies.contains(sect)) continue;
                    // Enemy rows reveal only the sect and its doctrine; every amount is -1 and
                    // every breakdown is empty.
                    int none = -1;
                    out.add(new WarIntelSync.FactionLine(sect, false, doctrine,
                        none, none, none, none, none, none, false, false, none, none,
                        List.of(), List.of(), List.of(), List.of()));
                    continue;
                }
                WarSim.Purse p = entry.getValue();
                WarSim.Breakdown income = WarSim.income(sect, in.state(), in.units(), in.theatre());
                WarSim.Breakdown upkeep = WarSim.upkeep(sect, in.units(), in.theatre());
                WarSim.Breakdown foodIn = WarSim.foodIn(sect, in.state(), in.units(), in.theatre());
                WarSim.Breakdown foodOut = WarSim.foodOut(sect, in.units());
                int net1 = income.value() - upkeep.value();
                int foodNet = foodIn.value() - foodOut.value();
                // -1 means the balance is not falling. Otherwise stores are divided by 1000 and
                // then by the hourly loss, truncating, and negative stores clamp to 0. For
                // example, treasury 12000 with net -3 gives 12/3 = 4 hours. The food estimate
                // follows the same rule.
                int hours = net1 >= 0 ? -1 : (int) Math.max(0L, p.treasury() / 1000L / -net1);
                int foodHours = foodNet >= 0 ? -1 : (int) Math.max(0L, p.food() / 1000L / -foodNet);
                out.add(new WarIntelSync.FactionLine(sect, true, doctrine, p.treasury(), p.food(),
                    income.value(), upkeep.value(), foodIn.value(), foodOut.value(),
                    p.bankrupt(), p.starving(), hours, foodHours,
                    WarIntelSync.Factor.of(income.factors()),
                    WarIntelSync.Factor.of(upkeep.factors()),
                    WarIntelSync.Factor.of(foodIn.factors()),
                    WarIntelSync.Factor.of(foodOut.factors())));
            }
        return out;
    }

    /**
     * Builds an unfiltered unit line with known=true, used only for own units or for an admin.
     */
    private static WarIntelSync.UnitLine full(int index, WarCampaign.Unit unit, WarRules rules,
            WarIntelSync.UnitSim sim) {
        boolean moving = unit.order() != WarCampaign.OrderKind.HOLD;
        int distance = Math.abs(unit.targetX() - unit.cellX())
                + Math.abs(unit.targetZ() - unit.cellZ());
        // The ETA is the Manhattan cell distance times the tick length, with the tick counted as
        // at least 1. A move from 0,0 to 2,-3 with 10-minute ticks gives 5*10 = 50. HOLD always
        // gives 0.
        int eta = moving ? distance * Math.max(1, rules.tickMinutes()) : 0;
        return new WarIntelSync.UnitLine(index, unit.warId(), unit.sect(), unit.commander(), true,
            unit.troops(), unit.pool(), unit.living(), unit.morale(), unit.supply(),
            unit.cellX(), unit.cellZ(), unit.order().name().toLowerCase(java.util.Locale.ROOT),
            unit.targetX(), unit.targetZ(), eta, unit.casualties(), unit.kills(), unit.present(),
            sim);
    }

    /**
     * A viewer with no sect sees only war declarations and endings.
     */
    static boolean visible(WarLog.Entry entry, String viewer, boolean admin) {
        if (admin) return true;
        if (viewer.isEmpty()) return entry.kind() == WarLog.Kind.DECLARED
            || entry.kind() == WarLog.Kind.ENDED;
        return switch (entry.kind()) {
        case DECLARED, ENDED -> true;
        // Campaign instructions and recruiting are not public facts about the enemy.
        case ORDER, ENLISTED, COURIER, COUNTERMAND, SPY -> entry.actor().equals(viewer);
        // Other kinds are visible to either party named on the entry.
        default -> entry.actor().equals(viewer) || entry.enemy().equals(viewer);
        };
    }

    static WarIntelSync.WarDetail detail(WarState.War war, WarState state,
            WarRules rules, String destruction) {
        WarState.ScoreParts p = war.parts();
        // Sites and captains are sent with a cap of 0.
        List<WarIntelSync.Part> parts = List.of(
            new WarIntelSync.Part("battles", p.battles(), rules.battleCapMilli()),
            new WarIntelSync.Part("sites", p.sites(), 0L),
            new WarIntelSync.Part("caravans", p.caravans(), rules.caravanCapMilli()),
            new WarIntelSync.Part("missions", p.missions(), rules.missionCapMilli()),
            new WarIntelSync.Part("captains", p.captains(), 0L),
            new WarIntelSync.Part("goal", p.goal(), rules.goalCapMilli()));
        // A war size with no size rule sends zeros, an empty minimum rank and no destruction.
        WarRules.SizeRule window = rules.size(war.size());
        // Exhaustion onset is stored in hours and sent in minutes.
        int after = window == null ? 0 : window.exhaustionAfterHours() * 60;
        int perHour = window == null ? 0 : window.exhaustionPerHour();
        return new WarIntelSync.WarDetail(war.id(), war.attacker().toString(),
            war.defender().toString(), lower(war.size()), lower(war.casus()),
            lower(war.end()), war.peaceNote(), war.score(rules), rules.scoreMaxMilli(),
            war.elapsedMinutes(),
            war.goalHeld(), parts, war.attackerExhaustionMilli(),
            war.defenderExhaustionMilli(), rules.exhaustionCap(), after, perHour,
            window == null ? 0 : window.minHours(),
            window == null ? 0 : window.maxHours(),
            window == null ? 0 : window.goalSites(),
            window == null ? "" : window.minRank(),
            window != null && window.destructionAllowed(), rules.goalPerHourMilli(),
            rules.goalCapMilli(), Milli.of(state.powerOf(war.attacker(),
                rules.defaultSectPower())), Milli.of(state.powerOf(war.defender(),
                rules.defaultSectPower())), destruction, state.truce(war.attacker(),
                war.defender()), rules.whitePeaceMilli(),
            Milli.of(rules.exhaustionWeight()), rules.acceptanceMarginMilli(),
            rules.truceHours(), terms(war, rules, destruction),
            state.enlistedCount(war.attacker()), state.enlistedCount(war.defender()));
    }

    /** Peace terms with the reason each is blocked, empty when it may be offered. */
    static List<WarIntelSync.Term> terms(WarState.War war,
            WarRules rules, String destruction) {
        List<WarIntelSync.Term> out = new ArrayList<>();
        // Terms are judged on the score's magnitude, so either side's lead counts the same.
        long score = Math.abs(war.score(rules));
        boolean active = war.end() == WarEnd.ACTIVE;
        // rail is true when the score sits at or beyond either bound; exhausted is true when
        // either side reaches the cap, which is given in whole units and compared in milli.
        boolean rail = war.score(rules) <= rules.scoreMinMilli()
            || war.score(rules) >= rules.scoreMaxMilli();
        long cap = (long) rules.exhaustionCap() * 1000L;
        boolean exhausted = war.attackerExhaustionMilli() >= cap
            || war.defenderExhaustionMilli() >= cap;
        // White peace is blocked only while active and when the score magnitude is under the
        // threshold, with no rail and no exhaustion.
        String whiteBlock = !active ? "ended" : score >= rules.whitePeaceMilli()
            || rail || exhausted ? "" : "threshold";
        out.add(new WarIntelSync.Term("white", 0L, whiteBlock));
        // Site bounds are converted from milli to whole sites for the two site terms.
        long siteMin = rules.siteMinMilli() / 1000L;
        long siteMax = rules.siteMaxMilli() / 1000L;
        for (WarState.Term term : new WarState.Term[]{WarState.Term.REPARATIONS,
            WarState.Term.HUMILIATION, WarState.Term.site((int) siteMin),
            WarState.Term.site((int) siteMax), WarState.Term.DESTROY}) {
                long cost = WarMath.cost(term, war, rules);
                String block;
                // Checks run in order and the first failing one names the block. For example, a
                // destroy term costing more than the score reads "score" even if destruction is
                // also disallowed.
                if (!active) block = "ended";
                else if (score == 0L) block = "tied";
                else if (cost > score) block = "score";
                else if (term.kind() == TermKind.DESTROY
                    && !destructionAllowed(war, rules, destruction)) block = "destruction";
                else if (!(rail || exhausted) && !WarMath.accepts(
                    score, cost, war.loserExhaustion(rules), rules)) block = "refused";
                else block = "";
                // Site terms are named by value, for example "site_2"; the others use the
                // lowercase kind name.
                String kind = term.kind() == TermKind.SITE
                    ? "site_" + term.siteValue() : lower(term.kind());
                out.add(new WarIntelSync.Term(kind, cost, block));
            }
        return out;
    }

    /** Destruction needs a size that allows it, an extermination casus, and a
     *  passing offline verdict. */
    private static boolean destructionAllowed(WarState.War war,
            WarRules rules, String verdict) {
        // Size rule and casus are checked first; the verdict text matters only when both allow
        // destruction.
        WarRules.SizeRule window = rules.size(war.size());
        if (window == null || !window.destructionAllowed()
            || war.casus() != CasusBelli.EXTERMINATION) return false;
        // An empty verdict counts as passing, and otherwise only verdicts starting with one of the
        // two accepted prefixes pass.
        return verdict.isEmpty()
            || verdict.startsWith("defenders are online")
            || verdict.startsWith("offline destruction meets");
    }

    static OfflineDestruction.Verdict destruction(WarState.War war, WarRules rules,
            DestructionView view, WarState state) {
        WarRules.SizeRule window = rules.size(war.size());
        // Combines the same size and casus test as destructionAllowed with the offline toggle, the
        // defenders' offline status, and both sides' powers scaled by the rules.
        boolean allowed = window != null && window.destructionAllowed()
            && war.casus() == CasusBelli.EXTERMINATION;
        return OfflineDestruction.check(view.offlineToggle(), allowed,
            view.defendersOffline(war.defender()),
            state.powerOf(war.attacker(), rules.defaultSectPower()),
            state.powerOf(war.defender(), rules.defaultSectPower()),
            rules.offlineDestructionScale());
    }

    private static List<WarIntelSync.PlayerLine> players(MinecraftServer server,
            WarLedger ledger, String viewer, boolean admin) {
        // Online players are listed first; seen then stops an online player from appearing again
        // as an offline enlistee.
        List<WarIntelSync.PlayerLine> out = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        WarState state = ledger.state();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            String id = player.getStringUUID();
            var sect = com.syrobex.murimcraft.cultivation.MurimAttachments
                .get(player).sect();
            var enlisted = state.enlistment(id);
            // A player's own sect takes precedence over an enlistment; a player with neither, or
            // on another side for a non-admin, is skipped.
            String side = sect.or(() -> enlisted)
                .map(net.minecraft.resources.Identifier::toString).orElse("");
            if (side.isEmpty() || !(admin || side.equals(viewer))) continue;
            var rank = WarAuthority.rankId(player);
            // The ladder is computed from the rank only for sect members, so enlisted outsiders
            // get the ladder for an empty rank.
            out.add(new WarIntelSync.PlayerLine(player.getName().getString(), side,
                rank.orElse(""), lower(HierarchyCommanderGate.ladder(
                    sect.isPresent() ? rank : java.util.Optional.empty())),
                true, enlisted.isPresent(), ledger.kills(id), ledger.deaths(id)));
            seen.add(id);
        }
        // Offline enlistees are listed in sorted key order, with no rank, ladder "none" and online
        // set to false.
        for (java.util.Map.Entry<String, net.minecraft.resources.Identifier>
            entry : new java.util.TreeMap<>(state.enlisted()).entrySet()) {
                if (seen.contains(entry.getKey())) continue;
                String side = entry.getValue().toString();
                if (!admin && !side.equals(viewer)) continue;
                out.add(new WarIntelSync.PlayerLine(nameOr(ledger.name(entry.getKey())),
                    side, "", "none",
                    false, true, ledger.kills(entry.getKey()), ledger.deaths(entry.getKey())));
            }
        return out;
    }

    /**
     * Uses the root locale so enum names lowercase the same way on every system locale.
     */
    private static String lower(Enum<?> value) {
        return value.name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Null or blank names fall back to a fixed placeholder so the client never shows an empty
     * name.
     */
    private static String nameOr(String name) {
        return name == null || name.isBlank() ? "Unknown soldier" : name;
    }
}
