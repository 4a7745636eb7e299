package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.realm.RealmFactions;
import com.syrobex.murimcraft.realm.RealmMuster;
import com.syrobex.murimcraft.village.city.CityLayout;
import com.syrobex.murimcraft.village.city.CityPlanner;
import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.war.route.MusterPoint;

import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.jspecify.annotations.Nullable;

/**
 * Where a sect musters: the barracks gate of the city near its keep block when it has one, otherwise
 * near its cell. Null when no city is in reach or the lookup fails.
 */
public final class WarMuster {

	/** Half a city's span plus a little slack, in blocks from its centre. */
	private static final int REACH = 212;

	/** A custom muster for tests; null means the real lookup. */
	private static volatile BiFunction<Integer, Integer, MusterPoint> override;
	/**
	 * A separate flag is kept so one volatile read decides whether the test lookup applies.
	 */
	private static volatile boolean overridden;

	private WarMuster() {}

	/** Overrides the lookup in a test, off a real dimension. */
	public static void lookupForTest(@Nullable BiFunction<Integer, Integer, MusterPoint> fn) {
		override = fn;
		overridden = (fn != null);
	}

	/**
	 * The muster for a sect: the gate of the city near its keep block when it has one, else near its
	 * cell, else nothing.
	 *
	 * @param enemyCell the enemy's cell when there is one, passed on to the keep lookup; null otherwise
	 */
	public static @Nullable MusterPoint find(MinecraftServer server, String sect, int[] cell,
			int @Nullable [] enemyCell) {
		if (overridden) {
			// A test lookup sees only the sect's own cell; the sect name, the keep and the enemy
			// cell are ignored.
			return override.apply(cell[0], cell[1]);
		}
		// The cell's block bounds.
		int minX = cell[0] * 64;
		int minZ = cell[1] * 64;
		int maxX = minX + 64 - 1;
		int maxZ = minZ + 64 - 1;
		// A realm sect musters from its keep block when one is known.
		if (RealmFactions.get(sect).isPresent()) {
			int[] at = RealmMuster.block(server, sect, enemyCell);
			if (at != null) {
				// Narrow the search to the keep block.
				minX = maxX = at[0];
				minZ = maxZ = at[1];
			}
		}
		try {
			return cityGate(server.overworld(), minX, minZ, maxX, maxZ);
		} catch (RuntimeException unloaded) {
			return null;
		}
	}

	/**
	 * The barracks gate of the first city whose reach touches the given block bounds, or null when
	 * none does or the generator places no cities.
	 */
	private static @Nullable MusterPoint cityGate(ServerLevel world, int minX, int minZ, int maxX, int maxZ) {
		if (world.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator) {
			long seed = world.getSeed();
			List<CitySites.Site> sites = CitySites.ifCached(seed);
			// The site list is computed again only when the seed has no cached list.
			if (sites.isEmpty()) {
				sites = CitySites.of(generator.getBiomeSource(), world.getChunkSource().randomState(), seed);
			}
			for (CitySites.Site site : sites) {
				// The offset of 208 puts the point at the middle of the city plan; the 0.5 moves
				// it to the centre of the block.
				double cx = site.plan().originX() + 208 + 0.5;
				double cz = site.plan().originZ() + 208 + 0.5;
				// Skip cities whose reach misses the bounds.
				if (maxX < cx - REACH || minX > cx + REACH || maxZ < cz - REACH || minZ > cz + REACH) {
					continue;
				}
				int face = CityPlanner.barracksGate(seed, site.plan());
				// The first city in list order that matches wins, even if a later one is closer.
				return cityGate(site.plan(), face);
			}
		}
		return null;
	}

	/** The muster point at a plan's gate: just inside the wall, facing outward, with the distance to a point past the wall. */
	public static MusterPoint cityGate(CityLayout.Plan plan, int gate) {
		int[] out = CityLayout.OUTWARD[gate];
		double cx = plan.originX() + 208 + 0.5;
		double cz = plan.originZ() + 208 + 0.5;
		double standoff = plan.radius() - 2.5;   // inside the wall
		double lead = plan.radius() + 10 + 2;
		// The last value is the distance from the standoff to the lead point: 10 + 2 + 2.5 = 14.5
		// blocks, whatever the radius.
		return new MusterPoint(cx + out[0] * standoff, cz + out[1] * standoff, out[0], out[1], lead - standoff);
	}
}
