package com.syrobex.murimcraft.client.fx;

import com.syrobex.murimcraft.fx.EffectRange;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The player's view distance, as effect spawning sees it, passed on to
 * {@link EffectRange}.
 */
public final class ClientView {

    private ClientView() {
    }

    /** The player's view distance in chunks, or -1 without a client. */
    public static int chunks() {
        Minecraft mc = Minecraft.getInstance();
        // Getting the client instance can return null outside a running client, and -1 then marks
        // the view as unknown for EffectRange.
        if (mc == null) {
            return -1;
        }
        return mc.options.renderDistance().get();
    }

    /** May the fx at {@code point} be spawned at all? */
    public static boolean allows(@Nullable Vec3 camera, @Nullable Vec3 point) {
        // Missing positions mean allow; only a known distance can cull an effect.
        if (camera == null || point == null) {
            // Without a camera or a point nothing is culled.
            return true;
        }
        return EffectRange.inView(camera.distanceToSqr(point), chunks());
    }

    /** May a sphere of {@code reach} around {@code centre} be built? */
    public static boolean sphere(@Nullable Vec3 camera, @Nullable Vec3 centre, double reach) {
        if (camera == null || centre == null) {
            return true;
        }
        // The reach is passed on so a sphere partly within view distance can still be built.
        return EffectRange.sphereInView(camera.distanceToSqr(centre), reach, chunks());
    }
}
