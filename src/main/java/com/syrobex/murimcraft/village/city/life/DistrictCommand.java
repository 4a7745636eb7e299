/*
 * Finds the city around the command's source from its block position and reports on that city's
 * street life, or folds its bodies out. Both handlers resolve the city the same way through
 * DistrictLife.city and fail with 0 outside any city. The report reads the overworld clock and
 * asks DistrictLife for curfew, market, routes, posts and the census. Clearing hands the city's
 * key to DistrictLife.clear.
 */
package com.syrobex.murimcraft.village.city.life;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.syrobex.murimcraft.command.MurimPerms;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * Looks at the street life of the city one stands in: {@code district} tells its clock and who
 * walks it, {@code district clear} folds every body it has out.
 */
public final class DistrictCommand {
    private DistrictCommand() {}

    /**
     * clear is nested under district, so it is typed as "district clear" and sits behind both
     * permission wrappers.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(MurimPerms.root(d)
                .then(MurimPerms.admin("district")
                        .executes(DistrictCommand::show)
                        .then(MurimPerms.destructive("clear")
                                .executes(DistrictCommand::clear))));
    }

    private static int show(CommandContext<CommandSourceStack> c) {
        CommandSourceStack source = c.getSource();
        ServerLevel level = source.getLevel();
        // containing floors the fractional position, so a source at x = -0.5 lands in block -1.
        BlockPos at = BlockPos.containing(source.getPosition());
        DistrictLife.City city = DistrictLife.city(level, at.getX(), at.getZ());
        if (city == null) {
            source.sendFailure(Component.literal("district: not inside a city"));
            return 0;
        }
        // The overworld clock is used because CityHours works on that clock.
        long clock = level.getOverworldClockTime();
        source.sendSuccess(() -> Component.literal("district " + city.key() + " (" + city.jurisdiction() + ")"
                + ": night " + CityHours.night(DistrictLife.hours(), clock)
                + ", curfew " + DistrictLife.curfew(city, clock)
                + ", night market " + DistrictLife.nightMarket(city, clock)
                + ", routes " + DistrictLife.routes(city, clock).size()
                + ", posts " + DistrictLife.posts(city).size()), false);
        source.sendSuccess(() -> Component.literal("bodies " + DistrictLife.census(city.key())
                + " of " + DistrictLife.bodies() + " in all; last step "
                + DistrictLife.lastStepMicros() + " us"), false);
        return 1;
    }

    private static int clear(CommandContext<CommandSourceStack> c) {
        CommandSourceStack source = c.getSource();
        ServerLevel level = source.getLevel();
        BlockPos at = BlockPos.containing(source.getPosition());
        DistrictLife.City city = DistrictLife.city(level, at.getX(), at.getZ());
        if (city == null) {
            source.sendFailure(Component.literal("district: not inside a city"));
            return 0;
        }
        int n = DistrictLife.clear(level, city.key());
        // Passing true also broadcasts the fold to other operators.
        source.sendSuccess(() -> Component.literal("district " + city.key() + ": folded " + n), true);
        // The count becomes the command result, so a clear that folds nothing returns 0, like the
        // failure case.
        return n;
    }
}
