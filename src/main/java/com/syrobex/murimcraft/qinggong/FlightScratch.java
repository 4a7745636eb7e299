package com.syrobex.murimcraft.qinggong;

import net.minecraft.world.phys.Vec3;

/**
 * The movement engine's per-entity scratch pad, held in an unsynced attachment.
 */
final class FlightScratch {

    /** A tick long past, meaning "never happened". */
    static final long NEVER = -1000000000L;

    long stepped = NEVER;
    int charge;
    int lastJump = -1000;
    boolean jumpHeld;
    /** The game time of the last tick this entity was moved by flight. */
    long moved = NEVER;
    /** Position after the last move, used for speed measurement. */
    Vec3 last;
    boolean crushPose;
    /** When the last PvP hit happened. */
    long pvpHitAt = NEVER;
    boolean dry;
    float throttle;
    int liftLeft;
    int airCasts;
}
