package com.syrobex.murimcraft.qinggong;

import com.syrobex.murimcraft.combat.MeridianTouch;
import com.syrobex.murimcraft.combat.motion.Impulses;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.innerworld.InnerWorld;
import com.syrobex.murimcraft.mixin.FlightKickAccessor;
import com.syrobex.murimcraft.physique.Physiques;
import com.syrobex.murimcraft.realm.quest.Cargo;
import com.syrobex.murimcraft.stats.Stats;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The qinggong service: owns every {@link FlightState}, runs the flight, glide, tread and wall-run state machines,
 * the realm-scaled air-steps and the Qi upkeep.
 */
public final class FlightServer {
    private FlightServer() {}

    /** How long after taking a player hit flight stays blocked when PvP flight is disallowed. */
    private static final int PVP_TICKS = 200;
    /** The air-step's upward kick. */
    private static final double STEP_UP = 0.42;
    /** Highest upward speed at which a held jump may start treading air. */
    static final double LIFT_START = 0.12;
    public static final Identifier FLIGHT_GRANT = Identifier.fromNamespaceAndPath("murimcraft", "qinggong_flight");

    /** Registers the flight input payload and the event listeners of this service. */
    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterPayloadHandlersEvent event) -> event.registrar("2")
                .playToServer(FlightInput.TYPE, FlightInput.STREAM_CODEC, (packet, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer player) {
                        handle(player, packet.kind());
                    }
                }));

        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Pre event) -> {
            if (event.getEntity() instanceof LivingEntity le && !le.level().isClientSide() && le.isAlive()) {
                pre(le);
            }
        });
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post event) -> {
            if (event.getEntity() instanceof LivingEntity le && !le.level().isClientSide() && le.isAlive()) {
                post(le);
            }
        });
        NeoForge.EVENT_BUS.addListener(FlightServer::fall);
        NeoForge.EVENT_BUS.addListener(FlightServer::jump);
        NeoForge.EVENT_BUS.addListener(FlightServer::hurt);
        // Death and respawn clear the flight state, the crush pose and the jump latch.
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> {
            if (!event.getEntity().level().isClientSide()) {
                release(event.getEntity(), false);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                release(player, true);
            }
        });
    }

    /** @return whether the entity is holding jump, as last reported by its client. */
    static boolean jumpHeld(LivingEntity le) {
        FlightScratch scratch = FlightAttachments.peekScratch(le);
        return scratch != null && scratch.jumpHeld;
    }

    /** Standing on something: on the ground, in water or on a climbable. */
    public static boolean grounded(LivingEntity le) {
        return le.onGround() || le.isInWater() || le.onClimbable();
    }

    /** The most spells this entity may cast in one airborne stretch: realm air-steps plus physique, at least one. */
    public static int airCastLimit(LivingEntity le) {
        QinggongProfile p = FlightRules.profile(le.level());
        int realm = DomainFlight.realm(le);
        int physique = le instanceof Player pl ? Physiques.dashBonus(pl) : 0;
        return Math.max(1, p.airSteps(realm) + physique);
    }

    /** Whether a spell may be cast right now: always on the ground, otherwise only with a charge left. */
    public static boolean airCastAllowed(LivingEntity le) {
        return !(le instanceof Player pl) || !qinggongRules(pl) || grounded(le) || pl.getAbilities().flying
                || FlightAttachments.peekScratch(le) == null
                || FlightAttachments.peekScratch(le).airCasts < airCastLimit(le);
    }

    /** A spell left the hand: if the player is aloft, it has cost a charge of their limit. */
    public static void airCastUsed(LivingEntity le) {
        if (le instanceof Player pl && qinggongRules(pl) && !grounded(le) && !pl.getAbilities().flying) {
            // The increment happens only under the same airborne conditions airCastAllowed()
            // checks, so the ground always resets a matching count.
            FlightAttachments.scratch(le).airCasts++;
        }
    }

    /** Resets the Qi charge counter and marks this tick as already stepped before a remote move is decoded. */
    public static void beginSample(LivingEntity le) {
        FlightScratch scratch = FlightAttachments.scratch(le);
        scratch.charge = 0;
        scratch.stepped = le.level().getGameTime();
    }

    /** Carries a remotely driven entity one tick: the state machines first, then the movement. */
    public static void simulate(LivingEntity le) {
        update(le, true);
        FlightMotion.move(le);
        FlightAttachments.scratch(le).stepped = le.level().getGameTime();
    }

    /**
     * Ends the flight state at once. With {@code keepDescent}, a non-player in free flight descends instead of
     * dropping straight to the ground state.
     */
    static void release(LivingEntity le, boolean keepDescent) {
        FlightState state = FlightAttachments.get(le);
        FlightScratch scratch = FlightAttachments.peekScratch(le);
        if (scratch != null) {
            scratch.jumpHeld = false;
            if (scratch.crushPose) {
                standUp(le, scratch);
            }
        }
        // The jump latch and crush pose are cleared even when no flight mode is active.
        if (state.mode() == FlightMode.NONE) {
            return;
        }
        // Only non-players keep a descent; a player always lands in the grounded NONE state.
        FlightState released = keepDescent && state.mode().freeFlight() && !(le instanceof Player) ? descend(le, state,
                FlightRules.profile(le.level())) : state.grounded().withMode(FlightMode.NONE).withImpact(0);
        FlightAttachments.set(le, released);
    }

    /** Whether qinggong applies to this player at all: survival-style game modes only. */
    public static boolean qinggongRules(Player player) {
        GameType mode = player instanceof ServerPlayer sp ? sp.gameMode.getGameModeForPlayer() : player.gameMode();
        return mode != null && mode.isSurvival();
    }

    /** Handles a jump input sent by the client. */
    public static void handle(ServerPlayer sp, FlightInput.Kind kind) {
        if (!sp.isAlive() || sp.isSpectator()) {
            return;
        }
        if (!qinggongRules(sp)) {
            return;
        }
        switch (kind) {
            case JUMP_DOWN -> jumpDown(sp, false);
            case AIR_JUMP_DOWN -> jumpDown(sp, true);
            case JUMP_UP -> FlightAttachments.scratch(sp).jumpHeld = false;
        }
    }

    /**
     * Runs the state machines once per tick. Non-players with an empty state that no domain can reach are skipped,
     * so their attachment is never created.
     */
    private static void pre(LivingEntity le) {
        // The EMPTY check uses get() while later code uses scratch(); keeping this test first
        // means a skipped mob gets no scratch attachment.
        if (!(le instanceof Player) && FlightAttachments.get(le).equals(FlightState.EMPTY)
                && !DomainFlight.mayReach(le)) {
            return;
        }
        FlightScratch scratch = FlightAttachments.scratch(le);
        long gameTime = le.level().getGameTime();
        // pre() and simulate() share the stepped tick stamp, so the state machines run at most
        // once per game tick whichever path reaches the entity first.
        if (scratch.stepped == gameTime) {
            return;     // simulate() just carried this entity: its state machines are already current
        }
        scratch.stepped = gameTime;
        update(le, false);
    }

    /** Moves the entity if flight motion owns it and it has not moved yet this tick. */
    private static void post(LivingEntity le) {
        if (FlightMotion.owns(le) && !FlightMotion.alreadyMoved(le)) {
            FlightMotion.move(le);
        }
    }

    private static void update(LivingEntity le, boolean carried) {
        // Touching ground refills the airborne spell charges.
        if (grounded(le)) {
            FlightAttachments.scratch(le).airCasts = 0;
        }
        FlightState state = FlightAttachments.get(le);
        if (le instanceof Player pl && !qinggongRules(pl)) {
            vanillaOnly(pl, state);
            return;
        }
        // Riding or elytra flight ends any qinggong mode or descent.
        if ((le.isPassenger() || (le instanceof Player pp && pp.isFallFlying())) && (state.mode().qinggong()
                || state.mode() == FlightMode.DESCENT)) {
            state = state.grounded();
        }
        // The domain verdict comes first: a crush outranks every input-driven mode.
        DomainFlight.Verdict domain = DomainFlight.of(le);
        state = applyDomain(le, state, domain);
        // While crushed the input modes are skipped and the flight grant is revoked every tick.
        if (state.mode() != FlightMode.CRUSH) {
            state = modes(le, state);
        } else if (le instanceof Player gl) {
            grant(gl, false);
        }
        state = timers(le, state, carried);
        state = state.decayFx();
        pose(le, state);
        FlightAttachments.set(le, state);
        exemptFlyingKick(le, state);
    }

    /**
     * Crush and resist transitions. The crush message is sent once, on entry; resisting is entered once, with its
     * message and effect, while a qinggong mode is in use.
     */
    private static FlightState applyDomain(LivingEntity le, FlightState state, DomainFlight.Verdict domain) {
        if (domain == DomainFlight.Verdict.CRUSH) {
            if (state.mode() != FlightMode.CRUSH && le instanceof ServerPlayer sp) {
                sp.sendOverlayMessage(Component.translatable("murimcraft.flight.crush"));
            }
            // Entering a crush zeroes every timer and throttle so nothing resumes when it ends;
            // the ending sets NONE with impact cleared.
            return state.withMode(FlightMode.CRUSH).withThrottle(0).withLocked(false).withBurstLeft(0)
                    .withDescentLeft(0).withWallLeft(0).withResisting(false);
        }
        if (state.mode() == FlightMode.CRUSH) {
            state = state.withMode(FlightMode.NONE).withImpact(0);
        }
        boolean flying = state.mode().qinggong();
        // The resist message and effect are sent only on the tick resisting turns on, not on every
        // tick.
        if (domain == DomainFlight.Verdict.RESIST && flying && !state.resisting()
                && le instanceof ServerPlayer sp) {
            sp.sendOverlayMessage(Component.translatable("murimcraft.flight.resist"));
            FlightFx.resist(le);
            return state.withResisting(true);
        }
        if (domain != DomainFlight.Verdict.RESIST && state.resisting()) {
            return state.withResisting(false);
        }
        return state;
    }

    /** The mode machine, below the crush gate: the live input branches and the descent fork. */
    private static FlightState modes(LivingEntity le, FlightState st) {
        if (st.boss()) {
            // A boss never runs the input machine; it only moves from NONE to HOVER.
            return st.mode() == FlightMode.NONE ? st.withMode(FlightMode.HOVER) : st;
        }

        // Gated circulation, sealed Qi or heavy cargo count as realm zero; gated circulation also ends
        // gliding, wall-running and treading.
        boolean still = Circulation.gated(le);
        boolean free = !still && !MeridianTouch.sealsQi(le) && !Cargo.heavy(le);
        int realm = free ? DomainFlight.realm(le) : 0;
        QinggongProfile p = FlightRules.profile(le.level());
        if (still && (st.mode() == FlightMode.GLIDE || st.mode() == FlightMode.WALL || st.mode() == FlightMode.TREAD)) {
            // Gated circulation on the ground just stops; in the air it turns into a timed
            // descent.
            st = le.onGround() ? st.withMode(FlightMode.NONE).withWallLeft(0) : descend(le, st, p);
        }

        if (le instanceof Player pl) {
            st = freeFlight(pl, st, p, realm);
            // A player in free flight skips the glide, tread and wall-run branches below.
            if (st.mode().freeFlight()) {
                return st;
            }
        } else if (pvpBlocked(le) && st.mode().freeFlight()) {
            return descend(le, st, p);
        }

        // Air-steps refill on the ground.
        if (grounded(le) && st.mode() == FlightMode.NONE && st.airSteps() > 0) {
            st = st.withAirSteps(0);
        }

        boolean sprinting = le.isSprinting();

        // ---- air-walking ----
        st = airWalk(le, st, p, realm);
        if (st.mode() == FlightMode.TREAD) {
            return st;
        }

        // ---- gliding ----
        if (st.mode() == FlightMode.NONE && realm >= p.glideRealm() && realm < p.flightRealm()
                && !InnerWorld.noFlight(le)
                && !le.onGround() && jumpHeld(le) && le.getKnownMovement().y < 0.0) {
            return st.withMode(FlightMode.GLIDE);
        }
        if (st.mode() == FlightMode.GLIDE && (!jumpHeld(le) || le.onGround())) {
            st = le.onGround() ? st.withMode(FlightMode.NONE) : descend(le, st, p);
        }

        // ---- wall-run ----
        if ((st.mode() == FlightMode.NONE || st.mode() == FlightMode.WALL) && realm >= 4 && !le.onGround() && sprinting
                && le.horizontalCollision && !st.mode().freeFlight()) {
            int left = st.mode() == FlightMode.WALL ? st.wallLeft()
                    : Math.round(p.wallSeconds(realm) * 20.0f);
            if (left > 0) {
                return st.withMode(FlightMode.WALL).withWallLeft(left);
            }
        }
        if (st.mode() == FlightMode.WALL && (st.wallLeft() <= 0 || le.onGround() || !le.horizontalCollision)) {
            st = st.withMode(FlightMode.NONE).withWallLeft(0);
        }

        // ---- free flight throttle (mobs only) ----
        if (!(le instanceof Player) && st.mode().freeFlight()) {
            st = throttle(le, st, p);
        }

        // ---- burst countdown, then cruise ----
        if (st.mode() == FlightMode.BURST) {
            int b = st.burstLeft() - 1;
            st = b > 0 ? st.withBurstLeft(b) : st.withMode(FlightMode.CRUISE).withBurstLeft(0);
        }

        // ---- descent countdown, then grounded ----
        if (st.mode() == FlightMode.DESCENT) {
            int d = st.descentLeft() - 1;
            // Descent ends early on landing or touching water, otherwise when its timer reaches
            // zero.
            st = d > 0 && !le.onGround() && !le.isInWater() ? st.withDescentLeft(d)
                    : st.grounded().withMode(FlightMode.NONE);
        }
        return st;
    }

    /** A player's free flight: grants or revokes the ability and drives the throttle from sprinting. */
    private static FlightState freeFlight(Player pl, FlightState st, QinggongProfile p, int realm) {
        FlightScratch scratch = FlightAttachments.scratch(pl);
        // Running dry ends once flight is free at this realm or a hover can be paid for again.
        if (scratch.dry && (realm >= p.freeFlightRealm() || hasQi(pl, p.hoverCost()))) {
            scratch.dry = false;
        }
        boolean pvp = pvpBlocked(pl);
        boolean may = realm >= p.flightRealm() && !pvp && !InnerWorld.noFlight(pl) && !scratch.dry
                && !pl.isSpectator();
        grant(pl, may);
        boolean flying = may && pl.getAbilities().flying && !pl.isPassenger();
        if (!flying) {
            scratch.throttle = 0.0f;
            if (!st.mode().freeFlight()) {
                return st;
            }
            // Leaving flight by choice ends it at once; a PvP block, running dry or gated
            // circulation forces a timed descent instead.
            if (!pvp && !scratch.dry && !Circulation.gated(pl)) {
                return st.withMode(FlightMode.NONE).withThrottle(0.0f).withLocked(false).withBurstLeft(0)
                        .withSonicArmed(0);
            }
            return descend(pl, st, p);
        }
        // Per-tick throttle step: with 2 throttle seconds it is 1/40, so full throttle takes 40
        // sprinting ticks and, since release drains at twice the step, 20 ticks to empty.
        float step = 1.0f / (p.throttleSeconds() * 20.0f);
        // Keep the scratch throttle unless the stored state has moved away from it.
        float throttle = Math.abs(scratch.throttle - st.throttle()) <= 0.006f ? scratch.throttle : st.throttle();
        boolean sprint = pl.isSprinting();
        // Throttle stays in [0, 1]; sprinting raises it one step per tick, anything else lowers it
        // two steps.
        throttle = sprint ? Math.min(1.0f, throttle + step) : Math.max(0.0f, throttle - 2.0f * step);
        scratch.throttle = throttle;
        // Hover only when not sprinting and the throttle has reached zero; any leftover throttle
        // keeps the player cruising while it drains.
        FlightMode mode = !sprint && !(throttle > 0.0f) ? FlightMode.HOVER : FlightMode.CRUISE;
        st = st.withMode(mode).withThrottle(throttle).withLocked(false).withBurstLeft(0).withDescentLeft(0)
                .withWallLeft(0).withAirSteps(0);
        return st.withSonicArmed(0);
    }

    /** Outside qinggong rules: drop the flight grant and reset all qinggong state. */
    private static void vanillaOnly(Player player, FlightState state) {
        AttributeInstance attr = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        if (attr != null && attr.hasModifier(FLIGHT_GRANT)) {
            attr.removeModifier(FLIGHT_GRANT);
        }
        FlightScratch scratch = FlightAttachments.scratch(player);
        scratch.throttle = 0.0f;
        scratch.dry = false;
        scratch.jumpHeld = false;
        if (scratch.crushPose) {
            standUp(player, scratch);
        }
        FlightState clean = state.grounded().withMode(FlightMode.NONE).withImpact(0).withPang(0)
                .withResisting(false);
        FlightAttachments.set(player, clean);
    }

    /** Grants flight and puts the player into flight at once. */
    public static void forceFly(ServerPlayer player) {
        grant(player, true);
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
    }

    /** Add or remove the creative-flight grant. Removing also drops a now-unissued flying state. */
    static void grant(Player player, boolean on) {
        AttributeInstance attr = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        if (attr == null) {
            return;
        }
        boolean has = attr.hasModifier(FLIGHT_GRANT);
        if (on && !has) {
            attr.addTransientModifier(new AttributeModifier(FLIGHT_GRANT, 1.0, AttributeModifier.Operation.ADD_VALUE));
        }
        if (!on && has) {
            attr.removeModifier(FLIGHT_GRANT);
        }
        // A player under qinggong rules who may no longer fly stops flying.
        if (player.getAbilities().flying && !player.mayFly() && qinggongRules(player)) {
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
        }
    }

    public static float flySpeed(Player player) {
        FlightState st = FlightAttachments.get(player);
        QinggongProfile p = FlightRules.profile(player.level());
        float vanilla = p.flySpeed(DomainFlight.realm(player), st.throttle(), player.isSprinting(),
                FlightRules.topSpeed(player.level()));
        return Stats.flightSpeed(player, vanilla) * Physiques.qinggongFactor(player);
    }

    private static FlightState throttle(LivingEntity le, FlightState st, QinggongProfile p) {
        float step = 1.0f / (p.throttleSeconds() * 20.0f);
        // A locked cruise or burst keeps its throttle and ignores sprinting.
        if (st.locked() && (st.mode() == FlightMode.CRUISE || st.mode() == FlightMode.BURST)) {
            return st;
        }
        if (le.isSprinting()) {
            float t = Math.min(1.0f, st.throttle() + step);
            return st.withMode(st.mode() == FlightMode.HOVER ? FlightMode.CRUISE : st.mode()).withThrottle(t);
        }
        // A burst coasts without losing throttle.
        if (st.mode() == FlightMode.BURST) {
            return st;
        }
        float t = Math.max(0.0f, st.throttle() - step);
        // Below 0.01 a cruise becomes a hover and the throttle snaps to zero.
        FlightMode mode = t <= 0.01f && st.mode() == FlightMode.CRUISE ? FlightMode.HOVER : st.mode();
        return st.withMode(mode).withThrottle(mode == FlightMode.HOVER ? 0 : t);
    }

    private static FlightState airWalk(LivingEntity le, FlightState st, QinggongProfile p, int realm) {
        FlightScratch scratch = FlightAttachments.scratch(le);
        boolean eligible = realm >= p.treadRealm() && realm < p.flightRealm();
        if (le.onGround() || le.isInWater()) {
            // On the ground or in water the tread budget refills, or drops to zero outside the
            // tread realm range.
            scratch.liftLeft = eligible ? p.liftTicks() : 0;   // refresh the budget on ground
        }

        boolean holding = eligible && !le.onGround() && !le.isInWater() && !le.isPassenger()
                && jumpHeld(le) && scratch.liftLeft > 0;
        if (st.mode() == FlightMode.TREAD) {
            if (!holding) {
                return st.withMode(FlightMode.NONE);
            }
            scratch.liftLeft--;
            return st;
        }
        // Treading starts only once the upward motion has slowed to the lift threshold.
        if (holding && st.mode() == FlightMode.NONE && le.getKnownMovement().y <= LIFT_START) {
            scratch.liftLeft--;
            return st.withMode(FlightMode.TREAD);
        }
        return st;
    }

    private static FlightState timers(LivingEntity le, FlightState st, boolean carried) {
        // ---- wall-run countdown ----
        if (st.mode() == FlightMode.WALL && st.wallLeft() > 0) {
            st = st.withWallLeft(st.wallLeft() - 1);
        }

        if (!st.mode().costsQi() || st.boss() || !(le instanceof Player)) {
            return st;
        }
        // Qi upkeep is billed once per second.
        FlightScratch scratch = FlightAttachments.scratch(le);
        // charge counts ticks in a costly mode and beginSample() sets it to zero; billing happens
        // on every 20th tick, so a mode left before 20 ticks costs nothing.
        int charge = ++scratch.charge;
        if (charge % 20 != 0) {
            return st;
        }
        QinggongProfile p = FlightRules.profile(le.level());
        // At or above the free-flight realm free flight is not billed, though the tick counter
        // still advances.
        if (st.mode().freeFlight() && DomainFlight.realm(le) >= p.freeFlightRealm()) {
            return st;
        }
        float cost = p.costPerSecond(st.mode(), st.throttle()) * FlightQuality.of(le);
        if (cost <= 0) {
            return st;
        }
        // Failing to pay ends the mode: free flight marks the player dry, revokes the grant and
        // descends; a glide descends; any other paid mode drops to NONE.
        if (!spend((Player) le, cost)) {
            if (st.mode().freeFlight()) {
                FlightAttachments.scratch(le).dry = true;
                grant((Player) le, false);
                if (le instanceof ServerPlayer sp) {
                    sp.sendOverlayMessage(Component.translatable("murimcraft.flight.dry"));
                }
                return descend(le, st, p);
            }
            if (st.mode() == FlightMode.GLIDE) {
                return descend(le, st, p);              // no qi: descend
            }
            return st.withMode(FlightMode.NONE).withThrottle(0).withWallLeft(0);
        }
        return st;
    }

    private static boolean hasQi(Player player, float amount) {
        if (MeridianTouch.sealsQi(player)) {
            return false;
        }
        return player.hasData(MurimAttachments.CULTIVATION) && MurimAttachments.get(player).qi() + 0.0001f >= amount;
    }

    static boolean spend(Player player, float amount) {
        if (MeridianTouch.sealsQi(player)) {
            return false;
        }
        if (!player.hasData(MurimAttachments.CULTIVATION)) {
            return false;
        }
        Cultivation c = MurimAttachments.get(player);
        // The 0.0001 slack lets a Qi pool that is a rounding error short of the cost still pay;
        // spend() and hasQi() share the same tolerance so they agree.
        if (c.qi() + 0.0001f < amount) {
            return false;
        }
        // Qi is only deducted after every check has passed, so a false return never changes the
        // pool.
        MurimAttachments.update(player, cc -> cc.withQi(cc.qi() - amount));
        return true;
    }

    /**
     * One press of the jump key. At flight realm, a quick double press that cannot take off tells the player why;
     * a press in the air may spend an air-step.
     */
    private static void jumpDown(ServerPlayer player, boolean airborne) {
        FlightState st = FlightAttachments.get(player);
        if (st.mode() == FlightMode.CRUSH) {
            return;
        }
        FlightScratch scratch = FlightAttachments.scratch(player);
        int now = player.tickCount;
        // Two presses within 7 ticks count as a double press.
        boolean streaming = now - scratch.lastJump <= 7;
        scratch.lastJump = now;
        scratch.jumpHeld = true;
        if (DomainFlight.realm(player) >= FlightRules.profile(player.level()).flightRealm()) {
            // Only a quick double press that fails to take off gets an explanation, in priority
            // order PvP block, dry, gated circulation.
            if (streaming && !player.mayFly() && !player.getAbilities().flying) {
                if (pvpBlocked(player)) {
                    player.sendOverlayMessage(Component.translatable("murimcraft.flight.pvp"));
                } else if (scratch.dry) {
                    player.sendOverlayMessage(Component.translatable("murimcraft.flight.dry"));
                } else if (Circulation.gated(player)) {
                    player.sendOverlayMessage(Circulation.first());
                }
            }
            // A flying player's jump belongs to vanilla flight and never spends an air-step.
            if (player.getAbilities().flying) {
                return;
            }
        }
        if (airborne && !grounded(player)
                && (st.mode() == FlightMode.NONE || st.mode() == FlightMode.GLIDE || st.mode() == FlightMode.WALL)) {
            airStep(player);
        }
    }

    private static void airStep(ServerPlayer player) {
        if (Circulation.gated(player)) {
            return;
        }
        QinggongProfile p = FlightRules.profile(player.level());
        int realm = DomainFlight.realm(player);
        FlightState st = FlightAttachments.get(player);
        // The step limit here uses Stats.airSteps and the physique bonus, which can differ from
        // airCastLimit's realm-plus-physique count.
        if (st.airSteps() >= Stats.airSteps(player, p.airSteps(realm)) + Physiques.dashBonus(player)) {
            return;
        }
        // Each air-step is paid for in Qi; without the Qi there is no step.
        float cost = p.stepCost(realm) * FlightQuality.of(player);
        // A zero or negative cost skips spend(), so such steps need neither Qi nor an unsealed
        // meridian.
        if (cost > 0 && !spend(player, cost)) {
            return;
        }
        // A step out of a wall-run or glide ends it.
        FlightMode mode = st.mode() == FlightMode.WALL || st.mode() == FlightMode.GLIDE ? FlightMode.NONE : st.mode();
        FlightAttachments.set(player,
                st.withMode(mode)
                        .withWallLeft(mode == FlightMode.NONE ? 0 : st.wallLeft())
                        .withAirSteps(st.airSteps() + 1).withPang(8));
        impulse(player, STEP_UP);
        player.resetFallDistance();
        FlightFx.pang(player);
    }

    /** Launches the player upward from their current motion, never starting from a downward speed. */
    static void impulse(ServerPlayer player, double y) {
        Vec3 km = player.getKnownMovement();
        // Upward speed is floored at zero before the kick, so a falling player gains the full 0.42
        // rather than merely slowing their fall.
        Impulses.set(player, new Vec3(km.x, Math.max(km.y, 0) + y, km.z));
    }

    private static FlightState descend(LivingEntity le, FlightState st, QinggongProfile p) {
        if (le instanceof Player player) {
            FlightAttachments.scratch(player).throttle = 0.0f;
        }
        // The descent lasts at least one tick even with a zero descent time.
        return st.withMode(FlightMode.DESCENT).withThrottle(0).withLocked(false).withBurstLeft(0)
                .withSonicArmed(0)
                .withDescentLeft(Math.max(1, Math.round(p.descentSeconds() * 20.0f)))
                .withWallLeft(0);
    }

    /** Without PvP flight, a player hit by another player may not fly for {@link #PVP_TICKS}. */
    private static boolean pvpBlocked(LivingEntity le) {
        if (FlightRules.pvpAllowed(le.level()) || !(le instanceof Player)) {
            return false;
        }
        FlightScratch scratch = FlightAttachments.peekScratch(le);
        // Blocked for 200 game ticks after the last hit by another player; a missing scratch means
        // no hit was recorded.
        return scratch != null && le.level().getGameTime() - scratch.pvpHitAt < PVP_TICKS;
    }

    /** Records when a player was last hurt by another player. */
    private static void hurt(LivingDamageEvent.Post event) {
        if (event.getEntity() instanceof Player player && !player.level().isClientSide()) {
            // Damage from oneself does not count as a PvP hit.
            if (event.getSource().getEntity() instanceof Player attacker && attacker != player) {
                FlightAttachments.scratch(player).pvpHitAt = player.level().getGameTime();
            }
        }
    }

    /** Forces the swimming pose while crushed; stands the entity up once the crush ends. */
    private static void pose(LivingEntity le, FlightState st) {
        FlightScratch scratch = FlightAttachments.scratch(le);
        if (st.mode() == FlightMode.CRUSH) {
            // The forced pose is set only when it differs, keeping repeated ticks from resending
            // it.
            if (le instanceof Player player && player.getForcedPose() != Pose.SWIMMING) {
                player.setForcedPose(Pose.SWIMMING);
            }
            le.setPose(Pose.SWIMMING);
            scratch.crushPose = true;
            return;
        }
        if (scratch.crushPose) {
            standUp(le, scratch);
        }
    }

    private static void standUp(LivingEntity le, FlightScratch scratch) {
        scratch.crushPose = false;
        if (le instanceof Player p && p.getForcedPose() == Pose.SWIMMING) {
            p.setForcedPose(null);
        }
        // Standing up is skipped in water, where the swimming pose belongs.
        if (le.getPose() == Pose.SWIMMING && !le.isInWater()) {
            le.setPose(Pose.STANDING);
        }
    }

    /** Keeps the server from kicking a player for flying while in a mode that holds them in the air. */
    static void exemptFlyingKick(LivingEntity le, FlightState st) {
        if (st.mode().exemptsFlyingKick() && le instanceof ServerPlayer player && player.connection != null) {
            player.connection.resetFlyingTicks();
            if (player.connection instanceof FlightKickAccessor access) {
                // Both the vanilla flying counter and the above-ground counter are reset, so
                // neither can reach its kick threshold.
                access.murimcraft$setAboveGroundTickCount(0);
            }
        }
    }

    private static void fall(LivingFallEvent event) {
        LivingEntity le = event.getEntity();
        QinggongProfile p = FlightRules.profile(le.level());
        double distance = event.getDistance() - Stats.fallReduction(le,
                p.fallReduction(Circulation.bodyRealm(le, DomainFlight.realm(le))));
        FlightState st = FlightAttachments.get(le);
        // A crushed or impacting body falls a capped distance that cannot take its last health point.
        if (st.mode() == FlightMode.CRUSH || st.impactTicks() > 0) {
            distance = Math.min(distance, p.crushFallBlocks());
            double safe = le.getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
            // Floored so fractional health never lets the fall take the last point.
            double spare = Math.floor(Math.max(0.0f, le.getHealth() - 1.0f));
            // Capped so the fall damage leaves at least one health point: e.g. safe 3, health 7.5,
            // multiplier 1 gives spare 6 and a cap of 9 blocks.
            distance = Math.min(distance, safe + spare / Math.max(0.001, event.getDamageMultiplier()));
        }
        // The fall reduction can push the distance below zero; it is clamped at zero.
        event.setDistance(Math.max(0.0, distance));
    }

    private static void jump(LivingEvent.LivingJumpEvent event) {
        LivingEntity le = event.getEntity();
        if (FlightAttachments.get(le).mode() == FlightMode.CRUSH) {
            le.setDeltaMovement(le.getDeltaMovement().multiply(1.0, 0.0, 1.0));   // a crushed body cannot jump
            return;
        }
        if (!le.isSprinting()) {
            return;
        }
        // A sprinting jump leaps forward along the horizontal look direction.
        QinggongProfile p = FlightRules.profile(le.level());
        float bonus = Stats.sprintLeap(le, p.sprintJump(Circulation.bodyRealm(le, DomainFlight.realm(le))));
        if (bonus <= 0.0f) {
            return;
        }
        Vec3 look = le.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        // Looking straight up or down leaves no horizontal direction, so no leap is added.
        if (flat.lengthSqr() < 0.0001) {
            return;
        }
        le.setDeltaMovement(le.getDeltaMovement().add(flat.normalize().scale(bonus)));
    }

    /** Qi regeneration factor while airborne: from realm 7, paid flight modes draw on the world's Qi. */
    public static float regenFactor(LivingEntity le) {
        FlightState st = FlightAttachments.get(le);
        if (st.mode().drawsWorldQi() && !st.boss()) {
            int realm = DomainFlight.realm(le);
            QinggongProfile p = FlightRules.profile(le.level());
            // From realm 7, paid modes use the airborne regen factor; free flight stops counting
            // once it no longer costs Qi.
            if (realm >= 7 && (!st.mode().freeFlight() || realm < p.freeFlightRealm())) {
                return p.airRegen();
            }
            return 1.0f;
        }
        return 1.0f;
    }
}
