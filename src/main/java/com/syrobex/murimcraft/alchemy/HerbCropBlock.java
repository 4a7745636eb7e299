/*
 * A farmed herb crop. Its random tick follows the vanilla crop check, with the speed scaled by the
 * herb's farm section, whether the biome is native and the land's qi for its element. All four
 * bonemeal paths are disabled. Planting, ripening and harvesting each report to SpiritField, and
 * breaking by a server player reports to SectGardens. Drops come from HerbFarm; the spirit field's
 * bracket is applied only to a ripe crop broken by a real player.
 */
package com.syrobex.murimcraft.alchemy;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.jspecify.annotations.Nullable;

/**
 * A cultivated herb at its growth stage. Growth follows the vanilla crop
 * loop, scaled by the herb's farm section, its native biome and the land's
 * qi; bonemeal does not work on it.
 */
public final class HerbCropBlock extends CropBlock {

    /**
     * species is the id that Herbs.lookup uses to find this crop's data entry. The item suppliers
     * are resolved each time they are read.
     */
    private final Identifier species;
    private final boolean mushroom;
    private final Supplier<? extends Item> seed;
    private final Supplier<? extends Item> herbItem;

    public HerbCropBlock(BlockBehaviour.Properties properties, Identifier species, boolean mushroom,
                         Supplier<? extends Item> seed,
                         Supplier<? extends Item> herbItem) {
        super(properties);
        this.species = species;
        this.mushroom = mushroom;
        this.seed = seed;
        this.herbItem = herbItem;
    }

    public Identifier species() { return species; }
    public boolean mushroom() { return mushroom; }
    public Item seedItem() { return seed.get(); }
    public Item herbItem() { return herbItem.get(); }

    @Override
    protected ItemLike getBaseSeedId() {
        return seed.get();
    }

    /** Whether the position lies in the herb's habitat biome, given as an id or a {@code #tag}. */
    public static boolean nativeBiome(ServerLevel level, BlockPos pos, Herb herb) {
        // The habitat reference keeps its leading #. A # selects a biome tag, and anything else is
        // matched as a single biome key.
        String ref = herb.habitat().biomes();
        Holder<Biome> biome = level.getBiome(pos);
        return ref.startsWith("#")
                ? biome.is(TagKey.create(Registries.BIOME, Identifier.parse(ref.substring(1))))
                : biome.is(ResourceKey.create(Registries.BIOME, Identifier.parse(ref)));
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The tick is skipped unless the block and its neighbours are loaded, since the growth
        // speed calculation reads the surrounding blocks.
        if (!level.isAreaLoaded(pos, 1)) return;
        int light = level.getRawBrightness(pos, 0);
        // Below raw light 9 the crop never grows, as with vanilla crops.
        if (light < 9) return;
        int age = getAge(state);
        if (age >= getMaxAge()) return;

        float speed = getGrowthSpeed(state, level, pos);
        // If the herb is missing from data or has no farm section, plain vanilla growth speed
        // applies.
        Herb herb = Herbs.lookup(level.registryAccess(), species).orElse(null);
        if (herb != null && herb.farm().isPresent()) {
            Herb.Farm farm = herb.farm().get();
            boolean native_ = nativeBiome(level, pos, herb);
            // HerbFarm.blocked can end the tick before any roll is made.
            if (HerbFarm.blocked(farm, native_, age)) return;
            float ambient = HerbLandQi.energy(level, pos, herb.element());
            speed *= HerbFarm.speedFactor(farm, native_, ambient);
        }
        // The grow hooks still have the final word over the attempt.
        if (CommonHooks.canCropGrow(level, pos, state, random.nextInt(HerbFarm.rollDenominator(speed, 1f)) == 0)) {
            // Flag 2 sends the new state to clients without a neighbour update.
            level.setBlock(pos, getStateForAge(age + 1), 2);
            // Because age was below the max before this step, onRipe runs only on the tick that
            // makes the crop ripe.
            if (age + 1 >= getMaxAge()) SpiritField.onRipe(level, pos);
            CommonHooks.fireCropGrowPost(level, pos, state);
        }
    }

    // Bonemeal never applies to herb crops.
    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state, BonemealSource source) {
        return false;
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        return false;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
    }

    /**
     * growCrops is also empty, so any caller that asks this block to grow directly gets no growth.
     */
    @Override
    public void growCrops(Level level, BlockPos pos, BlockState state) {
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // SectGardens hears only about breaks by a server player on the server. The vanilla break
        // path runs in every case.
        if (level instanceof ServerLevel server && player instanceof ServerPlayer p)
            SectGardens.onBreak(server, pos, p);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The placer can be null, and it is passed to SpiritField unchanged.
        if (level instanceof ServerLevel server) SpiritField.onPlanted(server, pos, species, placer);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        ServerLevel level = params.getLevel();
        Entity breaker = params.getOptionalParameter(LootContextParams.THIS_ENTITY);
        // A FakePlayer is also a ServerPlayer, so it has to be excluded explicitly for the break
        // to count as real.
        boolean real = breaker instanceof ServerPlayer && !(breaker instanceof FakePlayer);
        Herb herb = Herbs.lookup(level.registryAccess(), species).orElse(null);
        // herb can be null here when the species has no data entry; it is passed to HerbFarm.drops
        // as is.
        List<ItemStack> drops = HerbFarm.drops(herb, herbItem.get(), seed.get(), mushroom,
                isMaxAge(state), real, level.getRandom());
        Vec3 origin = params.getOptionalParameter(LootContextParams.ORIGIN);
        // Without an origin, the spirit field is neither consulted nor changed.
        if (origin == null) return drops;
        // onHarvest runs for every break that has an origin, even when its bracket is then thrown
        // away.
        int bracket = SpiritField.onHarvest(level, BlockPos.containing(origin), herb);
        // The spirit field's bracket only reaches ripe crops broken by a real player.
        return real && isMaxAge(state) ? SpiritField.apply(drops, bracket, mushroom) : drops;
    }
}
