package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Tribulation;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.net.TribulationSky;
import com.syrobex.murimcraft.safety.RespawnGrace;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Tribulations: which sky opens over a breakthrough, who is told about it, and the
 * poison splash that hits whatever stood too close.
 *
 * <ul>
 *   <li><b>Selection is by data</b> ({@code murimcraft:tribulation}): the highest
 *       priority match wins, ties broken by id, with a fallback when nothing matches.</li>
 *   <li><b>Visibility</b>: the sky is sent to every player who can see the sphere
 *       around the attempt's seat.</li>
 * </ul>
 */
public final class Tribulations {

	/** Used when no tribulation type matches. */
	public static final Identifier FALLBACK =
		Identifier.fromNamespaceAndPath("murimcraft", "heavenly_lightning");

	/** Broadcast radius when the datapack does not say. */
	static final double DEFAULT_RADIUS = 120.0D;

	/** Horizontal reach of the splash. */
	public static final double SPLASH = 5.0D;

	static final int SPLASH_TICKS = 60;

	static final int SPLASH_AMPLIFIER = 1;

	private Tribulations() {
	}

	/** The decision, unbound from any registry so it can be tested directly. */
	public static Identifier select(Map<Identifier, Tribulation> types, int realm,
	                                CultivationMethod.Alignment alignment, Optional<Identifier> sect,
	                                float heartDemon) {
		return types.entrySet().stream()
			.filter(e -> e.getValue().when().matches(realm, alignment, sect, heartDemon))
			// Highest priority first, ties broken by id so the result does not depend on map order.
			.min(Comparator.<Map.Entry<Identifier, Tribulation>>comparingInt(
					e -> -e.getValue().priority())
				.thenComparing(Map.Entry::getKey))
			.map(Map.Entry::getKey)
			.orElse(FALLBACK);
	}

	public static Identifier select(ServerPlayer player, int realm) {
		Registry<Tribulation> registry = player.level().registryAccess()
			.lookupOrThrow(MurimRegistries.TRIBULATION);
		Map<Identifier, Tribulation> types = new HashMap<>();
		// Copies into a plain map so the registry-free select can decide.
		for (Identifier id : registry.keySet()) {
			registry.getOptional(id).ifPresent(t -> types.put(id, t));
		}
		return select(types, realm,
			CultivationMethods.of(player).alignment(),
			MurimAttachments.get(player).sect(),
			MurimAttachments.heartDemon(player).meter());
	}

	/**
	 * Poison every living thing close to the cultivator, except the cultivator.
	 *
	 * @return how many were hit
	 */
	public static int splash(ServerLevel level, LivingEntity cultivator) {
		Vec3 c = cultivator.position();
		long now = level.getGameTime();
		int n = 0;
		// The box reaches 3 blocks up and down, and the distance filter trims it to a 5-block
		// sphere; together they hit only what lies inside both.
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
			new AABB(c, c).inflate(SPLASH, 3.0D, SPLASH),
			other -> other != cultivator && other.isAlive() && other.distanceToSqr(c) <= SPLASH * SPLASH)) {
			// Creative, spectator and players under respawn grace are spared.
			if (e instanceof Player p && (p.isCreative() || p.isSpectator()
				|| !RespawnGrace.mayApply(p, ZONE, true, now))) {
				// Skipped entities are not counted in the return value.
				continue;
			}
			// Counts only effects actually applied; an immune or refusing target is not counted.
			if (e.addEffect(new MobEffectInstance(MobEffects.POISON, SPLASH_TICKS, SPLASH_AMPLIFIER), cultivator)) {
				n++;
			}
		}
		return n;
	}

	/** The zone id checked against respawn grace. */
	static final Identifier ZONE = Identifier.fromNamespaceAndPath("murimcraft", "tribulation");

	/** How far a sky reports — the datapack's reach, or {@link #DEFAULT_RADIUS} where it declares none. */
	static double radius(ServerLevel level, Identifier type) {
		return level.registryAccess().lookupOrThrow(MurimRegistries.TRIBULATION)
			.getOptional(type).map(t -> (double) t.sky().radius()).orElse(DEFAULT_RADIUS);
	}

	/**
	 * Report a tribulation to every player who can see the sphere around its centre.
	 *
	 * <p>The seat is an explicit argument, never read off the cultivator.
	 */
	public static void send(ServerLevel level, int entity, Identifier type, Vec3 centre,
	                        long start, int strikes, TribulationSky.Event event, int index) {
		// The centre is sent at float precision.
		var sky = new TribulationSky(entity, type,
			new Vector3f((float) centre.x, (float) centre.y, (float) centre.z),
			start, strikes, event, index);
		double r = radius(level, type);
		for (ServerPlayer viewer : level.players()) {
			// Each viewer is tested against the type's radius, so different skies reach different
			// distances.
			if (Broadcast.seesSphere(viewer, centre, r)) {
				Broadcast.send(viewer, sky);
			}
		}
	}

	/** Only attempts with strikes and a tribulation type are reported. */
	static void send(ServerPlayer player, Breakthrough.Attempt attempt, TribulationSky.Event event, int index) {
		// Silently sends nothing for attempts without strikes or a chosen tribulation.
		if (attempt.strikes <= 0 || attempt.tribulation == null) {
			return;
		}
		send(player.level(), player.getId(), attempt.tribulation, attempt.seat,
			attempt.start, attempt.strikes, event, index);
	}
}
