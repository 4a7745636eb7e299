package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.hierarchy.SeatRoll;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;

import java.util.Locale;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The heart demon (心魔): a meter of shadowed qi. Past the risk line it raises the odds that a
 * breakthrough turns on the cultivator, past the gentle line it refuses the gentle arts, and past
 * the impulse line it strikes on its own.
 */
public final class HeartDemon {

    private HeartDemon() {}

    public enum Band {

        /** Below the risk line. */
        WHISPER(0xC9A0B0),

        /** At or past the risk line: breakthroughs can turn on you. */
        RISK(0xE07060),

        /** At or past the gentle line: the gentle arts refuse to open. */
        GENTLE(0xE0302A),

        /** At or past the impulse line: the demon strikes on its own. */
        IMPULSE(0xE0302A);

        public final int rgb;

        Band(int rgb) {
            this.rgb = rgb;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Drains a meter by one second's decay; a negative rate counts as zero and the result never
     * drops below zero, e.g. 0.03 less 0.05 gives 0.
     */
    public static float decayed(float meter, float perSecond) {
        return Math.max(0f, meter - Math.max(0f, perSecond));
    }

    /**
     * Breakthrough failure odds once the meter is at or past the risk line: base plus
     * chance_per per point over, capped, clamped to [0, 1]. Below the line the base stands.
     */
    public static float backlashChance(CultivationMethod method, float meter, float base) {
        float risk = method.param("heart_demon_risk", 40f);
        // Below the line only the base applies, clamped so a base above 1 or below 0 still yields
        // a valid probability.
        if (meter < risk) return Math.clamp(base, 0f, 1f);
        float per = method.param("heart_demon_chance_per", 0.01f);
        // For example, risk 40, meter 60, per 0.01 and base 0.1 give 0.1 + 20 × 0.01 = 0.3, below
        // the default cap of 0.9.
        float chance = base + (meter - risk) * per;
        chance = Math.min(chance, method.param("heart_demon_chance_cap", 0.9f));
        return Math.clamp(chance, 0f, 1f);
    }

    // --- The aura -------------------------------------------------------------

    public static final String AURA_STYLE = "heart_demon_aura";

    /**
     * Aura strength for a meter against a line: 0 at or below the risk line, otherwise rising
     * from 0.42 to 1 along a square-root curve as the meter reaches the cap.
     */
    public static float auraStrength(float meter, float risk, float cap) {
        // Written as negated greater-than so a NaN meter, risk or cap falls to zero, and a cap at
        // or below the risk line cannot divide by zero or by a negative span.
        if (!(meter > risk) || !(cap > risk)) return 0f;
        float t = Math.clamp((meter - risk) / (cap - risk), 0f, 1f);
        // The floor of 0.42 makes the aura jump to a visible strength just past the line; at
        // halfway (t = 0.25) it is 0.42 + 0.58 × 0.5 = 0.71.
        return (float) (0.42 + 0.58 * Math.sqrt(t));
    }

    /**
     * The client's remote read of an aura strength: a linear term so a weak aura still reads,
     * plus a cubic term that brightens strong ones. No positive strength reads as nothing.
     */
    public static float remoteRead(float strength) {
        // NaN, zero and negative strengths read as 0; any positive strength reads at least 0.8
        // times itself.
        if (!(strength > 0f)) return 0f;
        float s = Math.clamp(strength, 0f, 1f);
        // At full strength this is 3.8 + 0.8 = 4.6, and at 0.5 it is 0.475 + 0.4 = 0.875, so the
        // read is not bounded by 1.
        return s * s * s * 3.8f + s * 0.8f;
    }

    /**
     * Host-side aura strength: the meter against the cultivator's published line, zero for the
     * dead, the removed, spectators and the immune.
     */
    public static float auraStrength(LivingEntity entity) {
        if (entity == null || !entity.isAlive() || entity.isRemoved()) return 0f;
        if (entity instanceof Player player && player.isSpectator()) return 0f;
        HeartDemonLine line = MurimAttachments.heartDemonLine(entity);
        if (line.immune()) return 0f;
        return auraStrength(MurimAttachments.heartDemon(entity).meter(), line.risk(), line.cap());
    }

    // --- The published line ---------------------------------------------------

    /**
     * Publish this cultivator's line from their method's calibration — what the client HUD and
     * the aura read — and mark immunity in the synced attachment.
     */
    public static void publishLine(LivingEntity entity) {
        // Only the server publishes; on the client this is a no-op.
        if (!(entity.level() instanceof ServerLevel)) return;
        CultivationMethod method = CultivationMethods.of(entity);
        float risk = method.param("heart_demon_risk", 40f);
        // The cap never exceeds 100 and is raised to the risk line when it would fall below it, so
        // auraStrength sees cap at or above risk and returns 0 when they are equal.
        float cap = Math.min(100f, method.param("heart_demon_max", 100f));
        if (cap < risk) cap = risk;
        boolean immune = immune(entity);
        // The previous flag is read before publishing so that only the transition into immunity
        // clears the meter and plays the effects, not every second while immune.
        boolean was = MurimAttachments.heartDemonLine(entity).immune();

        MurimAttachments.publishHeartDemonLine(entity, new HeartDemonLine(risk, cap, immune));
        if (immune && !was) HeartDemonFeeds.becameImmune(entity);
    }

    // --- Immunity (中正) ------------------------------------------------------

    /** The manual a player must follow for immunity to be considered at all. */
    public static final Identifier SOUL_ART = Identifier.fromNamespaceAndPath("murimcraft", "heavenly_demon_manual");

    /** The sect the art belongs to — the mob form's key. */
    static final Identifier CULT = Identifier.fromNamespaceAndPath("murimcraft", "heavenly_demon");

    /** The seat in the cult that grants a player immunity below the mastery realm. */
    static final String THRONE = "sect_master";

    /**
     * True when this cultivator is immune to the heart demon.
     *
     * <p>Mobs: a member of the cult at realm 9 or above.
     *
     * <p>Players: following the soul art, and either at realm 8 or above or holding the cult's
     * throne seat.
     */
    public static boolean immune(LivingEntity entity) {
        // Immunity is judged only on the server; on the client this always returns false.
        if (!(entity.level() instanceof ServerLevel level)) return false;
        if (!entity.hasData(MurimAttachments.CULTIVATION)) return false;
        var c = MurimAttachments.get(entity);
        if (!(entity instanceof Player)) {
            // Mobs need both realm 9 and cult membership; the seat roll is never consulted for
            // them.
            return c.realm() >= 9 && c.sect().filter(CULT::equals).isPresent();
        }

        // Players: the art in hand plus authority.
        var prog = MurimAttachments.progress(entity);
        if (prog.method().filter(SOUL_ART::equals).isEmpty()) return false;
        if (c.realm() >= 8) return true; // a high enough realm is authority enough
        // Below realm 8 a player needs the throne seat in the cult, looked up by UUID in the
        // server-wide seat roll.
        var seats = SeatRoll.get(level.getServer());
        return seats.seatOf(CULT, entity.getUUID()).filter(THRONE::equals).isPresent();
    }

    // --- Tuning ---------------------------------------------------------------

    /** Points shed per second by a method's alignment, before the override param applies. */
    public static float decayRate(CultivationMethod method) {
        // The switch covers every alignment, so adding one requires a rate here. Orthodox sheds
        // fastest and demonic slowest.
        float byAlignment = switch (method.alignment()) {
            case ORTHODOX -> 0.05f;
            case UNORTHODOX -> 0.035f;
            case DEMONIC -> 0.02f;
        };
        return method.param("heart_demon_decay", byAlignment);
    }

    // --- Curve ----------------------------------------------------------------

    public static Band band(float meter, CultivationMethod method) {
        // Checked from the highest line down, so a meter past several lines reports the highest
        // band; if a method sets the lines out of order, the higher band still wins.
        if (meter >= method.param("heart_demon_impulse", 85f)) return Band.IMPULSE;
        if (meter >= method.param("heart_demon_gentle", 70f)) return Band.GENTLE;
        if (meter >= method.param("heart_demon_risk", 40f)) return Band.RISK;
        return Band.WHISPER;
    }

    // --- Band effects ---------------------------------------------------------

    /** The cultivator's effective risk line (band boundary). */
    public static float riskLine(LivingEntity entity) {
        return CultivationMethods.of(entity).param("heart_demon_risk", 40f);
    }

    /** At or past the gentle line (70 by default), a cultivator may not open the gentle arts. */
    public static boolean blocksGentle(LivingEntity entity) {
        HeartDemonState state = MurimAttachments.heartDemon(entity);
        // A zero or negative meter can never reach the line, so the method lookup is skipped.
        if (state.meter() <= 0f) return false; // one compare for the nobody-pays common case
        return state.meter() >= CultivationMethods.of(entity)
                .param("heart_demon_gentle", 70f);
    }

    /**
     * At or past the gentle line, no technique of a sect that carries an orthodox method will
     * answer the caster.
     */
    public static boolean blocksArt(LivingEntity caster, Identifier techniqueSect) {
        // The registry scan runs only for cultivators already past the gentle line.
        if (!blocksGentle(caster)) return false;
        if (!(caster.level() instanceof ServerLevel level)) return false;
        Registry<CultivationMethod> methods = level.registryAccess().lookupOrThrow(MurimRegistries.CULTIVATION_METHOD);
        // A sect counts as gentle if any registered orthodox method belongs to it, even when its
        // other methods have another alignment.
        for (var entry : methods.entrySet()) {
            CultivationMethod method = entry.getValue();
            if (method.alignment() == CultivationMethod.Alignment.ORTHODOX
                && method.sect().filter(techniqueSect::equals).isPresent()) return true;
        }
        return false;
    }

    /** Regeneration multiplier: boosted by the surge bonus while the demon surges. */
    public static float regenFactor(LivingEntity entity, long now) {
        HeartDemonState s = MurimAttachments.heartDemon(entity);
        return s.surging(now) ? 1f + s.surgeBonus() : 1f;
    }

    /**
     * Once per second for online players: publish the line, then feed the bottleneck, decay the
     * meter, break off meditation past the gentle line and drive the demon impulse.
     */
    public static void tick(ServerPlayer player) {
        long timing = TickTimings.open();
        try {
            // The line is published before the body so that immunity is flushed first, and the HUD
            // sees fresh values even when the meter is zero.
            publishLine(player);
            tickBody(player);
        } finally {
            // Closed in finally so the timing section is balanced even when the body throws.
            TickTimings.close(Section.AURAS, timing);
        }
    }

    private static void tickBody(ServerPlayer player) {
        HeartDemonFeeds.second(player);
        HeartDemonState state = MurimAttachments.heartDemon(player);
        if (state.meter() <= 0f) return; // a clean cultivator owes this tick nothing
        long now = player.level().getGameTime();
        CultivationMethod method = CultivationMethods.of(player);
        Session session = Session.of(player);
        // The strike is decided on the meter before this second's decay, so a meter just at the
        // impulse line still strikes once as it drops below.
        boolean striking = state.meter() >= method.param("heart_demon_impulse", 85f);

        float meter = decayed(state.meter(), decayRate(method));
        MurimAttachments.updateHeartDemon(player, s -> s.withMeter(meter));

        // Meditation is a gentle act too: at or past the gentle line the demon breaks it off,
        // unless the cultivator is suppressing.
        if (blocksGentle(player) && session.meditating() && !session.suppressing()) {
            CultivationLoop.stopMeditation(player, "murimcraft.meditate.heart_demon");
        }

        if (striking) {
            // Inside a deviation the striking rhythm waits: finish the rage before the next impulse.
            if (MurimAttachments.get(player).deviating(now)) return;
            if (now < session.heartImpulseAt) return;
            // The deviation lasts at least 5 seconds whatever the param says; the default 6
            // seconds is 120 ticks.
            float seconds = Math.max(5f, method.param("heart_demon_impulse_deviation", 6f));
            long until = now + (long) (seconds * 20f);
            // The deviation is only ever extended, never cut short by an impulse.
            MurimAttachments.update(player, c -> c.deviationUntil() > until ? c : c.withDeviationUntil(until));
            // The next strike is scheduled from now; the default of 16 seconds is 320 ticks.
            session.heartImpulseAt = now + (long) (method.param("heart_demon_impulse_seconds", 16f) * 20f);
            player.sendSystemMessage(Component.translatable("murimcraft.heart_demon.impulse"), true);
        }
    }
}
