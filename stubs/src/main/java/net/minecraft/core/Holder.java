// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core;

import com.mojang.datafixers.util.Either;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

/** A registry entry, or a plain value wrapped as one. */
public interface Holder<T> {
    T value();

    boolean isBound();

    Optional<ResourceKey<T>> unwrapKey();

    Stream<TagKey<T>> tags();

    Kind kind();

    default boolean is(Identifier id) {
        return unwrapKey().map(k -> k.identifier().equals(id)).orElse(false);
    }

    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(k -> k == key).orElse(false);
    }

    default boolean is(Predicate<ResourceKey<T>> test) {
        return unwrapKey().map(test::test).orElse(false);
    }

    default boolean is(TagKey<T> tag) {
        return tags().anyMatch(tag::equals);
    }

    default boolean is(Holder<T> other) {
        return this == other || unwrapKey().isPresent() && unwrapKey().equals(other.unwrapKey())
                || value() == other.value();
    }

    default Either<ResourceKey<T>, T> unwrap() {
        Optional<ResourceKey<T>> key = unwrapKey();
        return key.isPresent() ? Either.left(key.get()) : Either.right(value());
    }

    default ResourceKey<T> getKey() {
        return unwrapKey().orElse(null);
    }

    default String getRegisteredName() {
        return unwrapKey().map(k -> k.identifier().toString()).orElse("[unregistered]");
    }

    /** The value this entry has in a NeoForge data map (null when none). */
    default <A> A getData(DataMapType<T, A> type) {
        return null;
    }

    default Holder<T> getDelegate() {
        return this;
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    enum Kind {
        REFERENCE, DIRECT
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public boolean isBound() {
            return true;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.empty();
        }

        @Override
        public Stream<TagKey<T>> tags() {
            return Stream.empty();
        }

        @Override
        public Kind kind() {
            return Kind.DIRECT;
        }

        @Override
        public boolean is(Holder<T> other) {
            return value == other.value();
        }
    }

    /** An entry of a registry: its key, value and tags. */
    class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private ResourceKey<T> key;
        private T value;
        private Set<TagKey<T>> tags = Set.of();

        public Reference(Registry<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public static <T> Reference<T> createStandAlone(Registry<T> owner, ResourceKey<T> key) {
            return new Reference<>(owner, key, null);
        }

        public static <T> Reference<T> createIntrusive(Registry<T> owner, T value) {
            return new Reference<>(owner, null, value);
        }

        public ResourceKey<T> key() {
            if (key == null) throw new IllegalStateException("Trying to access unbound value '" + value + "' from registry " + owner);
            return key;
        }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner);
            return value;
        }

        public Registry<T> owner() {
            return owner;
        }

        public void bindKey(ResourceKey<T> key) {
            this.key = key;
        }

        public void bindValue(T value) {
            this.value = value;
        }

        public void bindTags(Collection<TagKey<T>> tags) {
            this.tags = Set.copyOf(tags);
        }

        @Override
        public boolean isBound() {
            return key != null && value != null;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.ofNullable(key);
        }

        @Override
        public Stream<TagKey<T>> tags() {
            return owner != null && key != null ? owner.tagsOf(this) : tags.stream();
        }

        @Override
        public Kind kind() {
            return Kind.REFERENCE;
        }

        @Override
        public <A> A getData(DataMapType<T, A> type) {
            return owner == null || key == null ? null : owner.getData(type, key);
        }

        /**
         * Minecraft's Holder.Reference keeps Object's identity equality; this stub counts any
         * reference holder with the same key as equal, and hashCode follows the key.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Any registry entry of the same key is equal, a NeoForge DeferredHolder included.
            return o instanceof Holder<?> h && h.kind() == Kind.REFERENCE && key != null
                    && h.unwrapKey().orElse(null) == key;
        }

        @Override
        public int hashCode() {
            return key != null ? key.hashCode() : System.identityHashCode(this);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
