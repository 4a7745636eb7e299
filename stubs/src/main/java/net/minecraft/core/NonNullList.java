// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** A list that holds no nulls (a fixed-size one has a default for its empty places). */
public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    private final E defaultValue;

    protected NonNullList(List<E> list, E defaultValue) {
        this.list = list;
        this.defaultValue = defaultValue;
    }

    public static <E> NonNullList<E> create() {
        return new NonNullList<>(new ArrayList<>(), null);
    }

    public static <E> NonNullList<E> createWithCapacity(int capacity) {
        return new NonNullList<>(new ArrayList<>(capacity), null);
    }

    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        Objects.requireNonNull(defaultValue);
        Object[] arr = new Object[size];
        Arrays.fill(arr, defaultValue);
        @SuppressWarnings("unchecked")
        List<E> l = (List<E>) Arrays.asList(arr);
        return new NonNullList<>(l, defaultValue);
    }

    @SafeVarargs
    public static <E> NonNullList<E> of(E defaultValue, E... values) {
        return new NonNullList<>(Arrays.asList(values), defaultValue);
    }

    @Override
    public E get(int index) {
        return list.get(index);
    }

    @Override
    public E set(int index, E value) {
        Objects.requireNonNull(value);
        return list.set(index, value);
    }

    @Override
    public void add(int index, E value) {
        Objects.requireNonNull(value);
        list.add(index, value);
    }

    @Override
    public E remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public void clear() {
        if (defaultValue == null) {
            super.clear();
        } else {
            for (int i = 0; i < size(); i++) {
                set(i, defaultValue);
            }
        }
    }
}
