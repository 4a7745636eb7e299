package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.entity.HeartDemonApparition;
import com.syrobex.murimcraft.entity.MurimEntities;
import com.syrobex.murimcraft.fx.MurimParticles;
import com.syrobex.murimcraft.innerworld.InnerWorld;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jspecify.annotations.Nullable;

/**
 * 心魔劫 — the heart demon trial on breakthroughs into the realms it weighs.
 * Below the apparition threshold the meter only shifts the breakthrough
 * chance. At or above it (or where the walls always demand it) an apparition
 * of the cultivator is raised beside them and must be fought inside a circle.
 * Slaying it raises the chance and relieves the meter ({@link HeartDemonFeeds});
 * dying, leaving the circle or being brought to the brink loses the trial and
 * resolves the breakthrough.
 */
public final class HeartDemonTrial {

	/** Radius of the circle around the seat; walking out loses the trial. */
	public static final double CIRCLE = 8.0;
	/** Ticks of grace before the apparition acts. */
	public static final int GRACE_TICKS = 40;
	/** Under this meter the cultivator is calm: the trial rewards, doesn't punish. */
	public static final float RISK = 40.0f;
	/** At/above this meter the apparition is raised. */
	public static final float APPARITION = 70.0f;
	/**
	 * Chance shifts are absolute fractions added to the breakthrough chance; the clamp to
	 * 0.05..0.98 is applied by the callers.
	 */
	public static final float CALM_BONUS = 0.03f;
	public static final float MAX_PENALTY = 0.15f;
	public static final float WIN_BONUS = 0.10f;
	public static final float WIN_RELIEF = 40.0f;
	/** Share of the apparition's damage that reaches its owner. */
	public static final float DAMAGE_SHARE = 0.6f;

	/** Raised apparitions by their id, kept in memory only. */
	private static final Map<UUID, HeartDemonApparition> RAISED = new HashMap<>();

	private HeartDemonTrial() {}

	static void register() {
		NeoForge.EVENT_BUS.addListener(HeartDemonTrial::onIncoming);
		// The map is memory only, so it is emptied on server stop to keep entities from a stopped
		// server out of the next one.
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> RAISED.clear());
	}

	/** Which new realms the trial stands over. */
	public static boolean weighs(int targetRealm) {
		return targetRealm == 5 || targetRealm == 7 || targetRealm == 8;
	}

	/** The meter's shift on the chance: a bonus when calm, a growing penalty above, none at the apparition line. */
	public static float chanceShift(float meter) {
		if (meter < RISK)
			return CALM_BONUS;
		if (meter >= APPARITION)
			return 0.0f; // the apparition decides instead
		// The penalty grows by 0.005 per meter point over RISK, e.g. meter 60 gives -0.10;
		// MAX_PENALTY would only bind at 70, where the apparition branch takes over.
		return -Math.min(MAX_PENALTY, (meter - RISK) / 200.0f);
	}

	/**
	 * Circulation hook. Raises the apparition when the meter reaches the
	 * apparition line or the walls always demand the trial; otherwise, or when
	 * raising fails, the meter shifts the chance and the cultivator is told
	 * whether they are calm or troubled.
	 */
	static void circulation(ServerPlayer player, Breakthrough.Attempt attempt) {
		if (!weighs(attempt.target) || HeartDemon.immune(player))
			return;
		float meter = MurimAttachments.heartDemon(player).meter();
		// Short-circuit order matters: the chance is shifted only when no apparition was raised,
		// including when raising fails.
		if ((meter >= APPARITION
				|| Walls.heartDemonAlways(CultivationLoop.progression(player.level()), attempt.target))
				&& raise(player, attempt))
			return;
		attempt.chance = Math.clamp(attempt.chance + chanceShift(meter), 0.05f, 0.98f);
		player.sendSystemMessage(Component.translatable(
				meter < RISK ? "murimcraft.heart_demon.trial.calm"
						: "murimcraft.heart_demon.trial.troubled"), true);
	}

	/** Whether the next breakthrough would face the apparition. */
	public static boolean faces(ServerPlayer player) {
		int target = MurimAttachments.get(player).realm() + 1;
		return weighs(target) && !HeartDemon.immune(player)
				&& MurimAttachments.heartDemon(player).meter() >= APPARITION;
	}

	/** The apparition manifests around the cultivator — they are no longer alone. */
	static boolean raise(ServerPlayer player, Breakthrough.Attempt attempt) {
		// Trials for the top realm are fought in the inner world.
		boolean arriving = attempt.target >= 8 && !InnerWorld.inside(player);
		// Entering the inner world moves the player, so the seat is taken afterwards and is
		// reseated again once the arrival ends.
		if (arriving)
			InnerWorld.enter(player, true);
		attempt.seat = player.position(); // the circle starts where the struggle begins
		ServerLevel level = player.level();
		HeartDemonApparition shadow = MurimEntities.HEART_DEMON_APPARITION.get()
				.create(level, EntitySpawnReason.EVENT);
		// Returning false lets circulation fall back to the chance shift; the inner world entered
		// above is closed first.
		if (shadow == null) {
			// No apparition could be created: the trial ends without one.
			InnerWorld.endTrial(player);
			return false;
		}
		Vec3 spot = spot(player, shadow);
		shadow.snapTo(spot.x, spot.y, spot.z, player.getYRot() + 180.0f, 0.0f);
		shadow.become(player);
		// Below the apparition line the shadow's health scales with the meter.
		float meter = MurimAttachments.heartDemon(player).meter();
		// A shadow raised by the walls below the line gets weaker, e.g. meter 35 gives 0.5 + 0.5 ×
		// 35/70 = 0.75 of base health, never under 10.
		if (meter < APPARITION) {
			AttributeInstance hp = shadow.getAttribute(Attributes.MAX_HEALTH);
			if (hp != null)
				hp.setBaseValue(Math.max(10.0, hp.getBaseValue() * (0.5f + 0.5f * meter / APPARITION)));
			shadow.setHealth(shadow.getMaxHealth());
		}
		level.addFreshEntity(shadow);
		// Tracked here too so find can still reach the shadow when the level lookup by id does not
		// return it.
		RAISED.put(shadow.getUUID(), shadow);
		attempt.apparition = shadow.getUUID();
		attempt.arriving = arriving;
		attempt.actFrom = level.getGameTime() + GRACE_TICKS;
		emerge(level, player, shadow);
		player.sendSystemMessage(Component.translatable("murimcraft.heart_demon.trial.apparition"));
		return true;
	}

	/** A clear spot three blocks beside the cultivator, or where they stand. */
	private static Vec3 spot(ServerPlayer player, HeartDemonApparition shadow) {
		Vec3 look = player.getLookAngle().multiply(1.0, 0.0, 1.0);
		// Looking straight up or down leaves no horizontal direction, so the search falls back to
		// +Z.
		if (look.lengthSqr() < 1.0e-4)
			look = new Vec3(0.0, 0.0, 1.0);
		look = look.normalize();
		Vec3 side = new Vec3(-look.z, 0.0, look.x);
		// Tries front, both sides, then behind; if all collide, the shadow appears on the player's
		// own position.
		for (Vec3 dir : new Vec3[]{look, side, side.reverse(), look.reverse()}) {
			Vec3 candidate = player.position().add(dir.scale(3.0));
			if (player.level().noCollision(shadow, shadow.getDimensions(shadow.getPose())
					.makeBoundingBox(candidate)))
				return candidate;
		}
		return player.position();
	}

	// ----- Resolution hooks (all no-ops outside a live circle) -----

	/** This apparition's trial is running in this cultivator's circulation. */
	public static boolean owns(ServerPlayer player, HeartDemonApparition shadow) {
		Breakthrough.Attempt attempt = Session.of(player).attempt;
		return attempt != null && !attempt.resolved() && shadow.getUUID().equals(attempt.apparition);
	}

	public static @Nullable HeartDemonApparition shadow(ServerPlayer player) {
		Breakthrough.Attempt attempt = Session.of(player).attempt;
		return attempt == null || attempt.apparition == null ? null
				: find(player, attempt.apparition);
	}

	private static @Nullable HeartDemonApparition find(ServerPlayer player, UUID id) {
		Entity raised = player.level().getEntity(id);
		if (raised instanceof HeartDemonApparition shadow)
			return shadow;
		HeartDemonApparition tracked = RAISED.get(id);
		// Removed entities are pruned lazily on lookup, so a discarded shadow reads as gone.
		if (tracked != null && tracked.isRemoved()) {
			RAISED.remove(id);
			return null;
		}
		return tracked;
	}

	// ----- Circle enforcement -----

	/**
	 * @return true once the apparition is gone and the trial has been cleared;
	 * false while it still stands or after the trial was lost.
	 */
	static boolean tick(ServerPlayer player, Breakthrough.Attempt attempt) {
		long now = player.level().getGameTime();
		// While arriving, the grace never ends on its own; only clientLoaded clears arrival and
		// starts the timer.
		if (attempt.arriving || now < attempt.actFrom) {
			// Grace: the shadow is not acting yet.
			if (attempt.arriving)
				attempt.seat = player.position();
			if (!player.isAlive()) {
				lose(player, attempt);
				return false;
			}
			// A shadow vanishing during grace clears the trial rather than losing it.
			return shadow(player) == null && clearVanished(player, attempt);
		}
		// demonWon may be set earlier by onIncoming on a would-be lethal blow; it is acted on only
		// here, after grace.
		if (attempt.demonWon || !player.isAlive() || player.position().distanceTo(attempt.seat) > CIRCLE) {
			lose(player, attempt);
			return false;
		}
		HeartDemonApparition shadow = shadow(player);
		if (shadow != null && shadow.isAlive())
			return false;
		if (shadow == null)
			clearVanished(player, attempt);
		// True only once the apparition id was cleared, either by slain or by clearVanished; a
		// dead but still found shadow keeps waiting.
		return attempt.apparition == null;
	}

	/** The shadow is gone: the trial ends without it. */
	private static boolean clearVanished(ServerPlayer player, Breakthrough.Attempt attempt) {
		attempt.apparition = null;
		InnerWorld.endTrial(player);
		return true;
	}

	/** Once the client has loaded in, an arriving trial starts its grace and reseats the circle. */
	public static void clientLoaded(ServerPlayer player) {
		Breakthrough.Attempt attempt = Session.of(player).attempt;
		// Only an arriving trial with a live apparition is reseated; repeated loads after arrival
		// are ignored.
		if (attempt == null || attempt.resolved() || attempt.apparition == null || !attempt.arriving)
			return;
		arrive(attempt, player.level().getGameTime());
		attempt.seat = player.position();
	}

	/** Ends the arrival and starts the grace period from {@code now}. */
	private static void arrive(Breakthrough.Attempt attempt, long now) {
		attempt.arriving = false;
		attempt.actFrom = now + GRACE_TICKS;
	}

	/** The apparition belongs to this cultivator's live trial, which has arrived and left its grace. */
	public static boolean ready(ServerPlayer player, @Nullable HeartDemonApparition shadow) {
		Breakthrough.Attempt attempt = Session.of(player).attempt;
		return shadow != null && attempt != null && !attempt.resolved()
				&& shadow.getUUID().equals(attempt.apparition) && !attempt.arriving
				&& player.level().getGameTime() >= attempt.actFrom;
	}

	public static void slain(ServerPlayer player, HeartDemonApparition shadow) {
		Breakthrough.Attempt attempt = Session.of(player).attempt;
		// Clearing attempt.apparition below makes any further call fail the id check, so the bonus
		// and relief apply once.
		if (attempt == null || attempt.resolved() || !shadow.getUUID().equals(attempt.apparition))
			return; // a win is credited exactly once
		RAISED.remove(shadow.getUUID());
		attempt.apparition = null;
		attempt.chance = Math.clamp(attempt.chance + WIN_BONUS, 0.05f, 0.98f);
		// Reseating at the kill spot keeps a cultivator who chased the shadow from losing the
		// circle afterwards.
		attempt.seat = player.position();
		HeartDemonFeeds.relieve(player, WIN_RELIEF);
		shatter(player.level(), shadow.position(), player);
		player.sendSystemMessage(Component.translatable("murimcraft.heart_demon.trial.won"));
		InnerWorld.endTrial(player);
	}

	/** After returning, the circle is reseated where the cultivator now stands. */
	public static void afterReturn(ServerPlayer player) {
		Breakthrough.Attempt attempt = Session.of(player).attempt;
		if (attempt != null && !attempt.resolved())
			attempt.seat = player.position();
	}

	// ----- Endings -----

	static void lose(ServerPlayer player, Breakthrough.Attempt attempt) {
		// Set before resolve so the resolution sees the loss.
		attempt.demonWon = true;
		player.sendSystemMessage(Component.translatable("murimcraft.heart_demon.trial.lost"));
		Breakthrough.resolve(player, attempt);
	}

	/**
	 * The inner world trial ends even when no apparition is tracked; the shadow itself is removed
	 * only when one is.
	 */
	static void dismiss(ServerPlayer player, Breakthrough.Attempt attempt) {
		// Put out any fire left on the cultivator by the duel.
		if (attempt.apparition != null)
			player.clearFire();
		InnerWorld.endTrial(player);
		if (attempt.apparition == null)
			return;
		Entity entity = find(player, attempt.apparition);
		RAISED.remove(attempt.apparition);
		attempt.apparition = null;
		if (entity != null) {
			shatter(player.level(), entity.position(), player);
			entity.discard();
		}
	}

	/** An apparition only hurts its own cultivator once its trial is ready; during a live trial, damage stops at 1 HP. */
	private static void onIncoming(LivingIncomingDamageEvent event) {
		LivingEntity victim = event.getEntity();
		// Read before any change to the amount, so the 1 HP rule below applies to every source of
		// damage, not only the apparition.
		Breakthrough.Attempt duel = victim instanceof ServerPlayer p ? Session.of(p).attempt : null;
		if (event.getSource().getEntity() instanceof HeartDemonApparition shadow) {
			// Hits on anyone other than the owner, or before the trial is ready, are cancelled
			// outright.
			if (shadow.owner() == null || !shadow.owner().equals(victim.getUUID())
					|| !(victim instanceof ServerPlayer p) || !ready(p, shadow)) {
				event.setCanceled(true);
				return;
			}
			event.setAmount(event.getAmount() * DAMAGE_SHARE);
		}
		// A lethal blow during the trial leaves the cultivator at 1 HP instead.
		if (victim instanceof ServerPlayer p && duel != null && !duel.resolved()
				&& duel.apparition != null
				&& !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			// Leaves exactly 1 HP, e.g. at 5 HP a blow of 8 becomes 4; at or below 1 HP the blow
			// becomes 0.
			if (event.getAmount() >= p.getHealth() - 1.0f) {
				event.setAmount(Math.max(0.0f, p.getHealth() - 1.0f));
				// While still arriving the blow does not count as the demon's win.
				if (!duel.arriving)
					duel.demonWon = true;
			}
		}
	}

	private static void emerge(ServerLevel level, ServerPlayer player, HeartDemonApparition shadow) {
		Vec3 from = player.position().add(0.0, 1.0, 0.0);
		Vec3 to = shadow.position().add(0.0, 1.0, 0.0);
		// Ink and blood dust alternate along the line: every fourth step from the cultivator to
		// the shadow is blood.
		DustParticleOptions ink = new DustParticleOptions(0x1A0612, 2.2F);
		DustParticleOptions blood = new DustParticleOptions(0xB0102A, 1.2F);
		for (int i = 0; i <= 16; i++) {
			Vec3 point = from.lerp(to, i / 16.0);
			MurimParticles.decor(level, (i & 3) == 0 ? blood : ink, point.x, point.y + Math.sin(i * 0.6) * 0.3,
					point.z, 2, 0.12, 0.25, 0.12, 0.0, player);
		}
		MurimParticles.decor(level, ParticleTypes.SQUID_INK, to.x, to.y, to.z, 24, 0.3, 0.6, 0.3, 0.02, player);
		MurimParticles.decor(level, ParticleTypes.SOUL, to.x, to.y - 0.6, to.z, 10, 0.4, 0.1, 0.4, 0.02, player);
		level.playSound(null, shadow.getX(), shadow.getY(), shadow.getZ(),
				SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE,
				0.6f, 0.55f);
		level.playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS,
				1.2f, 0.7f);
	}

	/** Staged death: the demon breaks apart like glass and starts dissolving. */
	private static void shatter(ServerLevel level, Vec3 at, ServerPlayer player) {
		Vec3 c = at.add(0.0, 1.0, 0.0);
		MurimParticles.decor(level, ParticleTypes.SQUID_INK, c.x, c.y, c.z, 30, 0.35, 0.7, 0.35, 0.06, player);
		MurimParticles.decor(level, new DustParticleOptions(0xE0302A, 1.4F), c.x, c.y, c.z, 24, 0.5, 0.8, 0.5, 0.0, player);
		MurimParticles.decor(level, ParticleTypes.SOUL_FIRE_FLAME, c.x, c.y, c.z, 8, 0.3, 0.5, 0.3, 0.04, player);
		level.playSound(null, at.x, at.y, at.z, SoundEvents.SOUL_ESCAPE,
				SoundSource.HOSTILE, 1.0f, 0.6f);
		level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK,
				SoundSource.HOSTILE, 0.6f, 0.5f);
	}
}
