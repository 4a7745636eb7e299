/*
 * Derives an NPC's max health, attack damage, armor and qi pool from its realm's row in the
 * progression data. forMob adds the realm's gain over a mortal onto the mob type's default
 * attributes. apply writes the result onto a live server mob, keeping its health fraction and
 * syncing its stored realm and cultivation attachment.
 */
package com.syrobex.murimcraft.npc;

import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.hierarchy.DemonicSupremes;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.stats.StatSheet;
import com.syrobex.murimcraft.stats.Stats;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.MobRealm;
import com.syrobex.murimcraft.world.WorldContent;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

import org.jspecify.annotations.Nullable;

public record NpcBody(float maxHealth, float attackDamage, float armor, float qi) {
	public static final float MORTAL_HEALTH = 20.0F;
	public static final float MORTAL_DAMAGE = 1.0F;

	public static NpcBody of(Progression progression, int realm) {
		return of(progression, realm, StatSheet.HealthRule.DEFAULT);
	}

	/**
	 * A realm outside the table is clamped to the first or last row; armor is the clamped index
	 * itself, so realm 4 gives 4 armor.
	 */
	public static NpcBody of(Progression progression, int realm, StatSheet.HealthRule rule) {
		int index = Math.clamp(realm, 0, progression.realms().size() - 1);
		Progression.Realm row = progression.realms().get(index);
		return new NpcBody(MORTAL_HEALTH * rule.factor(index), row.damageMin(), index, row.qiYears());
	}

	/**
	 * Same health, damage and qi as an NPC body, but without the realm armor.
	 */
	public static NpcBody player(Progression progression, int realm) {
		NpcBody npc = of(progression, realm);
		return new NpcBody(npc.maxHealth(), npc.attackDamage(), 0.0F, npc.qi());
	}

	// Adds the realm bonus over a mortal on top of the entity type's own defaults
	public NpcBody onType(NpcBody type) {
		// Example: type defaults of 30 health, 4 damage and 2 armor plus a body of 60, 6 and 3
		// give 70 health, 9 damage and 5 armor; type damage below 1 counts as 1.
		return new NpcBody(
				type.maxHealth() + (this.maxHealth - MORTAL_HEALTH),
				Math.max(type.attackDamage(), 1.0F) + Math.max(0.0F, this.attackDamage - 1.0F),
				type.armor() + this.armor,
				this.qi
		);
	}

	/**
	 * A type without registered default attributes is treated as a mortal; a missing attribute
	 * reads as 0.
	 */
	public static NpcBody typeDefaults(Mob mob) {
		EntityType<? extends LivingEntity> type = mob.getType();
		if (!DefaultAttributes.hasSupplier(type)) {
			return new NpcBody(MORTAL_HEALTH, 1.0F, 0.0F, 0.0F);
		} else {
			AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
			return new NpcBody(
					base(supplier, Attributes.MAX_HEALTH),
					base(supplier, Attributes.ATTACK_DAMAGE),
					base(supplier, Attributes.ARMOR),
					0.0F
			);
		}
	}

	private static float base(AttributeSupplier supplier, Holder<Attribute> attribute) {
		return supplier.hasAttribute(attribute) ? (float) supplier.getBaseValue(attribute) : 0.0F;
	}

	public static NpcBody forMob(Progression progression, Mob mob, int realm) {
		return of(progression, realm, Stats.healthRule(mob)).onType(typeDefaults(mob));
	}

	/**
	 * Does nothing off the server, for mobs with no standing, or when the default progression is
	 * absent.
	 */
	public static void apply(Mob mob) {
		if (mob.level() instanceof ServerLevel level) {
			NpcStanding standing = NpcTiers.standing(mob);
			if (standing != null) {
				Progression progression = level.registryAccess()
						.lookupOrThrow(MurimRegistries.PROGRESSION)
						.getValue(MurimRegistries.DEFAULT_PROGRESSION);
				if (progression != null) {
					int realm = standing.realm();
					NpcBody body = forMob(progression, mob, realm);
					if (mob instanceof SectVillager villager) {
						// A demonic supreme's might scales health and damage but not armor or qi.
						float might = DemonicSupremes.of(villager).map(s -> s.might()).orElse(1.0F);
						if (might != 1.0F) {
							body = new NpcBody(
									body.maxHealth() * might,
									body.attackDamage() * might,
									body.armor(),
									body.qi()
							);
						}
					}

					// Taken before the attributes change so the mob keeps its share of health; 10
					// of 20 stays half of the new maximum.
					float fraction = mob.getMaxHealth() > 0.0F
							? Math.clamp(mob.getHealth() / mob.getMaxHealth(), 0.0F, 1.0F)
							: 1.0F;
					MobCultivation.clearModifiers(mob);
					// Only an existing stored realm is rewritten, capped at 9 and keeping its
					// elite flag.
					MobRealm saved = mob.getExistingDataOrNull(WorldContent.MOB_REALM);
					if (saved != null && saved.realm() != Math.min(realm, 9)) {
						mob.setData(WorldContent.MOB_REALM, new MobRealm(Math.min(realm, 9), saved.elite()));
					}

					set(mob, Attributes.MAX_HEALTH, body.maxHealth());
					set(mob, Attributes.ATTACK_DAMAGE, body.attackDamage());
					set(mob, Attributes.ARMOR, body.armor());
					// Runs after MAX_HEALTH is set, so the fraction scales to the new maximum.
					mob.setHealth(fraction * mob.getMaxHealth());
					Identifier sect = sect(mob);
					// body is reassigned above and so cannot be captured by the lambda, but this
					// final copy can.
					NpcBody shaped = body;
					MurimAttachments.update(mob, c -> fill(c, realm, shaped.qi(), sect));
				}
			}
		}
	}

	/**
	 * A given sect replaces the stored one, while null keeps it. A realm change resets both inner
	 * and current qi to the pool. At the same realm inner qi is only raised: inner 50 with pool 80
	 * becomes 80, current qi becomes at least 80, and the 0.001 margin ignores float rounding.
	 */
	static Cultivation fill(Cultivation current, int realm, float pool, @Nullable Identifier sect) {
		Cultivation next = sect == null ? current : current.withSect(Optional.of(sect));
		if (next.realm() != realm) {
			return next.withRealm(realm).withInnerQi(pool).withQi(pool);
		} else {
			return next.innerQi() + 0.001F < pool
					? next.withInnerQi(pool).withQi(Math.max(next.qi(), pool))
					: next;
		}
	}

	/**
	 * Mobs lacking the attribute are left untouched.
	 */
	private static void set(Mob mob, Holder<Attribute> attribute, double value) {
		AttributeInstance instance = mob.getAttribute(attribute);
		if (instance != null) {
			instance.setBaseValue(value);
		}
	}

	/**
	 * Only sect masters and sect villagers report a sect; other mobs give null, which leaves the
	 * cultivation's sect as it is.
	 */
	static @Nullable Identifier sect(Mob mob) {
		if (mob instanceof SectMaster master) {
			return master.sect();
		} else {
			return mob instanceof SectVillager villager ? villager.sect() : null;
		}
	}
}
