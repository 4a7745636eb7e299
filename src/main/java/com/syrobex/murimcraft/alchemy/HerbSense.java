package com.syrobex.murimcraft.alchemy;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Server side of herb sensing: a herbalist of tier 2 or more asks ({@link Request}) and is told
 * the wild herbs around them ({@link Positions}). The client half is
 * {@code client.herb.HerbSenseClient}.
 */
public final class HerbSense {

    /** Tier the sense needs. */
    public static final int TIER = 2;
    /** Blocks searched sideways and up or down. */
    static final int REACH = 48;
    /**
     * Vertical reach: dy runs from -16 to 16, 33 blocks per column.
     */
    static final int DEPTH = 16;
    /** Herbs reported at most. */
    static final int MAX = 64;

    private HerbSense() {}

    /** One sensed herb: where it stands and its bracket. */
    public record Sensed(BlockPos blockPos, int bracket) {
        /**
         * A position, then the bracket as a VarInt.
         */
        static final StreamCodec<ByteBuf, Sensed> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Sensed::blockPos,
                ByteBufCodecs.VAR_INT, Sensed::bracket,
                Sensed::new);
    }

    /** The answer: the herbs around the asker. */
    public record Positions(List<Sensed> herbs) implements CustomPacketPayload {
        public static final Type<Positions> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("murimcraft", "herb_sense"));
        /**
         * The list codec caps the list at MAX entries; a longer list fails to encode, which is why
         * sense trims to MAX.
         */
        public static final StreamCodec<ByteBuf, Positions> STREAM_CODEC =
                Sensed.STREAM_CODEC.apply(ByteBufCodecs.list(MAX)).map(Positions::new, Positions::herbs);

        @Override
        public Type<Positions> type() {
            return TYPE;
        }
    }

    /** The ask; carries no data. */
    public record Request() implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("murimcraft", "herb_sense_request"));
        /**
         * Writes no bytes; every decode gives this one instance.
         */
        public static final StreamCodec<ByteBuf, Request> STREAM_CODEC = StreamCodec.unit(new Request());

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    public static void register(IEventBus modBus) {
        // Both sides must register the same version string; change it whenever a payload layout
        // changes.
        modBus.addListener(RegisterPayloadHandlersEvent.class, event -> event.registrar("1")
                .playToClient(Positions.TYPE, Positions.STREAM_CODEC)
                .playToServer(Request.TYPE, Request.STREAM_CODEC, (payload, context) -> {
                    // Only a server player is answered; any other sender is ignored.
                    if (context.player() instanceof ServerPlayer sp) answer(sp);
                }));
    }

    /** Answers a herbalist who may sense; others are ignored. */
    static void answer(ServerPlayer p) {
        // Below TIER the request is dropped and the client gets no reply at all.
        if (HerbalistAttachments.mastery(p).tier() < TIER) return;
        PacketDistributor.sendToPlayer(p, new Positions(sense(p.level(), p.blockPosition())));
    }

    /** The wild herbs around {@code at}, nearest first, at most {@link #MAX}. */
    public static List<Sensed> sense(ServerLevel level, BlockPos at) {
        List<Sensed> out = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // A 97 by 97 square cut to a disc of radius 48: about 7,200 columns of 33 blocks, some
        // 240,000 reads per request.
        for (int dx = -REACH; dx <= REACH; dx++)
            for (int dz = -REACH; dz <= REACH; dz++) {
                // The disc is horizontal only; with dy the search is a cylinder, not a sphere.
                if (dx * dx + dz * dz > REACH * REACH) continue;
                int x = at.getX() + dx, z = at.getZ() + dz;
                // Unloaded columns are not looked into.
                if (!level.isLoaded(pos.set(x, at.getY(), z))) continue;
                for (int dy = -DEPTH; dy <= DEPTH; dy++) {
                    BlockState state = level.getBlockState(pos.set(x, at.getY() + dy, z));
                    if (state.getBlock() instanceof WildHerbBlock)
                        out.add(new Sensed(pos.immutable(), state.getValue(WildHerbBlock.BRACKET)));
                }
            }
        // Squared 3D distance; the sort is stable, so ties keep scan order.
        out.sort(java.util.Comparator.comparingDouble(s -> s.blockPos().distSqr(at)));
        // The farthest herbs beyond MAX are dropped. The trimmed list is an unmodifiable copy; a
        // short list comes back as is.
        return out.size() > MAX ? List.copyOf(out.subList(0, MAX)) : out;
    }
}
