/*
 * Keeps the world's table of player-made divine weapon definitions, keyed by id, as saved data on
 * the overworld. `get` fetches or creates the single instance, `put` and `replaceWith` change it
 * and mark it dirty, and `def` and `all` read it.
 */
package com.syrobex.murimcraft.forge.divine;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * 직접 만든 신병 정의를 보관하는 월드 저장 데이터.
 */
public final class CustomDivines extends SavedData {
    /**
     * When saving, an immutable copy of the map is written; when loading, the private constructor
     * copies the decoded map into a new mutable one.
     */
    public static final Codec<CustomDivines> CODEC = Codec.unboundedMap(Identifier.CODEC, CustomDivine.CODEC)
            .xmap(CustomDivines::new, c -> Map.copyOf(c.defs));
    public static final SavedDataType<CustomDivines> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "custom_divines"),
            CustomDivines::new, CODEC);

    /**
     * The map is mutable and shared by every caller of `get`; outside this class it is only
     * changed through `put` and `replaceWith`.
     */
    private final Map<Identifier, CustomDivine> defs = new HashMap<>();

    public CustomDivines() {
    }

    private CustomDivines(Map<Identifier, CustomDivine> defs) {
        this.defs.putAll(defs);
    }

    public static CustomDivines get(MinecraftServer server) {
        // The data is always stored in the overworld's storage, so every dimension sees the same
        // table; the first call creates an empty one.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public void replaceWith(CustomDivines other) {
        defs.clear();
        defs.putAll(other.defs);
        // Marking the data dirty is what causes the replaced contents to be written out on the
        // next save.
        setDirty();
    }

    public @Nullable CustomDivine def(Identifier id) {
        return defs.get(id);
    }

    public void put(Identifier id, CustomDivine def) {
        defs.put(id, def);
        setDirty();
    }

    public Map<Identifier, CustomDivine> all() {
        // The returned map is an unmodifiable snapshot, so later `put` calls do not change a map
        // already handed out.
        return Map.copyOf(defs);
    }

    /** murimcraft 네임스페이스에서 "custom/"으로 시작하는 id인지. */
    public static boolean custom(Identifier id) {
        // An id such as murimcraft:custom/blade passes; murimcraft:blade or another namespace does
        // not.
        return id.getNamespace().equals("murimcraft") && id.getPath().startsWith("custom/");
    }
}
