package com.syrobex.murimcraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.alchemy.AlchemyItems;
import com.syrobex.murimcraft.client.cultivation.CultivationKeys;
import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.registry.HPAttachments;
import com.syrobex.murimcraft.technique.MartialTechnique;
import com.syrobex.murimcraft.technique.TechniqueRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ScreensJobTest {
    @Test
    void introspectionKeyOpensTheStatusPanelWhichNamesTheMissingBreakthroughRequirementAndLinksToSkills() {
        ScreenDriver.client("sc_status");
        ScreenDriver.open(null);
        ClientQiData.organizationName = "";
        ClientQiData.realmName = "Third-Rate";
        ClientQiData.qi = 10;
        ClientQiData.maxQi = 100;
        ClientQiData.breakthroughReady = false;
        Screen screen = ScreenDriver.press(HPKeyMappings.INTROSPECTION);
        assertInstanceOf(HPIntrospectionScreen.class, screen);
        String shown = ScreenDriver.text(screen);
        assertTrue(shown.contains("Unaffiliated - Third-Rate"), shown);
        assertTrue(shown.contains("Need more Qi density"), shown);
        ClientQiData.breakthroughReady = true;
        ClientQiData.breakthroughChance = 0.4f;
        assertTrue(ScreenDriver.text(screen).contains("READY - 40% chance"));
        ScreenDriver.click(screen, "Skills");
        assertInstanceOf(HPSkillsScreen.class, ScreenDriver.current());
        ScreenDriver.open(null);
    }

    @Test
    void skillsScreenListsAComprehendedTechniqueAndAssignsItToTheSelectedSlotOnTheServer() {
        ServerPlayer player = ScreenDriver.client("sc_skills");
        ScreenDriver.open(null);
        MartialTechnique tech = TechniqueRegistry.getAll().get(0);
        QiData data = player.getData(HPAttachments.QI_DATA.get());
        data.setComprehension(tech.id(), 0.5f);
        ClientQiData.organizationName = "";
        ClientQiData.allComprehension = new java.util.HashMap<>(java.util.Map.of(tech.id(), 0.5f));
        Screen screen = ScreenDriver.press(HPKeyMappings.SKILLS_SCREEN);
        assertInstanceOf(HPSkillsScreen.class, screen);
        String shown = ScreenDriver.text(screen);
        assertTrue(shown.contains(tech.organization().get().getDisplayName()), shown);
        ScreenDriver.clickExact(screen, "3");
        assertTrue(ScreenDriver.text(screen).contains("assign to Slot 3"));
        ScreenDriver.click(screen, tech.displayName());
        assertEquals(tech.id(), data.getSlotAssignment(2));
        ScreenDriver.open(null);
    }

    @Test
    void theCultivateKeyPressedBeforeAClientTickOfTheStartAsksTheServerToMeditate() {
        ScreenDriver.client("sc_key");
        ScreenDriver.open(null);
        assertFalse(ScreenDriver.tick().contains("murimcraft.meditate"));
        String told = ScreenDriver.told(() -> ScreenDriver.press(CultivationKeys.CULTIVATE));
        assertTrue(told.contains("[overlay to sc_key] murimcraft.meditate.no_method"), told);
    }

    @Test
    void theCultivationHudLayerDrawsTheCultivationTheServerSyncedAfterDeity() {
        ScreenDriver.client("sc_hud");
        ScreenDriver.open(null);
        assertFalse(ScreenDriver.hud().contains("murimcraft.hud.progress"));
        StartHarness.run("sc_hud", "murim admin deity");
        String hud = ScreenDriver.hud();
        assertTrue(hud.contains("murimcraft.hud.progress[100%]"), hud);
    }

    @Test
    void itemPreviewScreensShowTheirItemAndKeepTheTooltipOnScreen() {
        ScreenDriver.client("sc_preview");
        ItemStack pill = new ItemStack(AlchemyItems.HEART_CALMING_PILL.get());
        Screen screen = ScreenDriver.open(new PillTooltipScreen(pill));
        assertTrue(ScreenDriver.text(screen).contains(pill.getHoverName().getString()));
        Screen summon = ScreenDriver.open(new EssentialSummonScreen());
        assertTrue(ScreenDriver.text(summon).contains(summon.getTitle().getString()));
        // The injury pill's tooltip is pushed left to end 4 px inside a narrow window's right edge.
        Minecraft mc = Minecraft.getInstance();
        Screen injury = ScreenDriver.open(new InjuryPillScreen());
        injury.init(mc, 220, 120);
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(220, 120);
        injury.extractRenderState(g, 0, 0, 1F);
        GuiGraphicsExtractor.Text tip = g.tooltip().get(0);
        assertTrue(tip.text().contains("internal_injury_pill"), tip.text());
        int textWidth = Math.max(mc.font.width(injury.getTitle()), Math.max(
                mc.font.width(Component.translatable("murimcraft.injury.pill")),
                mc.font.width(Component.translatable("murimcraft.injury.pill.heals"))));
        assertEquals(Math.max(8, 220 - 4 - 12 - textWidth - 20), tip.x());
        ScreenDriver.open(null);
    }
}
