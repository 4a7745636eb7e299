// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.gametest.framework;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** What a test function gets: its level and place, assertions that fail the test, and scheduled steps. */
public class GameTestHelper {
    private final GameTestInfo testInfo;
    private final List<Scheduled> scheduled = new ArrayList<>();
    private final List<Runnable> everyTick = new ArrayList<>();
    private Runnable succeedWhen;
    /** The mock players made for the test (the stand-in's /test logs out those still in once the test is done). */
    final List<ServerPlayer> mockPlayers = new ArrayList<>();

    public GameTestHelper(GameTestInfo info) {
        this.testInfo = info;
    }

    public ServerLevel getLevel() {
        return testInfo.getLevel();
    }

    public long getTick() {
        return testInfo.getTick();
    }

    // ---- positions ----

    public BlockPos absolutePos(BlockPos relative) {
        return testInfo.getOrigin().offset(relative);
    }

    public BlockPos relativePos(BlockPos absolute) {
        return absolute.subtract(testInfo.getOrigin());
    }

    public Vec3 absoluteVec(Vec3 relative) {
        BlockPos o = testInfo.getOrigin();
        return new Vec3(relative.x + o.getX(), relative.y + o.getY(), relative.z + o.getZ());
    }

    public Vec3 relativeVec(Vec3 absolute) {
        BlockPos o = testInfo.getOrigin();
        return new Vec3(absolute.x - o.getX(), absolute.y - o.getY(), absolute.z - o.getZ());
    }

    // ---- blocks and entities ----

    public void setBlock(BlockPos relative, BlockState state) {
        getLevel().setBlock(absolutePos(relative), state, 3);
    }

    public void setBlock(BlockPos relative, Block block) {
        setBlock(relative, block.defaultBlockState());
    }

    public void setBlock(int x, int y, int z, Block block) {
        setBlock(new BlockPos(x, y, z), block);
    }

    public BlockState getBlockState(BlockPos relative) {
        return getLevel().getBlockState(absolutePos(relative));
    }

    public <E extends Entity> E spawn(EntityType<E> type, BlockPos relative) {
        return spawn(type, Vec3.atBottomCenterOf(relative));
    }

    public <E extends Entity> E spawn(EntityType<E> type, Vec3 relative) {
        // This stub creates the entity, moves it and adds it to the level. It does not mark a Mob
        // as persistent, whereas Minecraft's GameTestHelper.spawn calls setPersistenceRequired on
        // any Mob it spawns.
        E e = type.create(getLevel(), EntitySpawnReason.STRUCTURE);
        if (e == null) throw assertionException("Could not create " + type);
        Vec3 at = absoluteVec(relative);
        e.snapTo(at.x, at.y, at.z, e.getYRot(), e.getXRot());
        getLevel().addFreshEntity(e);
        return e;
    }

    public <E extends Entity> E spawn(EntityType<E> type, double x, double y, double z) {
        return spawn(type, new Vec3(x, y, z));
    }

    public <E extends Mob> E spawnWithNoFreeWill(EntityType<E> type, BlockPos relative) {
        E e = spawn(type, relative);
        e.setNoAi(true);
        return e;
    }

    public <E extends Mob> E spawnWithNoFreeWill(EntityType<E> type, Vec3 relative) {
        E e = spawn(type, relative);
        e.setNoAi(true);
        return e;
    }

    public <E extends Mob> E spawnWithNoFreeWill(EntityType<E> type, double x, double y, double z) {
        return spawnWithNoFreeWill(type, new Vec3(x, y, z));
    }

    /** A player placed in the test's level, logged in with a connection that goes nowhere. */
    public ServerPlayer makeMockServerPlayerInLevel() {
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(new GameProfile(UUID.randomUUID(), "test-mock-player"), false);
        ServerPlayer player = new ServerPlayer(getLevel().getServer(), getLevel(), cookie.gameProfile(),
                ClientInformation.createDefault());
        BlockPos o = testInfo.getOrigin();
        player.snapTo(o.getX() + 0.5, o.getY(), o.getZ() + 0.5, 0, 0);
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new io.netty.channel.embedded.EmbeddedChannel(connection);
        getLevel().getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
        // The mock player plays in creative mode, as the game tests take it.
        player.setGameMode(GameType.CREATIVE);
        mockPlayers.add(player);
        return player;
    }

    // ---- assertions ----

    public GameTestAssertException assertionException(String message) {
        return new GameTestAssertException(Component.literal(message), (int) getTick());
    }

    public GameTestAssertException assertionException(Component message) {
        return new GameTestAssertException(message, (int) getTick());
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw assertionException(message);
    }

    public void assertTrue(boolean condition, Component message) {
        if (!condition) throw assertionException(message);
    }

    public void assertFalse(boolean condition, String message) {
        if (condition) throw assertionException(message);
    }

    public void assertFalse(boolean condition, Component message) {
        if (condition) throw assertionException(message);
    }

    public <T> void assertValueEqual(T actual, T expected, String name) {
        if (!Objects.equals(actual, expected)) {
            throw assertionException("Expected " + name + " to be " + expected + ", but was " + actual);
        }
    }

    public <T> void assertValueEqual(T actual, T expected, Component name) {
        assertValueEqual(actual, expected, name.getString());
    }

    public void assertBlockPresent(Block block, BlockPos relative) {
        if (!getBlockState(relative).is(block)) throw assertionException("Expected " + block + " at " + relative.toShortString());
    }

    public void assertBlockNotPresent(Block block, BlockPos relative) {
        if (getBlockState(relative).is(block)) throw assertionException("Did not expect " + block + " at " + relative.toShortString());
    }

    public void fail(String message) {
        throw assertionException(message);
    }

    public void fail(Component message) {
        throw assertionException(message);
    }

    // ---- outcome and scheduling ----

    public void succeed() {
        testInfo.succeed();
    }

    /** Passes the test now (the real one marks it a substitute pass; the stand-in does not tell them apart). */
    public void substituteSucceed() {
        testInfo.succeed();
    }

    /** Passes on the first tick the check does not fail. */
    public void succeedWhen(Runnable check) {
        // Only one check is kept in this stub, so a second call replaces the first. In Minecraft,
        // each call starts its own sequence that waits for the check and then succeeds, so earlier
        // checks keep running.
        this.succeedWhen = check;
    }

    public void runAfterDelay(long ticks, Runnable step) {
        scheduled.add(new Scheduled(getTick() + ticks, step));
    }

    public void runAtTickTime(long tick, Runnable step) {
        scheduled.add(new Scheduled(tick, step));
    }

    public void onEachTick(Runnable step) {
        everyTick.add(step);
    }

    public GameTestSequence startSequence() {
        return new GameTestSequence(this);
    }

    /** Runs what is due this tick (the test info calls it). */
    void tickScheduled() {
        for (Runnable r : new ArrayList<>(everyTick)) r.run();
        Iterator<Scheduled> it = new ArrayList<>(scheduled).iterator();
        while (it.hasNext()) {
            Scheduled s = it.next();
            if (s.tick <= getTick()) {
                scheduled.remove(s);
                s.step.run();
            }
        }
        if (succeedWhen != null && !testInfo.isDone()) {
            try {
                succeedWhen.run();
                succeed();
            } catch (GameTestAssertException notYet) {
                // keeps waiting until the test runs out of ticks
            }
        }
    }

    private record Scheduled(long tick, Runnable step) {
    }

    /** Steps run one after another across ticks. */
    public static class GameTestSequence {
        private final GameTestHelper helper;
        private final List<Supplier<Boolean>> steps = new ArrayList<>();

        GameTestSequence(GameTestHelper helper) {
            this.helper = helper;
            helper.onEachTick(this::tick);
        }

        private void tick() {
            while (!steps.isEmpty() && steps.get(0).get()) steps.remove(0);
        }

        public GameTestSequence thenExecute(Runnable step) {
            steps.add(() -> {
                step.run();
                return true;
            });
            return this;
        }

        public GameTestSequence thenIdle(int ticks) {
            int[] left = {ticks};
            steps.add(() -> --left[0] <= 0);
            return this;
        }

        public GameTestSequence thenExecuteAfter(int ticks, Runnable step) {
            return thenIdle(ticks).thenExecute(step);
        }

        public GameTestSequence thenWaitUntil(Runnable check) {
            steps.add(() -> {
                try {
                    check.run();
                    return true;
                } catch (GameTestAssertException notYet) {
                    return false;
                }
            });
            return this;
        }

        public void thenSucceed() {
            steps.add(() -> {
                helper.succeed();
                return true;
            });
        }

        public void thenFail(Supplier<GameTestException> error) {
            steps.add(() -> {
                throw error.get();
            });
        }
    }
}
