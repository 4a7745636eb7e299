/*
 * Builds a blacksmith villager's trade list and turns forge slips back into finished gear. place
 * ranks the smith, and addOffers uses that rank to pick treatises, canons, pattern books and
 * commissions, with commission prices and materials from the forge rules data. A bought commission
 * is a slip holding a ForgeOrder; redeem later checks its due time, takes any item the grade's
 * rules ask for, and hands over the stack built by forged.
 */
package com.syrobex.murimcraft.forge;

import com.syrobex.murimcraft.forge.convergence.ConvergenceItems;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.npc.EssentialCatalog;
import com.syrobex.murimcraft.npc.NpcTier;
import com.syrobex.murimcraft.npc.NpcTiers;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/** 铁匠的摊位：行当决定地位，地位决定卖的货 — 定做的定价来自 {@link ForgeRules.Commission}。 */
public final class ForgeCommissions {
	/** 定做条目里的占位标记：换成该铁匠所属门派的兵器。 */
	public static final Identifier SECT_WEAPON = Identifier.fromNamespaceAndPath("murimcraft", "sect_weapon");

	private ForgeCommissions() {
	}

	/** 行当定摊：要人为名匠，带城职的坐城，有门派的坐门，其余为村匠。 */
	public static ForgeRules.Smith place(SectVillager smith) {
		// Checks run in priority order: an essential-tier NPC is a master even with a city role or
		// sect, and a city role outranks sect membership.
		var standing = NpcTiers.standing(smith);
		if (standing != null && standing.tier() == NpcTier.ESSENTIAL) {
			return ForgeRules.Smith.MASTER;
		}
		if (!smith.cityRole().isEmpty()) {
			return ForgeRules.Smith.CITY;
		}
		return smith.sect().getPath().isEmpty() ? ForgeRules.Smith.VILLAGE : ForgeRules.Smith.SECT;
	}

	/** 挂出交易：行当决定供应，全靠数据，注册表里没有的物品就不挂那一行。 */
	public static void addOffers(SectVillager smith, MerchantOffers offers) {
		ForgeRules rules = ForgeGrades.rules(smith.level().registryAccess());
		// Without forge rules data nothing is listed, not even the fixed treatise and canon offers
		// below.
		if (rules == null) {
			return;
		}
		ForgeRules.Smith place = place(smith);
		if (place != ForgeRules.Smith.VILLAGE) {
			offers.add(new MerchantOffer(
					new ItemCost(MurimItems.TAEL.get(), 30),
					new ItemStack(SmithyBlocks.SMITH_TREATISE.get()), 1, 15, 0.0F));
		}
		if (place == ForgeRules.Smith.MASTER) {
			var standing = NpcTiers.standing(smith);
			// Only the master whose identity matches the Longquan catalog entry gets the three
			// canons and the eye; any other master sells the mountain canon instead.
			boolean longquan = standing != null && EssentialCatalog.LONGQUAN_MASTER.id().equals(standing.identity());
			if (longquan) {
				// 龙泉名匠另卖三卷经章。
				for (var canon : List.of(ConvergenceItems.CANON_STREAM,
						ConvergenceItems.CANON_FIRE, ConvergenceItems.CANON_HEAVEN)) {
					offers.add(new MerchantOffer(
							new ItemCost(MurimItems.TAEL.get(), 64),
							new ItemStack(canon.get()), 1, 30, 0.0F));
				}
				// 以及神匠之眼。
				offers.add(new MerchantOffer(
						new ItemCost(MurimItems.TAEL.get(), ForgeCommissions.SMITHS_EYE_TAELS),
						new ItemStack(ConvergenceItems.SMITHS_EYE.get()), 2, 20, 0.0F));
			} else {
				offers.add(new MerchantOffer(
						new ItemCost(MurimItems.TAEL.get(), 64),
						new ItemStack(ConvergenceItems.CANON_MOUNTAIN.get()), 1, 30, 0.0F));
			}
		}
		// 该行当有售且定了价的图谱。
		for (var entry : PatternKnowledge.books(smith.level().registryAccess())) {
			var book = entry.getValue();
			// A zero or negative price keeps a book unlisted even when this rank is among its
			// sellers.
			if (book.soldBy().contains(place) && book.price() > 0) {
				offers.add(new MerchantOffer(
						new ItemCost(MurimItems.TAEL.get(), book.price()),
						PatternBookItem.book(entry.getKey()), book.uses(), 15, 0.0F));
			}
		}
		for (ForgeRules.Commission commission : rules.commissions()) {
			if (!commission.smiths().contains(place)) {
				continue;
			}
			// A missing material skips the whole commission, since each of its offers uses that
			// material as the second cost.
			Optional<Item> material = BuiltInRegistries.ITEM.getOptional(commission.material());
			if (material.isEmpty()) {
				continue;
			}
			// SECT_WEAPON 换成本门兵器；找不到的物品跳过。
			for (Identifier id : commission.items()) {
				// Each listed item becomes its own offer; the placeholder resolves to this smith's
				// sect weapon, so one commission entry yields different blades at different sects.
				Identifier item = SECT_WEAPON.equals(id) ? BuiltInRegistries.ITEM.getKey(SectVillager.weaponOf(smith.sect()).getItem()) : id;
				if (BuiltInRegistries.ITEM.getOptional(item).filter(i -> i != Items.AIR).isEmpty()) {
					continue;
				}
				// The buyer pays taels plus the material and receives a slip, not the gear; the
				// order's last field starts at 0 here.
				offers.add(new MerchantOffer(
						new ItemCost(MurimItems.TAEL.get(), commission.taels()),
						Optional.of(new ItemCost(material.get(), commission.count())),
						slip(new ForgeOrder(item, commission.grade(), commission.quality(), commission.days(), 0L)),
						commission.uses(), 10, 0.0F));
			}
		}
	}

	/** 写好定单的取货单。 */
	public static ItemStack slip(ForgeOrder order) {
		ItemStack stack = new ItemStack(MurimItems.FORGE_SLIP.get());
		stack.set(MurimItems.FORGE_ORDER.get(), order);
		return stack;
	}

	/** 取货：日子到了交货；没到说还要等几日。 */
	public static boolean redeem(SectVillager smith, ServerPlayer player, InteractionHand hand) {
		ItemStack held = player.getItemInHand(hand);
		// Returns false only with no order or a non-blacksmith villager; every later path returns
		// true, consuming the click.
		ForgeOrder order = held.get(MurimItems.FORGE_ORDER.get());
		if (order == null || smith.profession() != VillageProfession.BLACKSMITH) {
			return false;
		}
		long now = player.level().getGameTime();
		order = order.stamped(now);
		// The stamped order is written back onto the slip before the readiness check, so an early
		// visit still updates the held slip.
		held.set(MurimItems.FORGE_ORDER.get(), order);
		if (!order.ready(now)) {
			// Remaining ticks round up to whole 24000-tick days, at least one: 30000 ticks left
			// gives (30000 + 23999) / 24000 = 2 days.
			long days = Math.max(1L, (order.readyAt() - now + 24000L - 1L) / 24000L);
			player.sendSystemMessage(Component.translatable("murimcraft.forge.order.wait", days));
			return true;
		}
		// 该阶定单要交回的物件，先收取；交不出就不交货。
		Optional<Identifier> hmrCollect = collect(player.level().registryAccess(), order);
		// If the collected item cannot be taken, the slip is kept and nothing is delivered.
		if (hmrCollect.isPresent() && !RareMetals.takeCollect(player, hmrCollect.get())) {
			return true;
		}
		ItemStack blade = forged(player, order, smith.getName().getString());
		if (blade.isEmpty()) {
			return true;
		}
		// Only one slip is used up; if it was the last in the hand the gear takes its place,
		// otherwise it goes to the inventory or is dropped when that is full.
		held.shrink(1);
		if (held.isEmpty()) {
			player.setItemInHand(hand, blade);
		} else if (!player.getInventory().add(blade)) {
			player.drop(blade, false, Prediction.PREDICTED);
		}
		player.level().playSound(null, smith.blockPosition(), SoundEvents.ANVIL_USE, SoundSource.NEUTRAL, 0.5F, 1.2F);
		player.sendSystemMessage(Component.translatable("murimcraft.forge.order.done",
				Component.translatable("murimcraft.forge.grade." + order.grade().id()).withStyle(order.grade().color),
				blade.getHoverName()));
		return true;
	}

	/** 同阶委托登记的收取物：取第一条带 collect 的同阶委托。 */
	public static Optional<Identifier> collect(RegistryAccess access, ForgeOrder order) {
		ForgeRules rules = ForgeGrades.rules(access);
		if (rules == null) {
			return Optional.empty();
		}
		for (ForgeRules.Commission commission : rules.commissions()) {
			// Only grade is matched, so the first commission of that grade with a collect entry
			// decides, whichever smith or item the slip came from.
			if (commission.grade() == order.grade() && commission.collect().isPresent()) {
				return commission.collect();
			}
		}
		return Optional.empty();
	}

	/** 把单子铸成带阶品的物品；物品不存在时返回空。 */
	public static ItemStack forged(ServerPlayer player, ForgeOrder order, String smithName) {
		Optional<Item> item = BuiltInRegistries.ITEM.getOptional(order.item()).filter(i -> i != Items.AIR);
		if (item.isEmpty()) {
			return ItemStack.EMPTY;
		}
		// Names longer than 64 characters are cut to 64, matching the smith field limit in the
		// ForgeGrade codec.
		var smith = smithName.length() > 64 ? smithName.substring(0, 64) : smithName;
		ForgeGrade grade = new ForgeGrade(order.grade(), order.quality(), smith, "", player.level().getGameTime());
		ItemStack out = ForgeGrades.apply(player.level().registryAccess(), new ItemStack(item.get()), grade);
		ForgedGear.apply(player.level().registryAccess(), out, null, grade);
		return out;
	}

	/** 神匠之眼的售价（两）。 */
	public static final int SMITHS_EYE_TAELS = 48;
}
