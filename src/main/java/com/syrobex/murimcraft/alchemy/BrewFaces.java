package com.syrobex.murimcraft.alchemy;

/** Which face a poison pill shows: VENOM, REMEDY or OVERDOSE. */
public final class BrewFaces {
    public enum Face { VENOM, REMEDY, OVERDOSE }

    private BrewFaces() {}

    /** Body points needed for a pill of this poison rung to act as a remedy. */
    public static int points(PoisonRungs.Rung rung) {
        return switch (rung) {
            case NONE -> 0;
            case HUNDRED -> 50;
            case THOUSAND -> 100;
            case TEN_THOUSAND -> 200;
            case DISSOLUTION -> 300;
        };
    }

    /** VENOM unless the rung is known, no rite is running and the body has enough points; then
     *  OVERDOSE with full meridians, otherwise REMEDY. */
    public static Face face(PoisonRungs.Rung rung, int bodyPoints, boolean meridiansFull, boolean riteActive) {
        // A null rung always shows VENOM. During a rite every pill is VENOM.
        if (rung == null || riteActive || bodyPoints < points(rung)) return Face.VENOM;
        return meridiansFull ? Face.OVERDOSE : Face.REMEDY;
    }
}
