package com.syrobex.murimcraft.admin;

import com.syrobex.murimcraft.body.BodyTraining;
import com.syrobex.murimcraft.combat.PathBonus;
import com.syrobex.murimcraft.cultivation.Insight;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.data.ComprehensionRules;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Raises a cultivator's realm one rung at a time so every per-realm effect (body breakthrough,
 * insight, main weapon path stage) is applied as if the realms had been climbed.
 */
public final class RealmParity {
    private RealmParity() {
    }

    /**
     * Raises the realm from {@code from} to {@code to}, running the body breakthrough for each
     * crossed realm, then refreshes insight and lifts the main weapon path to the stage the lower
     * realms require. Does nothing if {@code to <= from}.
     */
    public static void raise(ServerPlayer p, int from, int to) {
        if (to <= from) return;
        // Steps one realm at a time so each breakthrough sees its own realm, e.g. from 2 to 5 runs
        // realms 3, 4, 5.
        for (int r = from + 1; r <= to; r++) {
            final int realm = r;
            MurimAttachments.update(p, x -> x.withRealm(realm));
            BodyTraining.breakthrough(p, realm);
        }
        // Insight refreshes once after the last rung, not once per realm.
        Insight.refresh(p);
        int need = pathStageNeeded(Insight.rules(p.level()), to);
        if (need > 0) mainPath(p, need);
    }

    /** The largest weapon-path stage required by any stage whose realm is strictly below
     * {@code realm}; {@code 0} = nothing required. */
    static int pathStageNeeded(ComprehensionRules rules, int realm) {
        int need = 0;
        for (ComprehensionRules.Stage s : rules.stages()) {
            // Strictly below: the target realm's own stage sets no requirement, e.g. stages at
            // realms 3 and 8 with target 8 use only the realm 3 one.
            if (s.realm() < realm) need = Math.max(need, s.pathStage());
        }
        return need;
    }

    /** Lifts the main weapon path (the held weapon's path, or bare hands, when none is set) to at
     * least stage {@code need}: sets its grade and raises its points to the stage threshold. Never
     * lowers. */
    static void mainPath(ServerPlayer p, int need) {
        var ledger = MurimAttachments.comprehension(p).paths();
        @Nullable Identifier id = ledger.main().isEmpty()
                ? WeaponPaths.heldPath(p) : Identifier.tryParse(ledger.main());
        // Falls back to bare hands when neither a main path nor a held path resolves.
        if (id == null) id = WeaponPaths.HAND;
        var reg = p.level().registryAccess();
        var path = WeaponPaths.path(reg, id);
        // An unregistered path id leaves the ledger unchanged.
        if (path == null) return;
        // An empty main is set to the chosen path before the stage check, even if nothing else
        // changes.
        if (ledger.main().isEmpty()) WeaponPaths.setFocus(p, id, true, true);
        if (WeaponPaths.stage(p, id) >= need) return;
        String key = id.toString();
        var grade = path.gradeFor(need);
        float points = WeaponPaths.rules(p).threshold(need,
                MurimAttachments.comprehension(p).scale());
        MurimAttachments.updateComprehension(p, c -> {
            // A null grade keeps the treatise untouched and only raises points.
            var l = grade == null ? c.paths() : c.paths().withTreatise(key, grade);
            // Max keeps higher existing points, so this never lowers progress.
            return c.withPaths(l.withPoints(key, Math.max(l.points(key), points)));
        });
        PathBonus.refresh(p);
    }
}
