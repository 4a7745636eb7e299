package com.syrobex.murimcraft.settlement.event;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.syrobex.murimcraft.Murimcraft;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Tuning profiles for settlement events, read from data JSON.
 *
 * <p>Builtin files are shipped in the jar; the world's resources replace them when present. A file
 * that fails to load from the world keeps the cached value. Classpath fallbacks are strict because
 * the jar must be self-consistent.
 */
public final class LifeTuning {
    /**
     * Profiles by file stem; a world value placed here replaces the classpath one until forget()
     * runs.
     */
    private static final Map<String, EventProfile> CACHE = new ConcurrentHashMap<>();
    /** Whether a file has already been loaded from the world's resource manager. */
    private static final Map<String, Boolean> FROM_WORLD = new ConcurrentHashMap<>();

    private LifeTuning() {}

    /** Forget everything. */
    public static void forget() {
        // Clearing the world flags too lets the next level-aware lookup read the world's resources
        // again.
        FROM_WORLD.clear();
        CACHE.clear();
    }

    /** Classpath fallback by file-name stem. */
    public static EventProfile profile(String file) {
        return CACHE.computeIfAbsent(file, LifeTuning::loadClasspath);
    }

    /** Prefer the world's resource pack; keep the cached value if it is absent or invalid. */
    public static EventProfile profile(ServerLevel level, String file) {
        // putIfAbsent makes only the first caller per file try the world, so a failed or absent
        // world file is not retried and the cached or classpath value stays.
        if (level != null && FROM_WORLD.putIfAbsent(file, Boolean.TRUE) == null) {
            loadResource(level.getServer().getResourceManager(), file)
                    .ifPresent(profile -> CACHE.put(file, profile));
        }
        // If the world gave nothing, this falls through to the classpath load, which throws when
        // the jar file is missing or invalid.
        return profile(file);
    }

    static EventProfile loadClasspath(String file) {
        // The path repeats "murimcraft" because the namespace folder holds a subfolder of the same
        // name.
        final String path = "/data/murimcraft/murimcraft/settlement_event/" + file + ".json";
        try (InputStream in = LifeTuning.class.getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("missing " + path);
            return parse(in);
        } catch (Exception e) {
            // Every failure, including a missing file, becomes one IllegalStateException naming
            // the stem.
            throw new IllegalStateException("settlement event profile " + file, e);
        }
    }

    /**
     * Failures are logged and turned into empty so a bad world file never replaces the cached
     * profile.
     */
    private static Optional<EventProfile> loadResource(ResourceManager resources, String file) {
        Identifier id = Identifier.fromNamespaceAndPath(
                "murimcraft", "murimcraft/settlement_event/" + file + ".json");
        try {
            Optional<Resource> resource = resources.getResource(id);
            if (resource.isEmpty()) return Optional.empty();
            try (InputStream in = resource.get().open()) {
                return Optional.of(parse(in));
            }
        } catch (Exception e) {
            Murimcraft.LOGGER.error("Could not read settlement event profile {}", id, e);
            return Optional.empty();
        }
    }

    private static EventProfile parse(InputStream raw) {
        // Decoding is strict: a JSON shape the codec rejects throws rather than yielding a partial
        // profile.
        return EventProfile.CODEC
                .parse(JsonOps.INSTANCE, JsonParser.parseReader(new InputStreamReader(raw, StandardCharsets.UTF_8)))
                .getOrThrow();
    }
}
