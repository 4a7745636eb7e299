package com.syrobex.murimcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import com.syrobex.murimcraft.map.WorldSurvey;
import com.syrobex.murimcraft.village.city.KaifengLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

class MixinStartJobTest {
    @Test
    void theStartLogsTheMixinsOfTheModsOwnConfigCommonAndClient() throws Exception {
        String started = MixinHarness.started();
        assertTrue(started.contains("[start] mixins of murimcraft.mixins.json: "), started);
        assertTrue(started.contains("\"ChunkDecorateMixin\"") && started.contains("client: [\"CameraMixin\""), started);
        assertFalse(started.contains("failed"), started);
    }

    /** A player steps into Kaifeng's centre: the chunk there, first made now, gets the city painted and surveyed. */
    public static final class NewChunk implements Supplier<String> {
        @Override
        public String get() {
            ServerPlayer p = StartHarness.player("mx_chunk");
            ServerLevel level = p.level();
            int x = KaifengLayout.centreX(level.getSeed());
            int z = KaifengLayout.centreZ(level.getSeed());
            int before = built(level, x, z);
            p.teleportTo(level, x + 0.5, 100, z + 0.5, 0f, 0f);
            StartHarness.server().tickServer(() -> true);
            return before + " " + (built(level, x, z) > 0) + " "
                    + (WorldSurvey.get(level.getServer()).grid().chunk(x >> 4, z >> 4) != null);
        }

        private static int built(ServerLevel level, int x, int z) {
            int n = 0;
            for (BlockPos pos : BlockPos.betweenClosed(x & ~15, level.getMinY(), z & ~15, (x & ~15) + 15,
                    level.getMaxY(), (z & ~15) + 15)) {
                n += level.getBlockState(pos).isAir() ? 0 : 1;
            }
            return n;
        }
    }

    @Test
    void aChunkFirstMadeNearThePlayerRunsTheModsDecoratorsAndItsLoadHandlers() throws Exception {
        String seen = MixinHarness.run(NewChunk.class);
        assertEquals("0 true true", seen.lines().findFirst().orElseThrow(), seen);
    }
}
