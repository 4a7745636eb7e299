package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.body.BodyEffects;
import com.syrobex.murimcraft.combat.DamagePipeline;
import com.syrobex.murimcraft.combat.Defenses;
import com.syrobex.murimcraft.cultivation.qi.StoredQiLoop;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.net.CultivationMoment;
import com.syrobex.murimcraft.net.CultivationMoment.Kind;
import com.syrobex.murimcraft.net.TribulationSky;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Breakthrough attempts: the cultivator stays at the seat through a series of telegraphed thunder
 * strikes, then a circulation beat, and finally the attempt is rolled against its chance. Each step
 * is sent as a {@link CultivationMoment}.
 */
public final class Breakthrough {

    private Breakthrough() {}

    /** Ticks per strike; the strike lands {@link #STRIKE_TELEGRAPH} ticks after its warning. */
    public static final int STRIKE_EVERY = 40;
    public static final int STRIKE_TELEGRAPH = 30;

    /** Beat between the last strike and the roll, and the tails after the roll. */
    public static final int CIRCULATION = 100;
    public static final int SUCCESS_TAIL = 140;
    public static final int FAIL_TAIL = 120;

    /** Base success chance per target realm index. */
    static final float[] BASE_CHANCE = {1f, 0.95f, 0.90f, 0.80f, 0.75f, 0.70f, 0.65f, 0.60f, 0.55f};

    /** Thunder strikes per target realm index. */
    static final int[] STRIKES = {0, 0, 0, 0, 0, 4, 5, 0, 6};

    /** Minimum strikes when a tribulation is chosen explicitly. */
    static final int ADMIN_STRIKES = 3;

    /** Strike damage as a fraction of max health; a strike never takes health below one point. */
    public static final float STRIKE_DAMAGE = 0.22f;

    /** Moving farther than this from the seat interrupts the attempt. */
    static final double DRIFT = 1.5;

    static final float INTERRUPT_DAMAGE = 0.10f;

    /** A live attempt, held in {@link Session}. */
    public static final class Attempt {
        final long start;
        final int target;
        final int strikes;
        Vec3 seat;
        float chance;
        int resolvedAt = -1;
        boolean success;
        boolean interrupted;
        @Nullable Identifier tribulation; // null when the attempt has no strikes
        // Heart demon trial state (HeartDemonTrial).
        boolean heartChecked;
        @Nullable UUID apparition;
        int paused;

        boolean arriving;
        long actFrom;

        /** Set when the heart demon prevails; the attempt then fails. */
        boolean demonWon;

        Attempt(long start, int target, Vec3 seat, float chance, int strikes) {
            this.start = start;
            this.target = target;
            this.strikes = strikes;
            this.seat = seat;
            this.chance = chance;
        }

        int tribulationTicks() {
            return strikes * STRIKE_EVERY;
        }

        public float chance() {
            return chance;
        }

        public @Nullable Identifier tribulation() {
            return tribulation;
        }

        public int strikes() {
            return strikes;
        }

        public boolean resolved() {
            return resolvedAt >= 0;
        }

        public boolean facingDemon() {
            return apparition != null;
        }

        public int target() {
            return target;
        }
    }

    static void register() {
        // Drive every live attempt once per player tick.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            // Only players with a live attempt are ticked and timed, so idle players cost nothing
            // here.
            if (e.getEntity() instanceof ServerPlayer p && Session.of(p).attempt != null) {
                long t0 = TickTimings.open();
                tick(p);
                TickTimings.close(Section.CULTIVATION, t0);
            }
        });
        // An attempt still unresolved at this point is settled rather than left hanging.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.Clone e) -> {
            if (e.getEntity() instanceof ServerPlayer p
                    && Session.of(p).attempt != null && !Session.of(p).attempt.resolved()) {
                // A clone replaces the player entity, so an open attempt is rolled now or it would
                // never be resolved.
                resolve(p, Session.of(p).attempt);
            }
        });
    }

    /** Success chance for an attempt at {@code target}: the base chance plus preparation, +5% per
     * failure (up to three), +5% at full inner Qi and +10% per aid effect level, minus the impurity
     * penalty, clamped to 5–98%. Targets up to realm 1 always succeed. */
    public static float chance(int target, Cultivation c, Progress pr, int aidLevel, float impurePenalty) {
        // Realms 0 and 1 skip the formula, so BASE_CHANCE is only read for targets of 2 and above.
        if (target <= 1) return 1f;
        // The 0.999 factor lets rounding just short of full still count; an inner Qi of zero never
        // earns the bonus.
        float full = c.innerQi() > 0 && c.qi() >= c.innerQi() * 0.999f ? 0.05f : 0;
        // An aid level of -1, meaning no effect, adds 0; level 0 adds 10%. Example: target 5 with
        // no preparation, 2 failures, full Qi, aid 0 and penalty 0.1 gives
        // 0.75+0.10+0.05+0.10−0.10 = 0.90.
        return Math.clamp(BASE_CHANCE[target] + pr.prep()
                        + 0.05f * Math.min(3, pr.failures()) + full
                        + 0.10f * (aidLevel + 1) - Math.max(0, impurePenalty),
                0.05f, 0.98f);
    }

    /** Same, without an impurity penalty. */
    public static float chance(int target, Cultivation c, Progress pr, int aidLevel) {
        return chance(target, c, pr, aidLevel, 0f);
    }

    static int effectLevel(ServerPlayer p, String name) {
        // A missing registry entry or an absent effect both give -1, which makes the aid term in
        // chance() zero.
        return BuiltInRegistries.MOB_EFFECT.get(Identifier.fromNamespaceAndPath("murimcraft", name))
                .map(p::getEffect).map(i -> i == null ? -1 : i.getAmplifier()).orElse(-1);
    }

    // -----------------------------------------------------------------------------------------
    // Begin an attempt
    // -----------------------------------------------------------------------------------------

    /** Returns null on success, else the message key. Checked in order: already attempting; peak
     * realm; not at the bottleneck; comprehension closed; impure; wall missing; deviating. With
     * {@code force} only the busy, peak and deviating checks apply. */
    public static String start(ServerPlayer p, boolean force) {
        return start(p, force, null);
    }

    /** As above, with an explicitly chosen tribulation, which also raises the strike count to at
     * least {@link #ADMIN_STRIKES}. */
    public static String start(ServerPlayer p, boolean force, @Nullable Identifier tribulation) {
        Session s = Session.of(p);
        Cultivation c = MurimAttachments.get(p);
        long now = p.level().getGameTime();
        Progression prog = CultivationLoop.progression(p.level());
        // The busy and peak checks come before the target index is computed, so a target of 9 can
        // never index the tables.
        String refusal = s.attempt != null ? "murimcraft.breakthrough.busy"
                : c.realm() >= 8 ? "murimcraft.breakthrough.peak"
                : force || QiGain.atBottleneck(c, prog) ? null : "murimcraft.breakthrough.not_ready";
        if (refusal == null && !force && !Insight.opens(p, c.realm())) refusal = "murimcraft.comprehension.closed";
        if (refusal == null && !force && QiPurity.blocksBreakthrough(p)) refusal = "murimcraft.breakthrough.impure";
        // A missing wall blocks a natural attempt.
        if (refusal == null && !force && Walls.missing(p, prog) != null) refusal = "murimcraft.wall.closed";
        // Deviation is checked even when forced, as the method comment says.
        if (refusal == null && c.deviating(now)) refusal = "murimcraft.meditate.deviating";
        if (refusal != null) return refusal;

        int target = c.realm() + 1;
        // Clearing the meditation start ends the sitting, so end() can stand the player up later.
        s.meditatingSince = Long.MIN_VALUE; // out of the pose, into the storm
        // Choosing a tribulation explicitly forces at least three strikes, even at targets whose
        // table value is 0.
        int strikes = tribulation != null ? Math.max(STRIKES[target], ADMIN_STRIKES) : STRIKES[target];
        s.attempt = new Attempt(now, target, p.position(),
                chance(target, c, MurimAttachments.progress(p), effectLevel(p, "breakthrough_aid"),
                        QiPurity.breakthroughPenalty(p) + BodyEffects.breakthroughPenalty(p, target)
                                + StoredQiLoop.atAttempt(p)),
                strikes);
        // An attempt with no strikes has a null tribulation, and strike() and the start message
        // rely on that.
        if (s.attempt.strikes > 0) {
            s.attempt.tribulation = tribulation != null ? tribulation : Tribulations.select(p, target);
        }
        MurimAttachments.updateProgress(p, x -> x.withPrep(0)); // preparation is spent on the attempt

        // The length sent to clients does not include any time the heart demon trial later pauses.
        int length = s.attempt.tribulationTicks() + CIRCULATION;
        moment(p, Kind.BREAKTHROUGH_START, target, length, s.attempt.strikes, now);
        Tribulations.send(p, s.attempt, TribulationSky.Event.START, 0);
        NeoForge.EVENT_BUS.post(new CultivationEvents.BreakthroughStart(p, target, s.attempt.strikes));
        p.sendSystemMessage(s.attempt.tribulation != null
                        ? Component.translatable("murimcraft.breakthrough.tribulation", Component.translatable(
                        "tribulation." + s.attempt.tribulation.getNamespace() + "." + s.attempt.tribulation.getPath()))
                        : Component.translatable("murimcraft.breakthrough.start"),
                true); // action bar
        return null;
    }

    // -----------------------------------------------------------------------------------------
    // The heartbeat
    // -----------------------------------------------------------------------------------------

    public static void tick(ServerPlayer p) {
        Session s = Session.of(p);
        Attempt a = s.attempt;
        if (a == null) return;
        long now = p.level().getGameTime();
        if (a.facingDemon() && !a.resolved()) {
            // The countdown is paused while the apparition stands.
            a.paused++;
            // The paused counter grows each tick the apparition stands, and the age below
            // subtracts it, so the strike and circulation timing picks up where it stopped.
            if (!HeartDemonTrial.tick(p, a)) return;
        }
        // The age is measured from the start minus the paused ticks; strike k warns at age 40k and
        // lands at 40k+30.
        int age = (int) (now - a.start) - a.paused;
        int trib = a.tribulationTicks();

        if (!a.resolved()) {
            // Leaving the seat or dying interrupts the attempt.
            if (p.position().distanceTo(a.seat) > (a.facingDemon() ? 8 : DRIFT) || !p.isAlive()) {
                a.interrupted = true;
                resolve(p, a);
                return;
            }
            // Once the strikes are over, the heart demon check runs once.
            if (age >= trib && !a.heartChecked) {
                a.heartChecked = true;
                HeartDemonTrial.circulation(p, a);
                // If an apparition appeared, the roll waits until the trial finishes.
                if (a.facingDemon()) return;
            }
            if (age < trib) {
                int k = age / STRIKE_EVERY;
                int phase = age % STRIKE_EVERY;
                if (phase == 0) {
                    moment(p, Kind.TRIBULATION_TELEGRAPH, a.target, STRIKE_TELEGRAPH, k, a.start);
                    Tribulations.send(p, a, TribulationSky.Event.TELEGRAPH, k);
                }
                if (phase == STRIKE_TELEGRAPH) strike(p, a, k);
            } else if (age >= trib + CIRCULATION) {
                resolve(p, a);
            }
        } else if (age + a.paused >= a.resolvedAt + (a.success ? SUCCESS_TAIL : FAIL_TAIL)) {
            end(p);
        }
    }

    /** One thunder strike: a slice of max health unless evaded, never taking health below one point. */
    static void strike(ServerPlayer p, Attempt a, int k) {
        ServerLevel level = p.level();
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.WEATHER, 8f, 0.75f + level.getRandom().nextFloat() * 0.2f);
        DamagePipeline.Defense d = Defenses.defense(p, level.getGameTime());
        float dmg = d == DamagePipeline.Defense.EVADE ? 0 : p.getMaxHealth() * STRIKE_DAMAGE;
        // Health minus one caps the damage; at one health or less, dmg is zero or negative and no
        // damage is dealt.
        dmg = Math.min(dmg, p.getHealth() - 1f); // never lethal
        if (dmg > 0) p.hurtServer(level, level.damageSources().lightningBolt(), dmg);
        if (a.tribulation != null) Tribulations.splash(level, p);
        moment(p, Kind.TRIBULATION_STRIKE, a.target, 0, k, a.start);
        Tribulations.send(p, a, TribulationSky.Event.STRIKE, k);
        NeoForge.EVENT_BUS.post(new CultivationEvents.TribulationStrike(p, a.target, k, d));
    }

    // -----------------------------------------------------------------------------------------
    // The threshold
    // -----------------------------------------------------------------------------------------

    static void resolve(ServerPlayer p, Attempt a) {
        ServerLevel level = p.level();
        // This value is raw elapsed time, not the paused-adjusted age used in tick().
        a.resolvedAt = (int) (level.getGameTime() - a.start);
        a.success = !a.interrupted && !a.demonWon
                && (Session.of(p).forced != null ? Session.of(p).forced : level.getRandom().nextFloat() < a.chance);
        HeartDemonTrial.dismiss(p, a);
        Session.of(p).forced = null;
        Tribulations.send(p, a, a.success ? TribulationSky.Event.SUCCESS : TribulationSky.Event.FAIL, a.strikes);
        if (a.success) succeed(p, a);
        else Deviation.fail(p, a.target, a.interrupted);
        // Uninterrupted attempts stay open through their tail and are ended by tick().
        if (a.interrupted) end(p); // interrupted attempts end without a tail
    }

    static void end(ServerPlayer p) {
        Session s = Session.of(p);
        s.attempt = null;
        if (!s.meditating()) MeditationSit.stand(p);
    }

    static void succeed(ServerPlayer p, Attempt a) {
        // Qi is filled to the new inner Qi after the realm changes.
        MurimAttachments.update(p, c -> c.withRealm(a.target).withQi(c.innerQi()));
        MurimAttachments.updateProgress(p, Progress::nextRealm);
        Progression prog = CultivationLoop.progression(p.level());
        String realm = prog.realms().get(a.target).id();
        p.connection.send(new ClientboundSetTitleTextPacket(
                Component.translatable("realm.murimcraft." + realm)));
        sound(p, "feel.breakthrough");
        moment(p, Kind.BREAKTHROUGH_SUCCESS, a.target, SUCCESS_TAIL, 1f, a.start);
        NeoForge.EVENT_BUS.post(new CultivationEvents.BreakthroughSuccess(p, a.target));
        Murimcraft.LOGGER.info("{} broke through to {}", p.getName().getString(), realm);
    }

    static void sound(ServerPlayer p, String name) {
        BuiltInRegistries.SOUND_EVENT.get(Identifier.fromNamespaceAndPath("murimcraft", name))
                .ifPresent(e -> p.level().playSound(null, p.getX(), p.getY(), p.getZ(), e,
                        SoundSource.PLAYERS, 1f, 1f));
    }

    // -----------------------------------------------------------------------------------------
    // Moments
    // -----------------------------------------------------------------------------------------

    /** Shared moments reach everyone within 64 blocks; the rest go to the player alone. */
    public static void moment(ServerPlayer p, CultivationMoment.Kind kind, int realm, int ticks, float value, long seed) {
        CultivationMoment m = new CultivationMoment(kind, p.getId(), realm, ticks, value, seed);
        if (kind.shared()) Broadcast.near(p.level(), p.position(), 64, m);
        else Broadcast.send(p, m);
    }
}
