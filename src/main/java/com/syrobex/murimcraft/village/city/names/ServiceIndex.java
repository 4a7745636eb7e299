package com.syrobex.murimcraft.village.city.names;

import com.syrobex.murimcraft.village.city.CityCatalogue;
import com.syrobex.murimcraft.village.city.CityPlanner;
import com.syrobex.murimcraft.village.city.KaifengLayout;
import com.syrobex.murimcraft.village.city.KaifengLots;
import com.syrobex.murimcraft.village.city.TangCity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The service locator: where the inns, healers, smithies and halls are.
 *
 * <p>Read from whatever is laid out —
 *
 * <ul>
 *   <li><b>small villages and regional cities</b>: the lot-modules of the
 *       current {@link CityPlaces.City} map, each lot's door;
 *   <li><b>great cities</b> (chengdu / kaifeng): the laid-out buildings and
 *       plots of the procedural plan.
 * </ul>
 */
public final class ServiceIndex {

    /** The service kinds this index can report. */
    public static final List<String> KINDS =
            List.of("inn", "healer", "smithy", "library", "yamen", "guild");

    /** A discovered service: its kind and a point in the block to head for. */
    public record Service(String kind, int x, int z) {}

    /**
     * Maps a module or template name to one of the KINDS; several names fold into one kind, so a
     * caravanserai reports as an inn and an archive as a library.
     */
    private static final Map<String, String> SERVICE = Map.ofEntries(
            Map.entry("inn", "inn"), Map.entry("caravanserai", "inn"),
            Map.entry("apothecary", "healer"),
            Map.entry("smithy", "smithy"),
            Map.entry("library", "library"), Map.entry("archive", "library"),
            Map.entry("yamen", "yamen"), Map.entry("justice_hall", "yamen"),
            Map.entry("guild_hall", "guild"));

    private ServiceIndex() {}

    /** Which great city the block sits in — chengdu by its radius, kaifeng by its
     *  footprint box — or {@code null} for neither. */
    public static @Nullable String greatCity(long seed, int x, int z) {
        TangCity.Plan tang = TangCity.of(seed);
        // Chengdu is tested first and by distance, with a 16-block margin past the plan's half
        // size, so a block inside both areas reports chengdu.
        if (Math.hypot(x - tang.centreX(), z - tang.centreZ()) <= tang.half() + 16) {
            return "chengdu";
        }
        int[] box = KaifengLayout.footprint(seed);
        // The footprint box is read as {minX, minZ, maxX, maxZ}, with both edges inclusive.
        if (x >= box[0] && x <= box[2] && z >= box[1] && z <= box[3]) return "kaifeng";
        return null;
    }

    /** A template path's service kind, through the {@link CityCatalogue} with a
     *  name-prefix fallback for templates it does not list. */
    static String kindOf(String template) {
        // Strips any namespace before the colon and a leading "city/" so the id matches catalogue
        // keys; for example "murimcraft:city/inn_small" becomes "inn_small".
        String id = template;
        int colon = id.indexOf(':');
        if (colon >= 0) id = id.substring(colon + 1);
        if (id.startsWith("city/")) id = id.substring(5);
        String kind = CityCatalogue.get(id).map(CityCatalogue.Entry::kind).orElse("");
        if (kind.isEmpty()) {
            // With no catalogue kind, the last path segment is matched by prefix against SERVICE
            // keys; the map's iteration order is unspecified, so if two keys prefix one name,
            // either may win.
            String name = id.substring(id.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
            for (String k : SERVICE.keySet()) {
                if (name.startsWith(k)) kind = k;
            }
        }
        // An unknown kind, or an empty one, gives "", which callers treat as no service.
        return SERVICE.getOrDefault(kind, "");
    }

    /** Half-width of the Kaifeng plot window searched around (x, z). */
    static final int KAIFENG_REACH = 240;

    /** Nearest-first services of whatever stands at (x, z): the city's lots
     *  when there is one (a door apiece), else the great city's own geometry. */
    public static List<Service> near(long seed, CityPlaces.@Nullable City city, int x, int z) {
        List<Service> out = new ArrayList<>();
        if (city != null) {
            for (CityPlanner.Lot lot : city.layout().lots()) {
                // A negative street index means the lot fronts no street and has no door to
                // report.
                if (lot.street() < 0) continue; // not on a street
                String kind = SERVICE.getOrDefault(LotKinds.of(lot.module()).kind(), "");
                if (kind.isEmpty()) continue;
                int[] d = city.door(lot);
                out.add(new Service(kind, d[0], d[1]));
            }
        } else {
            String great = greatCity(seed, x, z);
            if ("chengdu".equals(great)) {
                TangCity.Plan plan = TangCity.of(seed);
                for (TangCity.Building b : plan.buildings()) {
                    String kind = kindOf(b.template());
                    if (!kind.isEmpty()) {
                        out.add(new Service(kind,
                                (b.x0() + b.x1()) / 2, (b.z0() + b.z1()) / 2));
                    }
                }
                // the medicine hall is not among the buildings; add it as a
                // healer, its point just past the hall's far z edge.
                int[] hall = TangCity.medicineHall(plan);
                // The point lies one block past the hall's max z edge, centred on its x span, so
                // the target is outside the hall rather than inside it.
                out.add(new Service("healer", (hall[0] + hall[2]) / 2, hall[3] + 1));
            } else if ("kaifeng".equals(great)) {
                int ox = KaifengLayout.originX(seed), oz = KaifengLayout.originZ(seed);
                // Plots are in Kaifeng-local coordinates, so the search window is shifted by the
                // origin here and the results are shifted back to world coordinates.
                int lx = x - ox, lz = z - oz;
                for (KaifengLots.Plot p : KaifengLots.plots(lx - KAIFENG_REACH, lz - KAIFENG_REACH,
                        lx + KAIFENG_REACH, lz + KAIFENG_REACH)) {
                    String kind = kindOf(p.template());
                    if (!kind.isEmpty()) {
                        // The point is the plot centre; w and d are halved with integer division,
                        // so an odd width rounds toward x0/z0.
                        out.add(new Service(kind, ox + p.x0() + p.w() / 2, oz + p.z0() + p.d() / 2));
                    }
                }
            }
        }
        // The sort is by straight-line distance to the query point, so nearest() can return the
        // first match; the sort is stable, so ties keep insertion order.
        out.sort(Comparator.comparingDouble(s -> Math.hypot(s.x() - x, s.z() - z)));
        return out;
    }

    /** The nearest service of one kind, or {@code null} when there is none. */
    public static @Nullable Service nearest(List<Service> services, String kind) {
        // Depends on the list being sorted nearest-first, as near() returns it.
        for (Service s : services) if (s.kind().equals(kind)) return s;
        return null;
    }
}
