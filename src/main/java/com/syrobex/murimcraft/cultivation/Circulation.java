package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.MurimGameRules;
import com.syrobex.murimcraft.body.BodyEffects;
import com.syrobex.murimcraft.buff.BuffManager;
import com.syrobex.murimcraft.buff.Buffs;
import com.syrobex.murimcraft.combat.MeridianTouch;
import com.syrobex.murimcraft.combat.guard.GuardItems;
import com.syrobex.murimcraft.cultivation.qi.QiRules;
import com.syrobex.murimcraft.domain.DomainManager;
import com.syrobex.murimcraft.healer.InternalInjury;

import io.netty.buffer.ByteBuf;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * <b>Circulation — leading the qi round the meridians.</b> A toggled state that moves
 * {@link Phase#STILL} → {@link Phase#GATHERING} → {@link Phase#CIRCULATING} → {@link Phase#SETTLING} →
 * {@link Phase#STILL}. While the circulation rule is on, a cultivator of realm 1 or more who is not
 * circulating is gated out of the deep qi paths.
 */
public final class Circulation {

    private Circulation() {}

    // --- state ------------------------------------------------------------------------------------

    private static final DeferredRegister<AttachmentType<?>> TYPES =
        DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /** The dial, synced to the entity itself and to players within view distance of it. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<State>> STATE =
        TYPES.register("circulation",
            () -> AttachmentType.<State>builder(() -> State.STILL)
                .sync(Circulation::tracking, State.STREAM).build());

    /** Server-only scratch: combat and input clocks, hint counter and similar bookkeeping (never synced). */
    private static final DeferredHolder<AttachmentType<?>, AttachmentType<Scratch>> SCRATCH =
        TYPES.register("circulation_scratch",
            () -> AttachmentType.<Scratch>builder(() -> new Scratch()).build());

    /** Minimum ticks between two accepted toggle inputs. */
    static final int INPUT_TICKS = 2;
    /** How many still lines name the keybind before falling back to the plain line. */
    static final int HINTS = 3;

    private static final float SOUND_VOLUME = 0.55F;

    public static final SoundEvent IN = sound("circulate.in");
    public static final SoundEvent OUT = sound("circulate.out");
    public static final SoundEvent GASP = sound("circulate.gasp");

    /** Lets game tests turn the circulation requirement on. */
    public static volatile boolean testGate;

    // --- events -----------------------------------------------------------------------------------

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        modBus.addListener(Circulation::payloads);
        NeoForge.EVENT_BUS.addListener(Circulation::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(Circulation::onDamage);
        NeoForge.EVENT_BUS.addListener(Circulation::onSleep);
        // Logging out, respawning and changing dimension all drop a running circulation back to STILL.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> reset(e.getEntity()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> reset(e.getEntity()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> reset(e.getEntity()));
    }

    private static SoundEvent sound(String name) {
        return SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("murimcraft", name));
    }

    /**
     * Circulation state syncs to the entity itself and to players in the same level within the
     * server's view distance (at least two chunks) plus one chunk.
     */
    static boolean tracking(IAttachmentHolder holder, ServerPlayer to) {
        // Only holders that are entities in the same level as the receiving player get the state;
        // anything else is never sent.
        if (!(holder instanceof Entity entity) || entity.level() != to.level()) {
            return false;
        }
        if (entity == to) {
            return true;
        }
        // A view distance of 10 gives 11 chunks, a reach of 176 blocks, compared squared against
        // distanceToSqr to avoid a square root.
        int chunks = Math.max(2, to.level().getServer().getPlayerList().getViewDistance());
        double reach = (chunks + 1.0) * 16.0;
        return entity.distanceToSqr(to) <= reach * reach;
    }

    public static QiRules.Circulate rules(Level level) {
        return QiRules.of(level.registryAccess()).circulation();
    }

    /** The experience gate. Game test servers skip it unless the suite sets {@link #testGate}. */
    public static boolean required(Level level) {
        if (level instanceof ServerLevel server) {
            // Game test servers read as not required unless a suite sets testGate, so ordinary
            // tests run ungated.
            if (server.getServer() instanceof GameTestServer && !testGate) {
                return false;
            }
            return server.getGameRules().get(MurimGameRules.CIRCULATION_REQUIRED.get());
        }
        // Off the server the gate reads as on; the client cannot read the game rule here.
        return true;
    }

    // --- queries the doors read -------------------------------------------------------------------

    public static State state(Entity entity) {
        // Reading without hasData avoids creating the attachment on entities that never
        // circulated.
        return entity.hasData(STATE.get()) ? entity.getData(STATE.get()) : State.STILL;
    }

    public static Phase phase(Entity entity) {
        // The phase is derived from the stored state and game time, so an elapsed window reads as
        // the next phase before the tick rewrites it.
        return state(entity).at(entity.level().getGameTime());
    }

    /** CIRCULATING or SETTLING: a gathering body is not yet active. */
    public static boolean active(Entity entity) {
        Phase phase = phase(entity);
        return phase == Phase.CIRCULATING || phase == Phase.SETTLING;
    }

    /**
     * The deep-path gate: a body of realm 1 or more with the circulation rule on and no active
     * circulation. Hard suspension reasons are reported by {@link #forcedStill}.
     */
    public static boolean gated(LivingEntity entity) {
        return !active(entity) && Cultivators.realm(entity) >= 1 && required(entity.level());
    }

    /** The qi share: 0 while gated, the remaining settle fraction while settling, 1 otherwise. */
    public static float qiShare(LivingEntity entity) {
        if (gated(entity)) {
            return 0.0F;
        }
        State state = state(entity);
        long now = entity.level().getGameTime();
        // A settling body loses qi share linearly: halfway through a 20-tick settle the share is
        // 0.5.
        return state.at(now) == Phase.SETTLING ? state.fill(now) : 1.0F;
    }

    /** The melee qi top-up's rate under the gate. */
    public static float meleeShare(LivingEntity entity) {
        return gated(entity) ? rules(entity.level()).meleeShareStill() : 1.0F;
    }

    /** The body door's realm under the gate: capped at the light-body realm while gated. */
    public static int bodyRealm(LivingEntity entity, int realm) {
        // Realms at or below the light-body realm pass through unchanged even while gated.
        return realm > CirculationMath.LIGHT_BODY_REALM && gated(entity) ? CirculationMath.LIGHT_BODY_REALM : realm;
    }

    /**
     * The hard overrides that force a body still: the reason key, or {@code null} when circulation
     * may lead the qi.
     */
    public static @Nullable String forcedStill(LivingEntity entity) {
        long now = entity.level().getGameTime();
        if (MeridianTouch.sealsQi(entity)) {
            return "murimcraft.circulate.sealed";
        }
        if (entity.hasData(MurimAttachments.CULTIVATION)
            && MurimAttachments.get(entity).deviating(now)) {
            return "murimcraft.circulate.deviating";
        }
        if (entity instanceof Player && Dantian.crippled(entity)) {
            return "murimcraft.circulate.crippled";
        }
        if (TurtleBreathing.active(entity)) {
            return "murimcraft.circulate.turtle";
        }
        // Sleeping, touch-induced sleep and paralysis all hold the body still.
        return entity.isSleeping() || MeridianTouch.sleeping(entity) || Pressure.paralysed(entity)
            ? "murimcraft.circulate.body" : null;
    }

    // --- transitions ------------------------------------------------------------------------------

    /**
     * Enter, or re-press a circulation that already exists. Refusals name their reason via the
     * overlay. A re-press during settling returns straight to circulating.
     */
    public static boolean begin(LivingEntity e, Cause cause, boolean fromMeditation) {
        long now = e.level().getGameTime();
        State state = state(e);
        Phase phase = state.at(now);
        // A re-press while gathering or circulating never restarts the gather; it only upgrades a
        // non-manual cause to MANUAL, so auto-settle stops applying.
        if (phase == Phase.GATHERING || phase == Phase.CIRCULATING) {
            if (cause == Cause.MANUAL && state.cause != Cause.MANUAL) {
                set(e, new State(state.phase, state.since, state.duration, Cause.MANUAL));
            }
            return true;
        }
        int realm = Cultivators.realm(e);
        // Mortals are refused before the hard overrides are checked, so they always see the mortal
        // line.
        String refusal = realm < 1 ? "murimcraft.circulate.mortal" : forcedStill(e);
        if (refusal != null) {
            if (e instanceof ServerPlayer sp) {
                sp.sendOverlayMessage(Component.translatable(refusal));
            }
            return false;
        }
        // Resuming from settling uses a zero duration because CIRCULATING has no window to expire.
        if (phase == Phase.SETTLING) {
            // No new gather: the settling body resumes circulating at once.
            set(e, new State(Phase.CIRCULATING, now, 0, cause == Cause.MANUAL ? Cause.MANUAL : state.cause));
            return true;
        }
        // Startled and meditation starts change only the gather length, not the phases that
        // follow.
        int ticks = gatherTicks(e, realm, cause == Cause.STARTLED, fromMeditation);
        set(e, new State(Phase.GATHERING, now, ticks, cause));
        // Only non-manual starts count as combat for the auto-settle clock.
        scratch(e).lastCombat = cause == Cause.MANUAL ? scratch(e).lastCombat : now;
        play(e, cause == Cause.STARTLED ? GASP : IN, cause == Cause.STARTLED ? 1.15F : 1.0F);
        if (cause == Cause.STARTLED && e instanceof ServerPlayer sp) {
            sp.sendOverlayMessage(Component.translatable("murimcraft.circulate.startled"));
        }
        return true;
    }

    /**
     * The gather length: {@link CirculationMath#gatherTicks} fed the entity's style, injury, purity
     * and internal rung.
     */
    public static int gatherTicks(LivingEntity e, int realm, boolean startled, boolean fromMeditation) {
        // Injury is judged on wall-clock milliseconds, unlike the game-time ticks used elsewhere
        // here.
        boolean injured = InternalInjury.active(e, System.currentTimeMillis());
        // Index 1 of the body rungs is the internal rung.
        int internal = BodyEffects.rungs(e)[1];
        return CirculationMath.gatherTicks(rules(e.level()), realm, CirculationSense.style(e).gather(),
            startled, injured, QiPurity.regenFactor(e), internal, fromMeditation);
    }

    /** The toggle's OFF: close the dantian over the settle curve. */
    public static void settle(LivingEntity e) {
        long now = e.level().getGameTime();
        State state = state(e);
        Phase phase = state.at(now);
        // A gather can end without a settle or OUT sound; a STILL or SETTLING body is left as is.
        if (phase == Phase.GATHERING) {
            still(e); // an unfinished gather is cancelled outright
        } else if (phase == Phase.CIRCULATING) {
            // The settle length is recomputed from the current gather length, not the one used on
            // entry, so injury or purity changes since then count.
            int gather = gatherTicks(e, Cultivators.realm(e), false, false);
            set(e, new State(Phase.SETTLING, now, CirculationMath.settleTicks(rules(e.level()), gather),
                state.cause));
            play(e, OUT, 1.0F);
        }
    }

    /** Back to STILL outright (end of settle, or an interruption). Idempotent. */
    public static void still(LivingEntity e) {
        // onStill fires only on an actual transition, so repeated calls never end domains or strip
        // buffs twice.
        boolean was = state(e).phase != Phase.STILL;
        if (was) {
            set(e, State.STILL);
        }
        if (was) {
            onStill(e);
        }
    }

    /**
     * The keybind: while meditating (with no attempt running) it stops meditation and begins
     * circulating; otherwise it starts, resumes or settles the circulation.
     */
    public static void toggle(ServerPlayer p) {
        Session session = Session.of(p);
        if (session.meditating()) {
            // While a meditation attempt is running the keybind does nothing at all.
            if (session.attempt != null) {
                return;
            }
            CultivationLoop.stopMeditation(p, "murimcraft.meditate.stop");
            begin(p, Cause.MANUAL, true);
            return;
        }
        Phase ph = phase(p);
        if (ph == Phase.STILL) {
            begin(p, Cause.MANUAL, false);
        } else if (ph == Phase.SETTLING) {
            // Pressing again while settling resumes circulating.
            begin(p, Cause.MANUAL, false);
        } else { // GATHERING or CIRCULATING: drop the circulation
            settle(p);
        }
    }

    /** A gated verb was pressed: start circulating on the press. */
    public static void pressed(LivingEntity e) {
        begin(e, Cause.PRESS, false);
    }

    /** The gate's refusal line: the first few name the keybind, then the plain line. */
    public static Component stillLine(LivingEntity e) {
        // Only server players are counted; other entities always get the plain line.
        if (e instanceof ServerPlayer sp && scratch(sp).hints < HINTS) {
            scratch(sp).hints++;
            return Component.translatable("murimcraft.cast.still.hint", Component.keybind("key.murimcraft.circulate"));
        }
        return Component.translatable("murimcraft.cast.still");
    }

    /**
     * The uniform gate-and-begin the deep-path verbs call: {@code true} when the body may cast;
     * otherwise it starts the gather and says so.
     */
    public static boolean require(ServerPlayer p, Use use) {
        if (!gated(p)) {
            // Casting while active counts as combat, keeping auto-settle from closing a
            // circulation that is in use.
            if (active(p)) {
                scratch(p).lastCombat = p.level().getGameTime();
            }
            return true;
        }
        // Purging while meditating is allowed without circulating.
        if (use == Use.PURGE && Session.of(p).meditating()) {
            return true;
        }
        // The keybind line is sent only when a gather actually began; a refusal already sent its
        // own overlay.
        if (begin(p, Cause.PRESS, false)) {
            p.sendOverlayMessage(first());
        }
        return false;
    }

    /** The line naming the circulate keybind. */
    public static Component first() {
        return Component.translatable("murimcraft.circulate.first",
            Component.keybind("key.murimcraft.circulate"));
    }

    // --- internals --------------------------------------------------------------------------------

    private static void set(LivingEntity e, State state) {
        // STILL states are stored unstamped, with realm 0, presence 0 and an empty sect.
        if (state.phase != Phase.STILL) {
            // Stamp the body's realm, presence and sect at the moment the state is set.
            int realm = Cultivators.realm(e);
            Identifier sect = GuardItems.sect(e);
            state = state.stamped(realm,
                CirculationMath.presence(rules(e.level()), realm, CirculationSense.style(e).presence()),
                sect == null ? "" : sect.toString());
        }
        e.setData(STATE.get(), state);
    }

    private static void reset(net.minecraft.world.entity.Entity e) {
        // Checking hasData first avoids creating the attachment on players that never circulated.
        if (e instanceof LivingEntity living && e.hasData(STATE.get())
            && state(e).phase != Phase.STILL) {
            still(living);
        }
    }

    /**
     * Runs whenever a body goes STILL: clears the warden clock and, while the rule is on, ends any
     * held domain, strips toggle buffs and drops a held intent.
     */
    static void onStill(LivingEntity e) {
        // Checking hasData keeps a STILL transition from creating scratch data just to clear it.
        if (e.hasData(SCRATCH.get())) {
            Scratch scratch = scratch(e);
            scratch.wardenSince = 0L;
        }
        // With the rule off, domains, toggle buffs and intent survive going still.
        if (e.level() instanceof ServerLevel level && required(level)) {
            DomainManager.get(level).end(level, e.getUUID());
            // Toggle buffs end with the circulation.
            if (BuffManager.get(e).buffs().stream().anyMatch(Buffs.Buff::toggle)) {
                BuffManager.update(e, buffs -> {
                    Buffs out = buffs;
                    for (Buffs.Buff buff : buffs.buffs()) {
                        if (buff.toggle()) {
                            out = out.without(buff.source());
                        }
                    }
                    return out;
                });
            }
            if (e instanceof ServerPlayer p && Pressure.holdsIntent(p)) {
                Session.of(p).intentUntil = 0L;
            }
        }
    }

    private static void play(LivingEntity e, SoundEvent sound, float pitch) {
        e.level().playSound(null, e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(),
            sound, SoundSource.PLAYERS, SOUND_VOLUME,
            pitch * (0.95F + e.getRandom().nextFloat() * 0.1F));
    }

    static Scratch scratch(LivingEntity e) {
        return e.getData(SCRATCH.get());
    }

    // --- ticks ------------------------------------------------------------------------------------

    private static void payloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(Input.TYPE, Input.STREAM_CODEC, (packet, context) -> {
            if (context.player() instanceof ServerPlayer player) {
                input(player, packet.flags());
            }
        });
        registrar.playToClient(CirculationSense.Stir.TYPE, CirculationSense.Stir.STREAM_CODEC);
    }

    static void input(ServerPlayer p, byte flags) {
        Scratch scratch = scratch(p);
        scratch.autoOnAttack = (flags & Input.AUTO_ON_ATTACK) != 0;
        // The auto-on-attack flag is stored from every packet, even ones that carry no toggle or
        // come from a dead or spectating player.
        if ((flags & Input.TOGGLE) == 0 || !p.isAlive() || p.isSpectator()) {
            return;
        }
        long now = p.level().getGameTime();
        // Toggles inside the debounce window are dropped.
        if (now - scratch.lastInput < INPUT_TICKS) {
            return;
        }
        // Only accepted inputs move the clock, so held spam cannot extend the window.
        scratch.lastInput = now;
        toggle(p);
    }

    /** Runs the circulation clock for server players once a second. */
    private static void onPlayerTick(PlayerTickEvent.Post event) {
        var p = event.getEntity();
        // Offset 7 spreads this once-a-second work away from tick 0 of the second.
        if (p instanceof ServerPlayer && p.tickCount % 20 == 7) {
            tick(p);
        }
    }

    /** The clock: overrides, phase advance, auto-settle and the presence pulse. */
    public static void tick(LivingEntity e) {
        if (!e.hasData(STATE.get())) {
            return;
        }
        State state = state(e);
        if (state.phase == Phase.STILL) {
            return;
        }
        long now = e.level().getGameTime();
        if (forcedStill(e) != null || Cultivators.realm(e) < 1) {
            still(e);
            return;
        }
        // Players asleep in bed are stilled even when forcedStill reports nothing for them.
        if (e instanceof Player sleeper && sleeper.isSleeping()) {
            still(e);
            return;
        }
        Phase phase = state.at(now);
        // Only one window advances per tick: the new state starts where the old window ended, so a
        // tick that finds GATHERING elapsed writes CIRCULATING stamped at since + duration.
        if (phase != state.phase) { // a window elapsed
            if (phase == Phase.STILL) {
                still(e);
                return;
            }
            set(e, new State(phase, state.since + state.duration, 0, state.cause));
        }
        // Auto-settle after a stretch without combat; manual circulation never auto-settles.
        if (phase == Phase.CIRCULATING && state.cause != Cause.MANUAL
                && now - scratch(e).lastCombat >= rules(e.level()).autoSettleSeconds() * 20L) {
            settle(e);
        }
        // Presence pulse every other second.
        if (e instanceof ServerPlayer sp && (sp.tickCount / 20) % 2 == 0) {
            CirculationSense.pulse(sp);
        }
    }

    private static void onDamage(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        if (!(victim.level() instanceof ServerLevel level) || event.getInflictedDamage() <= 0.0F) {
            return;
        }
        // Environmental and self-inflicted damage never touch either combat clock.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker) || attacker == victim) {
            return;
        }
        long now = level.getGameTime();
        // The attacker's combat clock always restarts; the victim's only on a hostile hit.
        if (attacker.hasData(SCRATCH.get())) {
            scratch(attacker).lastCombat = now;
        }
        if (!hostile(victim, attacker)) {
            return;
        }
        // Scratch is created here on demand, since the victim may never have circulated before.
        scratch(victim).lastCombat = now;
        // A hostile hit on a gated, still body starts a startled gather unless the player turned that off.
        if (phase(victim) == Phase.STILL && gated(victim)) {
            // Mobs always start a startled gather; only players can turn it off.
            if (victim instanceof ServerPlayer p && !scratch(p).autoOnAttack) {
                return;
            }
            begin(victim, Cause.STARTLED, false);
        }
    }

    /** Whether the attacker counts as hostile to the victim: anyone not allied to it. */
    static boolean hostile(LivingEntity victim, LivingEntity attacker) {
        return !victim.isAlliedTo(attacker);
    }

    /** A circulating player cannot sleep: the circulation stops and the bed refuses. */
    private static void onSleep(CanPlayerSleepEvent event) {
        Player p = event.getEntity();
        // A bed already refused for another reason is left untouched, and the bed is refused only
        // when the circulation rule is on.
        if (event.getProblem() != null || phase(p) == Phase.STILL || !required(p.level())) {
            return;
        }
        still(p);
        event.setProblem(new Player.BedSleepingProblem(Component.translatable("murimcraft.circulate.bed")));
    }

    // --- values -----------------------------------------------------------------------------------

    public enum Phase { STILL, GATHERING, CIRCULATING, SETTLING }

    /** Who started this circulation. */
    public enum Cause { MANUAL, STARTLED, PRESS }

    /**
     * The whole dial. Client and server compute the same phase from {@code since}/{@code duration}
     * (game-time ticks) against the synced clock. {@code realm}, {@code presence} and {@code sect}
     * are stamped when the state is set; {@code sect} is {@code ""} when there is none.
     */
    public record State(Phase phase, long since, int duration, Cause cause, int realm, float presence,
                        String sect) {

        /**
         * Cause here is a placeholder; a STILL state's cause is never read.
         */
        public static final State STILL = new State(Phase.STILL, 0L, 0, Cause.MANUAL);

        public static final StreamCodec<ByteBuf, State> STREAM = StreamCodec.composite(
            ByteBufCodecs.BYTE, (State s) -> (byte) s.phase.ordinal(),
            ByteBufCodecs.VAR_LONG, State::since,
            ByteBufCodecs.VAR_INT, State::duration,
            ByteBufCodecs.BYTE, (State s) -> (byte) s.cause.ordinal(),
            ByteBufCodecs.BYTE, (State s) -> (byte) Math.clamp(s.realm, 0, 127),
            ByteBufCodecs.FLOAT, State::presence,
            ByteBufCodecs.stringUtf8(96), State::sect,
            (Byte phase, Long since, Integer duration, Byte cause, Byte realm, Float presence, String sect) ->
                new State(Phase.values()[Math.floorMod(phase, Phase.values().length)], since, duration,
                    Cause.values()[Math.floorMod(cause, Cause.values().length)], realm, presence, sect));

        public State(Phase phase, long since, int duration, Cause cause) {
            this(phase, since, duration, cause, 0, 0.0F, "");
        }

        /** A copy carrying the given realm, presence and sect. */
        State stamped(int realm, float presence, String sect) {
            return new State(phase, since, duration, cause, realm, presence, sect);
        }

        /**
         * The presence radius at {@code now}: zero when still, multiplied by {@code loud} during the
         * first {@code loudTicks} of a gather.
         */
        public float radius(long now, int loudTicks, float loud) {
            Phase p = at(now);
            if (p == Phase.STILL) {
                return 0.0F;
            }
            return p == Phase.GATHERING && now - since < loudTicks ? presence * loud : presence;
        }

        /** The phase at {@code now}, advancing the windows whose end has passed. */
        public Phase at(long now) {
            // At exactly since + duration the window counts as elapsed.
            if (phase == Phase.GATHERING && now >= since + duration) {
                return Phase.CIRCULATING;
            }
            if (phase == Phase.SETTLING && now >= since + duration) {
                return Phase.STILL;
            }
            return phase;
        }

        /** Fill of the dial: 0 still, rising while gathering, 1 circulating, falling while settling. */
        public float fill(long now) {
            return switch (at(now)) {
                case STILL -> 0.0F;
                // A gather with no duration reads as full.
                case GATHERING -> duration <= 0 ? 1.0F : Math.clamp((float) (now - since) / duration, 0.0F, 1.0F);
                case CIRCULATING -> 1.0F;
                case SETTLING -> CirculationMath.settleShare(since, duration, now);
            };
        }
    }

    /** Server-only bookkeeping: never synced. */
    static final class Scratch {
        /** The input window's clock: an input inside it is rejected, not queued. */
        long lastInput = Long.MIN_VALUE / 2;
        /** Last relevant combat time, for auto-settle. */
        long lastCombat = Long.MIN_VALUE / 2;
        /** Whether a hostile hit may start circulation on its own. */
        boolean autoOnAttack = true;
        /** How many refusal lines have named the keybind. */
        int hints;
        long barkAt = Long.MIN_VALUE / 2;
        /** Warden bookkeeping; {@code wardenSince} is cleared whenever the body goes STILL. */
        long wardenSince;
        boolean wardenWarned;
        long stirAt = Long.MIN_VALUE / 2;
        @Nullable String lastBark;
    }

    /** Client-to-server circulation input: the toggle and auto-on-attack flags. */
    public record Input(byte flags) implements CustomPacketPayload {
        public static final int TOGGLE = 1;
        public static final int AUTO_ON_ATTACK = 1 << 1;
        public static final Type<Input> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "circulate"));
        public static final StreamCodec<ByteBuf, Input> STREAM_CODEC =
            ByteBufCodecs.BYTE.map(Input::new, Input::flags);

        public static Input of(boolean toggle, boolean autoOnAttack) {
            // Each flag has its own bit; 3 means toggle with auto-on-attack enabled.
            return new Input((byte) ((toggle ? TOGGLE : 0) | (autoOnAttack ? AUTO_ON_ATTACK : 0)));
        }

        @Override
        public Type<Input> type() {
            return TYPE;
        }
    }

    public enum Use {
        HEAL,
        POUR,
        BIND,
        HEARTH,
        BRAZIER,
        FURNACE,
        PURGE,
        CONVERGENCE,
        CREATE
    }

    /**
     * The mobs' version of the dial: with no keybind, a present foe starts circulation and a calm
     * stretch settles it.
     */
    public static final class NpcTick {
        private NpcTick() {}

        /** One AI beat for a cultivating mob. */
        public static void beat(Mob mob, @Nullable LivingEntity foe, long now, int calm) {
            if (Cultivators.realm(mob) < 1) {
                return;
            }
            // With the rule off, or any hard override present, mobs are forced still every beat.
            if (!required(mob.level()) || forcedStill(mob) != null) {
                still(mob);
                return;
            }
            Scratch s = scratch(mob);
            if (foe != null) {
                s.lastCombat = now;
                if (phase(mob) == Phase.STILL) {
                    // A foe starts a PRESS circulation, which, unlike MANUAL, auto-settles in
                    // tick.
                    begin(mob, Cause.PRESS, false);
                } else {
                    CirculationSense.npcBeat(mob, foe, now);
                }
            } else {
                // tick runs only while calm; during a fight the phase still advances through at().
                tick(mob); // phase advance + auto-settle
                Phase phase = phase(mob);
                // The calm argument is in ticks, compared directly against game time.
                if (phase == Phase.CIRCULATING && now - s.lastCombat >= calm) {
                    settle(mob);
                }
            }
        }
    }
}
