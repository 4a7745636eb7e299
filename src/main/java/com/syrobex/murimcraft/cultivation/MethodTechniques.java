/*
 * Ties techniques to cultivation methods. open gates a technique on the entity's current method.
 * On the server, grant teaches each technique that requires the given method and whose realm the
 * entity has reached, folds them into one Cultivation through Manuals.learn and writes it back
 * once. A player is then told each new technique's slot or, if none was teachable yet, the lowest
 * realm that will open one.
 */
package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** 功法に結びついた技の判定と授与。 */
public final class MethodTechniques {

	private MethodTechniques() {
	}

	/** 技が功法を要求しないか、要求する功法をいま修めているか。 */
	public static boolean open(LivingEntity entity, Technique technique) {
		// Only the method practised now counts, not others the entity may have learned; no method
		// requirement means always open.
		return technique.requirement().method().map(id -> id.equals(CultivationMethods.id(entity))).orElse(true);
	}

	/**
	 * 功法から、いま踏んでいる境地以下の技を一括で会得させる。
	 */
	public static void grant(LivingEntity entity, Identifier method) {
		if (!(entity.level() instanceof ServerLevel level) || level.isClientSide()) {
			return;
		}
		Registry<Tiered<Technique>> reg = level.registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE);
		Cultivation before = MurimAttachments.get(entity);
		Cultivation after = before;
		List<Identifier> taught = new ArrayList<>();
		// Stays MAX_VALUE when no unreached technique turns up, which suppresses the later notice.
		int sealedRealm = Integer.MAX_VALUE;
		// Sorted ids keep the learning order and message order the same on every run.
		for (Identifier id : reg.keySet().stream().sorted().toList()) {
			Tiered<Technique> tiered = reg.getValue(id);
			if (tiered == null) {
				continue;
			}
			Technique technique = tiered.base();
			if (!method.equals(technique.requirement().method().orElse(null))) {
				continue;
			}
			if (after.knows(id)) {
				continue;
			}
			int realm = technique.requirement().realm();
			// Compared with the realm before this grant: a realm 3 technique seen at realm 2 is
			// skipped and sets sealedRealm to 3 unless a lower one appears.
			if (realm > before.realm()) {
				// まだ届かない境地のうち、最も低いものを覚えておく。
				sealedRealm = Math.min(sealedRealm, realm);
				continue;
			}
			after = Manuals.learn(after, id, tiered);
			taught.add(id);
		}
		// Reference check: after is only reassigned by Manuals.learn, so any taught technique
		// causes the single write.
		if (after != before) {
			Cultivation learned = after;
			MurimAttachments.update(entity, c -> learned);
		}

		if (!(entity instanceof ServerPlayer sp)) {
			return;
		}
		for (Identifier id : taught) {
			Component name = Component.translatable("technique." + id.getNamespace() + "." + id.getPath());
			// Slot keys are zero-based and shown one-based, so key 2 prints as slot 3; 0 means no
			// slot holds it and the radial key hint is sent instead.
			int slot = after.slots().entrySet().stream()
					.filter(e -> id.equals(e.getValue()))
					.mapToInt(e -> e.getKey() + 1)
					.findFirst()
					.orElse(0);
			sp.sendSystemMessage(slot > 0
					? Component.translatable("murimcraft.manual.learned_slot", name, slot)
					: Component.translatable("murimcraft.manual.learned_unslotted", name, Component.keybind("key.murimcraft.radial")));
		}
		// 今は開けないことも伝える。
		if (taught.isEmpty() && sealedRealm != Integer.MAX_VALUE) {
			Progression prog = CultivationLoop.progression(level);
			// The progression may be absent, and sealedRealm must index inside its realm list.
			if (prog != null && sealedRealm < prog.realms().size()) {
				Component opens = Component.translatable(
						"realm.murimcraft." + prog.realms().get(sealedRealm).id());
				sp.sendSystemMessage(Component.translatable("murimcraft.method.art_later", opens));
			}
		}
	}
}
