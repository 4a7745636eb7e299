// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.storage;

import com.mojang.serialization.DataResult;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The saved data of one level: one instance per type, created on first read and kept. save()
 * encodes every instance with its type's codec; load() reads them back on first use.
 */
public class DimensionDataStorage {
    private final Map<Identifier, SavedData> cache = new HashMap<>();
    private final Map<Identifier, Tag> saved = new HashMap<>();
    private final Map<Identifier, SavedDataType<?>> types = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) {
            data = type.constructor().get();
            cache.put(type.id(), data);
        }
        return data;
    }

    /** The kept instance, or one decoded from saved data, or null. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        types.put(type.id(), type);
        SavedData data = cache.get(type.id());
        if (data == null) {
            Tag tag = saved.remove(type.id());
            if (tag != null) {
                Optional<T> read = type.codec().parse(NbtOps.INSTANCE, tag).result();
                if (read.isPresent()) {
                    data = read.get();
                    cache.put(type.id(), data);
                }
            }
        }
        return (T) data;
    }

    public <T extends SavedData> void set(SavedDataType<T> type, T data) {
        types.put(type.id(), type);
        cache.put(type.id(), data);
        saved.remove(type.id());
    }

    /** Encodes every kept instance (and the saved tags not read yet); load() takes the result back. */
    public CompoundTag save() {
        // Everything goes into one tag in memory; Minecraft writes each data type to its own file
        // in the level's data folder.
        CompoundTag out = new CompoundTag();
        for (Map.Entry<Identifier, Tag> e : saved.entrySet()) out.put(e.getKey().toString(), e.getValue());
        for (SavedDataType<?> type : types.values()) {
            save(type).ifPresent(t -> out.put(type.id().toString(), t));
        }
        return out;
    }

    /** Encodes one instance with its type's codec, marking it clean. */
    public <T extends SavedData> Optional<Tag> save(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) return Optional.empty();
        DataResult<Tag> result = type.codec().encodeStart(NbtOps.INSTANCE, data);
        result.result().ifPresent(t -> data.setDirty(false));
        return result.result();
    }

    /** Takes saved tags by id; each is decoded when its type is first read. */
    public void load(CompoundTag tag) {
        for (String key : tag.keySet()) {
            Identifier id = Identifier.tryParse(key);
            if (id != null && !cache.containsKey(id)) saved.put(id, tag.get(key));
        }
    }
}
