// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** All registries: the built-in ones and the datapack ones a server holds. */
public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = new ImmutableRegistryAccess(Map.of(), false);

    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    Stream<RegistryEntry<?>> registries();

    @Override
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default Stream<ResourceKey<? extends Registry<?>>> listRegistryKeys() {
        return registries().map(RegistryEntry::key);
    }

    default Frozen freeze() {
        // Copies the registries unchanged; the host freezes each one here.
        Map<ResourceKey<? extends Registry<?>>, Registry<?>> all = new LinkedHashMap<>();
        registries().forEach(e -> all.put(e.key(), e.value()));
        return new ImmutableRegistryAccess(all, false);
    }

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
    }

    interface Frozen extends RegistryAccess {
    }

    /**
     * Registries by key, then the built-in ones. With open set, a registry asked for that is neither is made
     * (empty) and kept, so a datapack registry without data files still answers.
     */
    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries;
        private final boolean open;

        public ImmutableRegistryAccess(Map<? extends ResourceKey<? extends Registry<?>>, ? extends Registry<?>> registries,
                boolean open) {
            this.registries = new LinkedHashMap<>(registries);
            this.open = open;
        }

        /** A server's registries: the built-in ones, plus datapack ones made on first use. */
        public static ImmutableRegistryAccess server() {
            return new ImmutableRegistryAccess(Map.of(), true);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public synchronized <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> r = registries.get(key);
            // The host's version answers only from its own map; this one falls back to the
            // built-in registries.
            if (r == null) r = BuiltInRegistries.REGISTRY.getValue(key.identifier());
            if (r == null && open) {
                r = new MappedRegistry<>((ResourceKey) key);
                registries.put(key, r);
            }
            return Optional.ofNullable((Registry<E>) r);
        }

        /** Adds (or replaces) a registry, as the datapack registries are loaded. */
        public synchronized void put(Registry<?> registry) {
            registries.put(registry.key(), registry);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public synchronized Stream<RegistryEntry<?>> registries() {
            Map<ResourceKey<? extends Registry<?>>, Registry<?>> all = new LinkedHashMap<>();
            for (Registry<?> r : BuiltInRegistries.REGISTRY) all.put(r.key(), r);
            all.putAll(registries);
            return all.values().stream().map(r -> new RegistryEntry(r.key(), r));
        }
    }
}
