package com.syrobex.murimcraft.dev;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.war.WarMapSync;
import com.syrobex.murimcraft.war.WarTableView;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code /tablefield}: surveys a field of mixed land ({@link WarMapCapture#survey}) and lays it on the
 * caller's war table as the preview board, with the theatre's tokens, so the table's terrain drawing
 * can be checked without a running war.
 */
public final class TableFieldCommand {
    private TableFieldCommand() { }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("tablefield").requires(MurimPerms.ADMIN)
                .executes(TableFieldCommand::field));
    }

    private static int field(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        // The field is always surveyed in the overworld, whatever level the caller is in.
        WarMapCapture.Frame frame = WarMapCapture.survey(c.getSource().getServer().overworld());
        // The board goes only to the caller, not to other players at the table.
        Broadcast.send(player, WarMapSync.showcase(WarTableView.theatre(),
                frame.originX(), frame.originZ(), frame.samples()));
        // The log and chat line give the survey origin as x,z and the sample count, so a run can
        // be matched to its board.
        String line = "tablefield origin=" + frame.originX() + "," + frame.originZ()
                + " samples=" + frame.samples().size();
        Murimcraft.LOGGER.info("MURIM_TABLE {}", line);
        c.getSource().sendSuccess(() -> Component.literal(line), false);
        // Always returns 1; nothing here reports failure.
        return 1;
    }
}
