package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.combat.TechniqueCaster;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.faction.FactionMobs;
import com.syrobex.murimcraft.faction.FactionView;
import com.syrobex.murimcraft.faction.FactionWarrior;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.faction.Standing;

import java.util.Map;
import java.util.Optional;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** The faction layer end to end: standing deeds, the gates they open, and how practised arts move standing. */
final class FactionGameTests {
	private FactionGameTests() {}

	static void register() {
		CoreGameTests.test("faction_standing_deeds", 20, 2, FactionGameTests::standingDeeds);
		CoreGameTests.test("faction_green_forest", 40, 8, FactionGameTests::greenForest);
		CoreGameTests.test("faction_bandits", 20, 2, FactionGameTests::bandits);
	}

	/**
	 * Deeds: killing a villager lowers righteous standing and pleases the demonic cult; standing survives death;
	 * HATED locks trade while DISTRUSTED does not; a sect decides affiliation; and killing a cultist angers the cult
	 * while pleasing the righteous.
	 */
	private static void standingDeeds(GameTestHelper helper) {
		// Mock players, so nothing here depends on a connected client; each one is handed to
		// CombatGameTests.done at the end.
		ServerPlayer p = helper.makeMockServerPlayerInLevel();
		helper.assertTrue(Factions.get(p).equals(Standing.EMPTY), "a new player starts neutral");
		// the player kills a villager
		Villager villager = helper.spawnWithNoFreeWill(EntityType.VILLAGER, new Vec3(1.5, 1, 1.5));
		// 10000 is far above a villager's health, so this hit kills it and credits the kill to p
		// through the player attack source.
		villager.hurtServer(helper.getLevel(), helper.getLevel().damageSources().playerAttack(p), 10000);
		Standing s = Factions.get(p);
		helper.assertTrue(s.get(Factions.RIGHTEOUS) < -50, "murder lowers righteous standing: " + s);
		helper.assertTrue(s.get(Factions.DEMONIC) > 0, "and the demonic cult approves: " + s);

		// attachments copied on respawn carry the standing over
		ServerPlayer copy = helper.makeMockServerPlayerInLevel();
		// The true flag is what respawn passes when the player dies; it checks that standing is
		// carried across death, not only across a dimension change.
		copy.copyAttachmentsFrom(p, true);
		helper.assertTrue(Factions.get(copy).equals(s), "standing survives death");

		// HATED: villages fear the player
		Factions.set(p, Factions.RIGHTEOUS, -400);
		helper.assertTrue(Factions.fearedByVillages(p), "HATED: golems hunt, villagers flee");

		// the gates: trade is refused at HATED
		Villager trader = helper.spawnWithNoFreeWill(EntityType.VILLAGER, new Vec3(1.5, 1, 1.5));
		// The trade gate is a cancelled interact event, so posting the event directly tests the
		// gate without opening a trade screen.
		helper.assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, trader)).isCanceled(),
			"a hated player cannot trade");
		Factions.set(p, Factions.RIGHTEOUS, -200); // DISTRUSTED does not lock trade
		helper.assertFalse(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, trader)).isCanceled(),
			"distrusted still trades");

		// joining a sect sets the affiliation
		MurimAttachments.update(p, c -> c.withSect(Optional.of(id("heavenly_demon"))));
		helper.assertTrue(Factions.affiliation(p).equals(Optional.of(Factions.DEMONIC)), "sect decides affiliation");
		helper.assertTrue(Factions.attitude(p, Factions.DEMONIC) == Standing.Attitude.FRIENDLY, "the cult greets its own");
		helper.assertTrue(FactionView.of(p).stream().anyMatch(r -> r.affiliated() && r.faction().equals(Factions.DEMONIC)), "view rows");

		// killing a member of a faction
		ServerPlayer killer = helper.makeMockServerPlayerInLevel();
		// p, now in the cult's sect, is the victim; the deed map has a single kill_member entry
		// naming DEMONIC.
		helper.assertTrue(Factions.killDeeds(p).equals(Map.of("kill_member", Factions.DEMONIC)), "a cultist counts as a member");
		// apply the kill deeds directly instead of through a real kill
		Factions.killDeeds(p).forEach((deed, target) -> Factions.deed(killer, deed, target));
		helper.assertTrue(Factions.get(killer).get(Factions.DEMONIC) < 0, "killing a cultist angers the cult");
		helper.assertTrue(Factions.get(killer).get(Factions.RIGHTEOUS) > 0, "and pleases the righteous by spill");
		CombatGameTests.done(helper, p, copy, killer);
	}

	/**
	 * Unorthodox arts raise unorthodox standing; martial forms do not move standing at all.
	 */
	private static void greenForest(GameTestHelper helper) {
		Identifier cleaver = id("green_forest_cleaver"); // a form
		Identifier powder = id("green_forest_lime_powder");
		ServerPlayer p = CombatGameTests.caster(helper, 5, powder);
		// The cleaver is learned outright, not through a caster, so it is a known form without a
		// second caster setup.
		MurimAttachments.update(p, c -> c.withSect(Optional.of(id("green_forest"))).learn(cleaver));
		helper.assertTrue(Factions.affiliation(p).equals(Optional.of(Factions.UNORTHODOX)), "green forest is unorthodox");

		helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), p, powder) == TechniqueCaster.Result.OK, "lime powder casts");
		helper.assertTrue(Factions.get(p).get(Factions.UNORTHODOX) == 1, "unorthodox art +1");

		// The 30-tick wait lets the first cast's cooldown or busy state clear; the 40-tick test
		// limit must stay above this delay.
		helper.runAfterDelay(30L, () -> {
			helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), p, cleaver) == TechniqueCaster.Result.OK, "the cleaver form casts");
			// Still 1: the form cast adds nothing on top of the powder's +1.
			helper.assertTrue(Factions.get(p).get(Factions.UNORTHODOX) == 1, "martial forms do not move standing");
			CombatGameTests.done(helper, p);
		});
	}

	/**
	 * The bandit: unorthodox, hunts strangers but not sworn brothers or those the Green Forest respects,
	 * counts as a member when killed, and has a loot table that loads.
	 */
	private static void bandits(GameTestHelper helper) {
		FactionWarrior bandit = helper.spawnWithNoFreeWill(FactionMobs.GREEN_FOREST_BANDIT.get(), new Vec3(1.5, 1, 1.5));
		helper.assertTrue(bandit.faction().equals(Optional.of(Factions.UNORTHODOX)), "bandits are unorthodox");

		ServerPlayer stranger = helper.makeMockServerPlayerInLevel();
		ServerPlayer brother = helper.makeMockServerPlayerInLevel();
		MurimAttachments.update(brother, c -> c.withSect(Optional.of(id("green_forest"))));
		helper.assertTrue(bandit.hunts(stranger), "a stranger gets robbed");
		helper.assertFalse(bandit.hunts(brother), "a sworn brother does not");

		// 300 in UNORTHODOX is taken to be the respected threshold that stops the hunt.
		Factions.set(stranger, Factions.UNORTHODOX, 300);
		helper.assertFalse(bandit.hunts(stranger), "nor anyone the Green Forest respects");

		helper.assertTrue(Factions.killDeeds(bandit).equals(Map.of("kill_member", Factions.UNORTHODOX)), "kill_member");
		// A missing loot table resolves to LootTable.EMPTY instead of throwing, so a reference
		// comparison catches a bad id.
		helper.assertTrue(helper.getLevel().getServer().reloadableRegistries().getLootTable(bandit.getLootTable().orElseThrow()) != LootTable.EMPTY,
			"loot table loads");
		CombatGameTests.done(helper, stranger, brother);
	}

	static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("murimcraft", path);
	}
}
