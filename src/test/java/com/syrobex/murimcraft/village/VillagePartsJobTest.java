package com.syrobex.murimcraft.village;

import static com.syrobex.murimcraft.StartHarness.run;
import static com.syrobex.murimcraft.StartHarness.server;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrobex.murimcraft.StartHarness;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

import org.junit.jupiter.api.Test;

/** Settlement parts that the mod's construction registers. */
class VillagePartsJobTest {
    @Test
    void districtCommandAnswersOutsideACity() {
        // run issues the command as the named player and returns the chat, with replies prefixed
        // "[to name]".
        String out = run("Vp1", "murim district");
        assertTrue(out.contains("[to Vp1] district: not inside a city"), out);
    }

    /** A sect's martial artist counts a resident as its ally, so its art strikes the enemy past the ally and spares it (the mod's game test, on the game test server). */
    @Test
    void aMartialArtistSparesItsAllyAndStrikesTheEnemyBehind() throws Exception {
        // A separate fresh server is started with game tests enabled; the run passes only if the
        // chat reports the game test as passed.
        String out = StartHarness.fresh(Map.of("fml.production", "false", "start.gametest", "true", "start.ticks", "120"),
                "test run murimcraft:village_martial_artist_protects_allies");
        assertTrue(out.contains("[to Player] murimcraft:village_martial_artist_protects_allies passed"), out);
    }

    /** A trade takes the sold goods out of a smith's stock, and a Nether-ordained cultist takes no harm from lava (the mod's game tests, on the game test server). */
    @Test
    void aTradeTakesTheSmithsStockAndLavaSparesTheHellborn() throws Exception {
        // Both game tests run on one fresh server, and each must report passed.
        String out = StartHarness.fresh(Map.of("fml.production", "false", "start.gametest", "true", "start.ticks", "120"),
                "test run murimcraft:village_profession_stock_limits", "test run murimcraft:cult_nether_fire_immunity");
        assertTrue(out.contains("[to Player] murimcraft:village_profession_stock_limits passed"), out);
        assertTrue(out.contains("[to Player] murimcraft:cult_nether_fire_immunity passed"), out);
    }

    /** The demonic network's listeners run once the mod registers it: a dead pack mount frees its reservation and a cancelled courier death keeps the delivery (the mod's game tests, on the game test server). */
    @Test
    void theDemonicNetworkReleasesADeadMountAndKeepsACouriersDelivery() throws Exception {
        // Both network tests share one fresh server; either failing fails this test.
        String out = StartHarness.fresh(Map.of("fml.production", "false", "start.gametest", "true", "start.ticks", "120"),
                "test run murimcraft:network_mount_death_releases_reservation",
                "test run murimcraft:network_courier_cancelled_death_preserves_delivery");
        assertTrue(out.contains("[to Player] murimcraft:network_mount_death_releases_reservation passed"), out);
        assertTrue(out.contains("[to Player] murimcraft:network_courier_cancelled_death_preserves_delivery passed"), out);
    }

    /** The host's /locate of a town starts the mod's town search (TownLocateMixin) rather than answering not found. */
    @Test
    void locatingATownStartsTheTownSearch() {
        // The reply must be the start of a search, not an immediate not-found answer.
        String out = run("Vp3", "locate structure murimcraft:demonic_town");
        assertTrue(out.contains("[to Vp3] Searching for murimcraft:demonic_town"), out);
    }

    @Test
    void theSettlementStructureTypesAreRegistered() {
        // server() is called only to boot the server so the structure type registry is filled.
        server();
        // The seven settlement structure types expected under the murimcraft namespace.
        for (String id : List.of("demonic_city", "demonic_town", "shore_harbor", "sect_seat", "cult_palace",
                "black_market", "highland_greenhouse")) {
            assertTrue(BuiltInRegistries.STRUCTURE_TYPE.containsKey(Identifier.fromNamespaceAndPath("murimcraft", id)), id);
        }
    }

    /** World generation: a player walks into the chunk where the tavern's set places a start and finds it built. */
    @Test
    void aPlayerWalkingIntoAStartChunkOfAStructureSetFindsTheStructureBuiltThere() {
        ServerPlayer p = StartHarness.player("Vp2");
        ServerLevel level = p.level();
        StructureSet set = level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET).getValueOrThrow(
                ResourceKey.create(Registries.STRUCTURE_SET, Identifier.fromNamespaceAndPath("murimcraft", "demonic_tavern")));
        // The cast assumes the tavern set uses random spread placement. The start chunk is
        // computed for the spread region holding chunk (-1250, 1250) and is confirmed only after
        // generation below.
        ChunkPos at = ((RandomSpreadStructurePlacement) set.placement())
                .getPotentialStructureChunk(level.getSeed(), -1250, 1250);
        // Teleport to the middle of that chunk at y 70.
        p.teleportTo(level, at.getMiddleBlockX() + 0.5, 70, at.getMiddleBlockZ() + 0.5, 0f, 0f);
        // One server tick lets the teleport take effect before the chunk is queried.
        server().tickServer(() -> true);
        // Only the set's first structure is checked for a start in that chunk.
        StructureStart start = level.getChunk(at.x(), at.z()).getStartForStructure(set.structures().getFirst().structure().value());
        // A missing start is null, so it is checked before isValid.
        assertTrue(start != null && start.isValid(), "the tavern starts in " + at);
        boolean paved = false;
        var box = start.getBoundingBox();
        // The whole bounding box is scanned; one polished blackstone block anywhere in it is
        // enough.
        for (BlockPos pos : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())) {
            paved |= level.getBlockState(pos).is(Blocks.POLISHED_BLACKSTONE);
        }
        assertTrue(paved, "the tavern's approach is paved");
    }
}
