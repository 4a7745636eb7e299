package com.syrobex.murimcraft.tang;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The roll of who holds which Tang name.
 *
 * <p>A map both ways, because both questions are asked of it: what name does this
 * player carry, and who, if anyone, already carries this name.
 */
public final class TangNameRoll extends SavedData {
    /**
     * Only byName is saved; byPlayer is rebuilt from it on load.
     */
    public static final Codec<TangNameRoll> CODEC =
            Codec.unboundedMap(Codec.STRING, UUIDUtil.STRING_CODEC)
                    .xmap(TangNameRoll::from, TangNameRoll::toMap);

    public static final SavedDataType<TangNameRoll> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "tang_names"),
            TangNameRoll::new,
            CODEC);

    /** lowercase name -> holder. The key makes lookups case-blind. */
    private final Map<String, UUID> byName = new HashMap<>();
    /**
     * holder -> lowercase name key, the inverse of byName; claim and release keep the two in step.
     */
    private final Map<UUID, String> byPlayer = new HashMap<>();

    public TangNameRoll() {
    }

    private TangNameRoll(Map<String, UUID> saved) {
        saved.forEach((name, player) -> {
            byName.put(name, player);
            // If the saved map held two names for one player, the later one wins here while both
            // stay in byName.
            byPlayer.put(player, name);
        });
    }

    private static TangNameRoll from(Map<String, UUID> saved) {
        return new TangNameRoll(saved);
    }

    private Map<String, UUID> toMap() {
        // A copy, so the codec never sees later changes to the live map.
        return Map.copyOf(byName);
    }

    public static TangNameRoll get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Is the full name held by anyone but {@code except}? */
    public boolean taken(String full, UUID except) {
        // Names are compared by key, so "Tang Mei" and "tang mei" are the same name.
        UUID who = byName.get(TangNameRules.key(full));
        return who != null && !who.equals(except);
    }

    /**
     * Gives the name to the player, dropping any name he held before and taking
     * it from any previous holder.
     */
    public void claim(UUID player, String full) {
        // Dropped first so a player never holds two names; claiming his own current name releases
        // then retakes it.
        release(player);
        String key = TangNameRules.key(full);
        UUID previous = byName.put(key, player);
        // the previous holder no longer carries this name
        if (previous != null && !previous.equals(player)) byPlayer.remove(previous);
        byPlayer.put(player, key);
        setDirty();
    }

    /** Frees the player's name, if he holds one. */
    public void release(UUID player) {
        String old = byPlayer.remove(player);
        if (old == null) return;
        // Removed only while still mapped to this player, so a name taken over by another is kept.
        byName.remove(old, player);
        setDirty();
    }

    /**
     * Copies both maps from loaded; loaded itself is left as it was.
     */
    public void replaceWith(TangNameRoll loaded) {
        byName.clear();
        byPlayer.clear();
        byName.putAll(loaded.byName);
        byPlayer.putAll(loaded.byPlayer);
        setDirty();
    }
}
