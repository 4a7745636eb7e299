// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** A kind of data component, with how it is saved and sent. */
public class DataComponentType<T> {
    private final Codec<T> codec;
    private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
    private String name = "unregistered";

    protected DataComponentType(Codec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
        this.codec = codec;
        this.streamCodec = streamCodec;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    public Codec<T> codec() {
        return codec;
    }

    public Codec<T> codecOrThrow() {
        if (codec == null) {
            throw new IllegalStateException(this + " is not a persistent component");
        }
        return codec;
    }

    public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
        return streamCodec;
    }

    public boolean isTransient() {
        return codec == null;
    }

    /** Names the type (for messages). */
    public DataComponentType<T> named(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class Builder<T> {
        private Codec<T> codec;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        /**
         * Does nothing here; in Minecraft it makes the type cache its encoded values.
         */
        public Builder<T> cacheEncoding() {
            return this;
        }

        /**
         * Builds even with neither codec set; Minecraft derives a stream codec from the codec and
         * throws when both are missing.
         */
        public DataComponentType<T> build() {
            return new DataComponentType<>(codec, streamCodec);
        }
    }
}
