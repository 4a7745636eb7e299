/*
 * Tests the demonic town structure in two ways. A short test checks three things: raw spread
 * candidates are never reserved, the registered structure generates all 25 pieces on uniform
 * ground while sampling a bounded number of columns, and the entity binding rewrites the
 * placeholder porter group. A second test runs ProfileJob across many ticks. For two rotated
 * profiles it builds a plan over graded terrain, reloads every piece from its saved tag, holds the
 * chunks, places supports, post-processes chunk by chunk, and checks footing, street heights and
 * the depot barrel. Once both profiles are placed, it waits for entity ticking and checks
 * villagers and porter claims.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.town.TownBindings;
import com.syrobex.murimcraft.village.town.TownLayout;
import com.syrobex.murimcraft.village.town.TownReservations;
import com.syrobex.murimcraft.village.town.TownStructure;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Town structure registration checks and sliced saved-profile placement tests.
final class TownGameTests {
    /**
     * Registers the sliced saved-profile job in its own batch and the registration check, then the
     * natural-terrain and city suites.
     */
    static void register() {
        CoreGameTests.testOwnBatch("towns_saved_profiles", 8000, TownGameTests::profiles);
        CoreGameTests.test("towns_registered_profiles", 100, TownGameTests::registered);
        TownNaturalGameTests.register();
        CityGameTests.register();
    }

    private static void registered(GameTestHelper h) {
        // A raw spread placement with spacing 14 and separation 12 gives the per-region candidate
        // chunk before any biome or terrain qualification. Reservations must not fire for it,
        // whether queried at the candidate with last argument 0 or 16 chunks away in X and -Z with
        // last argument 16.
        var raw = new RandomSpreadStructurePlacement(Vec3i.ZERO, StructurePlacement.FrequencyReductionMethod.DEFAULT, 1,
                1170303050, Optional.empty(), 14, 12, RandomSpreadType.LINEAR);
        for (long seed : new long[]{0, 42, 20261003}) {
            var c = raw.getPotentialStructureChunk(seed, -128, 64);
            h.assertTrue(!TownReservations.blocks(seed, c.x(), c.z(), 0), "reservation opt out");
            h.assertTrue(!TownReservations.blocks(seed, c.x() + 16, c.z() - 16, 16),
                    "unqualified raw candidates never black out other settlements");
        }

        ServerLevel level = h.getLevel();
        var holder = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getOrThrow(ResourceKey.create(
                Registries.STRUCTURE, CoreGameTests.id("demonic_town")));
        h.assertTrue(holder.value() instanceof TownStructure, "registered guaranteed town codec");
        var biomes = level.registryAccess().lookupOrThrow(Registries.BIOME);
        for (var biome : List.of(Biomes.PLAINS, Biomes.SNOWY_PLAINS)) {
            AtomicInteger calls = new AtomicInteger();
            // Copy of the level's flat generator whose base-column queries are counted. Each query
            // answers a column starting at y 80 that holds one stone block, so the ground is
            // uniform and the count measures how many columns the town survey samples.
            var gen = new FlatLevelSource(((FlatLevelSource) level.getChunkSource().getGenerator()).settings()) {
                @Override
                public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState state) {
                    calls.incrementAndGet();
                    return new NoiseColumn(80, new BlockState[]{Blocks.STONE.defaultBlockState()});
                }
            };
            StructureStart start = null;
            // Candidate chunks step 37 chunks along X from (32000, 32000) until a start is valid,
            // for up to 128 tries. The loop always runs once, so start is never null below.
            for (int attempt = 0; attempt < 128; attempt++) {
                start = holder.value().generate(holder, level.dimension(), level.registryAccess(), gen,
                        new FixedBiomeSource(biomes.getOrThrow(biome)), level.getChunkSource().randomState(),
                        level.getStructureManager(), 42, new ChunkPos(32_000 + attempt * 37, 32_000), 0, level, b -> true);
                if (start.isValid()) {
                    break;
                }
            }
            h.assertTrue(start.isValid() && start.getPieces().size() == 25,
                    "every required lot and street generates together");
            // The window accepts the full 810-column support and terminal survey plus up to the
            // 25-column coarse screen; any count outside it fails.
            h.assertTrue(calls.get() >= 810 && calls.get() <= 835, "complete explicit support/terminal survey (810) plus the 25-column coarse screen: " + calls.get());
        }
        // A template entity tagged with the @town placeholder group must come back with the
        // binding's concrete group name and a home equal to the binding's anchor position.
        CompoundTag tag = new CompoundTag();
        tag.putString("generated_porter_group", "@town");
        var input = new StructureTemplate.StructureEntityInfo(Vec3.ZERO, BlockPos.ZERO, tag);
        var bound = new TownBindings("town-10-20", new BlockPos(10, 81, 20)).processEntity(level, BlockPos.ZERO,
                input, input, new StructurePlaceSettings(), null);
        h.assertTrue(bound.nbt.getStringOr("generated_porter_group", "").equals("town-10-20")
                        && bound.nbt.read("generated_porter_home", BlockPos.CODEC).orElseThrow().equals(new BlockPos(10, 81, 20)),
                "generated porter uses persistent first-server-tick adoption tags");
        h.succeed();
    }

    private static void profiles(GameTestHelper h) {
        new ProfileJob(h).step();
    }

    /// Resumable server-time slices: reloaded pieces, supports, chunk-by-chunk
    /// processing, then footing, street and depot checks.
    private static final class ProfileJob {
        private final GameTestHelper helper;
        private final ServerLevel level;
        /**
         * Phases run in declaration order. PREP through BARREL repeat once per profile, and SETTLE
         * only ends the job.
         */
        private enum Phase { PREP, HOLD, SUPPORT, PROCESS, FOOT, STREET, BARREL, SETTLE }
        /**
         * Chunks that already have a hold and a loading ticket. The set is shared by both
         * profiles, so overlapping chunks are held once and released once in cleanup.
         */
        private final HashSet<net.minecraft.world.level.ChunkPos> held = new HashSet<>();
        private final java.util.ArrayList<net.minecraft.world.level.levelgen.structure.BoundingBox> boxes = new java.util.ArrayList<>();
        private final java.util.ArrayList<com.syrobex.murimcraft.village.town.TownLayout.Plan> plans = new java.util.ArrayList<>();
        private final java.util.ArrayList<java.util.ArrayList<com.syrobex.murimcraft.village.town.TownPiece>> built = new java.util.ArrayList<>();
        /**
         * World column of local (13, 13) per profile; maxMs collects the longest slice for the
         * final log line.
         */
        private final int[] homesX = new int[2], homesZ = new int[2];
        private final long[] maxMs = {0};
        /**
         * Chunks overlapped by the current profile's pieces, repeats included; hold walks it using
         * holdAt.
         */
        private final java.util.ArrayList<net.minecraft.world.level.ChunkPos> pending = new java.util.ArrayList<>();
        private com.syrobex.murimcraft.gametest.OffTick.RandomPin pin;
        private Phase phase = Phase.PREP;
        /**
         * Resumption cursors for the sliced phases. profile is 0 or 1 and indexes plans, built,
         * boxes and the home arrays.
         */
        private int profile, supportI, supportN, pieceAt, chunkX, chunkZ, streetI, streetX, streetZ, holdAt;
        /**
         * True while process is part way through a piece's chunks, so chunkX/chunkZ continue
         * instead of restarting at the piece's max corner.
         */
        private boolean placing;
        private long tickingDeadline;

        ProfileJob(GameTestHelper helper) { this.helper = helper; level = helper.getLevel(); }

        /**
         * Runs one phase slice per server tick with a 20 ms budget measured from entry, then
         * reschedules itself one tick later until the job is done. The random pin is restored
         * before the work and marked after it. Any exception or error releases the held chunks
         * before it propagates.
         */
        void step() {
            long began = System.nanoTime();
            if (pin == null) {
                pin = new com.syrobex.murimcraft.gametest.OffTick.RandomPin(level.getRandom());
            }
            pin.restore();
            long deadline = began + 20_000_000;
            try {
            boolean done = false;
            switch (phase) {
            case PREP -> {
                prep(); phase = Phase.HOLD;
            }
            case HOLD -> {
                if (hold(deadline)) {
                    phase = Phase.SUPPORT;
                }
            }
            case SUPPORT -> {
                if (support(deadline)) {
                    phase = Phase.PROCESS;
                }
            }
            case PROCESS -> {
                if (process(deadline)) {
                    phase = Phase.FOOT;
                }
            }
            case FOOT -> {
                foot(); phase = Phase.STREET;
            }
            case STREET -> {
                if (street(deadline)) {
                    phase = Phase.BARREL;
                }
            }
            case BARREL -> {
                barrel();
                // After BARREL the next profile starts at PREP; after the second profile the job
                // settles in this same slice.
                if (++profile < 2) {
                    phase = Phase.PREP;
                } else {
                    phase = Phase.SETTLE; done = true;
                }
            }
            case SETTLE -> {
                done = true;
            }
            }
            pin.mark();
            com.syrobex.murimcraft.gametest.OffTick.noteSlice("towns_saved_profiles", began, maxMs);
            if (done) {
                settle();
            } else {
                CoreGameTests.later(helper, 1, this::step);
            }
            } catch (RuntimeException | Error e) {
                cleanup(); throw e;
            }
        }

        /**
         * Builds each profile's plan twice. The first pass, on flat ground at 80, finds the origin
         * and the home column at local (13, 13); the second runs over graded ground that lowers
         * that column.
         */
        private void prep() {
            // Profile 0 is warm with rotation 1 at x 510000; profile 1 is cold with rotation 3 at
            // x 510512.
            boolean cold = profile == 1;
            int rotation = profile == 0 ? 1 : 3;
            int base = 510_000 + profile * 512;
            var flat = TownLayout.find(base, 510_000, rotation, cold,
                    (x, z) -> new TownLayout.Column(80, true)).orElseThrow();
            int hx = flat.worldX(13, 13), hz = flat.worldZ(13, 13);
            homesX[profile] = hx; homesZ[profile] = hz;
            // Ground rises one block per 16 local X and per 32 local Z, with local coordinates
            // found by undoing the rotation with (4 - rotation) % 4; only the home column sits at
            // 74. Local (40, 70) gives 80 + 2 + 2 = 84, and floorDiv makes local x -1 give 79
            // rather than 80.
            var plan = TownLayout.find(base, 510_000, rotation, cold, (x, z) -> {
                int lz = com.syrobex.murimcraft.village.highland.GreenhouseLayout.dz(x - flat.originX(), z - flat.originZ(), (4 - rotation) % 4);
                int lx = com.syrobex.murimcraft.village.highland.GreenhouseLayout.dx(x - flat.originX(), z - flat.originZ(), (4 - rotation) % 4);
                return new TownLayout.Column(x == hx && z == hz ? 74 : 80 + Math.floorDiv(lx, 16)
                        + java.lang.Math.floorDiv(lz, 32), true);
            }).orElseThrow();
            plans.add(plan);
            var pieces = new java.util.ArrayList<com.syrobex.murimcraft.village.town.TownPiece>();
            pending.clear();
            // Each of the 25 pieces is written to a tag and read back, and the reloaded copy is
            // the one placed, so every later phase exercises the saved form.
            for (int i = 0; i < 25; i++) {
                var original = new com.syrobex.murimcraft.village.town.TownPiece(level.getStructureManager(), plan, i);
                var saved = new com.syrobex.murimcraft.village.town.TownPiece(level.getStructureManager(),
                        original.createTag(net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext.fromLevel(level)));
                helper.assertTrue(original.getBoundingBox().equals(saved.getBoundingBox())
                        && saved.group().equals(plan.group()) && saved.getRotation() == original.getRotation(),
                        "town slot/support/group/rotation reload");
                pieces.add(saved);
                var bb = saved.getBoundingBox();
                // Shifting right by 4 floors block coordinates to chunk coordinates even when
                // negative; every chunk the box overlaps is queued.
                for (int cx = bb.minX() >> 4; cx <= bb.maxX() >> 4; cx++) {
                    for (int cz = bb.minZ() >> 4; cz <= bb.maxZ() >> 4; cz++) {
                        pending.add(new net.minecraft.world.level.ChunkPos(cx, cz));
                    }
                }
            }
            built.add(pieces);
            boxes.add(net.minecraft.world.level.levelgen.structure.BoundingBox.encapsulatingBoxes(
                    pieces.stream().map(net.minecraft.world.level.levelgen.structure.StructurePiece::getBoundingBox).toList()).orElseThrow());
            // Cursors restart for the new profile. process walks pieces from index 24 down, and
            // street checks begin at slot 11, so slots 0 to 10 are not street-checked.
            supportI = 0;
            supportN = 0;
            pieceAt = 25;
            placing = false;
            streetI = 11;
            streetX = 0;
            streetZ = 0;
            holdAt = 0;
        }

        /**
         * Gives each pending chunk that is not yet held a hold and a radius-2 loading ticket.
         * Returns false when time runs out so the next tick resumes at holdAt; the first entry of
         * a profile is always handled before any time check.
         */
        private boolean hold(long deadline) {
            while (holdAt < pending.size()) {
                if (System.nanoTime() > deadline && holdAt > 0) {
                    return false;
                }
                var pos = pending.get(holdAt++);
                if (held.add(pos)) {
                    com.syrobex.murimcraft.gametest.OffTick.hold(level, pos);
                    level.getChunkSource().addTicketWithRadius(TicketType.PLAYER_LOADING, pos, 2);
                }
            }
            return true;
        }

        /**
         * Places stone one block below each support node's surveyed ground height, resuming at
         * slot supportI and node supportN. Flag 2 sends the change to clients without neighbour
         * updates.
         */
        private boolean support(long deadline) {
            var plan = plans.get(profile);
            var pieces = built.get(profile);
            while (supportI < 25) {
                var slot = TownLayout.SLOTS.get(supportI);
                var nodes = slot.supports();
                while (supportN < nodes.size()) {
                    if (System.nanoTime() > deadline && (supportI > 0 || supportN > 0)) {
                        return false;
                    }
                    level.setBlock(new BlockPos(plan.worldX(slot.x() + nodes.get(supportN).x(),
                            slot.z() + nodes.get(supportN).z()),
                            plan.ground().get(supportI)[supportN] - 1,
                            plan.worldZ(slot.x() + nodes.get(supportN).x(), slot.z() + nodes.get(supportN).z())),
                            Blocks.STONE.defaultBlockState(), 2);
                    supportN++;
                }
                supportN = 0;
                supportI++;
            }
            return true;
        }

        /**
         * Post-processes each reloaded piece one chunk box at a time, as world generation does.
         * Pieces go in reverse order, and chunks run from the piece's max X and Z corner down to
         * its min, each box spanning the full level height. The inner time check can end a slice
         * between any two chunks; chunkX, chunkZ and placing keep the position.
         */
        private boolean process(long deadline) {
            var pieces = built.get(profile);
            while (pieceAt > 0 || placing) {
                if (!placing) {
                    if (System.nanoTime() > deadline && pieceAt < 25) {
                        return false;
                    }
                    var bb = pieces.get(--pieceAt).getBoundingBox();
                    chunkX = bb.maxX() >> 4;
                    chunkZ = bb.maxZ() >> 4;
                    placing = true;
                }
                var piece = pieces.get(pieceAt);
                var bb = piece.getBoundingBox();
                int minX = bb.minX() >> 4, minZ = bb.minZ() >> 4, maxZ = bb.maxZ() >> 4;
                while (chunkX >= minX) {
                    while (chunkZ >= minZ) {
                        if (System.nanoTime() > deadline) {
                            return false;
                        }
                        piece.postProcess(level, level.structureManager(), level.getChunkSource().getGenerator(),
                                level.getRandom(), new net.minecraft.world.level.levelgen.structure.BoundingBox(
                                        chunkX * 16, level.getMinY(), chunkZ * 16, chunkX * 16 + 15,
                                        level.getMaxY(), chunkZ * 16 + 15), new net.minecraft.world.level.ChunkPos(chunkX, chunkZ),
                                piece.at(0, 0, 0));
                        chunkZ--;
                    }
                    // Reset Z to the piece's max before stepping one chunk column toward lower X.
                    chunkZ = maxZ;
                    chunkX--;
                }
                placing = false;
            }
            return true;
        }

        /**
         * The home column was surveyed at 74 while its neighbours were 80 or higher, so y 74 to 78
         * must all hold footing blocks.
         */
        private void foot() {
            for (int y = 74; y < 79; y++) {
                helper.assertTrue(level.getBlockState(new BlockPos(homesX[profile], y, homesZ[profile]))
                                .is(net.minecraft.world.level.block.Blocks.POLISHED_BLACKSTONE_BRICKS)
                                || level.getBlockState(new BlockPos(homesX[profile], y, homesZ[profile]))
                                .is(net.minecraft.world.level.block.Blocks.BLACKSTONE),
                        "footing fills down to the surveyed contact under the raft");
            }
        }

        /**
         * Checks every cell of slots 11 to 24 against the saved deck profile, resuming at streetI,
         * streetX and streetZ; only the very first cell skips the time check.
         */
        private boolean street(long deadline) {
            var plan = plans.get(profile);
            var pieces = built.get(profile);
            while (streetI < 25) {
                var piece = pieces.get(streetI);
                var slot = TownLayout.SLOTS.get(streetI);
                int[] values = plan.decks().get(streetI);
                while (streetX < slot.width()) {
                    while (streetZ < slot.depth()) {
                        if (System.nanoTime() > deadline && (streetI > 11 || streetX > 0 || streetZ > 0)) {
                            return false;
                        }
                        // values holds half-block heights in X-major order. For the height
                        // assertion to pass, the block must sit at y = deck. Top 161 gives deck 80
                        // and, being odd, a slab whose collision top is 80.5. Top 162 also gives
                        // deck 80, but a full block reaching 81.
                        int top = values[streetX * slot.depth() + streetZ];
                        int deck = Math.floorDiv(top - 1, 2);
                        // The Y argument is piece-local, offset by the slot's floor value minus
                        // one.
                        BlockPos at = piece.at(streetX, deck - (plan.floors()[streetI] - 1), streetZ);
                        BlockState state = level.getBlockState(at);
                        helper.assertTrue(state.is((top & 1) == 0
                                        ? net.minecraft.world.level.block.Blocks.POLISHED_BLACKSTONE
                                        : net.minecraft.world.level.block.Blocks.POLISHED_BLACKSTONE_SLAB),
                                "saved profiled street preserves every collision surface");
                        // Collision max Y is relative to the block, so adding the block's Y gives
                        // the walkable height, which is compared with top / 2.
                        double actual = at.getY() + state.getCollisionShape(level, at).max(Direction.Axis.Y);
                        helper.assertTrue(Math.abs(actual - top / 2.0) < 1.0e-3,
                                "actual slab/full collision height equals saved profile");
                        for (int dy = 1; dy <= 3; dy++) {
                            helper.assertTrue(level.getBlockState(at.above(dy)).isAir(),
                                    "graded street has full mounted headroom");
                        }
                        streetZ++;
                    }
                    streetZ = 0;
                    streetX++;
                }
                streetX = 0;
                streetI++;
            }
            return true;
        }

        /**
         * The barrel at local (95, 38), one above slot 3's floor value, must carry a custom name
         * ending in this plan's group.
         */
        private void barrel() {
            var plan = plans.get(profile);
            var barrel = level.getBlockEntity(new BlockPos(plan.worldX(95, 38), plan.floors()[3] + 1,
                    plan.worldZ(95, 38)));
            helper.assertTrue(barrel instanceof BarrelBlockEntity b && b.getCustomName() != null
                            && b.getCustomName().getString().equals("Demonic depot: " + plan.group()),
                    "staffed warehouse storage has unique per-town depot binding");
        }

        /**
         * Forces every held chunk and adds a radius-0 loading ticket. It then runs queued server
         * work for up to 5 s until all chunks report entity ticking, and hands off to tick-by-tick
         * waiting with a 120 s limit.
         */
        private void settle() {
            var server = level.getServer();
            for (var c : held) {
                level.setChunkForced(c.x(), c.z(), true);
                level.getChunkSource().addTicketAndLoadWithRadius(TicketType.PLAYER_LOADING, c, 0);
            }
            long pumpDeadline = System.nanoTime() + 5_000_000_000L;
            server.managedBlock(() -> held.stream().allMatch(level::areEntitiesActuallyLoadedAndTicking)
                    || System.nanoTime() > pumpDeadline);
            Murimcraft.LOGGER.info("gametest slices towns_saved_profiles max_ms={}", maxMs[0]);
            tickingDeadline = System.nanoTime() + 120_000_000_000L;
            awaitTicking();
        }

        /**
         * Polls once per tick until every held chunk ticks entities or the deadline passes, then
         * asserts readiness; the population checks run two ticks later.
         */
        private void awaitTicking() {
            boolean ready = held.stream().allMatch(level::areEntitiesActuallyLoadedAndTicking);
            if (!ready && System.nanoTime() < tickingDeadline) {
                RoadGameTests.yieldTick();
                CoreGameTests.later(helper, 1, this::awaitTicking);
                return;
            }
            helper.assertTrue(ready, "town chunks reach entity ticking: "
                    + held.stream().filter(c -> !level.areEntitiesActuallyLoadedAndTicking(c)).count()
                    + " of " + held.size() + " not ticking");
            helper.runAfterDelay(2, () -> {
            try {
                // Villagers are gathered from each profile's encapsulating box; +1 on the max
                // corner covers the last block, because box maxima are inclusive. Profile 0
                // expects 29 and profile 1 expects 28, with 12 warriors each.
                for (int p = 0; p < 2; p++) {
                    var bb = boxes.get(p);
                    var entities = level.getEntitiesOfClass(SectVillager.class,
                            new AABB(bb.minX(), bb.minY(), bb.minZ(), bb.maxX() + 1, bb.maxY() + 1, bb.maxZ() + 1));
                    helper.assertTrue(entities.size() == (p == 0 ? 29 : 28),
                            "exact civilian+guard population after rotated chunk placement: " + entities.size());
                    helper.assertTrue(entities.stream().filter(SectVillager::isWarrior).count() == 12,
                            "four soldiers and martial supervision remain guaranteed");
                    var plan = plans.get(p);
                    var porters = entities.stream().filter(e -> e.profession()
                            == com.syrobex.murimcraft.village.VillageProfession.PORTER).toList();
                    // ticking and ticks only enrich the porter failure message; -1 marks that no
                    // villagers were found.
                    int ticking = entities.isEmpty() ? -1 : level
                            .areEntitiesActuallyLoadedAndTicking(entities.getFirst().chunkPosition()) ? 1 : 0;
                    int ticks = entities.stream().mapToInt(e -> e.tickCount).max().orElse(-1);
                    helper.assertTrue(porters.size() == 1, "each generated town adopts exactly one existing warehouse merchant as porter: "
                            + porters.size() + " of " + entities.size() + " ticking=" + ticking + " maxTick=" + ticks);
                    var porter = porters.getFirst();
                    helper.assertTrue(porter.porterJob() != null && porter.porterJob().group().equals(plan.group()),
                            "generated porter joins its own town depot group");
                    // distSqr is squared, so the 32 * 32 bound means the two positions are more
                    // than 32 blocks apart.
                    helper.assertTrue(porter.getHomePosition().distSqr(porter.porterJob().home()) > 32.0 * 32.0,
                            "warehouse residence remains distinct from town logistics center");
                    var ledger = com.syrobex.murimcraft.village.network.DemonicNetwork.get(level);
                    helper.assertTrue(ledger.porterOwner(plan.group()).orElseThrow().equals(porter.getStringUUID()),
                            "first server tick persists the generated porter claim");
                    // After checking, the porter claim is released and the villagers and horses
                    // inside the box are discarded.
                    ledger.releasePorter(porter.getStringUUID());
                    entities.forEach(net.minecraft.world.entity.Entity::discard);
                    level.getEntitiesOfClass(net.minecraft.world.entity.animal.equine.AbstractHorse.class,
                            new AABB(bb.minX(), bb.minY(), bb.minZ(), bb.maxX() + 1,
                                    bb.maxY() + 1, bb.maxZ() + 1)).forEach(net.minecraft.world.entity.Entity::discard);
                }
                helper.succeed();
            } finally {
                cleanup();
            }
            });
        }

        /**
         * Unforces each held chunk, drops its hold and removes the radius-2 ticket added in hold.
         */
        private void cleanup() {
            for (var c : held) {
                level.setChunkForced(c.x(), c.z(), false);
                com.syrobex.murimcraft.gametest.OffTick.drop(level, c);
                level.getChunkSource().removeTicketWithRadius(TicketType.PLAYER_LOADING, c, 2);
            }
        }
    }
}
