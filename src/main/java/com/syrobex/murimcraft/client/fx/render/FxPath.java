package com.syrobex.murimcraft.client.fx.render;

import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.entity.QiProjectile;
import com.syrobex.murimcraft.fx.CarrierMark;
import com.syrobex.murimcraft.fx.FxInstance;
import com.syrobex.murimcraft.fx.FxReach;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Camera-relative geometry of one effect instance: the blade curve, its centre and its ground
 * point per archetype. The frame is fixed when the path is built.
 */
final class FxPath {
	final Vector3f origin, fwd, right, up, feet, flat;
	final Technique.Archetype archetype;
	/** Archetype extents: arc, cone or radius / length, height or range / width or offset. */
	final float major, minor, third;
	/** Blocks per tick, for waves. */
	final float speed;
	/** Forearm lift: ±50°..65° per seed so consecutive blades differ. */
	final float tilt;
	/** Eye height of the caster, or a default when there is no living caster. */
	final float eye;
	/** Reach resolved from the technique and the packet. */
	final float reach;
	/** The technique as cast; null when unknown. */
	final com.syrobex.murimcraft.data.@Nullable Technique technique;
	/** Reach as sent in the packet. */
	final float packetReach;
	/** Wave front limit, terrain-clipped; {@code minor} for the other archetypes. */
	final float front;
	final long seed;
	/** Approximate hand position of the caster, camera-relative; null without a caster entity. */
	final @Nullable Vector3f hand;
	/** The camera position this path was built relative to. */
	final Vec3 camera;
	/** Serial of the instance this path was built from. */
	final long serial;
	final int casterId;
	/**
	 * A strike with motion and an arc under 180°: the blade rides the carrier projectile.
	 *
	 * @see CarrierMark#axis
	 */
	final boolean carried;
	/** The carrier position, camera-relative; null when no carrier is known. */
	final @Nullable Vector3f carrierAt;
	/** Where the carrier started, camera-relative. */
	final @Nullable Vector3f carrierFrom;
	/** Normalised flight direction of the carrier. */
	final Vector3f carrierFlight = new Vector3f();
	/** Distance the carrier has flown. */
	final float carrierFlown;
	/** Time since the carrier was lost, or −1 while it is live. */
	final float carrierGone;
	/** Blade axis of the carrier, from its flight direction and tilt. */
	final Vector3f carrierAxis = new Vector3f();
	final float carrierHalf;
	/** Age at which the effect was released. */
	final float release;

	/** Bow factor trimmed off a terrain-clipped wave front. */
	static final float CROSS_BOW = 0.35f;

	FxPath(FxInstance fx, Vec3 camera) {
		/* All positions below are stored relative to the camera. */
		this.camera = camera;
		serial = fx.serial();
		casterId = fx.play().caster().orElse(-1);
		Vec3 o = fx.play().origin();
		feet = new Vector3f((float) (o.x - camera.x), (float) (o.y - camera.y), (float) (o.z - camera.z));
		Vector3f d = new Vector3f(fx.play().direction());
		Technique tech = fx.technique();
		archetype = tech == null ? Technique.Archetype.STRIKE : tech.archetype();
		Map<String, Float> p = tech == null ? Map.of() : tech.params();
		/* Only aimed archetypes keep the vertical component of the direction. */
		boolean aim = archetype == Technique.Archetype.STRIKE || archetype == Technique.Archetype.WAVE
				|| archetype == Technique.Archetype.FAN;
		// Horizontal heading; a near-vertical or zero direction falls back to -Z so the right
		// vector below is never zero.
		flat = new Vector3f(d.x, 0, d.z);
		if (flat.lengthSquared() < 1.0e-6f)
			flat.set(0, 0, -1);
		flat.normalize();
		// Non-aimed archetypes lie flat, so fwd equals flat for them unless the direction was
		// zero.
		if (!aim)
			d.y = 0;
		// A zero direction (after flattening, e.g. straight up for a non-aimed archetype) falls
		// back to -Z instead of normalising to NaN.
		fwd = d.lengthSquared() < 1.0e-6f ? new Vector3f(0, 0, -1) : d.normalize();
		right = new Vector3f(-flat.z, 0, flat.x);
		// right is horizontal and perpendicular to flat, so up is perpendicular to both; for a
		// level fwd it is world up.
		up = new Vector3f(right).cross(fwd).normalize();
		// The cross product can point downward depending on the heading, so it is flipped to keep
		// up on the sky side.
		if (up.y < 0)
			up.negate();
		seed = fx.play().seed();
		release = fx.releaseAge();
		Entity caster = fx.play().caster().stream()
				.mapToObj(id -> Minecraft.getInstance().level == null ? null : Minecraft.getInstance().level.getEntity(id))
				.filter(Objects::nonNull).findFirst().orElse(null);
		/* Layers with a `follow` param track the caster's interpolated position. */
		if (caster != null && fx.style().layers().values().stream()
				.anyMatch(layer -> layer.params().getOrDefault("follow", 0f) >= 1f)) {
			float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
			Vec3 cp = caster.getPosition(pt);
			feet.set((float) (cp.x - camera.x), (float) (cp.y - camera.y), (float) (cp.z - camera.z));
		}
		eye = caster instanceof LivingEntity alive ? alive.getEyeHeight() : 1.62f;
		technique = tech;
		packetReach = fx.play().reach();
		reach = FxReach.reach(tech, packetReach);
		// Moves from the eye back down along the tilted up axis, so with a level aim origin equals
		// feet; with a pitched aim the frame pivots about the eye.
		origin = new Vector3f(feet).add(0, eye, 0).fma(-eye, up);
		/* Hand point: beside and in front of the caster at 62% of its height. */
		hand = Optional.ofNullable(caster).map(e -> {
			Vec3 at1 = e.getPosition(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
			float yaw = (float) Math.toRadians(e.getVisualRotationYInDegrees());
			Vec3 h = at1.add(-Mth.sin(yaw) * 0.35 - Mth.cos(yaw) * 0.35, e.getBbHeight() * 0.62,
					Mth.cos(yaw) * 0.35 - Mth.sin(yaw) * 0.35);
			return new Vector3f((float) (h.x - camera.x), (float) (h.y - camera.y), (float) (h.z - camera.z));
		}).orElse(null);
		// Bit 0 of the seed picks the side and bits 1..4 add 0..15°, e.g. seed 6 gives +53°, seed
		// 7 gives -53°.
		tilt = (float) Math.toRadians((seed & 1L) == 0 ? 50 + (seed >>> 1 & 0xF) : -(50 + (seed >>> 1 & 0xF)));
		carried = archetype == Technique.Archetype.STRIKE && tech != null && tech.motion().isPresent()
				&& p.getOrDefault("arc_deg", 100f) < 180f;
		Vector3f at = null, from = null;
		// Default half-length used when no carrier state exists yet.
		float half = com.syrobex.murimcraft.fx.CarrierMark.halfLength(0);
		// Shadows the tilt field; it is replaced by the carrier's tilt when carrier state exists,
		// while the field keeps the seed tilt.
		float tilt = this.tilt, flown = 0f, gone = -1f;
		Vector3f flight = new Vector3f(fwd);
		if (carried) {
			/* Feed the live projectile of this cast into the instance's carrier state, or
			   mark the carrier lost when none is found. */
			int key = QiProjectile.castKey(seed);
			float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
			// Without a level the read age is 0.
			float read = Minecraft.getInstance().level == null ? 0
					: fx.age(Minecraft.getInstance().level.getGameTime(), pt);
			boolean seen = false;
			// Only the first live, unremoved projectile with this cast key is fed to the instance.
			for (QiProjectile q : FxShots.LIVE) {
				if (q.isRemoved() || q.castKey() != key)
					continue;
				Vec3 v = q.getDeltaMovement();
				fx.carrierStep(v);
				// A near-zero velocity passes a null direction so the last known flight direction
				// is kept.
				fx.carrier(q.getPosition(pt), v.lengthSqr() > 1e-8 ? v.normalize() : null, q.mark().x(), q.mark().y(), read);
				seen = true;
				break;
			}
			if (!seen)
				fx.carrierLost(read);
			FxInstance.Carrier c = fx.carrier();
			if (c != null) {
				at = new Vector3f((float) (c.at().x - camera.x), (float) (c.at().y - camera.y), (float) (c.at().z - camera.z));
				if (c.dir() != null)
					flight.set((float) c.dir().x, (float) c.dir().y, (float) c.dir().z);
				half = c.half();
				tilt = c.tilt();
				from = new Vector3f((float) (c.from().x - camera.x), (float) (c.from().y - camera.y), (float) (c.from().z - camera.z));
				flown = c.flown(read);
				// While lost is NaN the carrier is live (-1); otherwise this is the age since
				// loss, clamped at 0.
				gone = Float.isNaN(c.lost()) ? -1f : Math.max(0f, read - c.lost());
			}
			Vec3 ax = com.syrobex.murimcraft.fx.CarrierMark.axis(new Vec3(flight.x, flight.y, flight.z), tilt);
			carrierAxis.set((float) ax.x, (float) ax.y, (float) ax.z);
		}
		carrierAt = at;
		carrierFrom = from;
		carrierFlown = flown;
		carrierGone = gone;
		// Normalised here because the carrier direction is copied in unnormalised.
		carrierFlight.set(flight).normalize();
		carrierHalf = half;
		switch (archetype) {
			case STRIKE -> {
				/* Carried strikes take their length from the carrier's half-length. */
				major = rad(p, "arc_deg", 100f);
				// For example, range 3.5 at shape scale 1 gives a radius of about 2.98.
				minor = carried ? half : p.getOrDefault("range", 3.5f) * 0.85f * FxReach.shapeScale(tech, packetReach);
				third = 0;
			}
			case WAVE -> {
				major = p.getOrDefault("height", 4f);
				minor = p.getOrDefault("length", 10f);
				third = p.getOrDefault("width", 1f);
			}
			case COUNTER -> {
				major = p.getOrDefault("width", 6f);
				minor = p.getOrDefault("height", 5f);
				third = p.getOrDefault("offset", 2f);
			}
			case FAN -> {
				major = rad(p, "cone_deg", 70f);
				minor = p.getOrDefault("range", 6f) * 0.6f * FxReach.shapeScale(tech, packetReach);
				third = 0;
			}
			default -> {
				major = p.getOrDefault("radius", 2f);
				minor = 0;
				third = 0;
			}
		}
		// Params are per second; dividing by 20 gives blocks per tick, e.g. 30 becomes 1.5.
		speed = p.getOrDefault("speed", 30f) / 20f;
		/* Only waves travel, so only they get a terrain-clipped front. */
		boolean aoe = archetype == Technique.Archetype.WAVE;
		// A wave reaches out to the packet reach only when reach applies and exceeds the wave
		// length; otherwise the reach is its length.
		front = !aoe ? minor : front(fx, 0, FxReach.applies(tech, packetReach) && packetReach > minor ? packetReach : minor);
	}

	private float front(FxInstance fx, float start, float full) {
		// A cached front is reused but never allowed past the current full reach.
		if (!Float.isNaN(fx.front()))
			return Math.min(fx.front(), full);
		/* Clip the path against terrain once and cache the result on the instance. */
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc == null ? null : mc.level;
		// Without a level the front is not cached, so clipping is retried on the next build.
		if (level == null)
			return full;
		// The clip runs from the eye point, matching where the blade is drawn from.
		Vector3f eyeLine = new Vector3f(origin).fma(eye, up);
		Vec3 from = camera.add(eyeLine.x + fwd.x * start, eyeLine.y + fwd.y * start, eyeLine.z + fwd.z * start);
		Vec3 to = camera.add(eyeLine.x + fwd.x * full, eyeLine.y + fwd.y * full, eyeLine.z + fwd.z * full);
		/* Stop short of a hit block by one block plus the bow, but never under half a block. */
		BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
		float rad = CROSS_BOW * major;
		float at = hit.getType() == HitResult.Type.BLOCK
				? Math.max(start + 0.5f, start + (float) from.distanceTo(hit.getLocation()) - 1f - rad) : full;
		fx.front(at);
		return at;
	}

	private static float rad(Map<String, Float> p, String key, float deg) {
		return (float) Math.toRadians(p.getOrDefault(key, deg));
	}

	/** Wave front travel at {@code age}, capped at the front; 0 for other archetypes. */
	float travel(float age) {
		return archetype != Technique.Archetype.WAVE ? 0
				: Math.min(front, FxReach.waveFront(minor, speed, front, Math.max(0, age - release)));
	}

	/** Start of the wave's wake: one length behind the front, never before the origin. */
	float wakeStart(float age) {
		// Equal to the wave length behind the front, so the wake stays at 0 until the front has
		// travelled one length.
		return Math.max(0, travel(age) - minor);
	}

	/** Wave height: rises from 70% to full over two units of age after release. */
	float rise(float age) {
		// Before release the ratio is negative and clamps to 0, so the height stays at 70%.
		return major * (0.7f + 0.3f * Math.clamp((age - release) / 2f, 0, 1));
	}

	/** Length of the blade curve per archetype. */
	float length() {
		return switch (archetype) {
			// The arc length in radians times the radius.
			case STRIKE, FAN -> major * minor;
			case WAVE -> major * 1.2f;
			case COUNTER -> major;
			// Circumference of the ring, 2π times the radius.
			default -> 6.2831855f * major;
		};
	}

	/**
	 * Point of the blade at progress {@code s} ∈ [0,1] and {@code age}, written to {@code out}.
	 */
	Vector3f blade(float s, float age, Vector3f out) {
		switch (archetype) {
			case STRIKE -> {
				if (carried) {
					/* No carrier yet: collapse to the eye point. */
					if (carrierAt == null)
						return out.set(origin).fma(eye, up);
					/* Along the carrier's axis, bowed forward in the middle. */
					return out.set(carrierAt).fma(carrierHalf * (1 - 2 * s), carrierAxis).fma(0.3f * carrierHalf * Mth.sin(Mth.PI * s), fwd);
				}
				// Sweeps from +major/2 to -major/2, centred on fwd at s=0.5.
				float phi = major * (0.5f - s);
				float ca = Mth.cos(phi), sa = Mth.sin(phi);
				float ct = Mth.cos(tilt), st = Mth.sin(tilt);
				// The tilt splits the sideways swing between right and up; up is scaled by 0.6 for
				// a flatter arc.
				out.set(origin).fma(1.4f, up).fma(minor * ca, fwd).fma(minor * sa * ct, right).fma(0.6f * minor * sa * st, up);
			}
			case WAVE -> {
				float bow = Mth.sin(Mth.PI * s);
				float h = rise(age);
				// The top of the wave (s=0) stands at full height and the base at s=1; the
				// sideways lean follows the sign of the seed tilt.
				out.set(origin).fma(travel(age) + 0.28f * h * bow, fwd).fma(h * (1 - s), up)
						.fma(0.12f * h * bow * Math.signum(tilt), right);
			}
			case COUNTER -> {
				float bow = Mth.sin(Mth.PI * s);
				out.set(origin).fma(third - 0.5f * bow, fwd).fma(major * (s - 0.5f), right).fma(minor * 0.4f + 0.5f * bow, up);
			}
			case FAN -> {
				float phi = major * (0.5f - s);
				out.set(origin).fma(1.2f, up).fma(minor * Mth.cos(phi), fwd).fma(minor * Mth.sin(phi), right);
			}
			default -> {
				float th = 6.2831855f * s;
				out.set(origin).fma(1, up).fma(major * Mth.cos(th), fwd).fma(major * Mth.sin(th), right);
			}
		}
		return out;
	}

	/**
	 * The crossing blade's point at progress {@code s}, leaned by the seed's cross tilt.
	 */
	Vector3f crossBlade(float s, float age, Vector3f out) {
		float lean = com.syrobex.murimcraft.fx.CarrierMark.crossTilt(seed);
		float h = rise(age);
		float u = 2 * s - 1;
		// A parabola that is 1 at the middle and 0 at both ends, e.g. s=0.25 gives u=-0.5 and bow
		// 0.75.
		float bow = 1 - u * u;
		float ct = Mth.cos(lean), st = Mth.sin(lean);
		return out.set(origin).fma(travel(age) + 0.35f * h * bow, fwd).fma(0.5f * h, up)
				.fma(0.62f * h * u * ct - 0.3f * h * bow * st, right).fma(0.62f * h * u * st + 0.3f * h * bow * ct, up);
	}

	/**
	 * Centre of the effect at {@code age}; a carried strike centres on its carrier.
	 */
	void centre(float age, Vector3f out) {
		switch (archetype) {
			case STRIKE -> {
				if (carrierAt != null)
					out.set(carrierAt);
				else
					out.set(origin).fma(1.4f, up).fma(0.7f * minor, fwd);
			}
			case WAVE -> {
				/* 60% of the way from the wake start to the front. */
				float back = wakeStart(age);
				out.set(origin).fma(back + 0.6f * (travel(age) - back), fwd).fma(0.45f * major, up);
			}
			case COUNTER -> out.set(origin).fma(third, fwd).fma(0.5f * minor, up);
			case FAN -> out.set(origin).fma(1.2f, up).fma(0.6f * minor, fwd);
			default -> out.set(origin).fma(1, up);
		}
	}

	/**
	 * Ground point ahead of the feet along the flat direction, just above the ground; waves
	 * use their travelling front.
	 */
	void ground(float age, Vector3f out) {
		float forward = switch (archetype) {
			case STRIKE, FAN -> minor * 0.8f;
			case WAVE -> travel(age);
			case COUNTER -> third;
			default -> 0;
		};
		// Horizontal share of fwd, so a pitched aim lands its ground point nearer: pitching 60°
		// halves the distance.
		float hyp = (float) Math.sqrt(fwd.x * fwd.x + fwd.z * fwd.z);
		// Lifted 0.02 above the feet level, just above the ground.
		out.set(feet).fma(forward * hyp, flat).add(0, 0.02f, 0);
	}
}
