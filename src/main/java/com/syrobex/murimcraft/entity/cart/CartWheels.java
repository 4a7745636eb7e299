package com.syrobex.murimcraft.entity.cart;

/**
 * A wheel's own turn, taken from how far its contact point has rolled along the cart's forward
 * axis. Each side integrates its own contact point, so the outer wheel of a turn spins more.
 */
public final class CartWheels {
    private CartWheels() {
    }

    /** Integrated wheel-contact state: one per cart, not one per wheel. */
    public static final class State {
        /**
         * World x/z of each wheel's contact point from the last step, valid only while placed is
         * true.
         */
        public double leftX, leftZ, rightX, rightZ;
        public double leftAngle, rightAngle;
        public boolean placed;

        /** Forget the contact points and zero both turns. */
        public void reset() {
            // The coordinates are left as they are because placed=false makes the next advance
            // overwrite them before they are read.
            placed = false;
            rightAngle = leftAngle = 0;
        }
    }

    /** What the drive measured: distance each rim rolled this step, and each wheel's turn in radians. */
    public record Sample(double leftDelta, double rightDelta, double leftAngle, double rightAngle) {
    }


    /**
     * Advances the wheels of a cart to its new position.
     *
     * @param x   cart centre.
     * @param z   cart centre.
     * @param yaw of the cart, degrees.
     * @param track half the distance between the two wheels.
     * @param radius wheel radius; turns are not advanced when it is near zero.
     * @return this step's roll and the two wheels' accumulated turns.
     */
    public static Sample advance(State state, double x, double z, float yaw,
                                 double track, double radius) {
        double yr = Math.toRadians(yaw);
        double sx = Math.cos(yr), sz = Math.sin(yr);
        // The wheel axle runs along the (cos, sin) direction of the yaw; left and right sit track
        // blocks either side of the centre.
        double lx = x - sx * track, lz = z - sz * track;
        double rx = x + sx * track, rz = z + sz * track;
        if (!state.placed) {
            // The first sample only places the contact points; nothing has rolled yet.
            state.placed = true;
            state.leftX = lx;
            state.leftZ = lz;
            state.rightX = rx;
            state.rightZ = rz;
            return new Sample(0, 0, state.leftAngle, state.rightAngle);
        }

        // Forward axis of the cart at this yaw.
        double fx = -sz, fz = sx;
        // Only the forward part of each contact's move counts: turning in place rolls one wheel
        // forwards and the other back.
        double dl = (lx - state.leftX) * fx + (lz - state.leftZ) * fz;
        double dr = (rx - state.rightX) * fx + (rz - state.rightZ) * fz;
        // Angle is roll divided by radius: 0.5 blocks on a 0.25 radius wheel adds 2 radians.
        if (radius > 1e-4) {
            state.leftAngle += dl / radius;
            state.rightAngle += dr / radius;
        }
        // Contacts move on even when the radius is too small to turn, so the next step measures
        // from here and not from an older point.
        state.leftX = lx;
        state.leftZ = lz;
        state.rightX = rx;
        state.rightZ = rz;
        return new Sample(dl, dr, state.leftAngle, state.rightAngle);
    }
}
