/*
 * Game tests for technique slots and the introspection snapshot, run on mock server players. The
 * loadout test learns three arts at realm 5. It then asks Loadout to plan each change against the
 * current slot map and applies every planned step through CombatInputs.assign. The slot map is
 * read again before each new plan, since every plan depends on the state the previous one left.
 * The snapshot test builds an Introspection for an untouched player and checks its defaults.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.combat.CombatInputs;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.introspect.Introspection;
import com.syrobex.murimcraft.introspect.Loadout;
import com.syrobex.murimcraft.net.AssignSlot;

import java.util.Optional;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;

/**
 * {@code /gametest run murimcraft.introspection_*}
 *
 * <p>The technique slot loadout and the introspection snapshot.
 */
final class IntrospectionGameTests {
    private IntrospectionGameTests() {
    }

    static void register() {
        CoreGameTests.test("introspection_loadout", 5, IntrospectionGameTests::loadout);
        CoreGameTests.test("introspection_snapshot", 5, IntrospectionGameTests::snapshot);
    }

    /**
     * Every art used here sits under the murimcraft namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    /**
     * Slots are loaded one assign at a time, as {@link Loadout} plans them.
     */
    private static void loadout(GameTestHelper helper) {
        var scattering = id("plum_scattering");
        var palisade = id("plum_palisade");
        var strike24 = id("plum_24_strike");
        var p = helper.makeMockServerPlayerInLevel();
        MurimAttachments.update(p, c -> c
            .withRealm(5)
            .learn(scattering).learn(palisade).learn(strike24));

        // Place two arts in slots 0 and 1.
        for (var op : Loadout.place(MurimAttachments.get(p).slots(), scattering, 0)) {
            CombatInputs.assign(p, op);
        }
        for (var op : Loadout.place(MurimAttachments.get(p).slots(), palisade, 1)) {
            CombatInputs.assign(p, op);
        }

        // Dragging onto a taken slot swaps.
        for (var op : Loadout.place(MurimAttachments.get(p).slots(), scattering, 1)) {
            helper.assertTrue(CombatInputs.assign(p, op), "swap step accepted: " + op);
        }
        helper
            .assertValueEqual(MurimAttachments.get(p).slots(), java.util.Map
                .of(0, palisade, 1, scattering), "drag onto a taken slot swaps");

        // Martial forms are combo strings, not slotted arts.
        helper.assertFalse(CombatInputs.assign(p, new AssignSlot(2, Optional.of(strike24))), "martial forms stay combos");
        // This art was never learned, so assign must refuse it.
        helper.assertFalse(CombatInputs.assign(p, new AssignSlot(2, Optional.of(id("namgung_thunder_strike")))), "not learned");
        // Slot 6 is refused even though palisade is learned.
        helper.assertFalse(CombatInputs.assign(p, new AssignSlot(6, Optional.of(palisade))), "slot out of range");

        // Clearing a slot leaves the others loaded.
        for (var op : Loadout.clear(MurimAttachments.get(p).slots(), 0)) {
            CombatInputs.assign(p, op);
        }
        helper.assertValueEqual(MurimAttachments.get(p).slots(), java.util.Map
            .of(1, scattering), "right-click empties a slot");
        helper.succeed();
    }

    /**
     * A lone player's snapshot is built server-side and holds sane defaults.
     */
    private static void snapshot(GameTestHelper helper) {
        var p = helper.makeMockServerPlayerInLevel();
        // Nothing is set up beforehand, so every field reflects a fresh player.
        var info = Introspection.build(p);
        helper.assertTrue(!info.difficulty().isEmpty(), "difficulty preset named");
        // A rank of -1 with an empty key stands for having no sect.
        helper.assertTrue(info.rank() == -1 && info.rankKey().isEmpty(), "no sect, no rank");
        helper
            .assertTrue(info.pressure() == 0f && info.pressureFrom().isEmpty(), "nothing presses on a lone player");
        helper.assertTrue(Float.isFinite(info.factor()) && info.factor() > 0f, "feng shui factor is a number");
        helper.succeed();
    }
}
