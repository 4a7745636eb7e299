package com.syrobex.murimcraft.combat.charge;

import com.syrobex.murimcraft.net.ChargeCue;
import com.syrobex.murimcraft.net.ChargeInput;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The server side of charge.
 *
 * <pre>
 *   client → server   ChargeInput    start · release{ticks} · cancel
 *   server → client   ChargeCue      appear · vanish        (other clients, watching)
 * </pre>
 *
 * The charge value never crosses the wire: the client only claims a hold
 * length, and the server's own game time bounds how much of it counts.
 * Starts closer together than {@link #MIN_GAP} ticks are refused as spam.
 * The charge rate is read from the handler on the server at release.
 */
public final class ChargeServer {

    private ChargeServer() {}

    /**
     * Both sides register payloads under this version string, so a change makes old clients fail
     * to negotiate the channel.
     */
    static final String PROTOCOL = "1";

    /** Minimum ticks between two charge starts; quicker starts are refused as spam. */
    public static final int MIN_GAP = 2;

    /** Ticks a client's claimed hold may exceed the server's own measurement. */
    public static final int ALLOWANCE = 3;

    static final class State {
        /** The kind being charged, or {@code null}. Release and cancel only act on a matching kind. */
        ChargeModel.Kind kind;
        long started = NEVER;
        long lastStart = NEVER;
        ItemStack item = ItemStack.EMPTY;
    }

    /**
     * A quarter of Long.MIN_VALUE leaves room for subtracting it from game time without overflow,
     * so "now - NEVER" is a large positive gap.
     */
    static final long NEVER = Long.MIN_VALUE / 4;

    /** One handler per {@link ChargeModel.Kind}. A kind with none cannot be charged. */
    private static final Map<ChargeModel.Kind, Handler> HANDLERS = new EnumMap<>(ChargeModel.Kind.class);

    private static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    // Server-side only: other clients learn about charges through ChargeCue.
    static final DeferredHolder<AttachmentType<?>, AttachmentType<State>> STATE =
            TYPES.register("charge_state", () -> AttachmentType.builder(State::new).build());

    /** Per-kind content hooks. */
    public interface Handler {
        /** May this body charge this right now? */
        boolean canStart(LivingEntity entity);

        /** The charge rate, resolved server-side. */
        default float rate(LivingEntity entity) {
            return 1f;
        }

        /** A charge has started. */
        default void started(LivingEntity entity) {}

        /** The charge-scaled outcome. */
        void release(LivingEntity entity, float charge);
    }

    /** Outcome of a start request. */
    public enum Result {
        OK,
        /** No handler, not on the server, or the handler refused. */
        REFUSED,
        /** Under {@link #MIN_GAP} ticks since the last start. */
        SPAM,
        NONE
    }

    /** Register the attachment and the charge packets. */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);

        modBus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar(PROTOCOL)
                .playToServer(ChargeInput.TYPE, ChargeInput.STREAM_CODEC,
                        (ChargeInput p, IPayloadContext ctx) -> {
                            // Payloads from contexts with no server player are ignored.
                            if (ctx.player() instanceof ServerPlayer sp) {
                                handle(sp, p);
                            }
                        })
                .playToClient(ChargeCue.TYPE, ChargeCue.STREAM_CODEC));
    }

    /** Bind a kind to its content. */
    public static void handler(ChargeModel.Kind kind, Handler handler) {
        HANDLERS.put(kind, handler);
    }

    /** The one entry point for a player's charge input. */
    public static void handle(ServerPlayer caster, ChargeInput in) {
        if (!caster.isAlive() || caster.isSpectator()) {
            return;
        }
        ChargeModel.Kind kind = ChargeModel.Kind.of(in.kind());
        switch (in.phase()) {
            // Phase 0 starts and 1 releases; any other phase value cancels.
            case 0 -> start(caster, kind);
            case 1 -> release(caster, kind, in.clientTicks());
            default -> cancel(caster, kind);
        }
    }

    // ----- server API -------------------------------------------------------

    /**
     * Begin charging on the server clock. Starts closer than {@link #MIN_GAP}
     * ticks are refused; a different kind in progress is replaced.
     */
    public static Result start(LivingEntity caster, ChargeModel.Kind kind) {
        Handler h = HANDLERS.get(kind);
        if (h == null || !(caster.level() instanceof ServerLevel level)) {
            return Result.REFUSED;
        }
        State s = caster.getData(STATE);
        long now = level.getGameTime();
        // The gap is checked before canStart, and lastStart is stamped even when the handler then
        // refuses, so refused presses still count toward the spam gap.
        if (now - s.lastStart < MIN_GAP) {
            return Result.SPAM;
        }
        s.lastStart = now;
        if (!h.canStart(caster)) {
            return Result.REFUSED;
        }
        if (s.kind != null && s.kind != kind) {
            // One charge at a time: tell watchers the old one ended.
            cue(caster, s.kind, false);
        }
        s.kind = kind;
        s.started = now;
        // A copy is kept because release compares the held item to detect a weapon swap during the
        // charge.
        s.item = caster.getMainHandItem().copy();
        cue(caster, kind, true);
        // The cue goes out before the handler runs so watchers see the charge even if started()
        // moves or changes the caster.
        h.started(caster);
        return Result.OK;
    }

    /**
     * Release. {@code clientTicks} is only the <i>claim</i> — the held length is
     * bounded by this side's measurement plus {@link #ALLOWANCE}.
     *
     * @return the charge that was applied, or {@code -1}
     */
    public static float release(LivingEntity caster, ChargeModel.Kind kind, int clientTicks) {
        Handler h = HANDLERS.get(kind);
        // hasData is tested first so a release never creates a state attachment on an entity that
        // never charged.
        if (h == null || !(caster.level() instanceof ServerLevel level) || !caster.hasData(STATE)) {
            return -1f;
        }
        State s = caster.getData(STATE);
        // A release for a kind we are not holding is not a release.
        if (s.kind != kind || s.started == NEVER) {
            return -1f;
        }
        // Measured before end() resets started to NEVER.
        long serverTicks = level.getGameTime() - s.started;
        boolean sameItem = ItemStack.isSameItem(s.item, caster.getMainHandItem());
        // Spend the charge whether or not it lands.
        end(caster, s);
        if (!sameItem || !h.canStart(caster)) {
            return -1f;
        }
        // The rate comes from the server-side handler, never from the client.
        float applied = ChargeModel.charge(ChargeModel.held(clientTicks, serverTicks, ALLOWANCE), h.rate(caster));
        h.release(caster, applied);
        return applied;
    }

    /** Abandon the charge of this kind, if it is the one winding up. */
    public static void cancel(LivingEntity caster, ChargeModel.Kind kind) {
        if (!caster.hasData(STATE)) {
            return;
        }
        State s = caster.getData(STATE);
        if (s.kind == kind) {
            end(caster, s);
        }
    }

    /** The charge a caster is winding up, or {@code null}. */
    public static ChargeModel.Kind charging(LivingEntity caster) {
        return caster.hasData(STATE) ? caster.getData(STATE).kind : null;
    }

    /** Ticks held on the server clock. {@code -1} if not charging. */
    public static long ticks(LivingEntity caster) {
        if (!caster.hasData(STATE)) {
            return -1L;
        }
        State s = caster.getData(STATE);
        // A stale started of NEVER is never read here, because end() clears kind and started
        // together.
        return s.kind == null ? -1L : caster.level().getGameTime() - s.started;
    }

    private static void end(LivingEntity caster, State s) {
        if (s.kind != null) {
            cue(caster, s.kind, false);
        }
        s.kind = null;
        s.started = NEVER;
        s.item = ItemStack.EMPTY;
    }

    /**
     * Send a charge cue to every player watching {@code caster}, except the
     * caster, whose connection has the cue channel.
     */
    private static void cue(LivingEntity caster, ChargeModel.Kind kind, boolean charging) {
        if (!(caster.level() instanceof ServerLevel level)) {
            return;
        }
        ChargeCue c = new ChargeCue(caster.getId(), kind.ordinal(), charging);
        for (ServerPlayer p : level.getChunkSource().chunkMap.getPlayersWatching(caster)) {
            // Clients without the cue channel would fail on an unknown payload, so they are
            // skipped.
            if (p != caster && p.connection != null && p.connection.hasChannel(ChargeCue.TYPE)) {
                PacketDistributor.sendToPlayer(p, c);
            }
        }
    }
}
