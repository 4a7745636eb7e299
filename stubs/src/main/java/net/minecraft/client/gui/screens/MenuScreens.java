// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.MerchantMenu;

/** The screens of menu types (the game's trade and chest screens, and those registered through RegisterMenuScreensEvent); opens the one of a menu the server opened. */
public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    static {
        // Only these two menu types have screens here; the game registers many more.
        SCREENS.put(MenuType.MERCHANT, (ScreenConstructor<MerchantMenu, MerchantScreen>) MerchantScreen::new);
        SCREENS.put(MenuType.GENERIC_9x3, (ScreenConstructor<ChestMenu, ContainerScreen>) ContainerScreen::new);
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }

    public static void register(Map<MenuType<?>, ScreenConstructor<?, ?>> screens) {
        SCREENS.putAll(screens);
    }

    /**
     * Makes the client's menu of that type and opens its screen; the menu becomes the local player's open menu.
     * A type without a registered screen opens nothing.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void create(MenuType<?> type, Minecraft mc, int containerId, Component title, RegistryFriendlyByteBuf data) {
        ScreenConstructor constructor = SCREENS.get(type);
        if (constructor == null || mc.player == null) {
            return;
        }
        Inventory inventory = mc.player.getInventory();
        AbstractContainerMenu menu = type.create(containerId, inventory, data);
        mc.player.containerMenu = menu;
        mc.setScreen(constructor.create(menu, inventory, title));
    }
}
