/*
 * Turns two server-side events into chances at mod loot. Breaking certain plants, mushrooms or
 * ice, or any block in the Nether, may spawn a wild herb in the world. Killing a mob may add
 * books, coins, crystals, vials or herbs to its drop list. Both paths read the breaking or killing
 * player's QiData, so a higher level and Qi purity raise the odds. Finding a herb adds a little
 * purity, and killing an animal takes a little away. The fixed item lists below are the pools that
 * pick draws from, each entry with equal weight.
 */
package com.syrobex.murimcraft.event;

import com.syrobex.murimcraft.cultivation.QiData;
import com.syrobex.murimcraft.registry.HPAttachments;
import com.syrobex.murimcraft.registry.HPItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Drowned;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.registries.DeferredItem;

@EventBusSubscriber(modid = "murimcraft")
public final class AcquisitionEvents {

    /**
     * Pool for flowers and azalea, used by findWildHerb.
     */
    private static final List<DeferredItem<? extends Item>> COMMON_HERBS = List.of(
            HPItems.GINSENG_ROOT,
            HPItems.LINGZHI_MUSHROOM,
            HPItems.DRAGON_TONGUE_GRASS,
            HPItems.SPIRIT_LOTUS,
            HPItems.FROST_DEW_HERB);

    /**
     * Pool shared by flower breaks and monster kills.
     */
    private static final List<DeferredItem<? extends Item>> RARE_HERBS = List.of(
            HPItems.PHOENIX_FLOWER,
            HPItems.BLOOD_ROOT,
            HPItems.HEAVENLY_TEAR_PETAL);

    private static final List<DeferredItem<? extends Item>> RECIPE_BOOKS = List.of(
            HPItems.ORTHODOX_RECIPE_BOOK,
            HPItems.DEMONIC_RECIPE_BOOK,
            HPItems.INDEPENDENT_RECIPE_BOOK,
            HPItems.POISON_RECIPE_BOOK,
            HPItems.ANTIDOTE_RECIPE_BOOK,
            HPItems.FORMATION_RECIPE_BOOK);

    /**
     * Pool for boss kills; each of the 25 entries is equally likely.
     */
    private static final List<DeferredItem<? extends Item>> TECHNIQUE_BOOKS = List.of(
            HPItems.SHAOLIN_BOOK,
            HPItems.WUDANG_BOOK,
            HPItems.MOUNT_HUA_BOOK,
            HPItems.EMEI_BOOK,
            HPItems.KUNLUN_BOOK,
            HPItems.KONGTONG_BOOK,
            HPItems.QINGCHENG_BOOK,
            HPItems.BEGGAR_BOOK,
            HPItems.ZHONGNAN_BOOK,
            HPItems.DIANCANG_BOOK,
            HPItems.TANG_CLAN_BOOK,
            HPItems.NAMGUNG_CLAN_BOOK,
            HPItems.ZHUGE_CLAN_BOOK,
            HPItems.PENG_CLAN_BOOK,
            HPItems.MOYONG_CLAN_BOOK,
            HPItems.ASURA_SWORD_BOOK,
            HPItems.IRON_DEMON_FIST_BOOK,
            HPItems.SHADOW_VENOM_BOOK,
            HPItems.ECLIPSE_BOW_BOOK,
            HPItems.ABYSSAL_SPEAR_BOOK,
            HPItems.CRIMSON_DEVOURING_BOOK,
            HPItems.FIST_KING_BOOK,
            HPItems.MEDICINE_IMMORTAL_BOOK,
            HPItems.SWORD_SAINT_BOOK,
            HPItems.PHANTOM_THIEF_BOOK);

    /**
     * Pool for witch kills.
     */
    private static final List<DeferredItem<? extends Item>> POISON_VIALS = List.of(
            HPItems.NUMBING_POWDER_VIAL,
            HPItems.BONE_SOFTENING_POISON_VIAL,
            HPItems.MERIDIAN_BLOCKING_VENOM_VIAL,
            HPItems.HEART_PIERCING_TOXIN_VIAL,
            HPItems.SHADOW_SLEEP_DUST_VIAL,
            HPItems.FIVE_STEP_SNAKE_VENOM_VIAL,
            HPItems.IRON_CORPSE_POISON_VIAL,
            HPItems.BLOOD_ROT_POISON_VIAL,
            HPItems.QI_SCATTERING_POWDER_VIAL,
            HPItems.SOUL_CHILL_VENOM_VIAL,
            HPItems.BLACK_LOTUS_TOXIN_VIAL,
            HPItems.CRIMSON_MIST_POISON_VIAL,
            HPItems.JADE_FROST_POISON_VIAL,
            HPItems.THOUSAND_ANT_VENOM_VIAL,
            HPItems.HEAVEN_SEVERING_POISON_VIAL,
            HPItems.NINE_HELLS_VENOM_VIAL,
            HPItems.IMMORTAL_FALLING_DUST_VIAL);

    private AcquisitionEvents() {
    }

    @SubscribeEvent
    public static void onBreakBlock(BreakBlockEvent event) {
        // Events can carry no player, so this guard comes first; creative players and the client
        // side get nothing.
        Player player = event.getPlayer();
        if (player == null || player.level().isClientSide() || player.getAbilities().instabuild) {
            return;
        }

        BlockState state = event.getState();
        QiData data = player.getData(HPAttachments.QI_DATA.get());
        RandomSource random = player.getRandom();
        // Base chance grows with level and purity; for example, level 4 with purity 2 gives 0.035
        // + 0.03 + 0.03 = 0.095. Values of 1 or more always succeed, since nextDouble is below 1.
        double chance = 0.035D + data.getLevel() * 0.0075D + data.getQiPurity() * 0.015D;
        ItemStack herb = findWildHerb(state, player.level(), random, chance);
        if (herb.isEmpty()) {
            return;
        }

        // Unlike kill loot, this goes straight into the world at the broken block rather than into
        // an event drop list.
        spawnItem(player.level(), event.getPos(), herb);
        data.addQiPurity(0.0002F);
        player.sendSystemMessage(Component.literal("You found " + herb.getHoverName().getString() + " while gathering."));
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        // Only kills credited to a player count, whether direct or through a projectile's owner.
        if (!(event.getSource().getEntity() instanceof Player player) || player.level().isClientSide()) {
            return;
        }

        LivingEntity slain = event.getEntity();
        RandomSource random = slain.getRandom();
        QiData killerData = player.getData(HPAttachments.QI_DATA.get());
        QiData slainData = slain.getData(HPAttachments.QI_DATA.get());
        int level = Math.max(0, slainData.getLevel());
        // For example, killer level 5 with purity 1 gives 0.05 + 0.02 = 0.07 added to several of
        // the rolls below.
        double skillBonus = killerData.getLevel() * 0.01D + killerData.getQiPurity() * 0.02D;

        // Water creatures yield nothing, though the QiData of both entities has already been read.
        if (slain.getType().getCategory() == MobCategory.WATER_CREATURE) {
            return;
        }

        // Bosses get fixed drops with no roll and return early, so they skip the witch and monster
        // tables; the refined crystal count is 4 to 8.
        if (slain instanceof EnderDragon || slain instanceof WitherBoss || slain instanceof Warden) {
            addDrop(event, slain, stack(HPItems.HEAVENLY_TEAR_PETAL, 1));
            addDrop(event, slain, stack(pick(random, TECHNIQUE_BOOKS), 1));
            addDrop(event, slain, stack(pick(random, RECIPE_BOOKS), 1));
            addDrop(event, slain, stack(HPItems.QI_CRYSTAL_REFINED, 4 + random.nextInt(5)));
            return;
        }

        // No return here, so a witch that is also a Monster goes on to the monster rolls as well.
        if (slain instanceof Witch) {
            maybeDrop(event, slain, stack(pick(random, POISON_VIALS), 1), 0.20D + skillBonus);
            maybeDrop(event, slain, stack(HPItems.POISON_RECIPE_BOOK, 1), 0.08D + skillBonus);
            maybeDrop(event, slain, stack(HPItems.LINGZHI_MUSHROOM, 1 + random.nextInt(2)), 0.35D);
        }

        if (slain instanceof Monster) {
            double drownedMult = slain instanceof Drowned ? 0.25D : 1.0D;
            // The coin count is 1 to level+1, and max keeps the nextInt bound positive. At level 3
            // with a 0.07 bonus the chance is 0.12 + 0.045 + 0.07 = 0.235, and a Drowned cuts it
            // to about 0.059.
            maybeDrop(event, slain, stack(HPItems.TANG_COIN, 1 + random.nextInt(Math.max(1, level + 1))), (0.12D + level * 0.015D + skillBonus) * drownedMult);
            maybeDrop(event, slain, stack(HPItems.POISON_NEEDLE, 1 + random.nextInt(2)), (0.08D + skillBonus) * drownedMult);
            maybeDrop(event, slain, stack(HPItems.QI_CRYSTAL_RAW, 1), (0.04D + level * 0.01D) * drownedMult);
            maybeDrop(event, slain, stack(pick(random, RARE_HERBS), 1), (0.025D + level * 0.006D) * drownedMult);
        } else if (slain instanceof Animal) {
            maybeDrop(event, slain, stack(HPItems.GINSENG_ROOT, 1), 0.025D);
            // The purity penalty applies on every animal kill, whether or not the ginseng drops.
            killerData.addQiPurity(-0.0005F);
        }
    }

    /**
     * Returns EMPTY when the block doesn't qualify or the roll fails; each block group scales the
     * base chance by its own factor.
     */
    private static ItemStack findWildHerb(BlockState state, Level level, RandomSource random, double chance) {
        Block block = state.getBlock();

        if (block == Blocks.WILDFLOWERS
                || block == Blocks.FLOWERING_AZALEA
                || block == Blocks.FLOWERING_AZALEA_LEAVES) {
            return random.nextDouble() < chance ? stack(pick(random, COMMON_HERBS), 1) : ItemStack.EMPTY;
        }

        if (block == Blocks.BROWN_MUSHROOM
                || block == Blocks.RED_MUSHROOM
                || block == Blocks.BROWN_MUSHROOM_BLOCK
                || block == Blocks.RED_MUSHROOM_BLOCK) {
            // Mushrooms get 1.4 times the chance, so 0.095 becomes 0.133.
            return random.nextDouble() < chance * 1.4D ? stack(HPItems.LINGZHI_MUSHROOM, 1) : ItemStack.EMPTY;
        }

        // In the Nether any broken block qualifies and yields blood root instead of frost dew. A
        // failed roll doesn't return; it falls through to the flower check below.
        if ((block == Blocks.ICE || block == Blocks.PACKED_ICE || block == Blocks.BLUE_ICE)
                || level.dimension().equals(Level.NETHER)) {
            if (random.nextDouble() < chance * 0.65D) {
                return stack(level.dimension().equals(Level.NETHER) ? HPItems.BLOOD_ROOT : HPItems.FROST_DEW_HERB, 1);
            }
        }

        if (block == Blocks.CHORUS_FLOWER || block == Blocks.TORCHFLOWER || block == Blocks.SUNFLOWER) {
            // Rare herbs use 0.35 times the chance, so 0.095 becomes about 0.033.
            return random.nextDouble() < chance * 0.35D ? stack(pick(random, RARE_HERBS), 1) : ItemStack.EMPTY;
        }

        return ItemStack.EMPTY;
    }

    /**
     * The stack is built before this call, so pick has already drawn from the random source even
     * when the roll fails.
     */
    private static void maybeDrop(LivingDropsEvent event, LivingEntity slain, ItemStack stack, double chance) {
        if (slain.getRandom().nextDouble() < chance) {
            addDrop(event, slain, stack);
        }
    }

    /**
     * Adding to the event's drop list rather than spawning lets later handlers of the same event
     * still see or change the drop.
     */
    private static void addDrop(LivingDropsEvent event, LivingEntity slain, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        event.getDrops().add(new ItemEntity(slain.level(), slain.getX(), slain.getY(), slain.getZ(), stack));
    }

    private static void spawnItem(Level level, BlockPos pos, ItemStack stack) {
        // The 0.5 offsets place the item at the centre of the block.
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, stack));
    }

    private static void giveOrDrop(Player player, ItemStack stack) {
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    private static ItemStack stack(DeferredItem<? extends Item> item, int count) {
        return new ItemStack((ItemLike) item.get(), count);
    }

    private static DeferredItem<? extends Item> pick(RandomSource random, List<DeferredItem<? extends Item>> items) {
        // Uniform index over the list; each list here is a fixed, non-empty constant.
        return items.get(random.nextInt(items.size()));
    }
}
