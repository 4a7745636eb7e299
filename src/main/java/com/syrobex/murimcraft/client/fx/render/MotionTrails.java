package com.syrobex.murimcraft.client.fx.render;

import com.syrobex.murimcraft.client.combat.ChainLooks;
import com.syrobex.murimcraft.client.combat.ChainTips;
import com.syrobex.murimcraft.client.combat.MotionLooks;
import com.syrobex.murimcraft.combat.chain.AttackChains;
import com.syrobex.murimcraft.combat.chain.AttackStyle;
import com.syrobex.murimcraft.combat.motion.Layers;
import com.syrobex.murimcraft.combat.motion.Motion;
import com.syrobex.murimcraft.combat.motion.MotionRunner;
import com.syrobex.murimcraft.combat.motion.WeaponSweep;
import com.syrobex.murimcraft.data.FxStyle;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Weapon strokes as {@link BladeArc} ribbons: motion sweeps (arcs and thrusts), the infused windup
 * glint, and attack-chain steps. Each stroke is a white blade layer, with a wider qi wash in the
 * wielder's colour underneath when the stroke is infused.
 */
final class MotionTrails {

	/** Cull range around the camera, in blocks. */
	static final double RANGE = 64.0;

	/** Length (head fraction) a free arc's tail chases the head. */
	static final float ARC_SPAN = 0.55f;

	/** Tail length of a thrust, as a head fraction. */
	static final float THRUST_SPAN = 0.75f;

	/** Core / outer-edge half-widths (world units). */
	static final float BLADE_WIDTH = 0.085f;

	static final float EDGE_WIDTH = 0.21f;

	/** How far past the grip the sweep extends at full reach. */
	static final float STEEL = 1.75f;

	/** Reach cap for a thrust. */
	static final float STEEL_THRUST = 2.3f;

	/** Noise shared by every weapon stroke layer. */
	private static final FxStyle.Noise NOISE = new FxStyle.Noise(1.1f, 0.7f, 0.3f);

	/** Weight layer 1: the blade itself, in near-white. */
	private static final FxStyle.Layer WHITE = layer(
		List.of(0xFFFFFFFF, 0xE6F4F6FF, 0x80D8E0F0), 0.88f, 0.60f);

	/** Extra reach of a chain step's qi wash beyond the blade. */
	static final float CHAIN_EDGE = 0.35f;

	private MotionTrails() {}

	/** An additive blade-arc layer with the shared noise, taper and lifetime. */
	static FxStyle.Layer layer(List<Integer> palette, float mu, float volumeFrac) {
		return new FxStyle.Layer(
			FxStyle.Primitive.BLADE_ARC, FxStyle.Pipeline.ADDITIVE, 0, FxStyle.Trigger.CAST, 0, false,
			mu, volumeFrac, Optional.empty(), NOISE,
			new FxStyle.Taper(0f, 1f), new FxStyle.Lifetime(2, 2, 4), palette, Map.of(), Optional.empty());
	}

	/** Weight layer 2: the qi wash — a brightened hot colour, then the colour at two alphas. */
	static List<Integer> edgePalette(int rgb) {
		int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
		// Brighten toward white so a dark pigment still reads.
		int hot = 0xFF000000 | (mix(r, 0.55f) << 16) | (mix(g, 0.55f) << 8) | mix(b, 0.55f);
		// The second and third entries keep the colour at alpha 0xD0 and 0x58 for the outer wash.
		return List.of(hot, 0xD0000000 | (rgb & 0xFFFFFF), 0x58000000 | (rgb & 0xFFFFFF));
	}

	private static int mix(int c, float toWhite) {
		return Math.round(c + (255 - c) * toWhite);
	}

	/**
	 * Every live motion cue as mesh ribbons. Aim is frozen the first frame after release, so the
	 * stroke stays where it was thrown.
	 */
	static void emit(FxMesh mesh, Vec3 cam, Frustum frustum, long now, float partial,
		Vector3f camRight, Vector3f camUp, Out out) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			return;
		}
		for (MotionLooks.Live l : MotionLooks.live(now)) {
			if (!(mc.level.getEntity(l.cue.entity()) instanceof LivingEntity e)
				|| e.isRemoved() || e.position().distanceToSqr(cam) > RANGE * RANGE
				|| !frustum.isVisible(e.getBoundingBox().inflate(l.cue.reach() + 1.0f))) {
				continue;
			}
			// t is negative during the windup and reaches zero at release; partial smooths it
			// between ticks.
			float t = now - l.cue.release() + partial;
			if (t >= 0) {
				// The aim is written once, on the first frame at or after release, so later head
				// turns do not drag a stroke already thrown.
				if (!l.aimed) {
					// First frame after release: freeze the aim.
					l.aimed = true;
					l.yaw = e.getYHeadRot();
					l.pitch = e.getXRot();
				}
			}
			float yaw = l.aimed ? l.yaw : e.getYHeadRot();
			float pitch = l.aimed ? l.pitch : e.getXRot();
			Vec3 pivot = WeaponSweep
				.pivot(e.getEyePosition(partial), yaw, e.getMainArm() == HumanoidArm.LEFT)
				.subtract(cam);

			// Only the local player's own strokes fade near the camera.
			mesh.nearFade = e == mc.player;
			boolean infused = l.layer().atLeast(Layers.Layer.INFUSED);
			if (t < 0) {
				// Windup: a condensing point at the hand. Unarmed swings stay quiet.
				if (infused && !e.getMainHandItem().isEmpty()) {
					glint(mesh, l, e, pivot, yaw, pitch, t, camRight, camUp, out);
				}
				continue;
			}
			if (!l.cue.trail() || l.cue.spinning() || e.getMainHandItem().isEmpty()) {
				continue;
			}
			Motion.Sweep sweep = l.sweep();
			if (sweep != Motion.Sweep.ARC && sweep != Motion.Sweep.THRUST && sweep != Motion.Sweep.SPIN
				|| t > l.cue.active() + 5) {
				continue;
			}
			trail(mesh, l, sweep, pivot, yaw, pitch, t, infused, out);
		}
		mesh.nearFade = false;
		chains(mesh, cam, frustum, now, partial, out);
	}

	/** Emit the trail of the pass in flight; the active time is split evenly between passes. */
	private static void trail(FxMesh mesh, MotionLooks.Live l, Motion.Sweep sweep, Vec3 pivot,
		float yaw, float pitch, float t, boolean infused, Out out) {
		int active = l.cue.active();
		int passes = l.cue.passes();
		// perPass is floored at one tick, so a cue with more passes than active ticks reaches its
		// last pass early and holds it there.
		float perPass = Math.max(1f, active / (float) passes);
		// Clamping t just below active keeps the held-over fade frames on the last pass. Example:
		// active 12, passes 3 gives perPass 4; t 12 or later still maps to pass 2, not 3.
		int pass = Math.min(passes - 1, (int) (Math.min(t, active - 0.001f) / perPass));
		float f = Math.clamp((t - pass * perPass) / perPass, 0f, 1f);
		float fade = t <= active ? 0f : Math.clamp((t - active) / 5f, 0f, 1f);

		float from = l.cue.arcFrom(), to = l.cue.arcTo();
		// Odd passes swap and negate the bounds, so a 30 to -60 arc comes back as 60 to -30 and
		// each pass cuts opposite to the one before.
		if (pass % 2 == 1) { // odd passes mirror the arc
			float s = from;
			from = -to;
			to = -s;
		}
		boolean thrust = sweep == Motion.Sweep.THRUST;
		float reach = Math.min(l.cue.reach(), thrust ? STEEL_THRUST : STEEL);
		// The qi wash extends up to 1.2 blocks past the blade, but never beyond the cue's own
		// reach and never short of the blade. Example: reach 4, arc gives blade 1.75 and qi 2.95.
		float qiReach = Math.max(reach, Math.min(l.cue.reach(), reach + 1.2f));
		float aimYaw = thrust
			? yaw + MotionRunner.flurryAngle(l.cue.arcFrom(), l.cue.arcTo(), passes, pass)
			: yaw;
		// The seed mixes entity id and start tick, so two cues from one wielder get different
		// noise while each cue keeps the same noise every frame.
		long seed = l.cue.entity() * -7046029254386353131L + l.cue.start();
		stroke(mesh, thrust ? WeaponSweep.Kind.THRUST : WeaponSweep.Kind.ARC, pivot, aimYaw, pitch,
			from, to, reach, qiReach, f, fade, infused ? l.cue.colour() : null, seed,
			(l.cue.start() & 0x3FFL) / 20f, out);
	}

	/**
	 * Every chained step in flight as flat sword ribbons. Reach is the wielder's weapon range scaled
	 * by the step's shape, capped by the style's trail length.
	 */
	static void chains(FxMesh mesh, Vec3 cam, Frustum frustum, long now, float partial, Out out) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			return;
		}
		for (ChainLooks.Trail c : ChainLooks.trails(now)) {
			if (!(mc.level.getEntity(c.entity()) instanceof LivingEntity e)
				|| e.isRemoved() || e.getMainHandItem().isEmpty()
				|| e.position().distanceToSqr(cam) > RANGE * RANGE
				|| !frustum.isVisible(e.getBoundingBox().inflate(3.0))) {
				continue;
			}
			AttackStyle style = AttackChains.style(mc.level.registryAccess(), c.key());
			if (style == null) {
				continue;
			}
			AttackStyle.Swing s = style.swing(c.step());
			AttackStyle.Sweep sweep = s.shape().sweep();
			if (sweep == AttackStyle.Sweep.PALM) {
				continue;
			}
			float t = now - c.start() + partial;
			int active = Math.max(1, s.duration());
			// Besides the five-tick fade, four more ticks are allowed here because tipStroke fades
			// relative to the recorded track end plus half a tick, which can fall after the active
			// window.
			if (t < 0 || t > active + 5 + 4) {
				continue;
			}
			boolean thrust = sweep == AttackStyle.Sweep.THRUST;
			AttackRange range = e.getAttackRangeWith(e.getMainHandItem());
			float weapon = range.effectiveMaxRange(e) * s.shape().reach();
			// A positive style trail length overrides the default steel cap; the weapon's scaled
			// range still bounds it.
			float reach = Math.min(weapon, style.trail() > 0f ? style.trail() : (thrust ? STEEL_THRUST : STEEL));
			float yaw = c.yaw() + s.shape().aim();
			Vec3 pivot = WeaponSweep
				.pivot(e.getEyePosition(partial), yaw, e.getMainArm() == HumanoidArm.LEFT)
				.subtract(cam);
			float f = Math.clamp(t / active, 0f, 1f);
			float fade = t <= active ? 0f : Math.clamp((t - active) / 5f, 0f, 1f);
			mesh.nearFade = e == mc.player;
			long seed = c.entity() * -7046029254386353131L + c.start();
			// A colour of -1 means the step is uninfused, so no qi layer is drawn.
			Integer qi = c.colour() == -1 ? null : c.colour();
			// A tracked tip draws the ribbon along the recorded tip path.
			ChainTips.Track track = ChainTips.track(c.entity(), c.start());
			// At least two samples are needed to form a segment to interpolate between.
			if (track != null && track.samples.size() >= 2) {
				tipStroke(mesh, track, cam, c.start() + t, active, thrust, qi, seed, (c.start() & 0x3FFL) / 20f, out);
				continue;
			}
			// Without a track, only the local player in first person gets the analytic stroke.
			if (e == mc.player && mc.options.getCameraType().isFirstPerson()) {
				stroke(mesh, sweep.kind, pivot, yaw, Math.clamp(c.pitch() - s.shape().tilt(), -90f, 90f),
					s.shape().arcFrom(), s.shape().arcTo(), reach, reach + CHAIN_EDGE, f, fade, qi, seed,
					(c.start() & 0x3FFL) / 20f, out);
			}
		}
		mesh.nearFade = false;
		// Tracks are pruned after all trails have been drawn, so none is removed during the frame
		// that uses it.
		ChainTips.prune(now);
	}

	/**
	 * One sword cut drawn along the tracked tip samples: the head follows the clock, the tail trails
	 * a fixed span behind it, and both fade out after the active window.
	 */
	private static void tipStroke(FxMesh mesh, ChainTips.Track track, Vec3 cam, float now, int active,
		boolean thrust, Integer qi, long seed, float seconds, Out out) {
		List<ChainTips.Sample> pts = track.samples;
		float t0 = pts.getFirst().time(), t1 = pts.getLast().time();
		if (t1 - t0 < 0.001f) {
			return; // all samples share one moment — nothing to draw
		}
		float span = (thrust ? THRUST_SPAN : ARC_SPAN) * active;
		// The cut is treated as lasting until the later of its scheduled end and the last sample,
		// so a late sample keeps the head alive.
		float end = Math.max(track.start + active, t1);
		float fade = now <= end + 0.5f ? 0f : Math.clamp((now - end - 0.5f) / 5f, 0f, 1f);
		float headT = Math.min(t1, now);
		float tailT = Math.max(t0, headT - span);
		// As fade rises from 0 to 1 the tail slides up to the head, shrinking the ribbon to
		// nothing.
		tailT = Mth.lerp(fade, tailT, headT);
		float head = (headT - t0) / (t1 - t0), tail = (tailT - t0) / (t1 - t0);
		// Ribbons shorter than 2% of the path are skipped, which also keeps the ramp's divisor by
		// hd - tl away from zero.
		if (head - tail < 0.02f) {
			return;
		}
		// The recorded polyline, parameterised by normalised sample time.
		FxMesh.Curve curve = (u, o) -> {
			float tt = t0 + u * (t1 - t0);
			int i = 1;
			// This is a linear scan for the first sample at or after tt, capped at the last index,
			// so it always yields a valid pair i - 1, i.
			while (i < pts.size() - 1 && pts.get(i).time() < tt) {
				i++;
			}
			ChainTips.Sample a = pts.get(i - 1), b = pts.get(i);
			// Samples closer than 1e-4 apart snap to the later one instead of dividing by a
			// near-zero gap.
			float k = b.time() - a.time() < 1e-4f ? 1f
				: Math.clamp((tt - a.time()) / (b.time() - a.time()), 0f, 1f);
			o.set(
				(float) (Mth.lerp(k, a.at().x, b.at().x) - cam.x),
				(float) (Mth.lerp(k, a.at().y, b.at().y) - cam.y),
				(float) (Mth.lerp(k, a.at().z, b.at().z) - cam.z));
		};
		// Segment count follows the visible part of the path length.
		double len = 0;
		for (int i = 1; i < pts.size(); i++) {
			len += pts.get(i).at().distanceTo(pts.get(i - 1).at());
		}
		// Roughly eight segments per visible block, clamped to 6..28. Example: a 2-block path with
		// half showing gives 8.
		int seg = Math.clamp((int) Math.round(len * (head - tail) * 8), 6, 28);
		float life = 1f - fade;
		float tl = tail, hd = head;
		// Smoothstep ramp from tail to head.
		FxMesh.Profile ramp = u -> {
			float k = Math.clamp((u - tl) / (hd - tl), 0f, 1f);
			return k * k * (3 - 2 * k);
		};
		// Weight layer 2: the qi wash, only when infused.
		if (qi != null) {
			int first = mesh.vertexCount();
			float bw = 0.168f;
			BladeArc.sweep(mesh::bladeCorner, curve, tail, head, seg, 5,
				u -> bw * (0.35f + 0.65f * ramp.at(u)),
				u -> bw * 0.30f * (0.35f + 0.65f * ramp.at(u)),
				u -> life * 0.7f * ramp.at(u), 0.42f, false, 1f);
			out.draw(first, layer(edgePalette(qi), 0.45f, 0.35f), seed, seconds);
		}
		// Weight layer 1: the blade; thrusts are narrower.
		int first = mesh.vertexCount();
		float w = thrust ? 0.0595f : BLADE_WIDTH;
		BladeArc.sweep(mesh::bladeCorner, curve, tail, head, seg, 4,
			u -> w * (0.25f + 0.75f * ramp.at(u)),
			u -> w * 0.4f * (0.25f + 0.75f * ramp.at(u)),
			u -> life * (0.15f + 0.85f * ramp.at(u)), 0.6f, false, 1f);
		out.draw(first, WHITE, seed, seconds);
	}

	/** One stroke, in camera-relative pivot coordinates. */
	private static void stroke(FxMesh mesh, WeaponSweep.Kind kind, Vec3 pivot, float yaw, float pitch,
		float from, float to, float reach, float qiReach, float f, float fade,
		Integer qi, long seed, float seconds, Out out) {
		boolean thrust = kind == WeaponSweep.Kind.THRUST;
		float span = thrust ? THRUST_SPAN : ARC_SPAN;
		// The 1.08 factor lets the head reach the end slightly before f reaches 1, and the 0.02
		// floor gives the very first frame a visible sliver.
		float head = Math.clamp(f * 1.08f, 0.02f, 1f);
		// The tail follows a fixed fraction of the sweep behind the head and stops at the start.
		float tail = Math.max(0f, head - span);
		// While fading, the tail pulls in toward the head.
		tail = Mth.lerp(fade, tail, head);
		if (head - tail < 0.02f) {
			return;
		}

		Vector3f p = new Vector3f((float) pivot.x, (float) pivot.y, (float) pivot.z);
		Vec3 fwd = WeaponSweep.direction(yaw, pitch);
		float a0 = from;
		float a1 = to;
		float tl = tail, hd = head;
		boolean vertical = kind == WeaponSweep.Kind.ARC_V;
		// The swept direction at fraction `s`, scaled to radius `r`: horizontal arcs turn the yaw,
		// vertical arcs turn the pitch.
		BiFunction<Float, Float, Vec3> at = (s, r) -> {
			float a = a0 + (a1 - a0) * s;
			Vec3 d = vertical
				? WeaponSweep.direction(yaw, Math.clamp(pitch - a, -90f, 90f))
				: WeaponSweep.direction(yaw + a, pitch);
			return d.scale(r.floatValue());
		};
		FxMesh.Curve curve = thrust
			? (s, o) -> o.set(p).add(
				(float) fwd.x * (0.5f + (reach - 0.5f) * s),
				(float) fwd.y * (0.5f + (reach - 0.5f) * s),
				(float) fwd.z * (0.5f + (reach - 0.5f) * s))
			: (s, o) -> {
				Vec3 v = at.apply(s, reach);
				o.set(p).add((float) v.x, (float) v.y, (float) v.z);
			};

		// A thrust is a straight line, so its length is the reach; arcs use their visible arc length.
		float swept = thrust
			? reach
			: (float) Math.toRadians(Math.abs(a1 - a0)) * reach * (hd - tl);
		int seg = Math.clamp(Math.round(swept * 6f), 6, 28);

		float life = 1f - fade;
		// Smoothstep ramp from tail to head.
		FxMesh.Profile ramp = s -> {
			float k = Math.clamp((s - tl) / (hd - tl), 0f, 1f);
			return k * k * (3 - 2 * k);
		};

		// Weight layer 2: the qi wash, on its own curve between blade reach and qi reach.
		if (qi != null) {
			float mid = (reach + qiReach) * 0.5f;
			// The band covers the gap between blade and qi reach plus a small margin, and is never
			// thinner than EDGE_WIDTH.
			float band = Math.max(EDGE_WIDTH, (qiReach - reach) * 0.5f + 0.08f);
			FxMesh.Curve glow = thrust
				? (s, o) -> o.set(p).add(
					(float) fwd.x * (0.5f + (qiReach - 0.5f) * s),
					(float) fwd.y * (0.5f + (qiReach - 0.5f) * s),
					(float) fwd.z * (0.5f + (qiReach - 0.5f) * s))
				: (s, o) -> {
					Vec3 v = at.apply(s, mid);
					o.set(p).add((float) v.x, (float) v.y, (float) v.z);
				};
			float bw = thrust ? EDGE_WIDTH : band;
			int first = mesh.vertexCount();
			BladeArc.sweep(mesh::bladeCorner, glow, tail, head, seg, 5,
				s -> bw * (0.35f + 0.65f * ramp.at(s)),
				s -> bw * 0.30f * (0.35f + 0.65f * ramp.at(s)),
				s -> life * 0.7f * ramp.at(s), 0.42f, false, 1f);
			out.draw(first, layer(edgePalette(qi), 0.45f, 0.35f), seed, seconds);
		}

		// Weight layer 1: the blade; thrusts are narrower.
		int first = mesh.vertexCount();
		float w = thrust ? 0.0595f : BLADE_WIDTH;
		BladeArc.sweep(mesh::bladeCorner, curve, tail, head, seg, 4,
			s -> w * (0.25f + 0.75f * ramp.at(s)),
			s -> w * 0.4f * (0.25f + 0.75f * ramp.at(s)),
			s -> life * (0.15f + 0.85f * ramp.at(s)), 0.6f, false, 1f);
		out.draw(first, WHITE, seed, seconds);
	}

	/** Windup: a spinning star at the weapon's tip line that grows toward release. */
	private static void glint(FxMesh mesh, MotionLooks.Live l, LivingEntity e, Vec3 pivot,
		float yaw, float pitch, float t, Vector3f camRight, Vector3f camUp, Out out) {
		int windup = Math.max(1, l.cue.windup());
		// k climbs from 0 at the start of the windup to 1 at release, since t runs from -windup up
		// to 0. The windup is floored at one tick to avoid dividing by zero.
		float k = Math.clamp(1f + t / windup, 0f, 1f);
		// Size grows with k², starting at 0.08 and reaching 0.42 at release, so most of the growth
		// comes late.
		float size = 0.08f + 0.34f * k * k;
		// The glint sits below the aim line, and its pitch is capped at 10° before the 25° drop,
		// so looking far down does not push it into the ground.
		Vec3 fwd = WeaponSweep.direction(yaw, Math.min(pitch, 10f) - 25f);
		float along = Math.min(l.cue.reach(), e.getMainHandItem().isEmpty() ? 0.6f : 1.2f);
		Vector3f c = new Vector3f(
			(float) (pivot.x + fwd.x * along),
			(float) (pivot.y + fwd.y * along),
			(float) (pivot.z + fwd.z * along));
		// Two crossed lines in the camera plane, rotating over time.
		float spin = t * 0.12f;
		Vector3f a = new Vector3f(camRight).mul(Mth.cos(spin)).fma(Mth.sin(spin), camUp);
		// b is a rotated at 90° in the camera plane, so the two lines always cross at right
		// angles.
		Vector3f b = new Vector3f(camUp).mul(Mth.cos(spin)).fma(-Mth.sin(spin), camRight);
		long seed = l.cue.entity() * 31L + l.cue.start();
		int first = mesh.vertexCount();
		for (Vector3f axis : new Vector3f[] { a, b }) {
			Vector3f ax = axis;
			FxMesh.Curve line = (s, o) -> o.set(c).fma((s - 0.5f) * 2f * size, ax);
			BladeArc.sweep(mesh::bladeCorner, line, 0f, 1f, 6, 4,
				s -> size * 0.09f * (1f - Math.abs(s - 0.5f) * 1.6f),
				s -> size * 0.05f,
				s -> 0.35f + 0.65f * k, 0.65f, false, 1f);
		}
		// The windup progress k is passed in the seconds slot, so the layer's animation follows
		// how far the windup has gone.
		out.draw(first, layer(edgePalette(l.cue.colour()), 0.80f, 0.60f), seed, k);
	}

	/** Receives each drawn layer, starting at the given vertex. */
	interface Out {

		void draw(int firstVertex, FxStyle.Layer layer, long seed, float seconds);
	}
}
