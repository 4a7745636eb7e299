/*
 * Spawns a villager next to the player and opens a talk on the server. After one tick the client
 * must show the talk panel and the server must record the pair as talking. Clicking farewell
 * closes the panel and ends the talk on the server.
 */
package com.syrobex.murimcraft.client.talk;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.client.ScreenDriver;
import com.syrobex.murimcraft.talk.Talk;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    @Test
    void talkOpensTheSpeakersPanelAndFarewellEndsTheConversationOnTheServer() {
        ServerPlayer player = ScreenDriver.client("sc_talk");
        ScreenDriver.open(null);
        ServerLevel level = player.level();
        Villager npc = EntityType.VILLAGER.create(level, EntitySpawnReason.COMMAND);
        // Places the villager one block along x from the player.
        npc.setPos(player.getX() + 1, player.getY(), player.getZ());
        level.addFreshEntity(npc);
        Talk.open(player, npc);
        // The talk is opened on the server, so a tick is needed before the client shows the panel.
        ScreenDriver.tick();
        Screen screen = ScreenDriver.current();
        assertInstanceOf(TalkScreen.class, screen);
        assertTrue(Talk.talking(player, npc));
        ScreenDriver.click(screen, "murimcraft.talk.farewell");
        assertNull(ScreenDriver.current());
        // The server state is checked straight after the click, with no tick in between.
        assertFalse(Talk.talking(player, npc));
    }
}
