package com.syrobex.murimcraft.world.climate;

import com.syrobex.murimcraft.village.city.TangCity;
import com.syrobex.murimcraft.village.network.CultTerritory;
import com.syrobex.murimcraft.village.seat.SectSeatSites;
import com.syrobex.murimcraft.world.geo.Frontier;
import com.syrobex.murimcraft.world.geo.Geography;
import com.syrobex.murimcraft.world.geo.OuterRealm;
import com.syrobex.murimcraft.world.geo.Province;
import com.syrobex.murimcraft.world.geo.WorldScale;

/// Memoized, reusable composition result for a province-climate column.
public final class ProvinceColumn {

    /**
     * One slot per x/z position inside a 16x16 tile; a column elsewhere with the same low four
     * bits reuses and overwrites the slot.
     */
    private static final int SLOTS = 16 * 16;
    private static final ThreadLocal<Slots> HITS =
            ThreadLocal.withInitial(Slots::new);

    /// Per-thread cache of columns, one slot per position within a 16x16 tile.
    private static final class Slots {
        final ProvinceColumn[] at = new ProvinceColumn[SLOTS];
        long seed = Long.MIN_VALUE;
    }

    public static long threadSeed() {
        return HITS.get().seed;
    }

    static ProvinceColumn of(long seed, int x, int z) {
        Slots held = HITS.get();
        // The thread seed records the last seed asked for, read back by threadSeed.
        held.seed = seed;
        ProvinceColumn[] slots = held.at;
        // Masking with 15 also maps negative coordinates into 0..15, so the index is always in
        // range.
        int i = (x & 15) | ((z & 15) << 4);
        ProvinceColumn hit = slots[i];
        if (hit == null) {
            slots[i] = hit = new ProvinceColumn();
        }
        // A returned column is shared per thread; it stays valid only until the next call that
        // lands in the same slot.
        hit.prepare(seed, x, z);
        return hit;
    }

    long seed = Long.MIN_VALUE;
    int x;
    int z;

    /* Mutable answer fields keep per-column scratch off the heap. prepare writes them before apply reads. */
    double weight;
    double coast;
    double fromCentre;
    double realmW;
    double wasteW;
    double pocketW;
    double cultW;
    int pocket;
    int realm = -1;
    int wasteKind;
    double heart;
    double tintW;
    double tintMix;
    int tintA;
    int tintB;
    private final Frontier.Cell cell = new Frontier.Cell();
    final double[] bench = new double[5];
    final double[] waste = new double[5];

    Province province = Province.SEA;

    /// Scratch read target; only the owning ThreadLocal holder may touch it.
    final Geography.Probe probe = new Geography.Probe();

    /// Re-probes geography for the given input; cache hits leave fields untouched.
    void prepare(long seed, int x, int z) {
        // A repeat of the same seed and position keeps every answer field; any other input
        // recomputes them all.
        if (this.seed == seed && this.x == x && this.z == z) {
            return;
        }
        Geography.probe(seed, x, z, probe);
        this.seed = seed;
        this.x = x;
        this.z = z;

        Province province = probe.province;
        double gap = probe.gap;
        double offshore = 1.0;
        /* Sea in Jiangsu's own cell near the shore still wears the Jiangsu overlay, tapering out to sea. */
        if (province == Province.SEA && probe.coast > -800.0 && probe.cell == Province.JIANGSU) {
            province = Province.JIANGSU;
            // Lifting gap to BLEND keeps the inland seam taper from also fading this sea column;
            // the offshore factor does that instead.
            gap = Math.max(gap, ProvinceClimateMath.BLEND);
            offshore = ProvinceClimateMath.edgeWeight(probe.cellGap)
                    * CultBench.ramp(probe.coast, -800.0, -560.0);
        }
        this.province = province;
        coast = probe.coast;
        fromCentre = 0.0;
        if (!ProvinceClimateMath.shaped(province)) {
            weight = 0.0;
            pocket = 0;
            pocketW = 0.0;
            finish(seed, x, z);
            return;
        }

        /* Core inland coverage is 1; the seam fades by edge gap, and Jiangsu's sea side by its offshore taper. */
        double w;
        if (province != Province.JIANGSU) {
            w = ProvinceClimateMath.edgeWeight(gap);
        } else if (probe.coast < 0.0) {
            w = offshore;
        } else {
            w = ProvinceClimateMath.edgeWeight(probe.landGap);
        }
        if (province == Province.SICHUAN || province == Province.XINJIANG) {
            double dx = x - Geography.centreX(seed, province);
            double dz = z - Geography.centreZ(seed, province);
            // Three octaves of noise, weights summing to 1.0, roughen the smooth lobes; the total
            // adds up to RIM_FRAY to the lobe factor.
            double fray = RIM_FRAY
                    * (0.5 * Geography.noise(seed ^ 0x51C7A0L, x / 3200.0, z / 3200.0)
                     + 0.32 * Geography.noise(seed ^ 0x51C7A1L, x / 1200.0, z / 1200.0)
                     + 0.18 * Geography.noise(seed ^ 0x51C7A2L, x / 400.0, z / 400.0));
            double lobes = ProvinceClimateMath.rimLobes(seed, province, Math.atan2(dz, dx))
                    + fray;
            if (province == Province.XINJIANG) {
                // Dividing by the mean lobe factor keeps Xinjiang's radii near their nominal size
                // on average, while Sichuan keeps the raw, larger lobes.
                lobes /= XINJIANG_MEAN;
            }
            // fromCentre shrinks where the outline bulges, so the rim and desert rings follow the
            // lobed shape.
            fromCentre = Math.hypot(dx, dz) / lobes;
        }
        /* The cult bench owns the inner scene, so the province overlay stands down there. */
        if (w > 0.0) {
            w *= 1.0 - cultDisc(seed, x, z);
        }

        /* Where the province target is high ground, sect seats keep their own terrain. */
        if (w > 0.0) {
            // Only targets with ridges above 0.4 count as high ground; at 0.6 or more the seat
            // keep applies in full.
            double high = CultBench.ramp(ProvinceClimateMath.target(
                    province, ProvinceClimateMath.Channel.RIDGES, probe.coast, fromCentre),
                    0.4, 0.6);
            if (high > 0.0) {
                w *= 1.0 - high * (1.0 - seatKeep(seed, x, z));
            }
        }

        weight = w;
        // Pockets are only computed for shaped provinces; unshaped columns had pocket and pocketW
        // reset before finish.
        pocketAt(seed, x, z);
        finish(seed, x, z);
    }

    /// Tail shared by every branch of prepare: settles the outer overlays and the cult bench.
    private void finish(long seed, int x, int z) {
        outer(seed, x, z);
        cultW = CultBench.sample(seed, x, z, bench);

        /* A full bench supersedes every other layer. */
        if (cultW >= 1.0) {
            // A full bench forces weight to 1 so touches() reports the column even when the
            // province gave it nothing.
            weight = 1.0;
        }
    }

    private void outer(long seed, int x, int z) {
        realmW = 0.0;
        wasteW = 0.0;
        tintW = 0.0;
        realm = -1;
        heart = Frontier.heart(seed, x, z);

        /* Outer overlays never intrude on the cult bench. */
        double keep = 1.0 - cultDisc(seed, x, z);
        // Inside the full cult disc none of the frontier, realm or waste fields is set, so they
        // stay at their reset zero values.
        if (keep <= 0.0) {
            return;
        }
        frontier(seed, x, z, keep);
        realm = OuterRealm.cover(seed, x, z);
        if (realm >= 0) {
            realmW = OuterRealm.coverWeight(seed, x, z, realm) * keep;
        }
        // Waste is sampled only when the realm does not already cover the column fully.
        if (realmW < 1.0) {
            wasteW = OuterRealm.wasteOpen(seed, x, z) * keep;
        }
        if (wasteW > 0.0) {
            wasteKind = OuterRealm.wasteKind(seed, x, z);
            OuterRealm.wasteClimate(seed, x, z, waste);
        }
        // Full realm or waste cover forces weight to 1 for touches() and describe, although apply
        // bypasses the province blend then.
        if (realmW >= 1.0 || wasteW >= 1.0) {
            weight = 1.0;
        }
    }

    private void frontier(long seed, int x, int z, double keep) {
        // Columns at or beyond EDGE_RAMP from the heart get no tint; out rises from 0 there to 1
        // at -EDGE_RAMP.
        if (heart >= EDGE_RAMP) {
            return;
        }
        double out = 1.0 - CultBench.ramp(heart, -EDGE_RAMP, EDGE_RAMP);
        if (out <= 0.0) {
            return;
        }
        Frontier.territory(seed, x, z, cell);
        tintA = cell.realm;
        tintB = cell.next;
        // tintMix runs from 0.5 on the seam between two realms to 1 at CELL_RAMP inside, so the
        // two tints meet evenly at the border.
        tintMix = 0.5 + 0.5 * CultBench.ramp(cell.margin, 0.0, CELL_RAMP);
        // land is 0 from 500 blocks offshore and 1 from 200 inland, splitting the tint between
        // sea-side and land-side realms.
        double land = CultBench.ramp(coast, -500.0, 200.0);
        double mask = tintMix * mask(tintA, land) + (1.0 - tintMix) * mask(tintB, land);
        tintW = TINT * out * keep * mask;
    }

    /// Realm 2 tints the sea side; every other realm tints the land side.
    private static double mask(int realm, double land) {
        return realm == 2 ? 1.0 - land : land;
    }

    private double tint(int channel) {
        return OuterRealm.tint(tintA, channel) * tintMix + OuterRealm.tint(tintB, channel) * (1.0 - tintMix);
    }

    /// Half-width of the frontier tint ramp over heart distance.
    static final double EDGE_RAMP = 1100.0;
    /// Margin over which the tint mix leans fully to the nearer realm.
    static final double CELL_RAMP = 1200.0;
    /// Peak strength of the frontier tint.
    static final double TINT = 0.45;
    /// Noise fray amplitude over the hand-shaped lobes.
    static final double RIM_FRAY = 0.22;
    /// Mean lobe factor; divides Xinjiang's lobes for its distance from the centre.
    static final double XINJIANG_MEAN = 1.2750000000000001;
    /// Amplitude in blocks of the noise that bends pocket edges.
    private static final int POCKET_WOBBLE = 150;

    boolean touches() {
        // Any nonzero layer counts; a false result means apply would return its input unchanged.
        return weight > 0.0 || pocketW > 0.0 || realmW > 0.0 || wasteW > 0.0 || cultW > 0.0 || tintW > 0.0;
    }

    /* Channels: 0 temperature, 1 vegetation, 2 continents, 3 erosion, 4 ridges. Order: cult bench, outer realm,
       waste, edge-weighted province, tint, waste blend, realm blend, bench blend, then the pocket. */

    float apply(float in, ProvinceClimateMath.Channel channel) {
        float base;
        // Precedence: a full bench, then a full realm, then full waste each replace the incoming
        // value outright; lower layers are skipped.
        if (cultW >= 1.0) {
            base = (float) bench[channel.ordinal()];
        } else if (realmW >= 1.0) {
            base = (float) OuterRealm.climate(realm, channel.ordinal(), seed, x, z);
        } else {
            if (wasteW >= 1.0) {
                base = (float) waste[channel.ordinal()];
            } else {
                if (weight <= 0.0) {
                    base = in;
                } else {
                    double target = ProvinceClimateMath.target(province, channel, coast, fromCentre);
                    base = weight >= 1.0 ? (float) target
                            : (float) (in * (1.0 - weight) + target * weight);
                }
                if (tintW > 0.0) {
                    base = blend(base, tint(channel.ordinal()), tintW);
                }
                if (wasteW > 0.0) {
                    base = blend(base, waste[channel.ordinal()], wasteW);
                }
            }
            if (realmW > 0.0) {
                base = blend(base, OuterRealm.climate(realm, channel.ordinal(), seed, x, z), realmW);
            }
        }
        if (cultW > 0.0 && cultW < 1.0) {
            base = blend(base, bench[channel.ordinal()], cultW);
        }
        // Pockets never show through full realm or waste cover; a full bench still gives way to
        // them.
        if (pocketW <= 0.0 || realmW >= 1.0 || wasteW >= 1.0) {
            return base;
        }
        double pt = ProvinceClimateMath.pocket(pocket, channel);
        if (pocketW >= 1.0) {
            return (float) pt;
        }
        return (float) (base * (1.0 - pocketW) + pt * pocketW);
    }

    private static float blend(float from, double target, double w) {
        return (float) (from * (1.0 - w) + target * w);
    }

    /// Strongest pocket over the first three seats (shifted 700 blocks west of each) and the two nest seats,
    /// faded out near the Tang city.
    private void pocketAt(long seed, int x, int z) {
        pocket = 0;
        pocketW = 0.0;
        int[][] seats = SectSeatSites.positions(seed);
        // Seat 0 takes kind 3 (slopes), seat 1 kind 2 (birch), seat 2 kind 1 (grove).
        int[] kinds = {3, 2, 1};
        long reach = 870L; // full radius 480 + ramp 240 + wobble 150
        for (int i = 0; i < 3 && i < seats.length; i++) {
            // Long arithmetic keeps squared distances from overflowing int for far-apart
            // coordinates.
            long dx = (long) x - seats[i][0] + 700L;
            long dz = (long) z - seats[i][1];
            long d2 = dx * dx + dz * dz;
            // The reject radius includes the maximum wobble, so no column the wobble could pull
            // inside 720 is skipped.
            if (d2 > reach * reach) {
                continue;
            }
            /* The wobble bends the pocket edge so it does not read as a circle. */
            double d = Math.sqrt(d2) + wobble(seed, x, z);
            // Full at 480, zero at 720, cosine over the 240 between; d 600 gives 0.5.
            double pw = d <= 480.0 ? 1.0 : d >= 720.0 ? 0.0
                    : 0.5 - 0.5 * Math.cos(Math.PI * (720.0 - d) / 240.0);
            // Overlapping pockets do not mix: the strongest weight wins and sets the kind, ties
            // keeping the earlier one.
            if (pw > pocketW) {
                pocketW = pw;
                pocket = kinds[i];
            }
        }

        // Seat 3 is never used for a pocket; seats 4 and 5 exist only when there are at least six
        // seats.
        if (seats.length > 5) {
            weigh(seed, x, z, seats[4][0], seats[4][1], 1); // grove
            weigh(seed, x, z, seats[5][0], seats[5][1], 4); // dark forest
        }
        if (pocketW > 0.0) {
            pocketW *= tangKeep(seed, x, z);
        }
    }

    /// Noise offset in [-POCKET_WOBBLE, +POCKET_WOBBLE] blocks, so a pocket edge bends.
    private static double wobble(long seed, int x, int z) {
        double n = Geography.noise(seed ^ 0x90C4E7L, x / 300.0, z / 300.0) * 0.7
                + Geography.noise(seed ^ 0x90C4E8L, x / 110.0, z / 110.0) * 0.3;
        // Assumes noise in [0, 1]; 0.7 + 0.3 weights keep the sum there, giving ±150 blocks.
        return (n - 0.5) * 2.0 * POCKET_WOBBLE;
    }

    /// Pocket keep around the Tang city: 0 within 200 blocks of its square, 1 from 400 blocks, cosine between.
    private static double tangKeep(long seed, int x, int z) {
        TangCity.Plan plan = TangCity.of(seed);
        // Chebyshev distance from the city square's edge; negative inside the square.
        int d = Math.max(Math.abs(x - plan.centreX()), Math.abs(z - plan.centreZ())) - plan.half();
        if (d <= 200) {
            return 0.0;
        }
        if (d >= 400) {
            return 1.0;
        }
        return 0.5 - 0.5 * Math.cos(Math.PI * (d - 200) / 200.0);
    }

    private void weigh(long seed, int x, int z, int sx, int sz, int kind) {
        long dx = (long) x - sx;
        long dz = (long) z - sz;
        long d2 = dx * dx + dz * dz;
        long reach = 710L; // full radius 420 + ramp 140 + wobble 150
        if (d2 > reach * reach) {
            return;
        }
        double d = Math.sqrt(d2) + wobble(seed, x, z);
        double pw = d <= 420.0 ? 1.0 : d >= 560.0 ? 0.0
                : 0.5 - 0.5 * Math.cos(Math.PI * (560.0 - d) / 140.0);
        if (pw > pocketW) {
            pocketW = pw;
            pocket = kind;
        }
    }

    private static final double CULT_FULL = WorldScale.of(1150.0);
    private static final double CULT_DISC = WorldScale.of(1400.0);

    /// Cult territory cover: 1 inside the lobed full radius, 0 outside the disc, ramped between.
    private static double cultDisc(long seed, int x, int z) {
        double dx = (double) x - CultTerritory.centerX(seed);
        double dz = (double) z - CultTerritory.centerZ(seed);
        double d2 = dx * dx + dz * dz;
        // The lobed boundary can reach up to CULT_DISC / 0.93, so beyond that radius plus a block
        // cover is surely zero.
        double far = CULT_DISC / 0.9299999999999999 + 1.0; // cheap reject before the lobed boundary
        if (d2 >= far * far) {
            return 0.0;
        }
        return 1.0 - CultBench.ramp(CultBench.lobed(seed, x, z, dx, dz), CULT_FULL, CULT_DISC);
    }

    private static final int SEAT_EASE_IN = 160;
    private static final int SEAT_EASE_OUT = 80;

    private static final long SEAT_OUT2 = 270400L; // 520 squared

    /// Keep of the province overlay near sect seats: 0 within 280 blocks of a seat, 1 from 520 blocks.
    private static double seatKeep(long seed, int x, int z) {
        double keep = 1.0;
        for (int[] seat : SectSeatSites.positions(seed)) {
            long dx = (long) x - seat[0];
            long dz = (long) z - seat[1];
            long d2 = dx * dx + dz * dz;
            // Seats 520 or more away are skipped; the nearest one sets the keep because the
            // minimum is taken.
            if (d2 < SEAT_OUT2) {
                keep = Math.min(keep, CultBench.ramp(Math.sqrt(d2), 280.0, 520.0));
            }
        }
        return keep;
    }

    /// Diagnostic label for the province overlay and its overlap.
    public static String describe(long seed, int x, int z) {
        ProvinceColumn c = ProvinceColumn.of(seed, x, z);
        return c.province
                + " w=" + Math.round(c.weight * 100.0)
                + " realm=" + c.realm + ':' + Math.round(c.realmW * 100.0)
                + " waste=" + c.wasteKind + ':' + Math.round(c.wasteW * 100.0)
                + " pocket=" + c.pocket + ':' + Math.round(c.pocketW * 100.0)
                + " bench=" + Math.round(c.cultW * 100.0)
                + " heart=" + Math.round(c.heart)
                + " tint=" + c.tintA + '/' + c.tintB + ':' + Math.round(c.tintW * 100.0);
    }

    /// Returns the selected channel with this column's province blend applied.
    public static float field(long seed, int x, int z, ProvinceClimateMath.Channel channel, float in) {
        return of(seed, x, z).apply(in, channel);
    }
}
