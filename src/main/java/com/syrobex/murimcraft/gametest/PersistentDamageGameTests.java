package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.MurimGameRules;
import com.syrobex.murimcraft.aftermath.AftermathRestore;
import com.syrobex.murimcraft.aftermath.PersistentDamage;
import com.syrobex.murimcraft.combat.TechniqueCaster;
import com.syrobex.murimcraft.cultivation.MurimAttachments;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

/**
 * Persistent block damage, tried in three phases in one world.
 *
 * <p>With the player's setting Off, or with {@code persistent_block_damage} forbidden by the server,
 * a cut plank is queued for restore and grows back. With the setting On and the server allowing it,
 * the plank stays gone and no restore is queued.
 */
final class PersistentDamageGameTests {

    /** Ninety seconds: the aftermath's restore delay. */
    static final int SECONDS = 90;

    /** Ticks between the phases. */
    static final int PHASE = 30;

    /**
     * Holds only static tests; never instantiated.
     */
    private PersistentDamageGameTests() {
    }

    static void register() {
        CoreGameTests.test("persistent_damage_toggle", 110, 72,
                PersistentDamageGameTests::toggle);
    }

    /**
     * Three phases run at ticks 0, 30 and 60 in the same world, each reusing the same plank
     * position, so every phase must finish its checks within 30 ticks: the last check in a phase
     * is at 22.
     */
    private static void toggle(GameTestHelper helper) {
        SeveringGameTests.forceWide(helper);
        ServerLevel level = helper.getLevel();
        ServerPlayer p = SeveringGameTests.caster(helper, 1.0, 0.0f);
        // The plank sits at the caster's eye height, 15 blocks along z from the caster, so the
        // severing cast passes through it.
        BlockPos plank = BlockPos.containing(new Vec3(1.5, 1.0f + p.getEyeHeight(), 15.5));
        GameRules rules = level.getGameRules();

        helper.assertFalse(PersistentDamage.setting(p), "default Off");

        // Phase 1: Off, the default.
        phase(helper, p, plank, 0, false, true, "off");

        // Phase 2: On. The cut stays and nothing is queued for restore.
        helper.runAfterDelay(PHASE, () -> {
            // set(p, true) must return true here because the server rule still allows it at this
            // point.
            helper.assertTrue(PersistentDamage.set(p, true) && PersistentDamage.isPermanent(p),
                    "On is accepted");
            phase(helper, p, plank, PHASE, true, false, "on");
        });

        // Phase 3: the server forbids it, so the On setting no longer makes cuts permanent.
        helper.runAfterDelay(2 * PHASE, () -> {
            // Turning the rule off must come before the asserts below, which expect rule(level) to
            // report 2 and isPermanent to be false even though the player's setting stays On.
            rules.set(MurimGameRules.PERSISTENT_BLOCK_DAMAGE.get(), false, level.getServer());
            helper.assertTrue(PersistentDamage.rule(level) == 2, "rule says forbidden");
            helper.assertFalse(PersistentDamage.isPermanent(p),
                    "server forbids: not permanent though the setting is On");
            helper.assertFalse(PersistentDamage.set(p, true), "turning On is refused while forbidden");
            phase(helper, p, plank, 2 * PHASE, false, true, "forbidden");
        });

        // And the world is left as it was found.
        helper.runAfterDelay(3 * PHASE + 2, () -> {
            // Runs at tick 92, after phase 3's last check at 60 + 22, so the rule goes back to
            // true only after every phase has finished.
            rules.set(MurimGameRules.PERSISTENT_BLOCK_DAMAGE.get(), true, level.getServer());
            CombatGameTests.done(helper, p);
        });
    }

    /** Cut the one plank, then: gone now, back after the restore is due - or never, if permanent. */
    private static void phase(GameTestHelper helper, ServerPlayer p, BlockPos plank, int at,
                              boolean permanent, boolean restored, String name) {
        ServerLevel level = helper.getLevel();
        // The restore queue stores absolute positions, so the lookup compares against abs rather
        // than the test-relative plank.
        BlockPos abs = helper.absolutePos(plank);
        helper.setBlock(plank, Blocks.OAK_PLANKS);
        // Refills qi before every cast so that one phase's spending cannot make a later cast fail.
        MurimAttachments.update(p, c -> c.withQi(60.0f));
        // Recorded before the cast so the restore time can be measured from it.
        long cast = level.getGameTime();
        helper.assertTrue(TechniqueCaster.cast(level, p, SeveringGameTests.SEVERING)
                == TechniqueCaster.Result.OK, name + ": cast");

        helper.runAfterDelay(17, () -> {
            helper.assertTrue(helper.getBlockState(plank).isAir(), name + ": plank cut");
            Optional<AftermathRestore.Entry> e = AftermathRestore.get(level).entries().stream()
                    .filter(x -> x.pos().equals(abs)).findFirst();
            helper.assertTrue(e.isPresent() != permanent,
                    name + ": queued for restore = " + e.isPresent());
            // 1800 ticks is SECONDS * 20; the extra 17 ticks allow for the cut landing any time
            // before this check runs.
            e.ifPresent(x -> helper.assertTrue(
                    x.restoreAt() >= cast + 1800 && x.restoreAt() <= cast + 1800 + 17,
                    name + ": restores after the aftermath's 90 s (at "
                            + (x.restoreAt() - cast) + " ticks)"));
            // Force the queued restore now instead of waiting out the 90 s.
            AftermathRestore.get(level).restoreNow(level.getGameTime(), abs.getCenter(), 1.5);
        });
        // Runs 5 ticks after restoreNow, so a queued plank is back by now and a permanent cut is
        // still air.
        helper.runAfterDelay(22, () -> helper.assertTrue(
                helper.getBlockState(plank).is(Blocks.OAK_PLANKS) == restored,
                name + ": plank " + (restored ? "grew back" : "stays gone")));
    }
}
