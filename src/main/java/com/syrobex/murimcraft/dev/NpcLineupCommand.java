/*
 * Registers the admin-only /npclineup command: a bare call or the boolean ground argument rebuilds
 * the gallery at the caller's block and moves the caller to its first camera pose, while the clear
 * branch removes the gallery without placing anything.
 */
package com.syrobex.murimcraft.dev;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.command.MurimPerms;

import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * {@code /npclineup [ground]}: stands the {@link NpcLineup} gallery at the caller's feet (clearing any
 * earlier one) and puts the caller at its first camera stop; {@code ground} false leaves the floor
 * unlaid. {@code /npclineup clear} removes every lineup figure and label.
 */
public final class NpcLineupCommand {
    private NpcLineupCommand() { }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("npclineup").requires(MurimPerms.ADMIN)
                .executes(c -> build(c, true))
                .then(Commands.literal("clear").executes(NpcLineupCommand::clear))
                .then(Commands.argument("ground", BoolArgumentType.bool())
                        .executes(c -> build(c, BoolArgumentType.getBool(c, "ground")))));
    }

    private static int build(CommandContext<CommandSourceStack> c, boolean ground) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        ServerLevel level = c.getSource().getLevel();
        BlockPos origin = player.blockPosition();
        // Runs before the build, so the earlier gallery is gone before the new one is stood; its
        // count only shows in the summary line.
        int removed = NpcLineup.clear(level);
        NpcLineup.Result r = NpcLineup.build(level, origin, ground);
        // The first stop is anchor-relative, its eye measured from the floor.
        NpcLineup.Pose p = NpcLineup.pose(0);
        // teleportTo takes a feet position, so the caller's own eye height is taken off the pose's
        // eye height above the anchor; for example, an eye of 3.0 and an eye height of 1.62 put
        // the feet 1.38 above the origin's Y.
        player.teleportTo(level, origin.getX() + p.x(), origin.getY() + p.eye() - player.getEyeHeight(),
                origin.getZ() + p.z(), Set.of(), p.yaw(), p.pitch(), true);
        // Drops any motion left from before, so the caller does not drift off the stop after
        // arriving.
        player.setDeltaMovement(Vec3.ZERO);
        String line = "npclineup: " + r.bodies().size() + " figures, " + r.labels().size() + " labels, "
                + r.skipped().size() + " skipped, " + r.failed().size() + " failed (" + removed + " cleared)";
        Murimcraft.LOGGER.info("MURIM_LINEUP command {}", line);
        c.getSource().sendSuccess(() -> Component.literal(line), false);
        // One failed figure makes the command report 0, even when the rest stood.
        return r.failed().isEmpty() ? 1 : 0;
    }

    private static int clear(CommandContext<CommandSourceStack> c) {
        int removed = NpcLineup.clear(c.getSource().getLevel());
        c.getSource().sendSuccess(() -> Component.literal("npclineup: " + removed + " cleared"), false);
        // The result is the number removed, so an empty level gives 0.
        return removed;
    }
}
