// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** Tags as a DynamicOps format, for codecs. */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createNumeric(Number n) {
        if (n instanceof Integer i) return IntTag.valueOf(i);
        if (n instanceof Long l) return LongTag.valueOf(l);
        if (n instanceof Float f) return FloatTag.valueOf(f);
        if (n instanceof Double d) return DoubleTag.valueOf(d);
        if (n instanceof Byte b) return ByteTag.valueOf(b);
        if (n instanceof Short s) return ShortTag.valueOf(s);
        // For other Number types, a whole value in int range, such as a BigDecimal of 3.0, gives
        // an int tag, 1e10 gives a long tag, and 2.5 gives a double tag.
        double d = n.doubleValue();
        if (d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) return IntTag.valueOf((int) d);
        if (d == Math.rint(d) && Math.abs(d) < 9.0E18) return LongTag.valueOf(n.longValue());
        return DoubleTag.valueOf(d);
    }

    @Override
    public Tag createByte(byte v) {
        return ByteTag.valueOf(v);
    }

    @Override
    public Tag createShort(short v) {
        return ShortTag.valueOf(v);
    }

    @Override
    public Tag createInt(int v) {
        return IntTag.valueOf(v);
    }

    @Override
    public Tag createLong(long v) {
        return LongTag.valueOf(v);
    }

    @Override
    public Tag createFloat(float v) {
        return FloatTag.valueOf(v);
    }

    @Override
    public Tag createDouble(double v) {
        return DoubleTag.valueOf(v);
    }

    @Override
    public Tag createBoolean(boolean v) {
        return ByteTag.valueOf(v);
    }

    @Override
    public Tag createString(String v) {
        return StringTag.valueOf(v);
    }

    @Override
    public Tag createList(Stream<Tag> values) {
        List<Tag> list = new ArrayList<>();
        values.forEach(list::add);
        return new ListTag(list);
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> entries) {
        CompoundTag out = new CompoundTag();
        // A key that is not a string tag is stored under its toString text; Minecraft's NbtOps
        // refuses such keys.
        entries.forEach(p -> out.put(p.getFirst().asString().orElseGet(() -> String.valueOf(p.getFirst())),
                p.getSecond()));
        return out;
    }

    @Override
    public Tag createByteList(ByteBuffer bytes) {
        ByteBuffer b = bytes.duplicate();
        byte[] a = new byte[b.remaining()];
        b.get(a);
        return new ByteArrayTag(a);
    }

    @Override
    public Tag createIntList(IntStream values) {
        return new IntArrayTag(values.toArray());
    }

    @Override
    public Tag createLongList(LongStream values) {
        return new LongArrayTag(values.toArray());
    }

    @Override
    public DataResult<Number> getNumberValue(Tag t) {
        return t instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + t);
    }

    @Override
    public DataResult<String> getStringValue(Tag t) {
        return t instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + t);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag t) {
        if (t instanceof ListTag l) return DataResult.success(l.stream());
        if (t instanceof ByteArrayTag a) {
            List<Tag> out = new ArrayList<>();
            for (byte v : a.getAsArray()) out.add(ByteTag.valueOf(v));
            return DataResult.success(out.stream());
        }
        if (t instanceof IntArrayTag a) return DataResult.success(IntStream.of(a.getAsArray()).mapToObj(IntTag::valueOf));
        if (t instanceof LongArrayTag a) {
            return DataResult.success(LongStream.of(a.getAsArray()).mapToObj(LongTag::valueOf));
        }
        return DataResult.error(() -> "Not a list: " + t);
    }

    @Override
    public DataResult<ByteBuffer> getByteBuffer(Tag t) {
        if (t instanceof ByteArrayTag a) return DataResult.success(ByteBuffer.wrap(a.getAsArray()));
        return DynamicOps.super.getByteBuffer(t);
    }

    @Override
    public DataResult<IntStream> getIntStream(Tag t) {
        if (t instanceof IntArrayTag a) return DataResult.success(IntStream.of(a.getAsArray()));
        return DynamicOps.super.getIntStream(t);
    }

    @Override
    public DataResult<LongStream> getLongStream(Tag t) {
        if (t instanceof LongArrayTag a) return DataResult.success(LongStream.of(a.getAsArray()));
        return DynamicOps.super.getLongStream(t);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag t) {
        if (t instanceof CompoundTag c) {
            return DataResult.success(c.entrySet().stream()
                    .map(e -> Pair.of((Tag) StringTag.valueOf(e.getKey()), e.getValue())));
        }
        return DataResult.error(() -> "Not a map: " + t);
    }

    @Override
    public Tag remove(Tag t, String key) {
        if (t instanceof CompoundTag c) {
            CompoundTag copy = c.copy();
            copy.remove(key);
            return copy;
        }
        return t;
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
