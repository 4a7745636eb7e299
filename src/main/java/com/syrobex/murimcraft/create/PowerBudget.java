package com.syrobex.murimcraft.create;

import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;

/**
 * The power budget for created Arts, read from the realm's own technique
 * table.
 *
 * <p>A technique's power is its {@code damage_scale} times
 * {@code (1 + size/40)} times the effect factor. The budget is the 90th
 * percentile of that power across the techniques of a realm.
 */
public final class PowerBudget {
	private PowerBudget() {}

	public static float power(float damageScale, float size, CreatedArt.Effect effect) {
		// Negative inputs count as zero. Example: scale 2, size 20, factor 1 gives 2 × 1.5 = 3.
		return Math.max(0f, damageScale) * (1f + Math.max(0f, size) / 40f) * effect.factor();
	}

	/** Power of an authored technique, using its largest size parameter. */
	public static float authored(Technique technique) {
		float size = 0f;
		// Whichever size parameter is largest counts; a technique with none counts size 0.
		for (String key : List.of("radius", "range", "length", "distance")) {
			size = Math.max(size, technique.param(key, 0f));
		}
		return power(technique.param("damage_scale", 1f), size, CreatedArt.Effect.NONE);
	}

	/** The Art budget for a realm: the 90th percentile of authored powers. */
	public static float at(RegistryAccess access, int realm) {
		Registry<Tiered<Technique>> reg = access.lookupOrThrow(MurimRegistries.TECHNIQUE);
		List<Float> powers = new ArrayList<>();
		for (Map.Entry<ResourceKey<Tiered<Technique>>, Tiered<Technique>> e : reg.entrySet()) {
			Technique technique = e.getValue().base();
			if (technique.requirement().realm() == realm) powers.add(authored(technique));
		}
		// A realm with no techniques falls back to a fixed budget of 4.
		if (powers.isEmpty()) return 4f; // no techniques at this realm
		powers.sort(Float::compare);
		// Nearest-rank percentile: 10 powers give index 8, the ninth smallest. A single power
		// gives index 0.
		int index = (int) Math.ceil(0.9 * powers.size()) - 1;
		return powers.get(Math.clamp(index, 0, powers.size() - 1));
	}

	/** The realm budget scaled by the Baihui's share. */
	public static float limit(RegistryAccess access, int realm, int baihui) {
		return at(access, realm) * Baihui.budgetShare(baihui);
	}
}
