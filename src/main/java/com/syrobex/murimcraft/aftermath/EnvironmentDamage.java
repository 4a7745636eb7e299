package com.syrobex.murimcraft.aftermath;

import com.mojang.serialization.Codec;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.TechniqueRules;
import com.syrobex.murimcraft.net.OwnerOnlySync;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * The "Environment Damage" consent: OFF by default, and turning it ON requires the unlock realm from
 * {@link TechniqueRules}. Techniques it governs only damage terrain while it is active.
 */
public final class EnvironmentDamage {

    private EnvironmentDamage() {}

    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");

    /** The consent flag; kept across death. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> SETTING = TYPES.register(
            "environment_damage",
            () -> OwnerOnlySync.owned(
                    AttachmentType.builder(() -> false)
                            .serialize(Codec.BOOL.fieldOf("on"))
                            .copyOnDeath(),
                    ByteBufCodecs.BOOL));

    static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }

    /** Client → server consent request. */
    public record Set(boolean on) implements CustomPacketPayload {
        public static final Type<Set> TYPE = new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "environment_damage_set"));
        public static final StreamCodec<ByteBuf, Set> STREAM_CODEC = ByteBufCodecs.BOOL.map(Set::new, Set::on);

        @Override public Type<Set> type() { return TYPE; }
    }

    /**
     * Applies a consent request, tells the player the outcome and re-syncs the client state that depends on it.
     */
    public static boolean handle(ServerPlayer player, Set request) {
        // False only when turning on was refused; turning off always succeeds.
        boolean effective = set(player, request.on());
        // Refused (naming the realm needed), off, or on — and whether this world allows it.
        String key;
        if (!effective) {
            key = "murimcraft.environment.refused";
        } else if (!setting(player)) {
            key = "murimcraft.environment.off";
        } else if (MurimAftermath.allowed(player.level())) {
            key = "murimcraft.environment.on";
        } else {
            key = "murimcraft.environment.on_forbidden";
        }
        // Only the refused message takes an argument, the realm needed.
        player.sendSystemMessage(effective ? Component.translatable(key)
                : Component.translatable(key, realmName(player.level().registryAccess())), true);
        PersistentDamage.sendRule(player);
        BlockModes.sendCap(player);
        return effective;
    }

    /**
     * The unlock realm's display name, or L{level} when the progression has no realm at that index.
     */
    public static Component realmName(RegistryAccess access) {
        var prog = progression(access);
        int need = unlockRealm(access);
        // Falls back to "L" plus the index when no progression is loaded or its realm list is too
        // short; for example, need 4 with three realms shows L4.
        return prog != null && need < prog.realms().size()
                ? Component.translatable("realm.murimcraft." + prog.realms().get(need).id())
                : Component.literal("L" + need);
    }

    /** The raw consent flag; whether it is live also depends on the realm (see {@link #active}). */
    public static boolean setting(Player player) {
        return player.getData(SETTING);
    }

    /** Sets the consent: turning it ON is refused (→ false) until the unlock realm is reached. */
    public static boolean set(ServerPlayer player, boolean on) {
        if (on && !unlocked(player)) {
            return false;
        }
        player.setData(SETTING, on);
        return true;
    }

    /** Whether the player's realm has reached the unlock realm. */
    public static boolean unlocked(Player player) {
        return MurimAttachments.get(player).realm() >= unlockRealm(player.level().registryAccess());
    }

    /** Live only for real players who turned it on and reached the unlock realm. */
    public static boolean active(ServerPlayer player) {
        // Fake players never count as consenting, whatever their flag says.
        return !(player instanceof FakePlayer)
                && setting(player) && unlocked(player);
    }

    /** The same check from the client's synced values. */
    public static boolean activeClient(Player player) {
        // Unlike active, doesn't exclude fake players.
        return setting(player) && unlocked(player);
    }

    /**
     * The realm level the consent unlocks at; {@link TechniqueRules#DEFAULT} when no progression is available.
     */
    public static int unlockRealm(RegistryAccess access) {
        var prog = progression(access);
        return prog == null ? TechniqueRules.DEFAULT.environmentRealm() : prog.techniqueRules().environmentRealm();
    }

    /** The default progression, or null when its registry or entry is missing. */
    private static @Nullable Progression progression(RegistryAccess access) {
        return access.lookup(MurimRegistries.PROGRESSION)
                .map(r -> r.getValue(MurimRegistries.DEFAULT_PROGRESSION)).orElse(null);
    }

    /**
     * Whether the consent gates this technique: every registered technique except domains.
     */
    public static boolean governs(ServerLevel level, @Nullable Identifier technique) {
        if (technique == null) {
            return false;
        }
        var t = level.registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE).getValue(technique);
        // A technique not in the registry isn't governed, so it isn't blocked by missing consent.
        return t != null && t.base().archetype() != Technique.Archetype.DOMAIN;
    }
}
