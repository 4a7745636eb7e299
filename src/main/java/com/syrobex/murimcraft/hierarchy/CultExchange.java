package com.syrobex.murimcraft.hierarchy;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * <b>Tribute and purchase</b> — items traded for merit off the sect's own {@code exchange} table
 * ({@link Hierarchy#exchange}), and merit spent in the sect's shop ({@link MeritShop}).
 */
public final class CultExchange {
	private CultExchange() {
	}

	/** What one of this stack is worth to {@code exchange} — the richest offer any of its rules grants. {@code 0} declines it. */
	public static int each(ItemStack stack, Hierarchy.Exchange exchange) {
		if (stack.isEmpty()) {
			return 0;
		}
		Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		int best = 0;
		for (Hierarchy.Offer offer : exchange.offers()) {
			// An offer may match by item, by tag or both; the best value wins and offers never add
			// up.
			if (offer.item().filter(id::equals).isPresent()) {
				best = Math.max(best, offer.merit());
			}
			if (offer.tag().isPresent()
					&& stack.is(TagKey.create(Registries.ITEM, offer.tag().get()))) {
				best = Math.max(best, offer.merit());
			}
		}
		return best;
	}

	/**
	 * Take the tribute: every stack in the inventory that the sect will weigh, as far as the room
	 * left under the merit cap allows, granted through {@link CultMerit#grant}.
	 *
	 * @return the merit gained
	 */
	public static int tribute(ServerPlayer player, boolean tellIfNone) {
		Optional<Hierarchy> h = CultMerit.hierarchy(player);
		if (h.isEmpty()) {
			if (tellIfNone) {
				say(player, "murimcraft.cult.refuse.not_member");
			}
			return 0;
		}
		int total = 0;
		// Room left under the merit cap; items beyond it stay in the inventory.
		long room = Math.max(0, 1000000 - CultMerit.state(player).earned());
		Inventory inventory = player.getInventory();
		for (int i = 0; i < inventory.getContainerSize() && room > 0; i++) {
			ItemStack stack = inventory.getItem(i);
			int each = each(stack, h.get().exchange());
			if (each <= 0) {
				continue;
			}
			// Takes only as many as fit whole in the room; a stack worth more than the room left
			// is left untouched.
			int take = (int) Math.min(stack.getCount(), room / each);
			if (take <= 0) {
				continue;
			}
			total += each * take;
			room -= (long) each * take;
			stack.shrink(take);
		}
		if (total <= 0) {
			if (tellIfNone) {
				say(player, SectSeats.voice(h.get(), "tribute.none"));
			}
			return 0;
		}
		// The merit granted may differ from the items' total, so the message reports what grant
		// returned.
		int gained = CultMerit.grant(player, total, CultMerit.REASON_TRIBUTE, false);
		say(player, SectSeats.voice(h.get(), "tribute"), gained);
		return gained;
	}

	/** Print the shelves: what the sect has for sale, at what price, and the rank each needs. */
	public static void list(ServerPlayer player) {
		Optional<Hierarchy> found = CultMerit.hierarchy(player);
		if (found.isEmpty()) {
			say(player, "murimcraft.cult.refuse.not_member");
			return;
		}
		Hierarchy h = found.get();
		List<Hierarchy.ManualSale> sales = MeritShop.sales(player, h);
		if (sales.isEmpty()) {
			say(player, "murimcraft.cult.buy.closed");
			return;
		}
		MutableComponent out = Component.translatable("murimcraft.cult.buy.shop").withStyle(ChatFormatting.DARK_RED);
		for (Hierarchy.ManualSale sale : sales) {
			// The rank named as needed for each sale.
			int gate = h.indexOf(sale.rank());
			out.append("\n").append(Component.translatable("murimcraft.cult.buy.line",
					MeritShop.saleStack(player.level().registryAccess(), sale.item()).getHoverName(), sale.price(),
					SectRanks.rankName(h, gate))
					.withStyle(ChatFormatting.RED));
		}
		player.sendSystemMessage(out);
	}

	/**
	 * Try to buy {@code item} from the sect's shop.
	 *
	 * @return whether the purchase went through
	 */
	public static boolean buy(ServerPlayer player, Identifier item) {
		// Only an OK result counts; every refusal returns false so the command returns 0.
		return MeritShop.purchase(player, item, true) == MeritShop.Result.OK;
	}

	private static void say(ServerPlayer player, String key, Object... args) {
		player.sendSystemMessage(Component.translatable(key, args).withStyle(ChatFormatting.DARK_RED));
	}
}
