/*
 * Keeps a fixed, ordered list of settings an operator can edit, each wrapping a game rule or a
 * server config value with a spec, a reader and a writer that all work on canonical strings.
 * Clients send a Request to get every current value back as a Snapshot. They send a Change to
 * update one setting. apply checks permission, finds the entry, normalizes the raw string against
 * its spec, reads the old value, writes the new one and logs the result. A fresh Snapshot carrying
 * that outcome is then returned. Players without gamemaster permission never receive a Snapshot.
 */
package com.syrobex.murimcraft.settings;

import com.syrobex.murimcraft.MurimGameRules;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.config.MurimServerConfig;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.gamerules.GameRule;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jspecify.annotations.Nullable;

/**
 * The settings an operator may change from the in-game control panel, in the
 * order the panel shows them. Values travel as canonical strings and are
 * checked against the bounds of the setting's own declaration.
 */
public final class AdminSettings {
    /** Version of the payloads below. */
    static final String PROTOCOL = "1";
    /**
     * Upper length for the id and value strings in Change and for every key and value in a
     * Snapshot; these codecs cannot encode or decode longer strings.
     */
    static final int MAX_STRING = 64;

    /**
     * Entries of one group need not sit next to each other in the list; for example, three WORLD
     * config entries follow the CULTIVATION ones.
     */
    public enum Group {
        WORLD, CULTIVATION, MONSTERS, QINGGONG, SETTLEMENTS
    }

    /** A setting: its id, panel group, spec, and how the server reads and writes it. */
    public record Entry(String id, Group group, Supplier<SettingSpec> spec,
                        Reader read, Writer write) {
    }

    @FunctionalInterface
    public interface Reader {
        /**
         * Returns the current server value already in its canonical string form.
         */
        String read(MinecraftServer server);
    }

    @FunctionalInterface
    public interface Writer {
        /**
         * Receives a value that apply has already normalized through the entry's spec.
         */
        void write(MinecraftServer server, String value);
    }

    /**
     * Null until entries() first runs, then holds the immutable list for the rest of the process.
     */
    private static @Nullable List<Entry> entries;

    private AdminSettings() {
    }

    /**
     * The list is built once and cached. Its order is both panel order and Snapshot order. A rule
     * and a config value may share a name, as SETTLEMENT_FIRE does here, because their ids differ
     * by the "rule." and "config." prefixes.
     */
    public static List<Entry> entries() {
        if (entries == null) {
            var list = new ArrayList<Entry>();
            list.add(rule(Group.WORLD, MurimGameRules.BLOCK_DESTRUCTION));
            list.add(config(Group.WORLD, MurimServerConfig.MAX_BLOCK_DAMAGE_MODE));
            list.add(config(Group.WORLD, MurimServerConfig.ALLOW_BLOCK_DESTRUCTION));
            list.add(config(Group.WORLD, MurimServerConfig.HERB_ROOT_FLEE_CHANCE));
            list.add(config(Group.WORLD, MurimServerConfig.HERB_DRYING_TICKS));
            list.add(config(Group.WORLD, MurimServerConfig.SPIRIT_FIELD_DAYS));
            list.add(rule(Group.WORLD, MurimGameRules.PERSISTENT_BLOCK_DAMAGE));
            list.add(rule(Group.WORLD, MurimGameRules.OFFLINE_SECT_DESTRUCTION));
            list.add(rule(Group.WORLD, MurimGameRules.WAR_TABLE_MIN_RANK));
            list.add(rule(Group.WORLD, MurimGameRules.SECT_MAP_VISIBILITY));
            list.add(rule(Group.WORLD, MurimGameRules.SPY_NETWORK_MIN_RANK));
            list.add(rule(Group.WORLD, MurimGameRules.SIGHTING_MINUTES));
            list.add(rule(Group.WORLD, MurimGameRules.WAR_COURIER_SECONDS));
            list.add(rule(Group.WORLD, MurimGameRules.MASTER_RESPAWN_SECONDS));
            list.add(rule(Group.WORLD, MurimGameRules.BATTLE_SIZE));
            list.add(rule(Group.WORLD, MurimGameRules.MASS_THRESHOLD));
            list.add(rule(Group.WORLD, MurimGameRules.MASS_PUPPETS));
            list.add(rule(Group.WORLD, MurimGameRules.CHALLENGE_WINDOW_HOURS));
            list.add(rule(Group.WORLD, MurimGameRules.KEEP_ARTIFACTS));
            list.add(rule(Group.WORLD, MurimGameRules.PLAYER_BOUNTIES));
            list.add(rule(Group.WORLD, MurimGameRules.SECT_FOUNDING));
            list.add(config(Group.CULTIVATION, MurimServerConfig.BREAKTHROUGH_DIFFICULTY));
            list.add(config(Group.CULTIVATION, MurimServerConfig.CLIMB_LENGTH_MULTIPLIER));
            list.add(config(Group.CULTIVATION, MurimServerConfig.BREAKTHROUGH_ANNOUNCE_REALM));
            list.add(config(Group.CULTIVATION, MurimServerConfig.CINEMATIC_INTERRUPT_GAP));
            list.add(config(Group.CULTIVATION, MurimServerConfig.ROBE_SET_QI_REGEN));
            list.add(rule(Group.CULTIVATION, MurimGameRules.REALM_HEALTH_PERCENT));
            list.add(rule(Group.CULTIVATION, MurimGameRules.REALM_HEALTH_FROM));
            list.add(rule(Group.CULTIVATION, MurimGameRules.CIRCULATION_REQUIRED));
            list.add(config(Group.WORLD, MurimServerConfig.ROBE_RECOGNITION));
            list.add(config(Group.WORLD, MurimServerConfig.TOKEN_FORGERY_FIND_CHANCE));
            list.add(config(Group.WORLD, MurimServerConfig.TOKEN_FORGERY_PENALTY));
            list.add(config(Group.MONSTERS, MurimServerConfig.MOB_CULTIVATION));
            list.add(config(Group.MONSTERS, MurimServerConfig.MOB_REALM_CAP));
            list.add(config(Group.QINGGONG, MurimServerConfig.FLIGHT_TOP_SPEED));
            list.add(config(Group.QINGGONG, MurimServerConfig.FLIGHT_PVP_ALLOWED));
            list.add(config(Group.SETTLEMENTS, MurimServerConfig.SETTLEMENT_EVENTS));
            list.add(config(Group.SETTLEMENTS, MurimServerConfig.SETTLEMENT_EVENT_MINUTES));
            list.add(rule(Group.SETTLEMENTS, MurimGameRules.SETTLEMENT_FIRE));
            list.add(config(Group.SETTLEMENTS, MurimServerConfig.SETTLEMENT_FIRE));
            entries = List.copyOf(list);
        }
        return entries;
    }

    public static Optional<Entry> byId(String id) {
        // Linear scan that returns the first entry whose id matches, or empty for an unknown id.
        return entries().stream().filter(e -> e.id().equals(id)).findFirst();
    }

    /** Only game masters may see or change the settings. */
    public static boolean isAdmin(ServerPlayer player) {
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    private static <T> Entry rule(Group group, DeferredHolder<GameRule<?>, GameRule<T>> rule) {
        // The id is "rule." plus the rule's registry path. The writer's getOrThrow throws if the
        // string does not deserialize for that rule.
        return new Entry("rule." + rule.getId().getPath(), group,
                () -> SettingSpec.of(rule.get()),
                server -> rule.get().serialize(
                        server.getGameRules().get(rule.get())),
                (server, value) -> server.getGameRules().set(
                        rule.get(), rule.get().deserialize(value).getOrThrow(), server));
    }

    private static Entry config(Group group, ModConfigSpec.ConfigValue<?> value) {
        // The id joins the config path with dots, so a path of ["world", "herbs"] becomes
        // "config.world.herbs". Until the server config is loaded, the reader reports the declared
        // default instead of the live value.
        return new Entry("config." + String.join(".", value.getPath()), group,
                () -> SettingSpec.of(value),
                server -> SettingSpec.of(value).canonical(
                        MurimServerConfig.SPEC.isLoaded() ? value.get() : value.getDefault()),
                (server, v) -> {
                    // The raw type lets set accept the Object produced by SettingSpec.typed, which
                    // a ConfigValue<?> would reject.
                    var raw = (ModConfigSpec.ConfigValue) value;
                    raw.set(SettingSpec.typed(value, v));
                    // Saving to disk happens only once the config is loaded; before that, set
                    // changes only the in-memory value.
                    if (MurimServerConfig.SPEC.isLoaded()) {
                        raw.save();
                    }
                });
    }

    /** All current values for the panel, or empty for a player who is not an admin. */
    public static Optional<Snapshot> snapshotFor(ServerPlayer player,
                                                 Outcome outcome, String id) {
        // Returning empty makes send do nothing, so a non-admin gets no reply at all.
        if (!isAdmin(player)) {
            return Optional.empty();
        }
        var server = player.level().getServer();
        // Insertion order follows entries(). The Snapshot codec also decodes into a LinkedHashMap,
        // so the client sees the same order.
        var values = new LinkedHashMap<String, String>();
        for (var entry : entries()) {
            values.put(entry.id(), entry.read().read(server));
        }
        // The outcome travels as its enum name, well inside the codec's 16-character limit.
        return Optional.of(new Snapshot(values, outcome.name(), id));
    }

    public enum Outcome {
        OK, DENIED, UNKNOWN, INVALID
    }

    /** Validate and apply one change, logging refusals and changes on the server. */
    public static Outcome apply(ServerPlayer player, String id, String raw) {
        // The profile name is used only in the log lines below.
        var who = player.getGameProfile().name();
        if (!isAdmin(player)) {
            Murimcraft.LOGGER.warn("MURIM_ADMIN refused: {} has no admin permission "
                    + "(tried {} = {})", who, id, raw);
            return Outcome.DENIED;
        }
        var entry = byId(id);
        if (entry.isEmpty()) {
            Murimcraft.LOGGER.warn("MURIM_ADMIN refused: {} sent unknown setting {}", who, id);
            return Outcome.UNKNOWN;
        }
        // An INT spec bounded 0 to 20 turns " 7 " into "7", while "25" or "abc" yields empty and
        // the change is refused as INVALID.
        var value = entry.get().spec().get().normalize(raw);
        if (value.isEmpty()) {
            Murimcraft.LOGGER.warn("MURIM_ADMIN refused: {} sent {} = {} (out of range)", who, id, raw);
            return Outcome.INVALID;
        }
        var server = player.level().getServer();
        // The old value is read before writing so the log can show both sides of the change.
        var before = entry.get().read().read(server);
        entry.get().write().write(server, value.get());
        Murimcraft.LOGGER.info("MURIM_ADMIN {} changed {} from {} to {}",
                who, id, before, value.get());
        return Outcome.OK;
    }

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterPayloadHandlersEvent event) -> {
            // Both sides register these payloads under the same PROTOCOL version string.
            var registrar = event.registrar(PROTOCOL);
            registrar.playToClient(Snapshot.TYPE, Snapshot.STREAM_CODEC);
            // A plain request is answered with outcome OK and an empty id, since no setting was
            // changed.
            registrar.playToServer(Request.TYPE, Request.STREAM_CODEC, (request, ctx) -> {
                if (ctx.player() instanceof ServerPlayer player) {
                    send(player, snapshotFor(player, Outcome.OK, ""));
                }
            });
            // apply runs first, and its outcome plus the changed id go into the reply. A refused
            // non-admin change is still logged, but no reply is sent.
            registrar.playToServer(Change.TYPE, Change.STREAM_CODEC, (change, ctx) -> {
                if (ctx.player() instanceof ServerPlayer player) {
                    send(player, snapshotFor(player,
                            apply(player, change.id(), change.value()), change.id()));
                }
            });
        });
    }

    private static void send(ServerPlayer player, Optional<Snapshot> snapshot) {
        // Sends nothing when the snapshot is empty.
        snapshot.ifPresent(s -> PacketDistributor.sendToPlayer(player, s));
    }

    /**
     * The map may carry at most 128 entries; the list above has 40.
     */
    public record Snapshot(Map<String, String> values, String outcome, String id)
            implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("murimcraft", "admin_settings_snapshot"));
        public static final StreamCodec<ByteBuf, Snapshot> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.map(LinkedHashMap::new,
                        ByteBufCodecs.stringUtf8(MAX_STRING),
                        ByteBufCodecs.stringUtf8(MAX_STRING), 128),
                Snapshot::values,
                ByteBufCodecs.stringUtf8(16), Snapshot::outcome,
                ByteBufCodecs.stringUtf8(MAX_STRING), Snapshot::id,
                Snapshot::new);

        @Override
        public Type<Snapshot> type() {
            return TYPE;
        }
    }

    /**
     * One change request: the setting id and the raw value as typed, both limited to MAX_STRING.
     */
    public record Change(String id, String value) implements CustomPacketPayload {
        public static final Type<Change> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("murimcraft", "admin_settings_change"));
        public static final StreamCodec<ByteBuf, Change> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(MAX_STRING), Change::id,
                ByteBufCodecs.stringUtf8(MAX_STRING), Change::value,
                Change::new);

        @Override
        public Type<Change> type() {
            return TYPE;
        }
    }

    public record Request() implements CustomPacketPayload {
        public static final Request INSTANCE = new Request();
        public static final Type<Request> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("murimcraft", "admin_settings_request"));
        /**
         * The unit codec writes no bytes and always decodes to the shared INSTANCE.
         */
        public static final StreamCodec<ByteBuf, Request> STREAM_CODEC =
                StreamCodec.unit(INSTANCE);

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }
}
