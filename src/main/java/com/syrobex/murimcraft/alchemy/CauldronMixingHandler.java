/*
 * Handles player clicks on vanilla and brewing cauldrons and drives an ordered ingredient mix
 * through the recipe registry, on to a finished potion that can be bottled or bucketed. On the
 * server, each mix lives in a per-level map keyed by position, is written into the brewing
 * cauldron's block entity after each change, and is lazily reloaded from there by getMix when
 * memory has no entry. Each change also sends a sync payload to nearby players, and the client
 * stores what it receives in its own position-keyed map for rendering. A tick handler drops
 * entries whose block is no longer a brewing cauldron, resends state periodically and spawns
 * surface bubbles.
 */
package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.config.MurimcraftConfig;
import com.syrobex.murimcraft.network.CauldronSyncPayload;
import com.syrobex.murimcraft.registry.HPBlocks;
import com.syrobex.murimcraft.registry.HPFluids;
import com.syrobex.murimcraft.registry.HPSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Handles right-clicks on cauldrons for open mixing: pouring potion buckets in,
 * drawing finished potions out with bottles or buckets, and adding ingredients
 * in recipe order.
 *
 * <p>Once mixing starts the cauldron is swapped to a {@link BrewingCauldronBlock}.
 * In-progress mixes are tracked in server-side memory and persisted into its
 * BlockEntity so they survive a server restart even mid-mix. Clients receive
 * the mix color and state for rendering.</p>
 */
@EventBusSubscriber(modid = "murimcraft")
public final class CauldronMixingHandler {

    /** Server-side mix state in memory. */
    private static final Map<Level, Map<BlockPos, MixingState>> SERVER_MIXES = new HashMap<>();

    /** Client-side synced state from server. */
    private static final Map<BlockPos, ClientMixState> CLIENT_STATE = new ConcurrentHashMap<>();

    /**
     * Per-cauldron server state: ingredients holds one-count copies in the order they were added,
     * result is non-null only when the current sequence completes a recipe, and complete is set
     * only when no longer recipe could still extend the sequence.
     */
    private static class MixingState {
        final List<ItemStack> ingredients = new ArrayList<>();
        int color = 0x385DC6;
        boolean mixing = false;
        boolean complete = false;
        PotionFluidType result = null;
    }

    /**
     * Render-only snapshot of a payload; level is the cauldron fill level the server sent with it.
     */
    public record ClientMixState(int color, boolean mixing, boolean complete, int level) {}

    private CauldronMixingHandler() {}

    // ─────── Events ─────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only the potion-bucket branch cancels the event on both sides, before the client
        // returns; every other branch acts and cancels on the server alone.
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);

        boolean isEmptyCauldron = state.is(Blocks.CAULDRON);
        boolean isWaterCauldron = state.is(Blocks.WATER_CAULDRON);
        boolean isBrewingCauldron = state.is(HPBlocks.BREWING_CAULDRON.get());

        if (!isEmptyCauldron && !isWaterCauldron && !isBrewingCauldron) return;

        Player player = event.getEntity();
        ItemStack held = event.getItemStack();

        // ── Bucket dump: fill cauldron ──────────────────────────────────────
        if (!held.isEmpty()) {
            // Any cauldron kind, including an empty one, accepts a registered potion bucket, and
            // the pour replaces whatever mix was there.
            PotionFluidType bucketFluid = findBucketFluid(held);
            if (bucketFluid != null) {
                event.setCancellationResult(InteractionResult.SUCCESS);
                event.setCanceled(true);
                if (level.isClientSide()) return;

                // Clearing first discards the old ingredients and sends a removal, so the fresh
                // complete mix below fully replaces it.
                if (isWaterCauldron || isBrewingCauldron) {
                    clearMix(level, pos);
                }

                // Place brewing cauldron with finished state
                level.setBlock(pos,
                        HPBlocks.BREWING_CAULDRON.get().defaultBlockState()
                                .setValue(BrewingCauldronBlock.LEVEL, 3), 3);

                // A poured mix has no ingredients but is already complete with a result, so it can
                // be drawn out at once, and later ingredients are refused by the complete check
                // further down.
                MixingState newMix = new MixingState();
                newMix.result = bucketFluid;
                newMix.color = bucketFluid.getColor();
                newMix.complete = true;
                newMix.mixing = false;
                putMix(level, pos, newMix);
                // Saving works only because the brewing cauldron was just placed;
                // saveToBlockEntity does nothing when no BrewingCauldronBlockEntity is at the
                // position.
                saveToBlockEntity(level, pos, newMix);
                syncToClients(level, pos, newMix, 3);

                // Creative players keep the potion bucket.
                if (!player.getAbilities().instabuild) {
                    player.setItemInHand(event.getHand(), new ItemStack(Items.BUCKET));
                }
                level.playSound(null, pos, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 1.0f, 1.0f);
                return;
            }
        }

        // Everything below runs only on the server.
        if (level.isClientSide()) return;

        // An empty cauldron accepts only a potion bucket; ingredients need a water or brewing
        // cauldron.
        if (isEmptyCauldron) return;

        // May rebuild the mix from the block entity after a restart and cache it in memory.
        MixingState mix = getMix(level, pos);

        // ── Glass bottle: bottle complete potion ────────────────────────────
        if (held.is(Items.GLASS_BOTTLE) && mix != null && mix.result != null) {
            // The branch needs only a result, not complete, so a finished shorter recipe can be
            // bottled while a longer recipe is still possible.
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);

            ItemStack potion = PotionContents.createItemStack(Items.POTION, mix.result.getPotion());
            if (!player.getAbilities().instabuild) held.shrink(1);
            if (!player.getInventory().add(potion)) {
                player.drop(potion, false);
            }

            // Each bottle removes one level: 3 goes to 2 and keeps the brewing cauldron, while 1
            // goes to 0, which resets it to an empty cauldron and discards the mix.
            int cauldronLevel = state.getValue(BrewingCauldronBlock.LEVEL);
            int newLevel = cauldronLevel - 1;
            if (newLevel <= 0) {
                level.setBlock(pos, Blocks.CAULDRON.defaultBlockState(), 3);
                clearMix(level, pos);
            } else {
                level.setBlock(pos, state.setValue(BrewingCauldronBlock.LEVEL, newLevel), 3);
                syncToClients(level, pos, mix, newLevel);
                saveToBlockEntity(level, pos, mix);
            }
            level.playSound(null, pos, SoundEvents.BOTTLE_FILL, SoundSource.BLOCKS, 1.0f, 1.0f);
            return;
        }

        // ── Empty bucket: draw finished potion ──────────────────────────────
        if (held.is(Items.BUCKET) && mix != null && mix.result != null) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);

            // The bucket drains the cauldron whatever its level, so a level-1 cauldron still
            // yields a full bucket and the mix is cleared.
            var entry = HPFluids.get(mix.result);
            ItemStack filledBucket = new ItemStack(entry.bucket().get());
            if (!player.getAbilities().instabuild) held.shrink(1);
            if (!player.getInventory().add(filledBucket)) {
                player.drop(filledBucket, false);
            }
            level.setBlock(pos, Blocks.CAULDRON.defaultBlockState(), 3);
            clearMix(level, pos);
            level.playSound(null, pos, SoundEvents.BUCKET_FILL, SoundSource.BLOCKS, 1.0f, 1.0f);
            return;
        }

        // ── Non-ingredient right-click: let vanilla handle it ───────────────
        if (held.isEmpty()
                || held.is(Items.WATER_BUCKET)
                || held.is(Items.BUCKET)
                || held.is(Items.GLASS_BOTTLE)
                || isCustomBucket(held)) {
            // Returning without cancelling leaves these items to the normal cauldron interactions.
            return;
        }

        // Reject items for already-complete mixes
        if (mix != null && mix.complete) return;

        // ── Try adding ingredient ───────────────────────────────────────────
        List<ItemStack> test = new ArrayList<>(mix != null ? mix.ingredients : List.of());
        // The candidate sequence is the stored ingredients plus the held stack, and the registry
        // is asked for a recipe that fits the whole sequence.
        test.add(held);
        Optional<CauldronRecipe> match = CauldronRecipeRegistry.findMatch(test);

        // The event is cancelled on success and failure alike, so the held item never gets its
        // normal use here.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);

        // One wrong ingredient ruins the mix at any step: failMix resets the cauldron and hurts
        // the player, and the held item is not consumed.
        if (match.isEmpty()) {
            failMix(level, pos, player);
            return;
        }

        CauldronRecipe recipe = match.get();
        // A one-count copy is taken before shrinking, so the stored ingredient does not change
        // when the held stack shrinks.
        ItemStack ingredient = held.copyWithCount(1);
        if (!player.getAbilities().instabuild) held.shrink(1);

        // Transition to brewing cauldron on the first ingredient
        int cauldronLevel;
        // On the first ingredient a water cauldron's level carries over into the new brewing
        // cauldron; a brewing cauldron with no stored mix keeps its own level.
        if (mix == null) {
            mix = new MixingState();
            putMix(level, pos, mix);

            if (isWaterCauldron) {
                cauldronLevel = state.getValue(LayeredCauldronBlock.LEVEL);
                level.setBlock(pos,
                        HPBlocks.BREWING_CAULDRON.get().defaultBlockState()
                                .setValue(BrewingCauldronBlock.LEVEL, cauldronLevel), 3);
            } else {
                cauldronLevel = state.getValue(BrewingCauldronBlock.LEVEL);
            }
        } else {
            cauldronLevel = level.getBlockState(pos).getValue(BrewingCauldronBlock.LEVEL);
        }

        mix.ingredients.add(ingredient);

        // The step index is zero-based: the third ingredient gives step 2, which picks
        // stepColors[2] or the last color if the array is shorter.
        int step = mix.ingredients.size() - 1;
        mix.color = recipe.getStepColor(step);
        mix.mixing = true;

        level.playSound(null, pos, HPSounds.CAULDRON_ADD_INGREDIENT.get(),
                SoundSource.BLOCKS, 1.0f, 0.9f + level.getRandom().nextFloat() * 0.2f);
        if (level instanceof ServerLevel serverLevel) {
            double x = pos.getX() + 0.5;
            double y = pos.getY() + 0.9;
            double z = pos.getZ() + 0.5;
            serverLevel.sendParticles(ParticleTypes.BUBBLE_POP, x, y, z, 6, 0.2, 0.05, 0.2, 0.001);
        }

        // When the count reaches the recipe length, the result is set and the color switches to
        // the output's color.
        if (recipe.isComplete(mix.ingredients.size())) {
            mix.result = recipe.output();
            mix.color = mix.result.getColor();

            // If a longer recipe shares this prefix, the mix stays open; with {A, B} and {A, B, C}
            // registered, A then B sets a bottleable result but still accepts C.
            if (CauldronRecipeRegistry.hasLongerMatch(mix.ingredients)) {
                mix.complete = false;
                mix.mixing = true;
            } else {
                mix.complete = true;
                mix.mixing = false;
                level.playSound(null, pos, HPSounds.CAULDRON_COMPLETE.get(),
                        SoundSource.BLOCKS, 1.0f, 1.0f);
            }
        } else {
            // This drops a result left by an earlier shorter match: after A, B completes {A, B},
            // adding C toward {A, B, C, D} clears it until D arrives.
            mix.result = null;
        }

        // Sent after every accepted ingredient so clients see the new step color and the mixing
        // flag.
        syncToClients(level, pos, mix, cauldronLevel);
        saveToBlockEntity(level, pos, mix);
    }

    // ─────── Bubbling particles ────────────────────────────────────────────────

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        Level level = event.getLevel();
        if (level.isClientSide()) return;
        if (!(level instanceof ServerLevel serverLevel)) return;

        // Skips levels with no mixes; only server levels hold entries.
        Map<BlockPos, MixingState> mixes = SERVER_MIXES.get(level);
        if (mixes == null || mixes.isEmpty()) return;

        Iterator<Map.Entry<BlockPos, MixingState>> it = mixes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, MixingState> entry = it.next();
            BlockPos pos = entry.getKey();
            MixingState mix = entry.getValue();

            // Entries for broken or replaced cauldrons are pruned through the iterator, which
            // allows removal during iteration, and clients are told to forget them.
            if (!level.getBlockState(pos).is(HPBlocks.BREWING_CAULDRON.get())) {
                syncRemove(level, pos);
                it.remove();
                continue;
            }

            BlockState bState = level.getBlockState(pos);
            int cauldronLevel = bState.getValue(BrewingCauldronBlock.LEVEL);

            // Every 200 game ticks (10 seconds at 20 ticks per second) state is resent, so players
            // who come within range pick up cauldrons they missed.
            if (level.getGameTime() % 200 == 0) {
                syncToClients(level, pos, mix, cauldronLevel);
            }

            if (level.getGameTime() % 10 == 0) {
                // This puts the bubbles at the liquid surface: level 3 gives (6 + 9) / 16 = 0.9375
                // blocks, and level 1 gives 9 / 16 = 0.5625.
                float surfaceY = (6.0f + 3.0f * cauldronLevel) / 16.0f;
                double x = pos.getX() + 0.5;
                double y = pos.getY() + surfaceY;
                double z = pos.getZ() + 0.5;

                if (mix.mixing) {
                    serverLevel.sendParticles(ParticleTypes.BUBBLE_POP,
                            x, y, z, 2, 0.2, 0.02, 0.2, 0.001);
                }
                if (mix.complete) {
                    serverLevel.sendParticles(ParticleTypes.BUBBLE_POP,
                            x, y, z, 4, 0.25, 0.03, 0.25, 0.002);
                }
            }
        }
        // A level with no mixes left loses its map, matching clearMix.
        if (mixes.isEmpty()) SERVER_MIXES.remove(level);
    }

    /**
     * Failure clears the mix, turns the cauldron empty (its water is lost), plays effects and
     * deals the configured amount of explosion damage to the player.
     */
    private static void failMix(Level level, BlockPos pos, Player player) {
        clearMix(level, pos);
        level.setBlock(pos, Blocks.CAULDRON.defaultBlockState(), 3);
        level.playSound(null, pos, HPSounds.CAULDRON_FAIL.get(),
                SoundSource.BLOCKS, 1.0f, 1.0f);
        if (level instanceof ServerLevel serverLevel) {
            double x = pos.getX() + 0.5;
            double y = pos.getY() + 0.5;
            double z = pos.getZ() + 0.5;
            serverLevel.sendParticles(ParticleTypes.EXPLOSION,
                    x, y + 0.5, z, 3, 0.3, 0.3, 0.3, 0.0);
            serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE,
                    x, y + 0.5, z, 10, 0.4, 0.4, 0.4, 0.02);
            float damage = (float) MurimcraftConfig.CAULDRON_FAIL_DAMAGE.getAsDouble();
            player.hurtServer(serverLevel, level.damageSources().explosion(null, player), damage);
        }
    }

    // ─────── High-level helpers ──────────────────────────────────────────────

    private static MixingState getMix(Level level, BlockPos pos) {
        // Memory is checked first; on the server a block entity that reports stored state is
        // turned into a MixingState and cached, so later lookups skip it.
        Map<BlockPos, MixingState> map = SERVER_MIXES.get(level);
        MixingState mix = map != null ? map.get(pos) : null;
        if (mix == null && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof BrewingCauldronBlockEntity be
                && be.hasState()) {
            mix = fromBlockEntity(be);
            putMix(level, pos, mix);
        }
        return mix;
    }

    private static MixingState fromBlockEntity(BrewingCauldronBlockEntity be) {
        MixingState mix = new MixingState();
        mix.ingredients.addAll(be.getIngredients());
        mix.color = be.getColor();
        mix.mixing = be.isMixing();
        mix.complete = be.isComplete();
        mix.result = be.getResult();
        return mix;
    }

    /**
     * Does nothing when the block at the position is not a brewing cauldron with its block entity.
     */
    private static void saveToBlockEntity(Level level, BlockPos pos, MixingState mix) {
        if (level.getBlockEntity(pos) instanceof BrewingCauldronBlockEntity be) {
            be.saveMixState(mix.ingredients, mix.color, mix.mixing, mix.complete, mix.result);
        }
    }

    private static void putMix(Level level, BlockPos pos, MixingState mix) {
        // BlockPos may be a mutable subclass, so an immutable copy is stored to keep the map key
        // from changing.
        SERVER_MIXES.computeIfAbsent(level, k -> new HashMap<>()).put(pos.immutable(), mix);
    }

    private static void clearMix(Level level, BlockPos pos) {
        Map<BlockPos, MixingState> map = SERVER_MIXES.get(level);
        if (map != null) {
            // The per-level map is removed once it becomes empty, so the tick handler skips that
            // level.
            map.remove(pos);
            if (map.isEmpty()) SERVER_MIXES.remove(level);
        }
        // A removal is sent even when no entry existed, which also clears any stale client state.
        syncRemove(level, pos);
    }

    private static void syncToClients(Level level, BlockPos pos, MixingState mix, int cauldronLevel) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        CauldronSyncPayload payload = new CauldronSyncPayload(
                pos, mix.color, mix.mixing, mix.complete, false, cauldronLevel);
        // Only players within 64 blocks of the block center (squared distance below 4096) are sent
        // the payload.
        for (ServerPlayer sp : serverLevel.getPlayers(p -> p.distanceToSqr(pos.getCenter()) < 64 * 64)) {
            PacketDistributor.sendToPlayer(sp, payload);
        }
    }

    private static void syncRemove(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        // The remove flag is true and the other fields are placeholders that handleClientSync
        // ignores.
        CauldronSyncPayload payload = new CauldronSyncPayload(pos, 0, false, false, true, 0);
        for (ServerPlayer sp : serverLevel.getPlayers(p -> p.distanceToSqr(pos.getCenter()) < 64 * 64)) {
            PacketDistributor.sendToPlayer(sp, payload);
        }
    }

    /**
     * Linear scan over the registered potion fluids; it returns null for any other item, including
     * plain and water buckets.
     */
    private static PotionFluidType findBucketFluid(ItemStack stack) {
        for (var entry : HPFluids.allEntries()) {
            if (stack.getItem() == entry.bucket().get()) return entry.type();
        }
        return null;
    }

    private static boolean isCustomBucket(ItemStack stack) {
        return findBucketFluid(stack) != null;
    }

    /**
     * Fills memory only, with no block entity save and no client sync; it is meant for callers
     * that already hold persisted mix data.
     */
    public static void restoreMix(Level level, BlockPos pos,
            List<ItemStack> ingredients, int color, boolean mixing,
            boolean complete, PotionFluidType result) {
        MixingState mix = new MixingState();
        mix.ingredients.addAll(ingredients);
        mix.color = color;
        mix.mixing = mixing;
        mix.complete = complete;
        mix.result = result;
        putMix(level, pos, mix);
    }

    /**
     * Like a bucket pour, but the caller supplies the level and must already have placed the
     * brewing cauldron, or the block entity save is skipped.
     */
    public static void setupDripFill(Level level, BlockPos pos, PotionFluidType type, int cauldronLevel) {
        MixingState newMix = new MixingState();
        newMix.result = type;
        newMix.color = type.getColor();
        newMix.complete = true;
        newMix.mixing = false;
        putMix(level, pos, newMix);
        saveToBlockEntity(level, pos, newMix);
        syncToClients(level, pos, newMix, cauldronLevel);
    }

    /**
     * Raises the level of a cauldron holding a complete potion by one when the
     * matching fluid drips into it, capped at 3, and re-syncs the client state.
     */
    public static void handleDripLevelIncrease(Level level, BlockPos pos, Fluid fluid, BlockState state) {
        MixingState mix = getMix(level, pos);
        // Only complete mixes with a result can be topped up; a cauldron in mid-recipe ignores
        // drips.
        if (mix == null || mix.result == null || !mix.complete) return;

        var entry = HPFluids.get(mix.result);
        // The dripping fluid must be the same as the source fluid registered for the mix's result.
        if (entry == null || !entry.source().get().isSame(fluid)) return;

        int currentLevel = state.getValue(BrewingCauldronBlock.LEVEL);
        if (currentLevel >= 3) return;

        int newLevel = currentLevel + 1;
        BlockState newState = state.setValue(BrewingCauldronBlock.LEVEL, newLevel);
        level.setBlockAndUpdate(pos, newState);
        level.gameEvent(GameEvent.BLOCK_CHANGE, pos, GameEvent.Context.of(newState));
        level.levelEvent(1047, pos, 0);
        syncToClients(level, pos, mix, newLevel);
        saveToBlockEntity(level, pos, mix);
    }

    // ─────── Client state ──────────────────────────────────────────────────────

    public static void handleClientSync(CauldronSyncPayload payload) {
        // On the client, a remove payload deletes the entry and any other payload replaces it
        // wholesale.
        if (payload.remove()) {
            CLIENT_STATE.remove(payload.pos());
        } else {
            CLIENT_STATE.put(payload.pos(), new ClientMixState(
                    payload.color(), payload.mixing(),
                    payload.complete(), payload.level()));
        }
    }

    public static ClientMixState getClientState(BlockPos pos) {
        return CLIENT_STATE.get(pos);
    }

    public static Map<BlockPos, ClientMixState> getAllClientStates() {
        // This returns the live concurrent map rather than a copy, so readers see later syncs and
        // any changes they make affect stored state.
        return CLIENT_STATE;
    }

    public static void clearClientState() {
        CLIENT_STATE.clear();
    }
}
