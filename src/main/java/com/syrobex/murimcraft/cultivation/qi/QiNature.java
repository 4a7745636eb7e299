package com.syrobex.murimcraft.cultivation.qi;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

/**
 * The qi an item or entity type carries: its type, an optional impurity, a share and who may eat it.
 * Read from the {@code murimcraft:qi_nature} data maps on items and entity types.
 */
public record QiNature(
        Identifier type,
        Optional<Either<Float, List<Float>>> impurity,   // one fixed value, or one value per grade
        float share,
        Eaters eaters) {

    /** Who can take this qi: ANY (default) or POISON. */
    public enum Eaters {
        ANY, POISON;
        public static final Codec<Eaters> CODEC = DataCodecs.enumCodec(Eaters.class);
    }

    public static final Codec<QiNature> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("type").forGetter(QiNature::type),
            Codec.either(DataCodecs.UNIT,
                    DataCodecs.UNIT.listOf(1, 5)).optionalFieldOf("impurity").forGetter(QiNature::impurity),
            DataCodecs.UNIT.optionalFieldOf("share", 0f).forGetter(QiNature::share),
            Eaters.CODEC.optionalFieldOf("eaters", Eaters.ANY).forGetter(QiNature::eaters))
    .apply(i, QiNature::new));

    public static final DataMapType<Item, QiNature> ITEMS = DataMapType.builder(
            Identifier.fromNamespaceAndPath("murimcraft", "qi_nature"),
            Registries.ITEM, CODEC).synced(CODEC, false).build();

    public static final DataMapType<EntityType<?>, QiNature> ENTITIES = DataMapType.builder(
            Identifier.fromNamespaceAndPath("murimcraft", "qi_nature"),
            Registries.ENTITY_TYPE, CODEC).synced(CODEC, false).build();

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterDataMapTypesEvent e) -> {
            e.register(ITEMS);
            e.register(ENTITIES);
        });
    }

    /**
     * Impurity at {@code grade}: the fixed value, or the list entry with the grade clamped to the list;
     * {@code fallback} when no impurity is set.
     */
    public float impurity(int grade, float fallback) {
        if (impurity.isEmpty()) return fallback;
        // Out-of-range grades take the nearest end of the list; grade -3 reads the first entry.
        return impurity.get().map(f -> f, l -> l.get(Math.clamp(grade, 0, l.size() - 1)));
    }

    public static Optional<QiNature> of(Item item) {
        // Items without a map entry give empty.
        return Optional.ofNullable(item.builtInRegistryHolder().getData(ITEMS));
    }

    public static Optional<QiNature> of(EntityType<?> type) {
        return Optional.ofNullable(type.builtInRegistryHolder().getData(ENTITIES));
    }
}
