/*
 * Game tests for the operator commands: each test makes mock players with mortal, drives commands
 * through murim as if the player typed them, and then checks the cultivation attachment,
 * ActiveCasts, or a zombie placed in the test area after a delay of some ticks. The deity test
 * compares whole Cultivation values before and after, so any field the command forgets to restore
 * shows up as a mismatch. The permissions test works on the command tree itself: it walks every
 * node recursively against three permission levels and builds pruned copies of the dispatcher to
 * check suggestions. Each test ends through CombatGameTests.done or helper.succeed.
 */
package com.syrobex.murimcraft.gametest;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.tree.CommandNode;
import com.syrobex.murimcraft.admin.AdminFlags;
import com.syrobex.murimcraft.aftermath.AftermathRestore;
import com.syrobex.murimcraft.combat.ActiveCasts;
import com.syrobex.murimcraft.combat.TechniqueCaster;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;

import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Operator commands: godmode and stop, fx previews, forced tiers, mastery and
 * restore, deity and undeity, and the permission levels of the command tree
 * (level 0 neither parses nor is suggested anything under it).
 */
final class AdminGameTests {
    private AdminGameTests() {}

    static void register() {
        CoreGameTests.test("admin_godmode_stop", 40, 72, AdminGameTests::godmodeStop);
        CoreGameTests.test("admin_fx_visuals_only", 40, 72, AdminGameTests::visualsOnly);
        CoreGameTests.test("admin_cast_forced_tier", 40, 72, AdminGameTests::forcedTier);
        CoreGameTests.test("admin_mastery_restore", 20, AdminGameTests::masteryRestore);
        CoreGameTests.test("admin_deity", 20, AdminGameTests::deity);
        CoreGameTests.test("admin_command_permissions", 20, AdminGameTests::permissions);
    }

    /** A fresh mock player placed in the test area without gravity. */
    static ServerPlayer mortal(GameTestHelper helper) {
        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        p.snapTo(helper.absoluteVec(new Vec3(1.5, 1, 1.5)), 0, 0);
        // Body and head yaw are both set to 0, so every mock player faces the same way in every
        // test.
        p.setYHeadRot(0);
        // Without gravity the player stays at the placed height for the whole test instead of
        // falling.
        p.setNoGravity(true);
        return p;
    }

    /** Runs a /murim subcommand as the player, from the server's command source. */
    static int murim(GameTestHelper helper, ServerPlayer p, String sub) {
        ServerLevel level = helper.getLevel();
        // The command runs from the server's own source, so it has the console's permission, while
        // execute as and positioned as @s make the player the executing entity and its position
        // the origin.
        String command = "execute as " + p.getStringUUID()
                + " positioned as @s run murim " + sub;
        try {
            // The returned int is the command's result count; the tests compare it to 1 to confirm
            // that the command was accepted.
            return level.getServer().getCommands().getDispatcher()
                    .execute(command, level.getServer().createCommandSourceStack());
        } catch (CommandSyntaxException e) {
            // A parse failure fails the test with the full command text. So any input a test
            // expects to be refused must still parse and be rejected inside the command.
            helper.fail("/" + command + ": " + e.getMessage());
            return 0;
        }
    }

    /** Godmode casts an unlearned technique without spending qi, and admin stop
     *  ends the running cast before it lands. */
    private static void godmodeStop(GameTestHelper helper) {
        Identifier cleave = CoreGameTests.id("plum_cleave");
        ServerPlayer p = mortal(helper);
        Zombie onLine = CombatGameTests.zombie(helper, 0, 4);

        // A mortal has learned nothing, so the normal rules reject the cast before any qi is
        // checked.
        helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), p, cleave)
                        == TechniqueCaster.Result.NOT_LEARNED, "a mortal cannot cast it");
        murim(helper, p, "admin godmode true");
        helper.assertTrue(AdminFlags.godmode(p), "godmode set");
        helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), p, cleave)
                        == TechniqueCaster.Result.OK, "godmode casts anything");
        Cultivation c = MurimAttachments.get(p);
        // A fresh character starts with zero qi, so a successful cast that still leaves zero shows
        // that godmode charged nothing.
        helper.assertTrue(c.qi() == 0F, "no qi spent: " + c);
        helper.assertTrue(ActiveCasts.busy(helper.getLevel(), p), "the cast is running");

        // The stop is sent on the same tick as the cast, while the cast is still running, so the
        // busy check right after shows it was ended at once.
        murim(helper, p, "admin stop 2");
        helper.assertFalse(ActiveCasts.busy(helper.getLevel(), p), "nothing runs after stop");
        murim(helper, p, "admin godmode false");
        helper.assertFalse(AdminFlags.godmode(p), "godmode cleared");
        helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), p, cleave)
                        == TechniqueCaster.Result.NOT_LEARNED, "back to the normal rules");
        // After twenty ticks the zombie on the cast's line must be uncut, which shows that stop
        // cancelled the pending hit and did not only clear the busy flag.
        helper.runAfterDelay(20L, () -> {
            helper.assertFalse(CombatGameTests.cut(onLine), "a stopped Cleave never lands");
            CombatGameTests.done(helper, p);
        });
    }

    /** {@code admin fx} runs like a cast but hits nobody and grants no mastery. */
    private static void visualsOnly(GameTestHelper helper) {
        ServerPlayer p = mortal(helper);
        Zombie onLine = CombatGameTests.zombie(helper, 0, 3);

        // A result of 1 confirms the preview command accepted both the technique id and the tier
        // name.
        helper.assertTrue(murim(helper, p, "admin fx murimcraft:plum_cleave sword_gang") == 1,
                "fx at Sword Gang");
        helper.assertTrue(ActiveCasts.busy(helper.getLevel(), p), "it runs like a cast");
        helper.runAfterDelay(20L, () -> {
            helper.assertFalse(CombatGameTests.cut(onLine), "visuals only: nobody is hit");
            helper.assertTrue(MurimAttachments.get(p).mastery().isEmpty(),
                    "no mastery from a preview");
            CombatGameTests.done(helper, p);
        });
    }

    /** An admin cast at Heart Sword reaches 15 blocks; an unknown tier name is
     *  refused. */
    private static void forcedTier(GameTestHelper helper) {
        ServerPlayer p = mortal(helper);
        // With the reach named in the assertion, 14 + 1.5 = 15.5, a zombie 15 blocks out is only
        // just inside it.
        Zombie at15 = CombatGameTests.zombie(helper, 0, 15);

        helper.assertTrue(murim(helper, p, "admin cast murimcraft:plum_cleave heart_sword") == 1,
                "admin cast at Heart Sword");

        // A second player is used because p is already busy with its own cast, which would hide
        // whether this cast was refused.
        ServerPlayer q = mortal(helper);
        // The result is not asserted; because murim fails the test on a syntax error, "bogus" must
        // parse and be refused by the command itself.
        murim(helper, q, "admin cast murimcraft:plum_cleave bogus");
        helper.assertFalse(ActiveCasts.busy(helper.getLevel(), q), "an unknown tier name is refused");

        helper.runAfterDelay(20L, () -> {
            helper.assertTrue(CombatGameTests.cut(at15), "Heart Sword reach (14 + 1.5) reaches 15 blocks");
            CombatGameTests.done(helper, p, q);
        });
    }

    /** Mastery is set directly and an unknown technique is refused; admin restore
     *  puts back a recorded block. */
    private static void masteryRestore(GameTestHelper helper) {
        ServerPlayer p = mortal(helper);
        murim(helper, p, "mastery murimcraft:plum_cleave 0.7");
        // Exact float equality holds only if the command stores the parsed value unchanged.
        helper.assertTrue(MurimAttachments.get(p).mastery(CoreGameTests.id("plum_cleave")) == 0.7F,
                "mastery 0.7");
        murim(helper, p, "mastery murimcraft:nonexistent 0.5");
        // The map must still hold only plum_cleave, so the unknown id left it untouched.
        helper.assertTrue(MurimAttachments.get(p).mastery().size() == 1, "unknown technique refused");

        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(3, 1, 3));
        level.setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
        // The change is recorded as air to cobblestone with an expiry a million ticks ahead, so
        // within the three-tick wait only the restore command can put the air back.
        AftermathRestore.get(level).record(pos, Blocks.AIR.defaultBlockState(),
                Blocks.COBBLESTONE.defaultBlockState(), level.getGameTime() + 1_000_000L);
        murim(helper, p, "admin restore 4");
        helper.runAfterDelay(3L, () -> {
            helper.assertTrue(level.getBlockState(pos).isAir(), "the block is put back");
            CombatGameTests.done(helper, p);
        });
    }

    /** Deity is idempotent, off puts back exactly the character it found, and
     *  undeity afterwards has nothing left to restore. */
    private static void deity(GameTestHelper helper) {
        ServerPlayer p = mortal(helper);
        // A pending deviation makes the starting character differ from the deity state, which
        // clears it, so the later equality with before shows the restore is real.
        MurimAttachments.update(p, c -> c.withDeviationUntil(helper.getLevel().getGameTime() + 1_000L));
        Cultivation before = MurimAttachments.get(p);

        murim(helper, p, "admin deity");
        Cultivation c = MurimAttachments.get(p);
        Set<Identifier> techniques = helper.getLevel().registryAccess()
                .lookupOrThrow(MurimRegistries.TECHNIQUE).keySet();
        helper.assertTrue(c.realm() == 8, "realm 8: " + c.realm());
        helper.assertTrue(c.innerQi() > 0F && c.qi() == c.innerQi(), "full meter: "
                + c.qi() + "/" + c.innerQi());
        helper.assertTrue(techniques.stream().allMatch(c::knows), "knows every technique: "
                + c.learned());
        helper.assertTrue(techniques.stream().allMatch(t -> c.mastery(t) == 1F), "full mastery");
        helper.assertTrue(c.slots().size() == 6, "loadout filled: " + c.slots());
        helper.assertTrue(c.deviationUntil() == 0L, "deviation cleared");

        // A second deity on an already deified character must leave it exactly equal to c.
        murim(helper, p, "admin deity");
        helper.assertTrue(MurimAttachments.get(p).equals(c), "idempotent");

        murim(helper, p, "admin deity off");
        helper.assertTrue(MurimAttachments.get(p).equals(before),
                "deity off restores: " + MurimAttachments.get(p));
        // After deity off the saved copy must be consumed, so undeity finds nothing and changes
        // nothing.
        murim(helper, p, "admin undeity");
        helper.assertTrue(AdminFlags.beforeDeity(p).isEmpty()
                && MurimAttachments.get(p).equals(before), "nothing left to restore");

        CombatGameTests.done(helper, p);
    }

    /** Every node under {@code /murim} and {@code /cult admin} is closed to level 0
     *  and open to the owner, and to a game master except {@code murim reset};
     *  level 0 is suggested nothing it cannot use, while {@code /cult tribute} and
     *  {@code /cult buy} stay player commands. */
    private static void permissions(GameTestHelper helper) {
        CommandDispatcher<CommandSourceStack> d = helper.getLevel().getServer()
                .getCommands().getDispatcher();
        CommandSourceStack console = helper.getLevel().getServer().createCommandSourceStack();
        // ALL, GAMEMASTER and OWNER are the level 0, 2 and 4 sources named in the assertion
        // messages.
        CommandSourceStack player = console.withPermission(LevelBasedPermissionSet.ALL);
        CommandSourceStack gm = console.withPermission(LevelBasedPermissionSet.GAMEMASTER);
        CommandSourceStack owner = console.withPermission(LevelBasedPermissionSet.OWNER);

        CommandNode<CommandSourceStack> murim = d.getRoot().getChild("murim");
        CommandNode<CommandSourceStack> cult = d.getRoot().getChild("cult");
        // getChild returns null for a name that has no child, so a missing root fails here rather
        // than in walk.
        helper.assertTrue(murim != null && cult != null, "both roots registered");

        // Only the admin branch of /cult is walked, because its other branches are meant to stay
        // open to players.
        int nodes = walk(helper, "murim", murim, player, gm, owner)
                + walk(helper, "cult admin", cult.getChild("admin"), player, gm, owner);
        helper.assertTrue(cult.canUse(player) && cult.getChild("tribute").canUse(player)
                        && cult.getChild("buy").canUse(player),
                "/cult tribute and /cult buy stay player commands");

        // With empty input, suggestions are the top-level literals that the pruned tree still
        // holds.
        helper.assertTrue(suggest(d, "", player).stream().noneMatch(t -> t.equals("murim")),
                "/murim not suggested at level 0");
        helper.assertTrue(suggest(d, "murim ", player).isEmpty(),
                "nothing under /murim suggested at level 0");
        helper.assertTrue(suggest(d, "cult ", player).stream().noneMatch(t -> t.equals("admin")),
                "/cult admin not suggested at level 0");
        helper.assertTrue(suggest(d, "murim admin ", gm).contains("deity"),
                "deity suggested at level 2");
        helper.assertTrue(suggest(d, "cult ", gm).contains("admin"),
                "/cult admin suggested at level 2");

        // Each command is tried at level 0 and level 2, which covers both sides of the permission
        // line.
        for (String cmd : List.of("murim admin deity", "murim realm 8", "murim admin godmode true",
                "murim learn all", "cult admin set @p 0")) {
            helper.assertFalse(parses(d, cmd, player), "level 0 parses /" + cmd);
            helper.assertTrue(parses(d, cmd, gm), "level 2 cannot parse /" + cmd);
        }
        // Reset needs level 3, so the level 2 source fails to parse it and the level 4 owner
        // succeeds.
        helper.assertFalse(parses(d, "murim reset", gm), "reset needs level 3");
        helper.assertTrue(parses(d, "murim reset", owner), "level 4 parses reset");

        // The count of more than 50 nodes shows that walk covered the whole tree.
        helper.assertTrue(nodes > 50, "walked the whole tree: " + nodes);
        helper.succeed();
    }

    /** Checks {@code n} and every node below it against the three levels and
     *  returns how many nodes were checked. */
    private static int walk(GameTestHelper helper, String path, CommandNode<CommandSourceStack> n,
                            CommandSourceStack player, CommandSourceStack gm, CommandSourceStack owner) {
        helper.assertFalse(n.canUse(player), "level 0 can use /" + path);
        helper.assertTrue(n.canUse(owner), "level 4 cannot use /" + path);
        // The != works as an exclusive or: a game master must be able to use every node except the
        // one whose path is exactly "murim reset". Nodes below it have longer paths and are
        // expected to be usable.
        helper.assertTrue(n.canUse(gm) != path.equals("murim reset"),
                "level 2 vs /" + path);
        // Each call counts itself and adds the counts of its subtrees, so the result is the number
        // of nodes at and below n.
        int count = 1;
        for (CommandNode<CommandSourceStack> child : n.getChildren()) {
            count += walk(helper, path + " " + child.getName(), child, player, gm, owner);
        }
        return count;
    }

    /** Suggestions from the tree pruned to what the source may use. */
    private static List<String> suggest(CommandDispatcher<CommandSourceStack> d, String input,
                                        CommandSourceStack source) {
        // Suggestions come from a fresh dispatcher holding only nodes the source can use, so
        // anything unusable is gone before parsing and completion run.
        CommandDispatcher<CommandSourceStack> sent = new CommandDispatcher<>();
        copyUsable(d.getRoot(), sent.getRoot(), source);
        // join blocks on the completion future; suggestion texts are returned in the order the
        // dispatcher lists them.
        return sent.getCompletionSuggestions(sent.parse(input, source)).join()
                .getList().stream().map(Suggestion::getText).toList();
    }

    private static void copyUsable(CommandNode<CommandSourceStack> from,
                                   CommandNode<CommandSourceStack> to, CommandSourceStack source) {
        for (CommandNode<CommandSourceStack> child : from.getChildren()) {
            // A node the source cannot use is skipped with its whole subtree, so nothing beneath
            // it can leak into suggestions.
            if (!child.canUse(source)) continue;
            // A rebuilt builder carries the node's own settings but no children; the recursive
            // call adds back only the usable ones.
            CommandNode<CommandSourceStack> copy = child.createBuilder().build();
            to.addChild(copy);
            copyUsable(child, copy, source);
        }
    }

    private static boolean parses(CommandDispatcher<CommandSourceStack> d, String input,
                                  CommandSourceStack source) {
        ParseResults<CommandSourceStack> r = d.parse(input, source);
        // A successful parse must consume all input, raise no node errors and end on an executable
        // node. At level 0 the unusable murim literal stops parsing before any input is read, so
        // canRead stays true.
        return !r.getReader().canRead() && r.getExceptions().isEmpty()
                && r.getContext().getCommand() != null;
    }
}
