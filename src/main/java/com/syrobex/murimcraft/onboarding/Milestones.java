/*
 * Every other tick, works out from each server player's cultivation which onboarding steps they
 * have reached, and awards the matching advancements they do not have yet. earned only computes
 * the set: it takes the cultivation, the progression and a lookup from technique id to kind, so it
 * needs no player or level. grant fills those in from the level's registries and then awards each
 * step.
 */
package com.syrobex.murimcraft.onboarding;

import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.Technique;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Awards the onboarding advancements for the steps a player's cultivation has reached.
 */
public final class Milestones {
    private Milestones() {
    }

    /**
     * Each constant maps to an advancement id built from its lowercase name, e.g. REALM_1 becomes
     * murimcraft:onboarding/realm_1, so renaming a constant changes which advancement it awards.
     */
    public enum Step {
        FIRST_TECHNIQUE, FIRST_CAST, FORM, SECT, REALM_1, REALM_2, REALM_3, SWORD_QI;

        Identifier id() {
            return Identifier.fromNamespaceAndPath("murimcraft", "onboarding/" + name().toLowerCase(Locale.ROOT));
        }
    }

    /** Ticks between checks for each player. */
    static final int EVERY = 2;

    /** Check server players every {@link #EVERY} ticks. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            // With EVERY at 2, a player is checked only on even tickCount values, and any
            // non-server player is skipped.
            if (!(e.getEntity() instanceof ServerPlayer p) || p.tickCount % EVERY != 0) return;
            // The grant is timed and booked under the OTHER section.
            var t0 = com.syrobex.murimcraft.perf.TickTimings.open();
            grant(p);
            com.syrobex.murimcraft.perf.TickTimings.close(com.syrobex.murimcraft.perf.Section.OTHER, t0);
        });
    }

    public static Set<Step> earned(Cultivation c, Progression progression,
                                   Function<Identifier, Technique.@Nullable Kind> kind) {
        Set<Step> out = EnumSet.noneOf(Step.class);

        if (!c.learned().isEmpty()) out.add(Step.FIRST_TECHNIQUE);
        if (c.sect().isPresent()) out.add(Step.SECT);

        // A technique counts as cast once it has any mastery
        Set<Identifier> cast = new HashSet<>();
        // Both the mastery map and the learned list are scanned, so a technique with mastery above
        // zero counts as cast even if it is not in learned.
        for (var e : c.mastery().entrySet()) if (e.getValue() > 0) cast.add(e.getKey());
        for (var id : c.learned()) if (c.mastery(id) > 0) cast.add(id);

        for (var id : cast) {
            var k = kind.apply(id);
            // An id with no registered technique has no kind, so it earns neither FIRST_CAST nor
            // FORM.
            if (k == null) continue;
            out.add(Step.FIRST_CAST);
            if (k == Technique.Kind.MARTIAL_FORM) out.add(Step.FORM);
        }

        // Realm steps build on each other: realm 3 earns REALM_1, REALM_2 and REALM_3.
        if (c.realm() >= 1) out.add(Step.REALM_1);
        if (c.realm() >= 2) out.add(Step.REALM_2);
        if (c.realm() >= 3) out.add(Step.REALM_3);

        // Any learned technique that reaches a sword tier
        for (var id : c.learned()) {
            // Only learned techniques are checked here, and one that reaches a sword tier is
            // enough.
            if (progression.swordTier(c.realm(), c.mastery(id)) != null) {
                out.add(Step.SWORD_QI);
            }
        }

        return out;
    }

    /** Award every earned step's advancement the player does not have yet. */
    public static void grant(ServerPlayer p) {
        if (!p.hasData(MurimAttachments.CULTIVATION)) return;
        Cultivation c = MurimAttachments.get(p);
        if (c.equals(Cultivation.EMPTY)) return;      // no cultivation yet

        var access = p.level().registryAccess();
        Progression progression = access.lookupOrThrow(MurimRegistries.PROGRESSION)
                .getValue(MurimRegistries.DEFAULT_PROGRESSION);
        var techniques = access.lookupOrThrow(MurimRegistries.TECHNIQUE);

        for (Step s : earned(c, progression, id -> {
            var t = techniques.getValue(ResourceKey.create(MurimRegistries.TECHNIQUE, id));
            return t == null ? null : t.base().kind();
        })) {
            var a = p.level().getServer().getAdvancements().get(s.id());
            // A step whose advancement is not found is ignored. One already done is skipped, so
            // checks every two ticks award each advancement once.
            if (a != null && !p.getAdvancements().getOrStartProgress(a).isDone()) {
                p.getAdvancements().award(a, "done");
            }
        }
    }
}
