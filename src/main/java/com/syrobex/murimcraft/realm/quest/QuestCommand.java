/*
 * Builds the quest branch of the mod's root command as a single Brigadier tree and turns each
 * subcommand into one call on the quest services, answering the player or source in chat. Player
 * forms act on the caller through getPlayerOrException, while most operator forms, gated by
 * MurimPerms.admin or MurimPerms.arg, read a target from the player argument. The helpers own and
 * theirs build the quest id arguments and fill tab-complete from the matching QuestLog through
 * suggest. Operator results go through op, ok and fail, so a refusal is sent as a failure and a
 * success as a confirmation. Handlers return 1 on success and 0 otherwise, except where, which
 * always returns 1, and list and standing, which return how many lines they listed.
 */
package com.syrobex.murimcraft.realm.quest;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.syrobex.murimcraft.command.MurimPerms;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.realm.QuestGivers;
import com.syrobex.murimcraft.realm.Realm;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.war.WarSurface;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Brigadier wiring for the quest commands; the effects live in {@link QuestReset}, {@link RealmQuests},
 *  {@link Contracts} and their neighbours. Quest ids the caller aims at their own quests suggest their own
 *  active quests; the operator forms suggest only the named target player's active quests. */
final class QuestCommand {

    /**
     * Never instantiated; register is the entry point and every handler below is reached only from
     * the tree it builds.
     */
    private QuestCommand() {}

    /**
     * Adds the whole tree in one register call under the node from MurimPerms.root; Brigadier
     * sends each typed path to the matching executes lambda or method reference, and the int it
     * returns becomes the command result.
     */
    static void register(CommandDispatcher<CommandSourceStack> d) {
        // Argument ranges bound input before any handler runs: accept rows 1 to 64, stage and
        // objective numbers 1 to 32, board rows 1 to 16 and reputation points 0 to 1,000,000, so
        // out-of-range numbers are rejected by the parser.
        d.register(MurimPerms.root(d)
            .then(Commands.literal("quest")
                .then(Commands.literal("list").executes(QuestCommand::list))
                // Accept takes a 1-based row of the nearest giver's offers.
                .then(Commands.literal("accept").then(Commands.argument("n", IntegerArgumentType.integer(1, 64))
                    .executes(QuestCommand::accept)))
                // Tracking marks which quest is followed; `0` clears it.
                .then(Commands.literal("track").then(own("id").executes(QuestCommand::track)))
                // `abandon hunt` drops the current sect hunt mission instead of a quest.
                .then(Commands.literal("abandon")
                    .then(own("id").executes(QuestCommand::abandon))
                    .then(Commands.literal("hunt").executes(c -> {
                        // getPlayerOrException throws a CommandSyntaxException when the source is
                        // not a player, such as the server console, so the command fails before
                        // any mission lookup.
                        var p = c.getSource().getPlayerOrException();
                        // drop reports whether there was a hunt to drop; a true result returns
                        // here with no message from this code.
                        if (com.syrobex.murimcraft.mission.SectMissions.drop(p)) return 1;
                        p.sendSystemMessage(Component.translatable("murimcraft.mission.hunt.none"));
                        return 0;
                    })))
                // Lists the stages of one of the caller's own quests.
                .then(Commands.literal("stages").then(own("id").executes(c -> {
                    var p = c.getSource().getPlayerOrException();
                    // The own argument lets any number from 0 up through, so an id not in the log
                    // becomes null here and gets the no_such reply.
                    var q = QuestLog.get(p).quest(IntegerArgumentType.getInteger(c, "id")).orElse(null);
                    if (q == null) {
                        p.sendSystemMessage(Component.translatable("murimcraft.quest.no_such"));
                        return 0;
                    }
                    // Each line from QuestReset.stages goes out as its own chat message, in list
                    // order.
                    QuestReset.stages(p, q).forEach(p::sendSystemMessage);
                    return 1;
                })))
                // Shows where one of the caller's quests points.
                .then(Commands.literal("where").then(own("id").executes(c -> {
                    // The result is 1 whatever where finds, so it says nothing about whether the
                    // quest exists.
                    QuestReset.where(c.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(c, "id"));
                    return 1;
                })))
                // `unstick` and `reset` recover one of the caller's own quests; the operator form under
                // `reset` acts on a named player's quest.
                .then(Commands.literal("unstick").then(own("id").executes(c ->
                    QuestReset.unstick(c.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(c, "id")) ? 1 : 0)))
                .then(Commands.literal("reset").then(own("id").executes(c ->
                    QuestReset.reset(c.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(c, "id")) ? 1 : 0))
                // Operator form: reset a named player's quest.
                .then(MurimPerms.arg("player", EntityArgument.player())
                    // A refusal is reported, never silent.
                    .then(theirs("id").executes(c -> {
                        // The target comes from the player selector; getPlayer fails the command
                        // when it matches no single online player.
                        var p = EntityArgument.getPlayer(c, "player");
                        var id = IntegerArgumentType.getInteger(c, "id");
                        // Existence is checked first so a missing quest gets the no_such text and
                        // only a refusal from reset gets reset_refused; both name the player and
                        // the id.
                        if (QuestLog.get(p).quest(id).isEmpty()) {
                            return fail(c, Component.translatable(
                                "murimcraft.quest.op.no_such", p.getName(), id));
                        }
                        // A true result from reset is confirmed through ok with the player's name
                        // and the id.
                        return QuestReset.reset(p, id)
                            ? ok(c, p, id)
                            : fail(c, Component.translatable(
                                "murimcraft.quest.op.reset_refused", p.getName(), id));
                    }))))
                .then(MurimPerms.admin("stage")
                    .then(Commands.argument("player", EntityArgument.player())
                        .then(theirs("id").then(Commands.argument("n", IntegerArgumentType.integer(1, 32))
                            .executes(c -> op(c, QuestReset.setStage(EntityArgument.getPlayer(c, "player"),
                                IntegerArgumentType.getInteger(c, "id"), IntegerArgumentType.getInteger(c, "n"))))))))
                .then(MurimPerms.admin("complete")
                    .then(Commands.argument("player", EntityArgument.player())
                        .then(theirs("id")
                            .executes(c -> op(c,
                                QuestReset.complete(EntityArgument.getPlayer(c, "player"), IntegerArgumentType.getInteger(c, "id")))))))
                // Marks an objective done without the act; operator-only.
                .then(MurimPerms.admin("objective")
                    .then(Commands.argument("player", EntityArgument.player())
                        .then(theirs("id")
                            .then(Commands.argument("n", IntegerArgumentType.integer(1, 32))
                                .then(Commands.literal("done")
                                    .executes(c -> op(c, QuestReset.objectiveDone(EntityArgument.getPlayer(c, "player"),
                                        IntegerArgumentType.getInteger(c, "id"), IntegerArgumentType.getInteger(c, "n")))))))))
                // Suggests the registered templates.
                .then(MurimPerms.admin("start")
                    .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("template", IdentifierArgument.id())
                            .suggests((c, b) -> SharedSuggestionProvider.suggestResource(
                                c.getSource().registryAccess().lookupOrThrow(MurimRegistries.QUEST_TEMPLATE)
                                    .listElementIds().map(k -> k.identifier())
                                    // tale_ templates are not offered.
                                    .filter(id -> !id.getPath().startsWith("tale_")), b))
                            .executes(c -> op(c, QuestReset.start(EntityArgument.getPlayer(c, "player"),
                                IdentifierArgument.getId(c, "template")))))))
                .then(MurimPerms.admin("goto")
                    .then(own("id").executes(c -> op(c,
                        QuestReset.goTo(c.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(c, "id"))))))
                // `board` opens the nearest notice board; `board <n>` takes its row n.
                .then(Commands.literal("board")
                    .executes(c -> board(c, 0))
                    .then(Commands.argument("n", IntegerArgumentType.integer(1, 16))
                        .executes(c -> board(c, IntegerArgumentType.getInteger(c, "n")))))
                // Standing with every employer the player has points with.
                .then(Commands.literal("standing").executes(QuestCommand::standing))
                // Answers an open haggle: accept or push.
                .then(Commands.literal("haggle")
                    .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .then(Commands.literal("accept").executes(c -> haggle(c, false)))
                        .then(Commands.literal("push").executes(c -> haggle(c, true)))))
                // Contract choices on one of the caller's quests.
                .then(Commands.literal("bind").then(Commands.argument("id", IntegerArgumentType.integer(1))
                    .executes(c -> Contracts.bind(c.getSource().getPlayerOrException(),
                        IntegerArgumentType.getInteger(c, "id")) ? 1 : 0)))
                .then(Commands.literal("spare").then(Commands.argument("id", IntegerArgumentType.integer(1))
                    .executes(c -> Contracts.spare(c.getSource().getPlayerOrException(),
                        IntegerArgumentType.getInteger(c, "id")) ? 1 : 0)))
                .then(Commands.literal("prepare").then(Commands.argument("id", IntegerArgumentType.integer(1))
                    .executes(c -> Contracts.prepare(c.getSource().getPlayerOrException(),
                        IntegerArgumentType.getInteger(c, "id")) ? 1 : 0)))
                // Operator-only: sets the caller's standing with an employer.
                .then(MurimPerms.admin("reputation")
                    .then(Commands.argument("employer", IdentifierArgument.id())
                        .then(Commands.argument("points", IntegerArgumentType.integer(0, 1_000_000))
                            .executes(QuestCommand::reputation))))
                // Posts a quest at the nearest holding.
                .then(Commands.literal("post")
                    .executes(c -> post(c, ""))
                    .then(Commands.argument("type", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                            Arrays.stream(QuestType.values()).map(QuestType::id), b))
                        .executes(c -> post(c, StringArgumentType.getString(c, "type"))))))
        );
    }

    /** A quest id argument whose tab-complete offers only the caller's own active quests. */
    private static RequiredArgumentBuilder<CommandSourceStack, Integer> own(String name) {
        // Lower bound 0, unlike theirs, so `track 0` parses; the other commands built on own
        // accept 0 too and leave it to their handler to answer.
        return Commands.argument(name, IntegerArgumentType.integer(0))
            .suggests((c, b) -> {
                // getEntity is null for a console or command-block source; the instanceof test
                // then skips suggest and the future completes empty.
                var e = c.getSource().getEntity();
                if (e instanceof ServerPlayer p) suggest(p, b);
                return b.buildFuture();
            });
    }

    /** A quest id argument for operator forms, suggesting only the named target player's active quests. */
    private static RequiredArgumentBuilder<CommandSourceStack, Integer> theirs(String name) {
        // Lower bound 1, so 0 is rejected by the parser in every operator form.
        return Commands.argument(name, IntegerArgumentType.integer(1))
            .suggests((c, b) -> {
                try {
                    // EntityArgument.getPlayer throws CommandSyntaxException when the selector
                    // matches no single player, and IllegalArgumentException when no player
                    // argument has been parsed into this context yet.
                    suggest(EntityArgument.getPlayer(c, "player"), b);
                } catch (com.mojang.brigadier.exceptions.CommandSyntaxException | IllegalArgumentException ignored) {
                    // Target not resolvable yet: offer nothing.
                }
                // buildFuture completes with whatever suggest added, possibly nothing.
                return b.buildFuture();
            });
    }

    /**
     * Shared by own and theirs: walks the given player's active quests in the order the log
     * returns them.
     */
    private static void suggest(ServerPlayer p, com.mojang.brigadier.suggestion.SuggestionsBuilder b) {
        for (var q : QuestLog.get(p).active()) {
            // Prefix match on the digits typed so far: with "1" typed, ids 1, 12 and 105 are
            // offered but 21 is not; with nothing typed every active id matches.
            if (String.valueOf(q.id()).startsWith(b.getRemaining())) {
                // The id is offered as an integer with the quest title as its tooltip.
                b.suggest(q.id(), QuestText.title(q));
            }
        }
    }

    /** Reports an operator act: the refusal if there was one, otherwise a confirmation. */
    private static int op(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c, @Nullable Component refused)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // A non-null component means the act was refused; it goes out as a failure and the command
        // returns 0.
        if (refused != null) return fail(c, refused);
        // The true flag on sendSuccess also lets the confirmation reach other operators and the
        // server log, unlike the reputation reply below.
        c.getSource().sendSuccess(() -> Component.translatable("murimcraft.quest.op.done"), true);
        return 1;
    }

    private static int ok(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c,
                          ServerPlayer p, int id) {
        // Confirms an operator reset with the target's name and the quest id, sent with the same
        // true flag as op.
        c.getSource().sendSuccess(() -> Component.translatable("murimcraft.quest.op.reset", p.getName(), id), true);
        return 1;
    }

    /** Sends a refusal to the command source. */
    private static int fail(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c, Component why) {
        // Failure text goes to the command source, which in operator forms is the operator, not
        // the target player.
        c.getSource().sendFailure(why);
        return 0;
    }

    // ---- player aims -------------------------------------------------------------------------

    private static int track(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        var p = c.getSource().getPlayerOrException();
        var id = IntegerArgumentType.getInteger(c, "id");
        // track returns false when it rejects the id; on success id 0 gets the cleared message,
        // and any other id is titled from the player's log, where orElseThrow throws if the log
        // holds no quest with that id.
        if (!RealmQuests.track(p, id)) {
            p.sendSystemMessage(Component.translatable("murimcraft.quest.no_such"));
            return 0;
        }
        // `0` clears tracking; a tracked quest is named by its title.
        p.sendSystemMessage(id == 0
            ? Component.translatable("murimcraft.quest.track.none")
            : Component.translatable("murimcraft.quest.track.set",
                QuestText.title(QuestLog.get(p).quest(id).orElseThrow())));
        return 1;
    }

    private static int abandon(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        var p = c.getSource().getPlayerOrException();
        // abandon reports whether it dropped a quest with that id; on false the player hears
        // no_such and the result is 0.
        boolean ok = RealmQuests.abandon(p, IntegerArgumentType.getInteger(c, "id"));
        if (!ok) p.sendSystemMessage(Component.translatable("murimcraft.quest.no_such"));
        return ok ? 1 : 0;
    }

    /** The nearest notice board within six blocks, found by scanning the surrounding cube. */
    static @Nullable BlockPos nearestBoard(ServerPlayer player) {
        // r comes out as 6, so the scan covers the 13 by 13 by 13 cube around the player's block,
        // 2,197 positions.
        int r = (int) Math.ceil(6.0);
        BlockPos best = null;
        // 36 is 6 squared: only boards whose centre lies within six blocks of the player count, so
        // cube corners about 10.4 blocks away are skipped.
        double bestD = 36.0;
        for (BlockPos p : BlockPos.betweenClosed(player.blockPosition().offset(-r, -r, -r),
                player.blockPosition().offset(r, r, r))) {
            if (!player.level().getBlockState(p).is(NoticeBoardBlock.BLOCK.get())) continue;
            double d = player.distanceToSqr(Vec3.atCenterOf(p));
            // With <=, among equally near boards the last one scanned wins.
            if (d <= bestD) {
                bestD = d;
                // betweenClosed hands back one mutable position reused on each step, so a found
                // board must be copied with immutable before the loop moves it.
                best = p.immutable();
            }
        }
        // null when no board is in range; board answers that case with none_near.
        return best;
    }

    /** `n == 0` opens the board; any other value takes row n. */
    private static int board(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c, int n)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        var player = c.getSource().getPlayerOrException();
        var at = nearestBoard(player);
        if (at == null) {
            player.sendSystemMessage(Component.translatable("murimcraft.board.none_near"));
            return 0;
        }
        // n is 0 only from the bare `board` form, since the argument's lower bound is 1.
        if (n == 0) {
            NoticeBoards.open(player, at);
            return 1;
        }
        // Row n is 1-based on the command line and 0-based for take, so `board 3` asks for row
        // index 2; only ACCEPTED gives 1.
        return NoticeBoards.take(player, at, n - 1) == RealmQuests.Accept.ACCEPTED ? 1 : 0;
    }

    /** Accepts or pushes an open haggle; only {@code NOT_READY} counts as a failure. */
    private static int haggle(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c, boolean push)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // The id argument and the flag are passed through unchanged: false from the accept
        // literal, true from push.
        var result = Contracts.haggle(c.getSource().getPlayerOrException(),
            IntegerArgumentType.getInteger(c, "id"), push);
        return result == Contracts.HaggleResult.NOT_READY ? 0 : 1;
    }

    private static int standing(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        var player = c.getSource().getPlayerOrException();
        var standing = EmployerStanding.get(player);
        var reg = player.level().registryAccess().lookup(MurimRegistries.EMPLOYER);
        // lookup is empty when the level's registries hold no employer registry; the command then
        // returns 0 without the none message below.
        if (reg.isEmpty()) return 0;
        int n = 0;
        // Sorted by employer id; employers with no points are skipped.
        for (var h : reg.get().listElements()
                .sorted(java.util.Comparator.comparing(r -> r.key().identifier().toString())).toList()) {
            var id = h.key().identifier();
            // Points are looked up by the registry key's identifier, and the rank name comes from
            // that employer's own rank for those points.
            int pts = standing.of(id);
            if (pts == 0) continue;
            player.sendSystemMessage(Component.translatable("murimcraft.employer.line",
                Employer.name(id), Employer.rankName(id, h.value().rank(pts)), pts));
            n++;
        }
        // The none line is sent only when no employer printed a line, including when every
        // employer has 0 points.
        if (n == 0) {
            player.sendSystemMessage(Component.translatable("murimcraft.employer.none"));
        }
        // The result is the number of employers listed.
        return n;
    }

    private static int reputation(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        var player = c.getSource().getPlayerOrException();
        var employer = IdentifierArgument.getId(c, "employer");
        // Reject ids that name no registered employer.
        if (Employer.of(player.level().registryAccess(), employer).isEmpty()) {
            c.getSource().sendFailure(Component.translatable("murimcraft.employer.unknown", employer.toString()));
            return 0;
        }
        // The standing is set on the calling player, not on a named target, and the message below
        // uses the same bounded points value.
        EmployerStanding.set(player, employer, IntegerArgumentType.getInteger(c, "points"));
        // false keeps this confirmation to the caller, without the operator broadcast that op
        // uses.
        c.getSource().sendSuccess(() -> Component.translatable("murimcraft.employer.set",
            Employer.name(employer), IntegerArgumentType.getInteger(c, "points")), false);
        return 1;
    }

    /** Posts a quest at the nearest holding within 160 blocks. `type` may be empty. */
    private static int post(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c, String type)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        var player = c.getSource().getPlayerOrException();
        // Distance is horizontal only, y is ignored: a holding 120 blocks east and 90 north is 150
        // away and qualifies however high it sits.
        var nearby = Realm.found(player.level().getServer()).holdings().stream()
            .filter(h -> Math.hypot(h.x - player.getX(), h.z - player.getZ()) <= 160)
            .min(java.util.Comparator.comparingDouble(h -> Math.hypot(h.x - player.getX(), h.z - player.getZ())))
            .orElse(null);

        // With no holding within 160 blocks nothing is posted; otherwise the holding's x and z
        // become the war-surface cell that atCell posts into, with type passed as given, empty for
        // bare `post`.
        QuestPostings.Post result = nearby == null ? QuestPostings.Post.NO_HOLDING
            : QuestPostings.atCell(player, WarSurface.cellOf(nearby.x), WarSurface.cellOf(nearby.z), type);

        // The cost shown is the posting cost from the holding faction's rules, or 0 when there is
        // no holding.
        player.sendSystemMessage(QuestPostings.message(result, nearby,
            nearby == null ? 0 : QuestRules.of(nearby.faction()).posting().cost()));
        // Only an OK posting counts as success; every other Post result returns 0 after its
        // message.
        return result == QuestPostings.Post.OK ? 1 : 0;
    }

    private static int list(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        List<Quest> active = QuestLog.get(player).active();
        // Each entry pairs a party member with one quest of theirs shared with this player.
        List<Map.Entry<ServerPlayer, Quest>> lent = Party.shared(player);
        // With nothing of either kind the none_active line is sent; both loops then run over empty
        // lists and the result is 0.
        if (active.isEmpty() && lent.isEmpty()) {
            player.sendSystemMessage(Component.translatable("murimcraft.quest.none_active"));
        }
        // Each active quest with its stage shown as "x of y".
        for (Quest q : active) {
            // The stage total comes from the quest's template; the shown stage is stage() plus 1,
            // so a quest at stage index 0 of a three-stage template reads 1 of 3.
            int stages = RealmQuests.template(player.level(), q).stages().size();
            player.sendSystemMessage(RealmQuests.line(player, q)
                .append(Component.translatable("murimcraft.quest.list.stage", q.stage() + 1, stages)
                    .withStyle(ChatFormatting.DARK_GRAY)));
        }
        // Quests shared with this player by party members follow their own.
        for (var share : lent) player.sendSystemMessage(Party.memberLine(player, share.getKey(), share.getValue()));
        // The result counts every line listed, own quests plus shared ones.
        return active.size() + lent.size();
    }

    private static int accept(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        // Accept from the nearest living quest giver within eight blocks.
        Mob giver = player.level().getEntitiesOfClass(
                SectVillager.class, player.getBoundingBox().inflate(8.0),
                m -> m.isAlive() && QuestGivers.identityOf(m) != null)
            .stream().min(java.util.Comparator.comparingDouble(m -> m.distanceToSqr(player))).orElse(null);
        // The search box is the player's bounding box grown by eight blocks each way, a box rather
        // than a sphere, so givers in its corners beyond eight blocks still count; of those alive
        // with a giver identity, the closest by squared distance is used.
        if (giver == null) {
            player.sendSystemMessage(Component.translatable("murimcraft.quest.refused.not_a_giver"));
            return 0;
        }
        // Rows are 1-based on the command line.
        return RealmQuests.accept(player, giver, IntegerArgumentType.getInteger(c, "n") - 1)
            == RealmQuests.Accept.ACCEPTED ? 1 : 0;
    }
}
