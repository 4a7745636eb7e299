package com.syrobex.murimcraft.client.combat;

import com.syrobex.murimcraft.client.gui.GuiConfig;
import com.syrobex.murimcraft.combat.charge.ChargeModel;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.net.ChargeInput;
import com.syrobex.murimcraft.qinggong.FlightRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/// Footwork hold. A press begins a [dash charge][ChargeInput]; holding
/// fills the meter at the rate the flight rules give the player's realm,
/// and releasing the key sends the charged ticks. Losing the ability to
/// dash mid-hold aborts the charge. With tap-only set, a press dashes at
/// once without a meter.
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class FootworkCharge {

    /**
     * charging is true between the begin packet (phase 0) and the release (phase 1) or abort
     * (phase 2).
     */
    private static boolean charging;
    private static boolean wasDown;

    private FootworkCharge() {}

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) {
            // Closes the meter when the world goes away so it does not linger; no packet is sent
            // because there is no connection.
            if (charging) ChargeBar.end(ChargeModel.Kind.DASH);
            wasDown = false;
            charging = false;
            return;
        }

        // Clicks are drained; only the key's down-state matters
        while (CombatKeys.FOOTWORK.consumeClick()) {}
        // The edge is derived from the down-state: pressed is true only on the tick the key goes
        // down.
        boolean down = CombatKeys.FOOTWORK.isDown();
        boolean pressed = down && !wasDown;
        wasDown = down;

        // Any screen, riding, gliding, water or creative flight makes the player unable to dash.
        boolean able = mc.gui.screen() == null
                && p.isAlive() && !p.isSpectator() && !p.isPassenger()
                && !p.isFallFlying() && !p.isInWater() && !p.isSwimming()
                && !p.getAbilities().flying;

        if (charging) {
            if (!able) {
                // Abort: phase 2 with zero ticks, then the meter is closed and its count
                // discarded.
                send(2, 0);
                ChargeBar.end(ChargeModel.Kind.DASH);
                charging = false;
            } else if (!down) {
                // Cleared before sending the release, so the phase 1 packet carries the ticks the
                // meter reports at end.
                charging = false;
                send(1, ChargeBar.end(ChargeModel.Kind.DASH));
            } else {
                ChargeBar.tick(ChargeModel.Kind.DASH);
            }
            return;
        }

        if (pressed && able) {
            // Every dash starts with phase 0, even in tap-only mode, so the server always sees a
            // begin before a release.
            send(0, 0);
            // Tap-only: begin and release at once, no meter.
            if (GuiConfig.get(GuiConfig.FOOTWORK_TAP_ONLY)) {
                // A release with 0 charged ticks is an instant dash.
                send(1, 0);
                return;
            }
            charging = true;
            ChargeBar.begin(ChargeModel.Kind.DASH,
                    FlightRules.profile(mc.level).moves().dash()
                            .rate(MurimAttachments.get(p).realm()));
        }
    }

    /**
     * phase: 0 begin, 1 release, 2 abort.
     */
    private static void send(int phase, int ticksCharged) {
        ClientPacketDistributor.sendToServer(new ChargeInput(
                ChargeModel.Kind.DASH.ordinal(), phase, ticksCharged));
    }
}
