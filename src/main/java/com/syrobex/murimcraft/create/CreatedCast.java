package com.syrobex.murimcraft.create;

import com.syrobex.murimcraft.alchemy.MurimEffects;
import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.war.MassHits;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Releasing a created Art.
 *
 * <ul>
 *   <li>If one of its pieces no longer exists in the technique registry, the
 *       Art is marked lost (refunding spent insight to its creator once).</li>
 *   <li>Otherwise the caster must know every piece or hold the seal, stay
 *       within the power budget for their Baihui, and pay the Qi cost.</li>
 * </ul>
 *
 * Damage goes through {@link CombatDamage}, status effects through vanilla.
 */
public final class CreatedCast {
	private CreatedCast() {}

	public static CreatedArts.Result release(ServerPlayer player, Identifier id) {
		// Only a server level can reach the ledger; a client-side call is refused before anything
		// is read or paid.
		if (!(player.level() instanceof ServerLevel level)) return CreatedArts.Result.REFUSED;
		CreatedArtsLedger ledger = CreatedArtsLedger.get(level.getServer());
		CreatedArt art = ledger.get(id).orElse(null);
		if (art == null) return CreatedArts.Result.REFUSED;

		// A missing piece loses the art; the refund runs only once.
		if (missingPiece(player, art)) {
			markLost(player, ledger, art);
			return CreatedArts.Result.LOST;
		}
		if (art.lost()) return CreatedArts.Result.LOST;

		// Knowing every piece counts as memory; otherwise the seal must be held.
		var memory = MurimAttachments.get(player);
		// Every piece must be known; one unknown piece falls back to the seal check.
		boolean recalls = art.pieces().stream().allMatch(memory::knows);
		if (!recalls && !CreatedArts.holding(player, id)) {
			return CreatedArts.Result.PIECE;
		}

		int baihui = Baihui.level(player);
		// Baihui is floored at 1 so the budget share is never asked for level zero or below.
		float budget = PowerBudget.limit(level.registryAccess(), art.realm(), Math.max(1, baihui));
		// The 0.05 slack lets an Art built exactly at the limit pass despite float rounding in the
		// stored power.
		if (art.power() > budget + 0.05f) return CreatedArts.Result.BUDGET;
		// The gate is checked before Qi is taken, so a stilled caster pays nothing.
		if (Circulation.gated(player)) {
			Circulation.pressed(player);
			player.sendSystemMessage(Circulation.stillLine(player), true);
			return CreatedArts.Result.STILL;
		}
		if (memory.qi() < art.qiCost()) return CreatedArts.Result.QI;
		MurimAttachments.update(player,
				c -> c.withQi(c.qi() - art.qiCost()));

		// Example: damage scale 1.5 and accuracy 0.8 give 6 × 1.5 × 0.8 = 7.2; PIERCE raises that
		// to 8.64.
		float scale = 6.0f * art.damageScale() * art.accuracy();
		if (art.effect() == CreatedArt.Effect.PIERCE) scale *= 1.2f;
		double reach = Math.max(2.0, art.size());
		boolean domain = art.form() == Technique.Archetype.DOMAIN;
		// Domains never bring a player below 1 HP.
		List<LivingEntity> hit = new ArrayList<>();
		for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
				player.getBoundingBox().inflate(reach),
				e -> e != player && e.isAlive()
						&& (!(domain && e instanceof Player) || e.getHealth() > 1f))) {
			float blow = scale;
			// For a player target the blow is capped at health minus 1: a player at 5 HP takes at
			// most 4.
			if (domain && target instanceof Player) blow = Math.min(blow, Math.max(0f,
					target.getHealth() - 1f));
			// A capped blow of zero neither damages nor applies the effect, and the target does
			// not count toward the limit.
			if (blow <= 0f) continue;
			CombatDamage.technique(level, player, target, blow, Optional.empty());
			apply(player, target, art);
			hit.add(target);
			if (!area(art.form()) && hit.size() >= 1) break; // single-target forms stop at the first hit
			if (hit.size() >= 8) break; // at most eight targets
		}
		if (art.effect() == CreatedArt.Effect.HEAL) player.heal(2f);
		// CHAIN strikes the second collected target again at 60% of the scale, after the main
		// loop.
		if (art.effect() == CreatedArt.Effect.CHAIN && hit.size() >= 2) {
			CombatDamage.technique(level, player, hit.get(1), scale * 0.6f, Optional.empty());
		}
		MassHits.domain(level, player, Optional.empty(), player.position(),
				reach, scale, domain);
		return CreatedArts.Result.CAST;
	}

	/**
	 * Forms listed here keep collecting targets up to eight; every other form stops after one.
	 */
	private static boolean area(Technique.Archetype form) {
		return form == Technique.Archetype.WAVE || form == Technique.Archetype.FAN
				|| form == Technique.Archetype.BURST || form == Technique.Archetype.DOMAIN
				|| form == Technique.Archetype.PROJECTILE;
	}

	private static void apply(ServerPlayer player, LivingEntity target, CreatedArt art) {
		switch (art.effect()) {
			case POISON -> target.addEffect(new MobEffectInstance(MobEffects.POISON, 80, 0), player);
			case FREEZE -> target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 1), player);
			case STUN -> target.addEffect(new MobEffectInstance(MurimEffects.STAGGERED, 20, 0), player);
			case SILENCE -> target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0), player);
			case PULL -> {
				Vec3 toward = player.position().subtract(target.position());
				// A target standing on the caster has no direction to pull in; normalizing a
				// near-zero vector would give NaN.
				if (toward.lengthSqr() > 1e-4) {
					target.setDeltaMovement(toward.normalize().scale(0.4));
				}
			}
			default -> {}
		}
	}

	private static boolean missingPiece(ServerPlayer player, CreatedArt art) {
		Registry<Tiered<Technique>> reg =
				player.level().registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE);
		for (Identifier piece : art.pieces()) if (!reg.containsKey(piece)) return true;
		return false;
	}

	/** Persist the lost state once; refund spent insight only to the creator
	 *  of an Art not yet refunded. */
	private static void markLost(ServerPlayer player, CreatedArtsLedger ledger, CreatedArt art) {
		if (art.lost()) return;
		// A refund is owed only to the creator, only once, and only if insight was actually spent.
		boolean pay = !art.refunded() && art.creator().equals(player.getUUID())
				&& art.insightSpent() > 0f;
		// The Art is stored as refunded when it already was or is being paid now, so a later
		// release cannot pay again.
		ledger.put(art.lost(art.refunded() || pay));
		if (pay) {
			float back = art.insightSpent();
			MurimAttachments.updateComprehension(player,
					c -> c.withPoints(c.points() + back));
			player.sendSystemMessage(Component.translatable("murimcraft.create.refund"));
		}
	}
}
