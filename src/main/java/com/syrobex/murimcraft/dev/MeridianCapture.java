package com.syrobex.murimcraft.dev;

import com.syrobex.murimcraft.combat.MeridianTouch;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.stats.Stats;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Server half of the {@code ui_meridian_} captures: the player is seeded as a realm-eight cultivator
 * who knows Meridian Touch, with full qi, and faces a stand-in three blocks ahead to point at, so the
 * meridian screens and key binding show a usable art.
 */
public final class MeridianCapture {
    private MeridianCapture() { }

    static final String PREFIX = "ui_meridian_";

    /** Realm the captures are taken at. */
    static final int REALM = 8;

    public static void register() {
        FxTestCommand.stage(MeridianCapture::stage);
    }

    /**
     * Any id without the prefix returns false and is left to other stagers.
     */
    private static boolean stage(ServerLevel level, ServerPlayer player, String id, int floor) {
        if (!id.startsWith(PREFIX)) return false;
        float inner = Stats.progression(level).realms().get(REALM).qiYears();
        // Inner qi and current qi are both set to realm eight's qiYears, so the qi bar starts
        // full.
        MurimAttachments.update(player, c -> c.withRealm(REALM).withInnerQi(inner).withQi(inner)
                .learn(MeridianTouch.ID));
        // The player stands at the origin facing south; the stand-in faces back north at them.
        player.teleportTo(level, 0.5, floor, 0.5, Set.of(), 0f, 0f, true);
        // Clearing the velocity keeps the player from drifting off the spot after the teleport.
        player.setDeltaMovement(Vec3.ZERO);
        // The figure stands at z 3.5, three blocks south of the player at z 0.5, and (0, 0, -1)
        // turns it north toward them.
        FxTestLoop.standIn(level, new Vec3(0.5, floor, 3.5), new Vec3(0, 0, -1));
        FxTestLoop.holdSeat(player);
        return true;
    }
}
