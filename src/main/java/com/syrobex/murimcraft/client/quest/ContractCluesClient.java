/*
 * Draws particle marks at clue sites while qi vision is on, running only on every third game tick.
 * tick walks the player's active quests and keeps each stage whose goal is FIND and whose goal
 * place is flagged as a clue, within 32 blocks horizontally, in a loaded chunk. For each one it
 * finds the ground height and the lair position. draw then turns the clue kind into a pattern of
 * dust particles and adds a wisp above it. Nothing is kept between ticks.
 */
package com.syrobex.murimcraft.client.quest;

import com.syrobex.murimcraft.client.skeleton.QiVision;
import com.syrobex.murimcraft.realm.quest.QuestGoal;
import com.syrobex.murimcraft.realm.quest.QuestLog;
import com.syrobex.murimcraft.realm.quest.QuestPlace;
import com.syrobex.murimcraft.realm.quest.QuestTemplate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * While qi vision is active, marks the clue site of every active FIND stage with particles.
 *
 * <p>Each kind of clue ({@link QuestPlace#clue()} buildings named {@code clue.<kind>}) is drawn
 * differently: tracks, blood, robe scraps, or bones; all of them get a rising wisp on top.
 * This is purely client-side decoration.
 */
@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class ContractCluesClient {

    /** Horizontal range within which clues are drawn. */
    static final double SIGHT = 32.0;

    private static final int PRINT = 0x3A2A1C;
    private static final int BLOOD = 0x7A0E0E;
    private static final int ROBE = 0xD8D2C4;
    private static final int BONE = 0xEDE6D0;
    private static final int WISP = 0x9FE8FF;

    private ContractCluesClient() {
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Skips all work without a player, a level or qi vision; these checks must come first
        // because mc.player is read below.
        if (mc.player == null || level == null || !QiVision.visible()) {
            return;
        }
        long gt = level.getGameTime();
        // Emits only on game ticks divisible by 3, so each clue gets a burst about every third
        // tick; a smaller modulus makes the marks denser.
        if (gt % 3 != 0) {
            return;
        }
        // The minimal particle setting cuts blood, robe and the default pattern to two particles
        // per burst; tracks and the wisp are not reduced.
        boolean minimal = mc.options.particles().get() == ParticleStatus.MINIMAL;
        for (var q : QuestLog.get(mc.player).active()) {
            QuestTemplate t = QuestTemplate.of(level.registryAccess(), q.state().template(), q.type());
            var stage = t.stage(q.stage());
            if (stage.goal() != QuestGoal.FIND) {
                continue;
            }
            QuestPlace clue = q.goal(t);
            if (!clue.clue()) {
                continue;
            }
            BlockPos at = clue.pos();
            double dx = at.getX() + 0.5 - mc.player.getX();
            double dz = at.getZ() + 0.5 - mc.player.getZ();
            // Compares squared distances to avoid a square root: with SIGHT 32 the limit is 1024,
            // so a clue 30 east and 10 south (900 + 100 = 1000) is drawn, but one 30 east and 12
            // south (1044) is not. The loaded-chunk check runs before the heightmap lookup below.
            if (dx * dx + dz * dz > SIGHT * SIGHT || !level.hasChunkAt(at)) {
                continue;
            }
            // Uses the current surface height of the clue's column, ignoring leaves, instead of
            // the stored y, so marks sit on the ground.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    at.getX(), at.getZ());
            // The stage's own place is the lair that the tracks point towards.
            BlockPos lair = q.place(stage.at()).pos();
            // Strips the five-character "clue." prefix to get the kind, so the building id is
            // expected to start with it.
            draw(level, clue.building().substring("clue.".length()),
                    at.getX() + 0.5, y + 0.05, at.getZ() + 0.5, lair, minimal);
        }
    }

    private static void draw(ClientLevel level, String kind, double x, double y, double z,
                             BlockPos lair, boolean minimal) {
        RandomSource r = level.getRandom();
        // Unit direction from the clue towards the lair; the tracks lead that way
        double lx = lair.getX() + 0.5 - x;
        double lz = lair.getZ() + 0.5 - z;
        // The 0.001 floor keeps the division defined when the lair shares the clue's column; the
        // direction is then zero and every track print lands on the clue.
        double len = Math.max(0.001, Math.hypot(lx, lz));
        double fx = lx / len;
        double fz = lz / len;
        switch (kind) {
            case "tracks" -> {
                for (int i = 0; i < 5; i++) {
                    double side = (i % 2 == 0) ? 0.22 : -0.22;
                    // Each print steps 0.7 blocks further along the lair direction and sits ±0.22
                    // to the side along the perpendicular (-fz, fx), alternating like footprints.
                    // For a lair due east (fx 1, fz 0) the prints land at x, x+0.7 … x+2.8, with z
                    // alternating z+0.22 and z-0.22.
                    double px = x + fx * i * 0.7 - fz * side;
                    double pz = z + fz * i * 0.7 + fx * side;
                    level.addParticle(new DustParticleOptions(PRINT, 1.1F), px, y, pz, 0, 0, 0);
                }
            }
            case "blood" -> {
                // Splatters are scattered within ±0.8 blocks of the centre, each with a random
                // size from 0.9 to 1.5.
                for (int i = 0; i < (minimal ? 2 : 5); i++) {
                    level.addParticle(new DustParticleOptions(BLOOD, 0.9F + r.nextFloat() * 0.6F),
                            x + (r.nextDouble() - 0.5) * 1.6,
                            y,
                            z + (r.nextDouble() - 0.5) * 1.6, 0, 0, 0);
                }
            }
            case "robe" -> {
                // Scraps of cloth just above the ground
                for (int i = 0; i < (minimal ? 2 : 4); i++) {
                    level.addParticle(new DustParticleOptions(ROBE, 1.3F),
                            x + (r.nextDouble() - 0.5) * 0.8,
                            y + 0.1 + r.nextDouble() * 0.5,
                            z + (r.nextDouble() - 0.5) * 0.8, 0, 0, 0);
                }
            }
            // Any kind not matched above, bones included, alternates bone and blood dust within
            // ±0.6 blocks.
            default -> {
                for (int i = 0; i < (minimal ? 2 : 4); i++) {
                    level.addParticle(new DustParticleOptions(i % 2 == 0 ? BONE : BLOOD, 1.2F),
                            x + (r.nextDouble() - 0.5) * 1.2,
                            y + 0.05,
                            z + (r.nextDouble() - 0.5) * 1.2, 0, 0, 0);
                }
            }
        }
        // A rising wisp above every kind of clue
        level.addParticle(new DustParticleOptions(WISP, 1.4F),
                x, y + 0.3 + r.nextDouble() * 2.2, z, 0, 0, 0);
        // On about one call in four, a glowing mote also rises with an upward speed of 0.05.
        if (r.nextInt(4) == 0) {
            level.addParticle(ParticleTypes.END_ROD, x, y + 0.2, z, 0, 0.05, 0);
        }
    }
}
