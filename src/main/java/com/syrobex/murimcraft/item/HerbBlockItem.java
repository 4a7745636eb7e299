package com.syrobex.murimcraft.item;

import com.syrobex.murimcraft.fengshui.FengShuiElement;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Block-aware herb item. Right-clicking it in the world plants the herb block where you clicked;
 * using the item (eat animation) applies the herb's raw effect directly.
 * Also displays the herb's element in the tooltip.
 */
public class HerbBlockItem extends BlockItem {

    /**
     * Name spliced into the chat message sent when eating finishes; the tooltip does not use it.
     */
    private final String herbDisplayName;
    /**
     * Registry holder handed straight to MobEffectInstance when eating finishes.
     */
    private final DeferredHolder<MobEffect, MobEffect> effect;
    private final int effectDurationTicks;
    private final FengShuiElement element;

    public HerbBlockItem(
            Block block,
            Properties properties,
            String herbDisplayName,
            DeferredHolder<MobEffect, MobEffect> effect,
            int durationSec,
            FengShuiElement element) {
        super(block, properties);
        this.herbDisplayName = herbDisplayName;
        this.effect = effect;
        // Seconds become game ticks at 20 per second, so durationSec 30 gives 600 ticks.
        this.effectDurationTicks = durationSec * 20;
        this.element = element;
    }

    // ---- Animation: EAT ----

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.EAT;
    }

    /**
     * Ticks the player must keep holding use before finishUsingItem runs; 40 ticks is two seconds.
     */
    @Override public int getUseDuration(ItemStack stack, LivingEntity user) { return 40; }

    // ---- Right-click-in-air: start consuming ----

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Eating starts no matter how hungry the player is; the effect and the shrink are left to
        // finishUsingItem.
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    // ---- On finish: apply raw herb effect ----

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Runs only on the server and only for players; on the client, or for any other living
        // entity, the stack is returned unchanged.
        if (!level.isClientSide() && entity instanceof Player player) {
            // Amplifier 0 means effect level I.
            player.addEffect(new MobEffectInstance(effect, effectDurationTicks, 0));
            player.sendSystemMessage(Component.literal(
                    "The raw " + herbDisplayName + " floods your meridians with unrefined spiritual energy."));
            // Creative build mode keeps the herb; otherwise one item is taken from the stack.
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
        }
        return stack;
    }

    // ---- Tooltip with element ----

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // Color-code the element name
        ChatFormatting elementColor = switch (element) {
            case WOOD  -> ChatFormatting.GREEN;
            case FIRE  -> ChatFormatting.RED;
            case EARTH -> ChatFormatting.GOLD;
            case METAL -> ChatFormatting.WHITE;
            case WATER -> ChatFormatting.BLUE;
            // Any element other than the five listed falls back to gray.
            default    -> ChatFormatting.GRAY;
        };
        // The element's own display name plus " Element", in the colour chosen above.
        tooltip.accept(Component.literal(element.getDisplayName() + " Element").withStyle(elementColor));
        tooltip.accept(Component.literal("Edible raw — meditate to absorb the spiritual energy.")
                .withStyle(ChatFormatting.DARK_GREEN));
        tooltip.accept(Component.literal("Can also be refined into potions for stronger effects.")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
