package com.syrobex.murimcraft.client.village;

/** Shared NPC meditation pose values. */
public final class MeditationPose {
    private MeditationPose() {}
    /** How far the body is lowered when seated. */
    public static final float SEAT = 0.7f;
}
