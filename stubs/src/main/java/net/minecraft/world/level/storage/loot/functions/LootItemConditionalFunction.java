// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.datafixers.Products;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** A loot function that runs only when its condition (if any) passes. */
public abstract class LootItemConditionalFunction implements LootItemFunction {
    protected final Optional<Holder<LootItemCondition>> predicates;

    protected LootItemConditionalFunction(Optional<Holder<LootItemCondition>> predicates) {
        this.predicates = predicates;
    }

    /** The codec field shared by conditional functions: an optional condition. */
    protected static <T extends LootItemConditionalFunction> Products.P1<RecordCodecBuilder.Mu<T>, Optional<Holder<LootItemCondition>>>
            commonFields(RecordCodecBuilder.Instance<T> instance) {
        // Conditions are never read from data here, so predicates always stays empty, unlike
        // Minecraft, which reads a conditions list.
        return instance.group(com.mojang.serialization.MapCodec.<Optional<Holder<LootItemCondition>>>unit(Optional.empty())
                .forGetter(f -> f.predicates));
    }

    @Override
    public final ItemStack apply(ItemStack stack, LootContext context) {
        if (predicates.isPresent() && !predicates.get().value().test(context)) return stack;
        return run(stack, context);
    }

    protected abstract ItemStack run(ItemStack stack, LootContext context);
}
