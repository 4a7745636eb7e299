// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.network;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.WrappedByteBuf;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A netty buffer with the game's helpers (var ints, strings, positions, tags...). */
public class FriendlyByteBuf extends WrappedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public ByteBuf unwrapBuf() {
        return unwrap();
    }

    public int readVarInt() {
        return VarInt.read(this);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(this, value);
        return this;
    }

    public long readVarLong() {
        return VarLong.read(this);
    }

    public FriendlyByteBuf writeVarLong(long value) {
        VarLong.write(this, value);
        return this;
    }

    public static String readUtf(ByteBuf buf, int maxLength) {
        int len = VarInt.read(buf);
        // These checks throw IllegalStateException, and a negative length goes straight to the
        // array allocation; Minecraft rejects a negative length first and throws DecoderException.
        if (len > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + len + " > " + maxLength * 3 + ")");
        byte[] bytes = new byte[len];
        buf.readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public static void writeUtf(ByteBuf buf, CharSequence text, int maxLength) {
        // Only the character count is checked, with IllegalStateException; Minecraft also limits
        // the encoded byte length and throws EncoderException.
        if (text.length() > maxLength) throw new IllegalStateException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        VarInt.write(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    public String readUtf() {
        return readUtf(this, MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        return readUtf(this, maxLength);
    }

    public FriendlyByteBuf writeUtf(String text) {
        writeUtf(this, text, MAX_STRING_LENGTH);
        return this;
    }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        writeUtf(this, text, maxLength);
        return this;
    }

    public static BlockPos readBlockPos(ByteBuf buf) {
        return BlockPos.of(buf.readLong());
    }

    public static void writeBlockPos(ByteBuf buf, BlockPos pos) {
        buf.writeLong(pos.asLong());
    }

    public BlockPos readBlockPos() {
        return readBlockPos(this);
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeBlockPos(this, pos);
        return this;
    }

    public Identifier readIdentifier() {
        return Identifier.parse(readUtf(MAX_STRING_LENGTH));
    }

    public FriendlyByteBuf writeIdentifier(Identifier id) {
        return writeUtf(id.toString());
    }

    public <T> ResourceKey<T> readResourceKey(ResourceKey<? extends net.minecraft.core.Registry<T>> registry) {
        return ResourceKey.create(registry, readIdentifier());
    }

    public void writeResourceKey(ResourceKey<?> key) {
        writeIdentifier(key.identifier());
    }

    public static UUID readUUID(ByteBuf buf) {
        return new UUID(buf.readLong(), buf.readLong());
    }

    public static void writeUUID(ByteBuf buf, UUID id) {
        buf.writeLong(id.getMostSignificantBits());
        buf.writeLong(id.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return readUUID(this);
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeUUID(this, id);
        return this;
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public byte[] readByteArray() {
        return readByteArray(this.readableBytes());
    }

    public byte[] readByteArray(int maxLength) {
        return readByteArray(this, maxLength);
    }

    public static byte[] readByteArray(ByteBuf buf, int maxLength) {
        int len = VarInt.read(buf);
        if (len > maxLength) throw new IllegalStateException("ByteArray with size " + len + " is bigger than allowed " + maxLength);
        byte[] bytes = new byte[len];
        buf.readBytes(bytes);
        return bytes;
    }

    public static void writeByteArray(ByteBuf buf, byte[] bytes) {
        VarInt.write(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeByteArray(this, bytes);
        return this;
    }

    public long[] readLongArray() {
        // No length check; Minecraft rejects a count above the readable bytes divided by eight.
        long[] out = new long[readVarInt()];
        for (int i = 0; i < out.length; i++) out[i] = readLong();
        return out;
    }

    public FriendlyByteBuf writeLongArray(long[] values) {
        writeVarInt(values.length);
        for (long v : values) writeLong(v);
        return this;
    }

    public static Tag readNbt(ByteBuf buf) {
        try {
            // No size limit is set, and a failure becomes an EncoderException; Minecraft caps
            // network tags at 2 MiB and throws DecoderException.
            return NbtIo.readAnyTag(new ByteBufInputStream(buf), NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            throw new io.netty.handler.codec.EncoderException(e);
        }
    }

    public static void writeNbt(ByteBuf buf, Tag tag) {
        try {
            NbtIo.writeAnyTag(tag == null ? EndTag.INSTANCE : tag, new ByteBufOutputStream(buf));
        } catch (IOException e) {
            throw new io.netty.handler.codec.EncoderException(e);
        }
    }

    public CompoundTag readNbt() {
        // A tag that is not a compound gives null; Minecraft throws a DecoderException.
        return readNbt((ByteBuf) this) instanceof CompoundTag c ? c : null;
    }

    public FriendlyByteBuf writeNbt(Tag tag) {
        writeNbt((ByteBuf) this, tag);
        return this;
    }

    public <T> T readWithCodecTrusted(com.mojang.serialization.DynamicOps<Tag> ops, Codec<T> codec) {
        return codec.parse(ops, readNbt((ByteBuf) this)).getOrThrow();
    }

    public <T> void writeWithCodec(com.mojang.serialization.DynamicOps<Tag> ops, Codec<T> codec, T value) {
        writeNbt((ByteBuf) this, codec.encodeStart(ops, value).getOrThrow());
    }

    public <T> T readJsonWithCodec(Codec<T> codec) {
        // Reads a binary tag through NbtOps, where Minecraft reads a JSON string, so data only
        // round-trips with this stub's writeJsonWithCodec.
        return readWithCodecTrusted(NbtOps.INSTANCE, codec);
    }

    public <T> void writeJsonWithCodec(Codec<T> codec, T value) {
        // Writes a binary tag, where Minecraft writes JSON text.
        writeWithCodec(NbtOps.INSTANCE, codec, value);
    }

    public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory, StreamDecoder<? super FriendlyByteBuf, T> reader) {
        int n = readVarInt();
        C out = factory.apply(n);
        for (int i = 0; i < n; i++) out.add(reader.decode(this));
        return out;
    }

    public <T> void writeCollection(Collection<T> values, StreamEncoder<? super FriendlyByteBuf, T> writer) {
        writeVarInt(values.size());
        for (T v : values) writer.encode(this, v);
    }

    public <T> List<T> readList(StreamDecoder<? super FriendlyByteBuf, T> reader) {
        return readCollection(ArrayList::new, reader);
    }

    public <K, V, M extends Map<K, V>> M readMap(IntFunction<M> factory, StreamDecoder<? super FriendlyByteBuf, K> keys,
            StreamDecoder<? super FriendlyByteBuf, V> values) {
        int n = readVarInt();
        M out = factory.apply(n);
        for (int i = 0; i < n; i++) out.put(keys.decode(this), values.decode(this));
        return out;
    }

    public <K, V> void writeMap(Map<K, V> map, StreamEncoder<? super FriendlyByteBuf, K> keys,
            StreamEncoder<? super FriendlyByteBuf, V> values) {
        writeVarInt(map.size());
        map.forEach((k, v) -> {
            keys.encode(this, k);
            values.encode(this, v);
        });
    }

    public <T> Optional<T> readOptional(StreamDecoder<? super FriendlyByteBuf, T> reader) {
        return readBoolean() ? Optional.of(reader.decode(this)) : Optional.empty();
    }

    public <T> void writeOptional(Optional<T> value, StreamEncoder<? super FriendlyByteBuf, T> writer) {
        writeBoolean(value.isPresent());
        value.ifPresent(v -> writer.encode(this, v));
    }
}
