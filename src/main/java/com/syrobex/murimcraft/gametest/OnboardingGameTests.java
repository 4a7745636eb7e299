/*
 * Checks that each onboarding milestone step has a loaded advancement, then calls Milestones.grant
 * on a mock player before and after changing its cultivation state. Each step maps to the id
 * "onboarding/" plus its lowercased enum name. The done helper finds that advancement through the
 * server and reads the player's progress, so an unloaded advancement counts as not earned.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.onboarding.Milestones;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Milestones: the onboarding advancements load and are granted from a
 * player's state.
 */
final class OnboardingGameTests {
    private OnboardingGameTests() {}

    static void register() {
        CoreGameTests.test("onboarding_advancements", 10, OnboardingGameTests::advancements);
    }

    /**
     * Returns false rather than throwing when the id is not loaded, so a missing advancement fails
     * the assertion that names its path.
     */
    private static boolean done(ServerPlayer p, String path) {
        AdvancementHolder a =
                p.level().getServer().getAdvancements().get(CoreGameTests.id("onboarding/" + path));
        return a != null && p.getAdvancements().getOrStartProgress(a).isDone();
    }

    // ═══════════════════════════════════════════════════════════════════
    // The path: advancements
    // ═══════════════════════════════════════════════════════════════════

    private static void advancements(GameTestHelper helper) {
        // Every milestone step has a loaded advancement.
        for (Milestones.Step s : Milestones.Step.values()) {
            // Locale.ROOT keeps the mapping independent of the server's locale: a step named
            // REALM_1 becomes onboarding/realm_1.
            String path = s.name().toLowerCase(Locale.ROOT);
            helper.assertTrue(
                    helper.getLevel().getServer().getAdvancements().get(CoreGameTests.id("onboarding/" + path)) != null,
                    "loaded: " + path);
        }

        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        Identifier strike24 = CoreGameTests.id("plum_24_strike");
        // A fresh player is granted nothing.
        Milestones.grant(p);
        // The first grant runs on an untouched state and must award nothing; only two steps are
        // checked here.
        helper.assertFalse(done(p, "first_technique") || done(p, "realm_1"), "a mortal has earned nothing yet");

        // Realm, a learned technique with some mastery, and an orthodox sect:
        // one grant then awards every matching step.
        MurimAttachments.update(p, c -> c
                .withRealm(3)
                .learn(strike24)
                .withSect(Optional.of(CoreGameTests.id("mount_hua")))
                .withMastery(strike24, 0.01f));
        // One grant after the state update is expected to award all eight paths below at once.
        Milestones.grant(p);
        for (String path : new String[] {"first_technique", "first_cast", "combo", "sect",
                "realm_1", "realm_2", "realm_3", "sword_qi"}) {
            helper.assertTrue(done(p, path), "granted: " + path);
        }

        // Removes the mock player so it does not stay in the server's player list after the test.
        helper.getLevel().getServer().getPlayerList().remove(p);
        helper.succeed();
    }

}
