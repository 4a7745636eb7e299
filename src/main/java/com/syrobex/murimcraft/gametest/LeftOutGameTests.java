package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.combat.CombatInputs;
import com.syrobex.murimcraft.combat.CombatState;
import com.syrobex.murimcraft.combat.DamagePipeline;
import com.syrobex.murimcraft.combat.Defenses;
import com.syrobex.murimcraft.combat.TechniqueCaster;
import com.syrobex.murimcraft.cultivation.DantianColour;
import com.syrobex.murimcraft.cultivation.DantianColours;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.QiRegen;
import com.syrobex.murimcraft.cultivation.QiScale;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.faction.Factions;
import com.syrobex.murimcraft.net.AssignSlot;
import com.syrobex.murimcraft.qinggong.FlightAttachments;
import com.syrobex.murimcraft.qinggong.FlightInput;
import com.syrobex.murimcraft.qinggong.FlightMode;
import com.syrobex.murimcraft.qinggong.FlightServer;

import java.util.Optional;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Game tests written against another version of the code, moved here unchanged from their suites
 * (the suite each came from is named above it). They call members the current code does not have,
 * so this file is left out of the build; see the README's "Left out of the build".
 */
final class LeftOutGameTests {
    private LeftOutGameTests() {
    }

    /**
     * Each test's first number exceeds the latest tick it schedules: 10 in input, 30 and then 10
     * more in parry, and 22 in palisade.
     */
    static void register() {
        CoreGameTests.test("input_slots_combo_regen", 40, CombatGameTests.PADDING, LeftOutGameTests::input);
        CoreGameTests.test("parry_dodge_counter", 60, CombatGameTests.PADDING, LeftOutGameTests::parry);
        CoreGameTests.test("counter_palisade", 60, 72, LeftOutGameTests::palisade);
        CoreGameTests.test("dantian_validation", 5, LeftOutGameTests::validation);
        CoreGameTests.test("faction_arts_and_shunning", 40, 8, LeftOutGameTests::artsAndShunning);
        CoreGameTests.test("flight_water_walk_and_sink", 40, LeftOutGameTests::water);
        CoreGameTests.test("flight_surface_toggle_never_floats", 40, LeftOutGameTests::surface);
    }

    // ---- from CombatGameTests ----

    private static void input(GameTestHelper helper) {
        var scattering = CoreGameTests.id("plum_scattering");
        var strike24 = CoreGameTests.id("plum_24_strike");
        var p = CombatGameTests.caster(helper, 5, scattering);
        // This player has learned 24-Strike but has no slots bound, so anything it casts comes
        // from the combo alone.
        var q = CombatGameTests.caster(helper, 5, strike24); // learned, empty slots: the combo caster

        // p learns 24-Strike only so the slot refusal below turns on the art being a martial form,
        // not on it being unlearned.
        MurimAttachments.update(p, c -> c.learn(strike24));
        // Slot 0 takes a learned qi skill, the baseline for the refusals that follow.
        helper.assertTrue(CombatInputs.assign(p, new AssignSlot(0, Optional.of(scattering))),
                "a learned qi skill fits a slot");
        helper.assertFalse(CombatInputs.assign(p, new AssignSlot(1, Optional.of(strike24))),
                "martial forms are combos, not slots");
        // p never learns plum_cleave, so only the learning check can refuse it.
        helper.assertFalse(CombatInputs.assign(p, new AssignSlot(1, Optional.of(CoreGameTests.id("plum_cleave")))),
                "not learned");
        // Slot 6 is refused on range, while 0 and 1 are accepted above.
        helper.assertFalse(CombatInputs.assign(p, new AssignSlot(6, Optional.of(scattering))),
                "slot out of range");

        // No tick passes before the next press, which is why that press counts as the same tick.
        helper.assertTrue(CombatInputs.slot(p, 0) == TechniqueCaster.Result.OK, "slot 0 casts Scattering");
        // A second press in the same tick is dropped.
        helper.assertTrue(CombatInputs.slot(p, 0) == TechniqueCaster.Result.UNKNOWN,
                "a second press in the same tick is dropped");

        // Martial forms fit only the held weapon.
        q.setOnGround(true);
        helper.assertFalse(CombatInputs.holds(ItemStack.EMPTY, Technique.Held.SWORD),
                "sword forms need a sword");
        helper.assertTrue(CombatInputs.holds(new ItemStack(Items.IRON_AXE), Technique.Held.BLADE),
                "the cleaver takes an axe");
        helper.assertFalse(CombatInputs.holds(new ItemStack(Items.IRON_SWORD), Technique.Held.EMPTY),
                "fist forms want a bare hand");

        // The combo: three presses complete 24-Strike. Same-tick presses are dropped
        // before they count.
        q.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        // Both calls come in the same tick: the first starts the combo, and the second must
        // neither count nor complete it.
        helper.assertTrue(CombatInputs.move(q, 0).isEmpty(), "first attack");
        helper.assertTrue(CombatInputs.move(q, 0).isEmpty(), "same tick: dropped, not counted");
        // Presses 5 ticks apart stay in separate ticks, so each one counts toward the three.
        helper.runAfterDelay(5, () -> helper.assertTrue(CombatInputs.move(q, 0).isEmpty(), "second attack"));
        // Tick 10 holds the third counted press. The first two came at ticks 0 and 5.
        helper.runAfterDelay(10, () -> {
            helper.assertTrue(CombatInputs.move(q, 0).equals(Optional.of(strike24)),
                    "third attack completes 24-Strike");
            // The finished combo casts 24-Strike, so Qi falls below the starting 60.
            helper.assertTrue(MurimAttachments.get(q).qi() < 60, "and casts it");

            // Qi regen: a realm-5 cultivator refills 60 years over the realm's seconds-to-full.
            var before = MurimAttachments.get(p).qi();
            // One regen tick adds 60 / secondsToFull(5), so the rate is one refill per second
            // spent.
            QiRegen.tick(p);
            // The 0.001 tolerance absorbs float rounding in the division.
            helper.assertTrue(Math.abs(MurimAttachments.get(p).qi() - before
                            - 60.0F / QiScale.secondsToFull(5)) < 0.001,
                    "60 years refill in the realm's seconds-to-full");
            // Both players are handed to done so neither outlives the test.
            CombatGameTests.done(helper, p, q);
        });
    }

    private static void parry(GameTestHelper helper) {
        var level = helper.getLevel();
        var defender = CombatGameTests.zombie(helper, 0, 0);
        var attacker = CombatGameTests.zombie(helper, 0, 1.5);
        var control = CombatGameTests.zombie(helper, 3, 0);
        // Yaw 0 faces +z, toward the attacker 1.5 blocks away in z, so the defender faces the
        // blow.
        defender.setYRot(0);
        // Qi starts at 0, so whatever Qi is there after the parry came from the parry alone: a
        // fifth of 60 inner Qi is 12.
        MurimAttachments.update(defender, c -> c.withInnerQi(60).withQi(0));
        var guard = CombatState.of(defender).guard();

        // Held at the hit, facing it: the parry lands and returns a fifth of Qi.
        guard.press(level.getGameTime());
        // The press and the hit fall in the same tick, well inside the perfect window.
        attacker.doHurtTarget(level, defender);
        helper.assertTrue(defender.getHealth() == defender.getMaxHealth(), "perfect parry: no damage");
        // 12 is 60 / 5, so this checks both that the parry refilled and by how much.
        helper.assertTrue(Math.abs(MurimAttachments.get(defender).qi() - 12) < 0.001,
                "perfect parry refills 20 % of qi");
        // The attacker staggers.
        helper.assertTrue(attacker.hasEffect(MobEffects.SLOWNESS), "the attacker staggers");
        helper.assertTrue(guard.countering(level.getGameTime()), "counter window open");

        // The next hit spends the counter window.
        attacker.doHurtTarget(level, control);
        // This is the damage of one ordinary zombie blow, the baseline that the light parry must
        // fall under.
        var plain = control.getMaxHealth() - control.getHealth();
        // Clearing the i-frames lets the defender's counter land on control at once; the counter
        // window must then close.
        control.invulnerableTime = 0;
        defender.doHurtTarget(level, control);
        // This is checked at the same game time as the press, so the window closed because of the
        // hit, not because time passed.
        helper.assertFalse(guard.countering(level.getGameTime()), "the counter is spent on the next hit");

        // Light parry: pressed 6 ticks before the hit.
        helper.runAfterDelay(6, () -> {
            // The press is dated 6 ticks before now, so the hit falls outside the perfect window
            // but inside the light one.
            guard.press(level.getGameTime() - 6);
            var before = defender.getHealth();
            // Each later hit clears invulnerableTime first, so the game's own hurt cooldown cannot
            // pass for a parry or a dodge.
            defender.invulnerableTime = 0;
            attacker.doHurtTarget(level, defender);
            var taken = before - defender.getHealth();
            // Strictly between 0 and plain: a light parry neither blocks the whole blow nor lets
            // all of it through.
            helper.assertTrue(taken > 0 && taken < plain, "light parry takes part of " + plain + ", took " + taken);
        });

        // Dodge: the blow lands in the i-frames, no damage.
        helper.runAfterDelay(30, () -> {
            var before = defender.getHealth();
            defender.invulnerableTime = 0;
            // The dodge is dated now, so the hit in the same tick lands inside its i-frames.
            CombatState.of(defender).guard().dodge(level.getGameTime());
            attacker.doHurtTarget(level, defender);
            helper.assertTrue(defender.getHealth() == before, "dodge i-frames");

            // And a technique is parried like any blade: Strike into a guarding, facing zombie.
            var p = CombatGameTests.caster(helper, 5, CoreGameTests.id("namgung_thunder_strike"));
            var target = CombatGameTests.zombie(helper, 0, 2);
            // Yaw 180 turns the target to face the caster at yaw 0; a parry needs the defender to
            // face the blow.
            target.setYRot(180); // faces back toward the caster
            // The press is dated 6 ticks ahead, so the guard is still held when the Strike lands
            // after its windup.
            CombatState.of(target).guard().press(level.getGameTime() + 6);
            TechniqueCaster.cast(level, p, CoreGameTests.id("namgung_thunder_strike"));
            // Ten ticks leave room for the Strike's windup before its effect on the target is
            // checked.
            helper.runAfterDelay(10, () -> {
                helper.assertFalse(CombatGameTests.cut(target), "a technique is parried like any blade");
                CombatGameTests.done(helper, p);
            });
        });
    }

    // ---- from ArchetypeGameTests ----

    /**
     * 반격기 — 시전하면 완벽 패리 창이 열리고, 창 안의 투사체는 시전자 소유로 되받아친다.
     * 늦게 온 투사체는 막혀 사라지고, 벽 안의 적은 접촉 피해를 입는다.
     */
    private static void palisade(GameTestHelper h) {
        // Reflected and late arrows may fly outside the structure's chunks, and forcing the chunks
        // keeps them ticking.
        ArchetypeGameTests.tickArea(h);
        ServerLevel L = h.getLevel();
        Identifier id = CoreGameTests.id("plum_palisade");
        ServerPlayer p = CombatGameTests.caster(h, 5, id);
        // p's health is snapshotted here, so any arrow that gets through shows as lost health at
        // tick 22.
        float health = p.getHealth();
        Zombie inWall = ArchetypeGameTests.fireproof(CombatGameTests.zombie(h, 2.5, 2));
        // Cast at tick 0; every delay below counts from here.
        h.assertTrue(TechniqueCaster.cast(L, p, id) == TechniqueCaster.Result.OK, "cast");

        // 반격 창 안에서는 정면 공격이 완벽 패리가 된다
        Arrow[] first = new Arrow[1];
        // first and late are one-element arrays so the lambdas can assign them, since captured
        // locals must be effectively final.
        Arrow[] late = new Arrow[1];
        // The arrow spawned at tick 1 must still be inside the window, and the window is also
        // checked at tick 4.
        h.runAfterDelay(2 + 2, () -> h.assertTrue(
            Defenses.defense(p, p.position().add(0, 0, 3), true, L.getGameTime())
                == DamagePipeline.Defense.PERFECT_PARRY, "the counter opens the perfect-parry window"));
        // 늦게 날아오는 화살 — 막혀서 사라져야 한다
        h.runAfterDelay(14, () -> late[0] = arrow(h, 9, -3));
        // 창 안에 날아오는 화살 — 되받아친다
        h.runAfterDelay(1, () -> first[0] = arrow(h, 4.5, -1.5));
        // By tick 7 the first arrow, spawned at tick 1 and moving 1.5 a tick, has had time to
        // reach the caster and be turned.
        h.runAfterDelay(2 + 5, () -> {
            h.assertTrue(first[0].getOwner() == p, "reflected: the arrow is the caster's now");
            // A positive z velocity means the arrow now flies away from the caster, away from the
            // arrow's original -z heading.
            h.assertTrue(first[0].getDeltaMovement().z > 0,
                "flying away from the caster: " + first[0].getDeltaMovement());
        });
        // At tick 22 the late arrow, spawned at tick 14 moving 3 a tick from 9 out, has had 8
        // ticks to arrive.
        h.runAfterDelay(22, () -> {
            h.assertTrue(late[0].isRemoved(), "the late arrow is caught and destroyed");
            h.assertTrue(p.getHealth() == health, "nothing got through: " + p.getHealth());
            h.assertTrue(CombatGameTests.cut(inWall), "contact damage in the wall");
            CombatGameTests.done(h, p);
        });
    }

    /** 주인 없는 화살을 z축 방향으로 날린다 */
    private static Arrow arrow(GameTestHelper h, double z, double speed) {
        // The arrow is spawned with no owner, so an owner of p afterwards can only come from the
        // reflection.
        Arrow a = new Arrow(EntityType.ARROW, h.getLevel());
        // The arrow sits at x=1.5 and height 2.5 in the structure, and z is an offset from 1.5.
        a.setPos(h.absoluteVec(new Vec3(1.5, 2.5, 1.5 + z)));
        // A negative speed sends the arrow toward the caster, along -z.
        a.setDeltaMovement(0, 0, speed);
        // Base damage 4 means any arrow that reaches p lowers the health checked at tick 22.
        a.setBaseDamage(4);
        h.getLevel().addFreshEntity(a);
        return a;
    }

    // ---- from DantianGameTests ----

    /** Near-black refused for an orthodox body, accepted for a demonic one; cooldown; reset. */
    private static void validation(GameTestHelper helper) {
        // An ordinary body choosing a near-black colour: refused, keeps its own.
        ServerPlayer orthodox = helper.makeMockServerPlayerInLevel();
        // An empty colour means the player falls back to the authored palettes.
        helper.assertTrue(DantianColours.of(orthodox).isEmpty(),
                "a new player has no colour: the authored palettes");
        // 0x050505 is near-black.
        helper.assertValueEqual(DantianColours.apply(orthodox, new DantianColours.Request(
                Optional.of(DantianColour.of(0x050505, 0xffffff, 0xffffff)))),
                DantianColours.Result.TOO_DARK, "near-black refused for an orthodox player");
        // The refused colour must leave nothing stored, not even a partial value.
        helper.assertTrue(DantianColours.of(orthodox).isEmpty(), "a refused request changes nothing");

        // Ordinary colours pass, with the alpha byte masked off and the strength clamped.
        helper.assertValueEqual(DantianColours.apply(orthodox, new DantianColours.Request(
                Optional.of(new DantianColour(0xff3fa9ff, 0x000000, 0x5ae6ff, 9f)))),
                DantianColours.Result.SET, "azure with a black accent accepted for an orthodox player");
        // Expected values: 0xff3fa9ff becomes 0x003fa9ff with the alpha byte cleared, and 9f
        // becomes 1f.
        helper.assertValueEqual(DantianColours.of(orthodox),
                Optional.of(new DantianColour(0x003fa9ff, 0x000000, 0x5ae6ff, 1f)),
                "alpha masked, strength clamped, black accent kept");
        // A second change immediately after is ignored.
        helper.assertValueEqual(DantianColours.apply(orthodox, new DantianColours.Request(
                Optional.of(DantianColour.of(0xffc83c, 0xffffff, 0xffa040)))),
                DantianColours.Result.COOLDOWN, "a second change inside the cooldown is ignored");
        // Without this reset the clear below would also come back as COOLDOWN.
        DantianColours.resetCooldown(orthodox);
        // An empty request clears the choice rather than setting a colour.
        helper.assertValueEqual(DantianColours.apply(orthodox,
                new DantianColours.Request(Optional.empty())),
                DantianColours.Result.CLEARED, "reset clears the choice");
        helper.assertTrue(DantianColours.of(orthodox).isEmpty(), "cleared");

        // A demonic body may choose black.
        ServerPlayer demon = helper.makeMockServerPlayerInLevel();
        // Realm 3 and the heavenly_demon sect make this body demonic, which permits a black
        // primary.
        MurimAttachments.update(demon, c -> c.withRealm(3).withSect(Optional.of(DantianGameTests.id("heavenly_demon"))));
        helper.assertTrue(DantianColours.demonic(demon), "the Heavenly Demon sect is demonic");
        // The orthodox player has no sect set, so it serves as the non-demonic case.
        helper.assertFalse(DantianColours.demonic(orthodox), "a wanderer is not");
        // Black is used as both primary and accent, with only the third colour red.
        helper.assertValueEqual(DantianColours.apply(demon, new DantianColours.Request(
                Optional.of(new DantianColour(0x000000, 0x000000, 0xe0202e, 0.6f)))),
                DantianColours.Result.SET, "demonic black qi is canon");
        // The primary is stored as exactly 0x000000, not lifted to a lighter shade.
        helper.assertValueEqual(DantianColours.of(demon).map(DantianColour::primary),
                Optional.of(0x000000), "stored black");

        helper.succeed();
    }

    // ---- from FactionGameTests ----

    /**
     * The gate on arts: a righteous nemesis is shunned, an admin is not, a HATED player still practises,
     * and what you practise moves your standing.
     */
    private static void artsAndShunning(GameTestHelper helper) {
        Identifier id = FactionGameTests.id("namgung_thunder_strike");
        ServerPlayer p = CombatGameTests.caster(helper, 5, id);
        // -700 is taken as NEMESIS; only that tier refuses righteous arts, as the HATED caster
        // below shows.
        Factions.set(p, Factions.RIGHTEOUS, -700); // nemesis
        // Without ADMIN this same cast comes back SHUNNED at -700.
        helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), p, id) == TechniqueCaster.Result.SHUNNED,
            "a nemesis is refused righteous arts");
        // ADMIN skips the shunning check, so the same caster gets OK back.
        helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), p, id, TechniqueCaster.Options.ADMIN) == TechniqueCaster.Result.OK,
            "admin bypasses");

        // HATED is soft: not locked out
        ServerPlayer q = CombatGameTests.caster(helper, 5, id);
        Factions.set(q, Factions.RIGHTEOUS, -500);
        helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), q, id) == TechniqueCaster.Result.OK, "hated is soft: still allowed");
        // The standing is read after one cast, so any change comes from that cast alone.
        int after = Factions.get(q).get(Factions.RIGHTEOUS);
        // Practising a righteous art adds exactly 1: -500 becomes -499.
        helper.assertTrue(after == -499, "practising a righteous art: +1, got " + after);
        // the -0.6 spill truncates away on a single cast
        helper.assertTrue(Factions.get(q).get(Factions.DEMONIC) == -1, "demonic dislikes righteous arts: -1 (spill -0.6 truncates away)");
        CombatGameTests.done(helper, p, q);
    }

    // ---- from FlightGameTests ----

    private static void water(GameTestHelper helper) {
        // FlightGameTests.pool() builds a ring of stone around water at y = surfaceY over a stone floor at
        // surfaceY - 1. The player starts just above, at 3.2.
        FlightGameTests.pool(helper, 2); // interior floor 1, surface y=2
        // Sprinting: water walking must ignore it until the surface toggle is
        // on (off by default).
        ServerPlayer p = FlightGameTests.player(helper, 5, 40, 20, new Vec3(2.5, 3.2, 2.5));
        p.setSprinting(true);
        p.setOnGround(false); // airborne, falling
        // Five steps of falling into the pool while sprinting with the toggle still off.
        FlightGameTests.steps(p, 5);
        helper.assertTrue(FlightAttachments.get(p).mode() != FlightMode.WATER, "toggle off: no water walking");
        // Sprinting alone must cost nothing while the surface toggle is off.
        helper.assertTrue(Math.abs(MurimAttachments.get(p).qi() - 20f) < 1e-3, "no qi while off");

        // The toggle starts off, so one call turns it on.
        FlightServer.handle(p, FlightInput.Kind.TOGGLE_SURFACE);
        FlightGameTests.steps(p, 20);
        helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.WATER, "toggle on: walks the surface");
        // 20 to 19.4 over 20 steps is one second of water walking at 0.6 a second.
        helper.assertTrue(Math.abs(MurimAttachments.get(p).qi() - 19.4f) < 1e-3, "0.6 years a second");

        // held records the height at which the surface held the body while walking.
        double held = p.getY();
        p.setSprinting(false);
        FlightGameTests.steps(p, 3);
        // Three steps after the sprint ends are enough for the step to drop.
        helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.NONE, "stopping the sprint drops the step");

        // The body is pushed 0.45 below where it was held to check it sinks instead of being
        // snapped back to the surface.
        p.setPos(p.getX(), held - 0.45, p.getZ());
        FlightGameTests.steps(p, 2);
        helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.NONE, "stays down");
        // Below held - 0.2, after being placed at held - 0.45, leaves room for a little rise but
        // not a return to the surface.
        helper.assertTrue(p.getY() < held - 0.2, "not snapped back onto the surface");
        helper.succeed();
    }

    /** The surface toggle alone never holds the body up in the air. */
    private static void surface(GameTestHelper helper) {
        // The player starts at y 7, in the air above the structure.
        ServerPlayer p = FlightGameTests.player(helper, 5, 80, 30, new Vec3(1.5, 7, 1.5));
        FlightServer.handle(p, FlightInput.Kind.TOGGLE_SURFACE);
        helper.assertTrue(FlightAttachments.get(p).surface(), "toggle on");
        // Twenty steps with the toggle on and no jump held.
        FlightGameTests.steps(p, 20);
        // The surface toggle needs a held jump before it lifts the body in the air; without one
        // the body falls as usual.
        helper.assertTrue(FlightAttachments.get(p).mode() == FlightMode.NONE, "no air walking without jump held, was " + FlightAttachments.get(p).mode());
        helper.assertTrue(Math.abs(MurimAttachments.get(p).qi() - 30f) < 1e-3, "no qi spent");
        helper.assertTrue(!p.isNoGravity(), "ordinary falling");
        // A second call flips the toggle back off.
        FlightServer.handle(p, FlightInput.Kind.TOGGLE_SURFACE);
        helper.assertTrue(!FlightAttachments.get(p).surface(), "toggle off");
        helper.succeed();
    }
}
