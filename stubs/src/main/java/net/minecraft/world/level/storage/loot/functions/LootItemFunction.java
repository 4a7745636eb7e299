// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.Set;
import java.util.function.BiFunction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/** A change to a rolled stack. */
public interface LootItemFunction extends BiFunction<ItemStack, LootContext, ItemStack> {
    /** A function as data writes it: its type's id under "function", beside the type's own fields. */
    Codec<LootItemFunction> ROOT_CODEC = BuiltInRegistries.LOOT_FUNCTION_TYPE.byNameCodec()
            .dispatch("function", LootItemFunction::codec, c -> c);

    MapCodec<? extends LootItemFunction> codec();

    default Set<ContextKey<?>> getReferencedContextParams() {
        return Set.of();
    }
}
