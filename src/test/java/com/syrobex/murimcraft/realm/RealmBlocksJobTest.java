/*
 * Places realm blocks in the running server and uses them as named players, then reads the
 * replies, which carry translation keys. The treasury is tried by a non-member, a notice board is
 * used near a holding and far from any, and a bound holding totem is ticked after its holding
 * changes faction. BlockUse places and uses the blocks and captures the payloads sent meanwhile.
 */
package com.syrobex.murimcraft.realm;

import static com.syrobex.murimcraft.BlockUse.payloads;
import static com.syrobex.murimcraft.BlockUse.place;
import static com.syrobex.murimcraft.BlockUse.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.realm.quest.NoticeBoardBlock;
import com.syrobex.murimcraft.realm.quest.NoticeBoards;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class RealmBlocksJobTest {

    @Test
    void treasuryRefusesAnOutsidersEmeraldsAndWithdrawalAndReportsOnAPlainItem() {
        ServerPlayer p = StartHarness.player("bl_treasury");
        // A fixed spot kept apart from the totem's spot four blocks east, at which this player is
        // not a treasury member.
        BlockPos pos = new BlockPos(9001, 64, 9061);
        place(p, pos, TreasuryBlock.BLOCK.get());
        ItemStack kept = new ItemStack(Items.EMERALD, 5);
        // An outsider's emerald deposit is refused, and the stack keeps all five emeralds.
        assertTrue(use(p, pos, kept).contains("murimcraft.realm.treasury.deposit.not_member"));
        assertEquals(5, kept.getCount());
        // Dirt is neither a deposit nor a withdrawal, so the block answers with its status.
        assertTrue(use(p, pos, new ItemStack(Items.DIRT)).contains("murimcraft.realm.treasury.status"));
        // Sneaking with an empty hand asks for a withdrawal, and the finally turns sneaking off
        // again however the check ends.
        p.setShiftKeyDown(true);
        try {
            assertTrue(use(p, pos, ItemStack.EMPTY).contains("murimcraft.realm.treasury.withdraw.not_member"));
        } finally {
            p.setShiftKeyDown(false);
        }
    }

    @Test
    void noticeBoardListsItsHoldingsSlipsOnlyNearAHolding() {
        ServerPlayer p = StartHarness.player("bl_board");
        ServerLevel level = p.level();
        // Takes the first holding that has a quest-giver identity and puts the board three blocks
        // east of it.
        Holding h = RealmLedger.get(level.getServer()).holdings().stream()
                .filter(x -> QuestGivers.identity(x) != null).findFirst().orElseThrow();
        BlockPos near = new BlockPos(h.x + 3, 64, h.z);
        place(p, near, NoticeBoardBlock.BLOCK.get());
        // The board answers near a holding with a View payload, which is caught from what the
        // server sends during the use.
        List<CustomPacketPayload> sent = payloads(p, () -> use(p, near, ItemStack.EMPTY));
        NoticeBoards.View view = (NoticeBoards.View) sent.stream().filter(x -> x instanceof NoticeBoards.View)
                .findFirst().orElseThrow();
        assertEquals(near, view.pos());
        // The view's place text ends in the holding's name.
        assertTrue(view.place().getString().endsWith(h.name));
        // Near the world's edge no holding is close, so the board gives the bare key.
        BlockPos far = new BlockPos(-29_000_000, 64, -29_000_000);
        place(p, far, NoticeBoardBlock.BLOCK.get());
        assertTrue(use(p, far, ItemStack.EMPTY).contains("murimcraft.board.bare"));
    }

    @Test
    void holdingTotemFollowsItsHoldingsNewFactionOnItsTickerWithFullHealth() {
        ServerPlayer p = StartHarness.player("bl_totem");
        ServerLevel level = p.level();
        Holding h = RealmLedger.get(level.getServer()).holdings().get(0);
        BlockPos pos = new BlockPos(9005, 64, 9061);
        place(p, pos, HoldingTotemBlock.BLOCK.get());
        HoldingTotemBlockEntity totem = (HoldingTotemBlockEntity) level.getBlockEntity(pos);
        // After binding, hp is dropped and the holding's faction changed by hand, so only the
        // ticker can bring the totem in line.
        totem.bind(h);
        String owner = h.faction;
        totem.hp = 1;
        h.faction = "murimcraft:bl_usurper";
        try {
            // STEP level ticks pass, after which the totem has taken the new faction, kept the old
            // one as previous and healed fully.
            for (int i = 0; i < HoldingTotemBlockEntity.STEP; i++) level.tick(() -> true);
            assertEquals("murimcraft:bl_usurper", totem.faction());
            assertEquals(owner, totem.previousFaction());
            assertEquals(totem.maxHp(), totem.hp());
            assertFalse(totem.damaged());
        } finally {
            // Restores the faction and removes the totem, so later tests see the first holding as
            // it was.
            h.faction = owner;
            level.removeBlock(pos, false);
        }
    }
}
