// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.gametest.framework;

import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

/** A server that runs game tests: each server tick also ticks the running tests. */
public class GameTestServer extends MinecraftServer {
    private MultipleTestTracker testTracker;
    private GameTestRunner runner;

    /** Starts the tests (their functions run now; scheduled steps run on later ticks). */
    public void startTests(List<GameTestInfo> tests) {
        this.testTracker = new MultipleTestTracker(tests);
        this.runner = new GameTestRunner(tests);
        runner.start();
    }

    /** The generator of the game test server's overworld: a flat world (bedrock, two dirt, grass) in the plains. */
    public static ChunkGenerator flatWorld(RegistryAccess registries) {
        ServerChunkCache.registerPlainWorldgen(registries);
        return new FlatLevelSource(new FlatLevelGeneratorSettings(List.of(Blocks.BEDROCK.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(), Blocks.DIRT.defaultBlockState(), Blocks.GRASS_BLOCK.defaultBlockState()),
                registries.lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS)));
    }

    public MultipleTestTracker testTracker() {
        return testTracker;
    }

    @Override
    public void tickServer(BooleanSupplier hasTime) {
        super.tickServer(hasTime);
        if (runner != null) runner.tick();
    }
}
