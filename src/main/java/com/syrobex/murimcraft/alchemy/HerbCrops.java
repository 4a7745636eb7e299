/*
 * Registers one crop block per herb in a fixed list, plus a seed block item for each non-mushroom
 * herb, and records each pairing as a Crop. The list is then used to look a crop up by its block
 * or, for mushrooms, by the harvest item. register must be given the mod bus so the blocks exist,
 * while seed items go into AlchemyItems.ITEMS, which this class does not hook up. plantMushroom
 * places a fresh mushroom harvest item as its crop on farmland and tells SpiritField on the
 * server.
 */
package com.syrobex.murimcraft.alchemy;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** 약재밭 작물 블록과 씨앗 아이템 등록. 식물성 작물은 씨앗으로, 버섯류는 수확물 자체로 심는다. */
public final class HerbCrops {
    /**
     * Holds every crop block under the murimcraft namespace; entries resolve only after register
     * attaches it to the mod bus.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("murimcraft");

    private HerbCrops() {}

    /** 작물 1건: 블록 + (식물성이면) 씨앗 아이템. 버섯류는 씨앗이 없다.
     *  [herbId]=이 작물이 맺는 약재(블록 id의 바탕 이름과 같다). */
    public record Crop(String id, boolean mushroom, DeferredBlock<HerbCropBlock> block, Optional<DeferredItem<BlockItem>> seed) {
        /**
         * Built from id alone, so "lingzhi" gives murimcraft:lingzhi while its block is
         * murimcraft:lingzhi_crop.
         */
        public Identifier herbId() { return Identifier.fromNamespaceAndPath("murimcraft", id); }
    }

    /**
     * Built during static initialisation, so each crop() call registers its block and seed when
     * the class loads; the list order is the search order for of and mushroomOf.
     */
    public static final List<Crop> CROPS = List.of(
            crop("spirit_grass", false, () -> AlchemyItems.SPIRIT_GRASS.get()),
            crop("plum_blossom", false, () -> AlchemyItems.PLUM_BLOSSOM.get()),
            crop("wild_ginseng", false, () -> AlchemyItems.WILD_GINSENG.get()),
            crop("lingzhi", true, () -> AlchemyItems.LINGZHI.get()),
            crop("snow_lotus", false, () -> AlchemyItems.SNOW_LOTUS.get()),
            crop("he_shou_wu", false, () -> AlchemyItems.HE_SHOU_WU.get()),
            crop("bellflower_root", false, () -> AlchemyItems.BELLFLOWER_ROOT.get()),
            crop("mugwort", false, () -> AlchemyItems.MUGWORT.get()));

    private static Crop crop(String id, boolean mushroom, Supplier<? extends Item> herb) {
        // 심는 아이템: 식물성=씨앗 / 버섯류=수확물 자신. 씨앗은 블록 뒤에 등록되므로
        // 블록 쪽 공급자는 배열 칸을 통해 나중에 읽는다.
        @SuppressWarnings("unchecked")
        DeferredItem<BlockItem>[] seedHolder = new DeferredItem[1];
        // The planting supplier reads seedHolder lazily, because the slot is filled only after
        // this call; for mushrooms it returns the harvest item and never touches the empty slot.
        DeferredBlock<HerbCropBlock> block = BLOCKS.registerBlock(id + "_crop",
                p -> new HerbCropBlock(p, Identifier.fromNamespaceAndPath("murimcraft", id), mushroom,
                        () -> mushroom ? herb.get() : seedHolder[0].get(), herb),
                p -> p.mapColor(MapColor.PLANT).noCollision().instabreak().randomTicks()
                        .sound(mushroom ? SoundType.FUNGUS : SoundType.CROP)
                        .pushReaction(PushReaction.POPPED));
        Optional<DeferredItem<BlockItem>> seed = Optional.empty();
        if (!mushroom) {
            // Seed ids append "_seeds", e.g. spirit_grass_seeds, and placing one puts down this
            // crop block.
            seedHolder[0] = AlchemyItems.ITEMS.registerItem(id + "_seeds",
                    p -> new BlockItem(block.get(), p),
                    p -> p.useItemDescriptionPrefix());
            seed = Optional.of(seedHolder[0]);
        }
        return new Crop(id, mushroom, block, seed);
    }

    /** 블록 → 작물. */
    public static Optional<Crop> of(Block block) {
        for (Crop c : CROPS) {
            // Matches by identity against each resolved block, returning the first hit.
            if (c.block().get() == block) return Optional.of(c);
        }
        return Optional.empty();
    }

    /** 버섯류 수확물 아이템 → 버섯 작물. */
    public static Optional<Crop> mushroomOf(Item herbItem) {
        for (Crop c : CROPS) {
            // Matches the item's registry key against herbId, so only an item registered at
            // murimcraft:<id> matches; plant crops are skipped even when their id would match.
            if (c.mushroom() && BuiltInRegistries.ITEM.getKey(herbItem).equals(c.herbId())) return Optional.of(c);
        }
        return Optional.empty();
    }

    public static void register(IEventBus modBus) { BLOCKS.register(modBus); }

    /**
     * 버섯류 수확물 아이템을 농경지 위에 작물 블록으로 심는다. 심는 즉시 SpiritField에 알린다.
     */
    public static InteractionResult plantMushroom(UseOnContext context, Crop crop) {
        ItemStack stack = context.getItemInHand();
        Level level = context.getLevel();
        // getClickedPos gives the block next to the clicked face, or the clicked block itself when
        // it is replaceable.
        BlockPlaceContext place = new BlockPlaceContext(context);
        BlockPos pos = place.getClickedPos();
        BlockState ground = level.getBlockState(pos.below());
        // PASS leaves the use to other handling when the spot is not directly on farmland or
        // cannot be placed into.
        if (!(ground.getBlock() instanceof FarmlandBlock) || !place.canPlace()) {
            return InteractionResult.PASS;
        }
        // 이미 나이를 먹은 수확물은 심을 수 없다.
        if (HerbAge.of(stack) != 0) {
            if (context.getPlayer() instanceof ServerPlayer sp) {
                sp.sendSystemMessage(Component.translatable("murimcraft.herb.too_old"), true);
            }
            return InteractionResult.PASS;
        }
        BlockState state = crop.block().get().defaultBlockState();
        // A null player skips the build-permission check and is limited only by the crop's
        // survival rule.
        if (!state.canSurvive(level, pos)
                || (context.getPlayer() != null && !context.getPlayer().getAbilities().mayBuild)) {
            return InteractionResult.PASS;
        }
        // The client reports success without changing anything; the server does the work.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        level.setBlock(pos, state, Block.UPDATE_ALL);
        // Runs after setBlock so SpiritField sees the crop already in place.
        if (level instanceof ServerLevel server) SpiritField.onPlanted(server, pos, crop.herbId(), context.getPlayer());
        level.gameEvent(GameEvent.BLOCK_PLACE, pos, GameEvent.Context.of(context.getPlayer(), state));
        SoundType sound = state.getSoundType();
        // Same scaling as normal block placement: a volume of 1.0 stays 1.0, a pitch of 1.0
        // becomes 0.8.
        level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        // A null player always uses up one item.
        if (context.getPlayer() == null || !context.getPlayer().hasInfiniteMaterials()) stack.shrink(1);
        return InteractionResult.SUCCESS_SERVER;
    }

}
