// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/** A list of tags (of any kinds). */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() {
        this(new ArrayList<>());
    }

    public ListTag(List<Tag> list) {
        this.list = list;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public byte identifyRawElementType() {
        if (list.isEmpty()) return TAG_END;
        byte id = list.get(0).getId();
        for (Tag t : list) if (t.getId() != id) return TAG_COMPOUND;
        return id;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        byte type = identifyRawElementType();
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag t : list) {
            if (type == TAG_COMPOUND && t.getId() != TAG_COMPOUND) {
                CompoundTag wrap = new CompoundTag();
                wrap.put("", t);
                wrap.write(out);
            } else {
                t.write(out);
            }
        }
    }

    @Override
    public ListTag copy() {
        List<Tag> out = new ArrayList<>(list.size());
        for (Tag t : list) out.add(t.copy());
        return new ListTag(out);
    }

    @Override
    public Optional<ListTag> asList() {
        return Optional.of(this);
    }

    @Override
    public Tag get(int i) {
        return list.get(i);
    }

    @Override
    public Tag set(int i, Tag t) {
        return list.set(i, t);
    }

    @Override
    public void add(int i, Tag t) {
        list.add(i, t);
    }

    @Override
    public Tag remove(int i) {
        return list.remove(i);
    }

    @Override
    public int size() {
        return list.size();
    }

    public boolean setTag(int i, Tag t) {
        list.set(i, t);
        return true;
    }

    public boolean addTag(int i, Tag t) {
        list.add(i, t);
        return true;
    }

    public Optional<CompoundTag> getCompound(int i) {
        return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int i) {
        return getCompound(i).orElseGet(CompoundTag::new);
    }

    public Optional<ListTag> getList(int i) {
        return i >= 0 && i < size() && get(i) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    public ListTag getListOrEmpty(int i) {
        return getList(i).orElseGet(ListTag::new);
    }

    public Optional<String> getString(int i) {
        return i >= 0 && i < size() ? get(i).asString() : Optional.empty();
    }

    public String getStringOr(int i, String fallback) {
        return getString(i).orElse(fallback);
    }

    public Optional<Integer> getInt(int i) {
        return i >= 0 && i < size() ? get(i).asInt() : Optional.empty();
    }

    public int getIntOr(int i, int fallback) {
        return getInt(i).orElse(fallback);
    }

    public Optional<Long> getLong(int i) {
        return i >= 0 && i < size() ? get(i).asLong() : Optional.empty();
    }

    public long getLongOr(int i, long fallback) {
        return getLong(i).orElse(fallback);
    }

    public Optional<Float> getFloat(int i) {
        return i >= 0 && i < size() ? get(i).asFloat() : Optional.empty();
    }

    public float getFloatOr(int i, float fallback) {
        return getFloat(i).orElse(fallback);
    }

    public Optional<Double> getDouble(int i) {
        return i >= 0 && i < size() ? get(i).asDouble() : Optional.empty();
    }

    public double getDoubleOr(int i, double fallback) {
        return getDouble(i).orElse(fallback);
    }

    public Stream<CompoundTag> compoundStream() {
        return list.stream().filter(t -> t instanceof CompoundTag).map(t -> (CompoundTag) t);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ListTag l && list.equals(l.list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) sb.append(i == 0 ? "" : ",").append(list.get(i));
        return sb.append(']').toString();
    }
}
