// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.storage.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemBlockStatePropertyCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * A loot table, read from {@code data/<ns>/loot_table/<path>.json}: pools of plain item (or empty) entries, with
 * the mod's conditions and functions and the host's {@code minecraft:block_state_property} condition.
 * A roll goes through each pool whose conditions pass, its rolls times picking one entry by weight among those
 * whose conditions pass; an item entry gives one of its item, after the entry's functions and then the pool's.
 */
public class LootTable {
    public static final Codec<ResourceKey<LootTable>> KEY_CODEC = ResourceKey.codec(Registries.LOOT_TABLE);
    public static final LootTable EMPTY = new LootTable(List.of(), null);
    /** A table as its data file writes it: {@code {"pools": [...]}} (other fields are not read). */
    public static final Codec<LootTable> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Pool.CODEC.listOf().optionalFieldOf("pools", List.of()).forGetter(LootTable::pools)
    ).apply(i, pools -> new LootTable(pools, null)));

    static {
        Registry.register(BuiltInRegistries.LOOT_CONDITION_TYPE, "block_state_property", LootItemBlockStatePropertyCondition.CODEC);
    }

    private final List<Pool> pools;
    private final Identifier id;

    public LootTable(List<Pool> pools, Identifier id) {
        this.pools = List.copyOf(pools);
        this.id = id;
    }

    public List<Pool> pools() {
        return pools;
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
        for (Pool pool : pools) {
            if (!passes(pool.conditions(), context)) continue;
            for (int roll = 0; roll < pool.rolls(); roll++) {
                Entry entry = pick(pool.entries(), context, random);
                if (entry == null || entry.item().isEmpty()) continue;
                ItemStack stack = new ItemStack(entry.item().get());
                for (LootItemFunction f : entry.functions()) stack = f.apply(stack, context);
                for (LootItemFunction f : pool.functions()) stack = f.apply(stack, context);
                if (!stack.isEmpty()) out.add(stack);
            }
        }
        return out;
    }

    private static boolean passes(List<LootItemCondition> conditions, LootContext context) {
        for (LootItemCondition c : conditions) {
            if (!c.test(context)) return false;
        }
        return true;
    }

    /** One of the entries whose conditions pass, by weight; null if none. */
    private static Entry pick(List<Entry> entries, LootContext context, RandomSource random) {
        List<Entry> open = new ArrayList<>();
        int total = 0;
        for (Entry e : entries) {
            // Weight here ignores quality and luck, unlike Minecraft, which weighs an entry by
            // weight plus quality times luck, floored at zero.
            if (e.weight() > 0 && passes(e.conditions(), context)) {
                open.add(e);
                total += e.weight();
            }
        }
        if (total == 0) return null;
        int at = random.nextInt(total);
        for (Entry e : open) {
            at -= e.weight();
            if (at < 0) return e;
        }
        return null;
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

    /** A pool: how many times it rolls, its entries, and the conditions and functions of the whole pool. */
    public record Pool(int rolls, List<Entry> entries, List<LootItemCondition> conditions, List<LootItemFunction> functions) {
        /**
         * Rolls is a plain integer here, so a range or other number provider fails to decode, and
         * bonus rolls are not read, unlike Minecraft.
         */
        public static final Codec<Pool> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("rolls").forGetter(Pool::rolls),
                Entry.CODEC.listOf().fieldOf("entries").forGetter(Pool::entries),
                LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("conditions", List.of()).forGetter(Pool::conditions),
                LootItemFunction.ROOT_CODEC.listOf().optionalFieldOf("functions", List.of()).forGetter(Pool::functions)
        ).apply(i, Pool::new));
    }

    /** An entry: {@code minecraft:item} names its item, {@code minecraft:empty} gives nothing. */
    public record Entry(Optional<Item> item, int weight, List<LootItemCondition> conditions, List<LootItemFunction> functions) {
        private static final Identifier ITEM = Identifier.withDefaultNamespace("item");
        private static final Identifier NOTHING = Identifier.withDefaultNamespace("empty");

        public static final Codec<Entry> CODEC = RecordCodecBuilder.<Entry>create(i -> i.group(
                Identifier.CODEC.fieldOf("type").forGetter(e -> e.item().isPresent() ? ITEM : NOTHING),
                BuiltInRegistries.ITEM.byNameCodec().optionalFieldOf("name").forGetter(Entry::item),
                Codec.INT.optionalFieldOf("weight", 1).forGetter(Entry::weight),
                LootItemCondition.DIRECT_CODEC.listOf().optionalFieldOf("conditions", List.of()).forGetter(Entry::conditions),
                LootItemFunction.ROOT_CODEC.listOf().optionalFieldOf("functions", List.of()).forGetter(Entry::functions)
        ).apply(i, (type, item, weight, conditions, functions) -> new Entry(
                type.equals(ITEM) && item.isPresent() ? item : type.equals(NOTHING) ? Optional.empty() : null, weight,
                conditions, functions))).validate(e -> e.item() == null
                        ? DataResult.error(() -> "loot entry: only minecraft:item (with a name) and minecraft:empty are read")
                        : DataResult.success(e));
    }
}
