/*
 * Serves the field-orders screen on the server: a client sends a Request, and the server answers
 * with a Posts snapshot of every chain post that player holds. A non-empty order id is applied
 * first through order(), which checks it, finds the unit by its net id and hands off to either the
 * chain's local order or rally(). The resulting note is sent to the player as a chat message and
 * also put in the answer. The posts list is built after any change, so it shows the new state. The
 * static test hooks reach into a unit's MassBattle state, and holdForTest records the posts it
 * hands out in HELD.
 */
package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.war.mass.Chain;
import com.syrobex.murimcraft.war.mass.LocalOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Field orders: a player reads the chain posts he holds in mass battles and gives them local
 * orders or rallies them.
 */
public final class FieldOrders {
    private FieldOrders() {}

    /** The order id that rallies a post instead of giving it a local order. */
    public static final String RALLY = "rally";

    /** One post in one band of one army as its bearer sees it. */
    public record Row(int unit, int post, String army, Component title, Component label,
                      String order, Component by, boolean fallen,
                      /** The shape the unit stands in. */
                      int shape) {
            /**
             * Leaves shape at 0; rowForCapture builds its rows through this form.
             */
            public Row(int unit, int post, String army, Component title, Component label,
                    String order, Component by, boolean fallen) {
            this(unit, post, army, title, label, order, by, fallen, 0);
        }
        /** The local orders this post's type may be given. */
        public List<LocalOrder> orders() {
            // The allowed orders depend only on the post id, which Chain.typeOf maps to a post
            // type.
            return LocalOrder.forType(Chain.typeOf(post));
        }

        /** Whether the order takes the shape the unit stands in. */
        public boolean takes(LocalOrder order) {
            return order.takes(shape);
        }

        /**
         * Fields are written in a fixed order with strings capped at 64 and 32 chars, and decode
         * must read them back in the same order. The 32-char order limit matches the Request
         * codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Row> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public Row decode(RegistryFriendlyByteBuf b) {
                // Java evaluates constructor arguments left to right, so these reads happen in the
                // same order as the writes in encode.
                return new Row(b.readVarInt(), b.readVarInt(), b.readUtf(64),
                        ComponentSerialization.STREAM_CODEC.decode(b),
                        ComponentSerialization.STREAM_CODEC.decode(b),
                        b.readUtf(32), ComponentSerialization.STREAM_CODEC.decode(b), b.readBoolean(),
                        b.readVarInt());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf b, Row r) {
                b.writeVarInt(r.unit);
                b.writeVarInt(r.post);
                b.writeUtf(r.army, 64);
                ComponentSerialization.STREAM_CODEC.encode(b, r.title);
                ComponentSerialization.STREAM_CODEC.encode(b, r.label);
                b.writeUtf(r.order, 32);
                ComponentSerialization.STREAM_CODEC.encode(b, r.by);
                b.writeBoolean(r.fallen);
                b.writeVarInt(r.shape);
            }
        };
    }

    /** The posts a player holds, with the note on the order he last gave and whether it was refused. */
    public record Posts(List<Row> rows, Component note, boolean refused) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Posts> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("murimcraft", "field_posts"));

        /**
         * The list codec accepts at most 64 rows, which is why rows() stops at 64.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Posts> STREAM_CODEC = StreamCodec.composite(
                Row.STREAM_CODEC.apply(net.minecraft.network.codec.ByteBufCodecs.list(64)), Posts::rows,
                ComponentSerialization.STREAM_CODEC, Posts::note,
                net.minecraft.network.codec.ByteBufCodecs.BOOL, Posts::refused, Posts::new);

        @Override
        public CustomPacketPayload.Type<Posts> type() {
            return TYPE;
        }
    }

    /** The ask, and the answer is the posts as they stand. */
    public record Request(int unit, int post, String order) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("murimcraft", "field_order"));

        /**
         * Order ids longer than 32 chars do not fit this codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> STREAM_CODEC = StreamCodec.composite(
                net.minecraft.network.codec.ByteBufCodecs.VAR_INT, Request::unit,
                net.minecraft.network.codec.ByteBufCodecs.VAR_INT, Request::post,
                net.minecraft.network.codec.ByteBufCodecs.stringUtf8(32), Request::order, Request::new);

        /** An empty order asks only for the list and orders nothing. */
        public static Request list() {
            // Unit and post are ignored here: answer() skips ordering when the order is empty and
            // only builds the list.
            return new Request(0, 0, "");
        }

        @Override
        public CustomPacketPayload.Type<Request> type() {
            return TYPE;
        }
    }

    /**
     * Registers protocol version "1", with Posts going to clients and Request going to the server.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterPayloadHandlersEvent e) -> {
            e.registrar("1")
                    .playToClient(Posts.TYPE, Posts.STREAM_CODEC)
                    .playToServer(Request.TYPE, Request.STREAM_CODEC, (req, ctx) -> {
                        Player player = ctx.player();
                        // Only a server player gets an answer, because answer() needs the server's
                        // campaign state.
                        if (player instanceof ServerPlayer sp) {
                            PacketDistributor.sendToPlayer(sp, answer(sp, req));
                        }
                    });
        });
    }

    /** What he holds, and the note on the order he gave, if he gave one. */
    public static Posts answer(ServerPlayer player, Request req) {
        // When no order was asked, the note stays empty and refused stays false.
        Component note = Component.empty();
        boolean refused = false;
        if (!req.order().isEmpty()) {
            // A one-slot array lets order() return a message alongside its success flag.
            Component[] out = new Component[1];
            refused = !order(player, req.unit(), req.post(), req.order(), out);
            note = out[0];
            player.sendSystemMessage(note);
        }
        // Rows are read after the order is applied, so the list shows its effect.
        return new Posts(rows(player), note, refused);
    }

    /** Every post this player holds in the present mass units, at most 64 rows. */
    public static List<Row> rows(ServerPlayer player) {
        List<Row> out = new ArrayList<>();
        MinecraftServer server = player.level().getServer();
        for (WarCampaign.Unit u : WarLedger.get(server).campaign().units()) {
            // Only present, non-commander mass units whose MUnit has finished init are searched.
            if (u.mass && u.present && !u.commander && u.massUnit instanceof MassBattle.MUnit mu
                    && mu.init) {
                Chain chain = mu.field.chain;
                List<Chain.Post> mine = new ArrayList<>();
                for (Chain.Post p : chain.posts()) {
                    // The UUID is the receiver of equals, so a post with no holder (null player)
                    // is skipped.
                    if (player.getUUID().equals(p.player)) {
                        mine.add(p);
                    }
                }
                // Sorting by post id keeps the row order stable between answers.
                mine.sort((a, b) -> Integer.compare((a.id), (b.id)));
                for (Chain.Post p : mine) {
                    // At 64 rows the method returns at once, dropping later posts and units so the
                    // list fits the codec limit.
                    if (out.size() >= 64) {
                        return out;
                    }
                    // Standing units are shown as "#" plus their realm army; others are shown by
                    // sect.
                    String army = u.standing() ? "#" + u.realmArmy : u.sect;
                    // The row shows the chain's effective order for the post, which may come from
                    // above rather than from this player.
                    out.add(new Row(mu.net, p.id, army, MassOfficers.title(p.id),
                            MassOfficers.label(p.id), chain.effective(p.id).id(),
                            by(chain, p.id), p.leaderless(), MassBattle.shape(u)));
                }
            }
        }
        return out;
    }

    /** Whose order it is. */
    private static Component by(Chain chain, int post) {
        // A standing order's issuer comes first. Next, a level-2 post that may adapt and has
        // adapted away from FOLLOW is shown as its own order. Anything else is credited to the
        // chain above.
        Chain.Standing s = chain.standingFor(post);
        if (s != null) {
            return Component.translatable("murimcraft.war.field.by", s.issuer());
        }
        if (Chain.level(post) == 2 && chain.mayAdapt(post)
                && chain.adapted(post) != LocalOrder.FOLLOW) {
            return Component.translatable("murimcraft.war.field.by_own");
        }
        return Component.translatable("murimcraft.war.field.by_above");
    }

    /** Gives one of his posts an order, or rallies it. Returns whether it was given. */
    static boolean order(ServerPlayer player, int net, int post, String id, Component[] out) {
        // Checks run in this order: known id, fitting type, then the unit, then ownership, then
        // fallen. Each failure fills out[0] and returns false.
        boolean rally = RALLY.equals(id);
        LocalOrder order = LocalOrder.byId(id);
        // The rally id passes this check even when byId finds no LocalOrder for it.
        if (order == null && !rally) {
            out[0] = Component.translatable("murimcraft.war.field.unknown", id);
            return false;
        }
        // Only real orders are checked against the post's type; a rally skips this check.
        if (order != null && !order.fits(Chain.typeOf(post))) {
            out[0] = Component.translatable("murimcraft.war.field.not_kind",
                    MassOfficers.label(post), Component.translatable("murimcraft.war.local." + order.id()));
            return false;
        }
        MinecraftServer server = player.level().getServer();
        for (WarCampaign.Unit u : WarLedger.get(server).campaign().units()) {
            // Units are matched by their net id, the same value sent as Row.unit.
            if (!u.mass || !u.present || u.commander || !(u.massUnit instanceof MassBattle.MUnit mu)
                    || mu.net != net) {
                continue;
            }
            Chain.Post p = mu.field.chain.find(post);
            // The post must exist and be held by this player; otherwise the loop breaks below.
            if (p != null && player.getUUID().equals(p.player)) {
                // A leaderless post or a dead player cannot give orders.
                if (p.leaderless() || !player.isAlive()) {
                    out[0] = Component.translatable("murimcraft.war.field.fallen", MassOfficers.label(post));
                    return false;
                }
                int minute = (int) WarTicker.minuteIndex(server);
                if (rally) {
                    return rally(player, u, mu, post, minute, out);
                }
                // The chain may refuse the order; its answer names who countermanded it. The
                // player's profile name is stored as the issuer.
                Chain.Answer result = mu.field.chain.order(post, order, minute,
                        player.getGameProfile().name());
                if (!result.given()) {
                    out[0] = Component.translatable("murimcraft.war.field.countermanded",
                            MassOfficers.label(post), result.by());
                    return false;
                }
                // The officers are refreshed only after an order is accepted.
                MassOfficers.refresh(u, mu);
                out[0] = Component.translatable("murimcraft.war.field.given", MassOfficers.label(post),
                        Component.translatable("murimcraft.war.local." + order.id()));
                return true;
            }
            // Only the first unit whose net matches is checked; if the post is not his there, the
            // search ends.
            break;
        }
        // Also reached when no unit has this net id.
        out[0] = Component.translatable("murimcraft.war.field.not_yours");
        return false;
    }

    private static boolean rally(ServerPlayer player, WarCampaign.Unit u, MassBattle.MUnit mu,
                                 int post, int minute, Component[] out) {
        // Level-3 posts cannot rally.
        if (Chain.level(post) == 3) {
            out[0] = Component.translatable("murimcraft.war.field.rally.officers");
            return false;
        }
        Chain.Rally rallied = mu.field.chain.rally(post, minute, player.getGameProfile().name(),
                player.level().getGameTime());
        if (!rallied.given()) {
            // A positive wait is shown in whole seconds, rounded up: 21 ticks gives (21+19)/20 = 2
            // and 20 ticks gives 1.
            if (rallied.waitTicks() > 0) {
                out[0] = Component.translatable("murimcraft.war.field.rally.wait",
                        MassOfficers.label(post), (rallied.waitTicks() + 19) / 20);
            } else {
                out[0] = Component.translatable("murimcraft.war.field.countermanded",
                        MassOfficers.label(post), rallied.by());
            }
            return false;
        }
        // A rally adds 3 morale up to 100 but never lowers morale: 99 becomes 100, while 120 stays
        // 120 because max keeps the old value.
        u.morale = Math.max(u.morale, Math.min(100, u.morale + 3));
        MassOfficers.refresh(u, mu);
        // The message names how many were raised when the count is above zero, and otherwise just
        // confirms the rally.
        out[0] = rallied.raised() > 0
                ? Component.translatable("murimcraft.war.field.rally.raised", MassOfficers.label(post),
                rallied.raised())
                : Component.translatable("murimcraft.war.field.rally.given", MassOfficers.label(post));
        return true;
    }

    /** Posts handed to players by the test hooks, per unit. */
    static final Map<WarCampaign.Unit, Map<Integer, UUID>> HELD = new WeakHashMap<>();

    /**
     * Builds a row credited to the named issuer, marked not fallen and using shape 0.
     */
    public static Row rowForCapture(int unit, int post, String army, LocalOrder order, String issuer) {
        return new Row(unit, post, army, MassOfficers.title(post), MassOfficers.label(post),
                order.id(), Component.translatable("murimcraft.war.field.by", issuer), false);
    }

    public static Chain chainForTest(WarCampaign.Unit u) {
        // Gives null when the unit has no MassBattle state.
        return u.massUnit instanceof MassBattle.MUnit mu ? mu.field.chain : null;
    }

    public static int netForTest(WarCampaign.Unit u) {
        // Gives -1 when the unit has no MassBattle state.
        return u.massUnit instanceof MassBattle.MUnit mu ? mu.net : -1;
    }

    /**
     * Sets the post's holder on the live chain and records it in HELD. Does nothing for units
     * without an MUnit.
     */
    public static void holdForTest(WarCampaign.Unit u, int post, UUID player) {
        if (u.massUnit instanceof MassBattle.MUnit mu) {
            // The chain is synced to the unit's current count before the post is looked up.
            mu.field.chain.sync(mu.count);
            mu.field.chain.post(post).player = player;
            HELD.computeIfAbsent(u, k -> new HashMap<>()).put(post, player);
        }
    }

    public static void fallForTest(ServerLevel level, WarCampaign.Unit u, int post) {
        if (u.massUnit instanceof MassBattle.MUnit mu) {
            // The fall is stamped with the level's current game time.
            MassOfficers.fall(level, u, mu, mu.field, post, level.getGameTime());
        }
    }

    public static Chain.Shares sharesForTest(WarCampaign.Unit u) {
        return u.massUnit instanceof MassBattle.MUnit mu ? mu.field.shares : Chain.Shares.NONE;
    }

    public static int officerBodiesForTest(WarCampaign.Unit u) {
        return u.massUnit instanceof MassBattle.MUnit mu ? mu.field.bodies.size() : 0;
    }

    public static java.util.List<net.minecraft.world.entity.Mob> officersForTest(WarCampaign.Unit u) {
        // Returns a copy, so callers cannot change the live bodies map through it.
        return u.massUnit instanceof MassBattle.MUnit mu
                ? java.util.List.copyOf(mu.field.bodies.values()) : java.util.List.of();
    }

    public static java.util.Map<Integer, net.minecraft.world.entity.Mob> officerPostsForTest(WarCampaign.Unit u) {
        return u.massUnit instanceof MassBattle.MUnit mu ? java.util.Map.copyOf(mu.field.bodies) : java.util.Map.of();
    }

    public static int bitsForTest(WarCampaign.Unit u, int type, int j) {
        return u.massUnit instanceof MassBattle.MUnit mu ? MassOfficers.bits(mu, type, j) : 0;
    }

    public static void resetForTest() {
        // Only HELD is cleared; chains keep any holders set by holdForTest.
        HELD.clear();
    }
}
