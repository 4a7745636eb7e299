package com.syrobex.murimcraft.settlement.event;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Numbers for the hand-written settlement events, read from the same
 * data/murimcraft/murimcraft/settlement_event files as {@link StageTuning}; a missing file or value
 * falls back to the caller's default.
 */
public final class EventTuning {

    private EventTuning() {
    }

    /** The tuning in a file such as {@code "fire.json"}. */
    public static Spec load(String file) {
        // Strips ".json", so "fire.json" and "fire" name the same file.
        String id = file.endsWith(".json") ? file.substring(0, file.length() - ".json".length()) : file;
        return new Spec(StageTuning.load(id));
    }

    public static final class Spec {
        private final StageTuning.File file;

        Spec(StageTuning.File file) {
            this.file = file;
        }

        public int number(String key, int fallback) {
            return file.i(key, fallback);
        }

        /**
         * A number set per settlement kind under {@code "tiers": {"VILLAGE": {key: n}}}, else the
         * fallback.
         */
        public int tier(SettlementKind kind, String key, int fallback) {
            // Rows are keyed by the kind's exact name; a missing row or a row that is not an
            // object gives the fallback.
            JsonElement row = file.obj("tiers").get(kind.name());
            if (row == null || !row.isJsonObject()) return fallback;
            JsonElement el = ((JsonObject) row).get(key);
            // A value that is not a number, such as a string or object, gives the fallback rather
            // than an error.
            return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber() ? el.getAsInt() : fallback;
        }

        public boolean nightOnly() {
            return file.b("nightOnly", false);
        }

        public int weightFor(SettlementKind kind) {
            // A negative weight counts as 0.
            return Math.max(0, file.weight(kind, 0));
        }

        /** Rolls within {@code nearBlocks} (at least 16), weighted by the highest per-kind weight. */
        public EventTrigger trigger() {
            // Floors keep the trigger usable from a sparse file: nearBlocks 8 becomes 16, and a
            // weight or multiplier of 0 becomes 1.
            return new EventTrigger(Math.max(16, number("nearBlocks", 96)), nightOnly(),
                    Math.max(1, file.maxWeight()), Math.max(1, number("intervalMultiplier", 1)));
        }
    }
}
