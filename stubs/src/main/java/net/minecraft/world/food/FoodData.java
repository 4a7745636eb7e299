// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.food;

import net.minecraft.server.level.ServerPlayer;

/** Food level, saturation and exhaustion, drained and refilled as the game does. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;
    private int tickTimer;

    public void eat(int food, float saturationModifier) {
        foodLevel = Math.max(0, Math.min(20, foodLevel + food));
        saturationLevel = Math.max(0.0F, Math.min(saturationLevel + food * saturationModifier * 2.0F, foodLevel));
    }

    public void eat(FoodProperties food) {
        eat(food.nutrition(), food.saturation() / Math.max(1, food.nutrition()) / 2.0F);
    }

    /** Turns exhaustion into lost saturation, then lost food; heals a well-fed player slowly. */
    public void tick(ServerPlayer player) {
        if (exhaustionLevel > 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) {
                saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            } else {
                foodLevel = Math.max(foodLevel - 1, 0);
            }
        }
        // No starvation damage at zero food and no fast healing from saturation here, unlike the
        // game.
        if (foodLevel >= 18 && player.isHurt()) {
            if (++tickTimer >= 80) {
                player.heal(1.0F);
                addExhaustion(6.0F);
                tickTimer = 0;
            }
        } else {
            tickTimer = 0;
        }
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int level) {
        this.foodLevel = level;
    }

    public boolean needsFood() {
        return foodLevel < 20;
    }

    public void addExhaustion(float amount) {
        this.exhaustionLevel = Math.min(exhaustionLevel + amount, 40.0F);
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }

    public void setSaturation(float saturation) {
        this.saturationLevel = saturation;
    }
}
