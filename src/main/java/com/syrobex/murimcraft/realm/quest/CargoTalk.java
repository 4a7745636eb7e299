/*
 * Offers a "hand in cargo" dialogue option to sect villagers. register adds one option, and its
 * visibility test, label and action each call offer. offer checks the selected slot first and then
 * every other inventory slot. It looks for a cargo stack whose employer is served by a notice
 * board within CLERK_REACH blocks of the NPC. handIn works the offer out again at click time and
 * passes the board position and the stack to Cargo.handIn. Nothing is cached between showing the
 * option and clicking it, so inventory or board changes in between are picked up.
 */
package com.syrobex.murimcraft.realm.quest;

import com.syrobex.murimcraft.talk.TalkOption;
import com.syrobex.murimcraft.talk.TalkOptions;
import com.syrobex.murimcraft.village.SectVillager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

/// 交货的对话选项：选中格优先、其次背包其余格，只认附近告示板
/// `employersAt` 认得的雇主。
public final class CargoTalk {
    /**
     * Search radius in blocks around the NPC; office compares it squared (64) against squared
     * block distances.
     */
    static final int CLERK_REACH = 8;

    private CargoTalk() {}

    /// 注册 `cargo_hand_in`（优先级 32），仅对门派村民、且手上有可交的货时出现。
    static void register() {
        TalkOptions.register(TalkOption.labelled("cargo_hand_in", 32,
                (npc, p) -> npc instanceof SectVillager && offer(npc, p) != null, (npc, p) -> {
                    Offer o = offer(npc, p);
                    // The label works the offer out again; the null fallback covers the offer
                    // disappearing between the visibility test and label rendering, and shows a
                    // generic goods name.
                    return Component.translatable("murimcraft.talk.opt.cargo_hand_in",
                            o == null ? Component.translatable("murimcraft.talk.opt.cargo_hand_in.goods")
                                    : p.getInventory().getItem(o.slot).getHoverName());
                }, CargoTalk::handIn));
    }

    private static TalkOption.Reply handIn(Mob npc, ServerPlayer player) {
        // Not trusted from the label, because the inventory or nearby boards may have changed
        // since the option was shown; with no offer the player gets the "none" line and nothing is
        // handed in.
        Offer o = offer(npc, player);
        if (o == null) return TalkOption.Reply.say(Component.translatable("murimcraft.talk.cargo_hand_in.none"));
        Cargo.handIn(player, o.board, player.getInventory().getItem(o.slot));
        return TalkOption.Reply.told();
    }

    /// 手里的货：选中格优先、再扫背包；没有货或附近无此雇主则 null
    /// （不露选项）。
    static @Nullable Offer offer(Mob npc, ServerPlayer player) {
        // Chunk and board lookups need a server level; on any other level no option is offered.
        if (!(npc.level() instanceof ServerLevel level)) return null;
        Inventory inv = player.getInventory();
        int selected = inv.getSelectedSlot();
        Offer first = offerFor(level, npc, inv, selected);
        if (first != null) return first;
        // The selected slot was already tried, so it is skipped to avoid a second board scan;
        // after it, the first matching slot in container order wins.
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (i != selected) {
                Offer o = offerFor(level, npc, inv, i);
                if (o != null) return o;
            }
        return null;
    }

    private static @Nullable Offer offerFor(ServerLevel level, Mob npc, Inventory inv, int slot) {
        ItemStack stack = inv.getItem(slot);
        CargoInfo info = stack.get(Cargo.CARGO.get());
        // Both checks must pass: the stack must count as cargo and also carry the component that
        // names its employer.
        if (!Cargo.isCargo(stack) || info == null) return null;
        BlockPos board = office(level, npc.blockPosition(), info);
        return board == null ? null : new Offer(slot, board);
    }

    /// 范围内最近的、employersAt 含该雇主的告示板。
    private static @Nullable BlockPos office(ServerLevel level, BlockPos at, CargoInfo info) {
        BlockPos best = null;
        // Starts at the squared reach, so boards farther than 8 blocks are never taken; a board at
        // exactly squared distance 64 still passes because only d > bestD is skipped.
        double bestD = CLERK_REACH * CLERK_REACH;
        // Chunk coordinates come from >> 4 (16-block chunks); e.g. an NPC at x=20 scans chunk
        // columns (12>>4)=0 through (28>>4)=1. The loop covers a square, and the distance test
        // narrows it.
        for (int cx = (at.getX() - CLERK_REACH) >> 4; cx <= (at.getX() + CLERK_REACH) >> 4; cx++)
            for (int cz = (at.getZ() - CLERK_REACH) >> 4; cz <= (at.getZ() + CLERK_REACH) >> 4; cz++) {
                // getChunkNow only returns chunks that are already loaded, so the scan skips
                // unloaded chunks instead of loading them.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (!(be instanceof NoticeBoardBlockEntity)) continue;
                    double d = be.getBlockPos().distSqr(at);
                    // Distance is tested before the more costly board and employer lookup; ties
                    // pass, so a later board at equal distance replaces an earlier one.
                    if (d > bestD) continue;
                    NoticeBoards.Board b = NoticeBoards.board(level, be.getBlockPos());
                    if (b != null && NoticeBoards.employersAt(level, b).contains(info.employer())) {
                        bestD = d;
                        best = be.getBlockPos();
                    }
                }
            }
        return best;
    }

    /**
     * Inventory slot of the cargo stack and position of the board that will take it.
     */
    record Offer(int slot, BlockPos board) {}
}
