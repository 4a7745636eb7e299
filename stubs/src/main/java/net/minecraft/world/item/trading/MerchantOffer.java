// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.trading;

import java.util.Optional;
import net.minecraft.world.item.ItemStack;

/** One trade: its costs, result, uses and price changes. */
public class MerchantOffer {
    /**
     * Unlike Minecraft's offer codec, this one has no rewardExp field, so that flag is neither
     * saved nor read.
     */
    public static final com.mojang.serialization.Codec<MerchantOffer> CODEC =
        com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
            ItemCost.CODEC.fieldOf("buy").forGetter(o -> o.baseCostA),
            ItemCost.CODEC.optionalFieldOf("buyB").forGetter(o -> o.costB),
            ItemStack.CODEC.fieldOf("sell").forGetter(o -> o.result),
            com.mojang.serialization.Codec.INT.optionalFieldOf("uses", 0).forGetter(o -> o.uses),
            com.mojang.serialization.Codec.INT.optionalFieldOf("maxUses", 4).forGetter(o -> o.maxUses),
            com.mojang.serialization.Codec.INT.optionalFieldOf("xp", 1).forGetter(o -> o.xp),
            com.mojang.serialization.Codec.FLOAT.optionalFieldOf("priceMultiplier", 0.0F).forGetter(o -> o.priceMultiplier),
            com.mojang.serialization.Codec.INT.optionalFieldOf("specialPrice", 0).forGetter(o -> o.specialPriceDiff),
            com.mojang.serialization.Codec.INT.optionalFieldOf("demand", 0).forGetter(o -> o.demand)
        ).apply(i, (a, b, r, u, m, x, p, sp, d) -> {
            MerchantOffer o = new MerchantOffer(a, b, r, u, m, x, p);
            o.specialPriceDiff = sp;
            o.demand = d;
            return o;
        }));
    private final ItemCost baseCostA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    /**
     * Always true in this stub, which has no way to change it, while Minecraft's offer can carry
     * false from its saved data.
     */
    private boolean rewardExp = true;
    private int specialPriceDiff;
    /**
     * Demand changes here only by decoding or copying; Minecraft's offer also recomputes it from
     * uses and max uses when demand is updated, which raises the first cost.
     */
    private int demand;
    private final float priceMultiplier;
    private final int xp;

    public MerchantOffer(ItemCost costA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, Optional.empty(), result, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, costB, result, 0, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, int xp,
                         float priceMultiplier) {
        this.baseCostA = costA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    public ItemStack getBaseCostA() {
        return baseCostA.itemStack();
    }

    /** The first cost with demand and special price applied, at least 1 and at most the stack size. */
    public ItemStack getCostA() {
        int base = baseCostA.count();
        int extra = Math.max(0, (int) Math.floor(base * demand * priceMultiplier));
        int n = Math.max(1, Math.min(base + extra + specialPriceDiff, getBaseCostA().getMaxStackSize()));
        return baseCostA.itemStack().copyWithCount(n);
    }

    public ItemStack getCostB() {
        return costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY);
    }

    public ItemCost getItemCostA() {
        return baseCostA;
    }

    public Optional<ItemCost> getItemCostB() {
        return costB;
    }

    public ItemStack getResult() {
        return result;
    }

    public ItemStack assemble() {
        return result.copy();
    }

    public int getUses() {
        return uses;
    }

    public void resetUses() {
        this.uses = 0;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public void increaseUses() {
        this.uses++;
    }

    public boolean isOutOfStock() {
        return uses >= maxUses;
    }

    public void setToOutOfStock() {
        this.uses = maxUses;
    }

    public int getDemand() {
        return demand;
    }

    public void addToSpecialPriceDiff(int add) {
        this.specialPriceDiff += add;
    }

    public void resetSpecialPriceDiff() {
        this.specialPriceDiff = 0;
    }

    public int getSpecialPriceDiff() {
        return specialPriceDiff;
    }

    public void setSpecialPriceDiff(int diff) {
        this.specialPriceDiff = diff;
    }

    public float getPriceMultiplier() {
        return priceMultiplier;
    }

    public int getXp() {
        return xp;
    }

    public boolean shouldRewardExp() {
        return rewardExp;
    }

    /** Whether the two stacks pay for this trade. */
    public boolean satisfiedBy(ItemStack a, ItemStack b) {
        if (!baseCostA.test(a) || a.getCount() < getCostA().getCount()) {
            return false;
        }
        if (costB.isEmpty()) {
            return b.isEmpty();
        }
        return costB.get().test(b) && b.getCount() >= costB.get().count();
    }

    public boolean take(ItemStack a, ItemStack b) {
        if (!satisfiedBy(a, b)) {
            return false;
        }
        a.shrink(getCostA().getCount());
        if (!getCostB().isEmpty()) {
            b.shrink(getCostB().getCount());
        }
        return true;
    }

    public MerchantOffer copy() {
        MerchantOffer o = new MerchantOffer(baseCostA, costB, result.copy(), uses, maxUses, xp, priceMultiplier);
        o.specialPriceDiff = specialPriceDiff;
        o.demand = demand;
        return o;
    }
}
