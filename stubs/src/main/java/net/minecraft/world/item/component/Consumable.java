// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.consume_effects.ConsumeEffect;
import net.minecraft.world.level.Level;

/** How an item is eaten or drunk: how long it takes, its look, and the effects that follow. */
public record Consumable(float consumeSeconds, ItemUseAnimation animation, Holder<SoundEvent> sound,
                         boolean hasConsumeParticles, List<ConsumeEffect> onConsumeEffects) {
    public static Builder builder() {
        return new Builder();
    }

    public static Consumable defaultFood() {
        return builder().build();
    }

    public int consumeTicks() {
        return (int) (consumeSeconds * 20.0F);
    }

    public boolean canConsume(LivingEntity entity, ItemStack stack) {
        FoodProperties food = stack.get(net.minecraft.core.component.DataComponents.FOOD);
        return food == null || !(entity instanceof Player p) || p.canEat(food.canAlwaysEat());
    }

    /** Starts eating, or eats at once when it takes no time. */
    public InteractionResult startConsuming(LivingEntity entity, ItemStack stack, InteractionHand hand) {
        if (!canConsume(entity, stack)) {
            return InteractionResult.FAIL;
        }
        if (consumeTicks() > 0) {
            entity.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        ItemStack result = onConsume(entity.level(), entity, stack);
        entity.setItemInHand(hand, result);
        return InteractionResult.CONSUME;
    }

    /** Feeds the eater, runs the consume effects and uses up one of the stack. */
    public ItemStack onConsume(Level level, LivingEntity entity, ItemStack stack) {
        // Plays no eating sound and shows no particles, unlike Minecraft's onConsume, which does
        // both as part of consuming.
        FoodProperties food = stack.get(net.minecraft.core.component.DataComponents.FOOD);
        if (food != null && entity instanceof Player p) {
            p.getFoodData().eat(food);
        }
        for (ConsumeEffect e : onConsumeEffects) {
            e.apply(level, stack, entity);
        }
        UseRemainder remainder = stack.get(net.minecraft.core.component.DataComponents.USE_REMAINDER);
        boolean infinite = entity instanceof Player p && p.hasInfiniteMaterials();
        stack.consume(1, entity);
        if (remainder != null && !infinite) {
            ItemStack left = remainder.convertInto().create();
            if (stack.isEmpty()) {
                return left;
            }
            if (entity instanceof Player p && !p.getInventory().add(left)) {
                p.drop(left, false);
            }
        }
        return stack;
    }

    public static class Builder {
        private float consumeSeconds = 1.6F;
        private ItemUseAnimation animation = ItemUseAnimation.EAT;
        /**
         * The sound starts as null here, where Minecraft's builder starts it at the generic eating
         * sound, so a Consumable built without calling sound(...) carries no sound.
         */
        private Holder<SoundEvent> sound;
        private boolean hasConsumeParticles = true;
        private final List<ConsumeEffect> onConsumeEffects = new ArrayList<>();

        public Builder consumeSeconds(float seconds) {
            this.consumeSeconds = seconds;
            return this;
        }

        public Builder animation(ItemUseAnimation animation) {
            this.animation = animation;
            return this;
        }

        public Builder sound(Holder<SoundEvent> sound) {
            this.sound = sound;
            return this;
        }

        public Builder hasConsumeParticles(boolean particles) {
            this.hasConsumeParticles = particles;
            return this;
        }

        public Builder onConsume(ConsumeEffect effect) {
            this.onConsumeEffects.add(effect);
            return this;
        }

        public Consumable build() {
            return new Consumable(consumeSeconds, animation, sound, hasConsumeParticles, List.copyOf(onConsumeEffects));
        }
    }
}
