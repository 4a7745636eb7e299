package com.syrobex.murimcraft.strategy;

import com.syrobex.murimcraft.war.WarEnd;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarState;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The strategy clock of the single continuing world.
 *
 * <p>A live tick and a start-up catch-up run exactly the same daily step:
 * {@link StrategyWorld#tick}, notice delivery, loaded ground, and a press on
 * every active war.
 */
public final class StrategyTicker {
	private StrategyTicker() {}

	public static void register() {
		NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> onStart(event.getServer()));
		NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> onTick(event.getServer()));
	}

	public static void onStart(MinecraftServer server) {
		StrategyLedger ledger = StrategyLedger.get(server);
		if (server instanceof GameTestServer) {
			// Game tests park the clock far ahead so no catch-up or daily step runs during a test.
			ledger.touch(Long.MAX_VALUE / 4);
			return;
		}
		StrategyRules rules = StrategyService.rules(server);
		// One strategy minute is 1200 game ticks, a real minute at 20 ticks per second.
		long index = server.overworld().getGameTime() / 1_200L;
		long behind = Math.max(0L, index - ledger.lastWarMinute());
		// Catch-up is capped by the rules; with 30 minutes a day and 100 behind, 3 days are due
		// before the cap applies.
		int days = (int) Math.min(rules.clock().catchupDays(), behind / rules.clock().minutesPerDay());
		if (days > 0) advance(server, ledger, days);
		// Keep only the leftover fraction of a day; days past the catch-up cap are dropped.
		ledger.touch(index - (behind % rules.clock().minutesPerDay()));
	}

	static void onTick(MinecraftServer server) {
		// Game tests never advance the clock on ticks; only the start-up anchor applies to them.
		if (server instanceof GameTestServer) return;
		StrategyRules rules = StrategyService.rules(server);
		long index = server.overworld().getGameTime() / 1_200L;
		StrategyLedger ledger = StrategyLedger.get(server);
		long last = ledger.lastWarMinute();
		int minutesPerDay = rules.clock().minutesPerDay();
		int days = daysDue(last, index, minutesPerDay);
		if (days <= 0) return;
		advance(server, ledger, days);
		ledger.touch(consumedTo(last, index, minutesPerDay));
	}

	/** Whole strategy days between two minutes, after capping the gap at 1440 minutes. */
	static int daysDue(long last, long index, int minutesPerDay) {
		if (index <= last) return 0;
		// A live gap is capped at one real day of minutes, so a long stall cannot flood ticks with
		// catch-up.
		long minutes = Math.min(index - last, 24L * 60L);
		return (int) (minutes / minutesPerDay);
	}

	/** The new consumed minute for that capped clock, retaining the fraction. */
	static long consumedTo(long last, long index, int minutesPerDay) {
		long minutes = Math.min(index - last, 24L * 60L);
		// Minutes past the cap are dropped, not carried; only the remainder within a day is kept.
		return index - (minutes % minutesPerDay);
	}

	private static void advance(MinecraftServer server, StrategyLedger ledger, int days) {
		StrategyWorld world = ledger.world();
		for (int i = 0; i < days; i++) {
			// Rules are reread every day, so a data-pack change takes effect mid-advance.
			world.tick(StrategyService.rules(server), 1);
			StrategyService.deliver(server, world);
			// Sealed projects advance only in terrain that is already loaded.
			StrategyGround.advanceLoaded(server.overworld());
			// Every active war is pressed once a day.
			for (WarState.War war : WarLedger.get(server).state().wars()) {
				if (war.end() != WarEnd.ACTIVE) continue;
				StrategyService.press(server, world, war.attacker().toString(), war.defender().toString());
			}
		}
		// Saved once after all days, so an interrupted advance persists none of its days.
		ledger.saved();
	}
}
