// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

/** A value of the binary tag format. */
public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    int MAX_DEPTH = 512;

    byte getId();

    Tag copy();

    void write(DataOutput out) throws IOException;

    /**
     * Every tag reports 8 here whatever its content; Minecraft's tags each compute their own size.
     */
    default int sizeInBytes() {
        return 8;
    }

    default Optional<String> asString() {
        return Optional.empty();
    }

    default Optional<Number> asNumber() {
        return Optional.empty();
    }

    default Optional<Integer> asInt() {
        return asNumber().map(Number::intValue);
    }

    default Optional<Long> asLong() {
        return asNumber().map(Number::longValue);
    }

    default Optional<Float> asFloat() {
        return asNumber().map(Number::floatValue);
    }

    default Optional<Double> asDouble() {
        return asNumber().map(Number::doubleValue);
    }

    default Optional<Byte> asByte() {
        return asNumber().map(Number::byteValue);
    }

    default Optional<Short> asShort() {
        return asNumber().map(Number::shortValue);
    }

    default Optional<Boolean> asBoolean() {
        return asNumber().map(n -> n.byteValue() != 0);
    }

    default Optional<CompoundTag> asCompound() {
        return Optional.empty();
    }

    default Optional<ListTag> asList() {
        return Optional.empty();
    }

    default Optional<byte[]> asByteArray() {
        return Optional.empty();
    }

    default Optional<int[]> asIntArray() {
        return Optional.empty();
    }

    default Optional<long[]> asLongArray() {
        return Optional.empty();
    }
}
