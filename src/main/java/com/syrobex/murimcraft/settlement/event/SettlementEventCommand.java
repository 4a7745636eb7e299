/*
 * Builds the admin "event" command tree under the mod's root command and ties each subcommand to a
 * handler that acts on the settlement around the caller. Every handler first turns the caller's
 * position into a block position. It then either finds the settlement there with
 * SettlementLocator.at and starts an event through SettlementEvents.start, or stops, advances or
 * toggles whatever is running at that position. Four builders shape the nodes: horde, verb (start
 * and stop only), bare (verb plus running on its own) and life (running on its own, plus an
 * optional quarantine node). Handlers report through translatable messages and return a count as
 * the command result.
 */
package com.syrobex.murimcraft.settlement.event;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.syrobex.murimcraft.command.MurimPerms;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

/**
 * Admin {@code event} commands. The horde has start / stop / wave sub-nodes; the other verbs
 * take start and stop. Life events and bare verbs also start when called alone, and plague
 * adds a quarantine toggle.
 */
public final class SettlementEventCommand {
	private SettlementEventCommand() {}

	/**
	 * Hangs twelve event nodes under one "event" literal, then attaches that literal to the node
	 * from MurimPerms.root and registers the whole tree once.
	 */
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		LiteralArgumentBuilder<CommandSourceStack> event = MurimPerms.admin("event");
		event.then(horde());
		event.then(verb("bandit", BanditRaidBehavior.ID));
		event.then(verb("beast", BeastAttackBehavior.ID));
		event.then(verb("fire", FireBehavior.ID));
		event.then(verb("assassin", AssassinBehavior.ID));
		event.then(life("plague", PlagueBehavior.ID, true));
		event.then(life("famine", FamineBehavior.ID, false));
		event.then(life("infiltrator", InfiltratorBehavior.ID, false));
		event.then(bare("rival_siege", RivalSiegeBehavior.ID));
		event.then(bare("vengeful_duel", VengefulDuelBehavior.ID));
		event.then(bare("martial_festival", MartialFestivalBehavior.ID));
		event.then(bare("heavenly_phenomenon", HeavenlyPhenomenonBehavior.ID));
		dispatcher.register(MurimPerms.root(dispatcher).then(event));
	}

	// ─── Builders ────────────────────────────────────────────────────────────

	private static LiteralArgumentBuilder<CommandSourceStack> horde() {
		// The bare literal and "start" both call startHorde. Brigadier rejects a wave number
		// outside 1 to 10 before wave runs, and that upper bound of 10 is also the total shown in
		// wave's message.
		return MurimPerms.admin("horde")
				.executes(c -> startHorde(c.getSource()))
				.then(MurimPerms.admin("start").executes(c -> startHorde(c.getSource())))
				.then(MurimPerms.admin("stop").executes(c -> stopHorde(c.getSource())))
				.then(MurimPerms.admin("wave")
						.then(MurimPerms.arg("n", IntegerArgumentType.integer(1, 10))
								.executes(c -> wave(c.getSource(), IntegerArgumentType.getInteger(c, "n")))));
	}

	/**
	 * The returned node has no executes of its own, so the name alone is an incomplete command.
	 * Stop ignores the id, so "bandit stop" and "fire stop" make the same position-based call.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> verb(String name, Identifier id) {
		return MurimPerms.admin(name)
				.then(MurimPerms.admin("start").executes(c -> start(c.getSource(), id)))
				.then(MurimPerms.admin("stop").executes(c -> stop(c.getSource())));
	}

	private static LiteralArgumentBuilder<CommandSourceStack> bare(String name, Identifier id) {
		// Adds executes to the node that verb built, so the name alone starts the event just as
		// "start" does.
		return verb(name, id).executes(c -> start(c.getSource(), id));
	}

	/**
	 * The name also builds the start message key, so each life event needs a
	 * "murimcraft.event.<name>.command.start" translation. Only a true quarantine flag, as plague
	 * passes, adds the quarantine child.
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> life(String name, Identifier id, boolean quarantine) {
		LiteralArgumentBuilder<CommandSourceStack> node = MurimPerms.admin(name)
				.executes(c -> startLife(c.getSource(), id, name));
		node.then(MurimPerms.admin("start").executes(c -> startLife(c.getSource(), id, name)));
		node.then(MurimPerms.admin("stop").executes(c -> stop(c.getSource())));
		if (quarantine) node.then(MurimPerms.admin("quarantine").executes(c -> quarantine(c.getSource())));
		return node;
	}

	// ─── Handlers ────────────────────────────────────────────────────────────

	private static int start(CommandSourceStack source, Identifier id) {
		ServerLevel level = source.getLevel();
		BlockPos pos = BlockPos.containing(source.getPosition());
		SettlementSite site = SettlementLocator.at(level, pos);
		EventState state = SettlementEvents.start(level, site, id, level.getGameTime());
		// The display name key is built from the id's path, so every behavior id needs a matching
		// ".name" translation. The site's centre coordinates follow as message arguments.
		source.sendSuccess(() -> Component.translatable("murimcraft.event.command.start",
				Component.translatable("murimcraft.event." + id.getPath() + ".name"), site.display(),
				site.center().getX(), site.center().getY(), site.center().getZ()), true);
		// Floored at 1, so the result stays positive when nothing is left to spawn or alive. For
		// example, 6 unspawned and 0 living gives 6, and 0 and 0 gives 1.
		return Math.max(1, state.unspawned + state.counter("living"));
	}

	private static int startLife(CommandSourceStack source, Identifier id, String name) {
		ServerLevel level = source.getLevel();
		BlockPos pos = BlockPos.containing(source.getPosition());
		SettlementSite site = SettlementLocator.at(level, pos);
		EventState state = SettlementEvents.start(level, site, id, level.getGameTime());
		source.sendSuccess(() -> Component.translatable("murimcraft.event." + name + ".command.start",
				site.display(), site.center().getX(), site.center().getY(), site.center().getZ()), true);
		// Adds three behavior counters and floors the sum at 1, so the result stays positive even
		// when all three are zero.
		return Math.max(1, state.counter("infected") + state.counter("granary") + state.counter("goal"));
	}

	private static int startHorde(CommandSourceStack source) {
		ServerLevel level = source.getLevel();
		BlockPos pos = BlockPos.containing(source.getPosition());
		SettlementSite site = SettlementLocator.at(level, pos);
		EventState state = SettlementEvents.start(level, site, HordeBehavior.ID, level.getGameTime());
		source.sendSuccess(() -> Component.translatable("murimcraft.event.horde.command.start",
				site.display(), site.center().getX(), site.center().getY(), site.center().getZ()), true);
		// Unlike the other start handlers this has no floor, so a horde with nothing unspawned
		// returns 0.
		return state.unspawned;
	}

	private static int stopHorde(CommandSourceStack source) {
		ServerLevel level = source.getLevel();
		BlockPos pos = BlockPos.containing(source.getPosition());
		// Horde stop passes true while the generic stop passes false. When stopAt reports nothing
		// stopped, the caller gets a failure message and the result is 0.
		if (!SettlementEvents.stopAt(level, pos, true)) {
			source.sendFailure(Component.translatable("murimcraft.event.horde.command.none"));
			return 0;
		}
		source.sendSuccess(() -> Component.translatable("murimcraft.event.horde.command.stop"), true);
		return 1;
	}

	private static int stop(CommandSourceStack source) {
		ServerLevel level = source.getLevel();
		BlockPos pos = BlockPos.containing(source.getPosition());
		if (!SettlementEvents.stopAt(level, pos, false)) {
			source.sendFailure(Component.translatable("murimcraft.event.command.none"));
			return 0;
		}
		source.sendSuccess(() -> Component.translatable("murimcraft.event.command.stop"), true);
		return 1;
	}

	private static int wave(CommandSourceStack source, int wave) {
		ServerLevel level = source.getLevel();
		BlockPos pos = BlockPos.containing(source.getPosition());
		// The result of SettlementEvents.wave is not checked. The success message and the wave
		// number are returned whatever it did.
		SettlementEvents.wave(level, pos, wave);
		source.sendSuccess(() -> Component.translatable("murimcraft.event.horde.command.wave", wave, 10), true);
		return wave;
	}

	private static int quarantine(CommandSourceStack source) {
		ServerLevel level = source.getLevel();
		BlockPos pos = BlockPos.containing(source.getPosition());
		// A negative value means no plague to act on. 1 reports that quarantine is now on, and any
		// other non-negative value reports a release.
		int on = PlagueBehavior.quarantine(level, pos);
		if (on < 0) {
			source.sendFailure(Component.translatable("murimcraft.event.plague.command.none"));
			return 0;
		}
		source.sendSuccess(() -> Component.translatable(on == 1
				? "murimcraft.event.plague.command.quarantine"
				: "murimcraft.event.plague.command.release"), true);
		return 1;
	}
}
