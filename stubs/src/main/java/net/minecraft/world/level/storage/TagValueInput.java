// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.ProblemReporter;

/** A value input that reads from a compound tag, decoding with the codecs. */
public class TagValueInput implements ValueInput {
    /**
     * The reporter is stored but never used in this stub. When a value fails to decode in read or
     * in the typed lists, this stub silently gives empty or skips the entry. The host's class
     * reports such failures to its ProblemReporter and keeps any partial value.
     */
    private final ProblemReporter problemReporter;
    private final HolderLookup.Provider lookup;
    private final DynamicOps<Tag> ops;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter problemReporter, HolderLookup.Provider lookup, DynamicOps<Tag> ops, CompoundTag input) {
        this.problemReporter = problemReporter;
        this.lookup = lookup;
        this.ops = ops;
        this.input = input;
    }

    public static ValueInput create(ProblemReporter problemReporter, HolderLookup.Provider lookup, CompoundTag tag) {
        // A null lookup falls back to plain NbtOps here, and a null tag becomes an empty compound.
        // The host builds its ops from the lookup, so it does not accept null there.
        DynamicOps<Tag> ops = lookup == null ? NbtOps.INSTANCE : RegistryOps.create(NbtOps.INSTANCE, lookup);
        return new TagValueInput(problemReporter, lookup, ops, tag == null ? new CompoundTag() : tag);
    }

    private ValueInput wrap(CompoundTag tag) {
        return new TagValueInput(problemReporter, lookup, ops, tag);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        if (tag == null) return Optional.empty();
        return codec.parse(ops, tag).result();
    }

    @Override
    public <T> Optional<T> read(MapCodec<T> codec) {
        return input.read(codec);
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return input.getCompound(key).map(this::wrap);
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return wrap(input.getCompoundOrEmpty(key));
    }

    @Override
    public Optional<ValueInputList> childrenList(String key) {
        return input.getList(key).map(this::children);
    }

    @Override
    public ValueInputList childrenListOrEmpty(String key) {
        return children(input.getListOrEmpty(key));
    }

    private ValueInputList children(ListTag list) {
        List<ValueInput> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            list.getCompound(i).ifPresent(c -> out.add(wrap(c)));
        }
        return new ValueInputList() {
            @Override
            public boolean isEmpty() {
                return out.isEmpty();
            }

            @Override
            public Stream<ValueInput> stream() {
                return out.stream();
            }

            @Override
            public Iterator<ValueInput> iterator() {
                return out.iterator();
            }
        };
    }

    @Override
    public <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec) {
        return input.getList(key).map(l -> typed(l, codec));
    }

    @Override
    public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
        return typed(input.getListOrEmpty(key), codec);
    }

    private <T> TypedInputList<T> typed(ListTag list, Codec<T> codec) {
        List<T> out = new ArrayList<>();
        for (Tag t : list) codec.parse(ops, t).result().ifPresent(out::add);
        return new TypedInputList<T>() {
            @Override
            public boolean isEmpty() {
                return out.isEmpty();
            }

            @Override
            public Stream<T> stream() {
                return out.stream();
            }

            @Override
            public Iterator<T> iterator() {
                return out.iterator();
            }
        };
    }

    @Override
    public boolean getBooleanOr(String key, boolean fallback) {
        return input.getBooleanOr(key, fallback);
    }

    @Override
    public byte getByteOr(String key, byte fallback) {
        return input.getByteOr(key, fallback);
    }

    @Override
    public short getShortOr(String key, short fallback) {
        return input.getShortOr(key, fallback);
    }

    @Override
    public Optional<Integer> getInt(String key) {
        return input.getInt(key);
    }

    @Override
    public int getIntOr(String key, int fallback) {
        return input.getIntOr(key, fallback);
    }

    @Override
    public long getLongOr(String key, long fallback) {
        return input.getLongOr(key, fallback);
    }

    @Override
    public Optional<Long> getLong(String key) {
        return input.getLong(key);
    }

    @Override
    public float getFloatOr(String key, float fallback) {
        return input.getFloatOr(key, fallback);
    }

    @Override
    public double getDoubleOr(String key, double fallback) {
        return input.getDoubleOr(key, fallback);
    }

    @Override
    public Optional<String> getString(String key) {
        return input.getString(key);
    }

    @Override
    public String getStringOr(String key, String fallback) {
        return input.getStringOr(key, fallback);
    }

    @Override
    public Optional<int[]> getIntArray(String key) {
        return input.getIntArray(key);
    }

    @Override
    public Collection<String> keySet() {
        return input.keySet();
    }

    @Override
    public HolderLookup.Provider lookup() {
        return lookup;
    }
}
