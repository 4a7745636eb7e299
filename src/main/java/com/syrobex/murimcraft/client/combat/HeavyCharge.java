package com.syrobex.murimcraft.client.combat;

import com.syrobex.murimcraft.client.gui.GuiConfig;
import com.syrobex.murimcraft.combat.charge.ChargeModel;
import com.syrobex.murimcraft.combat.heavy.HeavyAttack;
import com.syrobex.murimcraft.combat.style.Styles;
import com.syrobex.murimcraft.net.ChargeInput;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/// Heavy-strike hold. Holding the attack key past the heavy delay (or, in
/// toggle mode, a double-tap) begins a charge that fills at the player's
/// [style][Styles] rate; releasing the key (or one more tap) sends it.
/// Swapping the weapon or losing the ability to charge aborts the charge.
/// While a charge stands, vanilla's attack clicks are held back.
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class HeavyCharge {

    /// Ticks between two attack-key taps that count as a double-tap.
    static final int DOUBLE_PRESS = 6;

    /**
     * Ticks the attack key has been held in hold mode; a charge begins once this exceeds the heavy
     * delay.
     */
    private static int held;
    private static boolean charging;
    /// Last tick's down-state of the attack key.
    private static boolean wasDown;
    /// This charge began with a double-tap toggle.
    private static boolean toggled;
    /// Game-tick stamps of the last attack-key tap and of the last release;
    /// unset reads as long ago.
    private static long lastPress = Long.MIN_VALUE / 4;
    /**
     * Divided by 4 so now - stamp cannot overflow: with now ≥ 0, the difference stays far above
     * Long.MIN_VALUE and compares as long ago.
     */
    private static long lastRelease = Long.MIN_VALUE / 4;
    /// Slot and stack of the charging session: a swap aborts the charge.
    private static int slot = -1;
    private static ItemStack item = ItemStack.EMPTY;

    private HeavyCharge() {}

    /// Whether a heavy charge is in progress.
    public static boolean charging() {
        return charging;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) {
            reset();
            return;
        }
        GuiConfig.HeavyInput mode = GuiConfig.get(GuiConfig.HEAVY_INPUT);
        ItemStack main = p.getMainHandItem();

        // A standing charge forfeits, zero spent, once it may no longer be held.
        boolean able = mode != GuiConfig.HeavyInput.OFF
                && HeavyAttack.weapon(main) && !p.isUsingItem()
                && !p.isPassenger() && !p.isSpectator()
                && mc.gui.screen() == null && p.isAlive();
        // A charge is also aborted when the hotbar slot changes, or the stack turns into a
        // different item.
        if (charging && (!able || p.getInventory().getSelectedSlot() != slot
                || !ItemStack.isSameItem(item, main))) {
            send(2, 0);
            ChargeBar.end(ChargeModel.Kind.HEAVY);
            charging = false;
            toggled = false;
        }

        boolean down = mc.options.keyAttack.isDown();
        boolean pressed = down && !wasDown;
        wasDown = down;

        // In hold mode the charge abort runs above before this return, so held resets without a
        // stale charge.
        if (!able) { // off, no weapon, screen open: nothing to charge
            held = 0;
            return;
        }

        if (mode == GuiConfig.HeavyInput.TOGGLE) {
            toggle(mc, p, main, pressed);
            return;
        }

        if (!down) {
            if (charging) release(p);
            held = 0;
            return;
        }
        held++;

        if (charging) {
            ChargeBar.tick(ChargeModel.Kind.HEAVY);
        } else if (held > ChargeModel.Kind.HEAVY.delay && recovered(mc)) {
            begin(mc, p, main);
        }
    }

    /// TOGGLE: a double-tap pins the hold; a standing charge waits for one
    /// more tap and fires there.
    private static void toggle(Minecraft mc, LocalPlayer p, ItemStack main, boolean pressed) {
        long now = mc.level.getGameTime();
        if (charging) {
            while (mc.options.keyAttack.consumeClick()) pressed = true;
            if (pressed) {
                release(p);
            } else {
                ChargeBar.tick(ChargeModel.Kind.HEAVY);
            }
            return;
        }
        if (!pressed) return;
        // With DOUBLE_PRESS 6, taps at ticks 100 and 106 begin a charge; taps at 100 and 107 only
        // re-stamp.
        if (now - lastPress <= DOUBLE_PRESS && recovered(mc)) {
            begin(mc, p, main);
            toggled = true;
            // Cleared so that a third tap cannot pair with the second tap to start another charge.
            lastPress = Long.MIN_VALUE / 4;
        } else {
            lastPress = now;
        }
    }

    /// A new charge may only begin more than 12 ticks after the last release.
    private static boolean recovered(Minecraft mc) {
        return mc.level.getGameTime() - lastRelease > 12L;
    }

    private static void begin(Minecraft mc, LocalPlayer p, ItemStack main) {
        charging = true;
        slot = p.getInventory().getSelectedSlot();
        // A copy, so later changes to the held stack cannot change this reference.
        item = main.copy();
        // Stops any block breaking the attack key had started.
        if (mc.gameMode != null) mc.gameMode.stopDestroyBlock();
        ChargeBar.begin(ChargeModel.Kind.HEAVY, Styles.of(mc.player).heavy().chargeRate());
        // The begin packet is sent after the meter opens.
        send(0, 0);
    }

    private static void release(LocalPlayer p) {
        // The tick count is taken from the meter before the release packet is sent.
        int ticksCharged = ChargeBar.end(ChargeModel.Kind.HEAVY);
        send(1, ticksCharged);
        // Stamp the release and restart vanilla's attack cooldown.
        if (p.level() != null) lastRelease = p.level().getGameTime();
        p.resetAttackStrengthTicker();
        charging = false;
        toggled = false;
        held = 0;
    }

    private static void send(int phase, int ticksCharged) {
        ClientPacketDistributor.sendToServer(new ChargeInput(
                ChargeModel.Kind.HEAVY.ordinal(), phase, ticksCharged));
    }

    /**
     * Clears the session without sending packets; slot is left as is and is set again by begin.
     */
    private static void reset() {
        if (charging) ChargeBar.end(ChargeModel.Kind.HEAVY);
        wasDown = false;
        toggled = false;
        charging = false;
        held = 0;
        item = ItemStack.EMPTY;
    }

    /// While a charge stands, vanilla's attack clicks are cancelled without
    /// a swing, so no attack or block breaking starts.
    @SubscribeEvent
    static void holdBack(InputEvent.InteractionKeyMappingTriggered event) {
        if (!charging) return;
        if (!event.isAttack()) return;
        event.setCanceled(true);
        // The cancelled click also shows no swing animation.
        event.setSwingHand(false);
    }
}
