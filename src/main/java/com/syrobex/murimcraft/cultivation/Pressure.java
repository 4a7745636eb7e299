package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.net.CultivationMoment;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Realm pressure: killing intent, domains and aura flares. A source presses on
 *  anyone within 24 blocks (full strength within 8) whose realm is at least two
 *  below its own; the felt amount darkens vision and slows the target. */
public final class Pressure {

    /**
     * Sources 8 blocks away or closer press at full strength; from there strength falls off in a
     * straight line to nothing at 24, the same radius the tick scan inflates by.
     */
    public static final double RANGE = 24, FULL_WITHIN = 8;
    /** Share of inner qi paid each second while intent is held. */
    public static final float INTENT_COST = 0.01f;
    /** Lowest realm that can hold killing intent. */
    public static final int INTENT_REALM = 3;

    /** The kinds of projected pressure, each with its own expiry clock. */
    public enum State { KILLING_INTENT, DOMAIN, AURA_FLARE }

    private Pressure() {}

    public static boolean paralysed(LivingEntity e) {
        return Overwhelm.paralysed(e);
    }

    static void register() {
        Overwhelm.register();
        IntentAura.register();
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            if (!(e.getEntity() instanceof ServerPlayer p)) return;
            // Reads pressure on ticks 5, 15, 25 and so on, so players are staggered by tickCount
            // rather than all read on the same server tick.
            if (p.tickCount % 10 != 5 || !p.isAlive()) return; // half-second read
            long t0 = TickTimings.open();
            tick(p);
            TickTimings.close(Section.AURAS, t0);
        });
    }

    /** True while the entity's killing intent has not expired. */
    public static boolean holdsIntent(LivingEntity e) {
        // Entities without a session never hold intent, and the check comes first so no session is
        // attached just for a query.
        return e.hasData(MurimAttachments.SESSION)
                && Session.of(e).intentUntil > e.level().getGameTime();
    }

    public static void killingIntent(LivingEntity e, boolean on) {
        // Long.MAX_VALUE marks intent held until turned off; holdIntent and toggleIntent tell held
        // intent from a timed raise by this exact value.
        Session.of(e).intentUntil = on ? Long.MAX_VALUE : 0;
        if (on) Overwhelm.track(e);
    }

    /** Extends the given state's clock to at least [ticks] from now. */
    public static void raise(LivingEntity e, State state, int ticks) {
        Session s = Session.of(e);
        long until = e.level().getGameTime() + ticks;
        switch (state) {
            // Max keeps a longer clock, so a timed raise never cuts short intent held at
            // Long.MAX_VALUE.
            case KILLING_INTENT -> { s.intentUntil = Math.max(s.intentUntil, until); Overwhelm.track(e); }
            case DOMAIN -> s.domainUntil = Math.max(s.domainUntil, until);
            case AURA_FLARE -> s.flareUntil = Math.max(s.flareUntil, until);
        }
    }

    /** Intensity by realm gap: a gap of one or less presses nothing, two leans,
     *  three weighs heavily, four or more crushes. */
    public static float gapIntensity(int gap) {
        // The gap is source realm minus target realm, so a target at the same realm or above is
        // never pressed.
        return gap <= 1 ? 0.0f : gap == 2 ? 0.35f : gap == 3 ? 0.65f : 1.0f;
    }

    public static float falloff(double distance) {
        // Example: at 16 blocks, 1 - (16 - 8) / 16 = 0.5; anything within 8 blocks clamps to 1 and
        // anything past 24 to 0.
        return (float) Math.clamp(1.0 - (distance - FULL_WITHIN) / (RANGE - FULL_WITHIN), 0, 1);
    }

    /** The pressure [source] projects onto [target] this instant, in [0,1] —
     *  0 if nothing is projected, allied, or the gap is too small. Without a
     *  domain the target must see the source; a flare alone presses at 0.8×. */
    public static float on(LivingEntity source, LivingEntity target) {
        // The session check stops Session.of from attaching data to a source that has never
        // projected anything.
        if (source == target || !source.isAlive() || source.isAlliedTo(target)
                || !source.hasData(MurimAttachments.SESSION)) return 0;
        Session s = Session.of(source);
        long now = source.level().getGameTime();
        boolean domain = s.domainUntil > now;
        boolean intent = s.intentUntil > now;
        boolean flare = s.flareUntil > now;
        if (!domain && !intent && !flare) return 0; // nothing projected
        float gap = gapIntensity(MurimAttachments.get(source).realm()
                - MurimAttachments.get(target).realm());
        if (gap <= 0) return 0;
        // Only a domain reaches targets that cannot see the source.
        if (!domain && !target.hasLineOfSight(source)) return 0;
        // Example: a gap of 3 (0.65) at 16 blocks (0.5) from a flare alone gives 0.65 × 0.5 × 0.8
        // = 0.26.
        return gap * falloff(source.distanceTo(target)) * (domain || intent ? 1.0f : 0.8f);
    }

    /** Pressure [source] would project on a target of the given realm at the given
     *  distance, without line-of-sight or alliance checks. */
    public static float massIntensity(LivingEntity source, int targetRealm, double distance) {
        if (!source.isAlive() || !source.hasData(MurimAttachments.SESSION)) return 0;
        Session s = Session.of(source);
        long now = source.level().getGameTime();
        boolean domain = s.domainUntil > now;
        boolean intent = s.intentUntil > now;
        boolean flare = s.flareUntil > now;
        if (!domain && !intent && !flare) return 0;
        float gap = gapIntensity(MurimAttachments.get(source).realm() - targetRealm);
        if (gap <= 0) return 0;
        // This matches the result of on() without the line-of-sight and alliance checks; a change
        // to one formula should be made in the other too.
        return gap * falloff(distance) * (domain || intent ? 1.0f : 0.8f);
    }

    public static void tick(ServerPlayer p) {
        ServerLevel level = p.level();
        holdIntent(p);
        // Spectators still pay for held intent above, but feel nothing, and their stored pressure
        // is reset so an old value does not linger.
        if (p.isSpectator()) { Session.of(p).feltPressure = 0; return; }
        float worst = 0; LivingEntity from = null;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(RANGE))) {
            float i = on(e, p);
            // Strict greater-than keeps the first of several equally strong sources.
            if (i > worst) { worst = i; from = e; }
        }
        Session.of(p).feltPressure = worst; // strongest pressure felt
        if (from == null) return;
        long now = level.getGameTime();
        int realm = MurimAttachments.get(from).realm();
        // Moments are sent even when the source may not harm the player; only the effects below
        // are skipped for that case.
        Breakthrough.moment(p, CultivationMoment.Kind.HEARTBEAT, realm, 10, worst, now);
        Breakthrough.moment(p, CultivationMoment.Kind.PRESSURE, realm, 10, worst, from.getId());
        if (from instanceof ServerPlayer sp && !sp.canHarmPlayer(p)) return; // no effects from players who may not harm us
        // 0.5 needs a gap of at least 3, because a gap of 2 tops out at 0.35. With the half-second
        // read, darkness is reapplied every 40 ticks and lasts 50, so it stays on without gaps.
        if (worst >= 0.5f && p.tickCount % 40 == 5)
            p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 50, 0, true, false, false));
        // A slowness of 15 ticks outlasts the 10-tick read interval, so the slow holds while
        // pressure stays at 0.65 or above. Amplifier 2 applies only at full crushing strength of
        // 1.
        if (worst >= 0.65f) {
            p.setSprinting(false); // may walk; may not run
            p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 15, worst >= 1 ? 2 : 0, true, false, false));
        }
    }

    /** Qi paid per second while intent is held; tripled while crushing. */
    public static float intentCost(ServerPlayer p) {
        float factor = Session.of(p).crushingUntil > p.level().getGameTime() ? 3.0f : 1.0f;
        // The cost scales with inner qi but is paid from qi, so a large reservoir costs more to
        // keep intent up.
        return MurimAttachments.get(p).innerQi() * INTENT_COST * factor;
    }

    static void holdIntent(ServerPlayer p) {
        Session s = Session.of(p);
        // Only held intent is paid for, once a second on tick 5, the same phase as the pressure
        // read. Timed intent from raise is free.
        if (s.intentUntil != Long.MAX_VALUE || p.tickCount % 20 != 5) return;
        Cultivation c = MurimAttachments.get(p);
        float cost = intentCost(p);
        // A cost of zero or less also drops intent, so someone with no inner qi cannot hold it.
        if (cost <= 0 || c.qi() < cost) {
            s.intentUntil = 0;
            p.sendSystemMessage(Component.translatable("murimcraft.intent.exhausted"), true);
            return;
        }
        MurimAttachments.update(p, x -> x.withQi(x.qi() - cost));
    }

    /** Toggles held killing intent. Turning off is always allowed; turning on
     *  needs the minimum realm and an ungated circulation. Returns the new state;
     *  refusals tell the player why. */
    public static boolean toggleIntent(ServerPlayer p) {
        Session s = Session.of(p);
        if (s.intentUntil == Long.MAX_VALUE) {
            // The exact Long.MAX_VALUE compare means a timed intent from raise is not switched off
            // here; it is switched on as held instead.
            s.intentUntil = 0; // off is always free
            p.sendSystemMessage(Component.translatable("murimcraft.intent.off"), true);
            return false;
        }
        if (MurimAttachments.get(p).realm() < INTENT_REALM) {
            p.sendSystemMessage(Component.translatable("murimcraft.intent.too_weak"), true);
            return false;
        }
        if (Circulation.gated(p)) {
            p.sendSystemMessage(Circulation.first(), true);
            return false;
        }
        s.intentUntil = Long.MAX_VALUE;
        Overwhelm.track(p);
        p.sendSystemMessage(Component.translatable("murimcraft.intent.on"), true);
        return true;
    }
}
