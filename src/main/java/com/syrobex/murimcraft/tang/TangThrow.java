package com.syrobex.murimcraft.tang;

import com.syrobex.murimcraft.alchemy.MurimEffects;
import com.syrobex.murimcraft.combat.ActiveCasts;
import com.syrobex.murimcraft.cultivation.Cultivators;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.item.ThrownWeapon;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Tang thrown weapons. The launcher item carries a server-set load, refilled from matching ammo
 * in the inventory under a cap, and each throw spends one round from it.
 *
 * <p>It also owns: the in-flight dagger cap, the cast interrupt, the soft aim assist and the
 * headshot band.
 */
public final class TangThrow {
	/** In-flight daggers per player. */
	public static final int DAGGERS = 16;
	/** Needle count. */
	public static final int NEEDLES = 64;
	/** Recall delay in ticks. */
	public static final int RECALL_TICKS = 40;
	/** Realm from which thrown daggers return to their thrower. */
	public static final int RECALL_REALM = 5;
	/** Cone half-angle of the soft aim assist. */
	public static final float AIM_DEGREES = 6f;
	/** Damage multiplier for a headshot. */
	public static final float HEADSHOT = 1.25f;

	/** Live in-flight daggers per owner, kept in memory only. */
	private static final Map<UUID, Integer> ALIVE = new HashMap<>();
	/**
	 * Plain static flag with no synchronisation, so ensureHook is expected to be called from one
	 * thread.
	 */
	private static boolean hooked;

	private TangThrow() {}

	/** Registers, once, a listener that clears the in-flight tally when the server stops. */
	public static void ensureHook() {
		if (hooked) {
			return;
		}
		hooked = true;
		// Counts are not saved, so clearing on stop keeps a restarted server from counting daggers
		// that no longer exist.
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> ALIVE.clear());
	}

	// ---- The ceiling, as pure arithmetic. ----

	/**
	 * Most that may move when {@code held} are aboard and {@code stock} is offered against a hard
	 * {@code cap}. The result is never more than {@code cap - held}, and never negative.
	 */
	public static int take(int held, int stock, int cap) {
		// A negative held counts as zero, and an overfull held yields 0: held 10, stock 20, cap 16
		// gives 6.
		return Math.max(0, Math.min(stock, cap - Math.max(0, held)));
	}

	/** Whether the player is below the in-flight dagger cap. */
	public static boolean room(Player player) {
		return ALIVE.getOrDefault(player.getUUID(), 0) < DAGGERS;
	}

	/**
	 * Check and increment together; each successful claim must be paired with one release.
	 */
	public static boolean claim(Player player) {
		int n = ALIVE.getOrDefault(player.getUUID(), 0);
		if (n >= DAGGERS) {
			return false;
		}
		ALIVE.put(player.getUUID(), n + 1);
		return true;
	}

	public static void release(UUID player) {
		// An unknown or already-released player drops to zero and is removed, so the count never
		// goes negative.
		int n = ALIVE.getOrDefault(player, 0) - 1;
		if (n <= 0) {
			ALIVE.remove(player);
		} else {
			ALIVE.put(player, n);
		}
	}

	public static int alive(UUID player) {
		return ALIVE.getOrDefault(player, 0);
	}

	// ---- The magazine. ----

	/**
	 * Loads {@code stack} with ammo matching {@code sample} from the inventory, up to {@code cap}.
	 * The taken items are consumed from their stacks.
	 *
	 * @return the new load
	 */
	public static int refill(ServerPlayer player, ItemStack stack, ItemStack sample, int cap) {
		int held = load(stack);
		// Working room also bounds the loop below, so the scan stops once the cap is reached.
		int room = cap - held;
		if (room <= 0) {
			return held;
		}
		Inventory inv = player.getInventory();
		for (int i = 0; i < inv.getContainerSize() && room > 0; i++) {
			ItemStack at = inv.getItem(i);
			// Skips the launcher itself, so a launcher that matches the sample never loads from
			// its own stack.
			if (at == stack || at.isEmpty() || !ItemStack.isSameItem(at, sample)) {
				continue;
			}
			// take() is given the running held value, so the total never exceeds cap: cap 16, held
			// 10, stacks of 4 and 5 take 4 then 2.
			int take = take(held, at.getCount(), cap);
			if (take > 0) {
				at.shrink(take);
				held += take;
				room -= take;
			}
		}
		// Written back even when nothing was found, so the item always carries an explicit load.
		stack.set(MurimItems.TANG_LOAD.get(), held);
		return held;
	}

	/** The loaded count stored on the item, never negative. */
	public static int load(ItemStack stack) {
		return Math.max(0, stack.getOrDefault(MurimItems.TANG_LOAD.get(), 0));
	}

	// ---- The throw. ----

	/**
	 * Releases the shot. Consumes a round and spawns the projectile; the round is restored if the
	 * projectile could not be added. An empty load or a full dagger cap throws nothing.
	 *
	 * @return whether anything was thrown
	 */
	public static boolean shoot(ServerLevel level, ServerPlayer player, ItemStack stack, ItemStack ammo, float velocity) {
		int held = load(stack);
		if (held <= 0) {
			return false;
		}
		boolean dagger = ammo.is(MurimItems.THROWING_DAGGER.get());
		// The cap is only checked here; the count itself is raised elsewhere through claim().
		if (dagger && !room(player)) {
			return false;
		}
		// The round is spent before spawning and restored below if the spawn fails.
		stack.set(MurimItems.TANG_LOAD.get(), held - 1);
		ThrownWeapon shot = new ThrownWeapon(level, player, ammo.copyWithCount(1));
		// Lean toward a target near the crosshair; otherwise throw along the look direction.
		Vec3 aim = softAim(level, player);
		if (aim == null) {
			shot.shootFromRotation(player, player.getXRot(), player.getYRot(), 0F, velocity, 0.4F);
		} else {
			// Starts 0.4 blocks along the aim from the eye, matching the offset in the unaided
			// throw.
			shot.setPos(player.getEyePosition().add(aim.scale(0.4)));
			// Zero inaccuracy, unlike the 0.4 spread used when no target is found.
			shot.shoot(aim.x, aim.y, aim.z, velocity, 0F);
			shot.aimed();
		}
		if (dagger && Cultivators.realm(player) >= RECALL_REALM) {
			shot.loyal();
		}
		if (!level.addFreshEntity(shot)) {
			stack.set(MurimItems.TANG_LOAD.get(), held); // nothing left the hand
			return false;
		}
		return true;
	}

	/**
	 * Soft aim: the direction to the eyes of the living, non-allied entity within 24 blocks that
	 * lies closest to the look direction inside the aim cone, or null if there is none.
	 */
	public static Vec3 softAim(ServerLevel level, LivingEntity attacker) {
		Vec3 eye = attacker.getEyePosition();
		Vec3 look = attacker.getLookAngle();
		// cos(6°) ≈ 0.9945; only targets whose direction has a dot product above this lie inside
		// the cone.
		double cos = Math.cos(Math.toRadians(AIM_DEGREES));
		LivingEntity best = null;
		double bestDot = cos;
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				attacker.getBoundingBox().inflate(24), t -> t != attacker && t.isAlive()
						&& !attacker.isAlliedTo(t))) {
			Vec3 to = e.getEyePosition().subtract(eye);
			double len = to.length();
			// The box inflate is a cube, so the sphere bound is rechecked; under 0.5 blocks the
			// direction is too unstable to use.
			if (len < 0.5 || len > 24) {
				continue;
			}
			// Normalising first keeps the dot product a pure cosine, comparable with bestDot.
			double dot = look.dot(to.scale(1 / len));
			if (dot > bestDot) {
				bestDot = dot;
				best = e;
			}
		}
		return best == null ? null : best.getEyePosition().subtract(eye).normalize();
	}

	/**
	 * A needle or dagger hit cancels the target's active cast and briefly staggers non-players.
	 * A blocked needle does neither.
	 *
	 * @return true if a needle was blocked
	 */
	public static boolean interrupt(ServerLevel level, LivingEntity target, ItemStack stack, boolean blocked) {
		boolean needle = stack.is(MurimItems.THROWING_NEEDLE.get());
		boolean dagger = stack.is(MurimItems.THROWING_DAGGER.get());
		if (!needle && !dagger) {
			return false;
		}
		// A blocked dagger still cancels the cast and staggers; only a blocked needle is stopped.
		if (blocked && needle) {
			return true;
		}
		ActiveCasts.cancel(level, target);
		if (target instanceof Player) {
			return false; // players are not staggered
		}
		// 10 ticks is half a second; ambient, particles and icon are all off.
		target.addEffect(new MobEffectInstance(MurimEffects.STAGGERED, 10, 0, false, false, false));
		return false;
	}

	/**
	 * The headshot band: an aimed shot landing at or above the target's eye height deals
	 * {@link #HEADSHOT} times the damage.
	 */
	public static float headshot(boolean aimed, LivingEntity target, Vec3 at, float damage) {
		if (!aimed || at == null) {
			return damage;
		}
		// Exactly eye height counts as a headshot.
		return at.y >= target.getEyeY() ? damage * HEADSHOT : damage;
	}
}
