/*
 * Registers five Shaolin game tests and runs them against the loaded registries and live combat.
 * The data test reads each art's technique and domain records and checks sect, realm, archetype,
 * prerequisites and the non-lethal flag. The four combat tests share one pattern: build a caster
 * and zombies through CombatGameTests, then cast a technique or open a domain, wait some ticks,
 * check the foe's health, and finish with CombatGameTests.done. The two domain tests build their
 * domain through spec and end it by owner UUID before finishing.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.combat.Demonic;
import com.syrobex.murimcraft.combat.TechniqueCaster;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.Domain;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.domain.ActiveDomain;
import com.syrobex.murimcraft.domain.DomainArchetype;
import com.syrobex.murimcraft.domain.DomainManager;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.Vec3;

/**
 * Game tests for the Shaolin arts: their registry data, the area arts that leave a foe at 1 HP,
 * the Arhat Formation with brothers of the sect, and the Diamond Demon Fist against the demonic.
 */
final class ShaolinGameTests {
    private ShaolinGameTests() {}

    /**
     * Used three ways: as the sect every registered art must carry, as the sect given to the
     * caster and brothers in arhatAllies, and as the domain sect passed to spec there.
     */
    static final Identifier SHAOLIN = CoreGameTests.id("shaolin");

    static void register() {
        // Only the data test uses the shorter overload with no padding argument; it spawns
        // nothing.
        CoreGameTests.test("shaolin_gmat_data", 20, ShaolinGameTests::data);
        CoreGameTests.test("shaolin_exploding_fist_leaves_1hp", 60, 72, ShaolinGameTests::explodingFist);
        CoreGameTests.test("shaolin_domain_leaves_1hp", 60, 72, ShaolinGameTests::domainNonLethal);
        CoreGameTests.test("shaolin_arhat_formation_allies", 40, 72, ShaolinGameTests::arhatAllies);
        CoreGameTests.test("shaolin_diamond_fist_vs_demonic", 60, 72, ShaolinGameTests::diamondFist);
    }

    /**
     * Resolves the base technique of a tiered registry entry by name. A missing entry throws with
     * the name instead of failing later on a null, so a bad key points straight at the art.
     */
    private static Technique technique(ServerLevel level, String name) {
        Tiered<Technique> t = level.registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE)
                .getValue(ResourceKey.create(MurimRegistries.TECHNIQUE, CoreGameTests.id(name)));
        if (t == null) throw new IllegalStateException("missing technique " + name);
        return t.base();
    }

    private static void data(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // the Shaolin arts with the realm and archetype each must have
        record Art(String name, int realm, Technique.Archetype archetype) {}
        // The local record keeps each expected realm and archetype beside its name, so one loop
        // checks every art the same way.
        java.util.List<Art> arts = java.util.List.of(
                new Art("shaolin_chain_link_fist",  1, Technique.Archetype.STRIKE),
                new Art("shaolin_crane_fist",       2, Technique.Archetype.STRIKE),
                new Art("shaolin_snake_fist",       2, Technique.Archetype.STRIKE),
                new Art("shaolin_leopard_fist",     3, Technique.Archetype.STRIKE),
                new Art("shaolin_tiger_fist",       3, Technique.Archetype.STRIKE),
                new Art("shaolin_dragon_fist",      4, Technique.Archetype.STRIKE),
                new Art("shaolin_mountain_breaking_step", 3, Technique.Archetype.DASH),
                new Art("shaolin_exploding_fist",   4, Technique.Archetype.BURST),
                new Art("shaolin_unwavering_mind",  4, Technique.Archetype.BUFF),
                new Art("shaolin_diamond_demon_fist", 5, Technique.Archetype.STRIKE),
                new Art("shaolin_arhat_formation",  6, Technique.Archetype.DOMAIN),
                new Art("shaolin_lion_roar_rebuke", 7, Technique.Archetype.FAN),
                new Art("shaolin_true_buddha_palm", 7, Technique.Archetype.DOMAIN));
        for (Art a : arts) {
            Technique t = technique(level, a.name());
            helper.assertTrue(t.sect().equals(SHAOLIN), a.name() + " is Shaolin");
            helper.assertTrue(t.requirement().realm() == a.realm(), a.name() + " needs realm " + a.realm());
            helper.assertTrue(t.archetype() == a.archetype(), a.name() + " runs on " + a.archetype());
            // Only DOMAIN and BURST arts count as area arts. With 0 as the default, an area art
            // with no nonlethal parameter fails, while other archetypes skip the check.
            boolean area = t.archetype() == Technique.Archetype.DOMAIN
                    || t.archetype() == Technique.Archetype.BURST;
            helper.assertTrue(!area || t.param("nonlethal", 0.0f) > 0.0f,
                    a.name() + ": an area art is non-lethal");
        }
        // the chain and the roots it rests on
        helper.assertTrue(technique(level, "shaolin_dragon_fist").requirement().learned().size() == 4,
                "the Dragon Fist closes the five");
        helper.assertTrue(technique(level, "shaolin_true_buddha_palm").requirement().learned()
                .contains(CoreGameTests.id("shaolin_buddha_palm")), "True Buddha's Palm needs Buddha's Palm");
        helper.assertTrue(technique(level, "shaolin_lion_roar_rebuke").requirement().learned()
                .contains(CoreGameTests.id("shaolin_lions_roar")), "the Rebuke needs the Lion's Roar");

        // the formation's radius: 8 at realm 6, 16 at realm 8
        Technique formation = technique(level, "shaolin_arhat_formation");
        // Exact float equality holds only if radius yields these values without rounding, e.g. 8
        // at realm 6 and 16 at realm 8.
        helper.assertTrue(DomainArchetype.radius(formation, 6) == 8.0f
                && DomainArchetype.radius(formation, 8) == 16.0f, "formation ring 8 → 16");

        // the domains behind the true palm and the formation
        Registry<Domain> domains = level.registryAccess().lookupOrThrow(MurimRegistries.DOMAIN);
        Domain pin = domains.getValue(CoreGameTests.id("shaolin_true_buddha"));
        // The null check comes first, so a missing domain fails the assertion through
        // short-circuiting and does not throw on snare().
        helper.assertTrue(pin != null && pin.snare() == 3 && pin.element() == ElementTable.Element.EARTH,
                "the falling palms pin (Slowness IV)");
        Domain ring = domains.getValue(CoreGameTests.id("shaolin_arhat_formation"));
        // An empty rule list passes; any rule at all fails it.
        helper.assertTrue(ring != null && ring.rules().isEmpty(), "the formation converts no ground");
        helper.succeed();
    }

    /** The Exploding Fist leaves a foe at 1 HP. */
    private static void explodingFist(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Identifier fist = CoreGameTests.id("shaolin_exploding_fist");
        ServerPlayer p = CombatGameTests.caster(helper, 8, fist);
        Zombie z = CombatGameTests.zombie(helper, 0, 2);
        // Three HP leaves the blast room to overkill. The test passes only if the zombie is alive
        // at 1 HP within 1e-3 and was hit.
        z.setHealth(3);
        helper.assertTrue(TechniqueCaster.cast(level, p, fist) == TechniqueCaster.Result.OK, "cast");
        helper.runAfterDelay(20, () -> {
            helper.assertTrue(CombatGameTests.cut(z), "the blast landed");
            helper.assertTrue(z.isAlive() && Math.abs(z.getHealth() - 1.0f) < 1e-3f,
                    "left at 1 HP: " + z.getHealth());
            CombatGameTests.done(helper, p);
        });
    }

    /** A non-lethal domain cuts a foe down to 1 HP but no further. */
    private static void domainNonLethal(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = CombatGameTests.caster(helper, 8, CoreGameTests.id("shaolin_true_buddha_palm"));
        Zombie z = CombatGameTests.zombie(helper, 0, 3);
        // Unlike the fist test, this accepts any health at or under 1 (plus tolerance) as long as
        // the zombie lives.
        z.setHealth(4);

        // The domain is owned by the caster's UUID with no sect and radius 8. The open must report
        // OPENED, and the domain is ended explicitly in the check so it does not outlast the test.
        helper.assertTrue(DomainManager.get(level).open(level, spec(helper, p.getUUID(), Optional.empty(), 8),
                new ActiveDomain.Combat(500.0f, 5, 1.0f, 1.0f, 0.0f, true, 0.0f, 0))
                == DomainManager.Result.OPENED, "opens");
        helper.runAfterDelay(40, () -> {
            helper.assertTrue(CombatGameTests.cut(z), "the domain cut it");
            helper.assertTrue(z.isAlive() && z.getHealth() <= 1.0f + 1e-3f,
                    "left at 1 HP: " + z.getHealth());
            DomainManager.get(level).end(level, p.getUUID());
            CombatGameTests.done(helper, p);
        });
    }

    /** The formation opened by a Shaolin with two brothers of the sect inside: the foe
     *  loses health in whole pulses of 6. */
    private static void arhatAllies(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer p = CombatGameTests.caster(helper, 8, CoreGameTests.id("shaolin_arhat_formation"));
        MurimAttachments.update(p, c -> c.withSect(Optional.of(SHAOLIN)));
        // two brothers of the order, inside the ring
        ServerPlayer[] brothers = new ServerPlayer[2];
        for (int k = 0; k < 2; k++) {
            ServerPlayer brother = helper.makeMockServerPlayerInLevel();
            brothers[k] = brother;
            // Places the brothers at x -1.5 and -0.5, z 0.5, relative to the structure. Against
            // the spec centre (1.5, 1, 1.5), the first one sits √(3²+1²) ≈ 3.16 blocks away, well
            // inside the radius-8 ring.
            brother.snapTo(helper.absoluteVec(new Vec3(-1.5 + k, 1.0, 0.5)), 0.0F, 0.0F);
            brother.setNoGravity(true);
            MurimAttachments.update(brother, c -> c.withSect(Optional.of(SHAOLIN)));
        }
        // the foe without armour, so the lost health counts whole pulses
        Zombie z = CombatGameTests.zombie(helper, 0, 3);
        z.setHealth(20.0f);
        // With armour at zero, each pulse removes its full amount, so the lost health is a clean
        // multiple.
        z.getAttribute(Attributes.ARMOR).setBaseValue(0.0);

        helper.assertTrue(DomainManager.get(level).open(level, spec(helper, p.getUUID(), Optional.of(SHAOLIN), 8),
                new ActiveDomain.Combat(2.0f, 5, 1.0f, 1.0f, 0.0f, true, 1.0f, 17))
                == DomainManager.Result.OPENED, "opens");
        helper.runAfterDelay(8, () -> {
            // at least one pulse, and a whole number of 6-HP pulses
            float lost = 20.0f - z.getHealth();
            // For example, one pulse loses 6, giving 1.0; two lose 12, giving 2.0. Losing 9 gives
            // 1.5 and fails.
            float pulses = lost / 6.0f;
            // 5.4 is 10% under one pulse, so at least one pulse must have landed. The 0.1-pulse
            // tolerance allows 0.6 HP of drift from a whole count.
            helper.assertTrue(lost >= 5.4f && Math.abs(pulses - Math.round(pulses)) < 0.1f,
                    "6 a pulse, lost " + lost);
            DomainManager.get(level).end(level, p.getUUID());
            // The brothers are passed along with the caster so all three players go through the
            // same finish.
            CombatGameTests.done(helper, p, brothers[0], brothers[1]);
        });
    }

    /** The Diamond Demon Fist hits a demonic cultist at least 1.4 times as hard as a plain foe. */
    private static void diamondFist(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Identifier fist = CoreGameTests.id("shaolin_diamond_demon_fist");
        ServerPlayer p = CombatGameTests.caster(helper, 8, fist);
        Zombie plain = CombatGameTests.zombie(helper, -0.6, 4);
        Zombie cultist = CombatGameTests.zombie(helper, 0.6, 4);
        // a thousand HP so neither dies and the damage taken can be compared
        for (Zombie z : List.of(plain, cultist)) {
            // Maximum health is raised before setHealth because LivingEntity.setHealth clamps to
            // the current maximum; in the other order both would sit at the default cap.
            z.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(1000.0);
            z.setHealth(1000.0f);
        }
        // Only the cultist gets a sect, so the next assertion confirms that this sect alone makes
        // Demonic.is true before the damage comparison relies on it.
        MurimAttachments.update(cultist, c -> c.withSect(Optional.of(CoreGameTests.id("heavenly_demon"))));
        helper.assertTrue(Demonic.is(cultist) && !Demonic.is(plain), "only the cultist is demonic");
        helper.assertTrue(TechniqueCaster.cast(level, p, fist) == TechniqueCaster.Result.OK, "cast");
        helper.runAfterDelay(30, () -> {
            float a = 1000.0f - plain.getHealth();
            float b = 1000.0f - cultist.getHealth();
            // a > 0 stops two untouched zombies from passing as 0 ≥ 0. For example, if the plain
            // zombie loses 10, the cultist must lose at least 14.
            helper.assertTrue(a > 0 && b >= 1.4f * a, "demonic " + b + " vs plain " + a);
            CombatGameTests.done(helper, p);
        });
    }

    /**
     * Every call gets a fresh random domain UUID and is centred at structure-relative (1.5, 1,
     * 1.5). It starts at the current game time and runs until Long.MAX_VALUE, so it never expires
     * during a test and must be ended by its owner.
     */
    private static ActiveDomain.Spec spec(GameTestHelper helper, UUID owner, Optional<Identifier> sect, float radius) {
        long now = helper.getLevel().getGameTime();
        return new ActiveDomain.Spec(UUID.randomUUID(), CoreGameTests.id("earth"),
                CoreGameTests.id("shaolin_arhat_formation"), owner, sect, ElementTable.Element.EARTH,
                helper.absoluteVec(new Vec3(1.5, 1, 1.5)), radius, 1.0f, now, Long.MAX_VALUE, 1, 1.0f, Vec3.ZERO);
    }
}
