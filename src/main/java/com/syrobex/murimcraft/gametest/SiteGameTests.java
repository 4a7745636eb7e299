/*
 * Game tests that generate the mod's sites and check them, test joining a sect by kneeling before
 * its master, and test that each sect's instructor names the manual it gives. The shared place
 * helper builds a named structure at a column, lifts its pieces a fixed gap above the surface and
 * writes it into the world; the generation and joining tests read the resulting boxes. The
 * generation test handles one site per tick through SiteJob, keeping its random pin and slice
 * timing across those ticks. The manual test spawns its own players and instructors without
 * placing any site, and removes them afterwards even when an assertion fails.
 */
package com.syrobex.murimcraft.gametest;

import com.mojang.authlib.GameProfile;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.npc.NpcStanding;
import com.syrobex.murimcraft.npc.NpcTier;
import com.syrobex.murimcraft.npc.NpcTiers;
import com.syrobex.murimcraft.site.MurimSites;
import com.syrobex.murimcraft.site.SectMaster;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class SiteGameTests {
    // Height of the gap left between the ground and a placed site,
    // which the site's foundation must fill.
    private static final int PIT = 6;

    /**
     * The order matters: SiteJob uses each entry's index both to pick the site and to set its x
     * position, and bandit_camp is exempt from the master checks.
     */
    private static final List<String> SITES = List.of(
            "mount_hua",
            "shaolin",
            "wudang",
            "namgung",
            "demonic_outpost",
            "bandit_camp");

    private SiteGameTests() {
    }

    /**
     * Registers three tests with CoreGameTests.test, each with its own name and its own second
     * argument.
     */
    static void register() {
        CoreGameTests.test("sites_generate", 400, SiteGameTests::generate);
        CoreGameTests.test("sites_join_sect", 100, SiteGameTests::join);
        CoreGameTests.test("sites_manual_name", 60, SiteGameTests::manualName);
    }

    /** Generates a site at the given column and places it above the surface */
    private static BoundingBox place(GameTestHelper helper, String site, int x, int z) {
        ServerLevel level = helper.getLevel();
        ResourceKey<Structure> key = ResourceKey.create(
                Registries.STRUCTURE, Identifier.fromNamespaceAndPath("murimcraft", site));
        Holder.Reference<Structure> holder = level.registryAccess()
                .lookupOrThrow(Registries.STRUCTURE).getOrThrow(key);
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        BlockPos at = new BlockPos(x, 0, z);
        // Generates at the chunk containing (x, z) with a reference count of 0, and the biome test
        // accepts every biome, so the result does not depend on what biome really lies at that
        // column.
        StructureStart start = holder.value().generate(
                holder, level.dimension(), level.registryAccess(), generator,
                generator.getBiomeSource(), level.getChunkSource().randomState(),
                level.getStructureManager(), level.getSeed(), ChunkPos.containing(at),
                0, level, biome -> true);
        helper.assertTrue(start.isValid(), site + " generates");
        // Only the first piece's box is used from here on, for the chunk range, the centre column
        // and the returned box.
        BoundingBox raw = start.getPieces().get(0).getBoundingBox();
        ChunkPos min = ChunkPos.containing(new BlockPos(raw.minX(), 0, raw.minZ()));
        ChunkPos max = ChunkPos.containing(new BlockPos(raw.maxX(), 0, raw.maxZ()));
        // Loads each chunk the raw footprint overlaps, so the surface height read next comes from
        // generated terrain.
        ChunkPos.rangeClosed(min, max)
                .forEach(chunk -> level.getChunk(chunk.x(), chunk.z()));
        BlockPos centre = raw.getCenter();
        // The heightmap gives the y above the top block, so subtracting 1 gives the top block
        // itself.
        int ground = level.getHeight(
                Heightmap.Types.WORLD_SURFACE, centre.getX(), centre.getZ()) - 1;
        // Puts minY at ground + PIT + 1. For example, with ground 63 and raw minY 60 the shift is
        // 63 + 6 + 1 - 60 = 10, so the site starts at 70 and blocks 64 to 69, six of them, are
        // left for the foundation.
        int shift = ground + PIT + 1 - raw.minY();
        start.getPieces().forEach(piece -> piece.move(0, shift, 0));

        // Rebuild the start so its bounds follow the moved pieces.
        start = new StructureStart(holder.value(), start.getChunkPos(),
                start.getReferences(), new PiecesContainer(start.getPieces()));
        // Effectively final copy, so the lambda below can capture the rebuilt start.
        StructureStart placed = start;
        BoundingBox box = placed.getPieces().get(0).getBoundingBox();
        // The move is vertical only, so the chunk range from the raw box still covers the
        // footprint. Each call passes one chunk's full-height box, so pieces write only inside
        // that chunk.
        ChunkPos.rangeClosed(min, max).forEach(chunk ->
                placed.placeInChunk(level, level.structureManager(),
                        generator, level.getRandom(),
                        new BoundingBox(chunk.getMinBlockX(), level.getMinY(),
                                chunk.getMinBlockZ(), chunk.getMaxBlockX(),
                                level.getMaxY() + 1, chunk.getMaxBlockZ()),
                        chunk));
        // The first piece's box after the shift, not the raw one.
        return box;
    }

    private static void generate(GameTestHelper helper) {
        new SiteJob(helper).step();
    }

    /**
     * Checks one site per call, then schedules itself again one tick later, so the six sites are
     * spread over separate ticks.
     */
    private static final class SiteJob {
        private final GameTestHelper helper;
        private final ServerLevel level;
        /**
         * One-element array that is passed to OffTick.noteSlice on each step; its value is logged
         * as max_ms when the job ends.
         */
        private final long[] maxMs = {0};
        /**
         * Created on the first step from the level's random and reused on every later step.
         */
        private OffTick.RandomPin pin;
        private int index;

        SiteJob(GameTestHelper helper) {
            this.helper = helper;
            this.level = helper.getLevel();
        }

        void step() {
            long began = System.nanoTime();
            if (pin == null) {
                pin = new OffTick.RandomPin(level.getRandom());
            }
            // restore runs before each slice's work, and mark runs in the finally block even when
            // an assertion throws.
            pin.restore();
            try {
                String site = SITES.get(index);
                BoundingBox box = place(
                        helper, site, 8192 + index * 128, 8192);
                // Needs at least 25 blocks along x and 10 in height.
                helper.assertTrue(box.getXSpan() >= 25 && box.getYSpan() >= 10,
                        site + " has its full size: " + box);
                // Every block of the gap below the site must be filled.
                for (int d = 1; d <= PIT; d++) {
                    // Samples one column two blocks in from the minimum corner, checking every
                    // block from minY - 1 down to minY - PIT.
                    BlockPos p = new BlockPos(box.minX() + 2, box.minY() - d, box.minZ() + 2);
                    helper.assertTrue(!level.getBlockState(p).isAir(),
                            site + ": foundation fills the pit at " + p);
                }
                int chests = 0;
                // Scans every block of the box and counts only containers that still have a loot
                // table set.
                for (BlockPos p : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(),
                        box.maxX(), box.maxY(), box.maxZ())) {
                    if (level.getBlockEntity(p) instanceof RandomizableContainer c
                            && c.getLootTable() != null) {
                        chests++;
                    }
                }
                helper.assertTrue(chests >= 1, site + " has a loot chest");
                // The box grows by one block on every side, so masters standing on its edge are
                // still found.
                List<SectMaster> people = level.getEntitiesOfClass(
                        SectMaster.class, AABB.of(box).inflate(1));
                // bandit_camp has no master and skips both checks below.
                if (!site.equals("bandit_camp")) {
                    long masters = people.stream().filter(SectMaster::isMaster).count();
                    helper.assertTrue(masters == 1,
                            site + " has one master, found " + masters);
                    helper.assertTrue(people.stream().allMatch(m -> m.isPersistenceRequired()
                            && !m.sect().getPath().isEmpty()), site + " people persist");
                }
                // Advances only after every assertion for this site has passed; a failure throws
                // past this, past noteSlice and past the rescheduling.
                index++;
            } finally {
                pin.mark();
            }
            OffTick.noteSlice("sites_generate", began, maxMs);
            if (index >= SITES.size()) {
                Murimcraft.LOGGER.info("gametest slices sites_generate max_ms={}", maxMs[0]);
                helper.succeed();
                return;
            }
            CoreGameTests.later(helper, 1, this::step);
        }
    }

    /**
     * Places Mount Hua and Namgung, then checks that shift-clicking joins and plain clicking does
     * not, that a second master cannot take the member, and that the master is essential yet can
     * be hurt.
     */
    private static void join(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A second row at z = 8448, 128 blocks apart, clear of the generation test's row at z =
        // 8192.
        BoundingBox hua = place(helper, "mount_hua", 8192, 8448);
        BoundingBox nam = place(helper, "namgung", 8320, 8448);
        SectMaster huaMaster = master(level, hua);
        SectMaster namMaster = master(level, nam);

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // Standing up and talking says nothing about loyalty.
        huaMaster.interact(player, InteractionHand.MAIN_HAND, Vec3.ZERO);
        helper.assertTrue(MurimAttachments.get(player).sect().isEmpty(),
                "talking alone does not join");

        // Shift-click is the deliberate kneel.
        player.setShiftKeyDown(true);
        huaMaster.interact(player, InteractionHand.MAIN_HAND, Vec3.ZERO);
        Identifier mountHua = Identifier.fromNamespaceAndPath("murimcraft", "mount_hua");
        helper.assertTrue(MurimAttachments.get(player).sect().equals(Optional.of(mountHua)),
                "kneeling joins Mount Hua");

        // Another master cannot take the same member.
        namMaster.interact(player, InteractionHand.MAIN_HAND, Vec3.ZERO);
        helper.assertTrue(MurimAttachments.get(player).sect().equals(Optional.of(mountHua)),
                "another master does not take a member");

        // A sect master is essential but can still be wounded.
        NpcStanding standing = NpcTiers.standing(huaMaster);
        helper.assertTrue(standing != null && standing.tier() == NpcTier.ESSENTIAL,
                "the master is an essential seat");
        // Health is read before the hit, so a lower value afterwards proves the one point of
        // damage landed and was not cancelled.
        float hp = huaMaster.getHealth();
        boolean hurt = huaMaster.hurtServer(level, level.damageSources().playerAttack(player), 1.0F);
        helper.assertTrue(hurt && huaMaster.isAlive() && huaMaster.getHealth() < hp,
                "a sect master can be wounded; a killing blow sends them home later");
        helper.succeed();
    }

    /**
     * Returns the first SectMaster flagged as master within the box grown by one block, and throws
     * IllegalStateException when there is none.
     */
    private static SectMaster master(ServerLevel level, BoundingBox box) {
        return level.getEntitiesOfClass(SectMaster.class, AABB.of(box).inflate(1)).stream()
                .filter(SectMaster::isMaster).findFirst()
                .orElseThrow(() -> new IllegalStateException("no master in " + box));
    }

    /**
     * Every sect's instructor names its own manual when giving it, and the
     * name printed in chat matches the item in the inventory.
     */
    private static void manualName(GameTestHelper helper) {
        // Includes sects absent from SITES; no structure is placed here, because each instructor
        // is spawned directly.
        List<String> sects = List.of(
                "heavenly_demon", "mount_hua", "shaolin",
                "wudang", "namgung", "green_forest");
        // Keeps every spawned player and instructor so the finally block can remove them.
        List<ServerPlayer> players = new ArrayList<>();
        List<SectMaster> masters = new ArrayList<>();
        try {
            int i = 0;
            for (String sect : sects) {
                // A new list for each sect, filled by that sect's player.
                List<Component> heard = new ArrayList<>();
                ServerPlayer player = kneeler(helper, sect, heard);
                players.add(player);
                player.setShiftKeyDown(true);
                helper.assertTrue(player.getMainHandItem().isEmpty(),
                        sect + " kneels with an empty hand");
                SectMaster instructor = instructor(helper, sect, i++);
                masters.add(instructor);
                // Drops messages sent while the player was joining the level, so the search below
                // sees only what this interaction sent.
                heard.clear();
                instructor.interact(player, InteractionHand.MAIN_HAND, Vec3.ZERO);
                Identifier joined = Identifier.fromNamespaceAndPath("murimcraft", sect);
                helper.assertTrue(MurimAttachments.get(player).sect().equals(Optional.of(joined)),
                        sect + " was joined");

                ItemStack given = manualIn(player);
                helper.assertFalse(given.isEmpty(), sect + " received a manual");
                // The last matching give line, or null when none was heard.
                Component told = giveLine(heard);
                helper.assertTrue(told != null, sect + " said the give line: " + heard);
                Component shown = manualArg(told);
                String text = shown.getString();
                // Rejects a blank name and the air item's display name or its key.
                helper.assertTrue(!text.isBlank() && !text.equals("Air")
                                && !text.equals("item.minecraft.air"),
                        sect + " names the manual, not Air: " + text);
                // The name must be the translation keyed by the sect's own path, e.g.
                // manual.murimcraft.wudang.
                helper.assertTrue(shown.getContents() instanceof TranslatableContents key
                                && key.getKey().equals("manual.murimcraft." + sect),
                        sect + " display name: " + shown);
                helper.assertTrue(text.equals(given.getHoverName().getString()),
                        sect + " chat matches the manual in the inventory: "
                                + text + " vs " + given.getHoverName().getString());
            }
            helper.succeed();
        } finally {
            // Runs whether the loop succeeded or threw, removing each player from the player list
            // and discarding each instructor.
            ServerLevel level = helper.getLevel();
            for (ServerPlayer player : players) {
                level.getServer().getPlayerList().remove(player);
            }
            for (SectMaster master : masters) {
                master.discard();
            }
        }
    }

    /** A connected player that records every system message sent to it */
    private static ServerPlayer kneeler(
            GameTestHelper helper, String sect, List<Component> heard) {
        ServerLevel level = helper.getLevel();
        // Each player gets a random UUID and a name built from the sect.
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "kneel-" + sect), false);
        ServerPlayer player = new ServerPlayer(level.getServer(), level,
                cookie.gameProfile(), cookie.clientInformation()) {
            @Override
            public void sendSystemMessage(Component message) {
                heard.add(message);
                // connection is null until placeNewPlayer sets it, so messages before then are
                // only recorded.
                if (this.connection != null) {
                    super.sendSystemMessage(message);
                }
            }
        };
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // Attaches the connection to an in-memory Netty channel so placeNewPlayer can send packets
        // without a network; the channel object itself is not kept.
        new EmbeddedChannel(connection);
        level.getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
        return player;
    }

    /**
     * Spawns an AI-less master for the sect, placed relative to the test origin at x = index * 2 +
     * 0.5; for example, index 3 stands at (6.5, 1, 2.5).
     */
    private static SectMaster instructor(GameTestHelper helper, String sect, int index) {
        SectMaster master = MurimSites.SECT_MASTER.get().create(
                helper.getLevel(), EntitySpawnReason.COMMAND);
        master.setup(Identifier.fromNamespaceAndPath("murimcraft", sect), true);
        master.setNoAi(true);
        master.snapTo(helper.absoluteVec(new Vec3(index * 2 + 0.5, 1, 2.5)));
        helper.getLevel().addFreshEntity(master);
        return master;
    }

    /**
     * Returns the first stack of the manual item in any inventory slot, or ItemStack.EMPTY when
     * there is none.
     */
    private static ItemStack manualIn(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(MurimItems.MANUAL_ITEM.get())) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /** The last line that announces a manual gift: say(message, manual), or null */
    private static Component giveLine(List<Component> heard) {
        // Later matches overwrite earlier ones, so the last give line wins.
        Component told = null;
        for (Component line : heard) {
            if (line.getContents() instanceof TranslatableContents say
                    && say.getKey().equals("murimcraft.master.say")
                    && say.getArgs().length == 2
                    && say.getArgs()[1] instanceof Component inner
                    && inner.getContents() instanceof TranslatableContents manual
                    && manual.getKey().equals("murimcraft.master.manual")) {
                told = line;
            }
        }
        return told;
    }

    /** The manual's name as rendered into the give line */
    private static Component manualArg(Component told) {
        // The casts assume told came from giveLine, which checked these shapes; for any other
        // component they throw ClassCastException.
        TranslatableContents say = (TranslatableContents) told.getContents();
        TranslatableContents manual = (TranslatableContents) ((Component) say.getArgs()[1]).getContents();
        return (Component) manual.getArgs()[0];
    }
}
