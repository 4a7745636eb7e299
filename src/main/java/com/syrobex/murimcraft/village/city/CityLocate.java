/*
 * Backs two locate commands for city sites and always searches the overworld. alliance asks
 * CitySites for one site derived from the random state and seed. locate asks for every site and
 * picks the one horizontally closest to the caller, failing with a message when there are none.
 * Both pass the chosen site to answer, which builds the clickable chat reply and returns the
 * distance as the command result.
 */
package com.syrobex.murimcraft.village.city;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;

/** Locates city sites in the overworld: the alliance site, or the nearest site to the source. */
public final class CityLocate {

    private CityLocate() {}

    /** The alliance city site. */
    public static int alliance(CommandSourceStack source, String printable) {
        // The overworld is used even when the command runs elsewhere, yet distance is still taken
        // from the caller's raw coordinates.
        ServerLevel level = source.getServer().overworld();
        CitySites.Site s = CitySites.alliance(level.getChunkSource().randomState(), level.getSeed());
        return answer(source, printable, level, s);
    }

    /** The city site nearest to the source. */
    public static int locate(CommandSourceStack source, String printable) {
        ServerLevel level = source.getServer().overworld();
        ServerChunkCache cache = level.getChunkSource();
        List<CitySites.Site> sites = CitySites.of(cache.getGenerator().getBiomeSource(), cache.randomState(), level.getSeed());
        // The position is floored to a block, so a caller at x=10.7 counts as x=10.
        BlockPos origin = BlockPos.containing(source.getPosition());
        // Only X and Z matter; height is ignored.
        Optional<CitySites.Site> best = sites.stream().min(Comparator.comparingDouble(
            s -> Math.hypot(s.centreX() - origin.getX(), s.centreZ() - origin.getZ())));
        if (best.isEmpty()) {
            source.sendFailure(Component.literal("This world has no Cult city site (no suitable terrain within the capital ring)."));
            // Zero is the command's failure result.
            return 0;
        }
        return answer(source, printable, level, best.get());
    }

    private static int answer(CommandSourceStack source, String printable, ServerLevel level, CitySites.Site s) {
        // Same shape as vanilla's own /locate answer.
        BlockPos origin = BlockPos.containing(source.getPosition());
        // The distance is truncated. A site 3 east and 4 south gives 5, but 1 and 1 gives 1.41,
        // reported as 1.
        int distance = (int) Math.hypot(s.centreX() - origin.getX(), s.centreZ() - origin.getZ());
        // Clicking suggests a teleport into the overworld that keeps the caller's own Y through
        // the tilde.
        MutableComponent coordinates = ComponentUtils.wrapInSquareBrackets(Component.translatable(
            "chat.coordinates", s.centreX(), "~", s.centreZ()))
            .withStyle(style -> style
                .withColor(ChatFormatting.GREEN)
                .withClickEvent(new ClickEvent.SuggestCommand(
                    "/execute in " + level.dimension().identifier() + " run tp @s " + s.centreX() + " ~ " + s.centreZ()))
                .withHoverEvent(new HoverEvent.ShowText(Component.translatable("chat.coordinates.tooltip"))));
        // Passing false keeps the reply from being broadcast to operators.
        source.sendSuccess(() -> Component.translatable("commands.locate.structure.success", printable, coordinates, distance), false);
        // The distance doubles as the command's integer result.
        return distance;
    }
}
