// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentExactPredicate;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** What a trade asks for: an item, a count, and components the stack must have. */
public record ItemCost(Holder<Item> item, int count, DataComponentExactPredicate components) {
    /**
     * Reads only id and count; Minecraft's codec also reads a components field.
     */
    public static final Codec<ItemCost> CODEC = RecordCodecBuilder.create(i -> i.group(
        Item.CODEC.fieldOf("id").forGetter(ItemCost::item),
        Codec.INT.optionalFieldOf("count", 1).forGetter(ItemCost::count)
    ).apply(i, (item, count) -> new ItemCost(item, count, DataComponentExactPredicate.EMPTY)));

    public ItemCost(ItemLike item) {
        this(item, 1);
    }

    public ItemCost(ItemLike item, int count) {
        this(item.asItem().builtInRegistryHolder(), count, DataComponentExactPredicate.EMPTY);
    }

    public ItemCost(Holder<Item> item, int count) {
        this(item, count, DataComponentExactPredicate.EMPTY);
    }

    public ItemStack itemStack() {
        return new ItemStack(item.value(), count);
    }

    public boolean test(ItemStack stack) {
        return stack.is(item.value()) && components.test(stack.getComponents());
    }
}
