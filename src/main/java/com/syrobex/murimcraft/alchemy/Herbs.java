package com.syrobex.murimcraft.alchemy;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.NewDatapackRegistryEvent;

/**
 * The herb species declared in data ({@code murimcraft:herb}, one {@link Herb} per herb id) and the
 * lookups by herb id and by the item a herb is.
 */
public final class Herbs {
    private Herbs() {}

    /**
     * Data files for it sit under the herb directory of the murimcraft namespace.
     */
    public static final ResourceKey<Registry<Herb>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("murimcraft", "herb"));

    /** Herbs are synced, since tooltips read them on the client. */
    public static void register(IEventBus modBus) {
        // The second codec is the network codec; without it the registry would not reach clients.
        modBus.addListener(NewDatapackRegistryEvent.class,
                event -> event.worldRegistry(REGISTRY, Herb.CODEC, Herb.CODEC));
    }

    /** The herb registered under {@code id}; failing that, the herb whose item is {@code id}. */
    public static Optional<Herb> lookup(HolderLookup.Provider registries, Identifier id) {
        var lookup = registries.lookup(REGISTRY);
        // Without the registry nothing is found, whatever the id.
        if (lookup.isEmpty()) return Optional.empty();
        Optional<Herb> byKey = lookup.get().get(ResourceKey.create(REGISTRY, id)).map(h -> h.value());
        if (byKey.isPresent()) return byKey;
        // A scan over every herb; if two herbs share an item, the first in registry order wins.
        return lookup.get().listElements().map(h -> h.value()).filter(h -> h.item().equals(id)).findFirst();
    }

    /** The herb this item is, if any. */
    public static Optional<Herb> of(HolderLookup.Provider registries, Item item) {
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        var lookup = registries.lookup(REGISTRY);
        if (lookup.isEmpty()) return Optional.empty();
        // The same scan as lookup's fallback, so both agree on which herb an item is.
        return lookup.get().listElements().map(h -> h.value()).filter(h -> h.item().equals(id)).findFirst();
    }
}
