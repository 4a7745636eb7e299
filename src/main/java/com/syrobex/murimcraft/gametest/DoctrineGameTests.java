/*
 * Tests for CultDoctrine on Divine Cult warriors. cultist and zombie place AI-less entities at
 * block centres, so target changes come only from CultDoctrine calls. The test checks in sequence
 * that a tick retargets the follower to the weakest enemy and that the leader's death breaks the
 * weaker follower. It then checks that a broken follower drops targets and slows, and that the
 * break has ended 200 ticks later.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.faction.CultDoctrine;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.MobRealm;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;

final class DoctrineGameTests {

    private DoctrineGameTests() {
    }

    static void register() {
        CoreGameTests.test("doctrine_merciless_and_discipline", 100, 32, DoctrineGameTests::doctrine);
    }

    /**
     * The warrior gets the Divine Cult sect and a MobRealm at the given realm, and is added to the
     * level only after being positioned and cultivated.
     */
    private static SectVillager cultist(GameTestHelper h, BlockPos at, int realm) {
        SectVillager v = MurimVillages.WARRIOR.get()
                .create(h.getLevel(), EntitySpawnReason.EVENT);
        BlockPos p = h.absolutePos(at);
        v.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0, 0);
        v.setSect(DivineCult.SECT);
        v.setNoAi(true);
        MobCultivation.apply(v, new MobRealm(realm, false));
        h.getLevel().addFreshEntity(v);
        return v;
    }

    /**
     * No AI is set, and health is set directly, so the two zombies differ only in health when the
     * doctrine compares them.
     */
    private static Zombie zombie(GameTestHelper h, BlockPos at, float health) {
        Zombie z = EntityType.ZOMBIE.create(h.getLevel(), EntitySpawnReason.COMMAND);
        BlockPos p = h.absolutePos(at);
        z.snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0, 0);
        z.setNoAi(true);
        z.setHealth(health);
        h.getLevel().addFreshEntity(z);
        return z;
    }

    private static void doctrine(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        SectVillager leader = cultist(h, new BlockPos(1, 2, 1), 5);
        SectVillager follower = cultist(h, new BlockPos(3, 2, 1), 3);
        Zombie healthy = zombie(h, new BlockPos(1, 2, 4), 20.0F);
        Zombie wounded = zombie(h, new BlockPos(3, 2, 4), 3.0F);

        // Merciless: a cultist with two targets finishes the weaker one first.
        follower.setTarget(healthy);
        // The follower starts on the 20-health zombie, and one tick must switch it to the 3-health
        // one.
        CultDoctrine.tick(level, follower);
        h.assertTrue(follower.getTarget() == wounded, "merciless: the wounded enemy is finished first");

        // The discipline: a stronger leader who dies breaks the weaker cultist.
        double speed = follower.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // The follower is realm 3 and the leader realm 5. fallen must return 0 for the weaker one
        // and at least 1 for the leader, whose only weaker fellow is the follower.
        h.assertTrue(CultDoctrine.fallen(level, follower) == 0,
                "a weaker cultist's death breaks nobody");
        h.assertTrue(CultDoctrine.fallen(level, leader) >= 1,
                "the leader's death breaks the weaker cultist");
        h.assertTrue(CultDoctrine.broken(follower, level.getGameTime()), "discipline broken");
        h.assertTrue(follower.getTarget() == null, "a broken cultist drops its target");
        h.assertTrue(follower.getAttributeValue(Attributes.MOVEMENT_SPEED) < speed, "and moves slower");
        // A target is set again while broken, and one tick must clear it.
        follower.setTarget(wounded);
        CultDoctrine.tick(level, follower);
        h.assertTrue(follower.getTarget() == null, "no fighting while broken");
        // Checked against a game time 200 ticks ahead, by which the break must no longer hold.
        h.assertTrue(!CultDoctrine.broken(follower, level.getGameTime() + 200), "discipline returns");
        h.succeed();
    }
}
