/*
 * Builds and caches the names a generated city shows: street signs, district and ward titles,
 * building signs, household surnames, address forms and house numbers. CityNames.of looks up a
 * small cache keyed on the seed, plan group, style and layout sizes, and on a miss runs
 * Grammar.build. Grammar draws surnames, votes a district onto each street line, names districts
 * and walled wards, names each line's root street and copies that name to the rest of the line,
 * then fills building names, numbers and alley parents. Every random choice comes from its own
 * stream keyed on seed, city, a kind word, an id and a salt. Street naming shares the register
 * `used`, so roots are named in index order and earlier streets keep their names.
 */
package com.syrobex.murimcraft.village.city.names;

import com.syrobex.murimcraft.village.city.CityDistrict;
import com.syrobex.murimcraft.village.city.CityLayout;
import com.syrobex.murimcraft.village.city.CityPlanner;
import com.syrobex.murimcraft.village.city.CityStreets;
import com.syrobex.murimcraft.village.city.CityStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Names for a city's streets, districts, wards and buildings. Names combine
 * fragments by street kind, nearby trades or landmarks, and district role.
 * Streets on one line share one name. Everything is derived from the seed,
 * so the same city always gets the same names.
 */
public final class CityNames {
    /**
     * Only static helpers and nested types are used; the class is never instantiated.
     */
    private CityNames() {}

    /** Everything a city is named: who lives where, what stands where. */
    public record Names(String key, CityStyle style, List<CityNamePack.Part> streets,
                        int[] streetDistrict, List<CityNamePack.Part> districts,
                        List<CityNamePack.Part> wards,
                        String[] buildings, String[] surnames, String[] forms,
                        int[] numbers, String[] kinds, String[] alley) {

        /** House number followed by the street name. */
        public String streetAddress(CityPlanner.Lot lot) {
            // A street with no name gives "" even if the lot has a number. A number of 0 (the lot
            // id is out of range, or numbers() gave the lot none) leaves the bare street, so
            // numbers[5] = 7 on "Salt Row" gives "7 Salt Row".
            String street = street(lot.street());
            if (street.isEmpty()) return "";
            int n = lot.id() >= 0 && lot.id() < numbers.length ? numbers[lot.id()] : 0;
            return n > 0 ? n + " " + street : street;
        }

        /** By-name: a named street, or "alley off <street>" for unnamed lanes. */
        public String street(int id) {
            // A named street wins; an unnamed one falls back to its parent from alleys(), and a
            // lane with no parent gives "".
            if (id < 0 || id >= streets.size()) return "";
            String en = streets.get(id).en();
            if (!en.isBlank()) return en;
            if (alley != null && id < alley.length && alley[id] != null && !alley[id].isBlank()) {
                return "alley off " + alley[id];
            }
            return "";
        }

        /** The named street an unnamed lane opens off, or "". */
        public String alley(int id) {
            // Unlike street(), this returns the raw parent entry, which is "" for any named
            // street.
            return alley != null && id >= 0 && id < alley.length && alley[id] != null ? alley[id] : "";
        }

        /**
         * An id of -1, which streetDistrict holds when no lot voted for the line, gives "".
         */
        public String district(int id) {
            return id >= 0 && id < districts.size() ? districts.get(id).en() : "";
        }
    }

    /** Address forms, one picked per lot. */
    public static final String[] FORMS = {"old", "widow", "master", "granny", "uncle", "young",
        "brother", "sister"};

    /**
     * Names are memoized per city; a city's names cannot change once built,
     * so keep the first answer.
     */
    private static final Map<String, Names> MEMO = new ConcurrentHashMap<>();

    /**
     * The key holds only the seed, group, style and the lot and street counts, so a hit returns
     * the stored record without rebuilding.
     */
    public static Names of(long worldSeed, CityLayout.Plan plan, CityPlanner.Layout layout, CityStyle style) {
        String memo = worldSeed + "/" + plan.group() + "/" + style + "/"
            + layout.lots().size() + "/" + layout.streets().size();
        Names hit = MEMO.get(memo);
        if (hit != null) return hit;
        Names built = new Grammar(worldSeed, plan.group(), layout, CityNamePack.of(style),
            style).build();
        // Once more than 16 cities are stored, the whole cache is dropped before the insert, which
        // keeps memory bounded. If two threads build the same city at once, putIfAbsent makes both
        // return the first record stored.
        if (MEMO.size() > 16) MEMO.clear();
        Names prev = MEMO.putIfAbsent(memo, built);
        return prev != null ? prev : built;
    }

    /** Every stream in here forks off the city seed, so generation order never leaks in. */
    static SplittableRandom rng(long worldSeed, String city, String kind, int id, int salt) {
        // Each input is multiplied by its own large constant and folded in with XOR, then
        // shift-xor-multiply-shift mixing spreads neighbouring ids and salts into unrelated seeds.
        // The stream depends only on these five inputs, so the draw for lot 3 is the same whatever
        // was drawn before it.
        long h = worldSeed * -7046029254386353131L;
        h ^= city.hashCode() * -4417276706812531889L;
        h ^= kind.hashCode() * 1609587929392839161L;
        h ^= id * -2960836687051489901L;
        h ^= salt * -7723592293110705685L;
        h ^= h >>> 31;
        h *= -4658895280553007687L;
        h ^= h >>> 29;
        return new SplittableRandom(h);
    }

    /**
     * SplittableRandom.nextInt throws on a bound of zero, so the list must be non-empty; callers
     * that expect optional pools check isEmpty first.
     */
    private static <T> T any(SplittableRandom r, List<T> list) {
        return list.get(r.nextInt(list.size()));
    }

    /** The actual writing. State is per-city, built once, then read. */
    static final class Grammar {
        final long seed;
        /**
         * The plan group string, mixed into every stream and used as the record key.
         */
        final String city;
        final CityPlanner.Layout layout;
        final CityNamePack pack;
        final CityStyle style;
        final List<CityPlanner.Street> streets;
        final List<CityPlanner.Lot> lots;
        /**
         * Per-lot kind, trades and landmark, indexed like lots and computed once so every naming
         * pass reads the same data.
         */
        final LotKinds.Info[] info;
        /**
         * Per-street names; null until the street is named as a line root or copied from its root
         * in build().
         */
        final CityNamePack.Part[] names;
        /**
         * Marks streets whose name already carries a repeat or directional prefix. splitPair is
         * not tried against a holder marked here, so a name never gets two prefixes.
         */
        final boolean[] prefixed;
        // the street-name register: each given name mapped to the street holding it,
        // so no two streets end up with signs that read alike
        final Map<String, Integer> used = new HashMap<String, Integer>();
        /**
         * Per-lot household surname, filled first in build() because building() substitutes it
         * into {s}.
         */
        final String[] surnames;

        /**
         * Arrays are sized from the layout here and filled by build(), so one Grammar serves a
         * single build.
         */
        Grammar(long seed, String city, CityPlanner.Layout layout, CityNamePack pack, CityStyle style) {
            this.seed = seed;
            this.city = city;
            this.layout = layout;
            this.pack = pack;
            this.style = style;
            this.streets = layout.streets();
            this.lots = layout.lots();
            this.info = new LotKinds.Info[lots.size()];
            for (int i = 0; i < lots.size(); i++) info[i] = LotKinds.of(lots.get(i).module());
            this.names = new CityNamePack.Part[streets.size()];
            this.prefixed = new boolean[streets.size()];
            this.surnames = new String[lots.size()];
        }

        Names build() {
            // A household surname is drawn per lot from its own stream,
            // independent of the building sign.
            for (int i = 0; i < lots.size(); i++) {
                // Surnames come first because building() reads them later in this method.
                surnames[i] = CityNames.any(CityNames.rng(seed, city, "family", i, 0), pack.surnames);
            }
            // District votes must exist before naming, since name() picks pools by the line's
            // district type.
            int[] sd = streetDistricts();
            List<CityNamePack.Part> districts = districts();
            // An entry equal to its own index marks a line root. Only roots are named in this
            // loop, and a null array lets every street be named on its own.
            int[] line = layout.line();
            for (int i = 0; i < streets.size(); i++) {
                if (line != null && line[i] != i) continue;
                // An unnameable root gets an explicit empty name, so the copy loop below passes ""
                // to the whole line rather than leaving nulls.
                if (!nameable(i)) { names[i] = new CityNamePack.Part("", ""); continue; }
                name(i, sd[i]);
            }
            for (int i = 0; i < streets.size(); i++) {
                int root = layout.lineOf(i);
                // Non-root streets share the root's Part object, so every segment of a line reads
                // the same sign.
                if (names[i] == null) names[i] = names[root] == null ? new CityNamePack.Part("", "") : names[root];
                // streetDistricts fills only line roots, so the other segments take the root's
                // district here.
                if (sd[i] < 0 && root >= 0 && root < sd.length) sd[i] = sd[root];
            }
            String[] forms = new String[lots.size()];
            String[] buildings = new String[lots.size()];
            String[] kinds = new String[lots.size()];
            // Shared by all lots, so any building name without a surname appears only once in the
            // city.
            Set<String> taken = new HashSet<String>();
            for (int i = 0; i < lots.size(); i++) {
                // Each lot's form comes from its own stream, independent of its surname and sign.
                forms[i] = FORMS[rng(seed, city, "form", i, 0).nextInt(FORMS.length)];
                buildings[i] = building(i, taken);
                kinds[i] = info[i].kind();
            }
            // Numbers and alleys are computed after every name is final, because alleys reads
            // names. Surnames are cloned so the record does not share the Grammar's array.
            return new Names(city, style, List.of(names), sd, districts, wards(), buildings,
                surnames.clone(), forms, numbers(), kinds, alleys());
        }

        // Arteries and squares always carry names; plain streets only when long enough.
        private boolean nameable(int id) {
            // Avenue, ring, wall and square always qualify. A street or postern street needs its
            // whole line to measure at least 48 by CityStreets.length, and every other kind stays
            // unnamed.
            String k = streets.get(id).kind();
            if (k.equals("avenue") || k.equals("ring") || k.equals("wall")
                || k.equals("square")) return true;
            if (k.equals("street") || k.equals("postern street")) return CityStreets.length(streets, layout.line(), id) >= 48;
            return false;
        }

        /** Majority vote of the ward districts a street sits in; -1 for none. */
        int[] streetDistricts() {
            // Each lot with a valid street and ward casts one vote for its ward's district,
            // counted on the street's line root.
            int[] out = new int[streets.size()];
            Arrays.fill(out, -1);
            Map<Integer, Map<Integer, Integer>> votes = new HashMap<>();
            for (CityPlanner.Lot l : lots) {
                if (l.street() < 0 || l.street() >= streets.size() || l.ward() < 0
                    || l.ward() >= layout.wards().size()) continue;
                int d = layout.wards().get(l.ward()).districtId();
                votes.computeIfAbsent(layout.lineOf(l.street()), k -> new HashMap<>()).merge(d, 1, Integer::sum);
            }
            for (var e : votes.entrySet()) {
                int best = -1;
                int n = 0;
                for (var v : e.getValue().entrySet()) {
                    // Equal counts go to the smaller district id, so votes {2:3, 1:3} give 1 in
                    // either map order. Starting from -1 and 0, the first entry with any votes
                    // takes the lead.
                    if (v.getValue() > n || (v.getValue() == n && v.getKey() < best)) { best = v.getKey(); n = v.getValue(); }
                }
                // Only root indices are written; other segments keep -1 until build() copies the
                // root's value.
                out[e.getKey()] = best;
            }
            return out;
        }

        List<CityNamePack.Part> districts() {
            List<CityNamePack.Part> out = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            // Counted first so the side-based naming below applies only when the city has two or
            // more markets.
            long markets = layout.districts().stream().filter(dist -> dist.type() == CityDistrict.MARKET).count();
            for (CityPlanner.District d : layout.districts()) {
                CityNamePack.Part name = null;
                // multiple markets must not collide: the side names them
                if (d.type() == CityDistrict.MARKET && markets > 1) {
                    // The market takes the name for its side, unless another district already uses
                    // that name.
                    CityNamePack.Part side = pack.marketSides.get(side(d));
                    if (side != null && !seen.contains(side.en())) name = side;
                }
                List<CityNamePack.Part> pool = pack.districts.getOrDefault(d.type().key(), List.of());
                // Up to 12 salted draws from the type's pool, keeping the first name not yet used
                // in this city.
                for (int salt = 0; name == null && salt < 12 && !pool.isEmpty(); salt++) {
                    CityNamePack.Part c = any(rng(seed, city, "district", d.id(), salt), pool);
                    if (!seen.contains(c.en())) name = c;
                }
                if (name == null) {
                    // no unused pool name: prefix the side, then the id if still taken
                    CityNamePack.Part base = pool.isEmpty() ? new CityNamePack.Part("Ward", "Fang") : pool.get(0);
                    CityNamePack.Part dir = pack.split.getOrDefault(side(d), new CityNamePack.Part("Outer", "Wai"));
                    name = new CityNamePack.Part(dir.en() + " " + strip(base.en()), dir.py() + " " + base.py());
                    if (seen.contains(name.en()))
                        name = new CityNamePack.Part(name.en() + " " + (d.id() + 1), name.py());
                }
                // Fallback names are recorded too, so a later district cannot repeat them.
                seen.add(name.en());
                out.add(name);
            }
            return out;
        }

        private static String strip(String en) {
            // Drops a leading "the " so a prefixed base reads "Outer Market" rather than "Outer
            // the Market".
            return en.startsWith("the ") ? en.substring(4) : en;
        }

        /** Which cardinal side of the city centre the district's wards lean toward. */
        String side(CityPlanner.District d) {
            // Averages the centres of the district's valid wards.
            double x = 0, z = 0;
            int n = 0;
            for (int w : d.wards()) {
                if (w < 0 || w >= layout.wards().size()) continue;
                CityPlanner.Ward ward = layout.wards().get(w);
                x += ward.x() + ward.w() / 2.0;
                z += ward.z() + ward.d() / 2.0;
                n++;
            }
            // A district with no valid wards is treated as east.
            if (n == 0) return "east";
            // The centre is taken as 208 on both axes, the same point numbers() and angle() use.
            x = x / n - 208.0;
            z = z / n - 208.0;
            // The larger offset picks the axis, with ties going to east or west, and positive z is
            // south. A mean centre of (250, 190) gives offsets 42 and -18, so east.
            return Math.abs(x) >= Math.abs(z) ? (x >= 0 ? "east" : "west") : (z >= 0 ? "south" : "north");
        }

        List<CityNamePack.Part> wards() {
            List<CityNamePack.Part> out = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (CityPlanner.Ward w : layout.wards()) {
                // Unwalled wards still get an empty entry, so the list stays indexed like
                // layout.wards().
                if (!w.walled() || pack.wards.isEmpty()) { out.add(new CityNamePack.Part("", "")); continue; }
                CityNamePack.Part v = null;
                // Up to 24 draws; seen.add both tests for a repeat and records the name.
                for (int salt = 0; salt < 24; salt++) {
                    CityNamePack.Part c = any(rng(seed, city, "ward", w.id(), salt), pack.wards);
                    if (seen.add(c.en())) { v = c; break; }
                }
                // If all 24 draws repeat names already used, the ward goes unnamed.
                if (v == null) { out.add(new CityNamePack.Part("", "")); continue; }
                // The pool word is put in place of {x} in the style's ward template, for both en
                // and py.
                out.add(new CityNamePack.Part(pack.wardForm.en().replace("{x}", v.en()),
                    pack.wardForm.py().replace("{x}", v.py())));
            }
            return out;
        }

        void name(int id, int district) {
            CityPlanner.Street s = streets.get(id);
            // Trades, landmarks and trees are gathered over the whole line through its root,
            // though the name is chosen for this street.
            int root = layout.lineOf(id);
            String kindKey = s.kind();
            CityNamePack.Part kind = pack.kind(kindKey);

            // An avenue takes the name of its gate; ring and wall roads draw
            // from their own pools.
            if (kindKey.equals("avenue") && id < pack.gates.size()) {
                claim(id, pack.gates.get(id), kind);
                return;
            }
            if (kindKey.equals("ring") && !pack.ring.isEmpty()) {
                // Ring streets all draw with id 0, so each gets the same pool entry, and claim()
                // prefixes the repeats.
                claim(id, any(rng(seed, city, "ring", 0, 0), pack.ring), kind);
                return;
            }
            if (kindKey.equals("wall") && !pack.wall.isEmpty()) {
                claim(id, any(rng(seed, city, "wall", 0, 0), pack.wall), kind);
                return;
            }

            // Null when the line has no voted district, which skips both the family names and the
            // district pool below.
            CityDistrict type = district >= 0 && district < layout.districts().size()
                ? layout.districts().get(district).type() : null;

            // trades and landmarks are collected along the whole line of the road
            Map<String, Integer> trades = new HashMap<>();
            List<String> marks = new ArrayList<>();
            for (int i = 0; i < lots.size(); i++) {
                // Lots on any segment of this line count, not just lots on this street.
                if (lots.get(i).street() < 0 || layout.lineOf(lots.get(i).street()) != root) continue;
                for (String t : info[i].trades()) {
                    // Only trades the pack can name are counted.
                    if (pack.trades.containsKey(t)) trades.merge(t, 1, Integer::sum);
                }
                if (!info[i].landmark().isEmpty() && pack.landmarks.containsKey(info[i].landmark())) {
                    marks.add(info[i].landmark());
                }
            }
            for (int[] t : layout.trees()) {
                if (t.length < 2) continue;
                // A tree within 3 of any segment adds one "tree" mark, even if several trees are
                // near.
                if (lineNear(root, t[0], t[1])) { marks.add("tree"); break; }
            }
            // the most common trade seen at least twice, with ties broken by
            // name so the choice never depends on map order
            String trade = null;
            int best = 0;
            for (var e : trades.entrySet()) {
                if (e.getValue() < 2) continue;
                // Trades seen once are ignored. With {silk:3, salt:3, tea:1}, tea is skipped and
                // salt beats silk alphabetically.
                if (trade == null || e.getValue() > best || (e.getValue() == best && e.getKey().compareTo(trade) < 0)) {
                    trade = e.getKey();
                    best = e.getValue();
                }
            }
            // Sorting fixes the order for any(); repeats are kept, so a landmark found on several
            // lots is likelier to be drawn.
            marks.sort(null);

            // Each attempt uses a fresh stream per salt, so a rejected name does not shift later
            // draws.
            for (int salt = 0; salt < 8; ++salt) {
                SplittableRandom r = rng(seed, city, "street", id, salt);
                CityNamePack.Part base = null;
                CityNamePack.Part k = kind;
                // 60% chance to name the street after its main trade.
                if (trade != null && r.nextDouble() < 0.6) {
                    CityNamePack.Trade t = pack.trades.get(trade);
                    base = t.name();
                    // A row trade turns a plain street's kind into "row".
                    if (t.row() && kindKey.equals("street")) k = pack.kind("row");
                }
                if (base == null && !marks.isEmpty() && r.nextDouble() < 0.5) {
                    // The same stream first picks a mark, then a name from that mark's list.
                    base = any(r, pack.landmarks.get(any(r, marks)));
                }
                // middle and noble districts sometimes (1 in 5) name a lane after a family
                if (base == null && (type == CityDistrict.MIDDLE || type == CityDistrict.NOBLE)
                    && !pack.person.isEmpty() && r.nextDouble() < 0.2) {
                    CityNamePack.Form f = any(r, pack.person);
                    String sn = any(r, pack.surnames);
                    base = new CityNamePack.Part(f.en().replace("{s}", sn), f.py().replace("{s}", sn));
                }
                // 90% chance of a pool name; failing that, a good word plus a noun.
                if (base == null && r.nextDouble() < 0.9) {
                    List<CityNamePack.Part> pool = type == null ? List.of()
                        : pack.districtStreets.getOrDefault(type.key(), List.of());
                    // sometimes draw from the style-wide pool instead of the district's
                    if (!pack.styleStreets.isEmpty() && (pool.isEmpty() || r.nextDouble() < 0.2)) {
                        // The style-wide pool also replaces an empty district pool.
                        pool = pack.styleStreets;
                    }
                    if (!pool.isEmpty()) base = any(r, pool);
                }
                if (base == null) {
                    CityNamePack.Part g = any(r, pack.good);
                    CityNamePack.Part n = any(r, pack.noun);
                    // The en words are joined with a space and the py words are run together.
                    base = new CityNamePack.Part(g.en() + " " + n.en(), g.py() + n.py());
                }
                CityNamePack.Part full = join(base, k);
                // A free name is claimed at once; otherwise the collision is handled and the next
                // salt is tried.
                if (!used.containsKey(full.en())) { set(id, full); return; }

                // collision: two co-linear streets split into an east/west
                // (or north/south) pair instead of inventing a new name.
                Integer holder = used.get(full.en());
                // Splitting is tried only on the first attempt, against a holder that is colinear
                // and unprefixed. After an earlier split, the bare name maps to null, so no second
                // split can occur.
                if (holder != null && salt == 0 && colinear(holder, id)
                    && !prefixed[holder] && splitPair(holder, id, base, k)) return;
            }

            // Last resort: a style street (or good word) with a repeat prefix,
            // and failing that a plain number.
            CityNamePack.Part base = join(any(rng(seed, city, "street", id, 99),
                pack.styleStreets.isEmpty() ? pack.good : pack.styleStreets), kind);
            // After eight misses, the style pool (or the good words) is drawn from with salt 99,
            // and each repeat prefix is tried in order. If all are taken, the street index plus
            // one is appended, so street 4 gets "... 5".
            for (CityNamePack.Part pre : pack.again) {
                CityNamePack.Part c = base.prefixed(pre);
                if (!used.containsKey(c.en())) { set(id, c); prefixed[id] = true; return; }
            }
            set(id, new CityNamePack.Part(base.en() + " " + (id + 1), base.py() + " " + (id + 1)));
        }

        /** Gives a fixed name, prefixing it when another street already holds it. */
        private void claim(int id, CityNamePack.Part base, CityNamePack.Part kind) {
            // Any fixed name that is taken is tried with each repeat prefix in order. If every
            // prefixed form is also taken, the bare name is set and the register now points it at
            // this street.
            CityNamePack.Part full = join(base, kind);
            if (used.containsKey(full.en())) {
                for (CityNamePack.Part pre : pack.again) {
                    CityNamePack.Part c = full.prefixed(pre);
                    if (!used.containsKey(c.en())) { set(id, c); return; }
                }
            }
            set(id, full);
        }

        private void set(int id, CityNamePack.Part name) {
            // The register keeps the last street written for a name.
            names[id] = name;
            used.put(name.en(), id);
        }

        private static CityNamePack.Part join(CityNamePack.Part base, CityNamePack.Part kind) {
            // Both languages separate base and kind with a space.
            return new CityNamePack.Part(base.en() + " " + kind.en(), base.py() + " " + kind.py());
        }

        /** Splits a co-linear collision into two exact directional names and re-registers them. */
        private boolean splitPair(int holder, int id, CityNamePack.Part base, CityNamePack.Part kind) {
            CityPlanner.Street a = streets.get(holder);
            CityPlanner.Street b = streets.get(id);
            // Orientation comes from the holder alone: wider than deep is east–west.
            boolean ew = a.w() >= a.d();
            // Compares positions along the axis. On an east–west line, a holder at x 10 and a new
            // street at x 60 give the holder the west prefix and the new street the east one.
            boolean aFirst = ew ? a.x() <= b.x() : a.z() <= b.z();
            CityNamePack.Part lo = pack.split.get(ew ? "west" : "north");
            CityNamePack.Part hi = pack.split.get(ew ? "east" : "south");
            CityNamePack.Part full = join(base, kind);
            CityNamePack.Part first = full.prefixed(aFirst ? lo : hi);
            CityNamePack.Part second = full.prefixed(aFirst ? hi : lo);
            // both halves must be free in the register; otherwise give up and let the
            // caller take its next salt (or the literal fallback) rather than half-rename.
            if (used.containsKey(first.en()) || used.containsKey(second.en())) return false;
            // The bare name stays in the register with no holder, so no later street takes it and
            // no second split is attempted.
            used.put(full.en(), null);
            set(holder, first);
            set(id, second);
            prefixed[id] = true;
            prefixed[holder] = true;
            return true;
        }

        private boolean colinear(int a, int b) {
            CityPlanner.Street s = streets.get(a);
            CityPlanner.Street t = streets.get(b);
            boolean ew = s.w() >= s.d();
            boolean ew2 = t.w() >= t.d();
            if (ew != ew2) return false;
            // Same orientation, and centre lines within 2 across the axis. Centres at z 100.5 and
            // 102 differ by 1.5, so they count as colinear.
            return ew ? Math.abs(s.z() + s.d() / 2.0 - (t.z() + t.d() / 2.0)) <= 2
                : Math.abs(s.x() + s.w() / 2.0 - (t.x() + t.w() / 2.0)) <= 2;
        }

        private boolean lineNear(int root, int x, int z) {
            for (int j = 0; j < streets.size(); j++) {
                // Checks every segment whose line root matches, so a tree beside any part of the
                // road counts.
                if (layout.lineOf(j) == root && near(streets.get(j), x, z, 3)) return true;
            }
            return false;
        }

        private static boolean near(CityPlanner.Street s, int x, int z, int pad) {
            // The street box is padded by pad on every side, with the far edges exclusive.
            return x >= s.x() - pad && x < s.x() + s.w() + pad && z >= s.z() - pad && z < s.z() + s.d() + pad;
        }

        /** Unnamed streets take the nearest named street on another line; named ones get "". */
        private String[] alleys() {
            String[] out = new String[streets.size()];
            for (int i = 0; i < streets.size(); i++) {
                // Named streets, including named segments of a line, get "".
                if (names[i] != null && !names[i].en().isBlank()) { out[i] = ""; continue; }
                CityPlanner.Street s = streets.get(i);
                String parent = "";
                int best = Integer.MAX_VALUE;
                for (int j = 0; j < streets.size(); j++) {
                    // Segments of the same line are skipped, so a lane never points to itself.
                    if (names[j] == null || names[j].en().isBlank() || layout.lineOf(j) == layout.lineOf(i)) continue;
                    CityPlanner.Street o = streets.get(j);
                    // Box gaps are 0 when the boxes touch or overlap. A lane spanning x 0..10 and
                    // a street starting at x 14 give dx = 4.
                    int dx = Math.max(0, Math.max(o.x() - (s.x() + s.w()), s.x() - (o.x() + o.w())));
                    int dz = Math.max(0, Math.max(o.z() - (s.z() + s.d()), s.z() - (o.z() + o.d())));
                    int gap = Math.max(dx, dz);
                    // Strict < keeps the lowest index among equal gaps. If no named street lies on
                    // another line, the parent stays "".
                    if (gap < best) { best = gap; parent = names[j].en(); }
                }
                out[i] = parent;
            }
            return out;
        }

        /** A building name stamped with a surname or its goods; "" when the style cannot name one. */
        String building(int i, Set<String> taken) {
            LotKinds.Info in = info[i];
            List<CityNamePack.Form> forms = pack.buildings.get(in.kind());
            // Homes with no template for their own kind use the "home" templates.
            if (forms == null && in.home()) forms = pack.buildings.get("home");
            if (forms == null || forms.isEmpty()) return "";
            // One stream serves all six attempts, so each retry continues the same sequence.
            SplittableRandom r = rng(seed, city, "building", i, 0);
            String goods = "";
            for (String t : in.trades()) {
                // Uses the goods of the first trade, in the lot's trade order, that the pack
                // lists.
                if (pack.shopGoods.containsKey(t)) { goods = pack.shopGoods.get(t); break; }
            }
            for (int salt = 0; salt < 6; ++salt) {
                CityNamePack.Form f = any(r, forms);
                // A template needing goods on a lot with none stops at once rather than trying
                // another template.
                if (f.en().contains("{t}") && goods.isEmpty()) return "";
                String name = f.en().replace("{s}", surnames[i]).replace("{t}", goods);
                if (name.contains("{x}")) {
                    if (f.x().isEmpty()) return "";
                    name = name.replace("{x}", any(r, f.x()));
                }
                // Surname names may repeat and skip the taken set; other names must be unique
                // city-wide, and after six clashes the lot gets "".
                if (f.en().contains("{s}") || taken.add(name)) return name;
            }
            return "";
        }

        /** House numbers: odd on one side of a street, even on the other; rings follow their arc. */
        int[] numbers() {
            // Lots are grouped by line root, so one line is numbered as a single sequence using
            // its root's geometry. Lots without a valid street stay at 0.
            int[] out = new int[lots.size()];
            Map<Integer, List<CityPlanner.Lot>> byStreet = new HashMap<>();
            for (CityPlanner.Lot lot : lots) {
                if (lot.street() < 0 || lot.street() >= streets.size()) continue;
                byStreet.computeIfAbsent(layout.lineOf(lot.street()), lineKey -> new ArrayList<>()).add(lot);
            }
            for (var e : byStreet.entrySet()) {
                CityPlanner.Street s = streets.get(e.getKey());
                List<CityPlanner.Lot> odd = new ArrayList<>();
                List<CityPlanner.Lot> even = new ArrayList<>();
                boolean loop = s.kind().equals("ring") || s.kind().equals("wall");
                boolean ew = s.w() >= s.d();
                double sc = ew ? s.z() + s.d() / 2.0 : s.x() + s.w() / 2.0;
                for (CityPlanner.Lot lot : e.getValue()) {
                    boolean left;
                    if (loop) {
                        double dx = lot.x() + lot.w() / 2.0 - 208.0;
                        double dz = lot.z() + lot.d() / 2.0 - 208.0;
                        // On a loop, a lot is odd when its centre is farther from (208, 208),
                        // measured as the larger axis offset, than half the root's larger extent.
                        left = Math.max(Math.abs(dx), Math.abs(dz)) > Math.max(s.w(), s.d()) / 2.0;
                    } else if (ew) {
                        double lc = lot.z() + lot.d() / 2.0;
                        left = lc < sc; // north side numbers odd
                    } else {
                        double lc = lot.x() + lot.w() / 2.0;
                        left = lc > sc; // east side numbers odd
                    }
                    (left ? odd : even).add(lot);
                }
                // Straight lines are ordered by x or z and loops by angle, with ties broken by lot
                // id, so the order never depends on list order.
                Comparator<CityPlanner.Lot> along = loop
                    ? Comparator.comparingDouble(lot -> angle(lot))
                    : (ew ? Comparator.comparingInt(CityPlanner.Lot::x) : Comparator.comparingInt(CityPlanner.Lot::z));
                along = along.thenComparingInt(CityPlanner.Lot::id);
                odd.sort(along);
                even.sort(along);
                // Odd lots at x 5, 20 and 40 get 1, 3 and 5; the even side counts 2, 4, 6 on its
                // own.
                for (int k = 0; k < odd.size(); k++) out[odd.get(k).id()] = 2 * k + 1;
                for (int k = 0; k < even.size(); k++) out[even.get(k).id()] = 2 * k + 2;
            }
            return out;
        }

        private static double angle(CityPlanner.Lot lot) {
            double dx = lot.x() + lot.w() / 2.0 - 208.0;
            double dz = lot.z() + lot.d() / 2.0 - 208.0;
            // atan2(dx, dz) measures the angle from +z, so loop numbering starts just past north
            // and runs through west, south and east.
            return Math.atan2(dx, dz);
        }
    }
}
