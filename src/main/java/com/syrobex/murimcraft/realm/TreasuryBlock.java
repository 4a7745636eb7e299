/*
 * Makes the war treasury a placeable block and routes each right-click to TreasuryDesk, which
 * holds the actual rules. An emerald stack in hand is deposited, any other item is first offered
 * for sale as medicine, and an empty hand shows the status, or withdraws when sneaking. Only the
 * server-side player triggers these calls and receives the reply; the client just gets the
 * returned result.
 */
package com.syrobex.murimcraft.realm;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The war treasury (财库) as a block. Right-click shows the status, shift-right
 * withdraws emeralds, emeralds in hand are deposited at the faction's rate, and
 * pills in hand are sold to the treasury.
 */
public final class TreasuryBlock extends Block {
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("murimcraft");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("murimcraft");

    public static final DeferredBlock<TreasuryBlock> BLOCK = BLOCKS.registerBlock(
            "realm_treasury",
            TreasuryBlock::new,
            p -> p.mapColor(MapColor.GOLD).strength(3.5f, 1200f).sound(SoundType.METAL));

    public static final DeferredItem<?> ITEM = ITEMS.registerSimpleBlockItem(BLOCK);

    public TreasuryBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Attaches both deferred registers to the mod bus so BLOCK and ITEM resolve; the tab
     * listener's ITEM.get() depends on that registration.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener((BuildCreativeModeTabContentsEvent e) -> {
            if (e.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS)
                e.accept(ITEM.get());
        });
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // An emerald is checked first, so emeralds always go to deposit and are never priced as
        // medicine.
        if (!stack.is(Items.EMERALD)) {
            // Non-emerald items are offered to the treasury as medicine.
            if (player instanceof ServerPlayer sp) {
                Component report = TreasuryDesk.medicine(sp, stack);
                // TRY_WITH_EMPTY_HAND lets the game fall back to useWithoutItem, so holding an
                // ordinary item still shows the status or withdraws.
                if (report == null) return InteractionResult.TRY_WITH_EMPTY_HAND; // plain items pass through
                sp.sendSystemMessage(report);
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // The message key is built from the verb and the result, e.g. an OK deposit reads
        // "murimcraft.realm.treasury.deposit.ok".
        if (player instanceof ServerPlayer sp)
            sp.sendSystemMessage(TreasuryDesk.message(sp, "deposit", TreasuryDesk.deposit(sp, stack)));
        // SUCCESS is returned on both sides, including the client, where nothing else happens
        // here.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // Sneaking selects withdraw; otherwise only the status report is sent and the coffers are
        // left unchanged.
        if (player instanceof ServerPlayer sp)
            sp.sendSystemMessage(player.isShiftKeyDown()
                    ? TreasuryDesk.message(sp, "withdraw", TreasuryDesk.withdraw(sp))
                    : TreasuryDesk.status(sp));
        return InteractionResult.SUCCESS;
    }
}
