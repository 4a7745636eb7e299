package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.combat.TechniqueCaster;
import com.syrobex.murimcraft.cultivation.MurimAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Game tests for the Demonic Severing Wave: recasting gated by qi alone, with no cooldown,
 * and kills along the look at level, upward and downward pitch.
 */
final class SeveringGameTests {
    /**
     * Holds only static test setup; never instantiated.
     */
    private SeveringGameTests() {}

    static final Identifier SEVERING = CoreGameTests.id("demonic_severing_wave");

    // distances along the look at which a zombie stands, with a plank two blocks nearer
    static final double[] DISTANCES = {16.0, 32.0, 62.5};
    /**
     * Each round's checks land well before the next round spawns: ten rounds of 20 ticks put the
     * last check at 1 + 9*20 + 17 = 198, so the finish at 206 follows it.
     */
    static final int ROUNDS = 10;
    static final int ROUND_TICKS = 20;
    /**
     * Passed as padding to each test; the far zombie at 62.5 blocks along the look lies well
     * beyond the structure itself.
     */
    static final int PADDING = 72;

    static void register() {
        CoreGameTests.test("severing_qi_only_recast", 60, PADDING, SeveringGameTests::recast);
        // level, up 45 and down 45 must all carve the same
        CoreGameTests.test("severing_kills_level", 240, PADDING, h -> kills(h, 0.0F));
        CoreGameTests.test("severing_kills_up45", 240, PADDING, h -> kills(h, -45.0F));
        CoreGameTests.test("severing_kills_down45", 240, PADDING, h -> kills(h, 45.0F));
    }

    /**
     * Places a gravity-free mock player at yaw 0 and the given pitch, at realm 6 with 60 qi and
     * the wave learned.
     */
    static ServerPlayer caster(GameTestHelper helper, double y, float pitch) {
        ServerPlayer p = helper.makeMockServerPlayerInLevel();
        // Positions are relative to the test structure; yaw 0 makes the look point along +z.
        p.snapTo(helper.absoluteVec(new Vec3(1.5, y, 1.5)), 0.0F, pitch);
        p.setYHeadRot(0.0F);
        p.setNoGravity(true);
        MurimAttachments.update(p, c -> c.withRealm(6).withInnerQi(60.0F).withQi(60.0F).learn(SEVERING));
        return p;
    }

    /** No cooldown; the qi alone gates the recast. */
    private static void recast(GameTestHelper helper) {
        ServerPlayer p = caster(helper, 1.0, 0.0F);

        // Recast at full qi (60) so the first cast draws the plain cost.
        helper.assertTrue(TechniqueCaster.cast(helper.getLevel(), p, SEVERING) == TechniqueCaster.Result.OK,
                "first cast");
        // 60 years, full: one cast draws 12.5
        helper.assertTrue(Math.abs(MurimAttachments.get(p).qi() - 47.5F) < 1E-3,
                "12.5 of 60 years: " + MurimAttachments.get(p).qi());

        // sixteen ticks on: no cooldown, a recast at once
        helper.runAfterDelay(16L, () -> {
            helper.assertTrue(
                    TechniqueCaster.cast(helper.getLevel(), p, SEVERING) == TechniqueCaster.Result.OK,
                    "recast at once: no cooldown");
            // Second cast draws the same 12.5 again: 47.5 - 12.5 = 35.
            helper.assertTrue(Math.abs(MurimAttachments.get(p).qi() - 35.0F) < 1E-3,
                    "qi spent again: " + MurimAttachments.get(p).qi());
        });

        // qi just under the cost is refused, just over it casts
        helper.runAfterDelay(32L, () -> {
            // Worked cost: 50 * 0.25 * 1.00 = 12.5, matching the draw checked above.
            float cost = 50.0F * 0.25F * 1.00F;
            // 12.45 qi, a hair under the cost, must be refused with NO_QI rather than cast.
            MurimAttachments.update(p, c -> c.withQi(cost - 0.05F));
            helper.assertTrue(
                    TechniqueCaster.cast(helper.getLevel(), p, SEVERING) == TechniqueCaster.Result.NO_QI,
                    "just under the cost: refused");
            // 12.51 qi, just over the cost, must cast.
            MurimAttachments.update(p, c -> c.withQi(cost + 0.01F));
            helper.assertTrue(
                    TechniqueCaster.cast(helper.getLevel(), p, SEVERING) == TechniqueCaster.Result.OK,
                    "exactly enough qi casts");
            CombatGameTests.done(helper, p);
        });
    }

    // ten rounds, each a fresh row of zombies and planks along the look at the given pitch
    private static void kills(GameTestHelper helper, float pitch) {
        // keep the chunks along the look loaded so the far targets exist
        forceWide(helper);
        // looking down, start high so the row stays above the ground
        double y = pitch > 0 ? 50.0 : 1.0;
        ServerPlayer p = caster(helper, y, pitch);
        // The look starts at the eye, so targets are laid from eye height, not the feet.
        Vec3 eye = new Vec3(1.5, y + p.getEyeHeight(), 1.5);
        // unit look vector for yaw 0 at this pitch
        double r = Math.toRadians(pitch);
        // Yaw 0 faces +z; a positive pitch looks down, hence the negated sine. At 45 degrees both
        // components are about 0.707.
        Vec3 dir = new Vec3(0.0, -Math.sin(r), Math.cos(r));

        for (int round = 0; round < ROUNDS; round++) {
            // Copied into an effectively final local so the scheduled lambdas can read it.
            int n = round;
            // A fresh list per round, captured by that round's spawn and check tasks only.
            List<Zombie> zombies = new ArrayList<>();
            List<BlockPos> planks = new ArrayList<>();
            // Rounds start at tick 1 and every 20 ticks after: 1, 21, ... 181.
            helper.runAfterDelay(1 + n * ROUND_TICKS, () -> {
                for (double d : DISTANCES) {
                    Vec3 c = eye.add(dir.scale(d));
                    // centre the zombie's box on the line of the look
                    Zombie z = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, c.subtract(0.0, 0.975, 0.0));
                    z.setNoGravity(true);
                    // no burning in daylight: only the cut may kill it
                    z.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 1200, 0, false, false));
                    zombies.add(z);
                    // The plank sits two blocks nearer than its zombie on the same line, so the
                    // cut must pass through a block before reaching the foe.
                    BlockPos plank = BlockPos.containing(eye.add(dir.scale(d - 2.0)));
                    helper.setBlock(plank, Blocks.OAK_PLANKS);
                    planks.add(plank);
                }
                // refill the qi for this round's cast
                MurimAttachments.update(p, c -> c.withQi(60.0F));
                helper.assertTrue(
                        TechniqueCaster.cast(helper.getLevel(), p, SEVERING) == TechniqueCaster.Result.OK,
                        "round " + n + ": cast");
            });
            // check 17 ticks after the cast
            helper.runAfterDelay(1 + n * ROUND_TICKS + 17, () -> {
                for (int i = 0; i < zombies.size(); i++) {
                    Zombie z = zombies.get(i);
                    // Death alone is not enough; the zombie must also bear the cut's mark, so any
                    // other death fails the round.
                    helper.assertTrue(!z.isAlive() && CombatGameTests.cut(z),
                            "round " + n + ", pitch " + pitch + ": zombie at " + DISTANCES[i]
                                    + " killed by the cut (hp " + z.getHealth() + ")");
                    helper.assertTrue(helper.getBlockState(planks.get(i)).isAir(),
                            "round " + n + ", pitch " + pitch + ": plank at " + (DISTANCES[i] - 2.0) + " cut");
                }
                // Clears the dead so the next round's row starts from an empty line.
                zombies.forEach(z -> z.discard());
            });
        }
        // finish after the last round's check
        helper.runAfterDelay(206L, () -> CombatGameTests.done(helper, p));
    }

    // force a block of chunks around the structure, reaching further along +z where the look points
    static void forceWide(GameTestHelper helper) {
        // Chunk coordinates are block coordinates shifted right by 4 (16 blocks per chunk); dz up
        // to 5 reaches about 80 blocks along +z, covering the 62.5-block target.
        BlockPos o = helper.absolutePos(BlockPos.ZERO);
        for (int dx = -2; dx <= 2; dx++) for (int dz = -1; dz <= 5; dz++)
            helper.getLevel().setChunkForced((o.getX() >> 4) + dx, (o.getZ() >> 4) + dz, true);
    }
}
