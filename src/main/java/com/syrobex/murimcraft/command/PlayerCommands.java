/*
 * Registers the murim help command and holds the handlers for player status commands: cultivation
 * standing, the technique list, and forgetting a technique for oneself or for target players. help
 * walks the dispatcher's registered murim node at run time, so it lists every subtree the source
 * may use, whoever registered it; helpGroup uses Brigadier's smart usage to list one subtree. The
 * status handlers read the player's attachment data through MurimAttachments and format it as
 * styled translatable components. KNOWN offers tab completion from the same learned list.
 */
package com.syrobex.murimcraft.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.cultivation.CultivationLoop;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.Forgetting;
import com.syrobex.murimcraft.cultivation.MurimAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** {@code /murim help, cultivation, techniques, forget} — the player-facing half of the tree. */
public final class PlayerCommands {
    private PlayerCommands() {
    }

    /** Suggests the player's own learned techniques, with the domains filtered out. */
    public static final SuggestionProvider<CommandSourceStack> KNOWN = (c, b) -> {
        // A source with no player entity, such as the console, gets no suggestions instead of an
        // error.
        var entity = c.getSource().getEntity();
        if (entity instanceof ServerPlayer p) {
            // Each learned id is checked against the level's registries, and ids Forgetting.domain
            // flags are left out.
            var ids = MurimAttachments.get(p).learned().stream()
                    .filter(id -> !Forgetting.domain(p.level().registryAccess(), id)).toList();
            return SharedSuggestionProvider.suggestResource(ids, b);
        }
        return b.buildFuture();
    };

    /** The names of the visible direct subtrees, sorted by name (for {@code help}). */
    private static List<String> groups(CommandDispatcher<CommandSourceStack> d, CommandSourceStack s) {
        var murim = d.getRoot().getChild("murim");
        var out = new ArrayList<String>();
        if (murim == null) return out;
        // Only children this source passes are listed, and help is skipped so it does not list
        // itself. Sorting gives alphabetical order, e.g. cultivation before debug, whatever the
        // registration order.
        for (var n : murim.getChildren())
            if (n.canUse(s) && !n.getName().equals("help")) out.add(n.getName());
        out.sort(String::compareTo);
        return out;
    }

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // Registering the same literal merges into the existing murim node, so help lands beside
        // other murim subcommands. Because help has no requirement, every source passes the root's
        // any-usable-child check through it.
        d.register(MurimPerms.root(d)
                .then(Commands.literal("help")
                        .executes(c -> help(d, c))
                        .then(Commands.argument("group", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(groups(d, c.getSource()), b))
                                .executes(c -> helpGroup(d, c, StringArgumentType.getString(c, "group"))))));
    }

    private static int help(CommandDispatcher<CommandSourceStack> d, CommandContext<CommandSourceStack> c) {
        var out = Component.translatable("murimcraft.command.help.title").withStyle(ChatFormatting.GOLD);
        // The description falls back to an empty string, so a group with no translation shows only
        // its name and the dash.
        for (var g : groups(d, c.getSource()))
            out.append(Component.literal("\n/murim " + g).withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatableWithFallback("murimcraft.command.group." + g, "").withStyle(ChatFormatting.GRAY));
        out.append(Component.literal("\n"))
                .append(Component.translatable("murimcraft.command.help.more").withStyle(ChatFormatting.DARK_GRAY));
        c.getSource().sendSuccess(() -> out, false);
        return 1;
    }

    private static int helpGroup(CommandDispatcher<CommandSourceStack> d, CommandContext<CommandSourceStack> c, String group) {
        var murim = d.getRoot().getChild("murim");
        var node = murim == null ? null : murim.getChild(group);
        // A missing group, a group this source may not use, and help itself all get the same
        // unknown reply and return 0, so hidden subtrees look the same as absent ones.
        if (node == null || !node.canUse(c.getSource()) || group.equals("help")) {
            c.getSource().sendFailure(Component.translatable("murimcraft.command.help.unknown", group));
            return 0;
        }
        var out = Component.literal("/murim " + group).withStyle(ChatFormatting.GOLD)
                .append(Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.translatableWithFallback("murimcraft.command.group." + group, "").withStyle(ChatFormatting.GRAY));
        // the group itself may be executable; list the bare form as a usage line too
        if (node.getCommand() != null)
            out.append(Component.literal("\n/murim " + group).withStyle(ChatFormatting.YELLOW));
        // Maps each child of the group that this source can use to a compact usage string. For
        // example, group debug with child perf gives a line that starts with /murim debug perf.
        var usage = d.getSmartUsage(node, c.getSource());
        for (var u : usage.values())
            out.append(Component.literal("\n/murim " + group + " " + u).withStyle(ChatFormatting.YELLOW));
        c.getSource().sendSuccess(() -> out, false);
        // Counts the usage lines plus one for the header, e.g. two children give 3. The extra
        // bare-form line is not counted.
        return usage.size() + 1;
    }

    /** `/murim cultivation` — the player's own standing at a glance: realm, qi, method, sect, technique count. */
    public static int cultivation(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // A non-player source makes this throw a syntax exception, which Brigadier reports as a
        // command failure.
        var p = c.getSource().getPlayerOrException();
        var data = MurimAttachments.get(p);
        var prog = CultivationLoop.progression(p.level());
        // data.realm() is used as an index into the progression's realm list, and that realm's id
        // completes the translation key.
        var realm = Component.translatable("realm.murimcraft." + prog.realms().get(data.realm()).id());
        var method = CultivationMethods.id(p);
        // The key is built from the sect id's namespace and path, so ns:path becomes sect.ns.path.
        // With no sect, a fixed no_sect key is used instead.
        var sect = data.sect()
                .map(s -> Component.translatable("sect." + s.getNamespace() + "." + s.getPath()))
                .orElse(Component.translatable("murimcraft.command.cultivation.no_sect"));
        var out = Component.translatable("murimcraft.command.cultivation.realm", realm).withStyle(ChatFormatting.GOLD);
        // Both qi values are rounded to whole numbers, e.g. 12.5 shows as 13.
        out.append(Component.literal("\n")).append(Component.translatable("murimcraft.command.cultivation.qi",
                Math.round(data.qi()), Math.round(data.innerQi())).withStyle(ChatFormatting.GRAY));
        out.append(Component.literal("\n")).append(Component.translatable("murimcraft.command.cultivation.method",
                Component.translatable("cultivation_method." + method.getNamespace() + "." + method.getPath()))
                .withStyle(ChatFormatting.GRAY));
        out.append(Component.literal("\n")).append(Component.translatable("murimcraft.command.cultivation.sect", sect)
                .withStyle(ChatFormatting.GRAY));
        out.append(Component.literal("\n")).append(Component.translatable("murimcraft.command.cultivation.techniques",
                data.learned().size()).withStyle(ChatFormatting.GRAY));
        c.getSource().sendSuccess(() -> out, false);
        return 1;
    }

    /** `/murim techniques` — the moves you know, with mastery and whether each is slotted. */
    public static int techniques(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        var p = c.getSource().getPlayerOrException();
        var data = MurimAttachments.get(p);
        // With nothing learned, a notice is sent and 0 is returned instead of a title with no
        // entries.
        if (data.learned().isEmpty()) {
            c.getSource().sendSuccess(() -> Component.translatable("murimcraft.command.technique.none")
                    .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        var out = Component.translatable("murimcraft.command.technique.title", data.learned().size())
                .withStyle(ChatFormatting.GOLD);
        for (var id : data.learned()) {
            // Scans the slot map for an entry holding this id and shows its key plus one, so key 0
            // displays as slot 1. A result of 0 means the id is not slotted. If several slots hold
            // it, the first one the map iterates wins.
            int slot = data.slots().entrySet().stream()
                    .filter(e -> e.getValue().equals(id))
                    .mapToInt(e -> e.getKey() + 1).findFirst().orElse(0);
            // Mastery is scaled to a percentage and rounded, e.g. 0.456 shows as 46.
            var line = Component.literal("\n")
                    .append(Moves.name(id).copy().withStyle(ChatFormatting.YELLOW))
                    .append(Component.translatable("murimcraft.command.technique.mastery",
                            Math.round(100.0F * data.mastery(id))).withStyle(ChatFormatting.GRAY));
            if (slot > 0)
                line.append(Component.translatable("murimcraft.command.technique.slot", slot)
                        .withStyle(ChatFormatting.DARK_GRAY));
            out.append(line);
        }
        c.getSource().sendSuccess(() -> out, false);
        // The result is the number of learned techniques listed.
        return data.learned().size();
    }

    public static int forget(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        var p = c.getSource().getPlayerOrException();
        // Returns 1 only when Forgetting reports FORGOTTEN; any other result gives 0.
        return Forgetting.technique(p, IdentifierArgument.getId(c, "technique")) == Forgetting.Result.FORGOTTEN ? 1 : 0;
    }

    public static int forgetFor(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        var id = IdentifierArgument.getId(c, "technique");
        var targets = EntityArgument.getPlayers(c, "targets");
        int n = 0;
        // n counts only the targets for which the forget succeeded.
        for (var p : targets) if (Forgetting.technique(p, id) == Forgetting.Result.FORGOTTEN) n++;
        // The message lambda can only capture effectively final locals, and n changes in the loop,
        // so its final value is copied here.
        int done = n;
        // true also broadcasts this feedback to other operators. The return value is the success
        // count, e.g. three targets with two successes return 2.
        c.getSource().sendSuccess(() -> Component.translatable("murimcraft.command.technique.forgot_for",
                Moves.name(id), done), true);
        return n;
    }
}
