/*
 * Implements a readable recipe page whose only per-stack state is a recipe id string kept in the
 * stack's custom data under one key. createStack writes that key and getRecipeId reads it back,
 * and the other methods all go through getRecipeId. On the server, use prints a gold heading and
 * gray instructions to the player's chat. getName prefixes the recipe's display name, and
 * appendHoverText shows the group, a usage hint and the tier. A stack whose key is missing or
 * empty counts as blank in all three.
 */
package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.cultivation.RecipeId;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * A recipe page item — right-click to read.
 */
public class RecipePageItem extends Item {
    /**
     * Custom-data key shared by createStack and getRecipeId; changing it makes pages written under
     * the old key read as blank.
     */
    private static final String RECIPE_KEY = "murimcraft_recipe_id";

    public RecipePageItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // On the client the method returns SUCCESS without reading the stack, so the chat messages
        // below are only sent from the server side.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        ItemStack stack = player.getItemInHand(hand);
        // The stack comes from the hand passed in, so a page held in the off hand is read when
        // that hand triggers the use.
        RecipeId recipeId = getRecipeId(stack);

        // A missing or empty id gives FAIL with a short notice instead of instructions.
        if (recipeId == null) {
            player.sendSystemMessage(Component.literal("This recipe page is blank."));
            return InteractionResult.FAIL;
        }

        // Show the recipe instructions
        player.sendSystemMessage(Component.literal("=== ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(recipeId.getDisplayName()).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                .append(Component.literal(" ===").withStyle(ChatFormatting.GOLD)));

        // The instruction text comes from the hard-coded table in getRecipeInstructions, not from
        // the stack, so every page for the same recipe reads identically.
        String instructions = getRecipeInstructions(recipeId);
        player.sendSystemMessage(Component.literal(instructions).withStyle(ChatFormatting.GRAY));

        return InteractionResult.SUCCESS;
    }

    @Override
    public Component getName(ItemStack stack) {
        // Blank pages fall back to the item's registered name; written pages show "Recipe Page: "
        // plus the recipe's display name.
        RecipeId recipeId = getRecipeId(stack);
        if (recipeId != null) {
            return Component.literal("Recipe Page: " + recipeId.getDisplayName());
        }
        return super.getName(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> tooltipComponents, TooltipFlag flag) {
        RecipeId recipeId = getRecipeId(stack);
        if (recipeId != null) {
            // This switch expression has no default, so it must name every group constant; adding
            // a group to the enum stops compilation here until a color is chosen.
            ChatFormatting groupColor = switch (recipeId.getGroup()) {
                case ALCHEMY -> ChatFormatting.AQUA;
                case POISON -> ChatFormatting.DARK_GREEN;
                case ANTIDOTE -> ChatFormatting.GREEN;
                case FORMATION -> ChatFormatting.LIGHT_PURPLE;
            };
            tooltipComponents.accept(Component.literal(recipeId.getGroup().getDisplayName()).withStyle(groupColor));
            tooltipComponents.accept(Component.literal("Right-click to read the recipe.").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            // The same exhaustiveness rule as the group switch applies to tiers.
            ChatFormatting tierColor = switch (recipeId.getTier()) {
                case EASY -> ChatFormatting.WHITE;
                case MEDIUM -> ChatFormatting.YELLOW;
                case HARD -> ChatFormatting.RED;
                case LEGENDARY -> ChatFormatting.GOLD;
            };
            // Title-cases the enum constant name: LEGENDARY gives "L" plus "egendary", i.e.
            // "Legendary". Only the first character keeps its case, and any underscore in a name
            // would be shown as is.
            tooltipComponents.accept(Component.literal(
                    recipeId.getTier().name().charAt(0) + recipeId.getTier().name().substring(1).toLowerCase()
            ).withStyle(tierColor));
        } else {
            // Shown for any stack whose id is missing or empty; a blank page gets this single line
            // and no usage hint.
            tooltipComponents.accept(Component.literal("A blank recipe page.").withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * Creates an ItemStack with the given recipe ID stored in its custom data.
     */
    public static ItemStack createStack(Item pageItem, RecipeId recipeId) {
        // A new ItemStack holds one item; the page stays blank until the id is written into its
        // custom data below.
        ItemStack stack = new ItemStack(pageItem);
        // The stored string is recipeId.getId(). getRecipeId later hands it to RecipeId.byId, so
        // those two must round-trip for a page to read back as the same recipe.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString(RECIPE_KEY, recipeId.getId());
        });
        return stack;
    }

    /**
     * Reads the RecipeId from an ItemStack, or null if not a recipe page.
     */
    public static RecipeId getRecipeId(ItemStack stack) {
        // Works on any ItemStack: a stack with no custom data component falls back to
        // CustomData.EMPTY, so the key is simply absent rather than causing an error.
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = customData.copyTag();
        // A missing key yields the supplied default, so absent and empty ids are both treated as a
        // blank page on the next line.
        String id = tag.getStringOr(RECIPE_KEY, "");
        if (id.isEmpty()) return null;
        // Any non-empty id is handed to RecipeId.byId. What that returns for an unknown id is
        // decided there; callers here only test the result for null.
        return RecipeId.byId(id);
    }

    /**
     * Maps each recipe to the chat text shown by use. As an exhaustive switch expression without a
     * default, it must list every RecipeId constant, so a new recipe does not compile until its
     * instruction line is added here. The ingredient order in each string is the order the player
     * is told to add items.
     */
    private static String getRecipeInstructions(RecipeId recipe) {
        return switch (recipe) {
            case QI_RESTORATION_POTION -> "Add Ginseng Root to a Water Cauldron. The root's essence restores inner qi.";
            case QI_PURIFICATION_POTION -> "Add Lingzhi Mushroom to a Water Cauldron. The sacred fungus purifies corrupted meridians.";
            case MARROW_CLEANSING_POTION -> "Add Ginseng Root, then Dragon Tongue Grass to a Water Cauldron. Cleanses impurities deep in the marrow.";
            case FROST_MERIDIAN_POTION -> "Add Frost Dew Herb to a Water Cauldron. The frost settles turbulent qi and opens frozen meridians.";
            case INNER_FIRE_POTION -> "Add Blood Root, then Phoenix Flower to a Water Cauldron. Ignites the inner fire — powerful but volatile.";
            case BLOOD_QI_POTION -> "Add Blood Root to a Water Cauldron. Surges with demonic energy — orthodox cultivators beware.";
            case SPIRIT_SIGHT_POTION -> "Add Lingzhi Mushroom, then Spirit Lotus to a Water Cauldron. Opens the mind's eye to hidden technique flaws.";
            case HEAVENLY_BREAKTHROUGH_POTION -> "Add Ginseng Root, Dragon Tongue Grass, then Heavenly Tear Petal to a Water Cauldron. The ultimate elixir — fills qi and attempts breakthrough.";
            case NUMBING_POWDER_VIAL -> "Add a Poison Needle to a Water Cauldron. A basic toxin that numbs the limbs.";
            case BONE_SOFTENING_POISON_VIAL -> "Add Poison Needle, then Lingzhi Mushroom to a Water Cauldron. Weakens the bones until they bend like willow.";
            case MERIDIAN_BLOCKING_VENOM_VIAL -> "Add Poison Needle, then Dragon Tongue Grass to a Water Cauldron. Seals the target's meridians, draining their qi.";
            case HEART_PIERCING_TOXIN_VIAL -> "Add Poison Needle, Lingzhi Mushroom, then Blood Root to a Water Cauldron. A vicious toxin that attacks the heart directly.";
            case SHADOW_SLEEP_DUST_VIAL -> "Add Poison Needle, then Frost Dew Herb to a Water Cauldron. Induces a deep, inescapable slumber.";
            case FIVE_STEP_SNAKE_VENOM_VIAL -> "Add Poison Needle, Lingzhi Mushroom, Blood Root, then Spider Eye to a Water Cauldron. Named for the five steps you take before collapse.";
            case IRON_CORPSE_POISON_VIAL -> "Add Poison Needle, Lingzhi Mushroom, then Rotten Flesh to a Water Cauldron. The victim's body stiffens like iron.";
            case BLOOD_ROT_POISON_VIAL -> "Add Poison Needle, Lingzhi Mushroom, Blood Root, then another Lingzhi Mushroom to a Water Cauldron. Corrupts the blood from within.";
            case QI_SCATTERING_POWDER_VIAL -> "Add Poison Needle, Dragon Tongue Grass, then Spirit Lotus to a Water Cauldron. Scatters accumulated qi like dust in the wind.";
            case SOUL_CHILL_VENOM_VIAL -> "Add Poison Needle, Frost Dew Herb, then another Frost Dew Herb to a Water Cauldron. A cold that reaches the soul itself.";
            case BLACK_LOTUS_TOXIN_VIAL -> "Add Poison Needle, Frost Dew Herb, then Phoenix Flower to a Water Cauldron. The black lotus blooms in darkness — blinds and poisons.";
            case CRIMSON_MIST_POISON_VIAL -> "Add Poison Needle, Lingzhi Mushroom, Blood Root, then another Blood Root to a Water Cauldron. A crimson mist that eats through qi defenses.";
            case JADE_FROST_POISON_VIAL -> "Add Poison Needle, Frost Dew Herb, then Heavenly Tear Petal to a Water Cauldron. Freezes the very meridians — movement becomes impossible.";
            case THOUSAND_ANT_VENOM_VIAL -> "Add Poison Needle, Lingzhi Mushroom, Blood Root, Spider Eye, then Dragon Tongue Grass to a Water Cauldron. Pain like a thousand ants devouring you from within.";
            case HEAVEN_SEVERING_POISON -> "Add Poison Needle, Dragon Tongue Grass, Spirit Lotus, Phoenix Flower, then Heavenly Tear Petal to a Water Cauldron. Severs the heavenly connection.";
            case NINE_HELLS_VENOM -> "Add Poison Needle, Lingzhi Mushroom, Blood Root, Spider Eye, Dragon Tongue Grass, then another Blood Root to a Water Cauldron. Burns with the fires of nine hells.";
            case IMMORTAL_FALLING_DUST -> "Add Poison Needle, Frost Dew Herb, Heavenly Tear Petal, Spirit Lotus, then another Frost Dew Herb to a Water Cauldron. Even immortals fall before this poison.";
            case MINOR_ANTIDOTE -> "Add Spirit Lotus to a Water Cauldron. Cleanses a single standard poison from the body.";
            case MAJOR_ANTIDOTE -> "Add Spirit Lotus, then Lingzhi Mushroom to a Water Cauldron. Purges multiple poisons and demonic invasion.";
            case SUPREME_ANTIDOTE -> "Add Spirit Lotus, Lingzhi Mushroom, Heavenly Tear Petal, then Phoenix Flower to a Water Cauldron. Cures all poisons, even legendary ones.";
            // Formation entries describe block placements relative to the banner by compass
            // direction and block distance, plus the qi cost and the required number of Qi
            // Gathering Arrays. This text is only shown to players; nothing in this class checks
            // it.
            case QI_GATHERING_ARRAY -> "Place a Banner, then 4 Redstone Blocks 2 blocks North, South, East, and West. Right-click banner to activate. Free to activate. Powers all other formations within 25 blocks — the foundation of any formation hall.";
            case PURIFICATION_ARRAY -> "Place a Banner, then 4 Lapis Blocks at the 4 diagonal corners, 2 blocks out. 2 Redstone Blocks 3 blocks North and South. Costs 150 qi. Requires 1 Qi Gathering Array. Cleanses all poisons, purifies qi, heals wounds, and purges demonic corruption.";
            case BARRIER_ARRAY -> "Place a Banner, then 4 Iron Blocks 3 blocks North, South, East, and West. 4 Redstone Blocks at the 4 diagonals, 2 blocks out. Costs 400 qi. Requires 3 Qi Gathering Arrays. Projects a qi barrier dome — physically pushes all non-sect members outward. Monsters inside take damage.";
            case SEVEN_STAR_BATTLE_ARRAY -> "Place a Banner, then 7 Gold Blocks in an arc: 2N, (1E 1N), 2E, (1E 1S), 2S, (1W 1S), 2W. Costs 1000 qi. Requires 3 Qi Gathering Arrays. Grants overwhelming martial power — crushing strikes, swift movement, enemies weakened.";
            case SPIRIT_COMMUNION_ARRAY -> "Place a Banner, then 4 Emerald Blocks 3 blocks N/S/E/W. 4 Lapis Blocks at the 4 diagonals, 2 blocks out. Costs 2000 qi. Requires 2 Qi Gathering Arrays. Opens the mind's eye — technique comprehension surges, qi flows freely. Meditation doubled.";
            case SECT_WARD_ARRAY -> "Place a Banner, then 4 Amethyst Blocks 4 blocks N/S/E/W. 4 Iron Blocks at the 4 diagonals, 3 blocks out. 2 Redstone Blocks 2 blocks East and West. Costs 3000 qi. Requires 20 Qi Gathering Arrays. A fortress-grade ward — kills all monsters within 50 blocks and flings enemy cultivators out by force.";
            case VERDANT_GROWTH_ARRAY -> "Place a Banner, then 4 Moss Blocks 3 blocks N/S/E/W. 4 Bone Blocks at the 4 diagonals, 2 blocks out. 2 Redstone Blocks 1 block East and West. Costs 5000 qi. Requires 1 Qi Gathering Array. Nature flourishes — herbs grow swiftly, crops thrive, the land heals.";
            case HEAVENLY_PRESSURE_ARRAY -> "Place a Banner, then 4 Diamond Blocks 4 blocks N/S/E/W. 4 Obsidian at the 4 diagonals, 3 blocks out. 2 Redstone Blocks at (1E, 3S) and (1W, 3N). Costs 10000 qi. Requires 5 Qi Gathering Arrays. Spiritual pressure — crushes enemies to the ground, disables all flight, and deals constant qi damage.";
            case SLAUGHTER_ARRAY -> "Place a Banner, then 4 Netherite Blocks 3 blocks N/S/E/W. 4 Crying Obsidian at the 4 diagonals, 2 blocks out. 2 Redstone Blocks at (1E, 1N) and (1W, 1S). Costs 8000 qi. Requires 5 Qi Gathering Arrays. All non-allies within 35 blocks are annihilated with devastating qi damage.";
            case DEMONIC_DEVOURING_ARRAY -> "Place a Banner, then 4 Sculk Catalysts 3 blocks N/S/E/W. 4 Soul Sand at the 4 diagonals, 2 blocks out. 2 Redstone Blocks 4 blocks East and West. Costs 15000 qi. Requires 8 Qi Gathering Arrays. Devours all living beings — if the activator stands within, their deaths become cultivation.";
        };
    }
}
