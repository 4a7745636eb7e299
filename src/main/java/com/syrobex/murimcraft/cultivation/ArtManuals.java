package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.combat.ActiveCasts;
import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.data.ArtManual;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.hierarchy.Hierarchy;
import com.syrobex.murimcraft.hierarchy.SectSeats;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.WeakHashMap;

import org.jspecify.annotations.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

/**
 * Indexes the art manual registry by technique and answers the art questions: fit with the
 * wielder's method, resonance, which arts are held, switching and the cast gate.
 *
 * The index is rebuilt on every `TagsUpdatedEvent`.
 */
public final class ArtManuals {

    /** How a technique is taught by its art. */
    public enum Kind { MOVE, FORM, MINOR, DOMAIN }

    /**
     * Where a technique is taught — an art's move, form, minor or domain.
     * `rank` is the rank the technique requires; `role` is only present for moves.
     */
    public record Taught(Identifier art, ArtManual manual, Kind kind,
                         String move, int rank, Optional<ArtManual.Role> role) {

        /** The key this taught move is cast under: `{art}/{move}`. */
        public Identifier moveKey() {
            // For art "m:sword" and move "cut" the key is "m:sword/cut", in the art's namespace.
            return Identifier.fromNamespaceAndPath(art.getNamespace(), art.getPath() + "/" + move);
        }
    }

    /** The whole index: technique → where it is taught, and art id → manual. */
    public record Index(Map<Identifier, Taught> byTechnique, Map<Identifier, ArtManual> arts) {
        public Optional<Taught> of(Identifier technique) { return Optional.ofNullable(byTechnique.get(technique)); }

        /**
         * The entry art of a sect: the lowest id among its arts not marked {@code minorOnly}.
         */
        public Optional<Identifier> entryArt(Identifier sect) {
            // Sorting by id makes the choice stable regardless of map iteration order.
            return arts.entrySet().stream()
                    .filter(e -> e.getValue().school().equals(sect) && !e.getValue().minorOnly())
                    .map(Map.Entry::getKey)
                    .sorted()
                    .findFirst();
        }
    }

    private static final Index NONE = new Index(Map.of(), Map.of());

    /** Memo: registry lookup → index. */
    private static final Map<Object, Index> CACHE = new WeakHashMap<>();

    private static volatile Index current = NONE;

    private ArtManuals() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener((TagsUpdatedEvent e) -> {
            // The cache is cleared before reindexing so a reloaded registry is never served a
            // stale index keyed by an old lookup.
            synchronized (CACHE) { CACHE.clear(); }
            current = index(e.getRegistries());
        });
    }

    public static Index index(HolderLookup.Provider holders) {
        Optional<? extends HolderLookup.RegistryLookup<ArtManual>> lookup =
                holders.lookup(MurimRegistries.ART_MANUAL);
        if (lookup.isEmpty()) return NONE;

        synchronized (CACHE) {
            // The WeakHashMap is keyed by lookup identity-equality; entries vanish once the lookup
            // is no longer referenced.
            Index found = CACHE.get(lookup.get());
            if (found != null) return found;
        }

        // Putting into maps outside the lock means two threads may build the same index; the last
        // put wins, which is harmless since both are equal.
        Map<Identifier, Taught> by = new HashMap<>();
        Map<Identifier, ArtManual> arts = new TreeMap<>();

        // putIfAbsent means when two arts teach the same technique, the first one listed keeps it;
        // within an art, moves win over forms, forms over minors, minors over the domain.
        lookup.get().listElements().forEach(h -> {
            Identifier art = h.key().identifier();
            ArtManual a = h.value();
            arts.put(art, a);

            // A move without an explicit technique id is keyed by its move key.
            for (ArtManual.Move m : a.moves()) {
                Taught taught = new Taught(art, a, Kind.MOVE, m.id(),
                        m.rank().orElse(a.rank()), Optional.of(m.role()));
                by.putIfAbsent(m.technique().orElse(taught.moveKey()), taught);
            }

            for (ArtManual.Entry e : a.forms()) {
                by.putIfAbsent(e.technique(), new Taught(art, a, Kind.FORM,
                        e.technique().getPath(), e.rank().orElse(a.rank()), Optional.empty()));
            }
            for (ArtManual.Entry e : a.minor()) {
                by.putIfAbsent(e.technique(), new Taught(art, a, Kind.MINOR,
                        e.technique().getPath(), e.rank().orElse(a.rank()), Optional.empty()));
            }

            a.domain().ifPresent(d -> by.putIfAbsent(d, new Taught(art, a, Kind.DOMAIN,
                    d.getPath(), a.rank(), Optional.empty())));
        });

        Index index = new Index(Map.copyOf(by), Map.copyOf(arts));
        synchronized (CACHE) { CACHE.put(lookup.get(), index); }
        // Every build also replaces current, so current follows whichever registries were indexed
        // last, not only the tag event.
        current = index;
        return index;
    }

    /** The most recently built index. */
    public static Index current() { return current; }

    /** The index for an entity's level registries. */
    public static Index index(LivingEntity e) {
        return index(e.level().registryAccess());
    }

    /** The key a technique is cast under when it is taught by an art; itself otherwise. */
    public static Identifier moveKey(Identifier technique) {
        Taught t = current.byTechnique().get(technique);
        return t == null ? technique : t.moveKey();
    }

    // ── Compatibility relation ───────────────────────────────────────────────────

    /**
     * How an art fits the wielder: {@code OWN} for their own sect's or minor arts, otherwise
     * by the element relation between the wielder's method and the art's school.
     */
    public enum Fit { OWN, SAME, NEAR, REFUSED }

    /**
     * A school without an affinity is {@code SAME}; otherwise it is measured against the
     * method's element, and no element at all is {@code REFUSED}.
     */
    public static Fit fit(ElementTable table, Optional<String> methodElement, Identifier school) {
        ElementTable.Affinity art
                = table.sects().get(school);
        Optional<ElementTable.Element> mine = methodElement.flatMap(ArtManuals::phase);
        // The order matters: a school without affinity is SAME even for a method with no element.
        if (art == null) return Fit.SAME; // no affinity: neutral.
        if (mine.isEmpty()) return Fit.REFUSED; // no method element to measure against.
        return switch (table.relation(mine.get(), art.element())) {
            case SAME -> Fit.SAME;
            case GENERATES, GENERATED_BY -> Fit.NEAR;
            case CONTROLS, CONTROLLED_BY -> Fit.REFUSED;
        };
    }

    /** The phase of an element or compound name (`fire/ice` → `fire`); unknown names carry no phase. */
    static Optional<ElementTable.Element> phase(String element) {
        // Only the part before the first slash counts, so "fire/ice" is measured as fire.
        String phase = element.contains("/") ? element.substring(0, element.indexOf('/')) : element;
        try { return Optional.of(ElementTable.Element.valueOf(phase.toUpperCase(Locale.ROOT))); }
        catch (IllegalArgumentException e) { return Optional.empty(); }
    }

    /** Live read: an art's fit with the wielder's sect and method. */
    public static Fit fit(LivingEntity e, ArtManual art) {
        Optional<Identifier> sect = MurimAttachments.get(e).sect();
        // Minor-only arts and arts of the wielder's own sect always fit.
        if (art.minorOnly() || sect.filter(art.school()::equals).isPresent()) return Fit.OWN;
        // Without a sect, a school's entry art counts as the wielder's own.
        if (sect.isEmpty()) {
            Optional<Identifier> rootId = index(e).entryArt(art.school());
            if (rootId.isPresent()) {
                // Compared by manual value, not id, so two ids with equal manuals both count as
                // the entry art.
                ArtManual root = index(e).arts().get(rootId.get());
                if (art.equals(root)) return Fit.OWN;
            }
        }
        ElementTable table = e.level().registryAccess()
                .lookupOrThrow(MurimRegistries.ELEMENT_TABLE)
                .getValue(MurimRegistries.WU_XING);
        if (table == null) return Fit.SAME;
        CultivationMethod method = CultivationMethods.has(e) ? CultivationMethods.of(e) : null;
        return fit(table, method == null ? Optional.empty() : method.element(), art.school());
    }

    /** The multiplier a fit grants: the table's generate factor for {@code NEAR}, 1 otherwise. */
    public static float power(LivingEntity e, Fit fit) {
        if (fit != Fit.NEAR) return 1.0f;
        ElementTable table = e.level().registryAccess()
                .lookupOrThrow(MurimRegistries.ELEMENT_TABLE)
                .getValue(MurimRegistries.WU_XING);
        return table == null ? 1.0f : table.generateFactor();
    }

    /**
     * Whether the player's hierarchy seat opens the required rank. Rank 0 or less is always
     * open, and players outside any hierarchy are exempt.
     */
    public static boolean rankOpens(ServerPlayer p, int need) {
        if (need <= 0) return true;
        Optional<Hierarchy> h = CultMerit.hierarchy(p);
        if (h.isEmpty()) return true;
        // Ranks climbed from the lowest seat must reach `need`, capped at the number of ranks.
        int fromBottom = h.get().lowest() - SectSeats.rank(p, h.get());
        // The requirement is capped at lowest, so a need of 9 in a 5-rank hierarchy is met at the
        // top seat.
        return fromBottom >= Math.min(need, h.get().lowest());
    }

    // ── learn() route ────────────────────────────────────────────────────────────

    /**
     * Teaches a technique, deciding where it lands. Techniques of the active art, techniques
     * outside any art, and minors while fewer than two minors are slotted go through
     * {@link Manuals#learn}; techniques of an inactive art are only recorded as learned.
     *
     * Pure: returns the new record.
     */
    public static Cultivation teach(Index index, ArtLoadouts arts, Cultivation c,
                                     Identifier id, Tiered<Technique> t) {
        Optional<Taught> where = index.of(id);
        // With no active art, every technique goes through the full learn path, since none can be
        // inactive.
        if (where.isEmpty() || arts.activeArt().isEmpty() || arts.active(where.get().art()))
            return Manuals.learn(c, id, t); // Not from any art, no active art, or this art is active.

        // The limit of two counts minors already in slots, not minors learned.
        if (where.get().kind() == Kind.MINOR && minorsSlotted(index, c.slots()) < 2)
            return Manuals.learn(c, id, t); // A minor while there is still room for one.

        return c.learn(id); // An inactive art, or the minor limit is reached.
    }

    /** The number of slots holding a minor technique. */
    public static int minorsSlotted(Index index, Map<Integer, Identifier> slots) {
        return (int) slots.values().stream()
                .filter(s -> index.of(s).filter(x -> x.kind() == Kind.MINOR).isPresent())
                .count();
    }

    /**
     * Whether a technique may be put into a slot: a minor only while fewer than two other
     * minors are slotted, any other art technique only when its art is active. Everything
     * else passes.
     */
    public static boolean slottable(LivingEntity p, Identifier technique, int slot) {
        Index index = index(p);
        Optional<Taught> where = index.of(technique);
        ArtLoadouts arts = MurimAttachments.arts(p);
        if (where.isEmpty() || arts.activeArt().isEmpty()) return true; // not an art technique, or no active art.
        if (where.get().kind() == Kind.MINOR) {
            // Count the slots other than the target and other than this technique's own.
            Map<Integer, Identifier> others = new TreeMap<>(MurimAttachments.get(p).slots());
            others.remove(slot);
            others.values().remove(technique);
            return minorsSlotted(index, others) < 2;
        }
        return arts.active(where.get().art()); // needs its art to be active.
    }

    // ── Collection ───────────────────────────────────────────────────────────────

    /**
     * The arts a character holds: every collected art known to the index, plus the art of
     * any learned move or form whose manual is not minor-only.
     */
    public static List<Identifier> held(Index index, ArtLoadouts arts, Cultivation c) {
        LinkedHashSet<Identifier> out = new LinkedHashSet<>();
        for (Identifier a : arts.arts()) {
            if (index.arts().containsKey(a)) out.add(a);
        }
        for (Identifier t : c.learned()) {
            Taught where = index.byTechnique().get(t);
            // Minors and domains never make an art held; only moves and forms of non-minor-only
            // manuals do.
            if (where == null || (where.kind() != Kind.MOVE && where.kind() != Kind.FORM)
                    || where.manual().minorOnly()) continue;
            out.add(where.art());
        }
        return List.copyOf(out);
    }

    // ── Switching ────────────────────────────────────────────────────────────────

    public enum SwitchResult { SWITCHED, SAME, NOT_COLLECTED, MID_CAST, MISFIT }

    /**
     * Makes an art the active one. Refused when the art is not held, while a cast is in
     * progress, or when the art's fit is {@code REFUSED}. Stores the current hotbar under the
     * previous art and restores the new art's loadout, or builds a first one.
     */
    public static SwitchResult switchTo(ServerPlayer p, Identifier art) {
        Index index = index(p);
        ArtManual a = index.arts().get(art);
        ArtLoadouts arts = MurimAttachments.arts(p);
        if (a == null || !held(index, arts, MurimAttachments.get(p)).contains(art))
            return SwitchResult.NOT_COLLECTED;
        if (arts.active(art)) return SwitchResult.SAME;

        if (ActiveCasts.busy(p.level(), p)) return SwitchResult.MID_CAST;
        if (fit(p, a) == Fit.REFUSED)
            return SwitchResult.MISFIT;

        Cultivation c = MurimAttachments.get(p);

        // Checked before switchTo, because the switched state no longer holds an entry for the new
        // art.
        boolean stored = arts.loadouts().containsKey(art);
        ArtLoadouts.Switch sw = arts.switchTo(art, c.slots());
        Map<Integer, Identifier> slots = new TreeMap<>(sw.slots());
        if (!stored) {
            // A first loadout replaces the empty restore, so switching into an art the first time
            // does not clear the hotbar.
            slots = firstLoadout(p, index, art, a, c);
        }

        // Arts are written before slots; both come from state read at the start of the call.
        MurimAttachments.updateArts(p, x -> sw.state());
        Map<Integer, Identifier> load = slots;
        MurimAttachments.update(p, x -> x.withSlots(load));
        return SwitchResult.SWITCHED;
    }

    /** A first loadout: minors and non-art techniques keep their slots, known art techniques fill the free ones. */
    private static Map<Integer, Identifier> firstLoadout(ServerPlayer p, Index index,
            Identifier art, ArtManual a, Cultivation c) {
        Map<Integer, Identifier> slots = new TreeMap<>();

        c.slots().forEach((k, v) -> {
            // Minors and techniques outside any art keep their slots across the switch; other
            // arts' techniques are dropped.
            if (index.of(v).filter(x -> x.kind() == Kind.MINOR).isPresent() || index.of(v).isEmpty())
                slots.put(k, v);
        });
        p.level().registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE);

        for (Identifier t : a.learnables(art)) {
            Taught where = index.byTechnique().get(t);
            if (where == null || where.kind() == Kind.MINOR) continue;
            if (!c.knows(t)) continue;
            // Only techniques that resolve in the registry get a slot.
            if (Moves.technique(p.level().registryAccess(), t) == null) continue;
            // Techniques are placed in learnables order, so the earliest ones win when fewer than
            // six slots are free.
            for (int i = 0; i < 6; i++) { // First free slot; skipped when all six are taken.
                if (!slots.containsKey(i)) { slots.put(i, t); break; }
            }
        }
        return slots;
    }

    /**
     * Collects an art and teaches every learnable technique of it (domains excepted) that
     * resolves, is not yet known, and is open and unlocked for the player. Returns
     * {@code null} when there is no such manual; {@code SAME} for a minor-only art, otherwise
     * the result of switching into it.
     */
    public static @Nullable SwitchResult grant(ServerPlayer p, Identifier art) {
        Index index = index(p);
        ArtManual a = index.arts().get(art);
        if (a == null) return null;

        p.level().registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE);

        // collect is passed to teach before being stored, so a main art that becomes active here
        // is treated as active while its techniques are taught.
        ArtLoadouts after = MurimAttachments.arts(p)
                .collect(art, !a.minorOnly());

        Cultivation c = MurimAttachments.get(p);
        for (Identifier t : a.learnables(art)) {
            Taught where = index.byTechnique().get(t);
            Tiered<Technique> tiered = Moves.technique(p.level().registryAccess(), t);
            if (where == null || where.kind() == Kind.DOMAIN || tiered == null) continue;
            if (!c.knows(t) && MethodTechniques.open(p, tiered.base())
                    && Manuals.unlocked(c, tiered.base())) {
                // c is threaded through the loop so each teach sees the slots filled by the
                // previous ones, keeping the two-minor limit.
                c = teach(index, after, c, t, tiered);
            }
        }
        Cultivation learned = c;
        // Cultivation and arts are stored before switchTo, which reads both back from the
        // attachments.
        MurimAttachments.update(p, x -> learned);
        MurimAttachments.updateArts(p, x -> after);

        // A main art already active makes switchTo return SAME.
        return a.minorOnly() ? SwitchResult.SAME : switchTo(p, art);
    }

    // ── The gate ─────────────────────────────────────────────────────────────────

    /**
     * Why a player may not cast a technique, or null if they may. Non-minor art techniques
     * need their art to be active ({@code "inactive_art"}) and a fit that is not
     * {@code REFUSED} ({@code "misfit"}). Non-players, players without an active art and
     * techniques outside any art are not gated.
     */
    public static @Nullable String refusal(LivingEntity caster, Identifier technique) {
        if (!(caster instanceof Player)) return null;
        ArtLoadouts arts = MurimAttachments.arts(caster);
        if (arts.activeArt().isEmpty()) return null;         // no active art.
        Optional<Taught> where = index(caster).of(technique);
        if (where.isEmpty()) return null;                    // not taught by any art.
        if (where.get().kind() != ArtManuals.Kind.MINOR && !arts.active(where.get().art()))
            return "inactive_art";
        // Misfit only applies to collected arts; a held but uncollected art passes this check.
        if (where.get().kind() != ArtManuals.Kind.MINOR && arts.has(where.get().art())
                && fit(caster, where.get().manual()) == Fit.REFUSED)
            return "misfit";
        return null;
    }

    /**
     * The art multiplier on a cast's damage: fit power × resonance damage.
     */
    public static float castPower(LivingEntity caster, Identifier technique) {
        if (!(caster instanceof Player)) return 1.0f;        // only players are affected.
        Optional<Taught> where = index(caster).of(technique);
        if (where.isEmpty()) return 1.0f;                    // not taught by any art.
        // Minors are exempt from fit; resonance still applies.
        float fit = where.get().kind() == ArtManuals.Kind.MINOR ? 1f
                : power(caster, fit(caster, where.get().manual()));
        // Own-sect, SAME and REFUSED fits give 1; only NEAR scales by the generate factor.
        return fit * resonance(caster, where.get().manual().school()).damage();
    }

    /** The art multiplier on a cast's qi cost: resonance qi. */
    public static float castCost(LivingEntity caster, Identifier technique) {
        if (!(caster instanceof Player)) return 1.0f;
        Optional<Taught> where = index(caster).of(technique);
        return where.isEmpty() ? 1.0f : resonance(caster, where.get().manual().school()).qi();
    }

    // ── Resonance ────────────────────────────────────────────────────────────────

    /** Damage multiplier when the method's sect is the art's school. */
    public static final float RESONANCE_DAMAGE = 1.1F;
    /** Qi cost multiplier when the method's sect is the art's school. */
    public static final float RESONANCE_QI = 0.9F;
    /** Damage multiplier when the method's element phase is the element of the art's school. */
    public static final float ELEMENT_RESONANCE = 1.05f;

    public record Resonance(float damage, float qi) {
        public static final Resonance NONE = new Resonance(1f, 1f);
    }

    /**
     * Resonance of a method with an art's school: the sect half and the element half.
     * Without a table only the sect half applies.
     */
    public static Resonance resonance(ElementTable table, Optional<Identifier> methodSect, Optional<String> methodElement, Identifier school) {
        float damage = 1f, qi = 1f;
        // Same sect: more damage, less qi.
        if (methodSect.filter(school::equals).isPresent()) {
            damage *= RESONANCE_DAMAGE;
            qi *= RESONANCE_QI;
        }
        // Same element: more damage.
        ElementTable.Affinity art = table == null ? null : table.sects().get(school);
        if (art != null && methodElement.flatMap(ArtManuals::phase).filter(art.element()::equals).isPresent())
            damage *= ELEMENT_RESONANCE;
        // Returning the shared NONE for a neutral result lets callers compare against it.
        return damage == 1f && qi == 1f ? Resonance.NONE : new Resonance(damage, qi);
    }

    /**
     * The resonance of an entity's method with an art's school; neutral without a method.
     */
    public static Resonance resonance(LivingEntity e, Identifier school) {
        if (!CultivationMethods.has(e)) return Resonance.NONE;
        CultivationMethod method = CultivationMethods.of(e);
        ElementTable table = e.level().registryAccess()
                .lookupOrThrow(MurimRegistries.ELEMENT_TABLE)
                .getValue(MurimRegistries.WU_XING);
        return resonance(table, method.sect(), method.element(), school);
    }

    /** The art manual registered under this id, or null. */
    public static @Nullable ArtManual art(HolderLookup.Provider holders, Identifier id) {
        return holders.lookup(MurimRegistries.ART_MANUAL)
                .flatMap(r -> r.get(ResourceKey.create(MurimRegistries.ART_MANUAL, id)))
                .map(Holder::value).orElse(null);
    }
}
