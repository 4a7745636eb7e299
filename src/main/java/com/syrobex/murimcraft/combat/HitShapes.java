package com.syrobex.murimcraft.combat;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Arc and slab tests for swings, measured in a frame built from the aim and the ground's up,
/// with a vertical band around the standing body.
public final class HitShapes {

	/// How far below the feet the arc's vertical band reaches.
	public static final double BELOW = 1.0;
	/// How far above the feet the arc's vertical band reaches.
	public static final double ABOVE = 3.0;

	private HitShapes() {}

	/// The direction flattened onto the ground, or north when dead vertical.
	public static Vec3 flat(Vec3 dir) {
		Vec3 flat = new Vec3(dir.x, 0, dir.z);
		// A near-vertical aim has no usable horizontal direction, so north (-z) keeps the frame
		// defined.
		return flat.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, -1) : flat.normalize();
	}

	/// Whether the box is within `range` of the pivot at its nearest point, inside the
	/// vertical band, and inside `arcDegrees` of the aim.
	public static boolean inArc(Vec3 pivot, Vec3 dir, AABB box, double range, double arcDegrees) {
		return inArc(pivot, 0, dir, box, range, arcDegrees);
	}

	public static boolean inArc(Vec3 feet, double eyeHeight, Vec3 dir, AABB box, double range, double arcDegrees) {
		Frame f = Frame.of(feet.add(0, eyeHeight, 0), dir);
		// The band runs from BELOW under the feet to ABOVE over them, given relative to the eye
		// pivot.
		if (!f.band(box, -eyeHeight - BELOW, ABOVE - eyeHeight)) return false;
		// Range is measured to the nearest point of the box, not its centre.
		Vec3 o = f.pivot;
		Vec3 nearest = new Vec3(
			Math.clamp(o.x, box.minX, box.maxX),
			Math.clamp(o.y, box.minY, box.maxY),
			Math.clamp(o.z, box.minZ, box.maxZ));
		// Squared distances avoid a square root; range must be non-negative for this to mean
		// anything.
		if (nearest.distanceToSqr(o) > range * range) return false;
		Vec3 c = box.getCenter().subtract(o);
		double along = c.dot(f.fwd);
		double side = c.dot(f.right);
		double dist = Math.hypot(along, side);
		double half = halfWidth(box);
		// Also keeps the atan below from dividing by a zero distance.
		if (dist <= half) return true; // overlapping the pivot column is inside any arc
		// The box's own angular half-width widens the arc, so wide boxes are judged by their faces.
		double angle = Math.toDegrees(Math.atan2(Math.abs(side), along));
		// Example: a 90 degree arc with a box of half-width 1 at distance 2 accepts up to 45 +
		// 26.6 degrees off aim.
		return angle <= arcDegrees / 2 + Math.toDegrees(Math.atan(half / dist));
	}

	/// Whether the box overlaps a rectangular slab over the approach line: the lane from
	/// `from` to `to` blocks along the aim, `halfWidth` to each side, `height` tall from the feet.
	public static boolean inSlab(Vec3 pivot, Vec3 dir, AABB box, double from, double to, double halfWidth, double height) {
		return inSlab(pivot, 0, dir, box, from, to, halfWidth, height);
	}

	/// As the plain form, with the pivot `eyeHeight` above the feet.
	public static boolean inSlab(Vec3 feet, double eyeHeight, Vec3 dir, AABB box, double from, double to, double halfWidth, double height) {
		Frame f = Frame.of(feet.add(0, eyeHeight, 0), dir);
		// Unlike the arc, the slab's band starts at the feet and does not reach below them.
		if (!f.band(box, -eyeHeight, height - eyeHeight)) return false;
		Vec3 c = box.getCenter().subtract(f.pivot);
		double along = c.dot(f.fwd);
		double side = c.dot(f.right);
		// The box widens the lane by its own extent along each axis.
		double extA = Frame.extent(box, f.fwd);
		double extS = halfWidth(box);
		// The lane bounds are inclusive; from greater than to leaves no box inside.
		return along + extA >= from && along - extA <= to && Math.abs(side) <= halfWidth + extS;
	}

	/// The swing's own coordinate frame: forward along the aim, right along the ground,
	/// and up perpendicular to both, pointing skyward.
	record Frame(Vec3 pivot, Vec3 fwd, Vec3 right, Vec3 up) {
		static Frame of(Vec3 pivot, Vec3 dir) {
			Vec3 fwd = dir.lengthSqr() < 1.0e-8 ? new Vec3(0, 0, -1) : dir.normalize();
			Vec3 flat = flat(dir);
			// Always horizontal and unit length, since flat is normalized; pitch never tilts
			// right.
			Vec3 right = new Vec3(-flat.z, 0, flat.x); // cross(up, fwd)
			Vec3 up = right.cross(fwd).normalize();
			// Flipped if needed so up always has a non-negative y, whatever the aim's pitch.
			return new Frame(pivot, fwd, right, up.y < 0 ? up.scale(-1) : up);
		}

		/// The box's half-extent projected onto `axis`.
		static double extent(AABB box, Vec3 axis) {
			// The horizontal term uses the widest side for both axes, so it can overstate the true
			// extent.
			return halfWidth(box) * Math.sqrt(axis.x * axis.x + axis.z * axis.z)
				+ (box.getYsize()) / 2 * Math.abs(axis.y);
		}

		/// Whether the box overlaps the band from `lo` to `hi` along this frame's up axis.
		boolean band(AABB box, double lo, double hi) {
			double c = box.getCenter().subtract(pivot).dot(up);
			double e = extent(box, up);
			return c + e >= lo && c - e <= hi;
		}
	}

	/// The box's widest horizontal reach from its centre.
	private static double halfWidth(AABB box) {
		return Math.max(box.getXsize(), box.getZsize()) / 2;
	}

}
