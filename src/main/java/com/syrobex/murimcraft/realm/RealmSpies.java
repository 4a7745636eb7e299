package com.syrobex.murimcraft.realm;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.offscreen.Offscreen;
import com.syrobex.murimcraft.offscreen.OffscreenSystem;
import com.syrobex.murimcraft.realm.council.RealmCouncil;
import com.syrobex.murimcraft.realm.decree.RealmDecrees;
import com.syrobex.murimcraft.settlement.event.Garrisons;
import com.syrobex.murimcraft.spy.SpyBodies;
import com.syrobex.murimcraft.spy.SpyModel;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.war.WarSurface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntUnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The eyes of the realm: faction agents who travel to a holding, do a
 * small errand, and either bring back word or are caught.
 *
 * <p>Spies, their intel and the grievances they cause are saved as
 * SavedData. The body a {@link Spy} wears in the world is optional: it is
 * spawned while its target is near and discarded when it is not.
 *
 * <p>Kept: recruiting, one errand at a time, the mission proper, being
 * caught and unmasked, the wage paid from the ledger, and report delivery.
 */
public final class RealmSpies extends SavedData {
    public static final String SYSTEM = "realm";

    /** Persistent-data flag marking a spy body. */
    public static final String BODY_TAG = "MurimRealmSpyBody";

    public enum Result {
        OK, NO_REALM, RANK, NO_TAELS, FULL, NO_SPY, UNKNOWN_MISSION, NO_TARGET, OWN_HOLDING, BUSY, NONE
    }

    // ── State ───────────────────────────────────────────────────────────

    /** One spy. {@link #exposed} raises the next day's risk. */
    public static final class Spy {
        final String id;
        final String faction;
        int cover;
        String mission = "";
        String target = "";
        int daysDone;
        boolean exposed;

        Spy(String id, String faction, int cover) {
            this.id = id;
            this.faction = faction;
            this.cover = cover;
        }

        public String id() {
            return id;
        }

        public String faction() {
            return faction;
        }

        public int cover() {
            return cover;
        }

        public String mission() {
            return mission;
        }

        public String target() {
            return target;
        }

        public int daysDone() {
            return daysDone;
        }

        public boolean exposed() {
            return exposed;
        }

        public boolean idle() {
            return mission.isEmpty();
        }

        static final Codec<Spy> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Spy::id),
                Codec.STRING.fieldOf("faction").forGetter(Spy::faction),
                Codec.INT.optionalFieldOf("cover", 50).forGetter(Spy::cover),
                Codec.STRING.optionalFieldOf("mission", "").forGetter(Spy::mission),
                Codec.STRING.optionalFieldOf("target", "").forGetter(Spy::target),
                Codec.INT.optionalFieldOf("days_done", 0).forGetter(Spy::daysDone),
                Codec.BOOL.optionalFieldOf("exposed", false).forGetter(Spy::exposed)
        ).apply(i, (id, faction, cover, mission, target, done, exposed) -> {
            // Loaded cover is clamped by SpyModel, unlike cover held in memory.
            Spy s = new Spy(id, faction, SpyModel.clamp(cover));
            s.mission = mission;
            s.target = target;
            s.daysDone = done;
            s.exposed = exposed;
            return s;
        }));
    }

    /** What a spy brought home: the holding as it was when they looked. */
    public record Intel(String faction, String mission, String target, String name,
                        int x, int z, long day, long until, List<String> lines) {
        static final Codec<Intel> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("faction").forGetter(Intel::faction),
                Codec.STRING.fieldOf("mission").forGetter(Intel::mission),
                Codec.STRING.fieldOf("target").forGetter(Intel::target),
                Codec.STRING.optionalFieldOf("name", "").forGetter(Intel::name),
                Codec.INT.fieldOf("x").forGetter(Intel::x),
                Codec.INT.fieldOf("z").forGetter(Intel::z),
                Codec.LONG.fieldOf("day").forGetter(Intel::day),
                Codec.LONG.fieldOf("until").forGetter(Intel::until),
                Codec.STRING.listOf().optionalFieldOf("lines", List.of()).forGetter(Intel::lines)
        ).apply(i, Intel::new));

        public Intel {
            // The lines are copied so a stored report cannot change through the caller's list.
            lines = List.copyOf(lines);
        }

        public boolean fresh(long today) {
            return today <= until;
        }

        public int cellX() {
            return WarSurface.cellOf(x);
        }

        public int cellZ() {
            return WarSurface.cellOf(z);
        }
    }

    private record Data(List<Spy> spies, List<Intel> intel, Map<String, Integer> grievance, int next) {
        static final Codec<Data> CODEC = RecordCodecBuilder.create(i -> i.group(
                Spy.CODEC.listOf().optionalFieldOf("spies", List.of()).forGetter(Data::spies),
                Intel.CODEC.listOf().optionalFieldOf("intel", List.of()).forGetter(Data::intel),
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("grievance", Map.of()).forGetter(Data::grievance),
                Codec.INT.optionalFieldOf("next", 0).forGetter(Data::next)
        ).apply(i, Data::new));
    }

    public static final Codec<RealmSpies> CODEC = Data.CODEC
            .xmap(RealmSpies::new,
                    s -> new Data(List.copyOf(s.spies), List.copyOf(s.intel), Map.copyOf(s.grievance), s.next));

    public static final SavedDataType<RealmSpies> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "realm_spies"), RealmSpies::new, CODEC);

    /** Test hook: when set, rewrites each day's risk before the verdict is
     * judged. */
    public static IntUnaryOperator riskForTest;

    /** Most reports kept; the oldest are dropped first. */
    static final int MAX_INTEL = 64;

    public RealmSpies() {
    }

    private RealmSpies(Data d) {
        spies.addAll(d.spies());
        intel.addAll(d.intel());
        grievance.putAll(d.grievance());
        next = d.next();
    }

    public static RealmSpies get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Forget all spies, intel and grievances. */
    public void clear(MinecraftServer server) {
        // Discard live bodies before forgetting them.
        for (UUID body : BODIES.values()) {
            Entity e = server.overworld().getEntity(body);
            if (e != null) {
                e.discard();
            }
        }
        BODIES.clear();
        spies.clear();
        intel.clear();
        grievance.clear();
        setDirty();
    }

    private final List<Spy> spies = new ArrayList<>();
    /** Newest last; one current report per sender, target and mission. */
    private final List<Intel> intel = new ArrayList<>();
    /** (victim faction + "|" + sender faction) → grievance points; they
     * fade by one a day. */
    private final Map<String, Integer> grievance = new LinkedHashMap<>();
    private int next;

    public List<Spy> spies(String faction) {
        return spies.stream().filter(s -> s.faction.equals(faction)).toList();
    }

    public Optional<Spy> spy(String id) {
        for (Spy s : spies) {
            if (s.id.equals(id)) {
                return Optional.of(s);
            }
        }
        return Optional.empty();
    }

    public int grievance(String victim, String sender) {
        return grievance.getOrDefault(victim + "|" + sender, 0);
    }

    public void grieve(String victim, String sender, int points) {
        // Non-positive points and self-grievance are ignored.
        if (points <= 0 || victim.equals(sender)) {
            return;
        }
        grievance.merge(victim + "|" + sender, points, Integer::sum);
        setDirty();
    }

    /** Fresh reports of a faction, newest first. */
    public List<Intel> intel(String faction, long today) {
        List<Intel> out = new ArrayList<>();
        // Walking backwards gives newest first, since reports are appended.
        for (int k = intel.size() - 1; k >= 0; k--) {
            Intel r = intel.get(k);
            if (r.faction.equals(faction) && r.fresh(today)) {
                out.add(r);
            }
        }
        return out;
    }

    /** True while a fresh {@code scout} report of the faction covers this
     * cell: the target's cell or any of its eight neighbours. */
    public boolean reveals(String faction, int cx, int cz, long today) {
        for (Intel r : intel) {
            if (!r.faction.equals(faction) || !r.mission.equals("scout") || !r.fresh(today)) {
                continue;
            }
            // Cell distance uses both axes, so the covered area is the 3-by-3 block of cells
            // around the target.
            if (Math.abs(r.cellX() - cx) <= 1 && Math.abs(r.cellZ() - cz) <= 1) {
                return true;
            }
        }
        return false;
    }

    /** The watchers a holding has against a spy: from its tier, garrison,
     * loyalty, and the host realm's grievance against the sender. */
    public static int watchers(HoldingTier tier, int garrison, int loyalty,
                               int grievance, SpyRules rules) {
        SpyRules.Watch w = rules.watch();
        // Each term is integer-divided, so a garrison of 9 with 4 per watcher adds 2. Loyalty is
        // clamped to 0..100 and negative garrison or grievance count as zero.
        return w.tier(tier)
                + Math.max(0, garrison) / w.perGarrison()
                + Math.clamp(loyalty, 0, 100) / w.perLoyalty()
                + Math.max(0, grievance) / rules.grievancePerWatcher();
    }

    /** One day's risk from {@link SpyModel#risk}, scaled by the rules and
     * capped at 1000. */
    public static int dayRisk(int cover, int watchers, boolean exposed, SpyRules rules) {
        // The product is taken in long before capping, so a large scale cannot overflow int.
        return (int) Math.min(1000L,
                (long) SpyModel.risk(cover, watchers, exposed) * rules.riskScale());
    }

    // ── Orders ──────────────────────────────────────────────────────────

    /** Hire a spy for taels paid up front. */
    public Result recruit(RealmLedger ledger, String faction) {
        if (RealmFactions.get(faction).isEmpty()) {
            return Result.NO_REALM;
        }
        SpyRules rules = SpyRules.of(faction);
        if (spies(faction).size() >= rules.maxSpies()) {
            return Result.FULL;
        }
        Treasury t = ledger.treasury(faction, RealmFactions.rules(faction));
        // Recruit cost is paid in whole taels scaled by 1000 to the treasury's unit; a rule of 3
        // spends 3000. Nothing changes if the treasury refuses.
        if (!t.spendTaels(rules.recruitTaels() * 1000L)) {
            return Result.NO_TAELS;
        }
        // Ids take the faction after its namespace colon plus a counter that only grows, so a
        // faction "ns:lotus" gets "lotus#spy1", "lotus#spy2". Numbers are never reused after a
        // dismissal or capture, since next is saved.
        String id = faction.substring(faction.indexOf(':') + 1) + "#spy" + ++next;
        spies.add(new Spy(id, faction, rules.coverStart()));
        ledger.setDirty();
        setDirty();
        return Result.OK;
    }

    /** Send the idle spy with the best cover on a mission against another
     * faction's holding; one spy per target and mission. */
    public Result send(RealmLedger ledger, String faction,
                       String mission, Holding target, long today) {
        if (RealmFactions.get(faction).isEmpty()) {
            return Result.NO_REALM;
        }
        SpyRules rules = SpyRules.of(faction);
        if (rules.mission(mission).isEmpty()) {
            return Result.UNKNOWN_MISSION;
        }
        if (target == null) {
            return Result.NO_TARGET;
        }
        if (target.faction().equals(faction)) {
            return Result.OWN_HOLDING;
        }
        for (Spy s : spies) {
            // BUSY means one of the sender's spies is already on this mission against this target;
            // a different mission against the same target is allowed.
            if (s.faction.equals(faction) && !s.idle()
                    && s.target.equals(target.id.key()) && s.mission.equals(mission)) {
                return Result.BUSY;
            }
        }
        Spy best = null;
        for (Spy s : spies) {
            if (s.faction.equals(faction) && s.idle()
                    && (best == null || s.cover > best.cover)) {
                best = s;
            }
        }
        if (best == null) {
            return Result.NO_SPY;
        }
        best.mission = mission;
        best.target = target.id.key();
        // A fresh mission starts with no days done and no exposure.
        best.daysDone = 0;
        best.exposed = false;
        setDirty();
        return Result.OK;
    }

    /** Pull a spy off his mission; his cover recovers while idle (see
     * {@link #day}). */
    public Result recall(String faction, String id) {
        Spy s = spy(id).filter(x -> x.faction.equals(faction)).orElse(null);
        if (s == null) {
            return Result.NO_SPY;
        }
        if (s.idle()) {
            // NONE reports that an idle spy had nothing to recall; nothing is changed.
            return Result.NONE;
        }
        s.mission = "";
        s.target = "";
        s.daysDone = 0;
        s.exposed = false;
        setDirty();
        return Result.OK;
    }

    public Result dismiss(MinecraftServer server, String faction, String id) {
        Spy s = spy(id).filter(x -> x.faction.equals(faction)).orElse(null);
        if (s == null) {
            return Result.NO_SPY;
        }
        spies.remove(s);
        // The body is folded after removal so no live entity remains for a spy that no longer
        // exists.
        fold(server, s);
        setDirty();
        return Result.OK;
    }

    // ── The day ─────────────────────────────────────────────────────────

    /** The daily step: grievance fades, wages are paid, missions advance. */
    public void day(MinecraftServer server, RealmLedger ledger, long day) {
        // Grievance fades by one a day.
        grievance.replaceAll((k, g) -> Math.max(0, g - 1));
        grievance.values().removeIf(g -> g <= 0);

        Map<String, List<Spy>> byFaction = new LinkedHashMap<>();
        for (Spy s : spies) {
            byFaction.computeIfAbsent(s.faction, f -> new ArrayList<>()).add(s);
        }
        // 1. Wages per faction: if they go unpaid one spy deserts, the last
        // idle one first, else the last of them.
        for (var e : byFaction.entrySet()) {
            String faction = e.getKey();
            SpyRules rules = SpyRules.of(faction);
            // The wage may be fractional: 0.25 taels rounds to 250 units per spy, so three spies
            // owe 750. A zero or negative wage skips payment and desertion entirely.
            long owed = Math.round(rules.wageTaels() * 1000.0) * e.getValue().size();
            if (owed <= 0 || RealmFactions.get(faction).isEmpty()) {
                continue;
            }
            Treasury t = ledger.treasury(faction, RealmFactions.rules(faction));
            // Partial payment still counts as unpaid, and what was paid is not refunded. At most
            // one spy deserts per faction per day.
            long paid = t.payTaels(owed);
            if (paid >= owed) {
                continue;
            }
            Spy gone = null;
            // The loop keeps overwriting, so the last idle spy in list order is the one chosen,
            // not the first.
            for (Spy s : e.getValue()) {
                if (s.idle()) {
                    gone = s;
                }
            }
            if (gone == null) {
                // With no idle spy, a working spy deserts and his mission is dropped with him.
                gone = e.getValue().getLast();
            }
            spies.remove(gone);
            fold(server, gone);
            ledger.note("Day " + day + ": unpaid, a spy of the "
                    + Realm.factionName(faction) + " deserted.");
        }

        // 2. Cover and missions, in spy order.
        for (Spy s : List.copyOf(spies)) {
            SpyRules rules = SpyRules.of(s.faction);
            if (s.idle()) {
                // Idle cover recovers toward coverStart but never above it; a spy already above
                // the start is pulled down to it.
                s.cover = Math.min(rules.coverStart(), s.cover + rules.coverRecover());
                continue;
            }
            Holding h = ledger.holdingByKey(s.target).orElse(null);
            SpyRules.Mission m = rules.mission(s.mission).orElse(null);
            // A target that vanished, an unknown mission, or a holding that changed hands to the
            // sender all end the mission without any outcome.
            if (h == null || m == null || h.faction().equals(s.faction)) {
                home(server, s); // the mission lost its target: he comes home
                continue;
            }
            // Cover drains before the risk is computed, so the first day already works with
            // reduced cover.
            s.cover = Math.max(0, s.cover - m.drain());
            int watchers = watchers(h.tier, garrison(server, h), h.loyalty(),
                    grievance(h.faction(), s.faction), rules);
            int risk = dayRisk(s.cover, watchers, s.exposed, rules);
            if (riskForTest != null) {
                risk = riskForTest.applyAsInt(risk);
            }
            // The verdict is judged from the spy id and the day, so the same spy on the same day
            // with the same risk always gets the same verdict.
            SpyModel.Verdict v = SpyModel.judge(s.id, day, risk);
            if (v.caught()) {
                caught(server, ledger, s, h, day, "");
                continue;
            }
            // NOTICED carries into the next day's risk; any other surviving verdict clears it.
            s.exposed = (v == SpyModel.Verdict.NOTICED);
            // daysDone counts only days survived; a mission of 3 days completes on the third
            // survived day, and the spy then goes home.
            if (++s.daysDone < m.days()) {
                continue; // the mission runs on
            }
            complete(server, ledger, s, h, day, rules);
            home(server, s);
        }
        // Stale reports are dropped only here, once a day; the read methods also filter by
        // freshness in between.
        intel.removeIf(r -> !r.fresh(day));
        ledger.setDirty();
        setDirty();
    }

    private void home(MinecraftServer server, Spy s) {
        fold(server, s);
        s.mission = "";
        s.target = "";
        s.daysDone = 0;
        s.exposed = false;
    }

    /** The garrison a spy counts: the mustered pool while the holding is
     * not garrisoned in the world, else the holding's own count. */
    static int garrison(MinecraftServer server, Holding h) {
        // Without a server, or when the holding is garrisoned in the world, the holding's own
        // count is used; otherwise the mustered pool if one exists.
        if (server == null || RealmGarrison.garrisoned(server, h)) {
            return h.garrison();
        }
        return Garrisons.pool(server.overworld(), h.id.key())
                .map(Garrisons.Entry::fighters).orElse(h.garrison());
    }

    private void complete(MinecraftServer server, RealmLedger ledger, Spy s,
                          Holding h, long day, SpyRules rules) {
        String sender = Realm.factionName(s.faction);
        switch (s.mission) {
            case "scout" -> report(server, ledger, s, h, day, rules, scoutLines(server, ledger, h));
            case "purse" -> report(server, ledger, s, h, day, rules, purseLines(server, ledger, h.faction(), rules));
            case "sabotage" -> {
                Holding.Order head = h.queue.isEmpty() ? null : h.queue.getFirst();
                // With no order queued or no sabotage days configured, the mission is spent
                // without effect.
                if (head == null || rules.sabotageDays() <= 0) {
                    ledger.note("Day " + day + ": a " + sender
                            + " saboteur found no work under way at " + h.name + ".");
                    tell(server, s.faction, "Your saboteur found no work under way at " + h.name + ".");
                } else {
                    RealmBuilds.delay(ledger, h, rules.sabotageDays());
                    String what = RealmBuilds.describe(head.building(), head.level());
                    ledger.note("Day " + day + ": saboteurs set back the work on " + what
                            + " at " + h.name + " by " + rules.sabotageDays()
                            + (rules.sabotageDays() == 1 ? " day." : " days."));
                    tell(server, s.faction, "Your saboteur set back " + what + " at " + h.name
                            + " by " + rules.sabotageDays()
                            + (rules.sabotageDays() == 1 ? " day." : " days."));
                }
            }
            default -> {
            }
        }
    }

    private void report(MinecraftServer server, RealmLedger ledger, Spy s, Holding h,
                        long day, SpyRules rules, List<String> lines) {
        // One current report per (target, mission): the older letter is burnt.
        intel.removeIf(r -> r.faction.equals(s.faction)
                && r.target.equals(h.id.key()) && r.mission.equals(s.mission));
        intel.add(new Intel(s.faction, s.mission, h.id.key(), h.name,
                h.x, h.z, day, day + rules.intelDays(), lines));
        // The cap trims from the front, which holds the oldest reports because new ones are always
        // appended.
        while (intel.size() > MAX_INTEL) {
            intel.removeFirst();
        }
        ledger.note("Day " + day + ": a spy of the " + Realm.factionName(s.faction)
                + " reported back from " + h.name + ".");
        tell(server, s.faction, "Spy report (" + s.mission + ") from " + h.name + ": "
                + String.join(" ", lines));
    }

    /** What a scout sees at a holding: garrison, people, loyalty, building
     * work, and the owner's armies in or next to its cell. */
    public static List<String> scoutLines(MinecraftServer server, RealmLedger ledger, Holding h) {
        List<String> out = new ArrayList<>();
        out.add(h.name + " (" + h.tier.getSerializedName() + ", "
                + Realm.factionName(h.faction()) + "): garrison "
                + garrison(server, h) + ", people " + h.population()
                + ", loyalty " + h.loyalty() + ".");
        if (h.queue.isEmpty()) {
            out.add("No building under way.");
        } else {
            Holding.Order o = h.queue.getFirst();
            out.add("Building " + RealmBuilds.describe(o.building(), o.level()) + ", "
                    + o.done() + " of " + o.days() + " days"
                    + (h.queue.size() > 1 ? " (" + (h.queue.size() - 1) + " more queued)." : "."));
        }
        int cx = WarSurface.cellOf(h.x);
        int cz = WarSurface.cellOf(h.z);
        for (RealmArmy a : ledger.armies()) {
            if (!a.faction.equals(h.faction())) {
                continue;
            }
            boolean here = h.id.key().equals(a.at())
                    || (Math.abs(WarSurface.cellOf(a.x()) - cx) <= 1
                        && Math.abs(WarSurface.cellOf(a.z()) - cz) <= 1);
            if (!here) {
                continue;
            }
            out.add("Army " + a.id + ": " + a.size() + " men (" + a.describe()
                    + "), morale " + a.morale() + ", supply " + a.supply() + ".");
        }
        return out;
    }

    /** What a purse reader learns: treasury and granary in bands, the decree
     * in force, and the council's motion. */
    public static List<String> purseLines(MinecraftServer server, RealmLedger ledger,
                                          String faction, SpyRules rules) {
        List<String> out = new ArrayList<>();
        Treasury t = ledger.treasury(faction, RealmFactions.rules(faction));
        out.add("Treasury about " + SpyModel.band(t.taels(), rules.band())
                + " taels, granary about " + SpyModel.band(t.food(), rules.band()) + " rations.");
        out.add(ledger.decree(faction)
                .map(a -> "Decree " + RealmDecrees.name(faction, a.id())
                        + ", " + a.daysLeft(ledger.lastDay()) + " days left.")
                .orElse("No decree in force."));
        Optional<RealmCouncil.Motion> motion = server == null
                ? Optional.empty() : RealmCouncil.get(server).motion(faction);
        out.add(motion.map(mo -> "Council motion: " + RealmCouncil.subject(faction, mo)
                        + ", " + mo.yes() + " yes, " + mo.no() + " no.")
                .orElse("The council sits on no motion."));
        return out;
    }

    // ── Being caught ────────────────────────────────────────────────────

    /** A spy is caught: his body is unmasked, his own capital is shamed, and
     * the host realm's grievance against his faction grows. A null server
     * skips the world and the messages. */
    void caught(MinecraftServer server, RealmLedger ledger, Spy s, Holding h,
                long day, String by) {
        SpyRules rules = SpyRules.of(s.faction);
        // The spy is dropped before the body lookup, but bodyOf reads BODIES and not the list, so
        // the body is still found.
        spies.remove(s);
        Entity body = server == null ? null : bodyOf(server, s);
        if (body != null) {
            unmask(server, body, s);
        }
        // The entry is removed even without a server or a live body, so no stale mapping survives
        // the spy.
        BODIES.remove(s.id);
        // The sender's capital loses loyalty.
        Holding capital = capital(ledger, s.faction);
        if (capital != null && rules.caughtLoyalty() > 0) {
            capital.loyalty = Math.max(0, capital.loyalty - rules.caughtLoyalty());
        }
        if (rules.caughtGrievance() > 0) {
            // The key is victim then sender, matching grievance(victim, sender) and the host's
            // watchers against later spies of the same sender.
            grievance.merge(h.faction() + "|" + s.faction, rules.caughtGrievance(), Integer::sum);
        }
        // An empty by means the daily watch caught him; otherwise by names the accusing player.
        ledger.note("Day " + day + ": " + (by.isEmpty() ? "the watch at " + h.name : by
                + " at " + h.name) + " caught a spy of the " + Realm.factionName(s.faction)
                + " (" + s.mission + "); the " + Realm.factionName(h.faction())
                + " will remember" + ((capital != null && rules.caughtLoyalty() > 0)
                ? (", and " + capital.name + " is shamed.") : "."));
        if (server != null) {
            tell(server, s.faction, "Your spy at " + h.name + " was caught.");
        }
        ledger.setDirty();
        setDirty();
    }

    static Holding capital(RealmLedger ledger, String faction) {
        // A palace is taken first; otherwise the holding of the highest tier by enum order, the
        // first one found on a tie. Null when the faction holds nothing.
        Holding best = ledger.first(faction, HoldingTier.PALACE).orElse(null);
        if (best != null) {
            return best;
        }
        for (Holding h : ledger.holdings()) {
            if (h.faction().equals(faction) && (best == null || h.tier.ordinal() > best.tier.ordinal())) {
                best = h;
            }
        }
        return best;
    }

    /** A spy's messages go to his faction's online players who may command
     * spies. */
    private static void tell(MinecraftServer server, String faction, String line) {
        if (server == null || server.getPlayerList() == null) {
            return;
        }
        Component c = Component.literal(line);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (RealmGovernance.realmOf(p).map(faction::equals).orElse(false)
                    && SpyCommand.mayCommand(p)) {
                p.sendSystemMessage(c);
            }
        }
    }

    // ── Riding ──────────────────────────────────────────────────────────

    /** Spy id → live body UUID. Not saved: bodies are rebuilt when needed. */
    private static final Map<String, UUID> BODIES = new HashMap<>();

    /** Embody working spies near their targets and fold the rest. Returns
     * at once when there are no spies and no bodies. */
    public static void tick(MinecraftServer server) {
        RealmSpies data = get(server);
        // With bodies still mapped the loop runs even when no spies remain, so the final cleanup
        // can drop them.
        if (data.spies.isEmpty() && BODIES.isEmpty()) {
            return;
        }
        ServerLevel level = server.overworld();
        RealmLedger ledger = RealmLedger.get(server);
        for (Spy s : data.spies) {
            // Idle spies and spies with a lost target fold their bodies.
            Holding h = s.idle() ? null : ledger.holdingByKey(s.target).orElse(null);
            Entity e = bodyOf(server, s);
            if (h == null) {
                if (e != null) {
                    fold(server, s);
                }
                continue;
            }
            BlockPos at = spot(level, h);
            // The last flag tells Offscreen whether a body already stands.
            boolean near = Offscreen.near(level, at, 64, e != null);
            if (!near) {
                if (e != null) {
                    fold(server, s);
                }
                continue;
            }
            // A body is spawned only when none exists and the spot can hold one; an existing body
            // is left where it stands.
            if (e != null || !Offscreen.embodiable(level, at.getX(), at.getZ())) {
                continue;
            }
            embody(level, s, h, at);
        }
        // Mapping entries of spies that were removed elsewhere are dropped here; their entities
        // are not discarded by this line.
        BODIES.keySet().removeIf(id -> data.spy(id).isEmpty()); // spies no longer kept
    }

    /** Where a spy's body stands: a few blocks off the holding, on the
     * surface. */
    static BlockPos spot(ServerLevel level, Holding h) {
        int x = h.x + 7;
        int z = h.z + 5;
        return new BlockPos(x, Offscreen.surface(level, x, z, level.getSeaLevel()), z);
    }

    private static void embody(ServerLevel level, Spy s, Holding h, BlockPos at) {
        SectVillager v = MurimVillages.VILLAGER.get().create(level, EntitySpawnReason.EVENT);
        Identifier disguise = disguise(h);
        // The villager is created before the disguise is checked; when either is null nothing is
        // added to the world.
        if (v == null || disguise == null) {
            return; // no body without a disguise
        }
        // The sect is set before the spawn is finalized and the body dressed.
        v.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        v.setSect(disguise);
        v.finalizeSpawn(level, level.getCurrentDifficultyAt(v.blockPosition()),
                EntitySpawnReason.EVENT, null);
        SpyBodies.dress(v, SYSTEM, s.id);
        v.getPersistentData().putBoolean(BODY_TAG, true);
        v.setPersistenceRequired(); // a spy must not despawn
        if (level.addFreshEntity(v)) {
            // The mapping is recorded only if the entity was actually added, so a refused spawn
            // leaves the spy bodiless and retried on a later tick.
            BODIES.put(s.id, v.getUUID());
        }
    }

    /** The sect a spy's body wears: for an alliance holding its stake's sect
     * (the arts sect if it has none), else the holding's faction. */
    static Identifier disguise(Holding h) {
        if (h.faction().equals(RealmFactions.ALLIANCE_ID)) {
            String sect = h.stake().sect();
            // An unparsable sect or faction gives a null disguise, and the spy then gets no body.
            return sect.isEmpty() ? MurimAlliance.ARTS_SECT : Identifier.tryParse(sect);
        }
        return Identifier.tryParse(h.faction());
    }

    private static Entity bodyOf(MinecraftServer server, Spy s) {
        UUID id = BODIES.get(s.id);
        return id == null ? null : server.overworld().getEntity(id);
    }

    /** The live body of a spy, if there is one. */
    public static Optional<Entity> body(MinecraftServer server, String id) {
        UUID uuid = BODIES.get(id);
        return Optional.ofNullable(uuid == null ? null : server.overworld().getEntity(uuid));
    }

    private static void fold(MinecraftServer server, Spy s) {
        UUID id = BODIES.remove(s.id);
        // A null server still removes the mapping but cannot discard the entity.
        Entity e = id == null || server == null ? null : server.overworld().getEntity(id);
        if (e != null) {
            e.discard();
        }
    }

    /** Tell players within 64 blocks who the spy served, puff, and discard
     * the body. */
    private static void unmask(MinecraftServer server, Entity body, Spy s) {
        Component line = Component.translatable("murimcraft.realm.spy.unmasked",
                Realm.factionName(s.faction));
        for (ServerPlayer p : server.overworld().players()) {
            // 4096 is 64 squared, so this is a 64-block radius.
            if (p.distanceToSqr(body) <= 4096) {
                p.sendSystemMessage(line, true);
            }
        }
        if (body.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.POOF, body.getX(), body.getY() + 1, body.getZ(),
                    12, 0.3, 0.5, 0.3, 0.02);
        }
        body.discard();
    }

    // ── The seams ───────────────────────────────────────────────────────

    /** Offscreen hooks: fold all bodies, forget unloaded ones, and mark
     * untracked spy bodies loaded from disk as orphans. */
    public static final OffscreenSystem OFFSCREEN = new OffscreenSystem() {
        @Override
        public String id() {
            return "realm_spy";
        }

        @Override
        public void foldAll(MinecraftServer server) {
            for (UUID id : BODIES.values()) {
                Entity e = server.overworld().getEntity(id);
                if (e != null) {
                    e.discard();
                }
            }
            BODIES.clear();
        }

        @Override
        public void onUnloaded(MinecraftServer server, Entity entity) {
            if (entity.getPersistentData().getBooleanOr(BODY_TAG, false)) {
                // Only the mapping is forgotten; the spy stays and may be embodied again later.
                BODIES.values().remove(entity.getUUID());
            }
        }

        @Override
        public boolean orphan(MinecraftServer server, Entity entity, boolean fromDisk) {
            // Only bodies loaded from disk and not in the mapping count as orphans; since the
            // mapping is not saved, every tagged body from a previous run qualifies.
            return fromDisk
                    && entity.getPersistentData().getBooleanOr(BODY_TAG, false)
                    && !BODIES.containsValue(entity.getUUID());
        }
    };

    /** Lets a player of another realm accuse a spy body, and raises
     * suspicion near foreign spy bodies. */
    public static final SpyBodies.Watcher WATCHER = new SpyBodies.Watcher() {
        @Override
        public SpyBodies.Verdict accuse(ServerPlayer player, Entity target) {
            String id = SpyBodies.id(target, SYSTEM);
            if (id.isEmpty()) {
                return SpyBodies.Verdict.PASS;
            }
            MinecraftServer server = player.level().getServer();
            RealmSpies data = get(server);
            Spy s = data.spy(id).orElse(null);
            if (s == null) {
                return SpyBodies.Verdict.PASS;
            }
            // Only players of another realm can unmask a spy.
            String mine = RealmGovernance.realmOf(player).orElse("");
            // A player without a realm, or of the spy's own realm, cannot accuse.
            if (mine.isEmpty() || mine.equals(s.faction)) {
                return SpyBodies.Verdict.IGNORED;
            }
            RealmLedger ledger = RealmLedger.get(server);
            Holding h = ledger.holdingByKey(s.target).orElse(null);
            // A spy whose target is gone cannot be caught by accusation, because caught() needs
            // the holding for grievance and the message.
            if (h == null) {
                return SpyBodies.Verdict.IGNORED;
            }
            // The capture is dated by the ledger's last day, not the current tick.
            data.caught(server, ledger, s, h, ledger.lastDay(), player.getGameProfile().name());
            return SpyBodies.Verdict.CAUGHT;
        }

        @Override
        public boolean suspicion(ServerPlayer player, Entity target) {
            // Suspicious while a body of another realm's spy stands within
            // 64 blocks of the target.
            if (BODIES.isEmpty()) {
                return false;
            }
            MinecraftServer server = player.level().getServer();
            String mine = RealmGovernance.realmOf(player).orElse("");
            for (Spy s : get(server).spies) {
                Entity e = bodyOf(server, s);
                // 4096 is 64 squared. A player without a realm compares against the empty string,
                // so every spy body counts as foreign to him.
                if (e != null && !s.faction.equals(mine) && e.distanceToSqr(target) <= 4096) {
                    return true;
                }
            }
            return false;
        }
    };

    /** Tick offset within each second at which the spy bodies are updated. */
    private static final int CAST_PHASE = 11;

    public static void install() {
        Offscreen.register(OFFSCREEN);
        SpyBodies.register(WATCHER);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // Bodies are updated once a second, on tick 11 of every 20.
            if (e.getServer().getTickCount() % 20 == CAST_PHASE) {
                tick(e.getServer());
            }
        });
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> SpyCommand.register(e.getDispatcher()));
    }
}
