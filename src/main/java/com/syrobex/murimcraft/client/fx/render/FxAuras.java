package com.syrobex.murimcraft.client.fx.render;

import com.syrobex.murimcraft.buff.BuffManager;
import com.syrobex.murimcraft.buff.Buffs;
import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.data.FxStyle;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/// Which techniques the client currently believes are radiating. Every client
/// derives this from the buff component, per tick, for the living entities it
/// renders within range of its player.
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class FxAuras {
	/// Horizon for keeping an aura alive.
	static final double RANGE = 64;

	/**
	 * An aura holds a live entity reference and is only meaningful for the tick that built it.
	 */
	record Aura(LivingEntity entity, Tiered<FxStyle> style) {
	}

	/**
	 * This is rebuilt from scratch every client tick; readers see only the latest tick's result.
	 */
	static final List<Aura> LIVE = new ArrayList<>();

	private FxAuras() {
	}

	@SubscribeEvent
	static void tick(ClientTickEvent.Post event) {
		// Clear first, THEN look.
		LIVE.clear();
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null) return;
		RegistryAccess access = mc.level.registryAccess();
		for (Entity e : mc.level.entitiesForRendering()) {
			if (!(e instanceof LivingEntity living)) continue;
			// Only entities carrying buff data and within range of the player.
			if (!living.hasData(BuffManager.TYPE) || living.distanceToSqr(mc.player) > RANGE * RANGE) continue;
			for (Buffs.Buff buff : BuffManager.get(living).buffs()) {
				Tiered<Technique> technique = Moves.technique(access, buff.source());
				if (technique == null) continue;
				// A buff whose technique has no fx key, or whose fx does not resolve, adds
				// nothing, and an entity may add one aura per buff.
				Moves.fxKey(buff.source(), technique.base())
						.map(key -> Moves.fx(access, key))
						.ifPresent(fx -> LIVE.add(new Aura(living, fx)));
			}
		}
	}

	static int count() {
		return LIVE.size();
	}
}
