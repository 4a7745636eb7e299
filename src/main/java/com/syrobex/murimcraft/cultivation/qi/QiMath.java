package com.syrobex.murimcraft.cultivation.qi;

import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.QiFamily;
import com.syrobex.murimcraft.data.QiType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * Pure functions of the qi system: the affinity a host meets a lot with, the relations between
 * types, clashes, storage capacity, draw rate, burn thresholds, ageing and shrinking. Kept free of
 * game state.
 */
public final class QiMath {
    private QiMath() {}

    /** Ticks per minute — the clock every ageing rate is defined against. */
    public static final long MINUTE = 1200L;
    /** Affinity gained per baihui point. */
    public static final float BAIHUI_STEP = 0.02F;
    /** The most affinity baihui can add. */
    public static final float BAIHUI_MAX = 0.2F;

    /** How two qi types meet; {@code k} scales the clash between them. */
    public enum Relation {
        HARMONY(0f), OPPOSED(2f), PREY(0f), FOUL(1f),
        CLEANSED(0.5f), CORRODES(0.5f), FEEDS(0f), FED(0f), CLASH(1f), CLASHED(1f);
        public final float k;
        Relation(float k) { this.k = k; }
        /** Whether this meeting causes any clash at all. */
        public boolean fights() { return k > 0; }
    }

    /** The relation between two types, in order: same type, same family and element, neutral or
     *  harmonising types are in harmony; demonic against pure is opposed; a demonic type meeting a
     *  non-demonic one is prey in a demonic body and foul otherwise; poison is cleansed by pure and
     *  corrodes anything else; otherwise the element cycle decides. */
    public static Relation relation(QiType a, QiType b, boolean sameType, ElementTable table,
                                    boolean demonicBody) {
        Optional<ElementTable.Element> ea = a.element();
        Optional<ElementTable.Element> eb = b.element();

        // These checks run in order, and the first match decides. A harmonising type therefore
        // cancels even a demonic-pure opposition.
        if (sameType) return Relation.HARMONY;
        if (a.family() == b.family() && (ea.isEmpty() || eb.isEmpty() || ea.get() == eb.get()))
            return Relation.HARMONY;
        if (a.family() == QiFamily.NEUTRAL || b.family() == QiFamily.NEUTRAL) return Relation.HARMONY;
        if (a.harmonises() || b.harmonises()) return Relation.HARMONY;

        boolean ad = a.family() == QiFamily.DEMONIC;
        boolean bd = b.family() == QiFamily.DEMONIC;
        if ((ad && b.family() == QiFamily.PURE) || (bd && a.family() == QiFamily.PURE))
            return Relation.OPPOSED;
        // This is reached only when exactly one side is demonic and the other is not pure.
        if (ad != bd) return demonicBody ? Relation.PREY : Relation.FOUL;

        boolean ap = a.family() == QiFamily.POISON;
        boolean bp = b.family() == QiFamily.POISON;
        if ((ap && b.family() == QiFamily.PURE) || (bp && a.family() == QiFamily.PURE))
            return Relation.CLEANSED;
        if (ap != bp) return Relation.CORRODES;

        if (ea.isEmpty() || eb.isEmpty() || ea.get() == eb.get()) return Relation.HARMONY;
        // Arguments are a then b. CLASH means a controls b, and the caller treats index i as the
        // controller.
        return switch (table.relation(ea.get(), eb.get())) {
            case GENERATES -> Relation.FEEDS;
            case GENERATED_BY -> Relation.FED;
            case CONTROLS -> Relation.CLASH;
            case CONTROLLED_BY -> Relation.CLASHED;
            case SAME -> Relation.HARMONY;
        };
    }

    /**
     * Whether the controlled force insults its controller: it holds at least twice the controller's
     * mass (and the controller has any), so the control turns back on the controller.
     */
    public static boolean insult(float controller, float controlled) {
        // The comparison holds at exactly twice the controller's mass. A controller of zero is
        // never insulted, even though any controlled mass passes the first test.
        return controlled >= 2f * controller && controller > 0f;
    }

    /**
     * Everything needed to read affinities for a refining host: its own type, its sect and method
     * (for sibling lots), its method's alignment, its poison body rung and its baihui points.
     */
    public record Refiner(Identifier typeId,
                          QiType type,
                          Optional<Identifier> sect,
                          Identifier method,
                          com.syrobex.murimcraft.data.CultivationMethod.Alignment alignment,
                          int poisonRung,
                          int baihui) {
        /** A Refiner with no baihui points. */
        public Refiner(Identifier typeId, QiType type, Optional<Identifier> sect, Identifier method,
                       com.syrobex.murimcraft.data.CultivationMethod.Alignment alignment, int poisonRung) {
            this(typeId, type, sect, method, alignment, poisonRung, 0);
        }
    }

    /** An affinity and the word for how the host met the lot. */
    public record Affinity(float value, String relation) {}

    /** The key tuning values are looked up by: the family name, or {@code "elemental"}. */
    public static String kind(QiFamily f) {
        return switch (f) {
            case PURE -> "pure";
            case NEUTRAL -> "neutral";
            case POISON -> "poison";
            case DEMONIC -> "demonic";
            default -> "elemental";
        };
    }

    /**
     * Whether the lot is a sibling of the host's own path: the lot's signature is the host's sect or
     * its method.
     */
    private static boolean sibling(Refiner r, QiType lot) {
        return lot.signatureOf()
                .filter(s -> r.sect().filter(s::equals).isPresent() || s.equals(r.method()))
                .isPresent();
    }

    /**
     * How efficiently a host refines one type, without baihui: own type, sibling, same family, then
     * by the lot's family and, for elemental lots, the element cycle.
     */
    private static Affinity baseAffinity(QiRules rules, Refiner r, Identifier lotId, QiType lot,
                                       ElementTable table) {
        String kind = kind(r.type().family());
        if (lotId.equals(r.typeId())) return of(rules, kind, "own", 1.10f);
        if (sibling(r, lot)) return of(rules, kind, "sibling", 1.05f);
        if (lot.family() == r.type().family()) return of(rules, kind, "family", 1.0f);

        if (r.type().family() == QiFamily.DEMONIC) {
            // A demonic host corrupts what it takes: the corruption yield for the lot's family.
            return new Affinity(rules.demonic().yield(kind(lot.family()))
                    * rules.affinity("demonic", "own", 1.10f), "corrupt");
        }
        return switch (lot.family()) {
            case PURE -> of(rules, kind, "pure", 0.95f);
            case NEUTRAL -> of(rules, kind, "neutral", 0.90f);
            case POISON -> {
                Affinity a = of(rules, kind, "poison", 0.20f);
                // The rung is clamped to 0..4, so the poison body list must hold five entries. The
                // body value replaces the base only when it is higher.
                float body = rules.refine().poisonBody().get(Math.clamp(r.poisonRung(), 0, 4));
                yield body > a.value() ? new Affinity(body, "poison") : a;
            }
            case DEMONIC -> {
                if (r.alignment() == com.syrobex.murimcraft.data.CultivationMethod.Alignment.UNORTHODOX) {
                    // This reads only the clash scale. A lot scaled below 1 is treated as evil,
                    // not demonic.
                    boolean evil = lot.clashScale() < 1f; // a clash scale below 1 marks evil qi
                    yield of(rules, "unorthodox", evil ? "evil" : "demonic", evil ? 0.80f : 0.50f);
                }
                yield of(rules, kind, "demonic", 0.25f);
            }
            default -> { // elemental lot: read the element cycle
                Optional<ElementTable.Element> me = r.type().element();
                Optional<ElementTable.Element> le = lot.element();
                if (me.isEmpty() || le.isEmpty()) yield of(rules, kind, "other", 0.80f);
                // The order is lot then host. GENERATES here means the lot generates the host's
                // element, so it is the mother.
                yield switch (table.relation(le.get(), me.get())) {
                    case GENERATES -> of(rules, kind, "mother", 0.85f);
                    case GENERATED_BY -> of(rules, kind, "child", 0.60f);
                    case CONTROLS, CONTROLLED_BY -> of(rules, kind, "clash", 0.40f);
                    case SAME -> of(rules, kind, "family", 1.0f);
                };
            }
        };
    }

    /**
     * The affinity a host meets a lot with, baihui included: a host with baihui points, refining a
     * signed lot that is neither its own type nor a sibling, with neither side demonic, gains
     * {@link #BAIHUI_STEP} per point up to {@link #BAIHUI_MAX}, never above its own-type affinity and
     * never below the base.
     */
    public static Affinity affinity(QiRules rules, Refiner r, Identifier lotId, QiType lot,
                                    ElementTable table) {
        Affinity base = baseAffinity(rules, r, lotId, lot, table);
        if (r.baihui() <= 0) return base;
        if (lot.signatureOf().isEmpty()) return base; // no signature
        if (lotId.equals(r.typeId())) return base; // own type
        if (sibling(r, lot)) return base;
        if (r.type().family() == QiFamily.DEMONIC || lot.family() == QiFamily.DEMONIC) return base;
        float own = rules.affinity(kind(r.type().family()), "own", 1.10f);
        // For example, with base 0.80, 15 points and own 1.10, the bonus caps at 0.20 and gives
        // 1.00. The outer max keeps a base already above own from being lowered.
        float tide = Math.min(own, base.value() + Math.min(BAIHUI_MAX, BAIHUI_STEP * r.baihui()));
        return new Affinity(Math.max(base.value(), tide), base.relation());
    }

    private static Affinity of(QiRules rules, String kind, String relation, float fallback) {
        return new Affinity(rules.affinity(kind, relation, fallback), relation);
    }

    /**
     * The impurity a lot carries in: its own impurity, less the share stripped for the relation it
     * was met with.
     */
    public static float carriedImpurity(QiRules rules, float lotImpurity, String relation) {
        // A relation with no strip entry strips nothing. The result stays in 0..1 even when the
        // configured share lies outside that range.
        return Math.clamp(lotImpurity * (1f - rules.strip().getOrDefault(relation, 0f)), 0f, 1f);
    }

    /** Storage capacity: share × span × the method's capacity. */
    public static float capacity(QiRules rules, float span, float methodCapacity) {
        return rules.store().capacityShare() * Math.max(0f, span) * Math.max(0f, methodCapacity);
    }

    /** Years refined per second: the refine share of the span spread over the sitting time, scaled by
     *  seat and method. */
    public static float refineRate(QiRules rules, float span, int sittingSeconds, float seat, float method) {
        // The sitting time is floored at one second, so zero or negative values do not divide by
        // zero.
        return rules.refine().share() * Math.max(0f, span)
                / Math.max(1, sittingSeconds) * seat * method;
    }

    /** Whether the stored total has reached the burn threshold. */
    public static boolean burning(QiRules rules, float total, float capacity) {
        // A capacity of zero never burns, no matter how much is stored.
        return capacity > 0 && total >= rules.store().burnAt() * capacity;
    }

    /** Leak from the mass held past capacity. */
    public static float overflowLeak(QiRules rules, float total, float capacity) {
        return Math.max(0f, total - capacity) * rules.store().overflowLeak();
    }

    /** Shrinks every lot by the same proportion so that {@code amount} years are removed in total. */
    public static List<StoredQi.Lot> shrink(List<StoredQi.Lot> lots, float amount) {
        float total = 0;
        for (StoredQi.Lot l : lots) total += l.years();
        // With nothing to remove or nothing held, the same list is returned unchanged.
        if (amount <= 0 || total <= 0) return lots;
        // Removing the total or more zeroes every lot, without going negative. For example,
        // removing 3 of 12 years keeps 0.75 of each lot.
        float keep = Math.max(0f, 1f - amount / total);
        List<StoredQi.Lot> out = new ArrayList<>(lots.size());
        for (StoredQi.Lot l : lots) out.add(l.withYears(l.years() * keep));
        return out;
    }

    /** A lot's fresh window in minutes: the type's, else the origin's. */
    public static float freshMinutes(QiRules rules, QiType type, StoredQi.Lot lot) {
        return type.freshMinutes().orElseGet(() -> rules.ageing().freshMinutes(lot.origin().key()));
    }

    /** A lot aged over a stretch: what is left, and how much of what was lost turned resentful. */
    public record Aged(StoredQi.Lot lot, float resentful) {}

    /** Ages a lot over {@code from..to}: past its fresh window it leaks per minute and gains impurity,
     *  and a kill-born lot also turns part of its mass resentful. {@code canResent} is false for lots
     *  that are already resentful. */
    public static Aged age(QiRules rules, QiType type, StoredQi.Lot lot,
                           long from, long to, boolean canResent) {
        // Staleness starts at the lot's birth plus its fresh window. Ageing counts only from the
        // later of that point and {@code from}, so a stretch that ends inside the window changes
        // nothing.
        long staleFrom = lot.since() + (long) (freshMinutes(rules, type, lot) * MINUTE);
        long start = Math.max(from, staleFrom);
        if (to <= start) return new Aged(lot, 0f);

        double minutes = (to - start) / (double) MINUTE;
        float leak = rules.ageing().leakPerMinute();
        float resent = (lot.killBorn() && canResent) ? rules.ageing().resentfulPerMinute() : 0f;
        double loss = Math.min(1.0, leak + resent);

        // Each minute keeps (1 - loss) of the mass, so 10 years at loss 0.01 over 100 minutes
        // leaves about 10 × 0.99^100 ≈ 3.66 years. The loss is capped at 1, so a leak and resent
        // rate summing past 1 empties the lot in one minute instead of driving the mass negative.
        float left = (float) (lot.years() * Math.pow(1.0 - loss, minutes));
        float lost = lot.years() - left;
        // The lost mass splits between leak and resentment in proportion to their rates. With leak
        // 0.01 and resent 0.03, three quarters of what was lost turns resentful. The guard keeps a
        // zero total rate from dividing by zero.
        float toResent = loss <= 0.0 ? 0f : (float) (lost * resent / loss);

        float impurity = (float) Math.min(1.0, lot.impurity()
                + rules.ageing().impurityPerMinute() * minutes);
        // The rebuilt lot keeps its original {@code since}, so the fresh window is never restarted
        // by ageing.
        return new Aged(new StoredQi.Lot(lot.type(), left, impurity, lot.since(), lot.origin()), toResent);
    }

    /** Whether the lot's fresh window has passed. */
    public static boolean stale(QiRules rules, QiType type, StoredQi.Lot lot, long now) {
        return now >= lot.since() + (long) (freshMinutes(rules, type, lot) * MINUTE);
    }

    /** The minutes left in the lot's fresh window. */
    public static float freshLeft(QiRules rules, QiType type, StoredQi.Lot lot, long now) {
        // The fresh end is computed in float, so very large tick counts lose precision here. The
        // floor at zero means stale lots report no time left.
        return Math.max(0f, (lot.since() + freshMinutes(rules, type, lot) * MINUTE - now)
                / MINUTE);
    }

    /** Ages every lot and merges the resentful qi they gave off into one resentful lot. */
    public static List<StoredQi.Lot> ageAll(QiRules rules,
                                            java.util.function.Function<Identifier, QiType> types,
                                            List<StoredQi.Lot> lots, long from, long to,
                                            Identifier resentful) {
        List<StoredQi.Lot> out = new ArrayList<>(lots.size());
        float spill = 0f;
        for (StoredQi.Lot l : lots) {
            // Resentful lots are aged with {@code canResent} false, so resentful qi never spawns
            // more resentful qi.
            Aged a = age(rules, types.apply(l.type()), l, from, to, !l.type().equals(resentful));
            out.add(a.lot());
            spill += a.resentful();
        }
        // Tiny spills are dropped so that float dust does not create a new near-empty lot every
        // tick. The spill enters at full impurity, stamped at {@code to}, as kill-born.
        if (spill > 1e-6f) {
            out = merge(rules, types, out,
                    new StoredQi.Lot(resentful, spill, 1f, to, StoredQi.Origin.KILL));
        }
        return out;
    }

    /** Folds a portion into the reserve: same-type lots combine mass-weighted, and the list is capped
     *  at {@code maxLots} by folding the smallest lots into their family's base type (or the neutral
     *  base, if already a base type). */
    public static List<StoredQi.Lot> merge(QiRules rules,
                                           java.util.function.Function<Identifier, QiType> types,
                                           List<StoredQi.Lot> lots, StoredQi.Lot portion) {
        List<StoredQi.Lot> out = new ArrayList<>(lots);
        add(out, portion);

        int guard = 0;
        // The guard bounds the loop at 64 folds. Each fold removes one lot, but it may add a lot
        // of a new base type, so the list can shrink by zero in one pass.
        while (out.size() > rules.store().maxLots() && guard++ < 64) {
            // Fold the thinnest lot, other than a neutral base, into its family's base type.
            StoredQi.Lot small = out.stream()
                    .filter(l -> !l.type().equals(baseOf(l.type(), QiFamily.NEUTRAL)))
                    .min(java.util.Comparator.comparingDouble(StoredQi.Lot::years)).orElse(null);
            if (small == null) break;
            out.remove(small);
            Identifier base = baseOf(small.type(), types.apply(small.type()).family());
            // A base type would fold into itself forever, so it folds into the neutral base
            // instead. A base type folding into neutral combines with any existing neutral lot.
            if (base.equals(small.type())) {
                base = baseOf(small.type(), QiFamily.NEUTRAL);
            }
            add(out, new StoredQi.Lot(base, small.years(), small.impurity(), small.since(), small.origin()));
        }
        return out;
    }

    /** The base type of a family, in the namespace of {@code like}. */
    public static Identifier baseOf(Identifier like, QiFamily family) {
        return Identifier.fromNamespaceAndPath(like.getNamespace(), family.id());
    }

    /** Adds one lot to the list, combining it with a lot of the same type. */
    private static void add(List<StoredQi.Lot> out, StoredQi.Lot p) {
        for (int i = 0; i < out.size(); i++) {
            StoredQi.Lot l = out.get(i);
            if (!l.type().equals(p.type())) continue;
            float years = l.years() + p.years();
            // If both lots total zero years, the incoming portion is dropped and the existing lot
            // stays unchanged. This also avoids dividing by zero in the weights below.
            if (years <= 0f) return;
            float wl = l.years() / years;
            float wp = p.years() / years;
            // Impurity and birth tick are averaged by mass. For example, 3 years at impurity 0.2
            // plus 1 year at 0.6 give 4 years at 0.3. On equal mass, the existing lot keeps its
            // origin.
            out.set(i, new StoredQi.Lot(l.type(), years,
                    l.impurity() * wl + p.impurity() * wp,
                    Math.round((double) l.since() * wl + (double) p.since() * wp),
                    p.years() > l.years() ? p.origin() : l.origin())); // the bigger lot's origin
            return;
        }
        out.add(p);
    }

    /**
     * The order refining draws the reserve: the focused type first, then by host affinity, then by
     * mass.
     */
    public static List<StoredQi.Lot> order(List<StoredQi.Lot> lots, Optional<Identifier> focus,
                                           java.util.function.ToDoubleFunction<StoredQi.Lot> affinity) {
        List<StoredQi.Lot> out = new ArrayList<>(lots);
        // Ties in focus and affinity fall to the larger lot. The sort is stable, so any remaining
        // ties keep the reserve order.
        out.sort(Comparator
                .comparingInt((StoredQi.Lot l) -> focus.filter(l.type()::equals).isPresent() ? 0 : 1)
                .thenComparing(Comparator.comparingDouble(affinity).reversed())
                .thenComparing(Comparator.comparingDouble(StoredQi.Lot::years).reversed()));
        return out;
    }

    /** How much one lot gave up and yielded this refining second, and the affinity that decided it. */
    public record Drawn(StoredQi.Lot from, float drawn, float gained, Affinity affinity) {}

    /**
     * Draws one second's refining out of a reserve: up to {@code rate} years drawn and {@code room}
     * gained, walking the lots in {@code order}, each yielding at its affinity times
     * {@code efficiency}.
     */
    public static List<Drawn> draw(List<StoredQi.Lot> order, float rate, float room,
                                   java.util.function.Function<StoredQi.Lot, Affinity> affinity,
                                   float efficiency) {
        List<Drawn> out = new ArrayList<>();
        float left = rate;
        float space = room;
        for (StoredQi.Lot l : order) {
            if (left <= 1e-7f || space <= 1e-7f) break;
            Affinity a = affinity.apply(l);
            // The floor of 1e-4 keeps {@code space / per} finite when affinity or efficiency is
            // zero. Such a lot is then drawn at almost no gain.
            float per = Math.max(1e-4f, a.value() * efficiency); // qi gained per consumed year
            // The take is bounded by the rate still unspent, the lot's mass and the room left. For
            // example, with room 2 and per 0.5, at most 4 years can be taken.
            float take = Math.min(Math.min(left, l.years()), space / per);
            if (take <= 0f) continue;
            float gain = take * per;
            out.add(new Drawn(l, take, gain, a));
            left -= take;
            space -= gain;
        }
        return out;
    }

    /** The reserve after those draws leave it. */
    public static List<StoredQi.Lot> remove(List<StoredQi.Lot> lots, List<Drawn> drawn) {
        List<StoredQi.Lot> out = new ArrayList<>(lots.size());
        for (StoredQi.Lot l : lots) {
            float y = l.years();
            // Draws are matched by type, not by identity. This relies on the reserve holding at
            // most one lot per type, which {@link #add} keeps.
            for (Drawn d : drawn) if (d.from().type().equals(l.type())) y -= d.drawn();
            out.add(l.withYears(Math.max(0f, y)));
        }
        return out;
    }

    /**
     * Whether two types' families may mix: true unless the rules mark them incompatible.
     */
    public static boolean compatible(QiRules rules, QiType from, QiType to) {
        return !rules.incompatible(from.family(), to.family());
    }

    // ------------------------------------------------------------------ clash

    /** What one clash second did: the reserve it left behind, the turbulence it stirred, the poison
     *  toxin it caused, the first pair that fought, whether any insult happened, and the turbulence
     *  from foul qi. */
    public record Second(List<StoredQi.Lot> lots, float turbulence, float toxin,
                         StoredQi.Lot @org.jspecify.annotations.Nullable [] clash,
                         boolean insult, float foul) {
        public boolean fought() { return clash != null; }
    }

    /** Whether a non-demonic body filters its demonic qi: there is pure qi, and the demonic mass is at
     *  most {@code filterShare} × the pure mass. */
    public static boolean filtering(QiRules rules,
                                    java.util.function.Function<Identifier, QiType> types,
                                    List<StoredQi.Lot> lots, boolean demonicBody) {
        if (demonicBody) return false;
        float p = sum(types, lots, QiFamily.PURE);
        float d = sum(types, lots, QiFamily.DEMONIC);
        return d > 0 && p > 0 && d <= rules.demonic().filterShare() * p;
    }

    public static float sum(java.util.function.Function<Identifier, QiType> types,
                     List<StoredQi.Lot> lots, QiFamily family) {
        float t = 0;
        for (StoredQi.Lot l : lots) if (types.apply(l.type()).family() == family) t += l.years();
        return t;
    }

    /**
     * One second of internal clash between every pair of lots, at the base body tolerance.
     *
     * @param demonicBody  the host's own type is demonic
     * @param poisonBody   the host's own type is poison, so corrosion causes no toxin
     * @param seated       a seated cultivator — the rate is scaled by {@code clash.seated}
     */
    public static Second clash(QiRules rules,
                               java.util.function.Function<Identifier, QiType> types,
                               ElementTable table, List<StoredQi.Lot> lots,
                               float capacity, boolean demonicBody, boolean poisonBody, boolean seated) {
        return clash(rules, types, table, lots, capacity, demonicBody, poisonBody, seated, 1f);
    }

    /**
     * {@link #clash} with the clash rate scaled by {@code bodyTolerance}.
     */
    public static Second clash(QiRules rules,
                               java.util.function.Function<Identifier, QiType> types,
                               ElementTable table, List<StoredQi.Lot> lots,
                               float capacity, boolean demonicBody, boolean poisonBody, boolean seated,
                               float bodyTolerance) {
        QiRules.Clash c = rules.clash();
        int n = lots.size();
        // The floor stops a zero capacity from dividing by zero. It also makes turbulence very
        // large in that case.
        float cap = Math.max(0.001f, capacity);
        // A negative tolerance is treated as zero, which stops all clash loss and clash
        // turbulence. Feeding and foul turbulence still apply.
        float rate = c.rate() * (seated ? c.seated() : 1f) * Math.max(0f, bodyTolerance);
        float[] loss = new float[n];
        float[] gain = new float[n];
        QiType[] t = new QiType[n];

        int harmoniser = -1;
        for (int i = 0; i < n; i++) {
            t[i] = types.apply(lots.get(i).type());
            if (t[i].harmonises() && (harmoniser < 0 || lots.get(i).years() > lots.get(harmoniser).years())) {
                harmoniser = i;
            }
        }
        boolean filters = filtering(rules, types, lots, demonicBody);

        float turb = 0f;
        float toxin = 0f;
        float foulTurb = 0f;
        StoredQi.Lot[] first = null;
        boolean insult = false;

        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                StoredQi.Lot a = lots.get(i);
                StoredQi.Lot b = lots.get(j);
                float ya = a.years();
                float yb = b.years();
                // Pairs where either side is near empty are skipped, so traces of qi neither fight
                // nor feed.
                if (ya <= 1e-6f || yb <= 1e-6f) continue;

                Relation rel = relation(t[i], t[j], a.type().equals(b.type()), table, demonicBody);
                float m = Math.min(ya, yb);
                // The clash scales with the smaller mass, so a tiny lot cannot drain a huge one
                // faster than it holds. For example, with k 1, rate 0.1 and masses 5 and 20, e is
                // 0.5 before the type scales.
                float e = rel.k * rate * m * t[i].clashScale() * t[j].clashScale();

                boolean stirs = true;
                switch (rel) {
                    // This {@code continue} skips turbulence, the first-pair record and the
                    // harmoniser draw, as the feed cases below also do.
                    case HARMONY, PREY -> { continue; } // no fight
                    case OPPOSED -> {
                        if (filters) continue;
                        loss[i] += e;
                        loss[j] += e;
                    }
                    case FOUL -> {
                        // The demonic lot always sits at index i or j. FOUL only arises when
                        // exactly one side is demonic.
                        if (t[i].family() == QiFamily.DEMONIC) loss[j] += e; // the non-demonic side loses
                        else loss[i] += e;
                    }
                    case CLEANSED -> {
                        loss[i] += e;
                        loss[j] += e;
                        stirs = false; // no turbulence
                    }
                    case CORRODES -> {
                        loss[i] += e;
                        loss[j] += e;
                        // Toxin is set to the configured value, not summed, so any number of
                        // corroding pairs gives the same toxin in one second.
                        if (!poisonBody) toxin = c.poisonToxin();
                    }
                    case FEEDS -> { // the mother spends itself on the child
                        // The feed rate is per minute, and dividing by 60 makes it the share for
                        // one second.
                        float x = ya * c.feedPerMinute() / 60f;
                        loss[i] += x;
                        gain[j] += x;
                        continue; // a transfer, not a clash
                    }
                    case FED -> { // the child is fed by the mother
                        float x = yb * c.feedPerMinute() / 60f;
                        loss[j] += x;
                        gain[i] += x;
                        continue;
                    }
                    case CLASH, CLASHED -> {
                        // The controlled side loses the whole share and the controller half;
                        // on insult the roles are reversed.
                        int ctrl = rel == Relation.CLASH ? i : j;
                        int ctld = rel == Relation.CLASH ? j : i;
                        // The check uses the masses at the start of the second, not those already
                        // reduced by earlier pairs. All losses are applied together at the end.
                        boolean turned = insult(lots.get(ctrl).years(), lots.get(ctld).years());
                        loss[turned ? ctrl : ctld] += e;
                        loss[turned ? ctld : ctrl] += e / 2f;
                        insult |= turned;
                    }
                }

                // A relation whose k is 0 reaches here with e of 0. It then stirs nothing and is
                // not recorded as the first fight.
                if (e <= 0f) continue;
                if (stirs) turb += c.turbulence() * e / cap;
                if (first == null) first = new StoredQi.Lot[]{a, b};

                // A harmonising lot outside the fight draws a share of both sides into itself.
                if (harmoniser >= 0 && harmoniser != i && harmoniser != j) {
                    float xa = ya * c.taijiPerMinute() / 60f;
                    float xb = yb * c.taijiPerMinute() / 60f;
                    loss[i] += xa;
                    loss[j] += xb;
                    gain[harmoniser] += xa + xb;
                }
            }
        }

        // Demonic qi in a non-demonic body stirs turbulence by its mass, unless filtering holds it.
        if (!demonicBody && !filters) {
            float foul = 0;
            for (int i = 0; i < n; i++)
                if (t[i].family() == QiFamily.DEMONIC)
                    foul += lots.get(i).years() * t[i].clashScale();
            foulTurb = c.foulTurbulence() * foul / cap;
            turb += foulTurb;
        }

        List<StoredQi.Lot> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            StoredQi.Lot l = lots.get(i);
            // Each loss is capped at the lot's own mass before gains are added. Over-subscribed
            // losses therefore never go below zero, and a lot can still end the second with its
            // gains.
            out.add(l.withYears(Math.max(0f, l.years() - Math.min(l.years(), loss[i]) + gain[i])));
        }
        return new Second(out, turb, toxin, first, insult, foulTurb);
    }

    /**
     * Turbulence from the mass held past capacity, relative to capacity.
     */
    public static float overflowTurbulence(QiRules rules, float total, float capacity) {
        return capacity <= 0f ? 0f
                : rules.clash().overflowTurbulence() * Math.max(0f, total - capacity) / capacity;
    }

    // ------------------------------------------------------------------ corruption

    /** What one round of corruption did: the reserve left behind, what it took per family, and the
     *  demonic qi made. */
    public record Corrupted(List<StoredQi.Lot> lots, Map<QiFamily, Float> taken, float made) {}

    /** The order corruption takes families in: pure first, demonic last. */
    static int appetite(QiFamily f) {
        // Elemental families share appetite 2. The switch default covers every family not named
        // here.
        return switch (f) {
            case PURE -> 0; case NEUTRAL -> 1; case POISON -> 3; case DEMONIC -> 4;
            default -> 2; // elemental
        };
    }

    /**
     * One round of corruption: takes up to {@code rate} years from the lots that are not the host's
     * own type, in appetite order and then largest first, and turns each taken share into the host's
     * own type at the family's yield, raised by {@code bonus}.
     */
    public static Corrupted corrupt(QiRules rules,
                                    java.util.function.Function<Identifier, QiType> types,
                                    List<StoredQi.Lot> lots, Identifier own,
                                    float rate, float bonus) {
        Map<QiFamily, Float> taken = new java.util.EnumMap<>(QiFamily.class);
        if (rate <= 0f) return new Corrupted(lots, taken, 0f);

        // Everything but the host's own type is prey.
        List<StoredQi.Lot> prey = new ArrayList<>();
        // Near-empty lots are left out of the prey list, so they are never taken and never produce
        // demonic qi.
        for (StoredQi.Lot l : lots) if (!l.type().equals(own) && l.years() > 1e-6f) prey.add(l);
        if (prey.isEmpty()) return new Corrupted(lots, taken, 0f);
        prey.sort(Comparator
                .comparingInt((StoredQi.Lot l) -> appetite(types.apply(l.type()).family()))
                .thenComparing(Comparator.comparingDouble(StoredQi.Lot::years).reversed()));

        QiRules.Demonic d = rules.demonic();
        List<StoredQi.Lot> out = new ArrayList<>(lots);
        float left = rate;
        float made = 0f;
        for (StoredQi.Lot l : prey) {
            if (left <= 1e-7f) break;
            if (out.stream().noneMatch(o -> o.type().equals(l.type()))) continue;
            QiFamily f = types.apply(l.type()).family();
            float x = Math.min(left, l.years());
            left -= x;
            taken.merge(f, x, Float::sum);
            // take the share out of the matching lot
            for (int i = 0; i < out.size(); i++) {
                if (out.get(i).type().equals(l.type())) {
                    // The matching lot is rebuilt from the prey snapshot {@code l}. This is
                    // correct only while the list has not merged anything into that type.
                    out.set(i, l.withYears(l.years() - x));
                }
            }
            // A negative bonus is treated as zero, so the bonus can only raise the yield.
            float y = x * d.yield(kind(f)) * (1f + Math.max(0f, bonus));
            made += y;
            // anything but pure prey adds the demonic impurity
            float imp = Math.clamp(l.impurity() + (f == QiFamily.PURE ? 0f : d.impurity()), 0f, 1f);
            // Merging each yield in turn combines it into the host's own lot by mass. The merge
            // may also fold small lots once the cap is passed.
            out = merge(rules, types, out,
                    new StoredQi.Lot(own, y, imp, l.since(), l.origin()));
        }
        // Prey taken completely drops out of the reserve.
        out.removeIf(l -> l.years() <= 1e-6f);
        return new Corrupted(out, taken, made);
    }

    // ------------------------------------------------------------------ filtering

    /** What one round of filtering did: the reserve left behind, the demonic qi burnt, and the pure
     *  qi it cost. */
    public record Filtered(List<StoredQi.Lot> lots, float burnt, float cost) {}

    /**
     * One round of filtering: while {@link #filtering} holds, pure qi burns demonic qi at
     * {@code filterRate} × span, scaled by the leading pure type's rate, at a cost of
     * {@code filterCost} pure qi per year burnt. A share of the burnt mass, set per leading pure type,
     * returns as a fresh lot of that type.
     */
    public static Filtered filter(QiRules rules,
                                   java.util.function.Function<Identifier, QiType> types,
                                   List<StoredQi.Lot> lots, float span, long now) {
        // Filtering is tested as a non-demonic body. This guarantees both pure and demonic mass
        // are positive, so lead is non-null and the divisions below are finite.
        if (!filtering(rules, types, lots, false)) return new Filtered(lots, 0f, 0f);
        QiRules.Demonic d = rules.demonic();
        float p = sum(types, lots, QiFamily.PURE);
        float dem = sum(types, lots, QiFamily.DEMONIC);
        // The leading pure lot: the largest one.
        StoredQi.Lot lead = null;
        for (StoredQi.Lot l : lots)
            if (types.apply(l.type()).family() == QiFamily.PURE)
                if (lead == null || l.years() > lead.years()) lead = l;

        // A pure type with no rate entry filters at 1×.
        float factor = d.filterRates().getOrDefault(lead.type(), 1f);
        // Burning is bounded by the demonic mass. The pure cost is bounded by the pure mass, so
        // when pure runs short, burning still happens at a reduced price.
        float burnt = Math.min(dem, d.filterRate() * Math.max(0f, span) * factor);
        float cost = Math.min(p, burnt * d.filterCost());
        // A span of zero or less burns nothing, and the reserve is returned unchanged.
        if (burnt <= 0f) return new Filtered(lots, 0f, 0f);

        // Demonic and pure lots shrink in proportion.
        float keepD = Math.max(0f, 1f - burnt / dem);
        // Every pure lot shrinks by the same share of the cost, not only the leading one.
        float keepP = Math.max(0f, 1f - cost / p);
        List<StoredQi.Lot> out = new ArrayList<>(lots.size());
        for (StoredQi.Lot l : lots) {
            QiFamily f = types.apply(l.type()).family();
            out.add(f == QiFamily.DEMONIC ? l.withYears(l.years() * keepD)
                    : f == QiFamily.PURE ? l.withYears(l.years() * keepP) : l);
        }

        // The kept share returns as the leading type; types with no entry keep nothing.
        float kept = burnt * d.filterKeep().getOrDefault(lead.type(), 0f);
        if (kept > 1e-6f) {
            // The returned share is stamped fresh at {@code now}. It carries the leading lot's
            // impurity and origin.
            out = merge(rules, types, out,
                    new StoredQi.Lot(lead.type(), kept, lead.impurity(), now, lead.origin()));
        }
        out.removeIf(l -> l.years() <= 1e-6f);
        return new Filtered(out, burnt, cost);
    }

    // ------------------------------------------------------------------ the five qi

    // The five element families; the refined counters are keyed `refined/<family>`.
    public static final List<QiFamily> FIVE = List.of(
            QiFamily.WOOD, QiFamily.FIRE, QiFamily.EARTH, QiFamily.METAL, QiFamily.WATER);

    /**
     * How many of the five element families have a {@code refined/<family>} counter in this realm of
     * at least {@code share} × {@code span}.
     */
    public static int fiveQi(com.syrobex.murimcraft.cultivation.qi.StoredQi store,
                             int realm, float span, float share) {
        int met = 0;
        for (QiFamily f : FIVE) {
            // The small slack lets a counter that reached the mark through float rounding still
            // count.
            if (store.counter(realm, "refined/" + f.id()) >= share * span - 1e-5f) met++;
        }
        return met;
    }

    /** The breakthrough penalty from turbulence, capped at {@code breakthrough.maxPenalty}. */
    public static float turbulencePenalty(QiRules rules, float turbulence) {
        return Math.min(rules.breakthrough().maxPenalty(),
                rules.breakthrough().penalty() * Math.max(0f, turbulence));
    }
}
