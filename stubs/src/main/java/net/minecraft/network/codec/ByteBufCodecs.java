// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Stream codecs of plain values, and operations that build codecs of lists, maps and optionals. */
public interface ByteBufCodecs {
    int MAX_INITIAL_COLLECTION_SIZE = 65536;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((b, v) -> b.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Short> SHORT = StreamCodec.of((b, v) -> b.writeShort(v), ByteBuf::readShort);
    StreamCodec<ByteBuf, Integer> UNSIGNED_SHORT = StreamCodec.of((b, v) -> b.writeShort(v), ByteBuf::readUnsignedShort);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, OptionalInt> OPTIONAL_VAR_INT = VAR_INT.map(
            i -> i == 0 ? OptionalInt.empty() : OptionalInt.of(i - 1), o -> o.isPresent() ? o.getAsInt() + 1 : 0);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of(FriendlyByteBuf::writeByteArray,
            b -> FriendlyByteBuf.readByteArray(b, Integer.MAX_VALUE));
    StreamCodec<ByteBuf, long[]> LONG_ARRAY = StreamCodec.of((b, v) -> {
        VarInt.write(b, v.length);
        for (long l : v) b.writeLong(l);
    }, b -> {
        long[] out = new long[VarInt.read(b)];
        for (int i = 0; i < out.length; i++) out[i] = b.readLong();
        return out;
    });
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);
    StreamCodec<ByteBuf, Tag> TAG = StreamCodec.of(FriendlyByteBuf::writeNbt, FriendlyByteBuf::readNbt);
    /**
     * A tag that is not a compound decodes to a new empty compound in this stub, while the game
     * throws.
     */
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = TAG.map(t -> t instanceof CompoundTag c ? c : new CompoundTag(), t -> t);
    StreamCodec<ByteBuf, Vector3fc> VECTOR3F = StreamCodec.of((b, v) -> {
        b.writeFloat(v.x());
        b.writeFloat(v.y());
        b.writeFloat(v.z());
    }, b -> new Vector3f(b.readFloat(), b.readFloat(), b.readFloat()));
    StreamCodec<ByteBuf, Quaternionfc> QUATERNIONF = StreamCodec.of((b, q) -> {
        b.writeFloat(q.x());
        b.writeFloat(q.y());
        b.writeFloat(q.z());
        b.writeFloat(q.w());
    }, b -> new Quaternionf(b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat()));

    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((b, s) -> FriendlyByteBuf.writeUtf(b, s, maxLength), b -> FriendlyByteBuf.readUtf(b, maxLength));
    }

    static StreamCodec<ByteBuf, byte[]> byteArray(int maxLength) {
        return StreamCodec.of((b, v) -> {
            if (v.length > maxLength) throw new IllegalStateException("ByteArray with size " + v.length + " is bigger than allowed " + maxLength);
            FriendlyByteBuf.writeByteArray(b, v);
        }, b -> FriendlyByteBuf.readByteArray(b, maxLength));
    }

    /** The value as a tag, written with the tag codec. */
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        return StreamCodec.of((b, v) -> FriendlyByteBuf.writeNbt(b, codec.encodeStart(NbtOps.INSTANCE, v).getOrThrow()),
                b -> codec.parse(NbtOps.INSTANCE, FriendlyByteBuf.readNbt(b)).getOrThrow());
    }

    static <T> StreamCodec<ByteBuf, T> fromCodecTrusted(Codec<T> codec) {
        // Identical to fromCodec in this stub; in the game the trusted codec reads without the
        // size limit of the plain one.
        return fromCodec(codec);
    }

    /** The value as a tag, written with registry-aware ops over the buffer's registries. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        return StreamCodec.of((b, v) -> FriendlyByteBuf.writeNbt(b,
                        codec.encodeStart(RegistryOps.create(NbtOps.INSTANCE, b.registryAccess()), v).getOrThrow()),
                b -> codec.parse(RegistryOps.create(NbtOps.INSTANCE, b.registryAccess()), FriendlyByteBuf.readNbt(b)).getOrThrow());
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> codec) {
        return StreamCodec.of((b, o) -> {
            b.writeBoolean(o.isPresent());
            o.ifPresent(v -> codec.encode(b, v));
        }, b -> b.readBoolean() ? Optional.of(codec.decode(b)) : Optional.empty());
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory,
            StreamCodec<? super B, V> codec) {
        return collection(factory, codec, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory,
            StreamCodec<? super B, V> codec, int maxSize) {
        return StreamCodec.of((b, c) -> {
            // This stub throws IllegalStateException for an oversized count both ways, while the
            // game throws its encoder and decoder exceptions; the same holds for map.
            if (c.size() > maxSize) throw new IllegalStateException("Collection too big: " + c.size() + " > " + maxSize);
            VarInt.write(b, c.size());
            for (V v : c) codec.encode(b, v);
        }, b -> {
            int n = VarInt.read(b);
            if (n > maxSize) throw new IllegalStateException("Collection too big: " + n + " > " + maxSize);
            C out = factory.apply(Math.min(n, MAX_INITIAL_COLLECTION_SIZE));
            for (int i = 0; i < n; i++) out.add(codec.decode(b));
            return out;
        });
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec.CodecOperation<B, V, C> collection(
            IntFunction<C> factory) {
        return codec -> collection(factory, codec);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> collection(ArrayList::new, codec);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> collection(ArrayList::new, codec, maxSize);
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values) {
        return map(factory, keys, values, Integer.MAX_VALUE);
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values, int maxSize) {
        return StreamCodec.of((b, m) -> {
            if (m.size() > maxSize) throw new IllegalStateException("Map too big: " + m.size() + " > " + maxSize);
            VarInt.write(b, m.size());
            m.forEach((k, v) -> {
                keys.encode(b, k);
                values.encode(b, v);
            });
        }, b -> {
            int n = VarInt.read(b);
            if (n > maxSize) throw new IllegalStateException("Map too big: " + n + " > " + maxSize);
            M out = factory.apply(Math.min(n, MAX_INITIAL_COLLECTION_SIZE));
            for (int i = 0; i < n; i++) {
                K k = keys.decode(b);
                out.put(k, values.decode(b));
            }
            return out;
        });
    }

    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return StreamCodec.of((b, v) -> VarInt.write(b, toId.applyAsInt(v)), b -> byId.apply(VarInt.read(b)));
    }

    /** An entry of a registry, written by its id. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> key) {
        // Writes the entry's identifier as a string, while the game writes its numeric registry id
        // as a VarInt, so bytes from this stub do not match the game's.
        return StreamCodec.of((b, v) -> FriendlyByteBuf.writeUtf(b, b.registryAccess().lookupOrThrow(key).getKey(v).toString(), 32767),
                b -> b.registryAccess().lookupOrThrow(key).getValue(net.minecraft.resources.Identifier.parse(FriendlyByteBuf.readUtf(b, 32767))));
    }

    static <T> StreamCodec<RegistryFriendlyByteBuf, Holder<T>> holderRegistry(ResourceKey<? extends Registry<T>> key) {
        // Also an identifier string rather than the game's numeric id; an identifier not in the
        // registry makes decoding throw NoSuchElementException here.
        return StreamCodec.of((b, h) -> FriendlyByteBuf.writeUtf(b, h.unwrapKey().map(k -> k.identifier().toString())
                        .orElseGet(() -> String.valueOf(b.registryAccess().lookupOrThrow(key).getKey(h.value()))), 32767),
                b -> b.registryAccess().lookupOrThrow(key).get(net.minecraft.resources.Identifier.parse(FriendlyByteBuf.readUtf(b, 32767)))
                        .<Holder<T>>map(r -> r).orElseThrow());
    }
}
