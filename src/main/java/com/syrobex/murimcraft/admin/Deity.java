package com.syrobex.murimcraft.admin;

import com.syrobex.murimcraft.body.Bodies;
import com.syrobex.murimcraft.body.BodyLoop;
import com.syrobex.murimcraft.body.BodyState;
import com.syrobex.murimcraft.combat.PathBonus;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.Manuals;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.Progress;
import com.syrobex.murimcraft.cultivation.QiGain;
import com.syrobex.murimcraft.cultivation.QiPurity;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Admin apotheosis: raises the player to the top realm, fills inner qi to that realm's cap, learns
 * and fully masters every registered technique (own-sect arts first), and snapshots the previous
 * state so {@link #restore} can undo it.
 */
public final class Deity {
    private Deity() {}

    /** Technique kinds picked first, one per entry, before the remaining arts. */
    static final List<Technique.Kind> LOADOUT = List.of(
            Technique.Kind.ULTIMATE, Technique.Kind.DOMAIN, Technique.Kind.AVATAR,
            Technique.Kind.BUFF, Technique.Kind.QI_SKILL, Technique.Kind.QI_SKILL);

    public record Summary(int realm, float innerQi, int known, int learnedNow, Map<Integer, Identifier> slots) {
    }

    public static Summary apply(ServerPlayer p) {
        RegistryAccess access = p.level().registryAccess();
        Registry<Tiered<Technique>> reg = access.lookupOrThrow(MurimRegistries.TECHNIQUE);
        Progression prog = access.lookupOrThrow(MurimRegistries.PROGRESSION)
                .getValue(MurimRegistries.DEFAULT_PROGRESSION);
        Cultivation before = MurimAttachments.get(p);
        // Snapshot only once, so repeated applies keep the original pre-deity state.
        if (AdminFlags.beforeDeity(p).isEmpty()) {
            AdminFlags.setBeforeDeity(p, Optional.of(before));
            BodyState body = Bodies.get(p);
            AdminFlags.setDeityExtras(p,
                    List.of(body.external(), body.internal()),
                    Optional.of(MurimAttachments.comprehension(p).paths()));
        }
        // The realm is fixed at 8; QiGain.cap and RealmParity both take it as the target.
        int top = 8;
        // Never lowers inner qi below what the player already has.
        float years = Math.max(before.innerQi(), QiGain.cap(prog, top));
        Cultivation c = before.withRealm(top).withInnerQi(years);
        // Learn order matters: it decides which arts land first, so the LOADOUT picks come before
        // the rest.
        for (Identifier id : order(reg, before.sect())) {
            c = Manuals.learn(c, id, reg.getValue(id)).withMastery(id, 1.0F);
        }
        // The qi field is set from c.innerQi(), so the reserve starts full, and the trailing long
        // is zeroed.
        Cultivation done = new Cultivation(c.dataVersion(), c.realm(), c.innerQi(), c.innerQi(),
                c.sect(), c.mastery(), c.learned(), c.slots(), 0L);
        // Walk every crossed realm so the per-realm effects are applied.
        RealmParity.raise(p, before.realm(), top);
        MurimAttachments.update(p, x -> done);
        // Apply the impurity change for the qi that was just added.
        float added = years - before.innerQi();
        MurimAttachments.updateProgress(p, x -> new Progress(
                x.meditated(), x.elixir(), x.prep(), 0, 0L, x.sectLeft(), x.method(), x.learnedMethods(),
                x.environment(), x.devoured(),
                QiPurity.afterGain(x.impurity(), before.innerQi(), added, 0F)));
        // Counts only arts the pre-deity state did not know, so repeat applies report 0 newly
        // learned.
        int learnedNow = (int) done.learned().stream().filter(id -> !before.knows(id)).count();
        return new Summary(done.realm(), done.innerQi(), done.learned().size(), learnedNow, done.slots());
    }

    /**
     * Restores the {@link Cultivation}, body points and path ledger stored by {@link #apply}, then
     * clears the snapshot. Returns {@code false} (no-op) if the player was not deity'd.
     */
    public static boolean restore(ServerPlayer p) {
        Optional<Cultivation> snapshot = AdminFlags.beforeDeity(p);
        if (snapshot.isEmpty()) {
            return false;
        }
        AdminFlags flags = AdminFlags.of(p);
        // Body points and path ledger are restored only when captured: the list must hold exactly
        // two values.
        MurimAttachments.update(p, x -> snapshot.get());
        if (flags.bodyBefore().size() == 2) {
            Bodies.update(p, b -> b.withPoints(
                    flags.bodyBefore().get(0), flags.bodyBefore().get(1)));
            // Recomputed after restoring points, so derived rungs match the older totals.
            BodyLoop.rungs(p);
        }
        flags.pathsBefore().ifPresent(l -> {
            MurimAttachments.updateComprehension(p, c -> c.withPaths(l));
            PathBonus.refresh(p);
        });
        // Cleared last; this also drops body and path snapshots, so a second restore returns
        // false.
        AdminFlags.setBeforeDeity(p, Optional.empty());
        return true;
    }

    /** All techniques in learn order: the first match for each {@link #LOADOUT} kind, then the rest;
     * own-sect arts are preferred, ties keep identifier order. */
    static List<Identifier> order(Registry<Tiered<Technique>> reg, Optional<Identifier> sect) {
        // Sorting keys first makes the order independent of registry iteration order.
        List<Identifier> all = reg.keySet().stream().sorted().toList();
        // Stable sort: own-sect arts move to the front, identifier order kept within each group.
        List<Identifier> slotArts = new ArrayList<>(all);
        slotArts.sort((a, b) -> Boolean.compare(!ownSect(reg, a, sect), !ownSect(reg, b, sect)));
        Set<Identifier> out = new LinkedHashSet<>();
        for (Technique.Kind kind : LOADOUT) {
            // !out.contains keeps one art from filling two slots; LOADOUT lists QI_SKILL twice, so
            // the second pick is the next QI_SKILL. A kind with no match is skipped.
            slotArts.stream().filter(id -> reg.getValue(id).base().kind() == kind && !out.contains(id))
                    .findFirst().ifPresent(out::add);
        }
        out.addAll(slotArts);            // leftovers in the order above
        return List.copyOf(out);
    }

    private static boolean ownSect(Registry<Tiered<Technique>> reg, Identifier id, Optional<Identifier> sect) {
        // With no sect nothing counts as own-sect, and the order is plain identifier order.
        return sect.isPresent() && sect.get().equals(reg.getValue(id).base().sect());
    }
}
