// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.common.loot;

import java.util.List;
import java.util.function.Predicate;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** A loot modifier that applies when all its conditions hold. */
public abstract class LootModifier implements IGlobalLootModifier {
    /** A loot condition read by its "condition" type. */
    public static final Codec<LootItemCondition> CONDITION_CODEC =
            BuiltInRegistries.LOOT_CONDITION_TYPE.byNameCodec().dispatch("condition", LootItemCondition::codec, c -> c);
    public static final Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC =
            CONDITION_CODEC.listOf().xmap(l -> l.toArray(new LootItemCondition[0]), List::of);

    protected final LootItemCondition[] conditions;
    private final int priority;
    private final Predicate<LootContext> combinedConditions;

    protected LootModifier(LootItemCondition[] conditionsIn) {
        this(conditionsIn, 1000);
    }

    protected LootModifier(LootItemCondition[] conditionsIn, int priority) {
        this.conditions = conditionsIn;
        this.priority = priority;
        this.combinedConditions = context -> {
            for (LootItemCondition c : conditionsIn) {
                if (!c.test(context)) {
                    return false;
                }
            }
            return true;
        };
    }

    /** The conditions and priority fields that every loot modifier's codec starts with. */
    protected static <T extends LootModifier> Products.P2<RecordCodecBuilder.Mu<T>, LootItemCondition[], Integer> codecStart(
            RecordCodecBuilder.Instance<T> instance) {
        return instance.group(
                LOOT_CONDITIONS_CODEC.fieldOf("conditions").forGetter(lm -> lm.getConditions()),
                Codec.INT.optionalFieldOf("priority", 1000).forGetter(lm -> lm.priority()));
    }

    @Override
    public final ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        return combinedConditions.test(context) ? doApply(generatedLoot, context) : generatedLoot;
    }

    protected abstract ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    public LootItemCondition[] getConditions() {
        return conditions;
    }

    public int priority() {
        return priority;
    }
}
