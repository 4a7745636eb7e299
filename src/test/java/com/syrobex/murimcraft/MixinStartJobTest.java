/*
 * Start tests run against the mod with its mixins applied. The first runs a fresh start of its own
 * and checks that its log lists the mod's common and client mixins and never says "failed". The
 * second uses the harness's shared server: it moves a player to Kaifeng's centre and ticks until
 * blocks appear in that chunk and the world survey records it. The third builds a multi-noise
 * source from savanna and plains and checks that a sample reads plains.
 */
package com.syrobex.murimcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.map.WorldSurvey;
import com.syrobex.murimcraft.village.city.KaifengLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;

class MixinStartJobTest {
    @Test
    void theStartLogsTheMixinsOfTheModsOwnConfigCommonAndClient() throws Exception {
        String started = StartHarness.fresh(Map.of());
        assertTrue(started.contains("[start] mixins of murimcraft.mixins.json: "), started);
        // Both a common mixin name and the opening of the client list must appear in the quoted
        // form the log prints them in.
        assertTrue(started.contains("\"ChunkDecorateMixin\"") && started.contains("client: [\"CameraMixin\""), started);
        // The word "failed" anywhere in the start's output fails the test, not only in the mixin
        // line.
        assertFalse(started.contains("failed"), started);
    }

    /** A player steps into Kaifeng's centre: the chunk there, first made now, gets the city painted and surveyed. */
    @Test
    void aChunkFirstMadeNearThePlayerRunsTheModsDecoratorsAndItsLoadHandlers() {
        ServerPlayer p = StartHarness.player("mx_chunk");
        ServerLevel level = p.level();
        int x = KaifengLayout.centreX(level.getSeed());
        int z = KaifengLayout.centreZ(level.getSeed());
        // No non-air block in the column area before the move shows nothing has been built there
        // yet.
        assertEquals(0, built(level, x, z));
        p.teleportTo(level, x + 0.5, 100, z + 0.5, 0f, 0f);
        // The tick is given unlimited time, and one tick must be enough for the chunk under the
        // player to be built.
        StartHarness.server().tickServer(() -> true);
        assertTrue(built(level, x, z) > 0);
        // The survey samples 24 queued chunks a tick, and chunks other players made earlier come first.
        for (int i = 0; i < 350 && WorldSurvey.get(level.getServer()).grid().chunk(x >> 4, z >> 4) == null; i++) {
            StartHarness.server().tickServer(() -> true);
        }
        assertTrue(WorldSurvey.get(level.getServer()).grid().chunk(x >> 4, z >> 4) != null);
    }

    private static int built(ServerLevel level, int x, int z) {
        int n = 0;
        // Clearing the low four bits gives the chunk's first block, so x = 37 scans 32 to 47, over
        // the level's full height.
        for (BlockPos pos : BlockPos.betweenClosed(x & ~15, level.getMinY(), z & ~15, (x & ~15) + 15,
                level.getMaxY(), (z & ~15) + 15)) {
            n += level.getBlockState(pos).isAir() ? 0 : 1;
        }
        return n;
    }

    /** The mod's MixinExtras injectors apply as its own do: a multi-noise source answers the plains for a savanna. */
    @Test
    void aMultiNoiseBiomeSourceSwapsItsSavannaForThePlains() {
        var biomes = StartHarness.server().registryAccess().lookupOrThrow(Registries.BIOME);
        var source = MultiNoiseBiomeSource.createFromPreset(Holder.direct(new MultiNoiseBiomeSourceParameterList(
                List.of(biomes.getOrThrow(Biomes.SAVANNA), biomes.getOrThrow(Biomes.PLAINS)))));
        // With only savanna and plains in the parameter list, the sample must read plains for the
        // swap to count as applied.
        assertTrue(source.getNoiseBiome(0, 16, 0, null).is(Biomes.PLAINS));
    }
}
