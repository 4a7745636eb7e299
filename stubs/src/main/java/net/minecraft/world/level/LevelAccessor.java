// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;

/** A level that can be written: blocks, entities, and the (no-op) sounds, particles and events. */
public interface LevelAccessor extends LevelReader, ScheduledTickAccess {
    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);

    default boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    default boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    default boolean removeBlock(BlockPos pos, boolean isMoving) {
        BlockState fluid = getFluidState(pos).createLegacyBlock();
        return setBlock(pos, fluid.isAir() ? Blocks.AIR.defaultBlockState() : fluid, Block.UPDATE_ALL);
    }

    default boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null, 512);
    }

    default boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        return destroyBlock(pos, dropBlock, breaker, 512);
    }

    /**
     * Before replacing the block, Minecraft also sends a level event for the break particles and
     * sound, and emits a block-destroy game event. This stub only drops the resources and then
     * sets the fluid's block or air.
     */
    default boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock && this instanceof Level level) {
            Block.dropResources(state, level, pos, getBlockEntity(pos), breaker, net.minecraft.world.item.ItemStack.EMPTY);
        }
        BlockState fluid = getFluidState(pos).createLegacyBlock();
        return setBlock(pos, fluid.isAir() ? Blocks.AIR.defaultBlockState() : fluid, Block.UPDATE_ALL, recursionLeft);
    }

    RandomSource getRandom();

    default LevelData getLevelData() {
        return null;
    }

    default MinecraftServer getServer() {
        return null;
    }

    /**
     * This is fixed at NORMAL here. Minecraft reads the difficulty from the level data.
     */
    default Difficulty getDifficulty() {
        return Difficulty.NORMAL;
    }

    default DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(getDifficulty(), 0L, 0L, 0.0F);
    }

    default long dayTime() {
        return 0L;
    }

    // ---- entities (none here; a Level keeps them) ----

    default boolean addFreshEntity(Entity entity) {
        return false;
    }

    default List<? extends Player> players() {
        return List.of();
    }

    default List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        return List.of();
    }

    default List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        return List.of();
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    default Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    default Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> predicate) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : players()) {
            if (predicate != null && !predicate.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((distance < 0.0 || d < distance * distance) && d < bestSq) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    default Player getNearestPlayer(double x, double y, double z, double distance, boolean creativeToo) {
        return getNearestPlayer(x, y, z, distance, e -> creativeToo || !e.isSpectator());
    }

    default Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false);
    }

    // ---- plain no-ops: sounds, particles, events, neighbour updates ----

    default void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    default void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source) {
    }

    default void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    default void levelEvent(Entity entity, int type, BlockPos pos, int data) {
    }

    default void levelEvent(int type, BlockPos pos, int data) {
        levelEvent(null, type, pos, data);
    }

    default void gameEvent(GameEvent event, BlockPos pos, GameEvent.Context context) {
    }

    default void gameEvent(Entity entity, GameEvent event, BlockPos pos) {
    }

    default void blockUpdated(BlockPos pos, Block block) {
    }
}
