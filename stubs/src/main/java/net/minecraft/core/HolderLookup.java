// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface HolderLookup<T> extends HolderGetter<T> {
    Stream<Holder.Reference<T>> listElements();

    Stream<HolderSet.Named<T>> listTags();

    default Stream<ResourceKey<T>> listElementIds() {
        return listElements().map(Holder.Reference::key);
    }

    default Stream<TagKey<T>> listTagIds() {
        return listTags().map(HolderSet.Named::key);
    }

    default HolderLookup<T> filterElements(Predicate<T> test) {
        HolderLookup<T> self = this;
        return new HolderLookup<>() {
            @Override
            public Stream<Holder.Reference<T>> listElements() {
                return self.listElements().filter(h -> test.test(h.value()));
            }

            @Override
            public Stream<HolderSet.Named<T>> listTags() {
                return self.listTags();
            }

            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
                return self.get(key).filter(h -> test.test(h.value()));
            }

            @Override
            public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
                return self.get(tag);
            }
        };
    }

    interface RegistryLookup<T> extends HolderLookup<T> {
        ResourceKey<? extends Registry<? extends T>> key();
    }

    /** All registries by key. */
    interface Provider {
        <T> Optional<? extends RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);

        Stream<ResourceKey<? extends Registry<?>>> listRegistryKeys();

        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Registry " + key.identifier() + " not found"));
        }

        default <T> Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
            return lookup(ResourceKey.<T>createRegistryKey(key.registry())).flatMap(r -> r.get(key));
        }

        default <T> Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
            return this.<T>lookup(tag.registry()).flatMap(r -> r.get(tag));
        }

        default <T> HolderSet.Named<T> getOrThrow(TagKey<T> tag) {
            return get(tag).orElseThrow(() -> new IllegalStateException("Missing tag " + tag));
        }

        default <T> Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
            return get(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
        }

        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return RegistryOps.create(ops, this);
        }
    }
}
