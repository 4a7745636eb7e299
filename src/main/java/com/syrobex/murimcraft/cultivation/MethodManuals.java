/*
 * Turns a read manual into a learned cultivation method: onRead picks the registered method whose
 * own key, or whose declared manual, equals the manual read, claims the event, calls
 * CultivationMethods.learn and tells the player the result. register must run once to put onRead
 * on the NeoForge game bus.
 */
package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.item.ReadManualEvent;

import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.common.NeoForge;

/** マニュアル右クリックで功法が授けられる。 */
public final class MethodManuals {

	private MethodManuals() {
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener(MethodManuals::onRead);
	}

	/** 右クリックで自分に教えられる功法を引く。 */
	static void onRead(ReadManualEvent e) {
		// Another listener already claimed this read, so nothing is granted twice.
		if (e.handled()) {
			return;
		}

		Registry<CultivationMethod> methods =
				e.player().level().registryAccess().lookupOrThrow(MurimRegistries.CULTIVATION_METHOD);
		Identifier id = null;
		// Stops at the first match in registry order, so if two methods name the same manual only
		// the first found is taught.
		for (Map.Entry<ResourceKey<CultivationMethod>, CultivationMethod> entry : methods.entrySet()) {
			Identifier key = entry.getKey().identifier();
			if (key.equals(e.manual()) || entry.getValue().manual().filter(e.manual()::equals).isPresent()) {
				id = key;
				break;
			}
		}
		if (id == null) {
			return;
		}
		// Claimed before learning, so the read counts as handled even when learning is refused.
		e.handle(false);

		CultivationMethods.LearnResult result = CultivationMethods.learn(e.player(), id);
		Component name = Component.translatable("cultivation_method." + id.getNamespace() + "." + id.getPath());
		Component line =
				switch (result) {
					case LEARNED -> Component.translatable("murimcraft.method.learned", name);
					case NEEDS_METHODS -> CultivationMethods.foundationRefusal(CultivationMethods.missing(e.player(), id));
					case NEEDS_MANUAL -> Component.translatable("murimcraft.method.refused_manual");
					// UNKNOWN sends no message, hence the null check below.
					case UNKNOWN -> null;
				};
		if (line != null) {
			e.player().sendSystemMessage(line);
		}
	}
}
