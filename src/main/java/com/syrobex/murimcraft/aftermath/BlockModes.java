package com.syrobex.murimcraft.aftermath;

import com.mojang.serialization.Codec;
import com.syrobex.murimcraft.MurimGameRules;
import com.syrobex.murimcraft.config.MurimServerConfig;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.net.OwnerOnlySync;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * The PLAYER-chosen block mode, per technique. The world's ceiling is the server config ∩ the world's admin rules
 * (MurimGameRules): a pick above the current ceiling is refused, and casts are clamped to it.
 */
public final class BlockModes {

    /** When set, replaces the config-derived server ceiling. */
    private static volatile @Nullable BlockDamageMode serverMaxOverride;

    /**
     * Null goes back to the config-derived ceiling.
     */
    public static void overrideServerMax(@Nullable BlockDamageMode mode) {
        serverMaxOverride = mode;
    }

    /** The server ceiling (config only; the admin gamerule refines per level). */
    public static BlockDamageMode serverMax() {
        if (serverMaxOverride != null) {
            return serverMaxOverride;
        }
        // Before the server config is loaded there is no config ceiling.
        if (!MurimServerConfig.SPEC.isLoaded()) {
            return BlockDamageMode.PERMANENT;
        }
        // With destruction turned off, the configured maximum is ignored and the ceiling is NONE.
        return MurimServerConfig.ALLOW_BLOCK_DESTRUCTION.get()
                ? MurimServerConfig.MAX_BLOCK_DAMAGE_MODE.get() : BlockDamageMode.NONE;
    }

    /** The world's ceiling: admin rule ∩ persistence policy ∩ {@link #serverMax}. */
    public static BlockDamageMode adminCap(ServerLevel level) {
        // BlockDamageMode.of clamps, so an out-of-range rule value still gives a mode.
        var rule = BlockDamageMode.of(level.getGameRules().get(MurimGameRules.BLOCK_DESTRUCTION.get()));
        // Without persistent damage the rule can't exceed TEMPORARY: PERMANENT becomes TEMPORARY,
        // NONE stays NONE.
        if (!level.getGameRules().get(MurimGameRules.PERSISTENT_BLOCK_DAMAGE.get())) {
            rule = rule.min(BlockDamageMode.TEMPORARY);
        }
        return serverMax().min(rule);
    }

    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /** technique id → chosen {@link BlockDamageMode} ordinal. Server authoritative; the client reads a synced copy. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<java.util.Map<Identifier, Integer>>> PICKS =
            TYPES.register("block_damage_modes", () -> OwnerOnlySync.owned(AttachmentType
                    .<java.util.Map<Identifier, Integer>>builder(() -> new HashMap<Identifier, Integer>())
                    .serialize(Codec.unboundedMap(Identifier.CODEC, Codec.intRange(0, BlockDamageMode.values().length - 1)).fieldOf("picks"))
                    .copyOnDeath(),
                    // Synced to the owning player only (OwnerOnlySync).
                    ByteBufCodecs.map(HashMap::new, Identifier.STREAM_CODEC, ByteBufCodecs.VAR_INT)));

    private BlockModes() {}

    /** Client → server: set this technique's damage mode. */
    public record Pick(Identifier technique, int mode) implements CustomPacketPayload {
        public static final Type<Pick> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "block_mode_pick"));
        public static final StreamCodec<ByteBuf, Pick> STREAM_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, Pick::technique, ByteBufCodecs.VAR_INT, Pick::mode, Pick::new);

        @Override public Type<Pick> type() { return TYPE; }
    }

    /** Server → client: the world's current ceiling ({@link #adminCap}) as an ordinal. */
    public record Cap(int cap) implements CustomPacketPayload {
        public static final Type<Cap> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "block_mode_cap"));
        public static final StreamCodec<ByteBuf, Cap> STREAM_CODEC = ByteBufCodecs.VAR_INT.map(Cap::new, Cap::cap);

        @Override public Type<Cap> type() { return TYPE; }
    }

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        modBus.addListener((RegisterPayloadHandlersEvent event) -> event.registrar("1")
                .playToClient(Cap.TYPE, Cap.STREAM_CODEC)
                .playToServer(Pick.TYPE, Pick.STREAM_CODEC, (pick, context) -> {
                    Player player = context.player();
                    // Only server players are handled; any other sender is ignored.
                    if (player instanceof ServerPlayer sp) handle(sp, pick);
                }));
    }

    /**
     * Applies a pick request and always answers with the current ceiling, whether the pick was accepted or refused.
     */
    public static boolean handle(ServerPlayer player, Pick request) {
        // The requested int is clamped by BlockDamageMode.of first, so 9 arrives as PERMANENT and
        // is then checked against the ceiling.
        boolean accepted = pick(player, request.technique(), BlockDamageMode.of(request.mode()));
        // Sent on refusal too, so the client can show the ceiling that caused it.
        sendCap(player);
        return accepted;
    }

    /** Pushes the world's ceiling to one player. */
    public static void sendCap(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new Cap(adminCap(player.level()).ordinal()));
    }

    /**
     * Sets the player's mode for a technique; refuses (returns false) an unregistered technique or anything above the
     * world's current ceiling.
     */
    public static boolean pick(ServerPlayer player, Identifier technique, BlockDamageMode mode) {
        if (player.level().registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE).getValue(technique) == null) {
            return false;
        }
        // Judged against the ceiling at pick time only; a later lower ceiling doesn't erase the
        // pick, and casts are clamped instead.
        if (mode.ordinal() > adminCap(player.level()).ordinal()) {
            return false;
        }
        // A fresh map is set rather than changing the attached one in place, so setData sees a new
        // value.
        Map<Identifier, Integer> picks = new HashMap<>(player.getData(PICKS));
        picks.put(technique, mode.ordinal());
        player.setData(PICKS, picks);
        return true;
    }

    /**
     * The player's choice for a technique. No pick → PERMANENT if the player enabled persistent damage, otherwise
     * TEMPORARY.
     */
    public static BlockDamageMode choice(ServerPlayer player, @Nullable Identifier technique) {
        // A null technique skips the stored picks and uses the fallback.
        Integer picked = technique == null ? null : player.getData(PICKS).get(technique);
        if (picked != null) return BlockDamageMode.of(picked);
        return PersistentDamage.setting(player) ? BlockDamageMode.PERMANENT : BlockDamageMode.TEMPORARY;
    }

    /** The same choice with the same fallback, capped by the given ceiling ordinal. */
    public static BlockDamageMode choice(Player player, Identifier technique, int cap) {
        Integer picked = player.getData(PICKS).get(technique);
        BlockDamageMode own = picked != null ? BlockDamageMode.of(picked)
                : player.getData(PersistentDamage.SETTING) ? BlockDamageMode.PERMANENT : BlockDamageMode.TEMPORARY;
        return own.min(BlockDamageMode.of(cap));
    }

    /**
     * The effective mode at cast time. Players get server ceiling ∩ admin cap ∩ their choice, dropped to NONE for a
     * technique gated by environment damage while their consent isn't active. Fake players get at most TEMPORARY;
     * other casters get the admin cap.
     */
    public static BlockDamageMode effective(ServerLevel level, @Nullable Entity caster,
                                            @Nullable Identifier technique) {
        BlockDamageMode cap = adminCap(level);
        // Fake players never exceed TEMPORARY.
        if (caster instanceof FakePlayer) {
            return cap.min(BlockDamageMode.TEMPORARY);
        }
        if (caster instanceof ServerPlayer sp) {
            // serverMax() is already part of cap; passing it again doesn't change the result.
            BlockDamageMode mode = BlockDamageMode.clamp(serverMax(), cap, choice(sp, technique));
            // Consent gating applies only here to real server players; other casters skip it.
            return EnvironmentDamage.governs(level, technique) && !EnvironmentDamage.active(sp)
                    ? BlockDamageMode.NONE : mode;
        }
        // Non-player casters, null included, get the full world ceiling.
        return cap;
    }
}
