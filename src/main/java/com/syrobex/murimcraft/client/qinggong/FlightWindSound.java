package com.syrobex.murimcraft.client.qinggong;

import com.syrobex.murimcraft.qinggong.FlightAttachments;
import com.syrobex.murimcraft.qinggong.FlightMode;
import com.syrobex.murimcraft.qinggong.FlightServer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * Looping wind (the elytra flying sound) that follows the local player while
 * flying, growing louder and higher with speed.
 */
final class FlightWindSound extends AbstractTickableSoundInstance {

    /** At or below this speed (blocks per second) the wind is silent. */
    static final float QUIET = 14f;
    /** At or above this speed the wind is at full volume. */
    static final float LOUD = 40f;

    /**
     * Volume at full loudness; tick eases toward it.
     */
    private static final float MAX_VOLUME = 0.45f;

    /**
     * The sound follows this player until wants() is false for them.
     */
    private final LocalPlayer player;

    FlightWindSound(LocalPlayer player) {
        super(SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
        this.player = player;
        // Loops until tick calls stop(); zero delay means no gap between repeats.
        this.looping = true;
        this.delay = 0;
        this.volume = 0;
        // Placed on the player at once, so the first frame doesn't play from the origin.
        follow();
    }

    /** Whether this client should be hearing wind right now. */
    static boolean wants(LocalPlayer p) {
        // Removed or absent players and worlds without qinggong rules get no wind.
        if (p == null || p.isRemoved() || !FlightServer.qinggongRules(p))
            return false;
        var mode = FlightAttachments.get(p).mode();
        return mode == FlightMode.CRUISE || mode == FlightMode.HOVER || mode == FlightMode.BURST
                || mode == FlightMode.GLIDE
                || mode == FlightMode.TREAD;
    }

    /** Loudness from 0 to 1 for a speed in blocks per second. */
    static float loudness(double bps) {
        // Example: 27 bps gives (27 - 14) / 26 = 0.5; 14 or less gives 0, 40 or more gives 1.
        return Mth.clamp((float) ((bps - QUIET) / (LOUD - QUIET)), 0f, 1f);
    }

    @Override
    public boolean canStartSilent() {
        // The loop starts at zero volume and fades in.
        return true;
    }

    @Override
    public void tick() {
        if (!wants(player)) {
            stop();
            return;
        }
        follow();
        // Movement per tick times 20 ticks gives blocks per second.
        double bps = player.getDeltaMovement().length() * 20;
        float target = loudness(bps) * MAX_VOLUME;
        // Closes 15% of the gap each tick, so the fade takes a second or so.
        volume += (target - volume) * 0.15f;
        // Goes from 0.9 when quiet up to 1.15 at full speed.
        pitch = 0.9f + 0.25f * loudness(bps);   // pitch rises with speed
    }

    private void follow() {
        x = player.getX();
        y = player.getY();
        z = player.getZ();
    }
}
