package com.syrobex.murimcraft.cultivation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.net.CultivationInput;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

class CultivationLoopJobTest {
    /** Presses the cultivate key on the client of {@code p}; returns what the player was told. */
    private static String press(ServerPlayer p) {
        var client = ClientPacketDistributor.serverPlayer;
        ClientPacketDistributor.serverPlayer = () -> p;
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true, StandardCharsets.UTF_8));
        try {
            ClientPacketDistributor.sendToServer(new CultivationInput(CultivationInput.Kind.CULTIVATE));
        } finally {
            System.setOut(out);
            ClientPacketDistributor.serverPlayer = client;
        }
        return seen.toString(StandardCharsets.UTF_8);
    }

    @Test
    void theCultivateKeySitsAPlayerWithAMethodDownAndABlowOrASecondPressEndsIt() {
        ServerPlayer p = StartHarness.player("hd_cl2");
        p.setOnGround(true);
        assertTrue(press(p).contains("murimcraft.meditate.no_method"));
        assertFalse(Session.of(p).meditating());

        StartHarness.run("hd_cl2", "murim cultivation method murimcraft:orthodox_breathing");
        p.setOnGround(true);
        press(p);
        assertTrue(Session.of(p).meditating());
        Zombie z = EntityType.ZOMBIE.create(p.level(), EntitySpawnReason.COMMAND);
        z.setPos(p.getX() + 1, p.getY(), p.getZ());
        p.level().addFreshEntity(z);
        p.hurtServer(p.level(), p.damageSources().mobAttack(z), 1f);
        assertFalse(Session.of(p).meditating(), "a blow breaks meditation");

        press(p);
        assertTrue(Session.of(p).meditating());
        assertTrue(press(p).contains("murimcraft.meditate.stop"));
        assertFalse(Session.of(p).meditating());
    }

    @Test
    void eachSecondOfSittingGrowsInnerQiAndDriftingFromTheSpotBreaksIt() {
        ServerPlayer p = StartHarness.player("hd_cl3");
        StartHarness.run("hd_cl3", "murim cultivation method murimcraft:orthodox_breathing");
        p.setOnGround(true);
        press(p);
        assertTrue(Session.of(p).meditating());
        float before = MurimAttachments.get(p).innerQi();
        for (int i = 0; i < 60; i++) {
            StartHarness.server().tickServer(() -> true);
        }
        assertTrue(MurimAttachments.get(p).innerQi() > before);
        assertTrue(Session.of(p).meditating());
        p.setPos(p.getX() + 1, p.getY(), p.getZ());
        for (int i = 0; i < 20; i++) {
            StartHarness.server().tickServer(() -> true);
        }
        assertFalse(Session.of(p).meditating(), "moving off the spot breaks the sitting");
    }
}
