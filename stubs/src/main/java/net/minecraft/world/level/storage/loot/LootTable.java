// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.storage.loot;

import com.mojang.serialization.Codec;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * A loot table: plain entries, each an item stack with a chance, optional conditions and
 * functions. A roll keeps each entry whose chance and conditions pass, after its functions.
 */
public class LootTable {
    public static final Codec<ResourceKey<LootTable>> KEY_CODEC = ResourceKey.codec(Registries.LOOT_TABLE);
    public static final LootTable EMPTY = new LootTable(List.of(), null);

    private final List<Entry> entries;
    private final Identifier id;

    public LootTable(List<Entry> entries, Identifier id) {
        this.entries = List.copyOf(entries);
        this.id = id;
    }

    public List<Entry> entries() {
        return entries;
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        return getRandomItems(params, params.getLevel() == null ? RandomSource.create() : params.getLevel().getRandom());
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) {
        return getRandomItems(params, RandomSource.create(seed));
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, RandomSource random) {
        LootContext context = new LootContext(params, random, id);
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (Entry entry : entries) {
            if (random.nextFloat() >= entry.chance()) continue;
            boolean pass = true;
            for (LootItemCondition c : entry.conditions()) {
                if (!c.test(context)) {
                    pass = false;
                    break;
                }
            }
            if (!pass) continue;
            ItemStack stack = entry.stack().copy();
            for (LootItemFunction f : entry.functions()) stack = f.apply(stack, context);
            if (!stack.isEmpty()) out.add(stack);
        }
        return out;
    }

    /** Puts a roll into the container's first empty slots. */
    public void fill(Container container, LootParams params, long seed) {
        if (!(container instanceof net.minecraft.world.level.block.entity.ContainerBlockEntity box)) return;
        int slot = 0;
        for (ItemStack stack : getRandomItems(params, seed)) {
            while (slot < box.getContainerSize() && !box.getItem(slot).isEmpty()) slot++;
            if (slot >= box.getContainerSize()) break;
            box.setItem(slot++, stack);
        }
    }

    /** One possible drop. */
    public record Entry(ItemStack stack, float chance, List<LootItemCondition> conditions, List<LootItemFunction> functions) {
        public Entry(ItemStack stack, float chance) {
            this(stack, chance, List.of(), List.of());
        }
    }
}
