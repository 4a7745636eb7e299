package com.syrobex.murimcraft.combat;

/// Meridian dispatch's decisions with no world in them, so they can be tested alone.
public final class MeridianMath {

	/// The striking sites, plus the release that undoes them.
	public enum Point {
		HEAD,  // mute
		CHEST, // seal qi
		LEGS,  // immobilize
		ARMS,  // weaken
		NECK,  // sleep
		RELEASE; // undoes a strike - see {@link #resolve}

		/// Sites that lock the whole body.
		public boolean bodyLock() { return this == LEGS || this == NECK; }
	}

	/// The disability a struck site imposes; the release imposes none.
	public enum Effect { IMMOBILIZE, MUTE, SLEEP, SEAL_QI, WEAKEN;

		public static Effect of(Point p) { return switch (p) {
			case HEAD -> MUTE;
			case CHEST -> SEAL_QI;
			case LEGS -> IMMOBILIZE;
			case ARMS -> WEAKEN;
			case NECK -> SLEEP;
			case RELEASE -> null;
		}; }
	}

	/// How a strike resolves: resisted outright, applied, or turned into a qi seal against a
	/// mighty target.
	public enum Verdict { RESIST, APPLY, BOSS_QI }

	public record Outcome(Verdict verdict, Effect effect, int ticks) {}

	/// Resolves one strike from the caster's and target's realms and the struck site.
	public static Outcome resolve(int casterRealm, int targetRealm, Point point, boolean hasToken,
			int sameTicks, int lowerTicks, int bossTicks) {
		// A release always applies whatever the realms, and carries no effect.
		if (point == Point.RELEASE) return new Outcome(Verdict.APPLY, null, 0);
		// A higher-realm target resists outright.
		if (targetRealm > casterRealm) return new Outcome(Verdict.RESIST, null, 0);
		// A lower-realm target takes the lower-realm duration, an equal one the same-realm duration.
		int ticks = targetRealm < casterRealm ? lowerTicks : sameTicks;
		// A mighty target struck at a body-lock site or the chest gets its qi sealed instead.
		if (hasToken && (point.bodyLock() || point == Point.CHEST))
			return new Outcome(Verdict.BOSS_QI, Effect.SEAL_QI, bossTicks);
		return new Outcome(Verdict.APPLY, Effect.of(point), ticks);
	}

	private MeridianMath() {}
}
