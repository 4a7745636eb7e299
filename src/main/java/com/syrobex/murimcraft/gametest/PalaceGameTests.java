/*
 * Registers three game tests for the palace. The peak test raises a cone mountain far from the
 * origin, lays the palace plan on it, places every structure piece, renders two PNG views and then
 * samples blocks to check walls, decks, stair and step count. PeakJob spreads that work over many
 * ticks as a phase machine whose cursor fields record where each slice stopped. The two zone tests
 * mark a palace zone at the test origin, move players across it and assert guard attitude or gate
 * warnings, clearing the zone in a finally block.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.faction.Standing;
import com.syrobex.murimcraft.hierarchy.CultMerit;
import com.syrobex.murimcraft.hierarchy.SectRanks;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.palace.PalaceGround;
import com.syrobex.murimcraft.village.palace.PalaceLayout;
import com.syrobex.murimcraft.village.palace.PalaceStructure;
import com.syrobex.murimcraft.village.palace.PalaceZone;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** Game tests for the palace: building it on a peak, and how its zone treats players inside and at the gate. */
final class PalaceGameTests {
    private PalaceGameTests() {}

    /**
     * The peak build goes through testOwnBatch while the two zone tests go through test; the
     * lambdas are the test bodies.
     */
    static void register() {
        CoreGameTests.testOwnBatch("palace_peak_build", 8000, PalaceGameTests::peak);
        // inside the walls a player without rank is hostile to the guards; crossing the gate gives a warning
        CoreGameTests.test("palace_trespassers_killed_on_sight_solo", 100, 32, PalaceGameTests::trespass);
        CoreGameTests.test("palace_gate_warning_solo", 280, 32, PalaceGameTests::gateWarning);
    }

    /** Height of the test mountain at (x, z): a cone around (cx, cz), a little steeper in z, with a shoulder
        on the +x side, never below 110. */
    static int heightAt(int x, int z, int cx, int cz) {
        // Scaling the z offset by 1.15 makes the same distance in z count as farther, so the slope
        // falls faster that way.
        var d = Math.hypot((double) (x - cx), (z - cz) * 1.15);
        // The shoulder exists only for x > cx and shrinks by 0.3 per block of z offset, so it is
        // gone once |z - cz| is about 84.
        int shoulder = x > cx ? (int) Math.max(0, 25 - Math.abs(z - cz) * 0.30) : 0;
        // Capping the shoulder at a fifth of d makes it fade to nothing near the summit instead of
        // adding a step there.
        return Math.max(110, 230 - (int) (d * 0.75) + Math.min(shoulder, (int) (d * 0.20)));
    }

    private static void peak(GameTestHelper h) {
        // Only the first slice runs here; each slice schedules the next through
        // CoreGameTests.later until CHECK is reached.
        new PeakJob(h).step();
    }

    /** Builds the palace in bounded slices, one per tick: hold the chunks, fill the mountain, place the pieces,
        draw the images, then check the result. */
    private static final class PeakJob {
        /**
         * Phases advance strictly in declared order; step moves to the next one only when the
         * current phase method returns true.
         */
        private enum Phase {
            HOLD, FILL, PLACE, DRAW, CHECK
        }

        private final GameTestHelper helper;
        private final ServerLevel level;
        /**
         * Centre of both the mountain and the plan; heightAt and PalaceLayout.plan receive the
         * same values so the layout sees the terrain that fill builds.
         */
        private final int cx = 900000;
        private final int cz = 900000;
        private final PalaceLayout.Plan plan;
        private final List<StructurePiece> pieces;
        /**
         * One box around every piece; the fill and hold areas extend it by four blocks on each
         * side, and the top image covers exactly this box.
         */
        private final BoundingBox all;
        /**
         * Every chunk passed to OffTick.hold, kept so cleanup can drop the same set.
         */
        private final HashSet<ChunkPos> held = new HashSet<>();
        private final int fillX0;
        private final int fillX1;
        private final int fillZ0;
        private final int fillZ1;
        /**
         * A one-element array so OffTick.noteSlice can update it across slices; check logs it as
         * max_ms.
         */
        private final long[] maxMs = {0};
        /**
         * Milliseconds spent per piece kind, summed across slices; a TreeMap keeps the logged
         * breakdown sorted by key.
         */
        private final TreeMap<String, Long> cost = new TreeMap<>();
        /**
         * Created on the first slice from the level's random and reused by every later slice.
         */
        private OffTick.RandomPin pin;
        private Phase phase = Phase.HOLD;
        // hold/fill/place/draw coordinates — instance state so progress survives between ticks
        private int hx;
        private int hz;
        private int fx;
        private int fz;
        /**
         * Index of the piece being placed; while placing is true that piece is part done and
         * chunkX/chunkZ name its next chunk column.
         */
        private int pieceAt;
        private int chunkX;
        private int chunkZ;
        private boolean placing;
        /**
         * Total placement time over all pieces and slices, logged in milliseconds when PLACE ends.
         */
        private long buildNanos;
        private BufferedImage topImage;
        private BufferedImage sideImage;
        /**
         * drawX is the next top-image column, drawI the next side-image column; drawY is the row
         * loop variable of the side pass.
         */
        private int drawX;
        private int drawI;
        private int drawY;

        PeakJob(GameTestHelper helper) {
            this.helper = helper;
            this.level = helper.getLevel();
            // orElseThrow fails the test at once if the plan yields no pieces, since no bounding
            // box can be formed.
            this.plan = PalaceLayout.plan(cx, cz, (x, z) -> heightAt(x, z, cx, cz));
            this.pieces = PalaceStructure.pieces(plan, level.getStructureManager());
            this.all = BoundingBox.encapsulatingBoxes(pieces.stream().map(StructurePiece::getBoundingBox).toList())
                    .orElseThrow();
            this.fillX0 = all.minX() - 4;
            this.fillX1 = all.maxX() + 4;
            this.fillZ0 = all.minZ() - 4;
            this.fillZ1 = all.maxZ() + 4;
            // Shifting right by 4 divides by 16 rounding toward negative infinity, so negative
            // coordinates map to the right chunk too: -20 >> 4 is -2.
            this.hx = fillX0 >> 4;
            this.hz = fillZ0 >> 4;
            this.fx = fillX0;
            this.fz = fillZ0;
        }

        /** One tick's slice of the build; the cursors record where to pick up when the time runs out. The
            level's random is pinned across slices. */
        void step() {
            long start=System.nanoTime();
            if(pin==null)pin=new OffTick.RandomPin(level.getRandom());
            pin.restore();
            // 20_000_000 ns is 20 ms, under half of a 50 ms server tick.
            long deadline=start+20_000_000L;// leave the rest of the tick for the tick
            try {
                boolean done=false;
                switch(phase){
                    case HOLD->{if(hold(deadline))phase=Phase.FILL;}
                    case FILL->{if(fill(deadline))phase=Phase.PLACE;}
                    case PLACE->{if(place(deadline))phase=Phase.DRAW;}
                    case DRAW->{if(draw(deadline))phase=Phase.CHECK;}
                    case CHECK->{check(); done=true;}
                }
                // Marking after the work and restoring before the next slice keeps the level's
                // random carried from one slice to the next.
                pin.mark();
                OffTick.noteSlice("palace_peak", start, maxMs);
                if(!done)CoreGameTests.later(helper, 1, this::step); // one bounded slice per tick
            } catch (RuntimeException | Error e) {
                cleanup();
                throw e;
            }
        }

        /**
         * Walks chunk columns x-major from the resume point hx, hz up to the chunks of fillX1,
         * fillZ1 inclusive; returns true once hx has passed the last column.
         */
        private boolean hold(long deadline) {
            for (int x = fillX1 >> 4; hx <= x; ) {
                for (int z = fillZ1 >> 4; hz <= z; ) {
                    // The deadline is ignored until at least one chunk is held, so the first slice
                    // always makes progress.
                    if (System.nanoTime() > deadline && !held.isEmpty()) return false;
                    ChunkPos pos = new ChunkPos(hx, hz);
                    OffTick.hold(level, pos);
                    held.add(pos);
                    hz++;
                }
                // The row cursor goes back to the first row before the next column; otherwise
                // every later column would start past its end.
                hz = fillZ0 >> 4;
                hx++;
            }
            return true;
        }

        // raises the mountain under the palace's footprint: stone up to the height, snow on top
        private boolean fill(long deadline) {
            for (; fx <= fillX1; ) {
                for (; fz <= fillZ1; ) {
                    // The first column is written even if the deadline has passed, so a slice is
                    // never empty at the very start; later slices resume at fx, fz.
                    if (System.nanoTime() > deadline && (fx != fillX0 || fz != fillZ0)) return false;
                    // Each column gets stone from y 100 up to top - 1 and snow at top; at the
                    // centre that is 130 stone blocks plus snow at 230.
                    int top = heightAt(fx, fz, cx, cz);
                    for (int y = 100; y < top; y++)
                        level.setBlock(new BlockPos(fx, y, fz), Blocks.STONE.defaultBlockState(), 2);
                    level.setBlock(new BlockPos(fx, top, fz), Blocks.SNOW_BLOCK.defaultBlockState(), 2);
                    fz++;
                }
                fz = fillZ0;
                fx++;
            }
            return true;
        }

        /**
         * Each piece is post-processed one chunk column at a time over the chunks its box touches,
         * inclusive at both ends; a box from x 100 to 140 covers chunks 6 to 8. The placing flag
         * lets a piece stop mid-way and resume on a later slice.
         */
        private boolean place(long deadline) {
            for (; pieceAt < pieces.size() || placing; ) {
                if (!placing) {
                    // A new piece is not started after the deadline, unless it is the very first
                    // piece.
                    if (System.nanoTime() > deadline && pieceAt > 0) return false;
                    placing = true;
                    // The chunk cursors are reset only when a piece starts, so a resumed piece
                    // continues from where the previous slice left it.
                    BoundingBox first = pieces.get(pieceAt).getBoundingBox();
                    chunkX = first.minX() >> 4;
                    chunkZ = first.minZ() >> 4;
                }
                StructurePiece piece = pieces.get(pieceAt);
                BoundingBox bb = piece.getBoundingBox();
                int bx1 = bb.maxX() >> 4;
                int bz0 = bb.minZ() >> 4;
                int bz1 = bb.maxZ() >> 4;
                long began = System.nanoTime();
                for (; chunkX <= bx1; ) {
                    for (; chunkZ <= bz1; ) {
                        // This check runs before every chunk, including the first of a slice;
                        // because the deadline is 20 ms after the slice starts, at least one chunk
                        // is normally done per slice.
                        if (System.nanoTime() > deadline) {
                            // record what this piece cost before the slice ends; otherwise a slow piece hides in the
                            // slice that abandoned it and never reports itself
                            String key = piece instanceof PalaceGround g ? "ground" + g.kind() : piece.getClass().getSimpleName();
                            cost.merge(key, (System.nanoTime() - began) / 1_000_000L, Long::sum);
                            buildNanos += System.nanoTime() - began;
                            return false;
                        }
                        // The clipping box is one chunk wide, chunkX*16 to chunkX*16+15, and spans
                        // the level's full height, so each call writes only inside that chunk
                        // column.
                        piece.postProcess(level, level.structureManager(), level.getChunkSource().getGenerator(),
                                level.getRandom(),
                                new BoundingBox(chunkX * 16, level.getMinY(), chunkZ * 16, chunkX * 16 + 15, level.getMaxY(), chunkZ * 16 + 15),
                                new ChunkPos(chunkX, chunkZ), bb.getCenter());
                        chunkZ++;
                    }
                    chunkZ = bz0;
                    chunkX++;
                }
                // Ground pieces are keyed by their kind so each kind gets its own entry; other
                // pieces are keyed by class name.
                String key = piece instanceof PalaceGround g ? "ground" + g.kind() : piece.getClass().getSimpleName();
                cost.merge(key, (System.nanoTime() - began) / 1_000_000L, Long::sum);
                buildNanos += System.nanoTime() - began;
                placing = false;
                pieceAt++;
            }
            // Logged once, when the last piece finishes.
            Murimcraft.LOGGER.info("PALACE BUILD {} ms total, by piece: {}", buildNanos / 1_000_000, cost);
            return true;
        }

        /**
         * The top image has one pixel per block column of the combined box; each pixel is the map
         * colour of the highest non-air block, scanned down from 20 blocks above the box top. The
         * side image is 306 columns wide and runs from y 100 to the floor plus 30. Both passes
         * resume at drawX or drawI when the deadline cuts them short.
         */
        private boolean draw(long deadline) {
            if (topImage == null) {
                topImage = new BufferedImage(all.getXSpan(), all.getZSpan(), BufferedImage.TYPE_INT_RGB);
                int r = 306;
                int y0 = 100;
                int y1 = plan.floor() + 30;
                sideImage = new BufferedImage(r, y1 - y0, BufferedImage.TYPE_INT_RGB);
            }
            int w = topImage.getWidth();
            int d = topImage.getHeight();
            for (; drawX < w; ) {
                if (System.nanoTime() > deadline && drawX > 0) return false;
                for (int z = 0; z < d; z++) {
                    int wx = all.minX() + drawX;
                    int wz = all.minZ() + z;
                    // Capped one below the level's max Y so the scan starts inside the world.
                    int y = Math.min(level.getMaxY() - 1, all.maxY() + 20);
                    while (y > level.getMinY() && level.getBlockState(new BlockPos(wx, y, wz)).isAir()) y--;
                    BlockPos top = new BlockPos(wx, y, wz);
                    int map = level.getBlockState(top).getMapColor(level, top).col;
                    // shaded by height, so the decks of the palace stand out
                    double shading = 0.55 + 0.45 * Math.clamp((y - 100) / 140.0, 0, 1);
                    topImage.setRGB(drawX, z, scale(map, shading));
                }
                drawX++;
            }
            int y0 = 100;
            int y1 = y0 + sideImage.getHeight();
            for (; drawI < sideImage.getWidth(); ) {
                if (System.nanoTime() > deadline && drawI > 0) return false;
                for (drawY = y0; drawY < y1; drawY++) {
                    // Columns 0 to 305 map to local z -69 to 236, which covers the stair foot row
                    // at 235 sampled in check.
                    int lz = drawI - 69; // one pixel column per block along the centre line
                    BlockPos sp = new BlockPos(plan.worldX(0, lz), drawY, plan.worldZ(0, lz));
                    BlockState state = level.getBlockState(sp);
                    // Rows are flipped so higher blocks appear nearer the top of the picture; air
                    // gets a fixed background colour.
                    sideImage.setRGB(drawI, y1 - 1 - drawY,
                            state.isAir() ? 0xBFD8F0 : level.getBlockState(sp).getMapColor(level, sp).col);
                }
                drawI++;
            }
            // Files go to the server's working directory; a write failure is only logged and does
            // not fail the test.
            try {
                ImageIO.write(topImage, "png", new File("palace-top.png"));
                ImageIO.write(sideImage, "png", new File("palace-side.png"));
                Murimcraft.LOGGER.info("PALACE images written to {}", new File("palace-top.png").getAbsolutePath());
            } catch (Exception e) {
                Murimcraft.LOGGER.warn("palace images not written", e);
            }
            return true;
        }

        /**
         * missing counts holes or gaps where solid blocks are required, walled counts blocks where
         * open air is required; both must end at zero. Sampling sizes: 33 deck points, 30
         * forecourt points, 6 wall points, 2646 plinth probes, 148 treads and 9 foot points.
         */
        private void check() {
            try {
                int missing = 0;
                int walled = 0;
                int steps = 0;
                // deck: solid floor, nothing through it
                for (int x = -25; x <= 25; x += 5)
                    for (int z = -14; z <= -9; z += 2) {
                        BlockPos floor = new BlockPos(plan.worldX(x, z), plan.innerFloor(), plan.worldZ(x, z));
                        if (!level.getBlockState(floor).isSolid()) missing++;
                        if (!level.getBlockState(floor.above(2)).isAir()) walled++;
                    }
                // the forecourt is a solid floor too
                for (int z = 2; z <= 56; z += 6)
                    for (int x = -4; x <= 4; x += 4) {
                        BlockPos court = new BlockPos(plan.worldX(x, z), plan.floor(), plan.worldZ(x, z));
                        if (!level.getBlockState(court).isSolid()) missing++;
                        if (!level.getBlockState(court.above(2)).isAir()) walled++;
                    }
                // the curtain wall closes the platform: six points along it must be solid
                int towers = 0;
                for (int[] corner : new int[][]{{-40, -68}, {40, -68}, {-68, 20}, {68, 20}, {-40, 68}, {40, 68}}) {
                    // Each point is sampled seven blocks above the platform floor.
                    if (level.getBlockState(new BlockPos(plan.worldX(corner[0], corner[1]), plan.floor() + 7, plan.worldZ(corner[0], corner[1]))).isSolid()) towers++;
                }
                // the plinth under the platform's outworks must be there, or the bastion pillars float
                int floating = 0;
                // Seven rings outward from 69, every sixth block from -60 to 60, on the -z, -x and
                // +x sides, each probed one to six blocks below the floor; any air counts.
                for (int side = 1; side <= 7; side++)
                    for (int s = -60; s <= 60; s += 6)
                        for (int[] at : new int[][]{{s, -69 - side}, {-69 - side, s}, {69 + side, s}})
                            for (int dy = 1; dy <= 6; dy++)
                                if (level.getBlockState(new BlockPos(plan.worldX(at[0], at[1]), plan.floor() - dy, plan.worldZ(at[0], at[1]))).isAir()) floating++;
                // the stair: solid treads, open above, no big jump between neighbouring treads
                int arches = 0;
                int prev = Integer.MIN_VALUE;
                // Tread t sits at local z 72 + t, so the 148 treads run from 72 to 219.
                for (int t = 0; t < 148; t++) {
                    int half = 72 + t;
                    int top = plan.tops()[t];
                    // Worked values: top 301 gives layer 150, top 300 gives 149.
                    int deck = (top & 1) == 1 ? (top - 1) / 2 : (top / 2) - 1; // block layer of the tread
                    BlockPos atLevel = new BlockPos(plan.worldX(0, half), deck, plan.worldZ(0, half));
                    if (level.getBlockState(atLevel).isAir() || !level.getBlockState(atLevel.below()).isSolid()) missing++;
                    if (!level.getBlockState(atLevel.above()).isAir() || !level.getBlockState(atLevel.above(3)).isAir()) walled++;
                    if (prev != Integer.MIN_VALUE && Math.abs(prev - top) > 2) missing++; // too big a jump between treads
                    // The first tread also counts, because prev still holds MIN_VALUE, so steps is
                    // one more than the number of height changes.
                    if (prev != top) steps++;                                              // each change of height is a step
                    if (level.getBlockState(atLevel.below(10)).isAir()) arches++;          // air ten below the tread counts as an arch
                    prev = top;
                }
                // the foot of the stair is solid
                for (int lx = -16; lx <= 16; lx += 4) {
                    // Nine points from -16 to 16 across local z 235, at the foot height.
                    BlockPos wall = new BlockPos(plan.worldX(lx, 235), plan.foot(), plan.worldZ(lx, 235));
                    if (!level.getBlockState(wall).isSolid()) missing++;
                }
                Murimcraft.LOGGER.info("PALACE PEAK rotation={} floor={} foot={} rise={} steps={} arches={} pieces={} holes={} buried={} box={}",
                        plan.rotation(), plan.floor(), plan.foot(), plan.floor() - plan.foot(), steps, arches, pieces.size(), missing, walled, all);
                Murimcraft.LOGGER.info("gametest slices palace_peak max_ms={}", maxMs[0]);
                helper.assertTrue(towers == 6, "the curtain wall closes the platform: " + towers);
                helper.assertTrue(floating == 0, "the plinth under the outworks has no air for bastion pillars to show over: " + floating);
                helper.assertTrue(missing == 0, "platform, stair and forecourt are solid and continuous: " + missing);
                helper.assertTrue(walled == 0, "the mountain is cut open above every deck: " + walled);
                helper.assertTrue(steps == 108, "108 steps: " + steps);
                helper.assertTrue(plan.floor() > plan.foot() + 40, "the palace stands high above its gate: " + plan.floor() + " / " + plan.foot());
                helper.succeed();
            } finally {
                cleanup();
            }
        }

        private void cleanup() {
            // Releases each chunk taken in hold.
            for (ChunkPos pos : held) OffTick.drop(level, pos);
        }
    }

    /** Writes a top-down map and a side section along the centre line of the built palace to PNG files. */
    private static void render(ServerLevel level, PalaceLayout.Plan plan, BoundingBox all) {
        // Does the same sampling as PeakJob.draw in one pass with no deadline; any exception,
        // including one from the image writes, is only logged.
        try {
            int w = all.getXSpan();
            int d = all.getZSpan();
            BufferedImage top = new BufferedImage(w, d, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < w; x++)
                for (int z = 0; z < d; z++) {
                    int wx = all.minX() + x, wz = all.minZ() + z;
                    int y = Math.min(level.getMaxY() - 1, all.maxY() + 20);
                    while (y > level.getMinY() && level.getBlockState(new BlockPos(wx, y, wz)).isAir()) y--;
                    BlockPos p = new BlockPos(wx, y, wz);
                    int map = level.getBlockState(p).getMapColor(level, p).col;
                    double h = 0.55 + 0.45 * Math.clamp((y - 100) / 140.0, 0, 1);
                    top.setRGB(x, z, scale(map, h));
                }
            int run = 306, y0 = 100, y1 = plan.floor() + 30;
            BufferedImage side = new BufferedImage(run, y1 - y0, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < run; i++) for (int y = y0; y < y1; y++) {
                int lz = i - 69;
                BlockPos sp = new BlockPos(plan.worldX(0, lz), y, plan.worldZ(0, lz));
                BlockState state = level.getBlockState(sp);
                side.setRGB(i, y1 - 1 - y, state.isAir() ? 0xBFD8F0 : level.getBlockState(sp).getMapColor(level, sp).col);
            }
            ImageIO.write(top, "png", new File("palace-top.png"));
            ImageIO.write(side, "png", new File("palace-side.png"));
            Murimcraft.LOGGER.info("PALACE images written to {}", new File("palace-top.png").getAbsolutePath());
        } catch (Exception e) {
            Murimcraft.LOGGER.warn("palace images not written", e);
        }
    }

    /**
     * Scales each 8-bit channel by k and truncates. k must stay within 0 to 1, as the shading
     * passed in does, or a channel would spill into its neighbour; 0x808080 at 0.5 gives 0x404040.
     */
    private static int scale(int rgb, double k) {
        int r = (int) (((rgb >> 16) & 0xFF) * k);
        int g = (int) (((rgb >> 8) & 0xFF) * k);
        int b = (int) ((rgb & 0xFF) * k);
        return (r << 16) | (g << 8) | b;
    }

    /** A player without rank is hostile to a cult guard in the outer court and on the throne terrace, but not
        on the stair outside the walls. */
    private static void trespass(GameTestHelper h) {
        // The zone is anchored at the test origin; the asserts below confirm which offsets fall
        // where: +20.5 in z is zone 1, -30.5 is zone 2 and +82.5 is zone 0.
        ServerLevel level = h.getLevel();
        var zone = PalaceZone.get(level);
        BlockPos at = h.absolutePos(new BlockPos(2, 2, 2));
        try {
            zone.set(at.getX(), at.getZ(), 0, at.getY() - 1);
            ServerPlayer player = h.makeMockServerPlayerInLevel();
            player.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 20.5, 0, 0); // outer court
            SectVillager guard = MurimVillages.WARRIOR.get().create(level, net.minecraft.world.entity.EntitySpawnReason.EVENT);
            guard.snapTo(at.getX() + 3.5, at.getY(), at.getZ() + 3.5, 0, 0);
            guard.setSect(com.syrobex.murimcraft.village.DivineCult.SECT);
            // With its AI off the guard stays where it was put, and regard is called directly
            // instead of waiting for it to act.
            guard.setNoAi(true);
            level.addFreshEntity(guard);
            h.assertTrue(zone.zoneOf(player.getX(), player.getY(), player.getZ()) == 1, "the player stands in the outer court");
            h.assertTrue(guard.regard(player) == Standing.Attitude.HOSTILE, "no rank: killed on sight inside the walls: " + guard.regard(player));
            player.snapTo(at.getX() + 0.5, at.getY(), at.getZ() - 30.5, 0, 0); // throne terrace
            h.assertTrue(zone.zoneOf(player.getX(), player.getY(), player.getZ()) == 2, "the player stands on the throne terrace");
            h.assertTrue(guard.regard(player) == Standing.Attitude.HOSTILE, "no rank: killed on sight on the terrace");
            player.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 72 + 10.5, 0, 0); // the stair itself
            h.assertTrue(zone.zoneOf(player.getX(), player.getY(), player.getZ()) == 0, "the stair is outside the walls");
            h.assertTrue(guard.regard(player) != Standing.Attitude.HOSTILE, "an unaligned traveller on the stair is not attacked for trespass");
            guard.discard();
            h.succeed();
        } finally {
            // Runs even when an assertion throws, so the zone never outlives the test.
            zone.clear();
        }
    }

    /** A low-rank courtier is warned once on entering the outer court and again after stepping out and back in;
        an elder is never warned. */
    private static void gateWarning(GameTestHelper h) {
        // Two connected players cross the gate line: a rank above 5 is warned on each entry, rank
        // 5 is never warned. The delayed pass repeats the crossing after 220 ticks and takes over
        // cleanup through the later flag.
        ServerLevel level = h.getLevel();
        var zone = PalaceZone.get(level);
        BlockPos at = h.absolutePos(new BlockPos(2, 2, 2));
        ServerPlayer low = null;
        ServerPlayer high = null;
        boolean later = false; // a hand-off to the delayed pass owns the cleanup from then on
        try {
            zone.set(at.getX(), at.getZ(), 0, at.getY() - 1);
            // Realm 1 and realm 5 are passed here; the asserts below confirm the resulting ranks.
            low = courtier(h, at, 1);
            high = courtier(h, at, 5);
            // the elder is given the merit of rank 5
            var membership = SectRanks.membership(high).orElseThrow();
            CultMerit.set(high, membership.hierarchy().rank(5).merit());
            h.assertTrue(SectRanks.membership(low).orElseThrow().rank() > 5, "an outer disciple is below the court");
            h.assertTrue(SectRanks.membership(high).orElseThrow().rank() == 5, "an elder may enter the outer court");
            // outside the gate, on the stair side, nobody is warned
            stand(low, at, false);
            stand(high, at, false);
            h.assertFalse(low.isCreative() || high.isCreative(), "creative players are not warned, so the test plays in survival");
            h.assertTrue(zone.zoneOf(low.getX(), low.getY(), low.getZ()) == 0, "just outside the gate is not the court");
            h.assertTrue(PalaceZone.watch(low) == null && PalaceZone.watch(high) == null, "the stair side of the gate is quiet");
            // walking into the outer court: warned once, with no guard nearby
            stand(low, at, true);
            h.assertTrue(zone.zoneOf(low.getX(), low.getY(), low.getZ()) == 1, "just inside the gate is the outer court");
            h.assertTrue(level.getEntitiesOfClass(com.syrobex.murimcraft.village.SectVillager.class, low.getBoundingBox().inflate(24), com.syrobex.murimcraft.village.SectVillager::isWarrior).isEmpty(), "no guard is standing at the gate");
            // Each watch call is checked right after a move: the first after entering returns the
            // warning, the next returns null.
            h.assertTrue(warned(PalaceZone.watch(low)), "a low-rank player is warned on entering");
            h.assertTrue(PalaceZone.watch(low) == null, "standing inside does not repeat the warning");
            // the court admits an elder: same crossing, no warning
            stand(high, at, true);
            h.assertTrue(PalaceZone.watch(high) == null, "an elder is not warned in the outer court");
            // after a while: stepping out is quiet, and entering again warns again
            ServerPlayer soldier = low;
            ServerPlayer elder = high;
            later = true; // from here the delayed pass owns both players, and its finally is the only cleanup
            h.runAfterDelay(220, () -> {
                try {
                    stand(soldier, at, false);
                    h.assertTrue(PalaceZone.watch(soldier) == null, "stepping back outside is quiet");
                    stand(soldier, at, true);
                    h.assertTrue(warned(PalaceZone.watch(soldier)), "a later entry warns again");
                    stand(elder, at, false);
                    stand(elder, at, true);
                    h.assertTrue(PalaceZone.watch(elder) == null, "an elder can come and go");
                    h.succeed();
                } finally {
                    release(soldier, elder, zone);
                }
            });
        } finally {
            if (!later) {
                release(low, high, zone);
            }
        }
    }

    /**
     * Builds a real player with a random UUID on an embedded channel and adds it through the
     * player list instead of using a mock player. Survival mode, no gravity and zero velocity keep
     * it where stand puts it; the attachment update gives it the cult's sect and the given realm.
     */
    private static ServerPlayer courtier(GameTestHelper h, BlockPos at, int realm) {
        ServerLevel level = h.getLevel();
        var profile = new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "gate-courtier");
        var cookie = net.minecraft.server.network.CommonListenerCookie.createInitial(profile, false);
        var p = new ServerPlayer(level.getServer(), level, cookie.gameProfile(), cookie.clientInformation());
        var connection = new net.minecraft.network.Connection(net.minecraft.network.protocol.PacketFlow.SERVERBOUND);
        new io.netty.channel.embedded.EmbeddedChannel(connection);
        level.getServer().getPlayerList().placeNewPlayer(connection, p, cookie);
        p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        p.setNoGravity(true);
        p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        com.syrobex.murimcraft.cultivation.MurimAttachments.update(p, c -> c.withRealm(realm).withSect(
                java.util.Optional.of(com.syrobex.murimcraft.village.DivineCult.SECT)));
        stand(p, at, false);
        return p;
    }

    /** Z=67 is the outer court, 73 the stair: the gate line is between them. */
    private static void stand(ServerPlayer p, BlockPos at, boolean insideTheCourt) {
        // The +0.5 puts the player in the middle of the block; clearing velocity stops any drift
        // between moves.
        double z = at.getZ() + (insideTheCourt ? 67 : 73) + 0.5;
        p.snapTo(at.getX() + 0.5, at.getY(), z, 0, 0);
        p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
    }

    private static boolean warned(net.minecraft.network.chat.Component line) {
        // True only for a non-null translatable message with exactly the trespass key; literal
        // text or any other key counts as not warned.
        return line != null
                && line.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents contents
                && contents.getKey().equals("murimcraft.palace.trespass");
    }

    private static void release(ServerPlayer low, ServerPlayer high, PalaceZone zone) {
        // Clears the zone set at the start of the gate test.
        zone.clear();
    }
}
