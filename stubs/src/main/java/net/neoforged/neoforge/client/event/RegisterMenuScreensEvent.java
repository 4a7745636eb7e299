// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects which screen opens for each of the mod's menu types. */
public class RegisterMenuScreensEvent extends Event implements IModBusEvent {
    private final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens = new HashMap<>();

    public RegisterMenuScreensEvent() {
    }

    public <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> menuType,
            MenuScreens.ScreenConstructor<M, U> screenConstructor) {
        // A repeated menu type replaces the earlier screen here, where the game's registration
        // throws.
        screens.put(menuType, screenConstructor);
    }

    public Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> getScreens() {
        return screens;
    }
}
