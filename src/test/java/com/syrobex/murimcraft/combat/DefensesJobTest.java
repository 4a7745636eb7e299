package com.syrobex.murimcraft.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.StartHarness;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.pig.Pig;

class DefensesJobTest {
    @Test
    void aRollingDefenderEvadesABlowUntilTheRollEnds() {
        ServerPlayer p = StartHarness.player("hd_df1");
        ServerLevel level = p.level();
        // Away from the spawn, where players that other tests leave there (a deity) change a blow.
        p.teleportTo(level, 9001.5, 64, 9441.5, 0f, 0f);
        Pig pig = EntityType.PIG.create(level, EntitySpawnReason.COMMAND);
        pig.setPos(p.getX() + 1, p.getY(), p.getZ());
        level.addFreshEntity(pig);
        // The evade starts on this tick and lasts five ticks, so the blow is refused and health
        // stays whole.
        CombatState.of(pig).evade(level.getGameTime(), 5);
        float full = pig.getHealth();
        assertFalse(pig.hurtServer(level, p.damageSources().playerAttack(p), 3f));
        assertEquals(full, pig.getHealth());
        // The roll's end is exclusive: a roll begun five ticks ago for five ticks no longer covers this tick.
        Pig late = EntityType.PIG.create(level, EntitySpawnReason.COMMAND);
        late.setPos(p.getX() - 1, p.getY(), p.getZ());
        level.addFreshEntity(late);
        CombatState.of(late).evade(level.getGameTime() - 5, 5);
        assertTrue(late.hurtServer(level, p.damageSources().playerAttack(p), 3f));
        // Outside the roll, exactly the 3 damage dealt is lost.
        assertEquals(late.getMaxHealth() - 3f, late.getHealth(), 1e-4);
    }
}
