package com.syrobex.murimcraft.client.realm;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/** The player-rebindable keys of the table. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class TableKeys {
    public static final KeyMapping.Category CATEGORY =
            new KeyMapping.Category(Identifier.fromNamespaceAndPath("murimcraft", "table"));

    /** 1 through 9. These are direct group-selection shortcuts. */
    public static final KeyMapping[] GROUPS = new KeyMapping[9];

    /** The table's seat key. */
    public static final KeyMapping SEAT = key("table_seat", 42);

    /** The table's alert key. */
    public static final KeyMapping ALERT = key("table_alert", 44);

    static {
        for (int i = 0; i < GROUPS.length; i++) {
            GROUPS[i] = key("table_group_" + (i + 1), 30 + i);
        }
    }

    private TableKeys() {}

    private static KeyMapping key(String name, int code) {
        // GUI conflict context: the key is only active while a screen is open.
        return new KeyMapping("key.murimcraft." + name,
                KeyConflictContext.GUI, InputConstants.Type.KEYBOARD, code, CATEGORY);
    }

    @SubscribeEvent
    static void register(RegisterKeyMappingsEvent event) {
        event.registerCategory(CATEGORY);
        // Every key must be registered along with its category, or it does not appear in the
        // controls screen.
        for (KeyMapping k : GROUPS) event.register(k);
        event.register(SEAT);
        event.register(ALERT);
    }

    /** The 1-9 group index a key event selects; 0 when it matches none of them. */
    public static int group(KeyEvent event) {
        // Checked in order, so if two group keys are bound to the same key, the lower number wins.
        for (int i = 0; i < GROUPS.length; i++) {
            if (GROUPS[i].matches(event)) return i + 1;
        }
        return 0;
    }
}
