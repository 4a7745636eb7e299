package com.syrobex.murimcraft.mission;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.economy.PersonalTaels;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.site.SectMaster;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Giving, counting and paying sect hunt orders: the sect master hands them out, hostile kills count
 * towards them, and reporting back to the master pays them.
 */
public final class SectMissions {

	/** Merit reason for a paid hunt order. */
	public static final Identifier REASON_MISSION = Identifier.fromNamespaceAndPath("murimcraft", "mission");

	/** Listeners told of every hostile kill made by a player. */
	private static final List<BiConsumer<ServerPlayer, LivingEntity>> HOSTILE_KILLS =
			new CopyOnWriteArrayList<>();

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private SectMissions() {}

	/** Registers a listener for every hostile kill made by a player. */
	public static void onHostileKill(BiConsumer<ServerPlayer, LivingEntity> hook) {
		// The copy-on-write list lets hooks register while a kill is being dispatched without
		// disturbing the loop.
		HOSTILE_KILLS.add(hook);
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
			// Cancelled deaths, and kills by anything other than a server player, including arrows
			// shot by mobs, count for nothing.
			if (e.isCanceled() || !(e.getSource().getEntity() instanceof ServerPlayer killer)) {
				return;
			}
			// The order counts the kill before the hooks run, so hooks already see the updated
			// tally.
			onKill(killer, e.getEntity());
			if (hostile(killer, e.getEntity())) {
				for (var hook : HOSTILE_KILLS) {
					hook.accept(killer, e.getEntity());
				}
			}
		});
	}

	/**
	 * Whether the death is one the hunt can count at all: hostiles only, and never the killer's own
	 * death.
	 */
	public static boolean hostile(ServerPlayer killer, LivingEntity victim) {
		return victim instanceof Enemy && victim != killer;
	}

	public static SectMission get(ServerPlayer player) {
		return player.getData(MurimAttachments.SECT_MISSION);
	}

	/** Parks {@code mission} on {@code player}, skipping the write when nothing changed. */
	static void put(ServerPlayer player, SectMission mission) {
		// Records compare by value, so an unchanged order triggers no attachment write.
		if (!mission.equals(get(player))) {
			player.setData(MurimAttachments.SECT_MISSION, mission);
		}
	}

	/**
	 * Counts one hostile brought down, if the player is out on an order.
	 *
	 * @return whether the order took the kill
	 */
	public static boolean onKill(ServerPlayer killer, LivingEntity victim) {
		if (!hostile(killer, victim)) {
			return false;
		}
		SectMission mission = get(killer);
		// A finished order takes no more kills until it has been reported.
		if (!mission.activeFor(MurimAttachments.get(killer).sect()) || mission.done()) {
			return false;                           // no open order for this sect
		}
		SectMission next = mission.withKill();
		put(killer, next);
		// The overlay shows either the ready line or a running tally such as 3 / 10.
		killer.sendOverlayMessage(next.done()
				? Component.translatable("murimcraft.mission.hunt.ready")
				: Component.translatable("murimcraft.mission.hunt.progress",
						next.kills(), next.target()));
		return true;
	}

	/**
	 * The master sends the player out; coming back to report is what pays, and it is the reporting —
	 * not the killing — that ends the order.
	 *
	 * @return whether the master answered about a mission at all
	 */
	public static boolean talk(ServerPlayer player, SectMaster master) {
		// Both the player's sect and the master's hall have to match before any order talk
		// happens.
		Optional<Identifier> sect = ownSect(player, master);
		if (sect.isEmpty()) {
			return false;                           // not his hall: say nothing at all
		}
		SectMission mission = get(player);
		if (mission.activeFor(sect)) {
			// Already on an order: pay it or remind, never hand out a second one.
			if (mission.done()) {
				pay(player, master, mission);
			} else {
				say(player, master, Component.translatable("murimcraft.mission.hunt.remind",
						mission.kills(), mission.target()));
			}
			return true;
		}
		// Only reached with no open order of this sect; an order from an old sect is overwritten
		// here.
		int realm = MurimAttachments.get(player).realm();
		if (!SectMissionMath.strongEnough(realm)) {
			say(player, master, Component.translatable("murimcraft.mission.too_weak"));
			return true;
		}
		// The sect is present at this point because the empty case returned above.
		SectMission order = SectMission.hunt(sect.get(), realm);
		put(player, order);
		say(player, master, Component.translatable("murimcraft.mission.hunt.given", order.target()));
		return true;
	}

	/**
	 * Pays a finished order of the player's own sect.
	 *
	 * @return whether an order was paid
	 */
	public static boolean turnIn(ServerPlayer player, SectMaster master) {
		Optional<Identifier> sect = ownSect(player, master);
		if (sect.isEmpty()) {
			return false;
		}
		SectMission mission = get(player);
		if (mission.activeFor(sect) && mission.done()) {
			pay(player, master, mission);
			return true;
		}
		return false;
	}

	/**
	 * Whether the player holds an unfinished order of their own sect and {@code master} is that sect's
	 * master.
	 */
	public static boolean dropping(ServerPlayer player, SectMaster master) {
		SectMission mission = get(player);
		// The sect check uses the player's attachment; ownSect has already matched it to this
		// master.
		return ownSect(player, master).isPresent() && mission.activeFor(MurimAttachments.get(player).sect())
				&& !mission.done();
	}

	/** The player's sect, if {@code master} is that sect's master; empty otherwise. */
	private static Optional<Identifier> ownSect(ServerPlayer player, SectMaster master) {
		Optional<Identifier> sect = MurimAttachments.get(player).sect();
		// A non-master in the sect's hall never answers about orders.
		return master.isMaster() && sect.isPresent() && sect.get().equals(master.sect())
				? sect : Optional.empty();
	}

	/**
	 * Abandons an unfinished order, telling the player how far it had got.
	 *
	 * @return whether an order was dropped
	 */
	public static boolean drop(ServerPlayer player) {
		SectMission mission = get(player);
		// NONE has target zero, so there is nothing to drop; a finished order is kept until it is
		// paid.
		if (mission.target() > 0 && !mission.done()) {
			put(player, SectMission.NONE);
			player.sendSystemMessage(Component.translatable("murimcraft.mission.hunt.dropped",
					mission.kills(), mission.target()));
			return true;
		}
		return false;
	}

	private static void pay(ServerPlayer player, SectMaster master, SectMission mission) {
		// The order is cleared before any reward is given, so anything re-entered during the
		// payout sees no finished order to pay a second time.
		put(player, SectMission.NONE);

		int emeralds = SectMissionMath.emeralds(mission.realm());
		giveBesideHand(player, new ItemStack(Items.EMERALD, emeralds));

		int taels = PersonalTaels.get(player.level().registryAccess()).missionTaels(mission.realm());
		// Taels are handed out in stacks of at most 64; 150 taels arrive as 64, 64 and 22.
		for (int left = taels; left > 0; left -= 64) {
			giveBesideHand(player, new ItemStack(MurimItems.TAEL.get(), Math.min(64, left)));
		}

		say(player, master, Component.translatable("murimcraft.mission.hunt.paid", emeralds, taels));
		// Merit uses the realm stored on the order, not the player's realm now.
		CultMerit.award(player, SectMissionMath.merit(mission.realm()), REASON_MISSION);
		master.level().playSound(null, master.blockPosition(), SoundEvents.PLAYER_LEVELUP,
				SoundSource.NEUTRAL, 0.8F, 1.2F);
		Murimcraft.LOGGER.debug("{} finished a {} hunt order ({} kills)",
				player.getScoreboardName(), mission.sect().orElse(null), mission.target());
	}

	/**
	 * Gives {@code stack} to the player. When the selected slot is empty, the stack is merged into and
	 * placed in the other main inventory slots first, so the empty hand stays empty where possible.
	 */
	public static void giveBesideHand(ServerPlayer player, ItemStack stack) {
		Inventory inv = player.getInventory();
		// With an item already in hand, the stack goes straight to the normal add.
		if (inv.getSelectedItem().isEmpty()) {
			int hand = inv.getSelectedSlot();
			// The first pass tops up matching stacks outside the selected slot, and only then are
			// empty slots filled.
			for (int i = 0; i < Inventory.INVENTORY_SIZE && !stack.isEmpty(); i++) {
				ItemStack slot = inv.getItem(i);
				if (i != hand && ItemStack.isSameItemSameComponents(slot, stack)) {
					int moved = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
					if (moved > 0) {
						slot.grow(moved);
						stack.shrink(moved);
					}
				}
			}
			for (int i = 0; i < Inventory.INVENTORY_SIZE && !stack.isEmpty(); i++) {
				if (i != hand && inv.getItem(i).isEmpty()) {
					// Splitting off the full count leaves the stack empty, which ends the loop.
					inv.setItem(i, stack.split(stack.getCount()));
				}
			}
			inv.setChanged();
		}
		// Whatever is left goes through the normal inventory, or is dropped at his feet.
		if (!stack.isEmpty() && !inv.add(stack)) {
			// The part that does not fit is dropped at the player's feet rather than lost.
			player.drop(stack, false, Prediction.PREDICTED);
		}
	}

	private static void say(ServerPlayer player, SectMaster master, Component line) {
		player.sendSystemMessage(
				Component.translatable("murimcraft.master.say", master.getName(), line));
	}
}
