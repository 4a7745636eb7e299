package com.syrobex.murimcraft;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Block job tests: places a block in the started server's level and right-clicks it through the game mode. */
public final class BlockUse {
    private BlockUse() {
    }

    /** Sets the block's state at pos in the player's level, as placing it does (block entity, onPlace). */
    public static ServerLevel place(ServerPlayer player, BlockPos pos, BlockState state) {
        ServerLevel level = player.level();
        // UPDATE_ALL notifies neighbours and sends the change to clients.
        level.setBlock(pos, state, Block.UPDATE_ALL);
        return level;
    }

    public static ServerLevel place(ServerPlayer player, BlockPos pos, Block block) {
        return place(player, pos, block.defaultBlockState());
    }

    /**
     * A right click on the top of the block with {@code held} in the main hand, through the server's game mode
     * (the RightClickBlock event, the block's use, the item's use on it). Returns what was printed meanwhile
     * (what the player was told).
     */
    public static String use(ServerPlayer player, BlockPos pos, ItemStack held) {
        player.setItemInHand(InteractionHand.MAIN_HAND, held);
        // The hit is at the block's centre on the top face, from outside the block.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // The result of the use is dropped; only what was printed is returned.
        return seen(() -> player.gameMode.useItemOn(player, player.level(), held, InteractionHand.MAIN_HAND, hit));
    }

    /** What was printed while the job ran. */
    public static String seen(Runnable job) {
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // Not teed: output is kept from the real console while the job runs; autoflush makes each
        // print reach the buffer.
        System.setOut(new PrintStream(seen, true, StandardCharsets.UTF_8));
        try {
            job.run();
        } finally {
            // Restored in finally, so a throwing job does not leave System.out captured.
            System.setOut(out);
        }
        return seen.toString(StandardCharsets.UTF_8);
    }

    /** The payloads sent to the player's client while the job ran. */
    public static List<CustomPacketPayload> payloads(ServerPlayer player, Runnable job) {
        List<CustomPacketPayload> out = new ArrayList<>();
        BiConsumer<ServerPlayer, CustomPacketPayload> client = ServerGamePacketListenerImpl.clientPayloadHandler;
        // Only payloads to this very player object are collected, and every payload still goes on
        // to the previous handler.
        ServerGamePacketListenerImpl.clientPayloadHandler = (p, payload) -> {
            if (p == player) out.add(payload);
            client.accept(p, payload);
        };
        try {
            job.run();
        } finally {
            // The previous handler is put back even if the job throws.
            ServerGamePacketListenerImpl.clientPayloadHandler = client;
        }
        return out;
    }

    /** How many items in the player's inventory pass the test. */
    public static int count(ServerPlayer player, Predicate<ItemStack> test) {
        int n = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            // Counts items, not stacks: two stacks of 16 give 32. Empty slots never reach the
            // test.
            if (!s.isEmpty() && test.test(s)) n += s.getCount();
        }
        return n;
    }
}
