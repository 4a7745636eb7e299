package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.Murimcraft;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * The contract lifecycle captures: one wanted slip off the yamen notice board, optionally
 * walked through to a conclusion.
 */
final class ContractCapture {
    /**
     * Scene ids are this prefix plus a suffix; arm matches ids exactly against the constants
     * below, so any other id gets the clue-trail staging.
     */
    static final String PREFIX = "ui_quest_contract";

    /** The slip as it hangs on the board. */
    static final String BOARD = PREFIX + "_board";
    /** The clue trail after the slip is taken. */
    static final String CLUES = PREFIX + "_clues";
    /** Facing a wanted man at the fixed place. */
    static final String OUTLAW = PREFIX + "_outlaw";
    /** The wanted man yields and talks. */
    static final String YIELD = PREFIX + "_yield";

    private ContractCapture() {}

    /** Set up the yard for one contract scene and pose the player. */
    static void arm(ServerLevel level, ServerPlayer player, String id, int floor) {
        var sect = com.syrobex.murimcraft.realm.Realm.found(level.getServer());
        var holding = com.syrobex.murimcraft.realm.RealmGovernance.addForTest(sect,
                com.syrobex.murimcraft.realm.RealmFactions.CULT_ID,
                com.syrobex.murimcraft.realm.HoldingTier.TOWN,
                com.syrobex.murimcraft.realm.AllianceShare.OUTRIGHT, "", 0, -24, "Black Pine Town");
        // The board hangs one block above the floor at z 4, just south of the plank wall at z 3.
        // It faces south, so a player standing south of it at z 6.5 sees its front.
        BlockPos board = new BlockPos(0, floor + 1, 4);
        // A plank wall five wide and four high backs the board. The fight scenes clear it again
        // further down.
        for (int x = -2; x <= 2; x++) for (int y = floor; y <= floor + 3; y++) {
            level.setBlock(new BlockPos(x, y, 3), Blocks.DARK_OAK_PLANKS.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        level.setBlock(board, com.syrobex.murimcraft.realm.quest.NoticeBoardBlock.BLOCK.get()
                .defaultBlockState().setValue(com.syrobex.murimcraft.realm.quest.NoticeBoardBlock.FACING, Direction.SOUTH), 3);
        if (level.getBlockEntity(board) instanceof com.syrobex.murimcraft.realm.quest.NoticeBoardBlockEntity be) {
            be.setup("yamen", "");
        }
        if (id.equals(BOARD)) {
            // The board scene only opens the board screen on the posed player. It takes no
            // contract, so the yard holds no quest.
            player.teleportTo(level, 0.5, floor, 6.5, java.util.Set.of(), 180f, 10f, false);
            com.syrobex.murimcraft.realm.quest.NoticeBoards.open(player, board);
            return;
        }
        player.teleportTo(level, 0.5, floor, 6.5, java.util.Set.of(), 180f, 10f, false);
        // A null spec means the board offered no usable wanted slip. Every scene except the board
        // one stops here without accepting anything.
        var spec = com.syrobex.murimcraft.realm.quest.NoticeBoards.specForTest(player, board, 2);
        if (spec == null) {
            Murimcraft.LOGGER.warn("MURIM_CAPTURE no wanted slip on the yamen board");
            return;
        }
        // Move every place the contract names to a fixed spot: the wanted man stands where
        // the scene needs him (or far off), the clue trail runs across the open floor, and
        // everything else goes out of the way.
        for (var e : spec.places().entrySet()) {
            var p = e.getValue();
            BlockPos at;
            if (e.getKey().equals("outlaw")) {
                // In the clue scene the wanted man goes 70 blocks north, outside both the 32-block
                // freeze box and the 12-block pose box.
                at = id.equals(OUTLAW) ? new BlockPos(0, floor, 2)
                        : id.equals(YIELD) ? new BlockPos(0, floor, 10) : new BlockPos(2, floor, -70);
            } else if (p.clue()) {
                // Clue place keys end in ".n", and n sets the spot. For example, n 1 lands at (3,
                // floor, 0) and n 2 at (7, floor, -9), so the trail walks northeast away from the
                // viewer.
                int n = Integer.parseInt(e.getKey().substring(e.getKey().lastIndexOf('.') + 1));
                at = new BlockPos(-1 + 4 * n, floor, 9 - 9 * n);
            } else {
                at = new BlockPos(0, floor, 60);
            }
            // The place is rebuilt with only the position changed, and spec is reassigned on each
            // pass. Only entries that the loop's entry set already holds are visited.
            spec = spec.withPlace(e.getKey(), new com.syrobex.murimcraft.realm.quest.QuestPlace(
                    at, p.settlement(), p.district(), p.street(), p.building(), p.house(), p.form(), p.surname()));
        }
        // The fight scenes take down the wall and the board so the target is in view.
        boolean lethal = id.equals(OUTLAW) || id.equals(YIELD);
        if (lethal) for (int x = -2; x <= 2; x++) for (int y = floor; y <= floor + 3; y++) {
            level.setBlock(new BlockPos(x, y, 3), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        if (lethal) level.setBlock(board, Blocks.AIR.defaultBlockState(), 3);
        com.syrobex.murimcraft.realm.quest.RealmQuests.accept(player, holding,
                Vec3.atBottomCenterOf(board.south()), 0f, spec);
        // The first active quest with a non-empty cause is taken as the contract just accepted. If
        // none exists, nothing is staged.
        var quest = com.syrobex.murimcraft.realm.quest.QuestLog.get(player).active().stream()
                .filter(q -> !q.cause().isEmpty()).findFirst().orElse(null);
        if (quest == null) return;
        com.syrobex.murimcraft.realm.quest.Contracts.stageForCapture(player, quest.id(),
                lethal ? com.syrobex.murimcraft.realm.quest.QuestGoal.KILL_NAMED
                        : com.syrobex.murimcraft.realm.quest.QuestGoal.FIND);
        // Move the player back to the viewing spot.
        player.teleportTo(level, 0.5, floor, 14.5, java.util.Set.of(), 180f, 10f, false);
        if (lethal) {
            // The check runs before freezing, so that whatever it spawns or moves is already in
            // the world to be caught by the two searches below.
            com.syrobex.murimcraft.realm.quest.RealmQuests.check(player);
            // Freeze every other mob around the yard, then freeze the target and its gang
            // facing the player.
            for (net.minecraft.world.entity.Mob m : level.getEntitiesOfClass(net.minecraft.world.entity.Mob.class,
                    new net.minecraft.world.phys.AABB(new BlockPos(0, floor, 8)).inflate(32),
                    w -> !w.entityTags().contains("murimcraft.contract_target")
                            && !w.entityTags().contains("murimcraft.contract_gang"))) {
                // Clearing the target as well as the AI stops a mob that was already chasing from
                // keeping its aim.
                m.setTarget(null);
                m.setNoAi(true);
            }
            for (net.minecraft.world.entity.Mob m : level.getEntitiesOfClass(net.minecraft.world.entity.Mob.class,
                    new net.minecraft.world.phys.AABB(new BlockPos(0, floor, id.equals(YIELD) ? 10 : 2)).inflate(12),
                    w -> w.entityTags().contains("murimcraft.contract_target")
                            || w.entityTags().contains("murimcraft.contract_gang"))) {
                m.setNoAi(true);
                // The pose target is the player's eye height at the viewing spot, 1.6 above the
                // floor.
                m.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, new Vec3(0.5, floor + 1.6, 14.5));
                // Only the target itself yields, never gang members, and talk opens only if
                // yieldForCapture reports success.
                if (id.equals(YIELD) && m.entityTags().contains("murimcraft.contract_target")
                        && !m.entityTags().contains("murimcraft.contract_gang")
                        && com.syrobex.murimcraft.realm.quest.Contracts.yieldForCapture(player, m)) {
                    // Stopped, not killed: the wanted man talks like any other face.
                    com.syrobex.murimcraft.talk.Talk.open(player, m);
                }
            }
        }
    }
}
