// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

/** Named tags; what the mod stores here it reads back. */
public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    public CompoundTag() {
        this(new HashMap<>());
    }

    CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> out = new HashMap<>();
        tags.forEach((k, v) -> out.put(k, v.copy()));
        return new CompoundTag(out);
    }

    @Override
    public Optional<CompoundTag> asCompound() {
        return Optional.of(this);
    }

    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void putIntArray(String key, List<Integer> v) {
        putIntArray(key, v.stream().mapToInt(Integer::intValue).toArray());
    }

    public void putLongArray(String key, List<Long> v) {
        putLongArray(key, v.stream().mapToLong(Long::longValue).toArray());
    }

    public void putInt(String key, int v) {
        tags.put(key, IntTag.valueOf(v));
    }

    public void putLong(String key, long v) {
        tags.put(key, LongTag.valueOf(v));
    }

    public void putFloat(String key, float v) {
        tags.put(key, FloatTag.valueOf(v));
    }

    public void putDouble(String key, double v) {
        tags.put(key, DoubleTag.valueOf(v));
    }

    public void putByte(String key, byte v) {
        tags.put(key, ByteTag.valueOf(v));
    }

    public void putShort(String key, short v) {
        tags.put(key, ShortTag.valueOf(v));
    }

    public void putBoolean(String key, boolean v) {
        tags.put(key, ByteTag.valueOf(v));
    }

    public void putString(String key, String v) {
        tags.put(key, StringTag.valueOf(v));
    }

    public void putIntArray(String key, int[] v) {
        tags.put(key, new IntArrayTag(v));
    }

    public void putLongArray(String key, long[] v) {
        tags.put(key, new LongArrayTag(v));
    }

    public void putByteArray(String key, byte[] v) {
        tags.put(key, new ByteArrayTag(v));
    }

    public Optional<Integer> getInt(String key) {
        Tag t = tags.get(key);
        return t == null ? Optional.empty() : t.asInt();
    }

    public int getIntOr(String key, int fallback) {
        return getInt(key).orElse(fallback);
    }

    public Optional<Long> getLong(String key) {
        Tag t = tags.get(key);
        return t == null ? Optional.empty() : t.asLong();
    }

    public long getLongOr(String key, long fallback) {
        return getLong(key).orElse(fallback);
    }

    public Optional<Float> getFloat(String key) {
        Tag t = tags.get(key);
        return t == null ? Optional.empty() : t.asFloat();
    }

    public float getFloatOr(String key, float fallback) {
        return getFloat(key).orElse(fallback);
    }

    public Optional<Double> getDouble(String key) {
        Tag t = tags.get(key);
        return t == null ? Optional.empty() : t.asDouble();
    }

    public double getDoubleOr(String key, double fallback) {
        return getDouble(key).orElse(fallback);
    }

    public Optional<Byte> getByte(String key) {
        Tag t = tags.get(key);
        return t == null ? Optional.empty() : t.asByte();
    }

    public byte getByteOr(String key, byte fallback) {
        return getByte(key).orElse(fallback);
    }

    public Optional<Short> getShort(String key) {
        Tag t = tags.get(key);
        return t == null ? Optional.empty() : t.asShort();
    }

    public short getShortOr(String key, short fallback) {
        return getShort(key).orElse(fallback);
    }

    public Optional<Boolean> getBoolean(String key) {
        Tag t = tags.get(key);
        return t == null ? Optional.empty() : t.asBoolean();
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return getBoolean(key).orElse(fallback);
    }

    public Optional<String> getString(String key) {
        Tag t = tags.get(key);
        return t == null ? Optional.empty() : t.asString();
    }

    public String getStringOr(String key, String fallback) {
        return getString(key).orElse(fallback);
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    public ListTag getListOrEmpty(String key) {
        return getList(key).orElseGet(ListTag::new);
    }

    public Optional<int[]> getIntArray(String key) {
        Tag t = tags.get(key);
        return t == null ? Optional.empty() : t.asIntArray();
    }

    public Optional<long[]> getLongArray(String key) {
        Tag t = tags.get(key);
        return t == null ? Optional.empty() : t.asLongArray();
    }

    public Optional<byte[]> getByteArray(String key) {
        Tag t = tags.get(key);
        return t == null ? Optional.empty() : t.asByteArray();
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    public Set<Map.Entry<String, Tag>> entrySet() {
        return tags.entrySet();
    }

    public void forEach(BiConsumer<String, Tag> action) {
        tags.forEach(action);
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    /** Copies the other's entries in; compounds under the same key merge. */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            Tag v = e.getValue();
            if (v instanceof CompoundTag oc && tags.get(e.getKey()) instanceof CompoundTag mine) {
                mine.merge(oc);
            } else {
                tags.put(e.getKey(), v.copy());
            }
        }
        return this;
    }

    public <T> void store(String key, Codec<T> codec, T value) {
        store(key, codec, NbtOps.INSTANCE, value);
    }

    public <T> void store(String key, Codec<T> codec, DynamicOps<Tag> ops, T value) {
        put(key, codec.encodeStart(ops, value).getOrThrow());
    }

    public <T> void storeNullable(String key, Codec<T> codec, T value) {
        if (value != null) store(key, codec, value);
    }

    public <T> void store(MapCodec<T> codec, T value) {
        store(codec, NbtOps.INSTANCE, value);
    }

    public <T> void store(MapCodec<T> codec, DynamicOps<Tag> ops, T value) {
        Tag out = codec.codec().encodeStart(ops, value).getOrThrow();
        if (out instanceof CompoundTag c) merge(c);
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        return read(key, codec, NbtOps.INSTANCE);
    }

    public <T> Optional<T> read(String key, Codec<T> codec, DynamicOps<Tag> ops) {
        Tag t = tags.get(key);
        // A value the codec cannot decode gives an empty result here and nothing is logged, while
        // Minecraft's CompoundTag logs the decoding error.
        return t == null ? Optional.empty() : codec.parse(ops, t).result();
    }

    public <T> Optional<T> read(MapCodec<T> codec) {
        return read(codec, NbtOps.INSTANCE);
    }

    public <T> Optional<T> read(MapCodec<T> codec, DynamicOps<Tag> ops) {
        return codec.codec().parse(ops, this).result();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof CompoundTag c && tags.equals(c.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Tag> e : new java.util.TreeMap<>(tags).entrySet()) {
            if (!first) sb.append(',');
            // Keys are written bare even when they hold spaces or other special characters, while
            // Minecraft quotes and escapes such keys in a compound's text form.
            sb.append(e.getKey()).append(':').append(e.getValue());
            first = false;
        }
        return sb.append('}').toString();
    }
}
