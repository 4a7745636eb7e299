package com.syrobex.murimcraft.world.climate;

import com.syrobex.murimcraft.world.geo.Province;
import com.syrobex.murimcraft.world.geo.WorldScale;

/// Pure climate field for the shaped provinces.
///
/// Sichuan blends a basin state in its heartland with a rim state out on its border; Xinjiang blends the
/// Tianshan state on its core with the Taklamakan state on its outer basin.
///
/// [ProvinceColumn] composes these targets over the incoming channel value by edge weight. The lobed
/// waviness of the rim is [#rimLobes].
public final class ProvinceClimateMath {

    /// Width of the edge taper in blocks.
    public static final double BLEND = 240.0;

    /// The five channels this overlay composes. Temperature and vegetation are climate; continents,
    /// erosion and ridges are terrain shape.
    public enum Channel {
        TEMPERATURE, VEGETATION, CONTINENTS, EROSION, RIDGES;

        public static Channel parse(String id) {
            return switch (id) {
                case "temperature" -> TEMPERATURE;
                case "vegetation" -> VEGETATION;
                case "continents" -> CONTINENTS;
                case "erosion" -> EROSION;
                case "ridges" -> RIDGES;
                // An unknown id fails loudly rather than quietly picking a channel; the match is
                // exact and case-sensitive.
                default -> throw new IllegalArgumentException(id);
            };
        }
    }

    private ProvinceClimateMath() {}

    /// Every real province is shaped; the sea and a missing province are not.
    public static boolean shaped(Province province) {
        // SEA and null both read as unshaped, so callers leave the incoming channel untouched
        // there.
        return province != null && province != Province.SEA;
    }

    /// The value a channel takes inside a sect pocket of the given kind; 0 for any other kind.
    public static double pocket(int kind, Channel channel) {
        // Kinds 1 to 4 are the ones ProvinceColumn assigns to pockets; any other kind, including
        // 0, yields 0.0.
        return switch (kind) {
            case 1 -> grove(channel);
            case 2 -> birch(channel);
            case 3 -> slopes(channel);
            case 4 -> darkForest(channel);
            default -> 0.0;
        };
    }

    private static double darkForest(Channel channel) {
        return switch (channel) {
            case TEMPERATURE -> 0.00;
            case VEGETATION -> 0.55;
            case CONTINENTS -> 0.18;
            case EROSION -> 0.25;
            case RIDGES -> 0.33;
        };
    }

    private static double grove(Channel channel) {
        return switch (channel) {
            case TEMPERATURE -> 0.00;
            case VEGETATION -> 0.20;
            case CONTINENTS -> -0.04;
            case EROSION -> -0.89;
            case RIDGES -> 0.48;
        };
    }

    private static double birch(Channel channel) {
        return switch (channel) {
            case TEMPERATURE -> 0.00;
            case VEGETATION -> 0.20;
            case CONTINENTS -> 0.18;
            case EROSION -> 0.25;
            case RIDGES -> 0.33;
        };
    }

    private static double slopes(Channel channel) {
        return switch (channel) {
            case TEMPERATURE -> -0.30;
            case VEGETATION -> -0.5;
            case CONTINENTS -> -0.04;
            case EROSION -> -0.89;
            case RIDGES -> 0.48;
        };
    }

    /// Cosine ease from 0 at the edge to 1 at [#BLEND] blocks inside it.
    public static double edgeWeight(double gap) {
        // Gaps at or beyond BLEND, and zero or negative gaps, are clamped, so callers may pass any
        // distance including inside-out values.
        if (gap >= BLEND) return 1.0;
        if (gap <= 0.0) return 0.0;
        double t = gap / BLEND;
        // Cosine ease has zero slope at both ends, so the taper meets the core and the outside
        // without a visible crease; halfway in, gap 120 gives 0.5.
        return 0.5 - 0.5 * Math.cos(Math.PI * t);
    }

    /// The target climate for [channel] in [province], before the edge taper.
    ///
    ///  - Sichuan blends the basin state into the rim state over `fromCentre` (see [#rimWeight]).
    ///  - Xinjiang blends the Tianshan state into the Taklamakan state over `fromCentre` (see [#outerWeight]).
    ///  - Jiangsu follows the coast distance.
    ///  - Qinghai and Tibet share one state.
    ///  - Every other province is a flat overlay.
    public static double target(Province province, Channel channel, double coast, double fromCentre) {
        if (province == Province.SICHUAN)
            return lerp(basin(channel), rim(channel), rimWeight(fromCentre));
        if (province == Province.XINJIANG)
            return lerp(tianshan(channel), taklamakan(channel), outerWeight(fromCentre));
        if (province == Province.JIANGSU)
            return jiangsu(channel, coast);
        if (province == Province.QINGHAI || province == Province.TIBET)
            return qinghai(channel);
        // Terrain channels of flat provinces stay at 0.18/0.25/0.33, the same neutral triple the
        // basin and desert states use.
        return flat(province, channel);
    }

    /// Lobe factor of a province outline at [bearing]: three sine harmonics whose phases are hashed from the
    /// seed and the province, so each province bulges on its own headings. The result lies in [1.0, 1.33].
    public static double rimLobes(long seed, Province province, double bearing) {
        // The golden-ratio and odd mixing constants spread nearby seeds and province ordinals
        // across the whole 64-bit hash, so two provinces in one world get unrelated phases.
        long h = seed * 0x9E3779B97F4A7C15L + province.ordinal() * 0xC2B2AE3D27D4EB4FL;
        // Three disjoint 16-bit fields of the hash give three independent phases in [0, 2π);
        // taking them from the high bits avoids the weaker low bits of the multiply.
        double p1 = (h >>> 11 & 0xFFFFL) / 65536.0 * 2.0 * Math.PI;
        double p2 = (h >>> 27 & 0xFFFFL) / 65536.0 * 2.0 * Math.PI;
        double p3 = (h >>> 43 & 0xFFFFL) / 65536.0 * 2.0 * Math.PI;
        // The amplitudes sum to 1.0, so wave stays in [-1, 1]; integer multiples of the bearing
        // keep the outline continuous across the ±π wrap of atan2.
        double wave = 0.5 * Math.sin(2.0 * bearing + p1)
                + 0.3 * Math.sin(3.0 * bearing + p2)
                + 0.2 * Math.sin(5.0 * bearing + p3);

        // Maps wave from [-1, 1] onto [1.0, 1.33]: a trough leaves the radius unchanged and a full
        // crest stretches it by 33%.
        return 1.0 + 0.165 * (1.0 + wave);
    }

    /// 0 on the Tianshan core through 1 on the Taklamakan, with a cosine ease between the two radii.
    static double outerWeight(double fromCentre) {
        final double core = WorldScale.of(600.0), basin = WorldScale.of(1400.0);
        if (fromCentre <= core) return 0.0;
        if (fromCentre >= basin) return 1.0;
        // Radii go through WorldScale, so the core and basin rings scale with the world;
        // fromCentre is expected in the same scaled units.
        double t = (fromCentre - core) / (basin - core);
        return 0.5 - 0.5 * Math.cos(Math.PI * t);
    }

    /// 0 on the Sichuan basin floor through 1 on the rim, with a cosine ease between the two radii.
    static double rimWeight(double fromCentre) {
        final double floor = WorldScale.of(800.0), rim = WorldScale.of(1500.0);
        if (fromCentre <= floor) return 0.0;
        if (fromCentre >= rim) return 1.0;
        double t = (fromCentre - floor) / (rim - floor);
        return 0.5 - 0.5 * Math.cos(Math.PI * t);
    }

    // 河南 — plains
    private static double henan(Channel c) {
        return switch (c) {
            case TEMPERATURE ->  0.00;
            case VEGETATION ->  -0.22;
            case CONTINENTS ->   0.18;
            case EROSION ->      0.25;
            case RIDGES ->       0.33;
        };
    }

    // 四川盆地 — basin heartland: warm, wet, level
    private static double basin(Channel c) {
        return switch (c) {
            case TEMPERATURE ->  0.40;
            case VEGETATION ->   0.55;
            case CONTINENTS ->   0.18;
            case EROSION ->      0.25;
            case RIDGES ->       0.33;
        };
    }

    // 盆周山地 — the basin rim: drier, high and rugged
    private static double rim(Channel c) {
        return switch (c) {
            case TEMPERATURE ->  0.50;
            case VEGETATION ->   0.20;
            case CONTINENTS ->   0.55;
            case EROSION ->     -0.85;
            case RIDGES ->       0.67;
        };
    }

    /// 天山 — the Tianshan core shares the Qinghai state.
    private static double tianshan(Channel c) {
        // Shared with Qinghai and Tibet, so changing qinghai also moves the Xinjiang core.
        return qinghai(c);
    }

    // 塔克拉玛干 — the desert: hot, dry, flat
    private static double taklamakan(Channel c) {
        return switch (c) {
            case TEMPERATURE ->  0.80;
            case VEGETATION ->  -0.50;
            case CONTINENTS ->   0.18;
            case EROSION ->      0.25;
            case RIDGES ->       0.33;
        };
    }

    /// Every other province: temperature and vegetation vary by province, the terrain channels stay neutral.
    private static double flat(Province province, Channel channel) {
        return switch (channel) {
            case TEMPERATURE -> temperature(province);
            case VEGETATION -> vegetation(province);
            case CONTINENTS -> 0.18;
            case EROSION -> 0.25;
            case RIDGES -> 0.33;
        };
    }

    private static double temperature(Province province) {
        return switch (province) {
            case LIAONING -> -0.30;
            case MANCHURIA -> -0.72;
            case GANSU -> 0.80;
            case SHAANXI, SHANXI, INNER_MONGOLIA -> 0.08;
            case GUANGDONG, HAINAN, GUANGXI, GUIZHOU, TAIWAN -> 0.40;
            default -> 0.00;
        };
    }

    private static double vegetation(Province province) {
        return switch (province) {
            case LIAONING, MANCHURIA -> 0.20;
            case GANSU -> -0.5;
            case SHAANXI, SHANXI, INNER_MONGOLIA -> -0.25;
            case GUANGDONG, HAINAN, GUANGXI, GUIZHOU, TAIWAN -> 0.55;
            case HENAN, ANHUI, HEBEI -> -0.22;
            default -> 0.00;
        };
    }

    /// 青海 and 西藏: cold, dry, high and rugged.
    private static double qinghai(Channel c) {
        return switch (c) {
            case TEMPERATURE -> -0.72;
            case VEGETATION ->  -0.05;
            case CONTINENTS ->   0.62;
            case EROSION ->     -0.82;
            case RIDGES ->       0.67;
        };
    }

    /// 江苏 — the one overlay whose continents follow the coast distance instead of a fixed value.
    private static double jiangsu(Channel channel, double coast) {
        return switch (channel) {
            case TEMPERATURE ->  0.10;
            case VEGETATION ->   0.00;
            case CONTINENTS ->   coastRamp(coast); // inland 0.18 -> ocean -0.7
            case EROSION ->      0.80;
            case RIDGES ->      -0.33;
        };
    }

    /// Continents by coast distance: 0.18 from 280 inland, -0.15 at the shore, -0.35 at 400 offshore and
    /// -0.7 from 800 offshore, linear between.
    static double coastRamp(double coast) {
        if (coast >= 280.0) return 0.18;
        // Each segment ends where the next begins (0.18, -0.15, -0.35, -0.7), so continents never
        // jump; 140 inland gives -0.15 + 0.33·0.5 = 0.015.
        if (coast >= 0.0) return lerp(-0.15, 0.18, coast / 280.0);
        if (coast >= -400.0) return lerp(-0.15, -0.35, coast / -400.0);
        // coast is negative here, so (coast + 400) / -400 runs from 0 at -400 to 1 at -800; -600
        // gives -0.525.
        if (coast >= -800.0) return lerp(-0.35, -0.7, (coast + 400.0) / -400.0);
        return -0.7;
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }
}
