/*
 * Hooks two damage events so that a living attacker striking directly with a main-hand item that
 * carries the forge modifiers component triggers that item's modifier effects, and only on the
 * server. Before the damage lands, onIncoming can multiply the amount by crit effects, and for
 * non-player targets a non_lethal effect caps it. After the damage lands, onDamaged applies hit
 * effects, blood_drain healing, witnessing and wear. Both handlers read the list built by effects,
 * which holds each registered modifier's effect followed by its drawback.
 */
package com.syrobex.murimcraft.forge;

import com.syrobex.murimcraft.alchemy.Poisons;
import com.syrobex.murimcraft.item.MurimItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jspecify.annotations.Nullable;

/**
 * Applies the forge modifiers of the attacker's main-hand item when it deals
 * direct melee damage.
 */
public final class ForgeModifierEffects {
	private ForgeModifierEffects() {
	}

	static void register() {
		NeoForge.EVENT_BUS.addListener(ForgeModifierEffects::onIncoming);
		NeoForge.EVENT_BUS.addListener(ForgeModifierEffects::onDamaged);
	}

	/**
	 * The causing entity must be living and must also be the direct entity, so a projectile hit
	 * (where the direct entity is the projectile) gives null, as does a main-hand item without the
	 * modifiers component.
	 */
	private static @Nullable LivingEntity melee(DamageSource source) {
		if (!(source.getEntity() instanceof LivingEntity attacker) || source.getDirectEntity() != attacker) {
			return null;
		}
		return attacker.getMainHandItem().has(MurimItems.FORGE_MODIFIERS.get()) ? attacker : null;
	}

	private static void onIncoming(LivingIncomingDamageEvent event) {
		LivingEntity attacker = melee(event.getSource());
		if (attacker == null || event.getEntity().level().isClientSide()) {
			return;
		}
		float amount = event.getAmount();
		// Each crit entry rolls on its own, so several can fire and their multipliers compound: 4
		// damage with multipliers 1.5 and 2 becomes 12.
		for (ForgeModifier.Effect e : effects(attacker)) {
			if ("crit".equals(e.id()) && attacker.getRandom().nextFloat() < e.chance()) {
				// the crit amount is a damage multiplier, never below 1
				amount *= Math.max(1f, e.amount());
			}
		}
		// Player targets skip the non-lethal cap and take the full, possibly crit-raised amount.
		if (event.getEntity() instanceof Player) {
			event.setAmount(amount);
			return;
		}
		// Example: a target on 5 health hit for 8 with non_lethal takes 4; a target already at 1
		// health or less takes 0.
		if (amount >= event.getEntity().getHealth()
				&& effects(attacker).stream().anyMatch(e -> "non_lethal".equals(e.id()))) {
			// a non-player target is left at one health instead of being killed
			amount = Math.max(0f, event.getEntity().getHealth() - 1f);
		}
		event.setAmount(amount);
	}

	private static void onDamaged(LivingDamageEvent.Post event) {
		LivingEntity attacker = melee(event.getSource());
		// A hit that inflicted no damage triggers nothing.
		if (attacker == null || event.getEntity().level().isClientSide() || event.getInflictedDamage() <= 0f) {
			return;
		}
		int wear = 0;
		for (ForgeModifier.Effect e : effects(attacker)) {
			// The branches are else-if, so each entry takes at most one. A hit effect lasts its
			// seconds times 20 ticks, at least one second, and an id missing from the mob effect
			// registry is skipped.
			if ("hit_effect".equals(e.id()) && e.effect().isPresent()
					&& attacker.getRandom().nextFloat() < e.chance()) {
				BuiltInRegistries.MOB_EFFECT.get(e.effect().get()).ifPresent(h -> event.getEntity().addEffect(
						new MobEffectInstance(h, Math.max(1, e.seconds()) * 20, e.amplifier()), attacker));
			} else if ("wear".equals(e.id())) {
				// Each wear entry is rounded before summing, so two entries of 0.4 add no wear,
				// while 0.6 and 0.6 add 2.
				wear += Math.round(e.amount());
			} else if ("blood_drain".equals(e.id()) && attacker.isAlive()) {
				// heals a share of the health damage actually dealt
				attacker.heal(event.getHealthDamage() * e.amount());
			} else if ("witnessed".equals(e.id()) && attacker instanceof ServerPlayer sp) {
				Poisons.witness(sp, event.getEntity());
			}
		}
		ItemStack held = attacker.getMainHandItem();
		// Wear is applied once after the loop as a single durability hit; players with instabuild
		// and undamageable items take none.
		if (wear > 0 && held.isDamageableItem() && !(attacker instanceof Player p && p.getAbilities().instabuild)) {
			held.hurtAndBreak(wear, attacker, EquipmentSlot.MAINHAND);
		}
	}

	/** The effects and drawbacks of every modifier on the main-hand item. */
	static List<ForgeModifier.Effect> effects(LivingEntity holder) {
		var ids = holder.getMainHandItem().get(MurimItems.FORGE_MODIFIERS.get());
		// An item without the component, or with an empty list, yields an empty list.
		if (ids == null || ids.isEmpty()) {
			return List.of();
		}
		var reg = Smithing.modifiers(holder.level().registryAccess());
		List<ForgeModifier.Effect> out = new ArrayList<>(ids.size() * 2);
		for (Identifier id : ids) {
			ForgeModifier m = reg.getValue(id);
			// Ids no longer in the modifier registry are skipped, so the list has two entries per
			// known modifier, effect before drawback.
			if (m != null) {
				out.add(m.effect());
				out.add(m.drawback());
			}
		}
		return out;
	}
}
