// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.commands.arguments;

import com.mojang.datafixers.util.Either;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * Unlike the game's class, this one is not an argument type. It only holds the result records and
 * parses nothing.
 */
public class ResourceOrTagKeyArgument<T> {
    /** A registry entry's key, or a tag of the registry ('#' written before it). */
    public interface Result<T> extends Predicate<Holder<T>> {
        Either<ResourceKey<T>, TagKey<T>> unwrap();

        <E> Optional<Result<E>> cast(ResourceKey<? extends Registry<E>> registry);

        String asPrintable();
    }

    public record ResourceResult<T>(ResourceKey<T> key) implements Result<T> {
        @Override
        public Either<ResourceKey<T>, TagKey<T>> unwrap() {
            return Either.left(key);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Result<E>> cast(ResourceKey<? extends Registry<E>> registry) {
            return key.cast(registry).map(k -> (Result<E>) (Result<?>) this);
        }

        @Override
        public boolean test(Holder<T> holder) {
            return holder.is(key);
        }

        @Override
        public String asPrintable() {
            return key.identifier().toString();
        }
    }

    public record TagResult<T>(TagKey<T> key) implements Result<T> {
        @Override
        public Either<ResourceKey<T>, TagKey<T>> unwrap() {
            return Either.right(key);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Result<E>> cast(ResourceKey<? extends Registry<E>> registry) {
            return key.cast(registry).map(k -> (Result<E>) (Result<?>) this);
        }

        @Override
        public boolean test(Holder<T> holder) {
            return holder.is(key);
        }

        @Override
        public String asPrintable() {
            return "#" + key.location();
        }
    }
}
