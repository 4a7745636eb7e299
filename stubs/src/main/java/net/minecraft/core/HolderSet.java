// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core;

import com.mojang.datafixers.util.Either;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;

/** Several entries: a plain list, or the members of a tag. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default Stream<Holder<T>> stream() {
        return contents().stream();
    }

    default int size() {
        return contents().size();
    }

    default Holder<T> get(int i) {
        return contents().get(i);
    }

    default boolean contains(Holder<T> holder) {
        // Besides equal entries, this stub also counts any entry holding the same value object;
        // Minecraft's tag sets instead ask whether the holder is in the tag.
        for (Holder<T> h : contents()) if (h.equals(holder) || h.value() == holder.value()) return true;
        return false;
    }

    default boolean isBound() {
        return true;
    }

    default Optional<TagKey<T>> unwrapKey() {
        return Optional.empty();
    }

    default Either<TagKey<T>, List<Holder<T>>> unwrap() {
        return unwrapKey().<Either<TagKey<T>, List<Holder<T>>>>map(Either::left).orElseGet(() -> Either.right(contents()));
    }

    default Optional<Holder<T>> getRandomElement(RandomSource random) {
        return contents().isEmpty() ? Optional.empty() : Optional.of(get(random.nextInt(size())));
    }

    @Override
    default Iterator<Holder<T>> iterator() {
        return contents().iterator();
    }

    @SafeVarargs
    static <T> Direct<T> direct(Holder<T>... holders) {
        return new Direct<>(List.of(holders));
    }

    static <T> Direct<T> direct(List<? extends Holder<T>> holders) {
        return new Direct<>(List.copyOf(holders));
    }

    @SafeVarargs
    static <E, T> Direct<T> direct(Function<E, Holder<T>> toHolder, E... values) {
        return direct(toHolder, List.of(values));
    }

    static <E, T> Direct<T> direct(Function<E, Holder<T>> toHolder, Collection<E> values) {
        List<Holder<T>> out = new ArrayList<>();
        for (E e : values) out.add(toHolder.apply(e));
        return new Direct<>(out);
    }

    static <T> Direct<T> empty() {
        return new Direct<>(List.of());
    }

    final class Direct<T> implements HolderSet<T> {
        private final List<Holder<T>> contents;

        Direct(List<Holder<T>> contents) {
            this.contents = contents;
        }

        @Override
        public List<Holder<T>> contents() {
            return contents;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Direct<?> d && contents.equals(d.contents);
        }

        @Override
        public int hashCode() {
            return contents.hashCode();
        }

        @Override
        public String toString() {
            return "DirectSet[" + contents + "]";
        }
    }

    /** The members of a tag. */
    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        /**
         * The set starts empty and still reports bound, so reading it before bind gives no
         * entries; Minecraft's tag set throws IllegalStateException until it is bound.
         */
        private List<Holder<T>> contents = new ArrayList<>();

        public Named(TagKey<T> key) {
            this.key = key;
        }

        public TagKey<T> key() {
            return key;
        }

        public void bind(List<Holder<T>> contents) {
            this.contents = new ArrayList<>(contents);
        }

        @Override
        public List<Holder<T>> contents() {
            return contents;
        }

        @Override
        public Optional<TagKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public String toString() {
            return "NamedSet(" + key + ")" + contents;
        }
    }
}
