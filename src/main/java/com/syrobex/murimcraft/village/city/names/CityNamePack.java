/*
 * Loads the naming vocabulary for a city style from bundled JSON resources and keeps one shared
 * instance per style. of builds a pack by reading the common resource and then the style resource
 * through read, which merges each known key into the public fields. Lists and per-key lists grow
 * by appending, plain maps overwrite equal keys, and the ward form and plaque colours change only
 * when their key is present. Callers share the cached instance and its mutable collections.
 */
package com.syrobex.murimcraft.village.city.names;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrobex.murimcraft.village.city.CityStyle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A city's naming language: the pools of place-name words, each an English and
 * pinyin pair. A pack is read from the shared common resource and then the
 * style's own resource on top of it, once per style, and cached.
 */
public final class CityNamePack {
    public record Part(String en, String py) {
        /**
         * The given part goes in front, with a space between, in both languages:
         * Part("Gate","Men").prefixed(new Part("East","Dong")) gives Part("East Gate","Dong Men").
         */
        public Part prefixed(Part by) {
            return new Part(by.en + " " + en, by.py + " " + py);
        }
    }

    /** A written form: the English and pinyin templates and the values that may fill {x}. */
    public record Form(String en, String py, List<String> x) {}

    /**
     * row comes from the trade's "row" key and is false when that key is absent.
     */
    public record Trade(Part name, boolean row) {}

    public static final String DIR = "/data/murimcraft/city/names/";

    public final Map<String, Part> kinds = new HashMap<>();
    public final List<Part> gates = new ArrayList<>();
    public final List<Part> ring = new ArrayList<>();
    public final List<Part> wall = new ArrayList<>();
    public final List<Part> again = new ArrayList<>();
    public final List<Part> wards = new ArrayList<>();
    public final List<Part> styleStreets = new ArrayList<>();
    public final List<Part> good = new ArrayList<>();
    public final List<Part> noun = new ArrayList<>();
    public final Map<String, Part> split = new HashMap<>();
    public final Map<String, Part> marketSides = new HashMap<>();
    public final Map<String, Trade> trades = new HashMap<>();
    public final Map<String, List<Part>> landmarks = new HashMap<>();
    public final Map<String, List<Part>> districtStreets = new HashMap<>();
    public final Map<String, List<Part>> districts = new HashMap<>();
    public final List<Form> person = new ArrayList<>();
    public final List<String> surnames = new ArrayList<>();
    public final Map<String, List<Form>> buildings = new HashMap<>();
    public final Map<String, String> shopGoods = new HashMap<>();
    /**
     * Used when neither resource has "ward_form"; a present "ward_form" replaces it whole.
     */
    public Form wardForm = new Form("Ward of {x}", "{x} Fang", List.of());
    /**
     * Plaque colours as ARGB ints, each overwritten only by a matching key under "plaque".
     */
    public int board = 0xFF16110F;
    public int text = 0xFFE8C66A;
    public int trim = 0xFF7A1A16;

    /**
     * EnumMap is not thread-safe, so every access goes through the synchronized block in of.
     */
    private static final Map<CityStyle, CityNamePack> CACHE = new EnumMap<>(CityStyle.class);

    /**
     * The lock ensures concurrent first calls for a style build a single pack. Common is read
     * first so the style file's map entries win on equal keys and its list items follow the common
     * ones. Any style other than ALLIANCE reads cult.json. If a resource throws, computeIfAbsent
     * stores nothing and the next call retries.
     */
    public static CityNamePack of(CityStyle style) {
        synchronized (CACHE) {
            return CACHE.computeIfAbsent(style, k -> {
                CityNamePack p = new CityNamePack();
                p.read(resource("common.json"));
                p.read(resource(k == CityStyle.ALLIANCE ? "alliance.json" : "cult.json"));
                return p;
            });
        }
    }

    private static JsonObject resource(String name) {
        // getResourceAsStream returns null rather than throwing for an absent file, hence the
        // explicit check; the stream is closed once parsing ends.
        try (InputStream in = CityNamePack.class.getResourceAsStream(DIR + name)) {
            if (in == null) throw new IllegalStateException("missing city name pack " + name);
            return parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("city name pack unreadable: " + name, e);
        }
    }

    /** Parses a pack; input that is not a JSON object throws. */
    static JsonObject parse(Reader reader) {
        return JsonParser.parseReader(reader).getAsJsonObject();
    }

    /**
     * Every section is optional and an absent key leaves its field untouched; a present key of the
     * wrong JSON shape throws from Gson's getAs methods.
     */
    void read(JsonObject root) {
        if (root.has("kinds")) for (var en : root.getAsJsonObject("kinds").entrySet())
            kinds.put(en.getKey(), part(en.getValue()));
        parts(root, "gates", gates);
        parts(root, "ring", ring);
        parts(root, "wall", wall);
        parts(root, "again", again);
        parts(root, "wards", wards);
        parts(root, "streets", styleStreets);
        if (root.has("split")) for (var en : root.getAsJsonObject("split").entrySet())
            split.put(en.getKey(), part(en.getValue()));
        if (root.has("market_sides")) for (var en : root.getAsJsonObject("market_sides").entrySet())
            marketSides.put(en.getKey(), part(en.getValue()));
        // A later trade under the same key replaces the earlier one entirely.
        if (root.has("trades")) for (var en : root.getAsJsonObject("trades").entrySet()) {
            JsonObject trade = en.getValue().getAsJsonObject();
            trades.put(en.getKey(), new Trade(part(trade.get("name")),
                trade.has("row") && trade.get("row").getAsBoolean()));
        }
        groups(root, "landmarks", landmarks);
        groups(root, "district_streets", districtStreets);
        groups(root, "districts", districts);
        if (root.has("person")) for (JsonElement e : root.getAsJsonArray("person"))
            person.add(form(e.getAsJsonObject()));
        if (root.has("surnames")) for (JsonElement e : root.getAsJsonArray("surnames"))
            surnames.add(e.getAsString());
        // "good" and "noun" sit under "auspicious", not at the root.
        if (root.has("auspicious")) {
            parts(root.getAsJsonObject("auspicious"), "good", good);
            parts(root.getAsJsonObject("auspicious"), "noun", noun);
        }
        if (root.has("ward_form")) wardForm = form(root.getAsJsonObject("ward_form"));
        // Forms under the same building key from both resources accumulate in one list.
        if (root.has("buildings")) for (var en : root.getAsJsonObject("buildings").entrySet()) {
            List<Form> into = buildings.computeIfAbsent(en.getKey(), k -> new ArrayList<>());
            for (JsonElement e : en.getValue().getAsJsonArray()) into.add(form(e.getAsJsonObject()));
        }
        if (root.has("shop_goods")) for (var en : root.getAsJsonObject("shop_goods").entrySet())
            shopGoods.put(en.getKey(), en.getValue().getAsString());
        if (root.has("plaque")) {
            JsonObject p = root.getAsJsonObject("plaque");
            board = colour(p, "board", board);
            text = colour(p, "text", text);
            trim = colour(p, "trim", trim);
        }
    }

    /** Reads a hex ARGB colour string, or keeps the fallback when the key is absent. */
    private static int colour(JsonObject plaque, String key, int fallback) {
        // Parsing as long and then narrowing keeps values with the top bit set: "FF000000" gives
        // 4278190080, which casts to -16777216, the bits of 0xFF000000; Integer.parseInt would
        // throw on it. A "#" or "0x" prefix throws.
        return plaque.has(key) ? (int) Long.parseLong(plaque.get(key).getAsString(), 16) : fallback;
    }

    /** Reads a form; a missing "py" becomes empty and a missing "x" an empty list. */
    private static Form form(JsonObject o) {
        List<String> x = new ArrayList<>();
        if (o.has("x")) for (JsonElement e : o.getAsJsonArray("x")) x.add(e.getAsString());
        // List.copyOf makes x unmodifiable; "en" is required and its absence throws.
        return new Form(o.get("en").getAsString(), o.has("py") ? o.get("py").getAsString() : "", List.copyOf(x));
    }

    private static Part part(JsonElement e) {
        JsonArray a = e.getAsJsonArray();
        // An entry is an array of one or two strings: ["Gate"] becomes Part("Gate",""), and
        // elements past the second are ignored.
        return new Part(a.get(0).getAsString(), a.size() > 1 ? a.get(1).getAsString() : "");
    }

    private static void parts(JsonObject obj, String key, List<Part> into) {
        if (!obj.has(key)) return;
        for (JsonElement e : obj.getAsJsonArray(key)) into.add(part(e));
    }

    /**
     * Items under one key accumulate across resources rather than replacing.
     */
    private static void groups(JsonObject obj, String key, Map<String, List<Part>> into) {
        if (!obj.has(key)) return;
        for (var en : obj.getAsJsonObject(key).entrySet()) {
            List<Part> list = into.computeIfAbsent(en.getKey(), k -> new ArrayList<>());
            for (JsonElement e : en.getValue().getAsJsonArray()) list.add(part(e));
        }
    }

    public Part kind(String key) {
        // An unknown key gets a new Street/Jie part each call, never stored in kinds.
        return kinds.getOrDefault(key, new Part("Street", "Jie"));
    }
}
