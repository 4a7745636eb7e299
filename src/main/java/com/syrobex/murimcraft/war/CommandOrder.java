package com.syrobex.murimcraft.war;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A field command order for an army.
 *
 * @param action the order's action
 * @param army   the army the order is for
 * @param steps  encoded {@link CommandPlan} steps
 * @param index  which step the army is on
 */
public record CommandOrder(String action, String army, List<Integer> steps, int index)
        implements CustomPacketPayload {

    /** An order without plan steps. */
    public static CommandOrder of(String action, String army) {
        // Index 0 with no steps; decoding such an order yields no plan since decode refuses an
        // empty list.
        return new CommandOrder(action, army, List.of(), 0);
    }

    @Override
    public Type<CommandOrder> type() {
        return TYPE;
    }

    public static final Type<CommandOrder> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "war_command_order"));
    /**
     * Action and army strings are capped at 160 characters on the wire.
     */
    private static final StreamCodec<ByteBuf, String> TEXT =
            ByteBufCodecs.stringUtf8(160);
    private static final StreamCodec<ByteBuf, List<Integer>> STEPS =
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(CommandPlan.MAX_STEPS));
    public static final StreamCodec<ByteBuf, CommandOrder> STREAM_CODEC =
            StreamCodec.composite(
                    TEXT, CommandOrder::action,
                    TEXT, CommandOrder::army,
                    STEPS, CommandOrder::steps,
                    ByteBufCodecs.VAR_INT, CommandOrder::index,
                    CommandOrder::new);

    /** Copies the steps so the record holds an immutable list. */
    public CommandOrder {
        // Runs on decode too, so received payloads also hold immutable steps.
        steps = List.copyOf(steps);
    }
}
