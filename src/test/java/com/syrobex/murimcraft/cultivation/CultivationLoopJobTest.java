/*
 * Drives a running test server through the cultivation loop from start to finish.
 * StartHarness.player makes a player, StartHarness.run issues commands as that player, send
 * injects client packets, and tickServer advances real server ticks. Results are then read back
 * through Session, MurimAttachments and the qi helpers. Each test makes a player with a distinct
 * name, but the world is shared, so the sitting tests teleport far from spawn. Assertions match
 * translation keys inside the text the player was told, not rendered messages.
 */
package com.syrobex.murimcraft.cultivation;

import static com.syrobex.murimcraft.StartHarness.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.ItemUse;
import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.cultivation.qi.Devour;
import com.syrobex.murimcraft.cultivation.qi.StoredQiLoop;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.net.ArtSwitch;
import com.syrobex.murimcraft.net.CultivationInput;
import com.syrobex.murimcraft.net.SetPathFocus;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;

class CultivationLoopJobTest {
    /** Presses the cultivate key on the client of {@code p}; returns what the player was told. */
    private static String press(ServerPlayer p) {
        return send(p, new CultivationInput(CultivationInput.Kind.CULTIVATE));
    }

    @Test
    void theCultivateKeySitsAPlayerWithAMethodDownAndABlowOrASecondPressEndsIt() {
        ServerPlayer p = StartHarness.player("hd_cl2");
        // Every sitting attempt in this file first marks the player grounded, here and again after
        // each method command.
        p.setOnGround(true);
        // With no cultivation method set, the key is refused with the no_method key and no session
        // opens.
        assertTrue(press(p).contains("murimcraft.meditate.no_method"));
        assertFalse(Session.of(p).meditating());

        // Giving the player a method is what lets the same key open a sitting.
        StartHarness.run("hd_cl2", "murim cultivation method murimcraft:orthodox_breathing");
        p.setOnGround(true);
        press(p);
        assertTrue(Session.of(p).meditating());
        // A zombie one block east hits for 1 damage through a mob-attack source, which is the blow
        // the assertion expects to end the sitting.
        Zombie z = EntityType.ZOMBIE.create(p.level(), EntitySpawnReason.COMMAND);
        z.setPos(p.getX() + 1, p.getY(), p.getZ());
        p.level().addFreshEntity(z);
        p.hurtServer(p.level(), p.damageSources().mobAttack(z), 1f);
        assertFalse(Session.of(p).meditating(), "a blow breaks meditation");

        // A fresh press after the blow opens a new sitting, and the press after that toggles it
        // off with the stop key.
        press(p);
        assertTrue(Session.of(p).meditating());
        assertTrue(press(p).contains("murimcraft.meditate.stop"));
        assertFalse(Session.of(p).meditating());
    }

    @Test
    void eachSecondOfSittingGrowsInnerQiAndDriftingFromTheSpotBreaksIt() {
        ServerPlayer p = StartHarness.player("hd_cl3");
        StartHarness.run("hd_cl3", "murim cultivation method murimcraft:orthodox_breathing");
        // Away from the spawn, where a domain that another test leaves open breaks a sitting.
        p.teleportTo(p.level(), 9001.5, 64, 9401.5, 0f, 0f);
        p.setOnGround(true);
        press(p);
        assertTrue(Session.of(p).meditating());
        float before = MurimAttachments.get(p).innerQi();
        // 60 ticks is three seconds at 20 ticks a second; only a rise in innerQi is checked, not
        // its size.
        for (int i = 0; i < 60; i++) {
            StartHarness.server().tickServer(() -> true);
        }
        assertTrue(MurimAttachments.get(p).innerQi() > before);
        assertTrue(Session.of(p).meditating());
        // A one-block step on x; within the next 20 ticks (one second) the session must have
        // ended.
        p.setPos(p.getX() + 1, p.getY(), p.getZ());
        for (int i = 0; i < 20; i++) {
            StartHarness.server().tickServer(() -> true);
        }
        assertFalse(Session.of(p).meditating(), "moving off the spot breaks the sitting");
    }

    /**
     * Builds identifiers in the murimcraft namespace, used for sects, methods, paths and arts
     * below.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    @Test
    void aNamgungDiscipleStruckByLightningStoresQiOfHisSect() {
        ServerPlayer p = StartHarness.player("hd_cl4");
        // Only realm and sect are set; the next line shows that CultivationMethods.id resolves the
        // sect's method with no method stored in progress.
        MurimAttachments.update(p, c -> c.withRealm(1).withSect(Optional.of(id("namgung"))));
        assertEquals(id("azure_sky_sword_heart"), CultivationMethods.id(p), "the sect hands its method");
        // The lightning event is posted straight to the NeoForge bus rather than struck in the
        // world; seen gathers what the player is told while the runnable runs.
        String told = StartHarness.seen(() -> NeoForge.EVENT_BUS.post(
                new EntityStruckByLightningEvent(p, EntityType.LIGHTNING_BOLT.create(p.level(), EntitySpawnReason.TRIGGERED))));
        assertTrue(told.contains("murimcraft.qi.signature.struck"), told);
        assertTrue(StoredQiLoop.get(p).total() > 0f);
    }

    @Test
    void aKillFeedsTheSoulArtItsDevouringItsBacklashAndComprehension() {
        ServerPlayer p = StartHarness.player("hd_cl5");
        // Qi starts at 8 so that a restore by the kill shows as qi above 8.
        MurimAttachments.update(p, c -> c.withRealm(4).withInnerQi(40f).withQi(8f)
                .withSect(Optional.of(id("heavenly_demon"))));
        MurimAttachments.updateProgress(p, pr -> pr.withMethod(Optional.of(id("heavenly_demon_manual"))));
        float points = MurimAttachments.comprehension(p).points();
        Zombie z = EntityType.ZOMBIE.create(p.level(), EntitySpawnReason.COMMAND);
        z.setPos(p.getX() + 1, p.getY(), p.getZ());
        p.level().addFreshEntity(z);
        // A player-attack source of 1000 damage kills the zombie and credits the kill to p, which
        // is what triggers the soul, devour, backlash and comprehension effects checked below.
        String told = StartHarness.seen(() -> z.hurtServer(p.level(), p.damageSources().playerAttack(p), 1000f));
        assertFalse(z.isAlive());
        assertTrue(MurimAttachments.get(p).qi() > 8f, "the soul restores qi");
        // Surging and deviating are both tested against the current game time, because each state
        // lasts until a stored tick.
        assertTrue(MurimAttachments.heartDemon(p).surging(p.level().getGameTime()), "and starts a soul surge");
        assertEquals(1, Devour.streak(p), "the kill starts a devouring streak");
        assertTrue(told.contains("murimcraft.method.backlash")
                && MurimAttachments.get(p).deviating(p.level().getGameTime()), "the backlash throws a deviation: " + told);
        assertTrue(MurimAttachments.comprehension(p).points() > points, "the kill is comprehended");
    }

    @Test
    void pathPointsAndTheMainPathAreSetAndTheActiveArtSwitches() {
        ServerPlayer p = StartHarness.player("hd_cl7");
        StartHarness.run("hd_cl7", "murim cultivation path murimcraft:sword add 100");
        assertEquals(100f, MurimAttachments.comprehension(p).paths().points("murimcraft:sword"));
        // The packet with its last flag true makes the named path main, as the next assertion
        // checks.
        send(p, new SetPathFocus(id("sword"), false, true));
        assertTrue(MurimAttachments.comprehension(p).paths().isMain("murimcraft:sword"));
        // A path id with no points leaves the main path as it was.
        send(p, new SetPathFocus(id("hd_no_path"), false, true));
        assertTrue(MurimAttachments.comprehension(p).paths().isMain("murimcraft:sword"), "an unknown path is ignored");

        StartHarness.run("hd_cl7", "murim technique art murimcraft:plum_cleave");
        StartHarness.run("hd_cl7", "murim technique art murimcraft:namgung_thunder_strike");
        // After both art commands, the later one is the active art.
        assertTrue(MurimAttachments.arts(p).active(id("namgung_thunder_strike")));
        assertTrue(send(p, new ArtSwitch(id("plum_cleave"))).contains("murimcraft.art.switched"));
        assertTrue(MurimAttachments.arts(p).active(id("plum_cleave")));
    }

    @Test
    void swordHitsClimbTheSwordPathUpToTheCapItsTreatiseOpens() {
        ServerPlayer p = StartHarness.player("hd_cl10");
        Identifier sword = id("sword");
        // The iron sword in the main hand makes the hit count toward the sword path.
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        Zombie z = EntityType.ZOMBIE.create(p.level(), EntitySpawnReason.COMMAND);
        z.setPos(p.getX() + 1, p.getY(), p.getZ());
        p.level().addFreshEntity(z);
        String told = StartHarness.seen(() -> p.attack(z));
        assertTrue(told.contains("murimcraft.path.stage_reached"), told);
        assertEquals(1, WeaponPaths.stage(p, sword), "the first hit reaches stage 1");
        // Even 100 more points leave the path at stage 1 while no treatise is known.
        StartHarness.run("hd_cl10", "murim cultivation path murimcraft:sword add 100");
        assertEquals(1, WeaponPaths.stage(p, sword), "without a treatise the path stays at stage 1");

        ItemStack treatise = new ItemStack(MurimItems.MANUAL_ITEM.get());
        // The MANUAL data component carries the path id, so this manual item acts as the sword
        // treatise when used.
        treatise.set(MurimItems.MANUAL.get(), sword);
        ItemUse.use(p, treatise);
        assertEquals(4, WeaponPaths.stage(p, sword), "the sect treatise opens stage 4");
    }

    @Test
    void sittingLongOnAFusionsInputsOpensItsResult() {
        ServerPlayer p = StartHarness.player("hd_cl8");
        StartHarness.run("hd_cl8", "murim cultivation method murimcraft:orthodox_breathing");
        // The learned plum_blossom_heart together with the active orthodox_breathing are the
        // inputs whose fusion yields taiji_natural_breath.
        MurimAttachments.updateProgress(p, pr -> pr.withLearnedMethod(id("plum_blossom_heart")));
        // A spot twenty blocks from the one used by the inner qi test, still far from spawn.
        p.teleportTo(p.level(), 9001.5, 64, 9421.5, 0f, 0f);
        p.setOnGround(true);
        press(p);
        // 61 * 20 = 1220 ticks, just over one minute of sitting.
        for (int i = 0; i < 61 * 20; i++) {
            StartHarness.server().tickServer(() -> true);
        }
        assertTrue(MurimAttachments.progress(p).knowsMethod(id("taiji_natural_breath")), "the fusion opened");
    }

    @Test
    void earningASiteAdvancementFeedsComprehensionOnceAndTheSitesRootNothing() {
        ServerPlayer p = StartHarness.player("hd_cl9");
        var advancements = p.level().getServer().getAdvancements();
        float points = MurimAttachments.comprehension(p).points();
        // Awarding the root advancement's "done" criterion leaves comprehension points unchanged,
        // while the tomb site below raises them.
        p.getAdvancements().award(advancements.get(id("sites/root")), "done");
        assertEquals(points, MurimAttachments.comprehension(p).points());
        p.getAdvancements().award(advancements.get(id("sites/cultivator_tomb")), "done");
        assertTrue(MurimAttachments.comprehension(p).points() > points, "the site is comprehended");
    }
}
