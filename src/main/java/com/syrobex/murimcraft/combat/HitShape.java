package com.syrobex.murimcraft.combat;

import com.syrobex.murimcraft.combat.motion.WeaponSweep;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// A swing's actual reach, as something a scan can ask "hit?".
///
/// Shapes compose ([Union]), so one motion whose phases reach differently is one value:
/// the scan pays one query and inherits every reach.
public sealed interface HitShape {

	/// Whether `box` is within the swing's reach.
	boolean hits(AABB box);

	/// The axis-aligned region that could possibly hold a struck entity - what the scan queries
	/// before asking [hits].
	AABB bounds();

	/// The blade's swept segments, each thickened by `radius`.
	record Sweep(List<WeaponSweep.Segment> segments, double radius) implements HitShape {

		public boolean hits(AABB box) {
			return WeaponSweep.hits(box, radius, segments);
		}

		public AABB bounds() {
			return WeaponSweep.bounds(segments, radius);
		}
	}

	/// A cone ahead of the pivot, `eye` above `feet`, facing `dir`.
	record Arc(Vec3 feet, double eye, Vec3 dir, double range, double arcDeg) implements HitShape {

		public boolean hits(AABB box) {
			return HitShapes.inArc(feet, eye, dir, box, range, arcDeg);
		}

		public AABB bounds() {
			// Reach plus the band above the eye, with slack.
			Vec3 p = feet.add(0, eye, 0);
			// 3.0 matches the band reaching ABOVE the feet, and 2.0 is slack so edge boxes are not
			// missed by the query.
			return new AABB(p, p).inflate(range + 3.0 + 2.0);
		}
	}

	/// A slab over the approach line: the lane from `from` to `to` blocks ahead,
	/// `halfWidth` aside, `height` tall from the feet.
	record Slab(Vec3 feet, double eye, Vec3 dir, double from, double to, double halfWidth, double height) implements HitShape {

		public boolean hits(AABB box) {
			return HitShapes.inSlab(feet, eye, dir, box, from, to, halfWidth, height);
		}

		public AABB bounds() {
			// The box around all eight corners of the slab, with slack.
			HitShapes.Frame f = HitShapes.Frame.of(feet.add(0, eye, 0), dir);
			AABB out = null;
			// The up span runs from the feet (-eye) to the slab top (height - eye) relative to the
			// eye pivot.
			for (double along : new double[] {from, to})
				for (double across : new double[] {-halfWidth, halfWidth})
					for (double up : new double[] {-eye, height - eye}) {
						Vec3 corner = f.pivot().add(f.fwd().scale(along))
							.add(f.right().scale(across)).add(f.up().scale(up));
						out = out == null ? new AABB(corner, corner) : out.minmax(new AABB(corner, corner));
					}
			// Never null: the loops always visit eight corners.
			return out.inflate(2.0);
		}
	}

	/// A sphere around a point, tested against the box's centre.
	record Sphere(Vec3 centre, double radius) implements HitShape {

		public boolean hits(AABB box) {
			// Only the centre is tested, so a large box whose edge enters the sphere does not
			// count.
			return box.getCenter().distanceToSqr(centre) <= radius * radius;
		}

		public AABB bounds() {
			// The 2.0 slack lets boxes whose centres lie inside the radius be found by the bounds
			// query.
			return new AABB(centre, centre).inflate(radius + 2.0);
		}
	}

	/// An axis-aligned box.
	record Box(AABB box) implements HitShape {
		public boolean hits(AABB b) { return box.intersects(b); }
		public AABB bounds() { return box; }
	}

	/// Two shapes answering as one: a target is struck if either shape hits it.
	record Union(HitShape a, HitShape b) implements HitShape {
		public boolean hits(AABB box) { return a.hits(box) || b.hits(box); }
		/**
		 * Bounds cover both shapes, so one query finds candidates for either.
		 */
		public AABB bounds() { return a.bounds().minmax(b.bounds()); }
	}

	/// A swept blade-capsule - each segment a line the weapon travelled, thickened by `radius`.
	record Capsule(List<WeaponSweep.Segment> segments, double radius) implements HitShape {

		public boolean hits(AABB box) {
			return WeaponSweep.hits(box, radius, segments);
		}

		public AABB bounds() {
			return WeaponSweep.bounds(segments, radius);
		}
	}
}
