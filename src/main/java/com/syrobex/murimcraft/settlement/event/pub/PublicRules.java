package com.syrobex.murimcraft.settlement.event.pub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrobex.murimcraft.settlement.event.SettlementKind;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * What the public events weigh, read from {@code /data/murimcraft/settlement/public_events.json}:
 * joining and presence, credit per deed, the close hold, share thresholds, purses per
 * settlement kind and the flare family per event path.
 */
public record PublicRules(
        int margin,
        int presenceEvery,
        int presencePoints,
        Map<String, Integer> credit,
        int holdPulses,
        int minorPoints,
        int fullPoints,
        double fullOfEqual,
        int foremostBonus,
        int presenceTaels,
        Map<SettlementKind, Integer> purse,
        Map<String, Flare.Family> flare
) {
    /**
     * Volatile so a rules object read on one thread is seen whole on others; two threads may both
     * read the file once.
     */
    private static volatile PublicRules loaded;

    public static PublicRules get() {
        PublicRules r = loaded;
        // Read lazily on first use and cached for the rest of the run.
        if (r == null) {
            loaded = r = read();
        }
        return r;
    }

    /** Points for one deed; {@code 0} for an unknown deed, which credits nothing. */
    public int credit(String deed) {
        return credit.getOrDefault(deed, 0);
    }

    /** Taels put up for a settlement of this kind; 30 when the kind is not listed. */
    public int purse(SettlementKind kind) {
        return purse.getOrDefault(kind, 30);
    }

    /** The flare family an event's path draws; an unlisted one reads as danger. */
    public Flare.Family family(String path) {
        return flare.getOrDefault(path, Flare.Family.DANGER);
    }

    private static PublicRules read() {
        try (InputStream in = PublicRules.class.getResourceAsStream("/data/murimcraft/settlement/public_events.json")) {
            // A missing resource fails loudly rather than running with no rules.
            if (in == null) {
                throw new IllegalStateException("public_events.json missing");
            }
            return parse(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds the rules from the parsed JSON root. */
    static PublicRules parse(JsonObject root) {
        // Any missing section or field throws here, and an unknown kind name throws from valueOf.
        JsonObject join = root.getAsJsonObject("join");
        Map<String, Integer> credit = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("credit").entrySet()) {
            credit.put(e.getKey(), e.getValue().getAsInt());
        }
        JsonObject shares = root.getAsJsonObject("shares");
        // The purse map is kept as the built EnumMap rather than copied; the other maps are copied
        // unmodifiable.
        Map<SettlementKind, Integer> purse = new EnumMap<>(SettlementKind.class);
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("purse").entrySet()) {
            purse.put(SettlementKind.valueOf(e.getKey()), e.getValue().getAsInt());
        }
        Map<String, Flare.Family> flare = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("flare").entrySet()) {
            // Each flare value is turned into a family through its key.
            flare.put(e.getKey(), Flare.Family.byKey(e.getValue().getAsString()));
        }
        return new PublicRules(
                join.get("margin").getAsInt(),
                join.get("presence_every").getAsInt(),
                join.get("presence_points").getAsInt(),
                Map.copyOf(credit),
                root.getAsJsonObject("hold").get("pulses").getAsInt(),
                shares.get("minor_points").getAsInt(),
                shares.get("full_points").getAsInt(),
                shares.get("full_of_equal").getAsDouble(),
                shares.get("foremost_bonus").getAsInt(),
                shares.get("presence_taels").getAsInt(),
                purse,
                Map.copyOf(flare)
        );
    }
}
