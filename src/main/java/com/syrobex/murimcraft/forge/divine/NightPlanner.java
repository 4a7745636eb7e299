package com.syrobex.murimcraft.forge.divine;

import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.forge.ForgeMaterial;
import com.syrobex.murimcraft.forge.ForgeWork;
import com.syrobex.murimcraft.forge.MurimAnvilBlockEntity;
import com.syrobex.murimcraft.forge.Smithing;
import com.syrobex.murimcraft.forge.artifact.Artifacts;
import com.syrobex.murimcraft.forge.artifact.DivineArtifact;
import com.syrobex.murimcraft.forge.convergence.Convergence;
import com.syrobex.murimcraft.forge.convergence.ConvergenceBeginEvent;
import com.syrobex.murimcraft.forge.convergence.ConvergenceCondition;
import com.syrobex.murimcraft.forge.convergence.ConvergenceState;
import com.syrobex.murimcraft.forge.convergence.Offering;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * Turns a ready convergence into a forging night: builds the plan, begins the night, takes
 * the offerings and the price, and keeps the convergence state pinned per anvil for the
 * checks made while the night runs.
 */
public final class NightPlanner {

	private NightPlanner() {}

	/** Pinned convergence state per anvil, written when a night begins. */
	private static final Map<String, ConvergenceState> STATES = new HashMap<>();

	static void register() {
		NeoForge.EVENT_BUS.addListener(NightPlanner::onBegin);
	}

	/** Begins the night for a convergence begin event not yet handled. */
	private static void onBegin(ConvergenceBeginEvent e) {
		// Another listener may already have begun the night; skipping then avoids beginning twice.
		if (e.begun()) return;
		if (begin(e.level(), e.forger(), e.anvil(), e.state())) e.begin();
	}

	/**
	 * Evaluates the convergence at the anvil and begins the night if it is ready;
	 * otherwise tells the player why not.
	 */
	static void tryBegin(ServerLevel level, ServerPlayer p, BlockPos anvil) {
		var state = Convergence.evaluate(p, level, anvil);
		if (!state.ready()) {
			String why = state.verdict().reason();
			// A null or empty reason falls back to the generic not-ready message.
			p.sendOverlayMessage(Component.translatable(why == null || why.isEmpty()
					? ForgingNight.Refusal.NOT_READY.key() : why)
					.withStyle(ChatFormatting.RED));
			return;
		}
		begin(level, p, anvil, state);
	}

	/** Begins the night from a ready state: build the plan, start the forging, take the price, pin the state. */
	static boolean begin(ServerLevel level, ServerPlayer p, BlockPos anvil,
			ConvergenceState state) {
		// Creative players skip the circulation requirement.
		if (!p.isCreative() && !Circulation.require(p, Circulation.Use.CONVERGENCE)) return false;

		ForgeNights.Plan plan = plan(level, anvil, state);
		if (plan == null) {
			p.sendOverlayMessage(Component.translatable(ForgingNight.Refusal.NO_BILLET.key())
					.withStyle(ChatFormatting.RED));
			return false;
		}

		// Start the forging night, or report why it was refused.
		ForgingNight.Refusal r = ForgingNight.begin(level, p, anvil, plan, level.getGameTime(),
				ForgingNight.dayTime(level));
		if (r != ForgingNight.Refusal.OK) {
			p.sendOverlayMessage(Component.translatable(r.key())
					.withStyle(ChatFormatting.RED));
			return false;
		}

		// The night has begun: take the offerings and the price now.
		Convergence.commitOfferings(p, state);
		Convergence.takeMountain(p, level, anvil, state);
		String key = ForgeNights.key(ForgingNight.dim(level), anvil);
		// The state is pinned under the same key ForgeNights uses, so recheck and minute find it
		// from a Night.
		STATES.put(key, state);
		return true;
	}

	/** The night's plan from the anvil's work and the convergence state, or null without work. */
	static ForgeNights.@Nullable Plan plan(ServerLevel level, BlockPos anvil,
			ConvergenceState state) {
		if (level.getBlockEntity(anvil) instanceof MurimAnvilBlockEntity a) {
			ForgeWork w = Smithing.work(a.work());
			if (w == null) return null;
			ForgeMaterial m = Smithing.material(level.registryAccess(), w.material());
			// Ids of the conditions that are lit.
			List<String> lit = new ArrayList<>();
			for (ConvergenceCondition c : ConvergenceCondition.values())
				if (state.lit(c)) lit.add(c.id());
			String path = Divines.pathName(state.path());
			if (state.targetId() != null) {
				DivineArtifact d = Artifacts.def(level.registryAccess(), state.targetId());
				CustomDivine c = CustomDivines.get(level.getServer()).def(state.targetId());
				// A known target's own path takes precedence.
				path = d != null ? d.path() : c != null ? c.path() : path;
			}
			// The state's hearth, else one found near the anvil.
			BlockPos hearth = state.hearth() != null ? state.hearth()
					: ForgingNight.hearthNear(level, anvil, 4);
			// No known path is stored as an empty string, since the plan codec requires a string.
			return new ForgeNights.Plan(path == null ? "" : path, lit,
					state.sacrificed(), Optional.ofNullable(state.targetId()),
					state.terms().jealousy(), hearth,
					m == null ? -1 : 0xff000000 | m.tint(), w.material());
		}
		return null;
	}

	/** Whether the pinned state's conditions still hold; true if nothing is pinned. */
	static boolean recheck(ServerLevel level, ServerPlayer forger, ForgeNights.Night n) {
		ConvergenceState state = STATES.get(ForgeNights.key(n.dim, n.anvil));
		return state == null || Convergence.stillLit(state, forger, level, n.anvil);
	}

	/** With a companion offering, whether the companion still gives its years. */
	static boolean minute(ServerLevel level, ServerPlayer forger, ForgeNights.Night n) {
		ConvergenceState state = STATES.get(ForgeNights.key(n.dim, n.anvil));
		if (state == null) return true; // nothing pinned
		boolean companion = state.offerings().stream()
				.anyMatch(o -> o.kind() == Offering.Kind.COMPANION);
		// Without a companion offering this minute check always passes.
		return !companion || Convergence.companionGives(forger, level, n.anvil,
				state.price().companionYears());
	}

	/** Drops the pinned state of the night at this anvil. */
	static void forget(String dim, BlockPos anvil) {
		STATES.remove(ForgeNights.key(dim, anvil));
	}

}
