package com.syrobex.murimcraft.body;

import com.syrobex.murimcraft.alchemy.Poisons;
import com.syrobex.murimcraft.cultivation.Session;
import com.syrobex.murimcraft.physique.Physiques;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;

import org.jspecify.annotations.Nullable;

/** The per-second body loop: drills (stance, waterfall, poison taken, baths, stakes, temper focus) feed {@link BodyTraining},
 *  pending points settle at the current rest rate, rung changes are announced and body road offers queued. */
public final class BodyLoop {
    private BodyLoop() {}

    /** Once per second: drills, settlement, status effects. */
    public static void second(ServerPlayer p) {
        var rules = Bodies.rules(p);
        drills(p, rules);
        // Drill gains are added to the training buffer before it is flushed, so this second's
        // drills settle together with the rest of the pending points.
        BodyTraining.flush(p);
        BodyState b = Bodies.get(p);
        // While resting, pending points neither settle nor leak, strain does not drop and rungs
        // are not checked; effects still run below.
        if (!b.resting()) {
            var base = rest(p, rules);
            var seat = BodyTraining.factors(p, rules);
            float speed = seat.settle() * BodyNature.settleBoost(p);
            // The seat's settle factor and the nature boost scale both the share and the floor,
            // but the share is capped at 1 so a second never settles more than is pending; strain
            // relief is left unscaled.
            var rest = new BodyRules.Rest(Math.min(1f, base.share() * speed), base.min() * speed, base.strain());
            float se = BodyMath.settled(b.pendingExt(), rest.share(), rest.min());
            float si = BodyMath.settled(b.pendingInt(), rest.share(), rest.min());
            float pe = b.pendingExt() - se, pi = b.pendingInt() - si;
            // Leak applies only to what stays pending after settling, so settled points are never
            // lost to it.
            pe -= BodyMath.leak(pe, rules.settle().leakAbove(), rules.settle().leakPerMinute());
            pi -= BodyMath.leak(pi, rules.settle().leakAbove(), rules.settle().leakPerMinute());
            float fe = pe, fi = pi; // effectively-final copies for the lambda; pending amounts below 0.001 are dropped
            // Settled points move from pending to the body totals in one update, so settle, leak
            // and strain relief always land together.
            Bodies.update(p, x -> x.withPoints(x.external() + se, x.internal() + si)
                .withPending(fe < 0.001f ? 0f : fe, fi < 0.001f ? 0f : fi).withStrain(x.strain() - rest.strain()));
            // Rungs are checked only after the new totals are stored, so a rise from this second's
            // settlement is seen at once.
            rungs(p);
        }
        BodyEffects.second(p, rules);
    }

    /** The rest curve for this moment: a bath outranks everything; sleeping or meditating uses the seated curve, otherwise the awake one. */
    static BodyRules.Rest rest(ServerPlayer p, BodyRules rules) {
        float bath = bathPotency(p);
        if (bath > 0f) { // the bath curve, its share scaled by the bath's potency
            var r = rules.settle().bath();
            // The share is capped at 1 even for strong baths; the bath's own floor and strain are
            // kept unscaled.
            return new BodyRules.Rest(Math.min(1f, r.share() * bath), r.min(), r.strain());
        }
        return (p.isSleeping() || Session.of(p).meditating()) ? rules.settle().seated() : rules.settle().awake();
    }

    /** The bath's potency this moment (0 when not bathing) — {@link Baths}. */
    static float bathPotency(ServerPlayer p) { return Baths.potency(p); }

    // ---- drills ----

    private static void drills(ServerPlayer p, BodyRules rules) {
        BodyTraining.Acc a = BodyTraining.acc(p);
        var t = rules.training();
        // NaN marks that no position has been stored yet, so the first second after a reset never
        // counts as standing still.
        boolean still = !Double.isNaN(a.lastX) && p.position().distanceToSqr(a.lastX, a.lastY, a.lastZ) < 1e-3;
        a.lastX = p.getX(); a.lastY = p.getY(); a.lastZ = p.getZ();
        boolean seated = Session.of(p).meditating();
        if (still && p.isShiftKeyDown() && p.onGround() && !seated && !p.isPassenger() && !p.isInWater()) {
            // Stance pays out only every stanceSeconds seconds, as n seconds' worth at once; with
            // stanceSeconds 5, seconds 5, 10, 15 pay 5× the per-second rates. Any break in the
            // stance resets the count.
            if (++a.still % t.stanceSeconds() == 0) {
                var k = rules.kind("stance");
                int n = t.stanceSeconds();
                BodyTraining.add(p, "stance", k.external() * n, k.internal() * n, k.strain() * n);
            }
        } else a.still = 0;
        // Standing under a column of falling water.
        if (p.isInWater() && waterfall(p, t.waterfallColumn())) {
            var k = rules.kind("waterfall");
            BodyTraining.add(p, "waterfall", k.external(), k.internal(), k.strain());
        }
        // Any active poison effect counts as training.
        if (p.getActiveEffects().stream().anyMatch(e -> e.getEffect().is(Poisons.POISONS))) {
            var k = rules.kind("poison_taken");
            BodyTraining.add(p, "poison_taken", k.external(), k.internal(), k.strain());
        }
        // Baths and sect stakes run their own drill checks every second whether or not the player
        // is resting.
        Baths.second(p, rules);
        SectTraining.stakes(p, rules);
        // Temper focus: meditating with temper focus on and not suppressing.
        if (seated && Bodies.get(p).temperFocus() && !Session.of(p).suppressing()) {
            var k = rules.kind("temper_focus");
            BodyTraining.add(p, "temper_focus", k.external(), k.internal(), k.strain());
        }
    }

    /** Flowing (non-source) water in each of the {@code column} blocks above the player's eyes. */
    public static boolean waterfall(ServerPlayer p, int column) {
        // Only a server level can be asked for fluid state here; any other level means no
        // waterfall.
        if (!(p.level() instanceof ServerLevel level)) return false;
        BlockPos head = BlockPos.containing(p.getEyePosition());
        for (int dy = 1; dy <= column; dy++) {
            var f = level.getFluidState(head.above(dy));
            // Every block in the column must be flowing water; one source block or gap ends the
            // check, so a column of 0 always counts.
            if (!f.is(FluidTags.WATER) || f.isSource()) return false;
        }
        return true;
    }

    // ---- rungs, roads, capstone ----

    /** Rung rises are announced; body road offers queued; capstone proclamation once, server-wide. */
    public static void rungs(ServerPlayer p) {
        var rules = Bodies.rules(p);
        BodyState b = Bodies.get(p);
        int e = BodyMath.rung(b.external(), rules.thresholds());
        int i = BodyMath.rung(b.internal(), rules.thresholds());
        int[] last = BodyEffects.lastRungs(p);
        // A null last rung means no baseline yet, so nothing is announced and no road offered on
        // that second.
        if (last != null && (e > last[0] || i > last[1])) {
            // When both sides rise at once only the external rung is named.
            boolean ext = e > last[0];
            p.sendSystemMessage(Component.translatable("murimcraft.body.rung",
                Component.translatable("murimcraft.body." + (ext ? "external." + e : "internal." + i))), true);
            // Reaching the weak rung on the external side reveals the weak point.
            if (ext && e == rules.abilities().weakRung()) {
                p.sendSystemMessage(Component.translatable("murimcraft.body.weak_point.open",
                    Component.translatable("murimcraft.body.weak_point." + BodyEffects.weakPoint(p, rules).id())));
            }
        }
        // Rung 7 on both sides triggers the capstone; the proclaimed flag is stored before the
        // broadcast so it is sent once per player.
        if (e >= 7 && i >= 7 && !b.proclaimed()) {
            Bodies.update(p, BodyState::withProclaimed);
            Component line = Component.translatable("murimcraft.body.capstone", p.getDisplayName());
            for (ServerPlayer other : p.level().getServer().getPlayerList().getPlayers())
                other.sendSystemMessage(line);
        }
        // Body roads are only offered when an external or internal rung rose.
        if (last != null && (e > last[0] || i > last[1])) roads(p, e, i);
        // Effects are refreshed after the check, which is where the last seen rungs come from for
        // the next comparison.
        BodyEffects.refresh(p);
    }

    /** Takes the first body road open at these rungs: installed directly when there is no current physique, otherwise queued as an offer. */
    public static void roads(ServerPlayer p, int e, int i) {
        for (var id : Physiques.bodyRoads(p, e, i, BodyManuals.active(p))) {
            // With no current physique the first open road is installed directly and the loop
            // stops.
            if (Physiques.current(p).isEmpty()) { Physiques.bodyRoad(p, id, false); return; }
            // An offer already queued for this road is not repeated, so the message is not sent
            // again each second.
            if (Bodies.get(p).offer().filter(id::equals).isPresent()) return;
            Bodies.update(p, b -> b.withOffer(Optional.of(id)));
            p.sendSystemMessage(Component.translatable("murimcraft.body.physique.offer", Physiques.name(id),
                Physiques.name(Physiques.current(p).get())));
            // Only the first open road is ever offered; a new offer replaces any earlier different
            // one.
            return;
        }
    }

    /** Accept a queued body road: the offer is cleared and the road installed if it is still open at the current rungs. */
    public static void acceptOffer(ServerPlayer p, @Nullable Identifier id) {
        BodyState b = Bodies.get(p);
        // Only the exact road now queued can be accepted; null or a stale id leaves the offer
        // untouched.
        if (id == null || b.offer().filter(id::equals).isEmpty()) return;
        var rules = Bodies.rules(p);
        int[] r = BodyEffects.rungs(b, rules);
        // The offer is cleared before the rung check, so an offer that no longer qualifies is
        // dropped rather than kept.
        Bodies.update(p, x -> x.withOffer(Optional.empty()));
        if (Physiques.bodyRoads(p, r[0], r[1], BodyManuals.active(p)).contains(id))
            Physiques.bodyRoad(p, id, true);
    }
}
