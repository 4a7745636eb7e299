package com.syrobex.murimcraft.combat.footwork;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.cine.Cinematics;
import com.syrobex.murimcraft.combat.ActiveCasts;
import com.syrobex.murimcraft.combat.CombatInputs;
import com.syrobex.murimcraft.combat.CombatState;
import com.syrobex.murimcraft.combat.MeridianTouch;
import com.syrobex.murimcraft.combat.TechniqueCaster;
import com.syrobex.murimcraft.combat.charge.ChargeModel;
import com.syrobex.murimcraft.combat.charge.ChargeServer;
import com.syrobex.murimcraft.combat.motion.BodyHooks;
import com.syrobex.murimcraft.combat.motion.Impulses;
import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.LearningRisk;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.Pressure;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.net.OwnerOnlySync;
import com.syrobex.murimcraft.physique.Physiques;
import com.syrobex.murimcraft.qinggong.ChargedMoves;
import com.syrobex.murimcraft.qinggong.FlightRules;
import com.syrobex.murimcraft.qinggong.FlightServer;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * Footwork as an <b>assignable</b> art, driven by the {@link ChargeModel.Kind#DASH}
 * charge.
 *
 * <p>Pressing the dash steps along the input direction. Releasing a real
 * charge either casts the assigned dash technique through
 * {@link TechniqueCaster}, with its cost scaled by the charge
 * ({@link #costFactor}, {@link #take}), or, with no art, runs a plain
 * charged dash stepped each server tick.
 */
public final class FootworkSlot {
    private FootworkSlot() {}

    /** Slot index of the footwork art. */
    public static final int SLOT = 6;

    /** One assigned dash art: which technique, perhaps none. MapCodec-shaped for the attachment. */
    public record Art(Optional<Identifier> id) {
        /**
         * Shared empty art; the attachment default returns this same instance.
         */
        public static final Art EMPTY = new Art(Optional.empty());
        public static final MapCodec<Art> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Identifier.CODEC.optionalFieldOf("art").forGetter(Art::id)
        ).apply(i, Art::new));
        public static final StreamCodec<ByteBuf, Art> STREAM =
                ByteBufCodecs.optional(Identifier.STREAM_CODEC).map(Art::new, Art::id);
    }

    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /** The assigned art, saved, kept on death and synced to its owner only. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Art>> ART =
            TYPES.register("footwork", () -> OwnerOnlySync.owned(
                    AttachmentType.builder(() -> Art.EMPTY)
                            .serialize(Art.MAP_CODEC)
                            .copyOnDeath(),
                    Art.STREAM));

    static final DeferredHolder<AttachmentType<?>, AttachmentType<State>> STATE =
            TYPES.register("footwork_state", () -> AttachmentType.builder(State::new).build());

    /** Tick stamp meaning "never happened". */
    static final long NEVER = Long.MIN_VALUE / 4;

    /** Per-caster dash bookkeeping, server-side only. */
    static final class State {
        /**
         * Set by started() and cleared at release; while set and under MAX_TICKS old, repeated
         * starts are let through without restepping.
         */
        boolean armed;
        long started = NEVER;
        Vec3 dir = Vec3.ZERO;
        int chain;
        long endTick = NEVER;
        /** True once this dash spent its share of qi — the i-frames' price. */
        boolean tapPaid;
        boolean running;
        double left, speed;
        /** Factor handed between {@link #release} and the cast's cost read. */
        double pendingFactor = -1.0;
        float pendingCost = 1f;
        long pendingAt = NEVER;
        /**
         * One-shot direction override for NPC dashes: when set, the next
         * start uses it instead of the input. Consumed on read; players
         * never set it.
         */
        @Nullable Vec3 npcDir;
    }

    /**
     * Entities stepped by tick(); iterated backwards there so removal by index is safe.
     */
    private static final List<LivingEntity> RUNNING = new ArrayList<>();

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);

        // The dash is driven by the shared charge primitive.
        ChargeServer.handler(ChargeModel.Kind.DASH, new ChargeServer.Handler() {
            @Override public boolean canStart(LivingEntity entity) {
                return FootworkSlot.canStart(entity);
            }

            @Override public float rate(LivingEntity entity) {
                return dash(entity).rate(realm(entity));
            }

            @Override public void started(LivingEntity entity) {
                FootworkSlot.started(entity);
            }

            @Override public void release(LivingEntity entity, float charge) {
                FootworkSlot.release(entity, charge);
            }
        });

        // Step running dashes each server tick; drop them all when the server stops.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            if (!RUNNING.isEmpty()) {
                tick();
            }
        });
        // Dropping the list on stop keeps entities from a closed world from being stepped on the
        // next server.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> RUNNING.clear());
    }

    public static Optional<Identifier> art(LivingEntity e) {
        return e.getExistingData(ART).orElse(Art.EMPTY).id();
    }

    /**
     * Assign (or clear) the dash art. The player must know or have studied
     * the technique, and it must be a dash.
     *
     * @return {@code true} when the art is recorded
     */
    public static boolean assign(ServerPlayer p, Optional<Identifier> technique) {
        if (technique.isPresent()) {
            Identifier id = technique.get();
            var t = Moves.technique(p.level().registryAccess(), id);
            boolean known = MurimAttachments.get(p).knows(id)
                    || LearningRisk.studied(p, id);
            if (t == null || !known || !footwork(t.base())) {
                return false;
            }
        }
        p.setData(ART, new Art(technique));
        return true;
    }

    public static boolean footwork(@Nullable Technique t) {
        return t != null && t.archetype() == Technique.Archetype.DASH;
    }

    /** The dash tuning for the entity's world. */
    static ChargedMoves.Dash dash(LivingEntity e) {
        return FlightRules.profile(e.level()).moves().dash();
    }

    static int realm(LivingEntity e) {
        return e.hasData(MurimAttachments.CULTIVATION)
                ? MurimAttachments.get(e).realm() : 0;
    }

    private static State state(LivingEntity e) {
        return e.getData(STATE);
    }

    /** Alive, not riding, gliding, in water, flying, locked, paralysed or asleep. */
    public static boolean able(LivingEntity e) {
        if (!e.isAlive() || e.isPassenger() || e.isFallFlying()
                || e.isInWater() || e.isSwimming()) {
            return false;
        }
        if (e instanceof Player p && (p.getAbilities().flying || p.isSpectator())) {
            return false;
        }
        if (e instanceof ServerPlayer sp && Cinematics.locked(sp)) {
            return false;
        }
        return !Pressure.paralysed(e) && !MeridianTouch.sleeping(e);
    }

    /**
     * May a dash start? An armed dash still within the hold limit always
     * may; otherwise the air-cast rule applies, and inside the previous
     * dash's chain window the chain cap.
     */
    static boolean canStart(LivingEntity e) {
        if (!able(e)) {
            return false;
        }
        var s = state(e);
        long now = e.level().getGameTime();
        // An armed dash bypasses the air-cast and chain rules so a repeat start for the same hold
        // is not refused midway.
        if (s.armed && now - s.started <= ChargeModel.MAX_TICKS) {
            return true;
        }
        if (!FlightServer.airCastAllowed(e)) {
            return false;
        }
        // A gated circulation may only dash from the ground.
        if (Circulation.gated(e) && !FlightServer.grounded(e)) {
            return false;
        }
        // Outside the chain window the chain cap does not apply, so a fresh dash is always allowed
        // once the window lapses.
        boolean chainable = s.running || now - s.endTick < dash(e).chainWindow();
        return !chainable || s.chain < dash(e).chains(realm(e));
    }

    /**
     * A dash press: step along the input direction, pay the tap's share and
     * grant i-frames when earned. An already armed dash is left alone.
     */
    static void started(LivingEntity e) {
        var s = state(e);
        long now = e.level().getGameTime();
        if (s.armed && now - s.started <= ChargeModel.MAX_TICKS) {
            return;
        }
        ChargedMoves.Dash d = dash(e);
        boolean chained = s.running || now - s.endTick < d.chainWindow();
        // Chain counts from 0 for the first dash; each chained press adds one, and canStart
        // compares it against the realm cap.
        s.chain = chained ? s.chain + 1 : 0;
        // Any running slide is ended first so its leftover distance does not add to this step.
        stop(e, s);
        s.armed = true;
        s.started = now;
        s.dir = direction(e);
        // Kick along the chosen direction; a chained dash keeps the current
        // horizontal speed, capped at 1.5.
        boolean grounded = FlightServer.grounded(e);
        Vec3 known = velocity(e);
        Vec3 h = s.dir.scale(d.stepKick(grounded));
        if (chained) {
            h = h.add(known.x, 0.0, known.z);
        }
        // A chained kick of 1.2 on top of 0.9 speed gives 2.1, which is scaled back to length 1.5
        // in the same direction.
        if (h.length() > 1.5) {
            h = h.normalize().scale(1.5);
        }
        // On the ground upward motion is kept but falling is cut to 0; in the air rising is capped
        // at 0.1 so a dash cannot be used to climb.
        push(e, new Vec3(h.x, grounded ? Math.max(known.y, 0.0)
                : Math.min(known.y, 0.1), h.z));
        if (e instanceof Player p) {
            p.causeFoodExhaustion(d.exhaustBase());
        }
        BodyHooks.train(e, "footwork", 0.05f);

        // The tap pays its share of the art's qi; only a paid tap earns i-frames.
        s.tapPaid = false;
        // A gated circulation gets no art, so it pays nothing and earns no i-frames.
        Technique art = Circulation.gated(e) ? null : artTechnique(e);
        if (art != null && realm(e) >= d.qiRealm()
                && e instanceof Player player
                && !player.getAbilities().instabuild) {
            float years = art.qiCost() * d.stepShare();
            // A zero or negative share counts as paid without touching the qi pool.
            if (years <= 0f || payQi(player, years)) {
                s.tapPaid = true;
            }
            // unpayable tap: the step still fires, without i-frames
        } else if (art != null) {
            s.tapPaid = true; // nothing to pay
        }

        // I-frames come from the art's "iframes" param, capped by the dash
        // tuning, and only for a paid tap when the physique allows them.
        int iframes = art == null ? 0
                : Math.min(d.iframeCap(),
                Math.round(art.param("iframes", 0f)));
        if (s.tapPaid && iframes > 0 && Physiques.dashIframes(e)) {
            CombatState.of(e).evade(now, iframes);
        }
        e.resetFallDistance();
    }

    /**
     * Release of the dash charge. A tap, or a gated circulation, spends the
     * dash without moving. Otherwise the assigned art is cast through
     * {@link TechniqueCaster} with a charge-scaled cost, or, with no art, a
     * plain charged run starts.
     */
    static void release(LivingEntity e, float charge) {
        var s = state(e);
        if (!s.armed) {
            return;
        }
        s.armed = false;
        ChargedMoves.Dash d = dash(e);
        long now = e.level().getGameTime();
        // A tap counts as a release even for a held item; it only uses the air cast and stamps
        // endTick for the chain window.
        if (ChargedMoves.tap(charge, d.rate(realm(e)))
                || Circulation.gated(e)) {
            FlightServer.airCastUsed(e);
            s.endTick = now;
            return;
        }
        if (e instanceof Player p) {
            p.causeFoodExhaustion(d.exhaustPer() * charge);
        }
        BodyHooks.train(e, "footwork", 0.1f + 0.2f * charge);
        double factor = d.factor(charge);

        Optional<Identifier> id = art(e);
        if (id.isPresent() && artTechnique(e) != null
                && e.level() instanceof ServerLevel level) {
            // These fields are read back by costFactor and take during the cast below, so they
            // must be set before TechniqueCaster.cast.
            s.pendingFactor = factor;
            // The charge scales the share the tap did not pay; an unpaid
            // tap share is added in full.
            s.pendingCost = (1f - d.stepShare())
                    * Math.clamp(charge, 0f, 1f)
                    + (s.tapPaid ? 0f : d.stepShare());
            s.pendingAt = now;
            TechniqueCaster.Result r =
                    TechniqueCaster.cast(level, e, id.get());
            if (!r.ok()) {
                // A refused cast must not leave the factor for a later
                // cast, and the caster learns why.
                s.pendingFactor = -1.0;
                if (e instanceof ServerPlayer sp) {
                    sp.sendSystemMessage(
                            CombatInputs.refusal(sp, id.get(), r), true);
                }
                s.endTick = now;
                return;
            }
            // The chain window opens when the cast finishes.
            s.endTick = now + ActiveCasts.ticksLeft(level, e);
        } else {
            // No art: a plain charged run, stepped by tick().
            FlightServer.airCastUsed(e);
            s.running = true;
            s.left = d.basicDistance() * factor;
            // Speed is per tick, with the tuning's speed divided by 20 ticks per second and capped
            // at 1.5 blocks a tick.
            s.speed = Math.min(1.5, d.basicSpeed() / 20.0);
            // The contains check keeps one entity from being stepped twice per tick.
            if (!RUNNING.contains(e)) {
                RUNNING.add(e);
            }
        }
    }

    /** The assigned art <b>only when it names a footwork technique</b>. */
    static @Nullable Technique artTechnique(LivingEntity e) {
        Optional<Identifier> id = art(e);
        if (id.isEmpty()) {
            return null;
        }
        var t = Moves.technique(e.level().registryAccess(), id.get());
        return t != null && footwork(t.base()) ? t.base() : null;
    }

    /** Spend qi from the cultivation pool; false when sealed, missing or short. */
    private static boolean payQi(Player p, float years) {
        if (com.syrobex.murimcraft.combat.MeridianTouch.sealsQi(p)
                || !p.hasData(MurimAttachments.CULTIVATION)) {
            return false;
        }
        // The small epsilon lets a pool that equals the cost up to float rounding still pay.
        if (MurimAttachments.get(p).qi() + 1e-4f < years) {
            return false;
        }
        MurimAttachments.update(p, c -> c.withQi(c.qi() - years));
        return true;
    }

    // -- the windup seams ----------------------------------------------

    /**
     * The cost factor for casting {@code t}: the pending dash's cost while a
     * footwork release is pending, else 1.
     */
    public static float costFactor(LivingEntity caster, Technique t) {
        if (!footwork(t) || !caster.hasData(STATE)) {
            return 1f;
        }
        var s = state(caster);
        // The pending cost applies only within PENDING_TICKS of release, so a much later cast of a
        // footwork art pays full price.
        return s.pendingFactor >= 0.0
                && caster.level().getGameTime() - s.pendingAt
                <= PENDING_TICKS
                ? s.pendingCost : 1f;
    }

    /** What a pending release hands the cast: the charge factor and the dash direction. */
    public record Release(double factor, Vec3 direction) {}

    /** Take the pending release, if any and still fresh; it is consumed. */
    public static @Nullable Release take(LivingEntity caster) {
        if (!caster.hasData(STATE)) {
            return null;
        }
        var s = state(caster);
        if (s.pendingFactor >= 0.0
                && caster.level().getGameTime() - s.pendingAt
                <= PENDING_TICKS) {
            Release r = new Release(s.pendingFactor, s.dir);
            // Consuming the factor means a second cast in the same window gets no dash release.
            s.pendingFactor = -1.0;
            return r;
        }
        return null;
    }

    /** Ticks a pending release stays valid. */
    static final int PENDING_TICKS = 40;

    // -- the physics ---------------------------------------------------

    /**
     * Planar dash heading, fixed when the dash starts: an NPC's override,
     * else the player's movement keys, else forward.
     */
    static Vec3 direction(LivingEntity e) {
        // NPCs may set the direction explicitly; players never do.
        if (!(e instanceof ServerPlayer) && e.hasData(STATE)
                && state(e).npcDir != null) {
            Vec3 d = state(e).npcDir;
            // The override is single use, so the following dash goes back to facing forward.
            state(e).npcDir = null;
            return d;
        }
        double fwd = 1.0;
        double strafe = 0.0;
        if (e instanceof ServerPlayer p) {
            Input in = p.getLastClientInput();
            fwd = (in.forward() ? 1 : 0) - (in.backward() ? 1 : 0);
            strafe = (in.left() ? 1 : 0) - (in.right() ? 1 : 0);
            if (fwd == 0 && strafe == 0) {
                // no movement key held: step backwards
                fwd = -1;
            }
        }
        return ChargedMoves.inputDirection(e.getYRot(), fwd, strafe);
    }

    private static Vec3 velocity(LivingEntity e) {
        // For players the server velocity is not the client's motion, so the known client movement
        // is used.
        return e instanceof ServerPlayer p ? p.getKnownMovement()
                : e.getDeltaMovement();
    }

    /** Replace the entity's velocity outright. */
    static void push(LivingEntity e, Vec3 v) {
        Impulses.set(e, v);
    }

    private static void stop(LivingEntity e, State s) {
        if (s.running) {
            s.running = false;
            s.endTick = e.level().getGameTime();
        }
        // Removed from RUNNING even when not running, so a stale entry cannot survive a new start.
        RUNNING.remove(e);
    }

    // -- the slide -------------------------------------------------------

    private static void tick() {
        for (int i = RUNNING.size() - 1; i >= 0; i--) {
            LivingEntity e = RUNNING.get(i);
            State s = state(e);
            if (e.isRemoved() || !e.isAlive() || !s.running || !able(e)
                    || s.left <= 1e-3) {
                s.running = false;
                s.endTick = e.level().getGameTime();
                RUNNING.remove(i);
                continue;
            }
            double move = Math.min(s.speed, s.left);
            Vec3 v = s.dir.scale(move);
            // Anything under 1e-3 left counts as done, so floating remainder does not add a
            // near-empty step.
            boolean last = s.left - move <= 1e-3;

            if (e instanceof ServerPlayer) {
                // Ease off on the final step.
                Vec3 h = last ? v.scale(0.3) : v;
                push(e, new Vec3(h.x, velocity(e).y, h.z));
                // The true distance moved is the client's, so a wall stops
                // the run and open ground runs the full length.
                s.left = e.horizontalCollision ? 0.0 : s.left - move;
            } else {
                // Server-moved entity: count real travel; a blocked slide
                // ends the run.
                Vec3 before = e.position();
                e.move(MoverType.SELF, v);
                double moved =
                        e.position().subtract(before).horizontalDistance();
                // Moving less than half the step counts as blocked even without a collision flag,
                // so sliding along a wall ends the run.
                s.left = e.horizontalCollision || moved < move * 0.5
                        ? 0.0 : s.left - moved;
            }
            // Fall distance is reset each step so a run off a ledge does not build fall damage.
            e.resetFallDistance();
        }
    }

    /** Lets an NPC choose the direction of its next dash. */
    public static void npcDirection(LivingEntity e, Vec3 flat) {
        // Creates the state attachment if absent, so an NPC can set a direction before its first
        // dash.
        state(e).npcDir = flat;
    }

    public static boolean running(LivingEntity e) {
        return e.hasData(STATE) && state(e).running;
    }

    /** Consecutive dashes in the current chain. */
    public static int chain(LivingEntity e) {
        return e.hasData(STATE) ? state(e).chain : 0;
    }

}
