package com.syrobex.murimcraft.aftermath;

import com.mojang.serialization.Codec;
import com.syrobex.murimcraft.data.Aftermath;
import com.syrobex.murimcraft.net.OwnerOnlySync;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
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
 * Persistent damage: a per-player opt-in to permanent world changes, capped by the level's admin
 * ceiling from {@link BlockModes}. Either one saying no keeps the changes non-permanent.
 */
public final class PersistentDamage {

    private PersistentDamage() {}

    /** Restore delay, in seconds. */
    public static final int RESTORE_SECONDS = 90;

    /** Rule code: permanent damage is allowed. */
    public static final int OK = 0;

    /** Rule code: the level allows no block damage. */
    public static final int NO_BLOCK_DAMAGE = 1;

    /** Rule code: block damage is allowed, but not permanently. */
    public static final int NO_PERMANENT = 2;

    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /** The per-player switch, synced to its owner only and kept on death. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> SETTING =
            TYPES.register("persistent_damage", () -> OwnerOnlySync.owned(
                    AttachmentType.<Boolean>builder(() -> false).serialize(Codec.BOOL.fieldOf("on")).copyOnDeath(),
                    ByteBufCodecs.BOOL));

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        EnvironmentDamage.register(modBus);
        // Payload protocol version "1". Changing either record's codec needs a new version so that
        // mismatched sides are rejected.
        modBus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar("1")
                .playToClient(Rule.TYPE, Rule.STREAM_CODEC)
                .playToServer(Set.TYPE, Set.STREAM_CODEC, (request, ctx) -> {
                    // Requests without a ServerPlayer context are ignored.
                    if (ctx.player() instanceof ServerPlayer sp) handle(sp, request);
                })
                .playToServer(EnvironmentDamage.Set.TYPE, EnvironmentDamage.Set.STREAM_CODEC, (request, ctx) -> {
                    if (ctx.player() instanceof ServerPlayer sp) EnvironmentDamage.handle(sp, request);
                }));
    }

    public static boolean handle(ServerPlayer player, Set request) {
        boolean ok = set(player, request.on());
        // The rule is sent back whether or not the set succeeded, so a refused client learns why
        // and can resync its view.
        sendRule(player);
        return ok;
    }

    public static boolean setting(ServerPlayer player) {
        return player.getData(SETTING);
    }

    /** Sets the switch. Switching on is refused (returns false) unless the level's rule is OK. */
    public static boolean set(ServerPlayer player, boolean on) {
        // Only switching on is checked against the rule. Switching off always succeeds, so a
        // player can drop the setting even when the level forbids permanence.
        if (on && rule(player.level()) != OK) return false;
        player.setData(SETTING, on);
        return true;
    }

    /** The rule code for a level, from its admin cap. */
    public static int rule(ServerLevel level) {
        return switch (BlockModes.adminCap(level)) {
            case NONE -> NO_BLOCK_DAMAGE;
            case TEMPORARY -> NO_PERMANENT;
            case PERMANENT -> OK;
        };
    }

    /** Fake players are never permanent; others are when their switch is on and the rule is OK. */
    public static boolean isPermanent(ServerPlayer player) {
        // A stored true is kept when the rule later tightens, so the rule is checked again here on
        // every use rather than trusted from the setting.
        return !(player instanceof FakePlayer) && setting(player) && rule(player.level()) == OK;
    }

    /**
     * The aftermath mode to use, from {@link BlockModes#effective}: NONE gives DECAL, TEMPORARY
     * turns any non-decal mode into RESTORE, PERMANENT keeps the given mode.
     */
    static Aftermath.Mode resolve(ServerLevel level, Aftermath.Mode data,
                                 @Nullable Entity caster, @Nullable Identifier technique) {
        // The effective mode, which depends on caster and technique, is used here, while the
        // player switch uses only the level's admin cap in rule.
        return switch (BlockModes.effective(level, caster, technique)) {
            case NONE -> Aftermath.Mode.DECAL;
            // DECAL stays DECAL under TEMPORARY, and every other mode becomes RESTORE so that
            // changes are undone.
            case TEMPORARY -> data == Aftermath.Mode.DECAL ? data : Aftermath.Mode.RESTORE;
            case PERMANENT -> data;
        };
    }

    /** Sends the player the rule for their level. */
    public static void sendRule(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new Rule(rule(player.level())));
    }

    /** Client to server: set the switch. */
    public record Set(boolean on) implements CustomPacketPayload {
        public static final Type<Set> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "persistent_damage_set"));
        public static final StreamCodec<ByteBuf, Set> STREAM_CODEC =
                ByteBufCodecs.BOOL.map(Set::new, Set::on);
        @Override
        public Type<Set> type() { return TYPE; }
    }

    /** Server to client: the rule code for the level the player is in. */
    public record Rule(int rule) implements CustomPacketPayload {
        public static final Type<Rule> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "persistent_damage_rule"));
        public static final StreamCodec<ByteBuf, Rule> STREAM_CODEC =
                ByteBufCodecs.VAR_INT.map(Rule::new, Rule::rule);
        @Override
        public Type<Rule> type() { return TYPE; }
    }
}
