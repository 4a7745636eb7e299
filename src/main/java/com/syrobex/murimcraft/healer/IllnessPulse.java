package com.syrobex.murimcraft.healer;

import com.syrobex.murimcraft.Murimcraft;

import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The illness pulse: the random roll and the sick patient's cough. */
public final class IllnessPulse {

	/** Ticks between one entity's sickness-entry rolls. */
	public static final int ROLL_PERIOD = 40 * 60;

	/**
	 * Chance per roll; one roll per ROLL_PERIOD ticks per entity.
	 */
	public static final float ROLL_CHANCE = 0.025F;

	/** A sick patient regenerates once every forty ticks. */
	public static final int REGEN_PERIOD = 40;

	/**
	 * Every gate below works on entity ticks that land on this 20-tick stagger.
	 */
	static final int COUGH_PERIOD = 20;

	/** Per-tick budget of cough particles. */
	public static final int PARTICLE_BUDGET = 24;

	/** The pale dust tint. */
	static final int PALE = 0x00D5DDE6;

	/**
	 * Shared across all levels; reset to the full budget after each server tick.
	 */
	private static int budget = PARTICLE_BUDGET;

	private IllnessPulse() {
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> budget = PARTICLE_BUDGET);
		// Every entity tick on every side reaches onEntity, which filters out client levels.
		NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post event) -> onEntity(event.getEntity()));
	}

	/** Apply an illness to a patient. */
	public static void infect(ServerLevel level, LivingEntity patient, Identifier illnessId) {
		Optional<Illness> illness = HealerCatalog.illness(level.registryAccess(), illnessId);
		if (illness.isEmpty()) {
			Murimcraft.LOGGER.warn("No illness {} to apply", illnessId);
			return;
		}
		Illness value = illness.get();
		// The sickness starts with vitality at its full value in both slots and a zero counter.
		HealerAttachments.setSickness(patient, new Sickness(
				illnessId.toString(),
				value.severity(),
				value.vitality(),
				value.vitality(),
				0));
	}

	private static void onEntity(Entity entity) {
		if (!(entity.level() instanceof ServerLevel level)) {
			return;
		}
		if (!Patients.eligible(entity)) {
			return;
		}
		// Stagger entities across ticks by id.
		if (((entity.tickCount + entity.getId()) % COUGH_PERIOD) != 0) {
			return;
		}
		if (!(entity instanceof LivingEntity living)) {
			return;
		}
		Sickness sickness = HealerAttachments.sickness(living);
		// Self-heal an expired internal injury.
		if (InternalInjury.ILLNESS.toString().equals(sickness.illness())
				&& !InternalInjury.active(living, System.currentTimeMillis())) {
			InternalInjury.clear(living);
			return;
		}
		if (sickness.sick()) {
			if (((living.tickCount + living.getId()) % REGEN_PERIOD) == 0) {
				Sickness regenerated = TreatmentMath.regenerate(sickness);
				// Only touch the attachment (and its sync) when the number moved.
				if (regenerated != sickness) {
					HealerAttachments.setSickness(living, regenerated);
				}
				sickness = regenerated;
			}
			cough(level, living);
			return;
		}
		// The roll is the only step skipped on GameTest servers; existing sickness still ticks
		// there.
		if (!storyWorld(level)) {
			return;
		}
		// A healthy entity occasionally rolls for a new illness.
		if (((living.tickCount + living.getId()) % ROLL_PERIOD) != 0) {
			return;
		}
		// Example: passing needs a float of at most 0.025, about one roll in forty.
		if (level.getRandom().nextFloat() > ROLL_CHANCE) {
			return;
		}
		HealerCatalog.roll(level.registryAccess(), level.getRandom())
				.ifPresent(rolled -> infect(level, living, rolled.id()));
	}

	/** A cough with its budget cost: one sneeze 1, then one tinted dust burst 4. */
	public static void cough(ServerLevel level, LivingEntity patient) {
		// The sneeze costs 1 and the dust burst 4; with fewer than 4 left after the sneeze only
		// the sneeze is sent.
		if (budget <= 0) {
			return;
		}
		budget--;
		level.sendParticles(ParticleTypes.SNEEZE,
				patient.getX(), patient.getEyeY() - 0.1, patient.getZ(),
				1, 0.15, 0.05, 0.15, 0.01);
		if (budget < 4) {
			return;
		}
		budget -= 4;
		level.sendParticles(new DustParticleOptions(PALE, 1.1F),
				patient.getX(), patient.getY() + patient.getBbHeight() * 0.55, patient.getZ(),
				4, 0.25, 0.35, 0.25, 0.01);
	}

	/**
	 * The random roll sits out GameTest servers so tests stay
	 * deterministic.
	 */
	static boolean storyWorld(ServerLevel level) {
		// Matches on the server class name; any server class name containing "GameTest" skips the
		// roll.
		return !level.getServer().getClass().getName().contains("GameTest");
	}

	/** Rolls an illness id from the registered catalog. */
	public static Optional<Identifier> rollId(RegistryAccess access, RandomSource random) {
		return HealerCatalog.roll(access, random).map(HealerCatalog.Rolled::id);
	}
}
