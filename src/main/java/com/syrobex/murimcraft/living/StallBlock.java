/*
 * Market block whose state lives in `LivingBook` under a key built from the dimension and
 * coordinates, not in a block entity. Placing by a player records that player as owner; a player
 * breaking it spills remaining stock and takings as item drops. Both click paths run on the server
 * only and route to `handle`, which chooses by sneak, ownership and the held stack: set price,
 * load stock, collect takings, or buy one unit.
 */
package com.syrobex.murimcraft.living;

import com.syrobex.murimcraft.item.MurimItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** The stall: a market block a player sets up. The owner's bare hand collects
 * the takings; shift plus an item loads stock; shift plus a tael prices it.
 * Anyone else right-clicks to buy when the stall carries stock.
 *
 * The block carries no BlockEntity. Its state lives in {@link LivingBook}
 * under the stall's key. */
public class StallBlock extends Block {
	/**
	 * Outline is a full-width base 10 pixels tall with an inset top from 1 to 15, reaching 12
	 * pixels.
	 */
	private static final VoxelShape SHAPE = Shapes.or(
			Block.box(0.0, 0.0, 0.0, 16.0, 10.0, 16.0),
			Block.box(1.0, 10.0, 1.0, 15.0, 12.0, 15.0));

	public StallBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	/**
	 * Position (10, 64, -3) in the overworld yields "minecraft:overworld@10,64,-3".
	 */
	public static String key(ServerLevel level, BlockPos pos) {
		return level.dimension().identifier() + "@" + pos.getX() + "," + pos.getY() + "," + pos.getZ();
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state,
			@Nullable LivingEntity placer, ItemStack stack) {
		// Placement by anything other than a server player leaves no record; `handle` then lets
		// the first player to touch it claim it.
		if (placer instanceof ServerPlayer player && level instanceof ServerLevel server) {
			LivingBook.get(server.getServer()).placeStall(key(server, pos),
					player.getUUID(), server.getGameTime());
		}
	}

	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		// Runs the vanilla break steps first, then empties the ledger record; only player breaks
		// take this path.
		BlockState result = super.playerWillDestroy(level, pos, state, player);
		if (level instanceof ServerLevel server) {
			spill(server, pos);
		}
		return result;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
			Player player, BlockHitResult hit) {
		// The client only reports SUCCESS; all ledger work happens server side.
		if (!level.isClientSide() && player instanceof ServerPlayer server
				&& level instanceof ServerLevel world) {
			// An empty stack sends a bare-hand click to the collect or buy branch.
			return handle(server, world, pos, ItemStack.EMPTY, player.isShiftKeyDown());
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
			Player player, InteractionHand hand, BlockHitResult hit) {
		if (!level.isClientSide() && player instanceof ServerPlayer server
				&& level instanceof ServerLevel world) {
			return handle(server, world, pos, stack, player.isShiftKeyDown());
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return SHAPE;
	}

	// ---- the keeper's hand ------------------------------------------------------

	public static InteractionResult handle(ServerPlayer player, ServerLevel level, BlockPos pos,
			ItemStack stack, boolean sneak) {
		LivingBook book = LivingBook.get(level.getServer());
		String key = key(level, pos);
		LivingLedger.Stall stall = book.ledger().stall(key);
		if (stall == null) {
			// No record yet (placed without a player): the first to touch it claims it.
			book.placeStall(key, player.getUUID(), level.getGameTime());
			stall = book.ledger().stall(key);
		}
		// If placing still left no record, the click is passed on.
		if (stall == null) {
			return InteractionResult.PASS;
		}
		boolean owner = stall.owner().equals(player.getUUID().toString());

		// Keep 1: set the asking price (shift + tael, owner only).
		if (sneak && owner && stack.is(MurimItems.TAEL.get()) && stack.getCount() > 0) {
			book.priceStall(key, player.getUUID(), stack.getCount());
			player.sendSystemMessage(Component.translatable("murimcraft.living.stall.priced", stack.getCount()));
			return InteractionResult.SUCCESS;
		}
		// Keep 2: stock the one item kind the stall carries (shift + goods, owner only).
		if (sneak && owner && !stack.isEmpty()
				&& !stack.is(MurimItems.TAEL.get()) && !stack.is(StallBlocks.STALL_ITEM.get())) {
			// The ledger keeps only the item id, so a stack carrying its own data (enchantments, a
			// name, damage) is not taken as stock.
			if (!ItemStack.isSameItemSameComponents(stack, new ItemStack(stack.getItem()))) {
				player.sendSystemMessage(Component.translatable("murimcraft.living.stall.other"));
				return InteractionResult.SUCCESS;
			}
			String item = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
			// While stock remains, only the same item id is accepted; once sold out, any kind may
			// replace it.
			if (stall.count() > 0 && !stall.item().equals(item)) {
				player.sendSystemMessage(Component.translatable("murimcraft.living.stall.other"));
				return InteractionResult.SUCCESS;
			}
			// The ledger returns how many it accepted: holding 64 with 20 accepted leaves 44 in
			// hand.
			int stored = book.stockStall(key, player.getUUID(), item, stack.getCount());
			if (stored <= 0) {
				player.sendSystemMessage(Component.translatable("murimcraft.living.stall.full"));
				return InteractionResult.SUCCESS;
			}
			stack.shrink(stored);
			player.sendSystemMessage(Component.translatable("murimcraft.living.stall.stocked", stored));
			return InteractionResult.SUCCESS;
		}
		// Owner's bare hand: collect the takings.
		if (stack.isEmpty() && owner) {
			int purse = book.collectStall(key, player.getUUID());
			if (purse <= 0) {
				player.sendSystemMessage(Component.translatable("murimcraft.living.stall.empty"));
			} else {
				JobService.give(player, purse);
				player.sendSystemMessage(Component.translatable("murimcraft.living.stall.collected", purse));
			}
			return InteractionResult.SUCCESS;
		}
		// Keep 3: anyone but the owner buys one unit at the asking price.
		if (!owner) {
			return buy(player, book, key);
		}
		return InteractionResult.PASS;
	}

	private static InteractionResult buy(ServerPlayer player, LivingBook book, String key) {
		LivingLedger.Stall stall = book.ledger().stall(key);
		// No stock or no price set both read as a bare stall.
		if (stall == null || stall.count() <= 0 || stall.price() <= 0) {
			player.sendSystemMessage(Component.translatable("murimcraft.living.stall.bare"));
			return InteractionResult.SUCCESS;
		}
		if (JobService.taels(player) < stall.price()) {
			player.sendSystemMessage(Component.translatable("murimcraft.living.stall.short", stall.price()));
			return InteractionResult.SUCCESS;
		}
		// An id that no longer resolves passes before any charge.
		Item item = item(stall.item());
		if (item == null) {
			return InteractionResult.PASS;
		}
		// Charged before the ledger sale; a negative result refunds the price.
		JobService.take(player, stall.price());
		if (book.buyStall(key, player.getUUID()) < 0) {
			JobService.give(player, stall.price());
			return InteractionResult.SUCCESS;
		}
		// One unit per click; a full inventory drops it at the player.
		ItemStack goods = new ItemStack(item);
		if (!player.getInventory().add(goods)) {
			player.drop(goods, false, Prediction.PREDICTED);
		}
		player.sendSystemMessage(Component.translatable("murimcraft.living.stall.bought", stall.price()));
		return InteractionResult.SUCCESS;
	}

	/** Drop the stall's remaining stock and takings into the world when it breaks. */
	public static void spill(ServerLevel level, BlockPos pos) {
		// `breakStall` hands back the removed record, so the stock cannot be spilled twice from
		// one record.
		LivingLedger.Stall stall = LivingBook.get(level.getServer()).breakStall(key(level, pos));
		if (stall == null) {
			return;
		}
		Item item = item(stall.item());
		if (item != null && stall.count() > 0) {
			drop(level, pos, item, stall.count());
		}
		if (stall.purse() > 0) {
			drop(level, pos, MurimItems.TAEL.get(), stall.purse());
		}
	}

	/**
	 * Splits into stacks of the item's maximum size: 150 with a maximum of 64 drops 64, 64 and 22.
	 */
	private static void drop(ServerLevel level, BlockPos pos, Item item, int count) {
		int max = item.getDefaultMaxStackSize();
		int left = count;
		while (left > 0) {
			int n = Math.min(max, left);
			popResource(level, pos, new ItemStack(item, n));
			left -= n;
		}
	}

	/**
	 * Malformed or unregistered ids both give null.
	 */
	private static @Nullable Item item(String id) {
		Identifier parsed = Identifier.tryParse(id);
		return parsed == null ? null : BuiltInRegistries.ITEM.getOptional(parsed).orElse(null);
	}
}
