/*
 * Loads the city's street-life tuning from a JSON resource bundled with the mod and serves it as
 * one tree of records that district modules read their numbers from. get() loads lazily into a
 * volatile field; read() opens the resource and hands the root object to parse(), which builds
 * each nested record section by section. Configuration problems such as a missing file, an unknown
 * district key or an empty list of stay prices surface as IllegalStateException, so a bad file
 * fails at the first get() rather than later during play.
 */
package com.syrobex.murimcraft.village.city.life;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrobex.murimcraft.village.city.CityDistrict;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * One street rhythm, read once from {@code district_life.json}; district modules take their
 * numbers from here.
 */
public record LifeRules(
        Hours hours,
        Crowd crowd,
        Patrol patrol,
        Posts posts,
        int vendors,
        Pickpocket pickpocket,
        String curfewCrime,
        String trespassCrime,
        int roomTaels,
        List<StayPrice> stays) {

    /** What a stay of some nights costs. */
    public record StayPrice(int nights, int taels) {
    }

    /** The city's clock: bell, drum and the end of the night market. */
    public record Hours(int bell, int drum, int nightMarketEnd) {
    }

    public record Crowd(int radius, int spawnMin, int doorMin, int square,
                        int fold, int leaveAfter, int perCity, int total,
                        int spawnsPerStep, Map<CityDistrict, int[]> density) {

        /** Crowd weight for a district, by day/night and shop open state. */
        public int density(CityDistrict district, boolean night, boolean shopOpen) {
            // A district with no entry in the file draws no crowd, because the lookup below yields
            // 0.
            int[] v = density.get(district);
            if (v == null) {
                return 0;
            }
            // The array order is the one parse() writes: [day, night, night_open]. By day v[0] is
            // used whatever the shop state; at night with a shop open, v[2] is used, otherwise
            // v[1].
            return !night ? v[0] : shopOpen ? v[2] : v[1];
        }
    }

    public record Patrol(int size, int nightSize, int legs, int perGarrison,
                         int maxRoutes, double speed, int embody) {
    }

    public record Posts(int max, int guards, Map<CityDistrict, Double> weight) {
        public double weight(CityDistrict district) {
            // A null district, or one absent from the weight table, weighs 0.0, so it never
            // attracts a post.
            return district == null ? 0.0 : weight.getOrDefault(district, 0.0);
        }
    }

    public record Pickpocket(int cooldownTicks, double share, double reach, double chance,
                             int maxTaels, int maxItems, int fleeTicks, int glowTicks) {
    }

    /**
     * Volatile so that a thread which sees a non-null value also sees the fully built record. Two
     * threads racing on the first call may each parse the file; both build their copies from the
     * same resource.
     */
    private static volatile LifeRules loaded;

    public static LifeRules get() {
        LifeRules r = loaded;
        // The first caller pays for the parse. If read() throws, the field stays null and the next
        // call tries again.
        if (r == null) {
            loaded = r = read();
        }
        return r;
    }

    private static LifeRules read() {
        try (InputStream in = LifeRules.class.getResourceAsStream(
                "/data/murimcraft/city/district_life.json")) {
            // getResourceAsStream returns null rather than throwing when the path is not on the
            // classpath.
            if (in == null) {
                throw new IllegalStateException("district_life.json missing");
            }
            return parse(JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static LifeRules parse(JsonObject root) {
        JsonObject h = root.getAsJsonObject("hours");
        Hours hours = new Hours(h.get("bell").getAsInt(), h.get("drum").getAsInt(),
                h.get("night_market_end").getAsInt());

        JsonObject c = root.getAsJsonObject("crowd");
        Map<CityDistrict, int[]> density = new EnumMap<>(CityDistrict.class);
        for (var e : c.getAsJsonObject("density").entrySet()) {
            CityDistrict d = CityDistrict.byKey(e.getKey());
            // Unknown district keys are rejected rather than skipped, so a misspelt key in the
            // file cannot silently zero a district.
            if (d == null) {
                throw new IllegalStateException("district_life.json: unknown district " + e.getKey());
            }
            JsonObject o = e.getValue().getAsJsonObject();
            // The values are stored positionally as day, night and night_open; Crowd.density
            // depends on this order.
            density.put(d, new int[]{o.get("day").getAsInt(), o.get("night").getAsInt(),
                    o.get("night_open").getAsInt()});
        }
        Crowd crowd = new Crowd(c.get("radius").getAsInt(), c.get("spawn_min").getAsInt(),
                c.get("door_min").getAsInt(), c.get("square").getAsInt(), c.get("fold").getAsInt(),
                c.get("leave_after").getAsInt(), c.get("per_city").getAsInt(),
                c.get("total").getAsInt(), c.get("spawns_per_step").getAsInt(), density);

        JsonObject p = root.getAsJsonObject("patrol");
        Patrol patrol = new Patrol(p.get("size").getAsInt(), p.get("night_size").getAsInt(),
                p.get("legs").getAsInt(), p.get("per_garrison").getAsInt(),
                p.get("max_routes").getAsInt(), p.get("speed").getAsDouble(), p.get("embody").getAsInt());

        JsonObject s = root.getAsJsonObject("posts");
        Map<CityDistrict, Double> weight = new EnumMap<>(CityDistrict.class);
        for (var e : s.getAsJsonObject("weight").entrySet()) {
            CityDistrict d = CityDistrict.byKey(e.getKey());
            if (d == null) {
                throw new IllegalStateException("district_life.json: unknown district " + e.getKey());
            }
            weight.put(d, e.getValue().getAsDouble());
        }
        Posts posts = new Posts(s.get("max").getAsInt(), s.get("guards").getAsInt(), weight);

        JsonObject k = root.getAsJsonObject("pickpocket");
        Pickpocket pick = new Pickpocket(k.get("cooldown_ticks").getAsInt(), k.get("share").getAsDouble(),
                k.get("reach").getAsDouble(), k.get("chance").getAsDouble(),
                k.get("max_taels").getAsInt(), k.get("max_items").getAsInt(),
                k.get("flee_ticks").getAsInt(), k.get("glow_ticks").getAsInt());

        JsonObject cf = root.getAsJsonObject("curfew");
        // The remaining scalars come from three sections: vendors from night_market, the two crime
        // ids from curfew, and room_taels from lodging, which also holds stays.
        return new LifeRules(hours, crowd, patrol, posts,
                root.getAsJsonObject("night_market").get("vendors").getAsInt(), pick,
                cf.get("curfew_crime").getAsString(), cf.get("trespass_crime").getAsString(),
                root.getAsJsonObject("lodging").get("room_taels").getAsInt(),
                stays(root.getAsJsonObject("lodging")));
    }

    private static List<StayPrice> stays(JsonObject lodging) {
        ArrayList<StayPrice> out = new ArrayList<>();
        for (JsonElement e : lodging.getAsJsonArray("stays")) {
            JsonObject o = e.getAsJsonObject();
            out.add(new StayPrice(o.get("nights").getAsInt(), o.get("taels").getAsInt()));
        }
        // An empty list is refused, so callers may assume at least one stay price exists.
        if (out.isEmpty()) {
            throw new IllegalStateException("district_life.json: lodging.stays is empty");
        }
        // List.copyOf returns an unmodifiable list, so the record's stays cannot be changed
        // through it.
        return List.copyOf(out);
    }
}
