/*
 * Spawns mobs beside a test player, gives each a realm-1 cultivation, and kills it with a
 * 1000-damage player attack. It then counts the drops found within a block of where the mob stood.
 * An elite wolf must drop two beast materials and an elite zombie none. An elite zombie must drop
 * one tael and a plain one none.
 */
package com.syrobex.murimcraft.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrobex.murimcraft.StartHarness;
import com.syrobex.murimcraft.item.MurimItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class MobDropsJobTest {
    /**
     * Returns how many taels a realm-1 zombie's death adds near it. Taels already there are
     * counted first and subtracted, so earlier drops are left out.
     */
    private static int taels(ServerPlayer p, boolean elite) {
        Zombie z = EntityType.ZOMBIE.create(p.level(), EntitySpawnReason.COMMAND);
        // The zombie stands three blocks east of the player.
        z.setPos(p.getX() + 3, p.getY(), p.getZ());
        p.level().addFreshEntity(z);
        MobCultivation.apply(z, new MobRealm(1, elite));
        AABB around = new AABB(z.blockPosition()).inflate(1);
        int before = p.level().getEntitiesOfClass(ItemEntity.class, around, e -> e.getItem().is(MurimItems.TAEL.get())).size();
        // One 1000-damage player attack kills the mob in a single hit, so it dies to a player.
        StartHarness.seen(() -> z.hurtServer(p.level(), p.damageSources().playerAttack(p), 1000f));
        return p.level().getEntitiesOfClass(ItemEntity.class, around, e -> e.getItem().is(MurimItems.TAEL.get())).size() - before;
    }

    @Test
    void anEliteBeastSlainByAPlayerRollsTheBeastMaterialsTwiceAndAZombieNone() {
        ServerPlayer p = StartHarness.player("wd_beast");
        assertEquals(2, materials(p, EntityType.WOLF));
        // The player moves 8 blocks along +z, so the next mob's drop box cannot overlap the first.
        p.setPos(p.getX(), p.getY(), p.getZ() + 8);
        assertEquals(0, materials(p, EntityType.ZOMBIE));
    }

    /**
     * Counts fang, hide and blood drops near a slain elite mob of the given type; unlike taels,
     * nothing found there beforehand is subtracted.
     */
    private static int materials(ServerPlayer p, EntityType<? extends Mob> type) {
        Mob m = type.create(p.level(), EntitySpawnReason.COMMAND);
        m.setPos(p.getX() + 3, p.getY(), p.getZ());
        p.level().addFreshEntity(m);
        MobCultivation.apply(m, new MobRealm(1, true));
        AABB around = new AABB(m.blockPosition()).inflate(1);
        StartHarness.seen(() -> m.hurtServer(p.level(), p.damageSources().playerAttack(p), 1000f));
        return p.level().getEntitiesOfClass(ItemEntity.class, around, e -> e.getItem().is(MurimItems.BEAST_FANG.get())
                || e.getItem().is(MurimItems.BEAST_HIDE.get()) || e.getItem().is(MurimItems.BEAST_BLOOD.get())).size();
    }

    @Test
    void anEliteSlainByAPlayerDropsTheEliteLootAndAPlainCultivatedMobDoesNot() {
        ServerPlayer p = StartHarness.player("wd_elite");
        assertEquals(1, taels(p, true));
        p.setPos(p.getX(), p.getY(), p.getZ() + 8);
        assertEquals(0, taels(p, false));
    }
}
