package com.syrobex.murimcraft.gametest;

import com.mojang.authlib.GameProfile;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.war.WarBlocks;
import com.syrobex.murimcraft.war.WarMapTableBlock;
import com.syrobex.murimcraft.war.WarTableAccess;
import com.syrobex.murimcraft.war.WarTableSession;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.level.GameType;

/** Forms the war map table in a test chamber and brings players to it. */
final class TableFixture {
    private TableFixture() {}

    /** Default relative position of the table anchor. */
    static final BlockPos REL = new BlockPos(1, 20, 1);

    /** The table formed in the chamber at the default position. */
    static BlockPos form(GameTestHelper h) {
        return form(h, REL);
    }

    static BlockPos form(GameTestHelper h, BlockPos rel) {
        BlockPos anchor = h.absolutePos(rel);
        WarMapTableBlock.form(h.getLevel(), anchor, Direction.SOUTH, null);
        h.assertTrue(h.getLevel().getBlockState(anchor).is(WarBlocks.TABLE.get()), "the war map table stands");
        return anchor;
    }

    /** The player stands on top of the anchor. */
    static void stand(ServerPlayer player, BlockPos anchor) {
        // The half-block offsets centre the player on the anchor block, and the extra 1 in y puts
        // the feet on its top face.
        player.snapTo(anchor.getX() + 0.5, anchor.getY() + 1, anchor.getZ() + 0.5, 0f, 0f);
    }

    /** Far from the table. */
    static void walkAway(ServerPlayer player, BlockPos anchor) {
        // The offset of 24 blocks in x and in y puts the player well beyond any reach of the
        // table, so a bound session can be tested for leaving range.
        player.snapTo(anchor.getX() + 0.5 + 24, anchor.getY() + 24, anchor.getZ() + 0.5, 0f, 0f);
    }

    /** Formed and bound: seated directly, or after walking to the table. */
    static BlockPos seat(GameTestHelper h, ServerPlayer player) {
        return seat(h, player, REL);
    }

    /** Seat on a table formed at the given relative position. */
    static BlockPos seat(GameTestHelper h, ServerPlayer player, BlockPos rel) {
        BlockPos anchor = form(h, rel);
        // A fixture that binds only when the player is close, so the first attempt may fail; the
        // player is then stood on the anchor and the second bind must succeed.
        if (!WarTableSession.bind(player, anchor)) {
            stand(player, anchor);
            h.assertTrue(WarTableSession.bind(player, anchor), "the player is bound to the table");
        }
        return anchor;
    }

    /** A member of the Divine Cult with 800 merit. */
    static ServerPlayer elder(ServerPlayer player) {
        MurimAttachments.update(player, c -> c.withSect(Optional.of(DivineCult.SECT)));
        CultMerit.set(player, 800);
        return player;
    }

    /** An opped mock player seated at the table. */
    static ServerPlayer seated(GameTestHelper h) {
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        // Opping at game master level makes WarTableAccess.admin hold, which the next line asserts
        // before seating.
        player.level().getServer().getPlayerList().op(new NameAndId(player.getGameProfile()),
                Optional.of(LevelBasedPermissionSet.GAMEMASTER), Optional.empty());
        h.assertTrue(WarTableAccess.admin(player), "the clerk is a game master");
        seat(h, player);
        return player;
    }

    /**
     * An opped player placed through the server's real placement path on an embedded connection, whose game mode is
     * whatever {@code mode[0]} holds at the time it is asked.
     */
    static ServerPlayer opIn(GameTestHelper h, GameType[] mode) {
        var cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "test-op-player"), false);
        MinecraftServer server = h.getLevel().getServer();
        // The anonymous subclass reads mode[0] on every call, so a test can change the game mode
        // after placement by writing into the array.
        ServerPlayer player = new ServerPlayer(server, h.getLevel(), cookie.gameProfile(), cookie.clientInformation()) {
            @Override
            public GameType gameMode() {
                return mode[0];
            }
        };
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Wrapping the connection in an embedded channel gives it a live Netty channel, so placing
        // the player can send packets without a real socket.
        new EmbeddedChannel(connection);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        server.getPlayerList().op(new NameAndId(player.getGameProfile()),
                Optional.of(LevelBasedPermissionSet.GAMEMASTER), Optional.empty());
        return player;
    }

    /** Removes every part of the table. */
    static void breakTable(GameTestHelper h, BlockPos anchor) {
        // A 4 by 8 grid of part positions covers the whole table as laid out facing south, the
        // same facing form uses; with another facing the positions would not match.
        for (int x = 0; x < 4; x++) {
            for (int z = 0; z < 8; z++) {
                h.getLevel().removeBlock(WarMapTableBlock.partPos(anchor, Direction.SOUTH, x, z), false);
            }
        }
        h.assertTrue(!h.getLevel().getBlockState(anchor).is(WarBlocks.TABLE.get()), "the table is gone");
    }
}
