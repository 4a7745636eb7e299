package com.syrobex.murimcraft.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.net.AssignSlot;
import com.syrobex.murimcraft.net.CombatInput;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

class CombatInputsJobTest {
    /** Sends the payload from the client of {@code p}; returns what the player was told. */
    private static String send(ServerPlayer p, CustomPacketPayload payload) {
        var client = ClientPacketDistributor.serverPlayer;
        ClientPacketDistributor.serverPlayer = () -> p;
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true, StandardCharsets.UTF_8));
        try {
            ClientPacketDistributor.sendToServer(payload);
        } finally {
            System.setOut(out);
            ClientPacketDistributor.serverPlayer = client;
        }
        return seen.toString(StandardCharsets.UTF_8);
    }

    @Test
    void castingAnEmptySlotIsToldOnceAndAPressInsideTheGapIsIgnored() {
        ServerPlayer p = StartHarness.player("hd_ci2");
        assertTrue(send(p, new CombatInput(0)).contains("murimcraft.cast.empty_slot"));
        assertEquals("", send(p, new CombatInput(0)));
    }

    @Test
    void aSlotRefusesATechniqueThePlayerDoesNotKnow() {
        ServerPlayer p = StartHarness.player("hd_ci3");
        Identifier unknown = Identifier.fromNamespaceAndPath("murimcraft", "hd_no_such_move");
        send(p, new AssignSlot(1, Optional.of(unknown)));
        assertNull(MurimAttachments.get(p).slots().get(1));
    }
}
