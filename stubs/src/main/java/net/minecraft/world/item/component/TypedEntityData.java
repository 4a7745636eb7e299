// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

/** Entity data stored on an item, with the type it is for. */
public final class TypedEntityData<T> {
    private final T type;
    private final CompoundTag tag;

    private TypedEntityData(T type, CompoundTag tag) {
        this.type = type;
        this.tag = tag;
    }

    public static <T> TypedEntityData<T> of(T type, CompoundTag tag) {
        return new TypedEntityData<>(type, tag.copy());
    }

    public T type() {
        return type;
    }

    /**
     * Keeps any id key here, while Minecraft strips it.
     */
    public CompoundTag copyTagWithoutId() {
        return tag.copy();
    }
}
