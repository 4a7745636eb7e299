package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.faction.AllianceSignal;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;

/**
 * Alliance signalling: a lone Alliance fighter calls help with a flare, an ally of another
 * Alliance sect answers, and the pair fight stronger together than apart.
 */
final class AllianceGameTests {

    private AllianceGameTests() {}

    static void register() {
        CoreGameTests.test("alliance_flare_and_cohesion", 100, 32, AllianceGameTests::flare);
    }

    private static SectVillager warrior(GameTestHelper h, String sect, BlockPos at) {
        SectVillager v = MurimVillages.WARRIOR.get().create(h.getLevel(), EntitySpawnReason.EVENT);
        BlockPos p = h.absolutePos(at);
        v.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0, 0);
        v.setSect(Identifier.fromNamespaceAndPath("murimcraft", sect));
        // With AI off, the warriors neither move nor pick targets, so every flare and claim here
        // comes from explicit calls.
        v.setNoAi(true); // the test drives the signal by hand
        h.getLevel().addFreshEntity(v);
        return v;
    }

    private static void flare(GameTestHelper h) {
        var level = h.getLevel();

        // A lone Alliance fighter against a zombie: weak, and on the queue.
        SectVillager lone = warrior(h, "mount_hua", new BlockPos(1, 2, 1));
        // Base damage is read before any tick so later checks compare against the unmodified
        // value.
        double base = lone.getAttributeBaseValue(Attributes.ATTACK_DAMAGE);
        Zombie enemy = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        BlockPos e = h.absolutePos(new BlockPos(3, 2, 1));
        enemy.snapTo(e.getX() + 0.5, e.getY(), e.getZ() + 0.5, 0, 0);
        enemy.setNoAi(true);
        level.addFreshEntity(enemy);
        lone.setTarget(enemy);

        h.assertTrue(AllianceSignal.alliance(lone), "Mount Hua is an Alliance sect");
        // A single tick with a target and no nearby ally both weakens the fighter to 85 % and
        // queues one flare.
        AllianceSignal.tick(level, lone);
        h.assertTrue(Math.abs(lone.getAttributeValue(Attributes.ATTACK_DAMAGE) - base * 0.85) < 1e-6,
                "weak alone");
        // Only flares from this fighter are counted, so other queue entries in the level do not
        // affect the check.
        var flares = AllianceSignal.queue(level).flares().stream()
                .filter(f -> f.firer().equals(lone.getUUID())).toList();
        h.assertTrue(flares.size() == 1, "a lone fighter fires one flare");
        h.assertTrue(enemy.getUUID().equals(flares.getFirst().enemy()),
                "the flare calls help against its enemy");

        // The cooldown holds back a second flare.
        AllianceSignal.tick(level, lone);
        h.assertTrue(AllianceSignal.queue(level).flares().stream()
                        .filter(f -> f.firer().equals(lone.getUUID())).count() == 1,
                "cooldown: no second flare");

        // An ally of a *different* Alliance sect answers the flare.
        SectVillager ally = warrior(h, "wudang", new BlockPos(1, 2, 4));
        // The ally claims from its own position within a 128-block reach at the current time, and
        // must receive the lone fighter's flare.
        var claimed = AllianceSignal.queue(level).claim(ally.getUUID(), ally.getX(), ally.getY(),
                ally.getZ(), 128, level.getGameTime());
        h.assertTrue(claimed.isPresent() && claimed.get().firer().equals(lone.getUUID()),
                "an ally of another Alliance sect answers");
        // The claim is released so the ally does not stay bound to the flare for the rest of the
        // test.
        AllianceSignal.queue(level).release(ally.getUUID());

        // Two fighting together is stronger than one alone.
        AllianceSignal.tick(level, lone);
        h.assertTrue(Math.abs(lone.getAttributeValue(Attributes.ATTACK_DAMAGE) - base * 1.06) < 1e-6,
                "stronger together");

        // The Cult is not an Alliance sect.
        SectVillager cultist = warrior(h, "heavenly_demon", new BlockPos(4, 2, 4));
        h.assertTrue(!AllianceSignal.alliance(cultist), "the Cult is not the Alliance");
        h.succeed();
    }
}
