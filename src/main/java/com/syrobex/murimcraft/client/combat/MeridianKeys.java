package com.syrobex.murimcraft.client.combat;

import com.mojang.blaze3d.platform.InputConstants;
import com.syrobex.murimcraft.combat.MeridianMath;
import com.syrobex.murimcraft.net.MeridianInput;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Meridian-guard input. The mode key enters guard mode; while in it, the choice
 *  keys pick a guard point. The chosen point is sent to the server. */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class MeridianKeys {

    public static final KeyMapping.Category CATEGORY =
        new KeyMapping.Category(Identifier.fromNamespaceAndPath("murimcraft", "meridian"));
    public static final KeyMapping MODE =
        new KeyMapping("key.murimcraft.meridian_mode", InputConstants.Type.KEYBOARD, 55, CATEGORY);
    /** Key codes picking {@link #CHOICES} while the mode is active. */
    public static final int[] CHOICE_KEYS = {29, 27, 6, 25, 5};
    /**
     * Same array as MeridianMode.CHOICES, so CHOICE_KEYS[i] picks CHOICES[i] and both must keep
     * the same length and order.
     */
    public static final MeridianMath.Point[] CHOICES = MeridianMode.CHOICES;

    private static final MeridianMode MODE_STATE = new MeridianMode();
    /**
     * Index into CHOICE_KEYS picked by a key event since the last tick, or -1. It is read and
     * cleared once per tick.
     */
    private static int pending = -1;

    private MeridianKeys() {
    }

    /** Is guard mode active. */
    public static boolean active() {
        return MODE_STATE.active();
    }

    /** Forces guard mode on or off and drops any pending choice. */
    public static void setActive(boolean on) {
        MODE_STATE.set(on);
        pending = -1;
    }

    @SubscribeEvent
    static void register(RegisterKeyMappingsEvent event) {
        event.registerCategory(CATEGORY);
        event.register(MODE);
    }

    @SubscribeEvent
    static void key(InputEvent.Key event) {
        // Choice keys count only on a press while guard mode is active and no screen is open.
        // Repeats and releases are ignored.
        if (!active() || event.getAction() != InputConstants.PRESS || Minecraft.getInstance().gui.screen() != null) return;
        for (int i = 0; i < CHOICE_KEYS.length; i++) {
            // No break, so if a code appeared twice the last index would win.
            if (event.getKey() == CHOICE_KEYS[i]) pending = i;
        }
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        boolean pressed = false;
        while (MODE.consumeClick()) pressed = true;
        // With no player, guard mode is forced off and nothing is sent.
        if (mc.player == null) {
            setActive(false);
            return;
        }
        // Drained before other handlers read those mappings this tick, so choice keys do not also
        // trigger their normal actions.
        if (active()) swallowChoiceClicks(mc);
        int choice = pending;
        pending = -1;
        // A screen being open is passed on so the state machine drops guard mode.
        MeridianMath.Point point = MODE_STATE.tick(pressed, MODE.isDown(), choice, mc.gui.screen() != null);
        // Only the ordinal goes over the network, so the server's Point order must match.
        if (point != null) ClientPacketDistributor.sendToServer(new MeridianInput(point.ordinal()));
    }

    /** While guard mode is active, other keyboard bindings on the choice keys
     *  would fire as well; drain their clicks. */
    private static void swallowChoiceClicks(Minecraft mc) {
        for (KeyMapping mapping : mc.options.keyMappings) {
            // The mode key is skipped so its own clicks are left for tick to read.
            if (mapping == MODE || mapping.isUnbound()) continue;
            InputConstants.Key key = mapping.getKey();
            if (key.getType() != InputConstants.Type.KEYBOARD) continue;
            for (int code : CHOICE_KEYS) {
                if (key.getValue() == code) {
                    while (mapping.consumeClick()) {
                        // drain
                    }
                    break;
                }
            }
        }
    }

    /**
     * Throws for i outside 0..CHOICE_KEYS.length-1.
     */
    public static String choiceLabel(int i) {
        return InputConstants.Type.KEYBOARD.getOrCreate(CHOICE_KEYS[i]).getDisplayName().getString();
    }
}
