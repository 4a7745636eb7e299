/*
 * Drives the event handlers on a live server by hurting pigs, posting NeoForge events directly and
 * ticking the server, then reads results from the QiData attachment. Pigs get a qi level through
 * the same attachment, which lets the tests set the realms of defenders and victims.
 */
package com.syrobex.murimcraft.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.advancement.HPAdvancements;
import com.syrobex.murimcraft.cultivation.Organization;
import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.cultivation.QiType;
import com.syrobex.murimcraft.registry.HPAttachments;
import com.syrobex.murimcraft.registry.HPItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.pig.Pig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Handlers of the event package: CultivationEvents, MeditationEvents, AlphaProgressionEvents. */
class EventHandlersJobTest {
    /**
     * Spawns a pig one block east of the player and sets its realm level through QI_DATA.
     */
    private static Pig pig(ServerPlayer near, int level) {
        Pig pig = EntityType.PIG.create(near.level(), EntitySpawnReason.COMMAND);
        pig.setPos(near.getX() + 1, near.getY(), near.getZ());
        near.level().addFreshEntity(pig);
        pig.getData(HPAttachments.QI_DATA.get()).setLevel(level);
        return pig;
    }

    private static QiData qi(ServerPlayer p) {
        return p.getData(HPAttachments.QI_DATA.get());
    }

    @Test
    void aHitIsCutByTheDefendersRealmReduction() {
        ServerPlayer p = StartHarness.player("hd_cv1");
        Pig civilian = pig(p, 0);
        Pig master = pig(p, 8);
        civilian.hurtServer(p.level(), p.damageSources().playerAttack(p), 4f);
        master.hurtServer(p.level(), p.damageSources().playerAttack(p), 4f);
        // A level 0 defender takes the full 4 points.
        assertEquals(civilian.getMaxHealth() - 4f, civilian.getHealth(), 1e-4);
        // LEVEL_8 takes half of the blow.
        assertEquals(master.getMaxHealth() - 2f, master.getHealth(), 1e-4);
    }

    @Test
    void aKillPaysTenInnerQiPerSlainLevelAndADemonicKillerFifteenMore() {
        ServerPlayer orthodox = StartHarness.player("hd_cv2");
        ServerPlayer demonic = StartHarness.player("hd_cv3");
        qi(demonic).setQiType(QiType.DEMONIC);
        // Kills are counted relative to this starting value rather than from zero.
        int kills = qi(orthodox).getTotalKills();
        // Each level 3 pig is killed outright with 1000 damage.
        pig(orthodox, 3).hurtServer(orthodox.level(), orthodox.damageSources().playerAttack(orthodox), 1000f);
        pig(demonic, 3).hurtServer(demonic.level(), demonic.damageSources().playerAttack(demonic), 1000f);
        assertEquals(kills + 1, qi(orthodox).getTotalKills());
        // The orthodox killer gets 10 per level times 3, which is 30; the demonic one adds 15 per
        // level, so 30 + 45 = 75.
        assertEquals(30, qi(orthodox).getInnerQi());
        assertEquals(75, qi(demonic).getInnerQi());
    }

    @Test
    void aDeathCloneKeepsNinetyPercentQiAndLosesPurityButARespawnCloneKeepsAll() {
        ServerPlayer p = StartHarness.player("hd_cv4");
        QiData data = qi(p);
        data.setQi(55);
        data.setQiPurity(0.5f);
        data.setDomainActive(true);
        // The last Clone argument is NeoForge's was-death flag, so false, a non-death clone, keeps
        // qi, purity and the active domain.
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(p, p, false));
        assertEquals(55, data.getQi());
        assertTrue(data.isDomainActive());
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(p, p, true));
        // A death keeps 90 percent: 55 times 0.9 is 49.5, read back as 49. Purity falls 0.03 from
        // 0.5, and the domain turns off.
        assertEquals(49, data.getQi());
        assertEquals(0.47f, data.getQiPurity(), 1e-4);
        assertFalse(data.isDomainActive());
    }

    @Test
    void meditatingStillGainsPurityEveryTwentyTicksAndMovingRestartsTheCount() {
        ServerPlayer p = StartHarness.player("hd_cv5");
        QiData data = qi(p);
        data.setMeditating(true);
        float purity = data.getQiPurity();
        for (int i = 0; i < 40; i++) {
            // tickServer with an always-true check advances one tick on each pass.
            StartHarness.server().tickServer(() -> true);
        }
        assertEquals(40, data.getMeditationTicks());
        // 40 still ticks give two 20-tick steps, a total gain of 0.001.
        assertEquals(purity + 0.001f, data.getQiPurity(), 1e-5);
        p.setDeltaMovement(0.5, 0, 0);
        StartHarness.server().tickServer(() -> true);
        assertEquals(0, data.getMeditationTicks());
        data.setMeditating(false);
        p.setDeltaMovement(0, 0, 0);
    }

    @Test
    void theFirstLoginGrantsTheStarterManualOnceAndALaterLoginNothing() {
        ServerPlayer p = StartHarness.player("hd_cv6");
        // The starter manual is already present from the first login, and posting the event again
        // must not add a second copy.
        assertEquals(1, p.getInventory().countItem(HPItems.SHAOLIN_BOOK.get()));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        assertEquals(1, p.getInventory().countItem(HPItems.SHAOLIN_BOOK.get()));
        var root = p.level().getServer().getAdvancements().get(HPAdvancements.ROOT);
        assertTrue(root != null && p.getAdvancements().getOrStartProgress(root).isDone(), "each login awards the root advancement");
    }

    @Test
    void aLevelOneMartialDragonInBattleStancePressesALevelZeroMob() {
        ServerPlayer p = StartHarness.player("hd_bs1");
        // Its own distant spot keeps other tests' mobs out of the stance's reach.
        p.teleportTo(9700.5, 64, 9700.5);
        QiData data = qi(p);
        data.setLevel(1);
        data.setOrganization(Organization.MARTIAL_DRAGON);
        data.setBattleStance(true);
        Pig pig = pig(p, 0);
        for (int i = 0; i < 20; i++) StartHarness.run("hd_bs1", "");
        // Stance is switched off before the check; the slowness already applied stays.
        data.setBattleStance(false);
        assertTrue(pig.hasEffect(MobEffects.SLOWNESS));
    }
}
