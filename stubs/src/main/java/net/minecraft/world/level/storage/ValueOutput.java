// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

/** Where a block entity or entity writes its saved fields. */
public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);

    <T> void storeNullable(String key, Codec<T> codec, T value);

    <T> void store(MapCodec<T> codec, T value);

    void putBoolean(String key, boolean value);

    void putByte(String key, byte value);

    void putShort(String key, short value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putString(String key, String value);

    void putIntArray(String key, int[] value);

    ValueOutput child(String key);

    ValueOutputList childrenList(String key);

    <T> TypedOutputList<T> list(String key, Codec<T> codec);

    void discard(String key);

    boolean isEmpty();

    /** A list of child outputs under one key. */
    interface ValueOutputList {
        ValueOutput addChild();

        void discardLast();

        boolean isEmpty();
    }

    /** A list of values under one key, each written with the codec. */
    interface TypedOutputList<T> {
        void add(T value);

        boolean isEmpty();
    }
}
