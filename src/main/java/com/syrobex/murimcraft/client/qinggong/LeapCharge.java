package com.syrobex.murimcraft.client.qinggong;

import com.syrobex.murimcraft.client.combat.ChargeBar;
import com.syrobex.murimcraft.client.gui.GuiConfig;
import com.syrobex.murimcraft.combat.charge.ChargeModel;
import com.syrobex.murimcraft.compat.combat.CombatModCompat;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.net.ChargeInput;
import com.syrobex.murimcraft.qinggong.ChargedMoves;
import com.syrobex.murimcraft.qinggong.FlightRules;
import com.syrobex.murimcraft.qinggong.FlightServer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Client capture for the LEAP charge: a fresh jump press that lifts the player
 * off the ground starts the charge, holding jump while still rising keeps it
 * going, and letting go (or reaching the end of the rise) releases it. Each
 * phase is sent to the server as a {@link ChargeInput}.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class LeapCharge {

    /**
     * True from the start packet until cancel or release; only one leap charge runs at a time.
     */
    private static boolean charging;
    /**
     * Jump key state on the last tick; used to spot a fresh press.
     */
    private static boolean jumpWas;
    /**
     * Ground state on the last tick, so the start can see a lift-off that happened this tick.
     */
    private static boolean groundWas;
    /** Ticks the jump key has been held since it went down; MAX_VALUE while it is up. */
    private static int pressAge = Integer.MAX_VALUE;

    private LeapCharge() {}

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // With no player or world, all state is cleared, so a held key or charge doesn't carry
        // over.
        if (p == null || mc.level == null) {
            groundWas = false;
            jumpWas = false;
            charging = false;
            pressAge = Integer.MAX_VALUE;
            return;
        }
        boolean jump = mc.options.keyJump.isDown();
        // 0 on a fresh press, counting up while held; the MAX_VALUE check keeps it from
        // overflowing.
        pressAge = !jump ? Integer.MAX_VALUE : (!jumpWas ? 0 : (pressAge == Integer.MAX_VALUE ? pressAge : pressAge + 1));
        jumpWas = jump;
        boolean wasGround = groundWas;
        groundWas = p.onGround();

        // Rules come from the world's flight profile, so they are read again every tick.
        ChargedMoves.Leap leap = FlightRules.profile(mc.level).moves().leap();
        int realm = MurimAttachments.get(p).realm();

        if (charging) {
            if (!able(mc, p, leap, realm)) {
                // No longer allowed: cancel the charge.
                send(2, 0);
                // The charge bar is closed even on cancel.
                ChargeBar.end(ChargeModel.Kind.LEAP);
                charging = false;
            } else if (jump && p.getDeltaMovement().y > 0.0 && !p.onGround()
                    && ChargeBar.ticks() < leap.riseTicks() + 2) {
                // Still holding jump and rising: keep charging, up to two ticks past the rise.
                ChargeBar.tick(ChargeModel.Kind.LEAP);
            } else {
                // Phase 1 is release, carrying the tick count the bar held when it ended.
                charging = false;
                send(1, ChargeBar.end(ChargeModel.Kind.LEAP));
            }
            // A running charge doesn't fall through to the start check on the same tick.
            return;
        }

        // Start: a fresh jump press that just lifted the player off the ground.
        if (pressAge <= 1 && wasGround && !p.onGround() && p.getDeltaMovement().y > 0.0
                && able(mc, p, leap, realm)) {
            // pressAge <= 1 lets the lift-off come the tick of the press or the tick after.
            charging = true;
            // Charge rate depends on the realm.
            ChargeBar.begin(ChargeModel.Kind.LEAP, leap.rate(realm));
            // Phase 0 is start, with no ticks yet.
            send(0, 0);
        }
    }

    /** Whether a leap charge may start or continue: enabled, no screen open, allowed at this realm, and the jump is an ordinary one. */
    private static boolean able(Minecraft mc, LocalPlayer p, ChargedMoves.Leap leap, int realm) {
        // Flying, riding, gliding, swimming, climbing and sneaking jumps are not leap jumps.
        return GuiConfig.get(GuiConfig.LEAP_CHARGE) && !CombatModCompat.movementOff()
                && mc.gui.screen() == null && p.isAlive()
                && FlightServer.qinggongRules(p) && realm >= leap.minRealm()
                && !p.getAbilities().flying
                && !p.isPassenger()
                && !p.isFallFlying()
                && !p.isInWater() && !p.isSwimming()
                && !p.onClimbable()
                && !p.isShiftKeyDown();
    }

    /**
     * Phases: 0 start, 1 release, 2 cancel; the kind goes as its ordinal, so enum order matters.
     */
    private static void send(int phase, int ticks) {
        ClientPacketDistributor.sendToServer(
                new ChargeInput(ChargeModel.Kind.LEAP.ordinal(), phase, ticks));
    }
}
