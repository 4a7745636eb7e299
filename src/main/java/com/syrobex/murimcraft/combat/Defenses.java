package com.syrobex.murimcraft.combat;

import com.syrobex.murimcraft.buff.BuffManager;
import com.syrobex.murimcraft.combat.heavy.HeavyAttack;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.Insight;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.forge.ForgeGrades;
import com.syrobex.murimcraft.stats.Stats;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * <h2>Ordinary incoming damage through {@link DamagePipeline}</h2>
 * <p>Applies the defender's evasion, both sides' buffs and the realm gap of a direct
 * melee hit in an {@code INCOMING} handler. Technique and martial damage are skipped.</p>
 */
public final class Defenses {

	private Defenses() {}

	public static void register() {
		NeoForge.EVENT_BUS.addListener(Defenses::onIncoming);
	}

	/// How the blow meets the defender this tick - {@code NONE} unless they are inside a roll.
	public static DamagePipeline.Defense defense(LivingEntity defender, long now) {
		// Absent combat state reads as NONE, so entities that never rolled cost only a lookup.
		return defender.getExistingData(CombatState.TYPE)
			.filter(state -> state.evading(now))
			.map(state -> DamagePipeline.Defense.EVADE)
			.orElse(DamagePipeline.Defense.NONE);
	}

	static Progression progression(ServerLevel level) {
		// Throws if the progression registry is missing; the default entry is read fresh on each
		// call.
		return level.registryAccess().lookupOrThrow(MurimRegistries.PROGRESSION)
			.getValue(MurimRegistries.DEFAULT_PROGRESSION);
	}

	private static void onIncoming(LivingIncomingDamageEvent event) {
		LivingEntity defender = event.getEntity();
		DamageSource source = event.getSource();
		// Client-side copies of the event stop here, so buffs and realms are applied once, on the
		// server.
		if (!(defender.level() instanceof ServerLevel level))
			return;
		// Technique and martial damage are not handled here.
		if (source.is(CombatDamage.TECHNIQUE) || source.is(CombatDamage.MARTIAL))
			return;

		long now = level.getGameTime();
		DamagePipeline.Defense defense = defense(defender, now);
		// Environmental damage has no living attacker, so outgoing buffs fall back to the neutral
		// 1.
		float out = source.getEntity() instanceof LivingEntity attacker
			? BuffManager.get(attacker).outgoing() : 1f;
		float in = BuffManager.get(defender).incoming();
		// A mob's own direct hit scales with its forge grade.
		if (source.getEntity() instanceof Mob mob && source.getDirectEntity() == mob)
			out *= ForgeGrades.damage(mob);
		// Player melee: a direct strike that is a plain player attack or a qiang blow.
		boolean melee = source.getEntity() instanceof Player && source.getDirectEntity() == source.getEntity()
			&& (source.is(DamageTypes.PLAYER_ATTACK) || HeavyAttack.qiangBlow(source));
		// Mob melee brings realms in but, unlike player melee, takes no realm melee bonus.
		boolean mobMelee = source.getEntity() instanceof Mob && source.getDirectEntity() == source.getEntity();
		// Only direct melee, by a player or a mob, brings the attacker's realm into the fold.
		int attackerRealm = melee || mobMelee ? CombatDamage.realm((LivingEntity) source.getEntity()) : -1;
		// Realm 0 counts as no realm.
		if (attackerRealm == 0)
			attackerRealm = -1;
		// Player melee adds the realm's melee bonus, scaled by the body's circulation share.
		float base = event.getAmount() + (melee && attackerRealm > 0
			? Stats.strikeBonus((LivingEntity) source.getEntity(),
				DamagePipeline.meleeBonus(progression(level), attackerRealm)
					* Circulation.meleeShare((LivingEntity) source.getEntity()))
			: 0f);
		// Nothing would change the amount, so the event is left untouched rather than rebuilt.
		if (defense == DamagePipeline.Defense.NONE && out == 1f && in == 1f && attackerRealm < 0)
			return;
		// The defender's realm is read only when the attacker has one; otherwise both sides stay
		// -1.
		var r = DamagePipeline.apply(CombatDamage.elements(level),
			DamagePipeline.Hit.plain(base)
				.withRealms(attackerRealm, attackerRealm < 0 ? -1 : CombatDamage.realm(defender))
				.withBuffs(out, in)
				.withDefense(defense));
		// A hit that does not land is cancelled outright.
		if (r.landed())
			event.setAmount(r.amount());
		else
			event.setCanceled(true);
		// An evade against a living attacker counts as a perfect defense.
		if (defense == DamagePipeline.Defense.EVADE && source.getEntity() instanceof LivingEntity)
			Insight.perfectDefense(defender);
	}
}
