package com.syrobex.murimcraft.client.fx.render;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/// A blade-shaped tube swept along an [FxMesh.Curve], drawn as nested shells:
/// an optional ink shell, the outer shell, and a narrower core inside it.
final class BladeArc {
	/**
	 * Rounded facet counts are clamped into this range, so a perimeter always has between 4 and 8
	 * corners.
	 */
	static final int SIDES_MIN = 4;
	static final int SIDES_MAX = 8;
	/// Superellipse exponent for the blade cross-section.
	static final float SECTION_POWER = 0.72f;
	/// Floor on the cross-section's minor radius, as a fraction of its
	/// major.
	static final float MIN_THICKNESS = 0.35f;

	static int sides(float sides) {
		// Math.round takes the nearest whole count first, so 4.5 becomes 5 and 12.0 is capped at
		// 8.
		return Math.clamp(Math.round(sides), SIDES_MIN, SIDES_MAX);
	}

	/**
	 * A blade is never thinner than MIN_THICKNESS of its width: with major 1.0 and minor 0.1 this
	 * returns 0.35.
	 */
	static float thickness(float major, float minor) { return Math.max(minor, major * MIN_THICKNESS); }

	private BladeArc() {
	}

	/// Where [#sweep] writes each vertex. `u` is the curve parameter along the
	/// blade and `v` runs around its perimeter, offset per shell. The caller
	/// appends them in its own layout.
	interface Sink {
		void corner(float x, float y, float z, float nx, float ny, float nz, float u, float v, float alpha);
	}

	/// Sweep one section of `curve` from `s0` to `s1` into `sink`.
	///
	/// `halfWidth`/`halfThick` are the section's cross-section radii sampled
	/// along the curve; `alpha` is its visibility. `segments` cuts along the
	/// length, `sides` facets around the perimeter.
	static void sweep(Sink sink, FxMesh.Curve curve, float s0, float s1, int segments, int sides, FxMesh.Profile halfWidth, FxMesh.Profile halfThick, FxMesh.Profile alpha, float coreScale, boolean ink, float inkScale) {
		// A section shorter than 1e-4 in curve parameter, or with no cuts or fewer than four
		// sides, writes nothing.
		if (s1 - s0 < 1.0e-4f || segments < 1 || sides < SIDES_MIN) return;
		int n = segments + 1;
		Vector3f[] center = new Vector3f[n];
		Vector3f[] side = new Vector3f[n];
		Vector3f[] thick = new Vector3f[n];
		float[] hw = new float[n];
		float[] ht = new float[n];
		float[] al = new float[n];
		float[] sOf = new float[n];

		// Normal of the plane through the section's start, middle and end
		// points; it anchors the initial frame.
		Vector3f plane = planeNormal(curve, s0, s1);
		Vector3f tangent = new Vector3f();
		Vector3f prevTangent = new Vector3f();
		Vector3f sideN = new Vector3f();
		Vector3f thickN = new Vector3f();

		for (int i = 0; i < n; i++) {
			// Samples run from s0 to s1 inclusive, so `segments` cuts give segments + 1 rings;
			// with 4 cuts over 0..1 they sit at 0, 0.25, 0.5, 0.75 and 1.
			float s = s0 + (s1 - s0) * i / (float) segments;
			sOf[i] = s;
			tangentAt(curve, s, tangent);
			if (i == 0) {
				initFrame(tangent, plane, sideN, thickN);
			} else {
				// After the first ring the frame is carried along rather than rebuilt, so the
				// blade does not twist between rings.
				transport(prevTangent, tangent, sideN, thickN);
			}
			prevTangent.set(tangent);

			center[i] = new Vector3f();
			curve.at(s, center[i]);
			side[i] = new Vector3f(sideN);
			thick[i] = new Vector3f(thickN);
			// Pinch the section shut at both ends.
			float u = i / (float) segments;
			// Width rises over the first 14% of the section and falls over the last 10%, so both
			// end rings have zero radius while alpha stays unpinched.
			float pinch = FxMesh.smoothstep(0, 0.14f, u) * FxMesh.smoothstep(0, 0.10f, 1 - u);
			hw[i] = halfWidth.at(s) * pinch;
			ht[i] = halfThick.at(s) * pinch;
			al[i] = alpha.at(s);
		}
		// Optional ink shell, then the outer shell, then the narrower core.
		if (ink) {
			shell(sink, center, side, thick, hw, ht, al, sOf, segments, sides, inkScale, 4.0f);
		}
		shell(sink, center, side, thick, hw, ht, al, sOf, segments, sides, 1.0f, 0.0f);
		// The core scale is held between 0.15 and 0.9 so the core always stays inside the outer
		// shell and never vanishes.
		shell(sink, center, side, thick, hw, ht, al, sOf, segments, sides, Math.clamp(coreScale, 0.15f, 0.9f), 2.0f);
	}

	/// One nested shell. `vBase` (0 for the outer shell, 2 for the core, 4 for
	/// ink) offsets the perimeter coordinate so shaders can tell the shells apart.
	private static void shell(Sink sink, Vector3f[] center, Vector3f[] side, Vector3f[] thick, float[] hw, float[] ht, float[] al, float[] sOf, int segments, int sides, float scale, float vBase) {
		Vector3f p00 = new Vector3f(), p10 = new Vector3f(), p11 = new Vector3f(), p01 = new Vector3f();
		Vector3f n00 = new Vector3f(), n10 = new Vector3f(), n11 = new Vector3f(), n01 = new Vector3f();
		for (int i = 0; i < segments; i++) {
			for (int j = 0; j < sides; j++) {
				// Wrapping the last facet back to index 0 closes the tube.
				int j1 = (j + 1) % sides;
				point(p00, n00, j, center[i], side[i], thick[i], hw[i] * scale, ht[i] * scale, sides);
				point(p10, n10, j1, center[i], side[i], thick[i], hw[i] * scale, ht[i] * scale, sides);
				point(p11, n11, j1, center[i + 1], side[i + 1], thick[i + 1], hw[i + 1] * scale, ht[i + 1] * scale, sides);
				point(p01, n01, j, center[i + 1], side[i + 1], thick[i + 1], hw[i + 1] * scale, ht[i + 1] * scale, sides);
				float v0 = vBase + j / (float) sides, v1 = vBase + j1 / (float) sides;
				// Each facet is written as a quad in the order p00, p10, p11, p01; the sink relies
				// on that winding.
				emit(sink, p00, n00, sOf[i], v0, al[i]);
				emit(sink, p10, n10, sOf[i], v1, al[i]);
				emit(sink, p11, n11, sOf[i + 1], v1, al[i + 1]);
				emit(sink, p01, n01, sOf[i + 1], v0, al[i + 1]);
			}
		}
	}

	private static void emit(Sink sink, Vector3f p, Vector3f n, float u, float v, float alpha) {
		sink.corner(p.x, p.y, p.z, n.x, n.y, n.z, u, v, alpha);
	}

	/// One perimeter vertex of a superellipse cross-section at index `i`.
	/// `out` is the position; `normal` is a smooth shading normal.
	static void point(Vector3f out, Vector3f normal, int i, Vector3f center, Vector3f side, Vector3f thick, float hw, float ht, int sides) {
		float angle = (float) (2 * Math.PI * i / sides);
		float c = Mth.cos(angle), s = Mth.sin(angle);
		// An exponent below 1 pushes points toward the corners, squaring the section off; copySign
		// keeps the quadrant, which Math.pow on a negative base would lose.
		float px = Math.copySign((float) Math.pow(Math.abs(c), SECTION_POWER), c);
		float py = Math.copySign((float) Math.pow(Math.abs(s), SECTION_POWER), s);
		out.set(center).fma(hw * px, side).fma(ht * py, thick);
		// The normal divides by each radius so that narrow axes get steeper normals; the 1e-3
		// floor keeps a pinched ring of zero radius from dividing by zero.
		normal.set(side).mul(px / Math.max(Math.abs(hw), 1.0e-3f))
				.fma(py / Math.max(Math.abs(ht), 1.0e-3f), thick);
		// On a degenerate or non-finite normal the shading falls back to the thickness axis.
		if (normal.lengthSquared() < 1.0e-8f || !normal.isFinite()) {
			normal.set(thick);
		} else {
			normal.normalize();
		}
	}

	private static Vector3f planeNormal(FxMesh.Curve curve, float s0, float s1) {
		Vector3f p0 = new Vector3f(), p1 = new Vector3f(), p2 = new Vector3f();
		curve.at(s0, p0);
		curve.at((s0 + s1) * 0.5f, p1);
		curve.at(s1, p2);
		// This is the cross product of the two chords from the start point; it is near zero when
		// the three samples are collinear.
		return new Vector3f(p1).sub(p0).cross(new Vector3f(p2).sub(p0));
	}

	private static void tangentAt(FxMesh.Curve curve, float s, Vector3f out) {
		Vector3f a = new Vector3f(), b = new Vector3f();
		float eps = 0.001f;
		// The central difference is clamped to the range 0..1, so the ends use a one-sided
		// difference of half the width.
		curve.at(Math.max(s - eps, 0), a);
		curve.at(Math.min(s + eps, 1), b);
		out.set(b).sub(a);
		// A stalled or non-finite curve yields +Z rather than a NaN tangent.
		if (out.lengthSquared() < 1.0e-8f || !out.isFinite()) out.set(0, 0, 1);
		else out.normalize();
	}

	/// Frame at an arc end: `thick` follows the anchor plane's normal unless
	/// that is parallel to the tangent, in which case `up` substitutes.
	/// `tangent` is unit.
	private static void initFrame(Vector3f tangent, Vector3f plane, Vector3f side, Vector3f thick) {
		thick.set(plane);
		// A zero plane normal from a straight section falls back to +Y before projection.
		if (thick.lengthSquared() < 1.0e-6f) thick.set(0, 1, 0);
		thick.fma(-thick.dot(tangent), tangent); // strip the tangent component
		if (thick.lengthSquared() < 1.0e-6f) { // plane ∥ tangent: any stable `up`
			// The up vector switches to +X when the tangent is close to Y, so the projection
			// cannot collapse again.
			plane = (Math.abs(tangent.y) < 0.9f) ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
			thick.set(plane).fma(-plane.dot(tangent), tangent);
		}
		thick.normalize();
		side.set(thick).cross(tangent); // right-handed, orthogonal by construction
		if (side.lengthSquared() < 1.0e-6f || !side.isFinite()) side.set(1, 0, 0);
		else side.normalize();
	}

	/// Parallel-transport `side`/`thick` from tangent `prev` to `next`
	/// (Rodrigues), then re-orthonormalize against `next`.
	private static void transport(Vector3f prev, Vector3f next, Vector3f side, Vector3f thick) {
		Vector3f axis = new Vector3f(prev).cross(next);
		float sin = axis.length();
		float cos = Math.clamp(prev.dot(next), -1, 1);
		// Under 1e-5 the tangents are treated as parallel; without this the axis would be
		// normalized by nearly zero.
		if (sin < 1.0e-5f) {
			if (cos < 0) { // near-U-turn: the rotation plane is ill-defined; flip
				side.negate();
				thick.negate();
			}
		} else {
			axis.mul(1 / sin);
			float angle = (float) Math.atan2(sin, cos);
			rotate(side, axis, angle);
			rotate(thick, axis, angle);
		}
		// Re-orthonormalize against the new tangent to kill accumulated drift.
		thick.fma(-thick.dot(next), next);
		if (thick.lengthSquared() < 1.0e-8f) thick.set(0, 1, 0);
		else thick.normalize();
		side.set(thick).cross(next);
		if (side.lengthSquared() < 1.0e-8f || !side.isFinite()) side.set(1, 0, 0);
		else side.normalize();
	}

	private static void rotate(Vector3f v, Vector3f axis, float angle) {
		float c = Mth.cos(angle), s = Mth.sin(angle);
		// Rodrigues' formula is v·cos + (axis×v)·sin + axis·(axis·v)(1−cos), which assumes the
		// axis is unit.
		Vector3f cross = new Vector3f(axis).cross(v, new Vector3f());
		float dot = axis.dot(v);
		v.mul(c).fma(s, cross).fma(dot * (1 - c), axis);
	}

}
