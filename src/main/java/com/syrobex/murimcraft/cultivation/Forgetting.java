package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.aftermath.BlockModes;
import com.syrobex.murimcraft.combat.ActiveCasts;
import com.syrobex.murimcraft.combat.PathBonus;
import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.data.ArtManual;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/// **Forgetting** — the player-facing way to drop a technique, an art, a
/// cultivation method, or a weapon path.
///
/// Each entry point checks whether the thing may be forgotten, applies the
/// change when it may, and sends the player a feedback message either way.
///
/// The pure `without` helper performs the state cascade on plain values, without
/// a `ServerPlayer` or registry lookups: forgotten moves leave their loadout
/// slots and picks, and a forgotten active art hands the active pointer to the
/// next main art.
public final class Forgetting {
    /// Every reason a request is refused plus the one success outcome. `key`
    /// maps directly to the lang key so the caller has one code path for feedback.
    public enum Result {
        FORGOTTEN, NOT_KNOWN, MID_CAST, DOMAIN, FOUNDATION, BREAKTHROUGH,
        /// Another learned method requires this one.
        REQUIRED,
        /// The method is handed to the player by their sect.
        SECT_METHOD;

        public String key() {
            // The success key is "murimcraft.forget.done"; every refusal is
            // "murimcraft.forget.refuse." plus the lower-cased constant name, so a new constant
            // needs a matching lang entry. Locale.ROOT keeps the lowering stable under any default
            // locale.
            return "murimcraft.forget." + (this == FORGOTTEN ? "done" : "refuse." + name().toLowerCase(Locale.ROOT));
        }
    }

    /// The server state that a forgetting mutation reads and writes.
    public record State(Cultivation cultivation, ArtLoadouts arts, Map<Identifier, Integer> picks) {
    }

    private Forgetting() {
    }

    /// Pure forgetting cascade.
    ///
    /// Only the `techniques` that are actually learned are removed. `moveKey`
    /// expands each technique to its move key; a key is lost only if no remaining
    /// learned technique still maps to it. Forgotten techniques leave every loadout
    /// and the pick map. When `art` is dropped, its loadout goes with it, and if it
    /// was the active art the first remaining `mainArt` becomes active and its
    /// stored loadout fills the free slots with moves that are still known.
    public static State without(State state, Collection<Identifier> techniques, @Nullable Identifier art,
                                Function<Identifier, Identifier> moveKey, Predicate<Identifier> mainArt) {
        Cultivation c = state.cultivation();
        Set<Identifier> gone = new LinkedHashSet<>(techniques);
        // Requested ids that are not learned are dropped here, so duplicates or unknown ids never
        // reach the loadout or pick cleanup.
        gone.retainAll(c.learned());
        // Keys still reachable from a technique that stays learned must not be lost.
        Set<Identifier> keep = new LinkedHashSet<>(c.learned());
        keep.removeAll(gone);
        Set<Identifier> keptKeys = new LinkedHashSet<>();
        for (Identifier k : keep) {
            keptKeys.add(k);
            // A technique's own id and its move key both count as kept, because the lost set below
            // is checked against both forms.
            keptKeys.add(moveKey.apply(k));
        }
        Set<Identifier> lostKeys = new LinkedHashSet<>();
        for (Identifier t : gone) {
            // Both the technique id and its move key are candidates. When two techniques share a
            // move key and only one is forgotten, the shared key stays known.
            for (Identifier key : List.of(t, moveKey.apply(t))) {
                if (!keptKeys.contains(key)) lostKeys.add(key);
            }
        }
        Cultivation next = c.forget(gone, lostKeys);
        ArtLoadouts current = state.arts();
        Map<Identifier, Map<Integer, Identifier>> loadouts = new LinkedHashMap<>();
        current.loadouts().forEach((artKey, slotMap) -> {
            // Copy every stored loadout into a fresh TreeMap so the incoming state is never
            // mutated and slot order stays ascending.
            Map<Integer, Identifier> copy = new TreeMap<>(slotMap);
            // Loadout entries are matched against forgotten technique ids, not move keys.
            copy.values().removeIf(gone::contains);
            loadouts.put(artKey, copy);
        });
        List<Identifier> arts = new ArrayList<>(current.arts());
        Optional<Identifier> active = current.activeArt();
        // The live slots come from the post-forget cultivation, so a restored move only fills a
        // slot that the forget left empty.
        Map<Integer, Identifier> slots = new TreeMap<>(next.slots());
        // Removing the art from the list is the membership test; an art that was not in the list
        // changes neither the loadouts nor the active pointer.
        if (art != null && arts.remove(art)) {
            loadouts.remove(art);
            // Dropping the active art switches to the first remaining main art.
            if (active.filter(art::equals).isPresent()) {
                // If no remaining art passes mainArt, active becomes empty and nothing is
                // restored.
                active = arts.stream().filter(mainArt).findFirst();
                // The new active art's stored loadout is taken out of the stored map, because its
                // moves now live in the live slots.
                Map<Integer, Identifier> restored = active.map(loadouts::remove).orElse(Map.of());
                // Restore its stored loadout only into free slots, without duplicates,
                // and only for moves that are still known.
                for (Map.Entry<Integer, Identifier> entry : restored.entrySet()) {
                    // A stored entry is skipped when its slot is taken, its move is already
                    // slotted, or the move was just forgotten. That keeps a single move from
                    // filling two slots.
                    if (!slots.containsKey(entry.getKey()) && !slots.containsValue(entry.getValue())
                            && next.knows(entry.getValue())) {
                        slots.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        Map<Identifier, Integer> picks = new HashMap<>(state.picks());
        // Forgotten techniques lose their pick entry. Picks for other techniques are kept.
        picks.keySet().removeAll(gone);
        return new State(next.withSlots(slots), new ArtLoadouts(active, arts, loadouts), picks);
    }

    /// Permanently remove one known technique, unless it is a Domain or a cast is
    /// in progress.
    public static Result technique(ServerPlayer p, Identifier id) {
        Result r = checkTechnique(p, id);
        // State changes only on success. The feedback message is sent for every outcome.
        if (r == Result.FORGOTTEN) apply(p, List.of(id), null);
        p.sendSystemMessage(Component.translatable(r.key(), Moves.name(id)));
        return r;
    }

    /// Permanently remove one held art together with its known, non-Domain
    /// techniques. The feedback reports how many techniques were forgotten.
    public static Result art(ServerPlayer p, Identifier art) {
        ArtManuals.Index index = ArtManuals.index(p);
        ArtManual manual = index.arts().get(art);
        Result r = checkArt(p, index, art, manual);
        int n = 0;
        if (r == Result.FORGOTTEN) {
            Cultivation c = MurimAttachments.get(p);
            RegistryAccess access = p.level().registryAccess();
            List<Identifier> moves = new ArrayList<>();
            // Only known, non-Domain learnables are removed. Domains stay learned even after their
            // art is dropped, matching the technique guard.
            for (Identifier t : manual.learnables(art)) {
                if (c.knows(t) && !domain(access, t)) moves.add(t);
            }
            // n is the count actually forgotten, shown in the art_done message. It stays 0 on
            // refusal.
            n = moves.size();
            apply(p, moves, art);
        }
        Component name = Manuals.artName(art);
        p.sendSystemMessage(r == Result.FORGOTTEN
                ? Component.translatable("murimcraft.forget.art_done", name, n)
                : Component.translatable(r.key(), name));
        return r;
    }

    /// Permanently remove one learned cultivation method unless a breakthrough is
    /// under way, the sect hands it out, or another learned method requires it.
    public static Result method(ServerPlayer p, Identifier id) {
        Result r = checkMethod(p, id);
        if (r == Result.FORGOTTEN) {
            MurimAttachments.updateProgress(p, x -> x.withoutMethod(id));
            // Published after the method is removed, so the line reflects the new progress.
            HeartDemon.publishLine(p);
        }
        p.sendSystemMessage(Component.translatable(
                r == Result.FORGOTTEN ? "murimcraft.forget.method_done" : r.key(), methodName(id)));
        return r;
    }

    /// Can this learned method be forgotten?
    ///
    /// The dependency check scans the player's learned methods, not the whole
    /// registry: only a learned method that requires this one blocks it.
    static Result checkMethod(ServerPlayer p, Identifier id) {
        Progress progress = MurimAttachments.progress(p);
        if (!progress.knowsMethod(id)) return Result.NOT_KNOWN;
        // Checked before the sect and dependency checks: a running breakthrough attempt blocks any
        // method change.
        if (Session.of(p).attempt() != null) return Result.BREAKTHROUGH;
        if (CultivationMethods.handed(p).contains(id)) return Result.SECT_METHOD;
        Registry<CultivationMethod> registry = p.level().registryAccess().lookupOrThrow(MurimRegistries.CULTIVATION_METHOD);
        for (Identifier other : progress.learnedMethods()) {
            CultivationMethod m = registry.getValue(other);
            // The method's own entry is skipped, and ids with no registry entry are ignored
            // instead of blocking.
            if (!other.equals(id) && m != null && m.requires().contains(id)) return Result.REQUIRED;
        }
        return Result.FORGOTTEN;
    }

    /// Permanently remove one known weapon path from the player's comprehension
    /// and refresh the path bonuses.
    public static Result path(ServerPlayer p, Identifier id) {
        // Both conditions are required: the path must exist in the registry and be known under its
        // string id.
        boolean known = WeaponPaths.path(p.level().registryAccess(), id) != null
                && MurimAttachments.comprehension(p).paths().knows(id.toString());
        Result r = known ? Result.FORGOTTEN : Result.NOT_KNOWN;
        if (known) {
            MurimAttachments.updateComprehension(p, c -> c.withPaths(c.paths().without(id.toString())));
            PathBonus.refresh(p);
        }
        p.sendSystemMessage(Component.translatable(
                known ? "murimcraft.forget.path_done" : r.key(), WeaponPaths.pathName(id)));
        return r;
    }

    /// Human-readable method name used in feedback.
    public static Component methodName(Identifier id) {
        return Component.translatable("cultivation_method." + id.getNamespace() + "." + id.getPath());
    }

    /// Technique guard: known, not a Domain, and no cast in progress.
    static Result checkTechnique(ServerPlayer p, Identifier id) {
        if (!MurimAttachments.get(p).knows(id)) return Result.NOT_KNOWN;
        if (domain(p.level().registryAccess(), id)) return Result.DOMAIN;
        if (ActiveCasts.busy(p.level(), p)) return Result.MID_CAST;
        return Result.FORGOTTEN;
    }

    /// Art guard: held, not the sect's foundation art, and no cast in progress.
    private static Result checkArt(ServerPlayer p, ArtManuals.Index index, Identifier art, @Nullable ArtManual manual) {
        // Known means both that a manual exists and that the art is among the arts the player
        // holds right now.
        if (manual == null || !ArtManuals.held(index, MurimAttachments.arts(p), MurimAttachments.get(p)).contains(art))
            return Result.NOT_KNOWN;
        if (foundation(index, MurimAttachments.get(p).sect(), art)) return Result.FOUNDATION;
        if (ActiveCasts.busy(p.level(), p)) return Result.MID_CAST;
        return Result.FORGOTTEN;
    }

    /// Whether `art` is the entry art of the player's current sect.
    public static boolean foundation(ArtManuals.Index index, Optional<Identifier> sect, Identifier art) {
        // False when the player has no sect or the sect has no entry art.
        return sect.flatMap(index::entryArt).filter(art::equals).isPresent();
    }

    /// Whether the technique is a Domain; Domains are never forgettable.
    public static boolean domain(RegistryAccess access, Identifier id) {
        Tiered<Technique> t = Moves.technique(access, id);
        // Unregistered ids count as non-Domain.
        return t != null && t.base().archetype() == Technique.Archetype.DOMAIN;
    }

    // --- shared state cascade ------------------------------------------------------------------

    /// Adapt production attachments to the pure cascade, then publish the result
    /// through the ordinary attachment update paths.
    private static void apply(ServerPlayer p, Collection<Identifier> techniques, @Nullable Identifier art) {
        ArtManuals.Index index = ArtManuals.index(p);
        State before = new State(MurimAttachments.get(p), MurimAttachments.arts(p), p.getData(BlockModes.PICKS));
        // Main arts are indexed arts that are not minorOnly; only those can take over as active.
        State after = without(before, techniques, art, ArtManuals::moveKey,
                id -> index.arts().containsKey(id) && !index.arts().get(id).minorOnly());
        // All three attachments are written from one precomputed State, so the cultivation,
        // loadouts and picks stay consistent with each other.
        MurimAttachments.update(p, x -> after.cultivation());
        MurimAttachments.updateArts(p, x -> after.arts());
        // A fresh HashMap is stored so the attachment does not share a map with the returned
        // State.
        p.setData(BlockModes.PICKS, new HashMap<>(after.picks()));
    }

}
