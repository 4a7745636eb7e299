package com.syrobex.murimcraft.client.item;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.item.MurimTabs;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameType;

/**
 * Cycles through the mod's creative tabs for the capture harness, opening each one in turn and logging it.
 */
public final class CreativeTabsCaptureReel {

    /** How many ticks before each shot tick a step runs. */
    private static final int LEAD = 12;

    private CreativeTabsCaptureReel() {}

    /**
     * One step of the reel at tick {@code t}: every {@code interval} ticks, counted from {@code LEAD} ticks
     * before {@code firstShot}, the next tab is selected and the creative screen opened on it.
     */
    public static void step(Minecraft mc, int t, int firstShot, int interval) {
        // Runs only on ticks firstShot − 12, then every interval after; earlier ticks, other ticks
        // and no player do nothing. interval must be nonzero.
        if (t + LEAD < firstShot || (t + LEAD - firstShot) % interval != 0 || mc.player == null) {
            return;
        }
        int step = (t + LEAD - firstShot) / interval;
        MurimTabs.Group[] groups = MurimTabs.Group.values();
        // Wraps round, so the reel keeps cycling the groups in declaration order.
        MurimTabs.Group tab = groups[step % groups.length];

        if (step == 0) {
            // Apply the capture GUI scale once, on the first step.
            mc.options.guiScale().set(Integer.getInteger("murimcraft.capture.guiScale", 3));
            mc.resizeGui();
        }

        // The creative screen is meant for creative mode.
        mc.gameMode.setLocalMode(GameType.CREATIVE);

        // Make sure the tab contents are built for the enabled features.
        FeatureFlagSet features = mc.player.connection.enabledFeatures();
        // Forces a rebuild so getDisplayItems below is filled even if the tabs were never opened.
        CreativeModeTabs.tryRebuildTabContents(features, true, mc.player.connection.registryAccess());

        try {
            // selectedTab is set reflectively and statically, before the screen is built, so the
            // new screen opens on it.
            Field selected = CreativeModeInventoryScreen.class.getDeclaredField("selectedTab");
            selected.setAccessible(true);
            selected.set(null, MurimTabs.TAB.get(tab).get());
        } catch (ReflectiveOperationException e) {
            Murimcraft.LOGGER.error("MURIM_CAPTURE fail id=ui_creative_tabs cannot select a tab: {}", e.toString());
            return;
        }

        // Open a fresh screen for every tab, so it starts on the tab just selected.
        mc.gui.setScreen(new CreativeModeInventoryScreen(mc.player, features, true));
        Murimcraft.LOGGER.info("MURIM_CAPTURE creative tab step={} tab={}", step, tab);

        // Log the tooltip of every manual so the tab's contents can be checked from the log.
        if (tab == MurimTabs.Group.MANUALS) {
            // Built from mc.level, which is assumed loaded since a player exists.
            Item.TooltipContext context = Item.TooltipContext.of(mc.level);
            for (ItemStack stack : MurimTabs.TAB.get(tab).get().getDisplayItems()) {
                List<Component> lines = stack.getTooltipLines(context, mc.player, TooltipFlag.NORMAL);
                Murimcraft.LOGGER.info("MURIM_CAPTURE manual {}",
                        String.join(" | ", lines.stream().map(Component::getString).toList()));
            }
        }
    }
}
