/*
 * Makes a raw herb edible: right-clicking starts a timed eating use, and when that use completes
 * on the server a player gets the herb's mob effect at amplifier 0 for the configured time, a chat
 * message, and loses one herb unless in creative instant-build mode. All five fields are set once
 * in the constructor and only read afterward, by finishUsingItem and appendHoverText. The tooltip
 * shows the herb's element in a per-element colour, followed by two fixed hint lines.
 */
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Raw herb ingredient — edible, grants a primal version of the herb's effect
 * when consumed directly. Each herb carries a fengshui element.
 */
public class HerbItem extends Item {

    /**
     * Only used inside the chat message sent when the herb is eaten.
     */
    private final String herbDisplayName;
    /**
     * Passed straight to MobEffectInstance as the effect holder when eating finishes.
     */
    private final DeferredHolder<MobEffect,MobEffect> effect;
    private final int effectDurationTicks;

    /** Fengshui element this herb governs. */
    private final FengShuiElement element;

    public HerbItem(Item.Properties properties,
                    String herbDisplayName,
                    DeferredHolder<MobEffect, MobEffect> effect,
                    int durationSeconds,
                    FengShuiElement element) {
        super(properties);
        this.herbDisplayName = herbDisplayName;
        this.effect = effect;
        // Converts seconds to ticks at 20 ticks per second, so 30 seconds becomes 600 ticks.
        this.effectDurationTicks = durationSeconds * 20;
        this.element = element;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Nothing is applied here; the effect waits until the player holds use for the full
        // duration and finishUsingItem runs.
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.EAT;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // The player must keep holding use this many ticks before finishUsingItem is called.
        return 40; // 2 seconds
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // The client and non-player entities fall through untouched, so only a server-side player
        // gets the effect, the message and the stack reduction.
        if (!level.isClientSide() && entity instanceof Player player) {
            player.addEffect(new MobEffectInstance(effect, effectDurationTicks, 0));
            player.sendSystemMessage(Component.literal(
                    "The raw " + herbDisplayName + " floods your meridians with unrefined spiritual energy."));
            // Players with instant-build (creative mode) keep the herb.
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
        }
        // Returns the same stack, possibly shrunk to empty, so the hand keeps whatever is left.
        return stack;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> tooltipComponents, TooltipFlag flag) {
        // WOOD, FIRE, EARTH, METAL and WATER get their own colours; any other element constant
        // falls back to gray.
        ChatFormatting elementColor = switch (element) {
            case WOOD  -> ChatFormatting.GREEN;
            case FIRE  -> ChatFormatting.RED;
            case EARTH -> ChatFormatting.GOLD;
            case METAL -> ChatFormatting.WHITE;
            case WATER -> ChatFormatting.BLUE;
            default    -> ChatFormatting.GRAY;
        };
        tooltipComponents.accept(Component.literal(element.getDisplayName() + " Element").withStyle(elementColor));
        tooltipComponents.accept(Component.literal("Edible raw — meditate to absorb the spiritual energy.").withStyle(ChatFormatting.DARK_GREEN));
        tooltipComponents.accept(Component.literal("Can also be refined into potions for stronger effects.").withStyle(ChatFormatting.DARK_GRAY));
    }
}
