package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.fx.MurimFx;
import com.syrobex.murimcraft.fx.MurimParticles;
import com.syrobex.murimcraft.gear.Gear;
import com.syrobex.murimcraft.gear.GearStat;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

/**
 * What a {@link CultivationMethod.Source#SOUL} method takes back from a kill, weighed
 * by whose soul it was.
 *
 * Knobs read from the method:
 * <ul>
 *   <li>{@code soul_qi_restore} — the floor a bare mortal returns.</li>
 *   <li>{@code soul_qi_per_realm} — added for each realm the victim reached.</li>
 *   <li>{@code soul_cultivator} — the multiplier once they have cultivated at all.</li>
 *   <li>{@code soul_undead} — the multiplier for undead victims.</li>
 *   <li>{@code soul_qi_cap} — the ceiling on the share.</li>
 * </ul>
 */
public final class SoulAbsorption {

	public static final Identifier WISP = Identifier.fromNamespaceAndPath("murimcraft", "soul_wisp");

	/** Who was swallowed, reduced to what the formulas weigh. */
	public record Victim(int realm, boolean cultivator, boolean undead) {
	}

	private SoulAbsorption() {
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener(SoulAbsorption::onQi);
	}

	/** The soul a body is worth, read from what it was. */
	public static Victim profile(LivingEntity victim) {
		// Undead is read from the entity type's tag, so it applies to players and mobs alike.
		boolean undead = victim.getType().builtInRegistryHolder().is(EntityTypeTags.UNDEAD);
		if (victim instanceof Player) {
			// Players always count as cultivators, even at realm 0 with no qi.
			return new Victim(MurimAttachments.get(victim).realm(), true, undead);
		}
		// A mob counts as a cultivator only if it has the attachment and has reached a realm or
		// holds inner qi; an untouched attachment reads as a mortal.
		if (victim.hasData(MurimAttachments.CULTIVATION)) {
			Cultivation c = MurimAttachments.get(victim);
			if (c.realm() > 0 || c.innerQi() > 0f) {
				return new Victim(c.realm(), true, undead);
			}
		}
		return new Victim(0, false, undead);
	}

	/** The fraction of qi the slayer gets back. */
	public static float qiShare(CultivationMethod method, Victim who) {
		// Example with defaults: a realm 2 cultivator gives (0.08 + 0.02 * 2) * 1.75 = 0.21, under
		// the 0.40 cap; if also undead, 0.21 * 0.35 ≈ 0.074.
		float share = method.param("soul_qi_restore", 0.08f)
			+ method.param("soul_qi_per_realm", 0.02f) * Math.max(0, who.realm());
		if (who.cultivator()) {
			share *= method.param("soul_cultivator", 1.75f);
		}
		if (who.undead()) {
			share *= method.param("soul_undead", 0.35f);
		}
		// The zero floor stops negative datapack params from draining qi instead of restoring it.
		return Math.clamp(share, 0f, method.param("soul_qi_cap", 0.40f));
	}

	/** The temporary surge bonus this kill grants. */
	public static float surgeBonus(CultivationMethod method, Victim who) {
		float bonus = method.param("soul_surge_bonus", 0.15f)
			+ method.param("soul_surge_per_realm", 0.04f) * Math.max(0, who.realm());
		if (who.cultivator()) {
			bonus *= method.param("soul_cultivator", 1.75f);
		}
		if (who.undead()) {
			bonus *= method.param("soul_undead", 0.35f);
		}
		return Math.clamp(bonus, 0f, method.param("soul_surge_cap", 0.60f));
	}

	/** What this kill adds to the heart demon meter. */
	public static float demonGain(CultivationMethod method, Victim who) {
		// Example with defaults: a realm 3 cultivator adds (6 + 3 * 3) * 1.6 = 24 to the meter.
		float gain = method.param("heart_demon_gain", 6.0f)
			+ method.param("heart_demon_per_realm", 3.0f) * Math.max(0, who.realm());
		if (who.cultivator()) {
			gain *= method.param("heart_demon_cultivator", 1.6f);
		}
		if (who.undead()) {
			gain *= method.param("heart_demon_undead", 0.5f);
		}
		return Math.max(0f, gain);
	}

	/** The meter as this kill would leave it, clamped on both sides. */
	public static float demonAfter(CultivationMethod method, float current, float gain) {
		// The meter never goes above 100, even when a method declares a larger heart_demon_max.
		float max = Math.min(100f, method.param("heart_demon_max", 100f));
		return Math.clamp(current + gain, 0f, max);
	}

	private static void onQi(CultivationEvents.QiGained e) {
		// Only soul-sourced gains with a victim and a positive base trigger absorption.
		if (e.source != CultivationMethod.Source.SOUL || e.baseSeconds <= 0f || e.victim == null) {
			return;
		}
		if (!(e.entity instanceof ServerPlayer killer) || !(killer.level() instanceof ServerLevel level)) {
			return;
		}
		// Dying killers and self-kills take nothing.
		if (!killer.isAlive() || killer == e.victim) {
			return;
		}
		CultivationMethod method = CultivationMethods.of(killer);
		if (method.multiplier(CultivationMethod.Source.SOUL) <= 0f) {
			return;
		}
		long now = level.getGameTime();
		// While deviating, the whole kill is skipped: no qi, no surge and no demon gain.
		if (MurimAttachments.get(killer).deviating(now)) {
			return;
		}

		Victim victim = profile(e.victim);
		Cultivation before = MurimAttachments.get(killer);

		// Restore part of the slayer's qi.
		float share = qiShare(method, victim);
		// A slayer with no inner qi capacity gets nothing restored.
		if (share > 0f && before.innerQi() > 0f) {
			MurimAttachments.update(killer, c -> c.withQi(QiScale.restore(c.qi(), c.innerQi(), share)));
		}

		// The surge: a temporary bonus lasting soul_surge_seconds.
		float bonus = surgeBonus(method, victim);
		// Seconds become ticks at 20 per second: the default 8 s gives now + 160.
		long until = now + (long) (method.param("soul_surge_seconds", 8f) * 20f);

		// The heart demon price, reduced by gear and skipped when immune.
		float gain = HeartDemon.immune(killer)
			? 0f
			: demonGain(method, victim)
				* HeartDemonFeeds.weight(method, "soul")
				* (1f - Gear.stat(killer, GearStat.HEART_DEMON));

		MurimAttachments.updateHeartDemon(killer, s -> {
			// While a surge runs, keep the strongest bonus rather than adding them up.
			float nextBonus = s.surging(now) ? Math.max(s.surgeBonus(), bonus) : bonus;
			return s
				.withMeter(demonAfter(method, s.meter(), gain))
				.withSurge(Math.max(s.surgeUntil(), until), nextBonus);
		});

		wisps(level, e.victim, killer);
		killer.sendSystemMessage(Component.translatable(
			victim.cultivator() ? "murimcraft.soul.absorb.cultivator" : "murimcraft.soul.absorb"), true);
	}

	/** The visible soul flight from victim to slayer: the authored wisp plus particles and a sound. */
	static void wisps(ServerLevel level, LivingEntity victim, ServerPlayer killer) {
		Vec3 from = victim.position();
		Vec3 to = killer.getEyePosition();
		Vec3 dir = to.subtract(victim.getEyePosition());
		// When the eyes almost coincide, the direction falls back to straight up instead of a
		// near-zero vector.
		if (dir.lengthSqr() < 1.0e-4) {
			dir = new Vec3(0, 1, 0);
		}

		ResourceKey<Tiered<FxStyle>> fx = ResourceKey.create(MurimRegistries.FX_STYLE, WISP);
		// The seed mixes game time with the victim id, so two kills in the same tick get different
		// seeds.
		MurimFx.play(level, fx, level.getGameTime() ^ victim.getId(), from, dir, killer, null);

		// Particles moving toward the slayer.
		Vec3 vel = dir.scale(0.08);
		Vec3 chest = victim.getEyePosition();
		for (int i = 0; i < 5; i++) {
			// Spreads the five particles from -0.24 to +0.24 along x.
			double j = (i - 2) * 0.12;
			MurimParticles.decor(level, ParticleTypes.SOUL,
				chest.x + j, chest.y, chest.z, 0,
				vel.x, vel.y + 0.02, vel.z, 1.0, killer);
		}
		MurimParticles.decor(level, ParticleTypes.SMOKE,
			chest.x, chest.y, chest.z, 4, 0.15, 0.20, 0.15, 0.01, killer);
		level.playSound(null, killer.getX(), killer.getY(), killer.getZ(),
			SoundEvents.SOUL_ESCAPE, SoundSource.PLAYERS, 0.45f, 0.55f);
	}
}
