/*
 * Answers a locate command for the cult seat's palace in the level the command runs in. applies
 * tells whether that level's generator can place a cult seat at all; locate does not repeat that
 * check. locate gets the seat's chunk from CultSeat using the generator state. It then replies
 * with the chunk's centre and horizontal distance in the vanilla chat format.
 */
package com.syrobex.murimcraft.village.palace;

import com.syrobex.murimcraft.village.CultSeat;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/** Locates the cult seat's palace, answering in vanilla's /locate format. */
public final class PalaceLocate {

    private PalaceLocate() {}

    /** True when any of this level's possible structure sets uses a cult seat placement. */
    public static boolean applies(ServerLevel level) {
        // A seat is recognised by the placement's runtime type, not by any set id.
        return level.getChunkSource().getGeneratorState().possibleStructureSets().stream()
            .anyMatch(s -> s.value().placement() instanceof CultSeat);
    }

    /** Answers with the middle of the cult seat's chunk and its distance from the source. */
    public static int locate(CommandSourceStack source, String printable) {
        // This uses the caller's own level rather than the overworld, so the teleport suggestion
        // names that dimension.
        ServerLevel level = source.getLevel();
        ChunkPos chunk = CultSeat.find(level.getChunkSource().getGeneratorState());
        // Middle coordinates are the chunk origin plus 8: chunk (2, -1) answers x=40, z=-8.
        int x = chunk.getMiddleBlockX(), z = chunk.getMiddleBlockZ();
        BlockPos origin = BlockPos.containing(source.getPosition());
        // This is horizontal and truncated: 30 and 40 blocks apart answers 50.
        int distance = (int) Math.hypot(x - origin.getX(), z - origin.getZ());
        MutableComponent coordinates = ComponentUtils.wrapInSquareBrackets(Component.translatable(
            "chat.coordinates", x, "~", z))
            .withStyle(style -> style
                .withColor(ChatFormatting.GREEN)
                .withClickEvent(new ClickEvent.SuggestCommand(
                    "/execute in " + level.dimension().identifier() + " run tp @s " + x + " ~ " + z))
                .withHoverEvent(new HoverEvent.ShowText(Component.translatable("chat.coordinates.tooltip"))));
        // Passing false keeps the reply out of the operator broadcast.
        source.sendSuccess(() -> Component.translatable("commands.locate.structure.success", printable, coordinates, distance), false);
        // The distance is returned as the command's result.
        return distance;
    }
}
