/*
 * Checks, as a GameTest, that the guide's shipped sect routes only name content the running server
 * has. It reads the sect keys of the Wu Xing element table from the level's registries, then walks
 * each sect's routes and collects every mismatch into one list, so a single failure reports all of
 * them at once.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.guide.SectRoutes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The book's routes point at things that exist. */
final class GuideGameTests {
	private GuideGameTests() {}

	static void register() {
		CoreGameTests.test("guide_routes_registered", 5, GuideGameTests::routes);
	}

	/**
	 * Every route must point at a registered structure, entity or manual item, and every referenced sect has to be
	 * in the Wu Xing element table.
	 */
	private static void routes(GameTestHelper helper) {
		RegistryAccess access = helper.getLevel().registryAccess();
		// The sect set comes from the level's data registries, so a datapack that drops a sect
		// makes its routes fail here.
		Set<Identifier> sects = access.lookupOrThrow(MurimRegistries.ELEMENT_TABLE)
			.getValue(MurimRegistries.WU_XING).sects().keySet();

		List<String> problems = new ArrayList<>();
		SectRoutes.shipped().routes().forEach((sect, routes) -> {
			if (!sects.contains(sect)) problems.add("unknown sect " + sect);
			for (SectRoutes.Route r : routes) {
				Optional<Identifier> id = r.id();
				switch (r.type()) {
					case STRUCTURE -> {
						// Structures are looked up through the level's registry access, not the
						// built-in registries; a route with no id counts as a problem.
						if (id.isEmpty() || !access.lookupOrThrow(Registries.STRUCTURE).containsKey(ResourceKey.create(Registries.STRUCTURE, id.get())))
							problems.add(sect + ": structure not registered: " + id);
					}
					case ENTITY -> {
						if (id.isEmpty() || !BuiltInRegistries.ENTITY_TYPE.containsKey(id.get()))
							problems.add(sect + ": entity not registered: " + id);
					}
					case MANUAL -> {
						// Only the presence of a manual id is checked, not which manual it names.
						if (r.manual().isEmpty()) problems.add(sect + ": manual route without a manual id");
						// the manual item itself has to be registered
						if (!BuiltInRegistries.ITEM.containsKey(SectRoutes.MANUAL_ITEM)) problems.add(sect + ": no manual item");
					}
					// Other route types are not checked.
					default -> {}
				}
			}
		});
		helper.assertTrue(problems.isEmpty(), "guide routes: " + problems);
		helper.succeed();
	}
}
