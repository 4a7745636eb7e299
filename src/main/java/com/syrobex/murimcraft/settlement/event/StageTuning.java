/*
 * Loads per-event JSON tuning from the classpath once per id and gives typed lookups that fall
 * back to a default. load goes through a concurrent cache whose loader, read, turns a missing
 * resource, a parse failure or a non-object root into an empty object, so callers always get a
 * File and its getters then return their fallbacks. File only reads its JsonObject: weight and
 * maxWeight read the nested "weights" object keyed by SettlementKind names, and pick chooses one
 * entry of a string array from a seed.
 */
package com.syrobex.murimcraft.settlement.event;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrobex.murimcraft.Murimcraft;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Mechanical tuning for staged settlement events, read from data/murimcraft/murimcraft/settlement_event and cached per id. */
public final class StageTuning {

    /**
     * Holds one File per id, including the empty File produced by a missing or failed read, so
     * that id is never read again.
     */
    private static final Map<String, File> CACHE = new ConcurrentHashMap<>();

    private StageTuning() {
    }

    public static File load(String id) {
        // computeIfAbsent runs read at most once per id, even when several threads ask for the
        // same id at once.
        return CACHE.computeIfAbsent(id, StageTuning::read);
    }

    private static File read(String id) {
        String path = "data/murimcraft/murimcraft/settlement_event/" + id + ".json";
        try (InputStream in = StageTuning.class.getClassLoader().getResourceAsStream(path)) {
            // getResourceAsStream gives null when nothing exists at the path, which is logged and
            // answered with an empty File.
            if (in == null) {
                Murimcraft.LOGGER.warn("No settlement event tuning at {}", path);
                return new File(new JsonObject());
            }
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonElement parsed = JsonParser.parseReader(reader);
                // A root that is an array or a primitive is treated as an empty object.
                return new File(parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject());
            }
        } catch (Exception e) {
            // Any exception, malformed JSON included, is logged with the id and swallowed.
            Murimcraft.LOGGER.warn("Could not read settlement event tuning {}", id, e);
            return new File(new JsonObject());
        }
    }

    public static final class File {
        private final JsonObject json;

        File(JsonObject json) {
            this.json = json;
        }

        public int i(String key, int fallback) {
            JsonElement el = json.get(key);
            // Only numeric primitives count, so a quoted "5" yields the fallback.
            return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber() ? el.getAsInt() : fallback;
        }

        public boolean b(String key, boolean fallback) {
            JsonElement el = json.get(key);
            // Any primitive is accepted; Gson reads a non-boolean primitive through its string
            // form, so the string "true" gives true and the number 1 gives false.
            return el != null && el.isJsonPrimitive() ? el.getAsBoolean() : fallback;
        }

        public String s(String key, String fallback) {
            JsonElement el = json.get(key);
            return el != null && el.isJsonPrimitive() ? el.getAsString() : fallback;
        }

        public JsonObject obj(String key) {
            JsonElement el = json.get(key);
            // A missing or non-object value gives a fresh empty object, so callers can look up
            // keys on it without null checks.
            return el != null && el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
        }

        public List<String> list(String key) {
            JsonElement el = json.get(key);
            if (el == null || !el.isJsonArray()) {
                return List.of();
            }
            JsonArray array = el.getAsJsonArray();
            List<String> out = new ArrayList<>();
            for (JsonElement item : array) {
                // Objects, arrays and JSON nulls are dropped, while numbers and booleans are kept
                // as their string form.
                if (item.isJsonPrimitive()) {
                    out.add(item.getAsString());
                }
            }
            return List.copyOf(out);
        }

        public int weight(SettlementKind kind, int fallback) {
            JsonElement weights = json.get("weights");
            if (weights == null || !weights.isJsonObject()) {
                return fallback;
            }
            JsonElement el = weights.getAsJsonObject().get(kind.name());
            return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber() ? el.getAsInt() : fallback;
        }

        public int maxWeight() {
            // Starting at 0 means negative weights never raise the result, and a file with no
            // weights gives 0.
            int max = 0;
            for (SettlementKind kind : SettlementKind.values()) {
                max = Math.max(max, weight(kind, 0));
            }
            return max;
        }

        /** Deterministic seeded pick; skips {@code avoid} when any other value is available. */
        public String pick(String key, long seed, String avoid) {
            List<String> values = list(key);
            if (values.isEmpty()) {
                // An empty or missing list echoes avoid back, or "" when avoid is null.
                return avoid == null ? "" : avoid;
            }
            // The cast keeps only the low 32 bits of the seed, and floorMod keeps the start
            // non-negative: seed -1 over three values gives start 2.
            int start = Math.floorMod((int) seed, values.size());
            // Walks the list cyclically from start: for [a, b, c], seed 4 and avoid "b", start is
            // 1, "b" is skipped and "c" is returned.
            for (int i = 0; i < values.size(); i++) {
                String value = values.get((start + i) % values.size());
                if (!value.equals(avoid)) {
                    return value;
                }
            }
            // Reached only when every entry equals avoid.
            return values.get(start);
        }
    }
}
