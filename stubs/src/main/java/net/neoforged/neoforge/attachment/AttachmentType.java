// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.attachment;

import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.mojang.serialization.MapCodec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;

/** A kind of data that holders carry: its default, and whether it is saved, kept on death and synced. */
public final class AttachmentType<T> {
    final Function<IAttachmentHolder, T> defaultValueSupplier;
    final MapCodec<T> codec;
    final Predicate<? super T> shouldSerialize;
    final boolean copyOnDeath;
    final AttachmentSyncHandler<T> syncHandler;

    private AttachmentType(Builder<T> builder) {
        this.defaultValueSupplier = builder.defaultValueSupplier;
        this.codec = builder.codec;
        this.shouldSerialize = builder.shouldSerialize;
        this.copyOnDeath = builder.copyOnDeath;
        this.syncHandler = builder.syncHandler;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValueSupplier) {
        return new Builder<>(holder -> defaultValueSupplier.get());
    }

    public static <T> Builder<T> builder(Function<IAttachmentHolder, T> defaultValueConstructor) {
        return new Builder<>(defaultValueConstructor);
    }

    public T defaultValue(IAttachmentHolder holder) {
        return defaultValueSupplier.apply(holder);
    }

    /** The codec that saves it, or null when it is not saved. */
    public MapCodec<T> codec() {
        return codec;
    }

    public boolean shouldSerialize(T value) {
        return codec != null && shouldSerialize.test(value);
    }

    public boolean copyOnDeath() {
        return copyOnDeath;
    }

    /** The sync handler, or null when it is not synced. */
    public AttachmentSyncHandler<T> syncHandler() {
        return syncHandler;
    }

    public static class Builder<T> {
        private final Function<IAttachmentHolder, T> defaultValueSupplier;
        private MapCodec<T> codec;
        private Predicate<? super T> shouldSerialize = t -> true;
        private boolean copyOnDeath;
        private AttachmentSyncHandler<T> syncHandler;

        private Builder(Function<IAttachmentHolder, T> defaultValueSupplier) {
            this.defaultValueSupplier = defaultValueSupplier;
        }

        public Builder<T> serialize(MapCodec<T> codec) {
            return serialize(codec, t -> true);
        }

        public Builder<T> serialize(MapCodec<T> codec, Predicate<? super T> shouldSerialize) {
            this.codec = codec;
            this.shouldSerialize = shouldSerialize;
            return this;
        }

        public Builder<T> copyOnDeath() {
            if (codec == null) {
                throw new IllegalStateException("copyOnDeath requires a serializer");
            }
            this.copyOnDeath = true;
            return this;
        }

        public Builder<T> sync(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            return sync((holder, to) -> true, streamCodec);
        }

        public Builder<T> sync(BiPredicate<IAttachmentHolder, ServerPlayer> sendToPlayer,
                StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            return sync(new AttachmentSyncHandler<T>() {
                @Override
                public boolean sendToPlayer(IAttachmentHolder holder, ServerPlayer to) {
                    return sendToPlayer.test(holder, to);
                }

                @Override
                public void write(RegistryFriendlyByteBuf buf, T attachment, boolean initialSync) {
                    streamCodec.encode(buf, attachment);
                }

                @Override
                public T read(IAttachmentHolder holder, RegistryFriendlyByteBuf buf, T previousValue) {
                    return streamCodec.decode(buf);
                }
            });
        }

        public Builder<T> sync(AttachmentSyncHandler<T> handler) {
            this.syncHandler = handler;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
