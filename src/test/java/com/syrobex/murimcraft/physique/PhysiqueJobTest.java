/*
 * Checks the birth roll on live harness players. A roll of 0 falls inside the NINE_YIN share and
 * gives that body. A roll of 999 falls outside every share and leaves the player with none.
 */
package com.syrobex.murimcraft.physique;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrobex.murimcraft.StartHarness;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class PhysiqueJobTest {
    @Test
    void theBirthRollGivesABodyOnlyWhenItFallsInsideABirthShare() {
        ServerPlayer lucky = StartHarness.player("ph_birth1");
        ServerPlayer plain = StartHarness.player("ph_birth2");
        StartHarness.seen(() -> {
            Physiques.consider(lucky, 0);
            Physiques.consider(plain, 999);
        });
        assertEquals(Optional.of(Physiques.NINE_YIN), Physiques.current(lucky));
        assertEquals(Optional.empty(), Physiques.current(plain));
    }
}
