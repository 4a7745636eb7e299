package com.syrobex.murimcraft.village.city.fronts;

import com.syrobex.murimcraft.village.city.CityCatalogue;
import com.syrobex.murimcraft.village.city.CityLayout;
import com.syrobex.murimcraft.village.city.CityPlanner;
import com.syrobex.murimcraft.village.city.CityStyle;
import com.syrobex.murimcraft.village.city.KaifengLayout;
import com.syrobex.murimcraft.village.city.KaifengLots;
import com.syrobex.murimcraft.village.city.TangCity;
import com.syrobex.murimcraft.village.city.names.CityPlaces;
import com.syrobex.murimcraft.village.city.names.LotKinds;
import com.syrobex.murimcraft.village.seat.SectTerritory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Decides which buildings in the seated cities are fronts: a sect branch in a home,
 * or a hidden trade in a shop.
 *
 * <b>Deterministic by construction.</b> {@code decide} depends only on the seed,
 * the building's key and city, and the rules, so the same door always gets the
 * same answer.
 */
public final class CityFronts {
    private CityFronts() {}

    public enum Kind { BRANCH, HIDEOUT }

    /** A front: box is {@code [x0,z0,x1,z1]} in world XZ; floor is {@code Integer.MIN_VALUE} when unknown. */
    public record Front(Kind kind, String city, String key, int[] box,
            @Nullable Direction door, int floor, @Nullable Identifier sect, String role, int people) {

        public int centreX() { return (box[0] + box[2]) / 2; }
        public int centreZ() { return (box[1] + box[3]) / 2; }
        public int area() { return (box[2] - box[0] + 1) * (box[3] - box[1] + 1); }
        public @Nullable Direction door() { return door; }
        public @Nullable Identifier sect() { return sect; }
    }

    /** Building {@code i} of the Tang city: door from its rotation, floor left unknown. */
    @Nullable
    public static Front tang(FrontRules rules, long seed, TangCity.Plan plan, int i) {
        TangCity.Building b = plan.buildings().get(i);
        Kindness k = kind(b.template());
        // floorMod keeps a negative rotation in 0..3 before it becomes a horizontal direction.
        Direction door = Direction.from2DDataValue(Math.floorMod(b.rot(), 4));
        return decide(rules, seed, "tang", "tang#" + i, new int[] {b.x0(), b.z0(), b.x1(), b.z1()},
                door, Integer.MIN_VALUE, k.home(), k.shop(), k.role());
    }

    /** A lot of a generic alliance/cult city, with its floor taken from the door's height. */
    @Nullable
    public static Front generic(FrontRules rules, long seed, CityPlaces.City c, CityPlanner.Lot lot) {
        LotKinds.Info info = LotKinds.of(lot.module());
        Kindness k = kind(lot.module());
        String type = c.style() == CityStyle.ALLIANCE ? "alliance" : "cult";
        CityLayout.Plan plan = c.plan();
        int ax = plan.worldX(lot.x()), az = plan.worldZ(lot.z());
        int bx = plan.worldX(lot.x() + lot.w() - 1);
        int bz = plan.worldZ(lot.z() + lot.d() - 1);
        // Min and max order the corners, since the plan's world mapping may flip an axis.
        int[] box = {Math.min(ax, bx), Math.min(az, bz), Math.max(ax, bx), Math.max(az, bz)};
        Direction door = switch (lot.front()) {
            case 0 -> Direction.SOUTH; case 1 -> Direction.WEST; case 2 -> Direction.NORTH; default -> Direction.EAST;
        };
        return decide(rules, seed, type, type + "#" + c.key() + "/" + lot.id(),
                box, door, c.doorPos(lot).getY(), info.home() || k.home(), info.shop() || k.shop(), k.role());
    }

    /**
     * One building, decided on a seeded roll: a home may become a sect branch
     * (small-only cities skip large ones), a shop a hidden trade. Returns null
     * when it is neither.
     */
    @Nullable
    static Front decide(FrontRules rules, long seed, String city, String key, int[] box,
            @Nullable Direction door, int floor, boolean home, boolean shop, String role) {
        // Key and city both feed the hash, so two cities sharing a key still roll independently.
        long h = mix(seed, key.hashCode(), city.hashCode());
        // The top 53 bits scaled by 2^-53 give a roll in [0,1), so a chance of 0 never passes and
        // a chance of 1 always does.
        double roll = (h >>> 11) * 0x1.0p-53;
        if (home) {
            FrontRules.Branch b = rules.branch();
            // Size is checked before the roll, so a large home in a small-only city is never a
            // branch whatever the chance.
            if (b.smallOnly().contains(city) && area(box) > b.smallMax()) return null;
            if (roll >= rules.branchChance(city)) return null;
            // Sect choice and head count draw from fresh mixes of h rather than reusing the roll,
            // so they stay uncorrelated with it.
            Identifier sect = pick(b.sects().getOrDefault(city, List.of()), mix(h, 17, 3));
            if (sect == null) return null;
            int lo = b.people().get(0), hi = Math.max(lo, b.people().get(1));
            // With people [2,4], hi - lo + 1 is 3 and floorMod gives 0..2, so 2 to 4 people; a
            // reversed pair collapses to lo.
            int people = lo + Math.floorMod(mix(h, 23, 5), hi - lo + 1);
            return new Front(Kind.BRANCH, city, key, box, door, floor, sect, "", people);
        }
        // A home never reaches this line, so a building that is both home and shop can only be a
        // branch.
        if (shop && roll < rules.hideoutChance(city)) {
            return new Front(Kind.HIDEOUT, city, key, box, door, floor, null,
                    role.isEmpty() ? "merchant" : role, 1);
        }
        return null;
    }

    @Nullable
    private static Identifier pick(List<FrontRules.Weighted> list, long h) {
        // Negative weights count as zero; an empty list or all-zero weights yield no sect, and
        // decide then returns null.
        int total = 0;
        for (FrontRules.Weighted w : list) total += Math.max(0, w.weight());
        if (total <= 0) return null;
        // Subtracting weights in order lands r in the matching slot: weights 3 and 1 send r 0..2
        // to the first sect and r 3 to the second.
        long r = Math.floorMod(h, total);
        for (FrontRules.Weighted w : list) {
            r -= Math.max(0, w.weight());
            if (r < 0) return w.sect();
        }
        return null;
    }

    /** Stateless hash over (seed, a, b): one draw per question. */
    static long mix(long seed, int a, int b) {
        long h = seed ^ ((long) a * 0x9E3779B97F4A7C15L) ^ ((long) b * 0xC2B2AE3D27D4EB4FL);
        h ^= h >>> 33; h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33; h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return h;
    }

    private static int area(int[] b) { return (b[2] - b[0] + 1) * (b[3] - b[1] + 1); }

    /** Whether a module is a home, a shop, and which role its residents have. */
    record Kindness(boolean home, boolean shop, String role) {}

    private static final Set<String> HOME_KINDS = Set.of(
            "townhouse", "siheyuan", "hanok", "house", "shack", "tenement", "waterside_house");
    // Open-air kinds never hide a trade.
    private static final Set<String> OPEN_KINDS = Set.of(
            "stall", "open_shop");

    @Nullable private static volatile Map<String, Kindness> byTemplate;

    /** Classifies a template from the catalogue (read once), falling back to the lot kinds. */
    static Kindness kind(String template) {
        Map<String, Kindness> m = byTemplate;
        if (m == null) {
            HashMap<String, Kindness> out = new HashMap<>();
            for (CityCatalogue.Entry e : CityCatalogue.all()) {
                boolean home = HOME_KINDS.contains(e.kind()) || e.has("home");
                boolean shop = (e.has("shop") || e.function().startsWith("shop:")) && !OPEN_KINDS.contains(e.kind());
                String role = "";
                // The first resident with an explicit role wins; otherwise the first resident's
                // profession stands in.
                for (CityCatalogue.Resident r : e.residents()) if (r.role().isPresent()) { role = r.role().get(); break; }
                if (role.isEmpty() && !e.residents().isEmpty()) role = e.residents().getFirst().profession();
                // A home is never also a shop, and a module that is part of another gets no shop
                // flag of its own.
                Kindness k = new Kindness(home, shop && !home && e.partOf().isEmpty(), role);
                out.put(e.template(), k);
                // Each entry is stored under both its template and its id, so either form finds
                // it.
                out.put(e.id(), k);
            }
            // The volatile field is written once with an immutable copy; concurrent first callers
            // may each build it, harmlessly.
            byTemplate = m = Map.copyOf(out);
        }
        Kindness hit = m.get(template);
        // A namespaced template falls back to its bare path when the full name is not in the
        // catalogue.
        if (hit == null && template.startsWith("murimcraft:city/")) hit = m.get(template.substring("murimcraft:city/".length()));
        if (hit != null) return hit;
        LotKinds.Info info = LotKinds.of(template);
        return new Kindness(info.home(), info.shop(), "");
    }

    // ---- Kaifeng ----

    /** The fronts of the Kaifeng block at grid cell (gx, gz); empty for unbuilt or ruined blocks. */
    public static List<Front> kaifeng(FrontRules rules, long seed, int gx, int gz) {
        KaifengLots.Plan plan = KaifengLots.plan(gx, gz);
        if (!plan.built() || plan.ruin() || plan.plots().isEmpty()) return List.of();
        int ox = KaifengLayout.originX(seed), oz = KaifengLayout.originZ(seed);
        List<Front> out = new ArrayList<>(1);
        for (int i = 0; i < plan.plots().size(); i++) {
            KaifengLots.Plot p = plan.plots().get(i);
            Kindness k = kind(p.template());
            int[] box = {ox + p.x0(), oz + p.z0(), ox + p.x0() + p.w() - 1, oz + p.z0() + p.d() - 1};
            // The floor is unknown here; spots() resolves it from the ground.
            Front f = decide(rules, seed, "kaifeng", "kaifeng#" + gx + "," + gz + "/" + i,
                    box, p.door(), Integer.MIN_VALUE, k.home(), k.shop(), k.role());
            if (f != null) out.add(f);
        }
        return out;
    }

    // ---- which fronts stand near here ----

    static boolean cities(ServerLevel level) { return level.dimension() == Level.OVERWORLD && SectTerritory.seated(level); }

    /** The fronts standing within {@code r} of (x,z). Pure read; callers decide what it conjures. */
    public static List<Front> near(ServerLevel level, int x, int z, int r) {
        if (!cities(level)) return List.of();
        long seed = level.getSeed();
        FrontRules rules = FrontRules.get();
        List<Front> out = new ArrayList<>();
        if (KaifengLayout.inCity(seed, x, z)) {
            int lx = x - KaifengLayout.originX(seed), lz = z - KaifengLayout.originZ(seed);
            // Grid cells are 24 blocks; floorDiv keeps cells west or north of the origin negative
            // instead of rounding toward zero.
            int g0x = Math.floorDiv(lx - r, 24), g1x = Math.floorDiv(lx + r, 24);
            int g0z = Math.floorDiv(lz - r, 24), g1z = Math.floorDiv(lz + r, 24);
            for (int gx = g0x; gx <= g1x; gx++) for (int gz = g0z; gz <= g1z; gz++)
                for (Front f : kaifeng(rules, seed, gx, gz)) if (within(f, x, z, r)) out.add(f);
            // Inside Kaifeng the Tang city and generic cities are never consulted.
            return out;
        }
        TangCity.Plan tang = TangCity.of(seed);
        if (Math.max(Math.abs(x - tang.centreX()), Math.abs(z - tang.centreZ())) <= tang.half()) {
            for (int i = 0; i < tang.buildings().size(); i++) {
                TangCity.Building b = tang.buildings().get(i);
                if (b.x1() >= x - r && b.x0() <= x + r && b.z1() >= z - r && b.z0() <= z + r) {
                    Front f = tang(rules, seed, tang, i);
                    if (f != null) out.add(f);
                }
            }
            return out;
        }
        Optional<CityPlaces.City> city = CityPlaces.at(level, x, z);
        if (city.isEmpty()) return out;
        CityPlaces.City c = city.get();
        for (CityPlanner.Lot lot : c.layout().lots()) {
            int[] d = c.door(lot);
            // A cheap door-distance cull with 16 blocks of slack before building the full front
            // and testing its box.
            if (Math.abs(d[0] - x) > r + 16 || Math.abs(d[1] - z) > r + 16) continue;
            Front f = generic(rules, seed, c, lot);
            if (f != null && within(f, x, z, r)) out.add(f);
        }
        return out;
    }

    private static boolean within(Front f, int x, int z, int r) {
        // Distance from the point to the nearest box edge, zero when inside, compared as a circle
        // of radius r.
        int dx = Math.max(0, Math.max(f.box()[0] - x, x - f.box()[2]));
        int dz = Math.max(0, Math.max(f.box()[1] - z, z - f.box()[3]));
        return dx * dx + dz * dz <= r * r;
    }
}
