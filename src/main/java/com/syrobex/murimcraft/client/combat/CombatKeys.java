/*
 * Creates the mod's combat key mappings, registers them under one category, and turns presses into
 * packets for the server. Each client tick drains the clicks of the six slot keys, the
 * mechanism-cycle key and the cast-form key while no screen is open, and opens the radial wheel on
 * a radial press. Shift plus scroll rotates a mechanism case held in either hand, and the scroll
 * is cancelled only when a packet went out. Striking a slot records it in lastSlot, and the
 * cast-form key later flips the art on that slot.
 */
package com.syrobex.murimcraft.client.combat;

import com.mojang.blaze3d.platform.InputConstants;
import com.syrobex.murimcraft.combat.motion.CastForms;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.net.CombatInput;
import com.syrobex.murimcraft.net.MechanismCycle;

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

/// The martial keys: six slots, the radial wheel, footwork, the mechanism
/// cycle and the cast form flip.
///
/// **Shift + scroll** rotates the mechanism case held in either hand.
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class CombatKeys {

    /**
     * Static fields initialise in textual order, so this must stay above the first key(...) call,
     * or those mappings would be built with a null category.
     */
    static final KeyMapping.Category CATEGORY =
            new KeyMapping.Category(Identifier.fromNamespaceAndPath("murimcraft", "combat"));

    /**
     * Index i is the default key code of slot i + 1, so this array must keep the same length as
     * SLOTS.
     */
    private static final int[] SLOT_DEFAULTS = {
            29, 25,
            17, 16,
            InputConstants.UNKNOWN.getValue(),
            InputConstants.UNKNOWN.getValue()  // 6: unbound
    };
    static final KeyMapping[] SLOTS = new KeyMapping[6];

    static final KeyMapping RADIAL =
            key("radial", 5);
    public static final KeyMapping FOOTWORK =
            key("footwork", 226);
    public static final KeyMapping MECHANISM_CYCLE =
            key("mechanism_cycle", InputConstants.UNKNOWN.getValue());
    public static final KeyMapping CAST_FORM =
            key("cast_form", InputConstants.UNKNOWN.getValue());

    /// The last slot struck — the form flip applies to that art.
    static int lastSlot;

    public static boolean captureHold;
    public static int captureHover;

    static {
        for (int i = 0; i < SLOTS.length; i++) {
            SLOTS[i] = key("slot_" + (i + 1), SLOT_DEFAULTS[i]);
        }
        // Set to -1 once, when the class loads.
        captureHover = -1;
    }

    private CombatKeys() {}

    public static InputConstants.Key slotKey(int slot) {
        // Slot is zero-based, and a value outside 0 to 5 throws an index exception.
        return SLOTS[slot].getKey();
    }

    private static KeyMapping key(String name, int keyCode) {
        return new KeyMapping("key.murimcraft." + name,
                InputConstants.Type.KEYBOARD, keyCode, CATEGORY);
    }

    @SubscribeEvent
    static void register(RegisterKeyMappingsEvent event) {
        // The category is registered before the mappings that name it.
        event.registerCategory(CATEGORY);
        for (KeyMapping key : SLOTS) event.register(key);
        event.register(RADIAL);
        event.register(FOOTWORK);
        event.register(MECHANISM_CYCLE);
        event.register(CAST_FORM);
    }

    static void send(int slot) {
        // Stamped before sending, so a cast-form press right after a strike targets this slot;
        // before any strike it reads 0, the first slot.
        lastSlot = slot;
        ClientPacketDistributor.sendToServer(new CombatInput(slot));
    }

    /// Flip the form of the art on [slot]. True when sent — without the
    /// server's channel the key stays inert.
    public static boolean flipForm(int slot) {
        Minecraft mc = Minecraft.getInstance();
        // Without a connection, or when the server lacks the flip channel, nothing is sent and the
        // caller gets false.
        if (mc.getConnection() == null
                || !mc.getConnection().hasChannel(CastForms.Flip.TYPE)) return false;
        ClientPacketDistributor.sendToServer(new CastForms.Flip(slot));
        return true;
    }

    private static boolean holdsCase(Minecraft mc) {
        return mc.player.getMainHandItem().is(MurimItems.MECHANISM_CASE.get())
                || mc.player.getOffhandItem().is(MurimItems.MECHANISM_CASE.get());
    }

    /// Rotate the case held in either hand one step. True when the cycle
    /// was sent.
    private static boolean sendCycle(Minecraft mc, boolean back) {
        // The null check must come first because holdsCase reads the player's hands.
        if (mc.player == null || !holdsCase(mc)) return false;
        if (mc.getConnection() == null
                || !mc.getConnection().hasChannel(MechanismCycle.TYPE)) return false;
        ClientPacketDistributor.sendToServer(new MechanismCycle(back));
        return true;
    }

    @SubscribeEvent
    static void scroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.gui.screen() != null) return;
        if (!mc.player.isShiftKeyDown() || event.getScrollDeltaY() == 0) return;
        // A negative delta sends back = true; when nothing is sent, the scroll is left
        // uncancelled.
        if (sendCycle(mc, event.getScrollDeltaY() < 0)) event.setCanceled(true);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.gui.screen() != null) return;
        // Each while loop drains every queued click, so two presses in one tick send two packets.
        for (int i = 0; i < SLOTS.length; i++) {
            while (SLOTS[i].consumeClick()) send(i);
        }
        while (MECHANISM_CYCLE.consumeClick()) sendCycle(mc, false);
        while (CAST_FORM.consumeClick()) flipForm(lastSlot);
        // Only one radial click is consumed per tick.
        if (RADIAL.consumeClick()) openRadial(mc);
    }

    /// Only the wheel's own screen counts as the wheel being open.
    public static boolean wheelOpen(Minecraft mc) {
        // A null screen fails instanceof, so no open screen reads as closed.
        return mc.gui.screen() instanceof RadialScreen;
    }

    public static void openRadial(Minecraft mc) {
        mc.gui.setScreen(new RadialScreen(RADIAL));
    }
}
