/*
 * Exercises, inside a live server level, the per-player self-limits that let a player lower their
 * own realm-granted stats. Each test builds mock players at a chosen realm, sends choices through
 * Stats.handle the way a client request would arrive, and then reads the real attributes, the hook
 * values, the saved data and the sync packets. Stats.apply is what writes the attributes, so tests
 * that change sprinting call it again before reading them. Speeds are converted from the
 * movement-speed attribute to blocks per second by multiplying by 43.17, and jump strength is
 * converted to a height through StatSheet.jumpHeight with a gravity of 0.08.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.combat.DamagePipeline;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.mixin.FoodDataAccessor;
import com.syrobex.murimcraft.net.OwnerOnlySync;
import com.syrobex.murimcraft.qinggong.FlightRules;
import com.syrobex.murimcraft.qinggong.FlightServer;
import com.syrobex.murimcraft.qinggong.QinggongProfile;
import com.syrobex.murimcraft.stats.Limit;
import com.syrobex.murimcraft.stats.SelfLimits;
import com.syrobex.murimcraft.stats.StatSheet;
import com.syrobex.murimcraft.stats.Stats;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.attachment.AttachmentSync;
import net.neoforged.neoforge.network.payload.SyncAttachmentsPayload;
import net.neoforged.neoforge.network.registration.ChannelAttributes;

/** The character editor on the server, for real: what the attributes hold, what&#39;s refused, what survives. */
final class StatsGameTests {

	private StatsGameTests() {}

	/**
	 * Registers the seven tests with the shared game-test registry under stable names, each with
	 * the same value of 40.
	 */
	static void register() {
		CoreGameTests.test("stats_default_parity_every_realm", 40, StatsGameTests::defaultParity);
		CoreGameTests.test("stats_self_limit_attributes", 40, StatsGameTests::attributes);
		CoreGameTests.test("stats_server_rejects_over_max", 40, StatsGameTests::rejectsOverMax);
		CoreGameTests.test("stats_clamp_when_max_drops", 40, StatsGameTests::clampOnDrop);
		CoreGameTests.test("stats_saved_death_owner_only", 40, StatsGameTests::savedAndSynced);
		CoreGameTests.test("stats_realm_curves_at_max", 40, StatsGameTests::curvesAtMax);
		CoreGameTests.test("stats_comfort_per_realm", 40, StatsGameTests::comfortPerRealm);
	}

	/**
	 * Makes a mock player at the given realm and gives it exactly that realm's qi threshold from
	 * the progression data, so sheet values come from the realm itself and not from leftover qi.
	 */
	private static ServerPlayer player(GameTestHelper h, int realm) {
		ServerPlayer p = h.makeMockServerPlayerInLevel();
		Progression prog = Stats.progression(h.getLevel());
		MurimAttachments.update(p, c -> c.withRealm(realm).withInnerQi(prog.realms().get(realm).qiYears()));
		return p;
	}

	/**
	 * Absolute tolerance of 1e-4, used for attribute doubles that pass through float math, where
	 * exact equality would fail on rounding.
	 */
	private static boolean near(double a, double b) {
		return Math.abs(a - b) < 1.0E-4;
	}

	/** No self-limit changes the feel of anything at any realm. */
	private static void defaultParity(GameTestHelper h) {
		// Loops over realms 0 to 9 and checks that a player with no choices gets, at every hook,
		// exactly the value the combat and qinggong code would compute without self-limits.
		Progression prog = Stats.progression(h.getLevel());
		QinggongProfile q = FlightRules.profile(h.getLevel());
		float top = FlightRules.topSpeed(h.getLevel());
		for (int realm = 0; realm < 10; realm++) {
			ServerPlayer p = player(h, realm);
			// The body's attributes before Stats.apply runs.
			double speed = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
			double jump = p.getAttributeValue(Attributes.JUMP_STRENGTH);
			Stats.apply(p);
			String at = "realm " + realm + ": ";
			h.assertTrue(Stats.limits(p).isEmpty(), at + "no self-limit by default");
			// No speed or jump modifier without a choice.
			h.assertTrue(p.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(Stats.SPEED) == null
					&& p.getAttribute(Attributes.JUMP_STRENGTH).getModifier(Stats.JUMP) == null,
					at + "no speed or jump modifier (comfortable default)");
			// Max health is the one stat that does follow the realm by default, so it must equal
			// the sheet's value rather than stay unchanged.
			h.assertTrue(near(p.getMaxHealth(), Stats.sheet(p).maxHealth()),
					at + "health is the realm's: " + p.getMaxHealth());
			h.assertTrue(near(speed, p.getAttributeValue(Attributes.MOVEMENT_SPEED))
					&& near(jump, p.getAttributeValue(Attributes.JUMP_STRENGTH)), at + "speed and jump unchanged");
			// Every seam proxies straight through.
			StatSheet s = Stats.sheet(p);
			// The sheet's bonus and the strikeBonus hook must both pass the realm's own melee
			// bonus through untouched; either one differing would mean a default player hits
			// differently.
			float melee = DamagePipeline.meleeBonus(prog, realm);
			h.assertTrue(s.meleeBonus() == melee && Stats.strikeBonus(p, melee) == melee,
					at + "strike bonus " + s.meleeBonus() + " vs " + melee);
			h.assertTrue(Stats.techniqueFactor(p) == 1f, at + "technique damage x1");
			h.assertTrue(s.techniqueMin() == DamagePipeline.techniqueBase(prog, realm, 0f, 1f)
					&& s.techniqueMax() == DamagePipeline.techniqueBase(prog, realm, 1f, 1f), at + "technique band");
			h.assertTrue(s.fallReduction() == q.fallReduction(realm)
					&& Stats.fallReduction(p, q.fallReduction(realm)) == q.fallReduction(realm), at + "fall reduction");
			// s.leap() is in blocks per second while the profile gives blocks per tick, hence the
			// factor of 20; a sprintJump of 0.05 b/t is a leap of 1 b/s.
			h.assertTrue(near(s.leap(), q.sprintJump(realm) * 20f)
					&& Stats.sprintLeap(p, q.sprintJump(realm)) == q.sprintJump(realm), at + "sprint leap");
			h.assertTrue(s.airSteps() == q.airSteps(realm) && Stats.airSteps(p, q.airSteps(realm)) == q.airSteps(realm),
					at + "air steps");
			float fly = q.flySpeed(realm, 1f, true, top);
			h.assertTrue(Stats.flightSpeed(p, fly) == fly, at + "flight speed unchanged");
			h.assertTrue(near(FlightServer.flySpeed(p),
					q.flySpeed(realm, 0f, p.isSprinting(), top)), at + "flight server speed unchanged");
			// Below the flight realm the sheet reports a flight top of 0 rather than the profile's
			// value.
			h.assertTrue(s.flight() == (realm >= Stats.flightRealm(q) ? q.flyTop(realm, top) : 0f),
					at + "flight top");
			// 4.317 b/s is vanilla's walk, 0.1 × 43.17, and the jump is the height reached from
			// vanilla's jump strength of 0.42.
			h.assertTrue(near(s.vanillaWalk(), 4.317) && near(s.vanillaJump(), StatSheet.jumpHeight(0.42f, 0.08f)),
					at + "vanilla body");
			p.discard();
		}
		h.succeed();
	}

	/** The attributes move the player, all the way to the end. */
	private static void attributes(GameTestHelper h) {
		// Realm 6 is used because its maximums sit above the requested walk of 2, sprint of 3 and
		// jump of 0.6, so all three are accepted and nothing is clamped.
		ServerPlayer p = player(h, 6);
		StatSheet s = Stats.sheet(p);
		SelfLimits.Result r = Stats.handle(p, new Stats.Set(Map.of(
				Limit.WALK_SPEED, 2f, Limit.JUMP_HEIGHT, 0.6f, Limit.SPRINT_SPEED, 3f)));
		h.assertTrue(r.ok(), "accepted: " + r.refused());
		// A walk at 2 b/s and a jump of 0.6 b.
		double speed = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
		// A walk of 2 b/s means an attribute of about 2 / 43.17 ≈ 0.0463.
		h.assertTrue(near(speed * 43.17f, 2.0), "walks at 2 b/s: " + speed * 43.17f);
		double jump = p.getAttributeValue(Attributes.JUMP_STRENGTH);
		// Jump height is checked within 0.01 b because the strength is found from the height and
		// then converted back through float math.
		h.assertTrue(Math.abs(StatSheet.jumpHeight((float) jump, 0.08f) - 0.6f) < 0.01f,
				"jumps 0.6 b: " + StatSheet.jumpHeight((float) jump, 0.08f));
		// A sprint at 3 b/s.
		p.setSprinting(true);
		// The sprint limit only takes effect when apply runs while the player is sprinting, so
		// apply is called again after the flag is set.
		Stats.apply(p);
		h.assertTrue(near(p.getAttributeValue(Attributes.MOVEMENT_SPEED) * 43.17f, 3.0),
				"sprints at 3 b/s: " + p.getAttributeValue(Attributes.MOVEMENT_SPEED) * 43.17f);
		p.setSprinting(false);
		// The top can never exceed the realm's own.
		Stats.handle(p, new Stats.Set(SelfLimits.allMax()));
		// Choosing the maximum for every limit must land on exactly the realm's walk, read from
		// the sheet taken before any choice was made.
		h.assertTrue(near(p.getAttributeValue(Attributes.MOVEMENT_SPEED) * 43.17f, s.walk()),
				"All max: the realm's walk " + s.walk());
		// Defaults remove the modifiers.
		Stats.handle(p, new Stats.Set(SelfLimits.defaults()));
		h.assertTrue(Stats.limits(p).isEmpty(), "Defaults clears every choice");
		h.assertTrue(p.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(Stats.SPEED) == null
				&& p.getAttribute(Attributes.JUMP_STRENGTH).getModifier(Stats.JUMP) == null,
				"and removes the speed and jump modifiers");
		// The seam values follow each hook.
		ServerPlayer f = player(h, 8);
		h.assertTrue(Stats.handle(f, new Stats.Set(Map.of(
				Limit.TECHNIQUE_POWER, 40f, Limit.STRIKE_FORCE, 5f, Limit.AIR_STEPS, 1f,
				Limit.FLIGHT_SPEED, 12f, Limit.SAFE_FALL, 5f, Limit.SPRINT_LEAP, 1f))).ok(), "hook limits accepted");
		h.assertTrue(near(Stats.techniqueFactor(f), 0.4), "technique x0.4");
		h.assertTrue(Stats.strikeBonus(f, 33f) == 5f, "strike +5 of +33");
		h.assertTrue(Stats.airSteps(f, 3) == 1, "one air step of three");
		// Flight is a cap and not a fixed value: a 40 b/s request is cut to 12, while 8 stays 8.
		h.assertTrue(Stats.flightSpeed(f, 40f) == 12f && Stats.flightSpeed(f, 8f) == 8f,
				"flight at most 12 b/s, slower stays slower");
		// A 20-block reduction is capped so that the safe fall is 5 blocks, which is vanilla's 3
		// plus a reduction of 2.
		h.assertTrue(near(Stats.fallReduction(f, 20f), 2.0), "safe fall 5 b = vanilla 3 + 2 reduction");
		// The leap limit is in blocks per second and the hook returns blocks per tick: 1 / 20 =
		// 0.05.
		h.assertTrue(near(Stats.sprintLeap(f, 0.24f), 0.05f), "leap 1 b/s = 0.05 b/t");
		CombatGameTests.done(h, p, f);
	}

	/** The sheet is never trusted: whatever is over a maximum is refused, and the old choice stays. */
	private static void rejectsOverMax(GameTestHelper h) {
		ServerPlayer p = player(h, 2);
		// Realm 2's jump maximum is above 1, so this is a plain lowering that must be accepted and
		// becomes the choice to keep.
		h.assertTrue(Stats.handle(p, new Stats.Set(Map.of(Limit.JUMP_HEIGHT, 1f))).ok(), "lowering is accepted");
		SelfLimits before = Stats.limits(p);
		// One request with three bad values, two above the maximum and one NaN; all three must be
		// refused and the whole choice must stay as it was.
		SelfLimits.Result r = Stats.handle(p, new Stats.Set(Map.of(
				Limit.JUMP_HEIGHT, 5f, Limit.WALK_SPEED, 1000f, Limit.STRIKE_FORCE, Float.NaN)));
		h.assertTrue(r.refused().containsAll(List.of(Limit.JUMP_HEIGHT, Limit.WALK_SPEED, Limit.STRIKE_FORCE)),
				"all three refused: " + r.refused());
		h.assertTrue(Stats.limits(p).equals(before), "old choice kept: " + Stats.limits(p));
		// The body agrees with the choice, not with the sheet's claim.
		h.assertTrue(p.getAttributeValue(Attributes.MOVEMENT_SPEED) * 43.17f
				<= Stats.sheet(p).walk() + 1e-4, "never faster than the realm allows");
		// A mortal asked to fly sets nothing.
		ServerPlayer mortal = player(h, 0);
		// A mortal's flight maximum is 0, so any positive flight speed is refused.
		h.assertFalse(Stats.handle(mortal, new Stats.Set(Map.of(Limit.FLIGHT_SPEED, 10f))).ok(),
				"a mortal cannot set a flight speed above 0");
		// And under the floor is raised to it.
		h.assertTrue(Stats.handle(mortal, new Stats.Set(Map.of(Limit.WALK_SPEED, 0.01f))).ok()
				&& Stats.limits(mortal).chosen().get(Limit.WALK_SPEED) == 1f, "under the floor is raised to it");
		CombatGameTests.done(h, p, mortal);
	}

	/** When the realm drops, every choice comes down with it automatically. */
	private static void clampOnDrop(GameTestHelper h) {
		// At realm 6 the chosen strike of 15 is under the realm's +17 and the 2 air steps are
		// within its maximum, so both are accepted.
		ServerPlayer p = player(h, 6);
		QinggongProfile q = FlightRules.profile(h.getLevel());
		Progression prog = Stats.progression(h.getLevel());
		h.assertTrue(Stats.handle(p, new Stats.Set(Map.of(
				Limit.AIR_STEPS, 2f, Limit.STRIKE_FORCE, 15f))).ok(), "choices accepted (strike +15 of +17)");
		// Down to realm 3.
		MurimAttachments.update(p, c -> c.withRealm(3));
		h.assertTrue(Stats.airSteps(p, q.airSteps(3)) == q.airSteps(3),
				"air steps clamp to the new maximum " + q.airSteps(3));
		float bonus = DamagePipeline.meleeBonus(prog, 3);
		// The strike is checked through the hook and through effective(), so both ways of reading
		// it agree on the clamped value.
		h.assertTrue(Stats.strikeBonus(p, bonus) == bonus
				&& Stats.limits(p).effective(Limit.STRIKE_FORCE, Stats.sheet(p)) == bonus, "strike clamps to +" + bonus);
		// And every choice comes back with the realm, never more.
		MurimAttachments.update(p, c -> c.withRealm(8));
		h.assertTrue(Stats.airSteps(p, q.airSteps(8)) == 2 && Stats.strikeBonus(p, DamagePipeline.meleeBonus(prog, 8)) == 15f,
				"the choice comes back with the realm, never more");
		CombatGameTests.done(h, p);
	}

	/** Saved, kept across death, and never shown to anybody else. */
	private static void savedAndSynced(GameTestHelper h) {
		ServerPlayer p = player(h, 5);
		// Both values are below realm 5's maximums, so this choice is stored and becomes the
		// reference for every copy below.
		Stats.handle(p, new Stats.Set(Map.of(Limit.JUMP_HEIGHT, 0.75f, Limit.TECHNIQUE_POWER, 50f)));
		SelfLimits chosen = Stats.limits(p);
		// Through a save to disk and back.
		TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, h.getLevel().registryAccess());
		p.saveWithoutId(out);
		ServerPlayer loaded = h.makeMockServerPlayerInLevel();
		loaded.load(TagValueInput.create(ProblemReporter.DISCARDING, h.getLevel().registryAccess(), out.buildResult()));
		h.assertTrue(Stats.limits(loaded).equals(chosen), "saved and loaded: " + Stats.limits(loaded));
		// Copied the way a death copies the attachments.
		ServerPlayer respawned = h.makeMockServerPlayerInLevel();
		// The flag is true, as on a death copy, and the limits must survive it.
		respawned.copyAttachmentsFrom(p, true);
		h.assertTrue(Stats.limits(respawned).equals(chosen), "copied on death");
		// And the sync rules: another player never receives it, the owner is sent it.
		ServerPlayer other = h.makeMockServerPlayerInLevel();
		// Registers the attachment-sync payload on both mock connections so they count as able to
		// receive it; otherwise the check that another player gets nothing could pass with no
		// packets at all.
		for (ServerPlayer player : new ServerPlayer[]{ p, other }) {
			ChannelAttributes.getOrCreateAdHocChannels(player.connection.getConnection())
					.add(SyncAttachmentsPayload.TYPE.id());
		}
		List<Object> paired = new ArrayList<>();
		// Collects every attachment type that the entity-pairing sync would send to the other
		// player about p.
		AttachmentSync.syncInitialEntityAttachments(p, other, packet -> {
			if (packet instanceof ClientboundCustomPayloadPacket c && c.payload() instanceof SyncAttachmentsPayload s) {
				paired.addAll(s.types());
			}
		});
		h.assertFalse(paired.contains(Stats.SELF_LIMITS.get()), "another player never receives the self-limits: " + paired);
		EmbeddedChannel channel = (EmbeddedChannel) (Object) p.connection.getConnection().channel();
		// Cleared first so that only packets from the owner-only resend are inspected.
		channel.outboundMessages().clear();
		OwnerOnlySync.resend(p);
		boolean own = false;
		for (Object m : channel.outboundMessages()) {
			if (m instanceof ClientboundCustomPayloadPacket c && c.payload() instanceof SyncAttachmentsPayload s
					&& s.types().contains(Stats.SELF_LIMITS.get())) {
				own = true;
			}
		}
		h.assertTrue(own, "the owner is sent their own self-limits");
		CombatGameTests.done(h, p, loaded, respawned, other);
	}

	/** At maximum, every number the realm promises is the number the body delivers. */
	private static void curvesAtMax(GameTestHelper h) {
		QinggongProfile q = FlightRules.profile(h.getLevel());
		// For every realm with all limits at maximum, the sheet's promised numbers must match what
		// the attributes and hooks deliver.
		for (int realm = 0; realm < 10; realm++) {
			ServerPlayer p = player(h, realm);
			String at = "realm " + realm + ": ";
			Stats.handle(p, new Stats.Set(SelfLimits.allMax()));
			StatSheet s = Stats.sheet(p);
			// The walk and the jump, within rounding.
			h.assertTrue(Math.abs(p.getAttributeValue(Attributes.MOVEMENT_SPEED) * 43.17f - s.walk()) < 0.001,
					at + "walk " + s.walk());
			// The jump is allowed a 2% relative error, since it passes through a height to
			// strength conversion and back.
			h.assertTrue(Math.abs(StatSheet.jumpHeight((float) p.getAttributeValue(Attributes.JUMP_STRENGTH), 0.08f)
					- s.jump()) < 0.02f * s.jump(), at + "jump " + s.jump());
			h.assertTrue(near(p.getMaxHealth(), s.maxHealth()), at + "health " + s.maxHealth());
			// Every fall up to the realm's is safe, as promised.
			float safe = 3f + Stats.fallReduction(p, q.fallReduction(realm));
			h.assertTrue(safe + 0.001f >= s.jump(), at + "safe fall " + safe + " covers the jump " + s.jump());
			// And a sprint runs the number it promises.
			p.setSprinting(true);
			Stats.apply(p);
			// Blocks per tick, so the allowance check below can compare it squared: the movement
			// allowance must be at least twice the sprint's squared per-tick distance, and never
			// under 100.
			double perTick = p.getAttributeValue(Attributes.MOVEMENT_SPEED) * 43.17f / 20.0;
			h.assertTrue(Math.abs(perTick * 20.0 - s.sprint()) < 0.01, at + "sprint " + s.sprint());
			h.assertTrue(Stats.moveAllowance(p, 100f) >= Math.max(100.0, perTick * perTick * 2.0), at + "movement check allows the sprint");
			// At realm 0 the allowance must stay at the 100 passed in, vanilla's value.
			h.assertTrue(realm > 0 || Stats.moveAllowance(p, 100f) == 100f, "a vanilla body keeps vanilla's allowance");
			p.discard();
		}
		// Lower health holds.
		ServerPlayer low = player(h, 8);
		// Realm 8's health is above 40, so this lowering is accepted; current health must also not
		// stay above the new maximum.
		h.assertTrue(Stats.handle(low, new Stats.Set(Map.of(Limit.MAX_HEALTH, 40f))).ok(), "lower health accepted");
		h.assertTrue(near(low.getMaxHealth(), 40) && low.getHealth() <= 40, "health held at 40: " + low.getMaxHealth());
		CombatGameTests.done(h, low);
	}

	/** Every comfort modifier reaches its attribute, and the comfort tick applies the night vision. */
	private static void comfortPerRealm(GameTestHelper h) {
		// For each realm, every comfort value on the sheet must show up in its attribute after
		// Stats.apply.
		for (int realm = 0; realm < 10; realm++) {
			ServerPlayer p = player(h, realm);
			Stats.apply(p);
			StatSheet.Qol q = Stats.sheet(p).qol();
			String at = "realm " + realm + ": ";
			// The fall-damage multiplier, burning time and attack speed hold the inverse or scaled
			// form of the comfort value: a fall resist of 0.25 means a multiplier of 0.75, and
			// attack speed is the player's base 4.0 times (1 + bonus).
			h.assertTrue(near(p.getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER), 1 - q.fallResist()), at + "fall resistance");
			h.assertTrue(near(p.getAttributeValue(Attributes.STEP_HEIGHT), q.step()), at + "step " + p.getAttributeValue(Attributes.STEP_HEIGHT));
			h.assertTrue(near(p.getAttributeValue(Attributes.WATER_MOVEMENT_EFFICIENCY), q.swim()), at + "swim");
			h.assertTrue(near(p.getAttributeValue(Attributes.OXYGEN_BONUS), q.oxygen()), at + "breath");
			h.assertTrue(near(p.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), q.knockback()), at + "knockback");
			h.assertTrue(near(p.getAttributeValue(Attributes.BLOCK_BREAK_SPEED), q.mining()), at + "mining");
			h.assertTrue(near(p.getAttributeValue(Attributes.ATTACK_SPEED), 4.0 * (1 + q.attackSpeed())), at + "attack speed");
			h.assertTrue(near(p.getAttributeValue(Attributes.BURNING_TIME), 1 - q.burn()), at + "burning");
			// The value checks alone could pass with zero-sized modifiers, so for a mortal the
			// test also requires every attribute, max health included, to carry no modifier at
			// all.
			if (realm == 0) {
				// A mortal's body is vanilla: no modifier at all.
				for (Holder<Attribute> attribute : List.of(Attributes.FALL_DAMAGE_MULTIPLIER,
						Attributes.STEP_HEIGHT, Attributes.WATER_MOVEMENT_EFFICIENCY, Attributes.OXYGEN_BONUS,
						Attributes.KNOCKBACK_RESISTANCE, Attributes.BLOCK_BREAK_SPEED, Attributes.ATTACK_SPEED,
						Attributes.BURNING_TIME, Attributes.MAX_HEALTH)) {
					h.assertTrue(p.getAttribute(attribute).getModifiers().isEmpty(),
							"a mortal's body is vanilla: " + attribute.getRegisteredName());
				}
			}
			p.discard();
		}
		// Lowered comfort applies, and a value outside the realm's band is refused.
		ServerPlayer p = player(h, 8);
		// Comfort limits can be lowered: a fall resist of 0 gives a multiplier of 1, and knockback
		// is in percent, so 10 becomes 0.1.
		h.assertTrue(Stats.handle(p, new Stats.Set(Map.of(
				Limit.FALL_RESIST, 0f, Limit.STEP_HEIGHT, 0.6f, Limit.KNOCKBACK_RESIST, 10f))).ok(), "comfort lowered");
		h.assertTrue(near(p.getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER), 1)
				&& near(p.getAttributeValue(Attributes.STEP_HEIGHT), 0.6)
				&& near(p.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.1), "lowered comfort applies");
		// Realm 8's step maximum is 2.5, so 5 is refused.
		h.assertFalse(Stats.handle(p, new Stats.Set(Map.of(Limit.STEP_HEIGHT, 5f))).ok(), "step above the realm's 2.5 is refused");
		// The hunger modifier: same exhaustion, less drain.
		Stats.comfortTick(p);
		p.getFoodData().addExhaustion(2f);
		Stats.comfortTick(p);
		float left = ((FoodDataAccessor) p.getFoodData()).murimcraft$getExhaustion();
		h.assertTrue(Math.abs(left - 2f * (1 - StatSheet.Qol.of(8, null).hunger())) < 1e-3f,
				"hunger drain reduced: " + left);
		// The fed regeneration of a realm with points.
		p.getFoodData().setFoodLevel(20);
		p.setHealth(10);
		p.tickCount = 20;
		Stats.comfortTick(p);
		h.assertTrue(p.getHealth() > 10f, "fed regeneration heals: " + p.getHealth());
		// Night vision: off by default, on when the player switches it on.
		p.tickCount = 100;
		Stats.comfortTick(p);
		h.assertFalse(p.hasEffect(MobEffects.NIGHT_VISION), "Night sight is off by default");
		Stats.handle(p, new Stats.Set(Map.of(Limit.NIGHT_SIGHT, 1f)));
		Stats.comfortTick(p);
		h.assertTrue(p.hasEffect(MobEffects.NIGHT_VISION), "switched on");
		Stats.handle(p, new Stats.Set(Map.of(Limit.NIGHT_SIGHT, 0f)));
		Stats.comfortTick(p);
		h.assertFalse(p.hasEffect(MobEffects.NIGHT_VISION), "switched off");
		// Below Profound the switch is refused on the server, too.
		ServerPlayer low = player(h, 5);
		h.assertFalse(Stats.handle(low, new Stats.Set(Map.of(Limit.NIGHT_SIGHT, 1f))).ok(), "Night sight is refused below Profound");
		// The elements: 0 for the matching ward at L7, half at L5, 1 without the element.
		ServerPlayer fire = player(h, 7);
		ServerPlayer water = player(h, 5);
		ServerPlayer plain = player(h, 7);
		MurimAttachments.update(fire, c -> c.withSect(Optional.of(
				Identifier.fromNamespaceAndPath("murimcraft", "heavenly_demon"))));
		MurimAttachments.update(water, c -> c.withSect(Optional.of(
				Identifier.fromNamespaceAndPath("murimcraft", "wudang"))));
		DamageSources src = h.getLevel().damageSources();
		// The heavenly_demon sect's fire ward gives full immunity at realm 7 for both burning and
		// lava.
		h.assertTrue(Stats.wardFactor(fire, src.onFire()) == 0f && Stats.wardFactor(fire, src.lava()) == 0f,
				"fire immune at L7");
		h.assertTrue(Stats.wardFactor(water, src.freeze()) == 0f, "no freeze at L5");
		// A player without a sect, or damage of a type no ward covers, keeps a factor of 1.
		h.assertTrue(Stats.wardFactor(plain, src.onFire()) == 1f && Stats.wardFactor(fire, src.generic()) == 1f,
				"no ward without the element");
		// The fire player dropped to realm 5 now takes half of in-fire damage.
		MurimAttachments.update(fire, c -> c.withRealm(5));
		h.assertTrue(Stats.wardFactor(fire, src.inFire()) == 0.5f, "half at L5");
		CombatGameTests.done(h, p, low, fire, water, plain);
	}
}
