/*
 * Admin command tree for the smithing progress of a chosen player. register builds it once. Each
 * leaf resolves its own "player" argument, changes SmithMastery through SmithMastery.update, and
 * reports to the source. The command results differ by leaf: book returns 1 or 0, all returns the
 * number of books granted (0 on reset), points returns the new total, and rank returns the rank.
 */
package com.syrobex.murimcraft.forge;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.data.MurimRegistries;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * 锻造管理子指令,挂在 {@link MurimPerms#root} 下,各节点由 {@link MurimPerms#admin} 把关。
 *
 * <pre>
 * smith books &lt;player&gt; learn|forget &lt;book&gt;
 * smith books &lt;player&gt; all|reset
 * smith points &lt;player&gt; &lt;n&gt;     # n 取 0..1000000
 * smith rank &lt;player&gt;
 * </pre>
 */
final class SmithCommand {
    private SmithCommand() {}

    /**
     * "player" is declared separately under books, points and rank, so each executor reads the
     * argument under that same name.
     */
    static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(MurimPerms.root(d)
                .then(MurimPerms.admin("smith")
                        .then(MurimPerms.admin("books")
                                .then(MurimPerms.arg("player", EntityArgument.player())
                                        .then(MurimPerms.admin("learn").then(book().executes(c -> book(c, true))))
                                        .then(MurimPerms.admin("forget").then(book().executes(c -> book(c, false))))
                                        .then(MurimPerms.admin("all").executes(c -> all(c, true)))
                                        .then(MurimPerms.admin("reset").executes(c -> all(c, false)))))
                        .then(MurimPerms.admin("points")
                                .then(MurimPerms.arg("player", EntityArgument.player())
                                        .then(MurimPerms.arg("n", IntegerArgumentType.integer(0, 1_000_000))
                                                .executes(SmithCommand::points))))
                        .then(MurimPerms.admin("rank")
                                .then(MurimPerms.arg("player", EntityArgument.player()).executes(SmithCommand::rank)))));
    }

    /** 按锻造秘籍注册表补全 id。 */
    private static RequiredArgumentBuilder<CommandSourceStack, String> book() {
        // A greedy string takes the rest of the input as the book id. Suggestions list every id in
        // the forge-book registry of the source's registry access.
        return MurimPerms.arg("book", StringArgumentType.greedyString())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(c.getSource()
                        .registryAccess().lookupOrThrow(MurimRegistries.FORGE_BOOK)
                        .listElementIds().map(k -> k.identifier().toString()), b));
    }

    private static int book(CommandContext<CommandSourceStack> c, boolean learn)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Throws a CommandSyntaxException, reported by Brigadier, when the selector does not match
        // exactly one player.
        ServerPlayer p = EntityArgument.getPlayer(c, "player");
        // 自行解析字符串;解析失败或未注册时报错
        Identifier id = Identifier.tryParse(StringArgumentType.getString(c, "book").trim());
        // The argument is trimmed before parsing, but the failure message echoes the raw string. A
        // malformed id (tryParse gives null) and an unregistered one both return 0.
        if (id == null || p.registryAccess().lookupOrThrow(MurimRegistries.FORGE_BOOK).getValue(id) == null) {
            c.getSource().sendFailure(Component.translatable("murimcraft.command.smith.no_book",
                    StringArgumentType.getString(c, "book")));
            return 0;
        }
        // Books are stored by the string form of their id, the same form that all() collects.
        SmithMastery.update(p, m -> learn ? m.withBook(id.toString()) : m.withoutBook(id.toString()));
        c.getSource().sendSuccess(() -> Component.translatable(
                learn ? "murimcraft.command.smith.learned" : "murimcraft.command.smith.forgot",
                p.getName(), Component.translatable(ForgeBook.nameKey(id))), true);
        return 1;
    }

    private static int all(CommandContext<CommandSourceStack> c, boolean all)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(c, "player");
        Set<String> books = new HashSet<>();
        // Only the grant collects registry keys. Reset passes an empty set, so the command result
        // is 0 for reset and the number of registered books for a grant.
        if (all) PatternKnowledge.books(p.registryAccess()).forEach(e -> books.add(e.getKey().toString()));
        SmithMastery.update(p, m -> m.withBooks(books));
        c.getSource().sendSuccess(() -> Component.translatable(
                all ? "murimcraft.command.smith.all" : "murimcraft.command.smith.reset", p.getName()), true);
        return books.size();
    }

    private static int points(CommandContext<CommandSourceStack> c)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(c, "player");
        int n = IntegerArgumentType.getInteger(c, "n");
        // The rank is derived from points, so it must be read before the update for rankUp to see
        // both the old and the new value.
        int before = Smithing.rank(p);
        SmithMastery.update(p, m -> m.withPoints(n));
        // 段位变化交由 PatternKnowledge 处理
        PatternKnowledge.rankUp(p, before, Smithing.rank(p));
        c.getSource().sendSuccess(() -> Component.translatable(
                "murimcraft.command.smith.points", p.getName(), n), true);
        return n;
    }

    private static int rank(CommandContext<CommandSourceStack> c)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(c, "player");
        SmithMastery m = SmithMastery.of(p);
        // Books are sorted so the listing is stable; "-" stands for none.
        String books = m.books().isEmpty() ? "-"
                : String.join(", ", m.books().stream().sorted().toList());
        c.getSource().sendSuccess(() -> Component.translatable(
                "murimcraft.command.smith.rank", p.getName(),
                Component.translatable(SmithMastery.rankKey(Smithing.rank(p))), m.points(), books), false);
        // The rank is recomputed from the current mastery and returned as the command result.
        return Smithing.rank(p);
    }
}
