/*
 * Registers the admin artifact command tree and runs its four actions against the artifact ledger.
 * The list and where actions read ledger rows and print each one through line. The return action
 * finds a row by id and copy, clears matching stacks from an online holder's inventory, then moves
 * the row to UNCLAIMED. The issue action creates a row, assigns it to the invoking player and
 * hands over the minted stack. The return and issue actions also log the admin's name under the
 * MURIM_ARTIFACT tag.
 */
package com.syrobex.murimcraft.forge.artifact;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.command.MurimPerms;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * {@code /murim artifact <list|where|return|issue>}, admin-only.
 */
public final class ArtifactCommand {

    /**
     * Suggests every key of the artifact registry reachable from the source's registry access, so
     * id completion follows what is registered.
     */
    private static final SuggestionProvider<CommandSourceStack> IDS =
            (c, b) -> SharedSuggestionProvider.suggestResource(
                    Artifacts.registry(c.getSource().registryAccess()).keySet(), b);

    private ArtifactCommand() {}

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Leaving out copy on return acts on copy 1; the integer argument limits copy to 1 through
        // 1000.
        dispatcher.register(MurimPerms.root(dispatcher)
                .then(MurimPerms.admin("artifact")
                        .then(MurimPerms.admin("list").executes(ArtifactCommand::list))
                        .then(MurimPerms.admin("where")
                                .then(MurimPerms.arg("id", IdentifierArgument.id()).suggests(IDS)
                                        .executes(ArtifactCommand::where)))
                        .then(MurimPerms.admin("return")
                                .then(MurimPerms.arg("id", IdentifierArgument.id()).suggests(IDS)
                                        .executes(c -> back(c, 1))
                                        .then(MurimPerms.arg("copy", IntegerArgumentType.integer(1, 1000))
                                                .executes(c -> back(c, IntegerArgumentType.getInteger(c, "copy"))))))
                        .then(MurimPerms.admin("issue")
                                .then(MurimPerms.arg("id", IdentifierArgument.id()).suggests(IDS)
                                        .executes(ArtifactCommand::issue)))));
    }

    private static String line(ArtifactLedger.Row r) {
        // Players and NPC holders are shown by holder name; every other state, such as DROPPED or
        // UNCLAIMED, is shown by dimension and short block position.
        String where = switch (r.state()) {
            case HELD_PLAYER, HELD_NPC -> r.holderName();
            default -> r.dim() + " " + r.blockPos().toShortString();
        };
        // The carried-by suffix appears only when history is non-empty, giving for example "...
        // HELD_PLAYER Name; carried by A, B".
        return r.id() + " copy " + r.copy() + " (serial " + r.serial() + "): "
                + r.state() + " " + where
                + (r.history().isEmpty() ? "" : "; carried by " + String.join(", ", r.history()));
    }

    private static int list(CommandContext<CommandSourceStack> c) {
        ArtifactLedger ledger = ArtifactLedger.get(c.getSource().getServer());
        c.getSource().sendSuccess(() -> Component.literal("Artifact ledger: "
                + ledger.divines() + " Divine item(s)"), false);
        for (ArtifactLedger.Row r : ledger.rows()) {
            c.getSource().sendSuccess(() -> Component.literal(" " + line(r)), false);
        }
        // The result is the ledger's divine count, not the number of rows printed.
        return ledger.divines();
    }

    private static int where(CommandContext<CommandSourceStack> c) {
        var id = IdentifierArgument.getId(c, "id");
        int n = 0;
        for (ArtifactLedger.Row r : ArtifactLedger.get(c.getSource().getServer()).rows()) {
            // Only rows whose id equals the argument count toward n, which becomes the command
            // result, so an unissued id returns 0 after the home message.
            if (!r.id().equals(id)) continue;
            n++;
            c.getSource().sendSuccess(() -> Component.literal(line(r)), false);
        }
        if (n == 0) c.getSource().sendSuccess(() ->
                Component.literal(id + ": no copy issued yet (it waits at its home)"), false);
        return n;
    }

    /**
     * Withdraw a copy from the world and return it to UNCLAIMED (it waits at
     * its home again).
     */
    private static int back(CommandContext<CommandSourceStack> c, int copy) {
        var id = IdentifierArgument.getId(c, "id");
        MinecraftServer server = c.getSource().getServer();
        ArtifactLedger ledger = ArtifactLedger.get(server);
        // Takes the first row matching both id and copy; no match fails with 0 before anything
        // changes.
        ArtifactLedger.Row row = ledger.rows().stream()
                .filter(r -> r.id().equals(id) && r.copy() == copy).findFirst().orElse(null);
        if (row == null) {
            c.getSource().sendFailure(Component.literal("No copy " + copy + " of " + id));
            return 0;
        }
        // A holder is looked up only for HELD_PLAYER rows, and getPlayer yields null for an
        // offline holder, so NPC and offline holders keep their stacks.
        ServerPlayer holder = row.state() == ArtifactLedger.State.HELD_PLAYER
                ? row.holder().map(server.getPlayerList()::getPlayer).orElse(null) : null;
        if (holder != null) {   // take the copy out of the online holder's inventory
            Inventory inv = holder.getInventory();
            // Scans every slot of the player inventory and clears each stack carrying the row's
            // serial; the cursor and ender chest are not scanned here.
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ArtifactMark m = Artifacts.mark(inv.getItem(i));
                if (m != null && m.serial() == row.serial()) inv.setItem(i, ItemStack.EMPTY);
            }
        }
        // Keeps the row's dimension and position and clears the holder to null with an empty name.
        ledger.move(row.serial(), ArtifactLedger.State.UNCLAIMED, row.dim(),
                row.blockPos(), null, "", server.overworld().getGameTime());
        log(c, "return " + id + " copy " + copy + " (was " + row.state() + " "
                + row.holderName() + ")");
        // Passing true also broadcasts the message to other operators; the offline-holder note
        // appears only when the row was held by a player who was not found online.
        c.getSource().sendSuccess(() -> Component.literal(id + " copy " + copy
                + " waits at its home again"
                + (row.state() == ArtifactLedger.State.HELD_PLAYER && holder == null
                ? "; its stack with an offline holder is now an imitation" : "")), true);
        return 1;
    }

    /** Mint a new copy for the invoking player, dropping it if the inventory is full. */
    private static int issue(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        var id = IdentifierArgument.getId(c, "id");
        ServerPlayer p = c.getSource().getPlayerOrException();
        // An unknown id fails with 0 before the ledger is written.
        if (Artifacts.def(c.getSource().registryAccess(), id) == null) {
            c.getSource().sendFailure(Component.literal("Unknown artifact " + id));
            return 0;
        }
        ArtifactLedger ledger = ArtifactLedger.get(c.getSource().getServer());
        // issue creates the row at the player's position; the move that follows attaches the
        // player's UUID and name as holder.
        ArtifactLedger.Row row = ledger.issue(id, "", p.level().getGameTime(),
                ArtifactLedger.State.HELD_PLAYER,
                ArtifactTracking.dim(p.level()), p.blockPosition());
        ledger.move(row.serial(), ArtifactLedger.State.HELD_PLAYER,
                ArtifactTracking.dim(p.level()), p.blockPosition(),
                p.getUUID(), p.getName().getString(), p.level().getGameTime());
        ItemStack stack = Artifacts.create(c.getSource().registryAccess(), row);
        // Inventory.add returns false when the stack cannot fit, and the stack is then dropped at
        // the player.
        if (!p.getInventory().add(stack)) p.drop(stack, false, net.minecraft.util.Prediction.PREDICTED);
        log(c, "issue " + id + " copy " + row.copy() + " serial " + row.serial());
        c.getSource().sendSuccess(() -> Component.literal("Issued " + id + " copy "
                + row.copy() + " (serial " + row.serial() + ")"), true);
        return 1;
    }

    /**
     * getTextName identifies who ran the command, whether a player or the console.
     */
    private static void log(CommandContext<CommandSourceStack> c, String what) {
        Murimcraft.LOGGER.info("MURIM_ARTIFACT admin {}: {}", c.getSource().getTextName(), what);
    }
}
