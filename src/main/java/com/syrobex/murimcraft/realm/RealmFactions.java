/*
 * Defines the realm's two factions, the cult and the alliance, and resolves faction ids to their
 * rules and settlement sources. Each source computes a faction's starting settlements and those
 * inside an area from the seed through StrategySites, and converts them into Settled entries with
 * a holding tier and a structure-set id. For a generated chunk, a source tests the chunk's own
 * structure starts to decide whether a settlement stands there. These tests share startsHere, and
 * each source returns the first match in its fixed priority order.
 */
package com.syrobex.murimcraft.realm;

import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.strategy.StrategySites;
import com.syrobex.murimcraft.village.network.RoadNetwork;
import com.syrobex.murimcraft.village.seat.SectSeatSites;
import com.syrobex.murimcraft.village.seat.SectTerritory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * The two realm factions, and the routing between them. Each faction pairs its rules with a
 * {@link SettlementSource} that decides which holdings it starts with and which generated
 * structures count as its settlements.
 */
public final class RealmFactions {
    private RealmFactions() {}

    /**
     * The cult's id comes from the shipped rules, so those rules serve as both the cult's rules
     * and the fallback in rules().
     */
    public static final String CULT_ID = RealmRules.SHIPPED.faction();
    public static final String ALLIANCE_ID = MurimAlliance.ID.toString();

    public static final RealmFaction CULT = new RealmFaction(CULT_ID, RealmRules.SHIPPED, new CultSites(), HoldingNames.CULT);
    public static final RealmFaction ALLIANCE = new RealmFaction(
            ALLIANCE_ID, RealmRules.of(ALLIANCE_ID), new AllianceSites(), HoldingNames.ALLIANCE);

    public static final List<RealmFaction> ALL = List.of(CULT, ALLIANCE);

    /**
     * Linear search in ALL order. An unknown id gives an empty Optional, not an exception.
     */
    public static Optional<RealmFaction> get(String id) {
        for (RealmFaction f : ALL) if (f.id().equals(id)) return Optional.of(f);
        return Optional.empty();
    }

    public static RealmRules rules(String faction) {
        // An unknown or absent faction id silently gets the shipped (cult) rules rather than
        // failing.
        return get(faction).map(RealmFaction::rules).orElse(RealmRules.SHIPPED);
    }

    /**
     * Has this structure set generated in this chunk at all?
     *
     * <p>Reads the chunk's own structure starts, so nothing is placed or searched for.</p>
     *
     * <p>A set the registry doesn't declare counts as present.</p>
     */
    static boolean startsHere(ServerLevel level, LevelChunk chunk, String set) {
        var sets = level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET);
        var starts = chunk.getAllStarts();
        // True when any structure in the set has a valid start recorded in this chunk. A start
        // that exists but is not valid does not count.
        return sets.get(ResourceKey.create(Registries.STRUCTURE_SET, Identifier.parse(set)))
                .map(s -> s.value().structures().stream()
                        .anyMatch(e -> {
                            StructureStart start = starts.get(e.structure().value());
                            return start != null && start.isValid();
                        }))
                .orElse(true);
    }

    public static HoldingTier tier(StrategySites.SettlementKind kind) {
        return switch (kind) {
            case CITY -> HoldingTier.CITY;
            case TOWN -> HoldingTier.TOWN;
            case VILLAGE -> HoldingTier.VILLAGE;
            // Hamlets and outposts share the lowest holding tier, so the tier alone cannot tell
            // them apart; the set id in Settled keeps that distinction.
            case OUTPOST, HAMLET -> HoldingTier.OUTPOST;
        };
    }

    /** The cult's settlements, around its palace. */
    static final class CultSites implements SettlementSource {
        static String setOf(HoldingTier tier) {
            return switch (tier) {
                case TOWN -> "murimcraft:demonic_town";
                case VILLAGE, OUTPOST -> "murimcraft:demonic_outpost";
                // CITY and any other tier without a case get null, which structureSet turns into
                // an empty Optional.
                default -> null; // no structure set for this tier
            };
        }

        static String setOf(StrategySites.SettlementKind kind) {
            return switch (kind) {
                case HAMLET -> "murimcraft:demonic_hamlet";
                case OUTPOST -> "murimcraft:demonic_frontier_outpost";
                // Kinds other than hamlet and outpost go through the tier mapping. A null result,
                // as for CITY, is replaced with an empty string so this overload never returns
                // null.
                default -> java.util.Objects.requireNonNullElse(setOf(RealmFactions.tier(kind)), "");
            };
        }

        /**
         * Probe order for standsIn. The first kind whose set has a start in the chunk wins, so a
         * chunk with both a town and an outpost start reports the town.
         */
        private static final StrategySites.SettlementKind[] STANDING = {
                StrategySites.SettlementKind.TOWN, StrategySites.SettlementKind.VILLAGE,
                StrategySites.SettlementKind.HAMLET, StrategySites.SettlementKind.OUTPOST
        };

        private static List<Settled> settled(List<StrategySites.Settlement> sites) {
            List<Settled> out = new ArrayList<>();
            for (StrategySites.Settlement s : sites) {
                // The set comes from the kind, not the tier, so a hamlet keeps its hamlet set even
                // though its tier is OUTPOST.
                out.add(new Settled(s.at(), RealmFactions.tier(s.kind()), setOf(s.kind())));
            }
            return out;
        }

        @Override public StrategySites.Point capital(long seed) { return StrategySites.palace(seed); }

        @Override
        public List<Settled> initial(long seed, int radius, StrategySites.Builds builds) {
            return settled(StrategySites.cultSettlements(seed, radius, builds));
        }

        @Override
        public List<Settled> in(long seed, StrategySites.Area area, StrategySites.Builds builds) {
            return settled(StrategySites.cultSettlementsIn(seed, area, builds));
        }

        @Override
        public Optional<String> structureSet(Holding h) {
            // A recorded site takes precedence. Only holdings without one fall back to the tier's
            // default set.
            if (!h.site.isEmpty()) return Optional.of(h.site);
            return Optional.ofNullable(setOf(h.tier));
        }

        @Override
        public Optional<Settled> standsIn(ServerLevel level, LevelChunk chunk) {
            for (StrategySites.SettlementKind kind : STANDING)
                if (startsHere(level, chunk, setOf(kind)))
                    return Optional.of(new Settled(new StrategySites.Point(chunk.getPos().x() * 16 + 8,
                            chunk.getPos().z() * 16 + 8), tier(kind), setOf(kind)));
            return Optional.empty();
        }
    }

    /** The alliance's settlements: sect seats, orthodox towns and villages, and claimed vanilla villages. */
    static final class AllianceSites implements SettlementSource {
        /**
         * Vanilla village structure set, claimed only under the region and ownership checks in
         * standsIn.
         */
        static final String VILLAGES = "minecraft:villages";

        private static List<Settled> settled(List<StrategySites.AllianceSite> sites) {
            List<Settled> out = new ArrayList<>();
            for (StrategySites.AllianceSite s : sites) {
                out.add(new Settled(s.at(), RealmFactions.tier(s.kind()), s.set()));
            }
            return out;
        }

        @Override public StrategySites.Point capital(long seed) { return StrategySites.allianceHall(seed); }

        @Override
        public List<Settled> initial(long seed, int radius, StrategySites.Builds builds) {
            StrategySites.Point c = capital(seed);
            // The alliance's fixed disc is centred at x 0 and ALLIANCE_Z. The search box below is
            // the union of the squares around the capital and around that disc.
            int ax = 0, az = RoadNetwork.ALLIANCE_Z, ar = RoadNetwork.ALLIANCE_RADIUS;
            var minX = Math.min(c.x() - radius, ax - ar);
            var maxX = Math.max(c.x() + radius, ax + ar);
            var minZ = Math.min(c.z() - radius, az - ar);
            var maxZ = Math.max(c.z() + radius, az + ar);
            List<Settled> out = new ArrayList<>();
            for (Settled s : in(seed, new StrategySites.Area(minX, minZ, maxX, maxZ), builds)) {
                // The box is a superset, so each result is filtered: within the radius of the
                // capital by straight-line distance, or inside road region 1.
                boolean nearCapital = Math.hypot(s.at().x() - c.x(), s.at().z() - c.z()) <= radius;
                boolean disc = RoadNetwork.region(seed, s.at().x(), s.at().z()) == 1;
                if (nearCapital || disc) out.add(s);
            }
            return out;
        }

        @Override
        public List<Settled> in(long seed, StrategySites.Area area, StrategySites.Builds builds) {
            return settled(StrategySites.allianceSettlementsIn(seed, area, builds));
        }

        @Override
        public Optional<String> structureSet(Holding h) {
            // Without a recorded site there is no fallback set, unlike the cult.
            return h.site.isEmpty() ? Optional.empty() : Optional.of(h.site);
        }

        @Override
        public Optional<Settled> standsIn(ServerLevel level, LevelChunk chunk) {
            StrategySites.Point at = new StrategySites.Point(
                    chunk.getPos().x() * 16 + 8, chunk.getPos().z() * 16 + 8);
            // Sect seats are checked first and rank as cities. After them come orthodox towns,
            // then orthodox villages, then vanilla villages.
            for (String sect : SectSeatSites.SECTS) {
                String set = StrategySites.seatSet(sect);
                if (RealmFactions.startsHere(level, chunk, set)) {
                    return Optional.of(new Settled(at, HoldingTier.CITY, set));
                }
            }
            if (RealmFactions.startsHere(level, chunk, "murimcraft:orthodox_town"))
                return Optional.of(new Settled(at, HoldingTier.TOWN, "murimcraft:orthodox_town"));
            if (RealmFactions.startsHere(level, chunk, "murimcraft:orthodox_village"))
                return Optional.of(new Settled(at, HoldingTier.VILLAGE, "murimcraft:orthodox_village"));
            int region = RoadNetwork.region(level.getSeed(), at.x(), at.z());
            // Region 0 never yields a vanilla village. It returns before the chunk's village
            // starts are read.
            if (region == 0) return Optional.empty();
            if (!RealmFactions.startsHere(level, chunk, VILLAGES)) return Optional.empty();
            // Because && binds tighter than ||, owned sect territory alone claims the village in
            // any nonzero region. Without it, the village must lie in region 1 and within the
            // hall's reach.
            boolean discHold = region == 1
                    && StrategySites.withinHallReach(level.getSeed(), at.x(), at.z(),
                            StrategySites.worldgen(level.getServer()))
                    || SectTerritory.live(level, at.x(), at.z()).owned();
            if (!discHold) return Optional.empty();
            return Optional.of(new Settled(at, HoldingTier.VILLAGE, VILLAGES));
        }
    }
}
