package com.syrobex.murimcraft.realm;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.village.seat.SectSeatSites;
import com.syrobex.murimcraft.village.seat.SectTerritory;
import com.syrobex.murimcraft.war.WarCampaign;
import com.syrobex.murimcraft.world.geo.WorldScale;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * 거점 사이의 거리 비용, 독립거점 가격, 문파 전선 산정, 본치까지의 길 측량.
 */
public final class RealmReach {
    private RealmReach() {}

    /**
     * datapack {@code realm_rules}의 {@code reach} 섹션. 블록 단위 값은 스케일 20 기준으로 적히고,
     * 런타임에 {@link WorldScale}로 환산된다.
     */
    public record Rules(int freeBlocks, int maxBlocks, Map<HoldingTier, Double> per1000,
                        int roadPercent, double roadShare, int recheckDays, int plansPerDay,
                        int outpostBase, int outpostStepPercent, int outpostSpacing) {
        public static final Codec<Rules> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, 1000000).optionalFieldOf("free_blocks", 500).forGetter(Rules::freeBlocks),
                Codec.intRange(0, 1000000).optionalFieldOf("max_blocks", 10000).forGetter(Rules::maxBlocks),
                Codec.unboundedMap(HoldingTier.CODEC, Codec.doubleRange(0, 10000))
                        .optionalFieldOf("per_1000_blocks", Map.of()).forGetter(Rules::per1000),
                Codec.intRange(0, 100).optionalFieldOf("road_percent", 25).forGetter(Rules::roadPercent),
                Codec.doubleRange(0, 1).optionalFieldOf("road_share", 0.7).forGetter(Rules::roadShare),
                Codec.intRange(1, 1000).optionalFieldOf("recheck_days", 7).forGetter(Rules::recheckDays),
                Codec.intRange(0, 1000).optionalFieldOf("plans_per_day", 16).forGetter(Rules::plansPerDay),
                Codec.intRange(0, 10000000).optionalFieldOf("outpost_base", 500).forGetter(Rules::outpostBase),
                Codec.intRange(0, 10000).optionalFieldOf("outpost_step_percent", 50).forGetter(Rules::outpostStepPercent),
                Codec.intRange(0, 100000).optionalFieldOf("outpost_spacing", 160).forGetter(Rules::outpostSpacing)
        ).apply(i, Rules::new));

        public static final Rules DEFAULT = CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, new com.google.gson.JsonObject()).getOrThrow();

        public Rules {
            // 불변 사본
            per1000 = java.util.Map.copyOf(per1000);
        }

        public double per1000(HoldingTier tier) {
            return per1000.getOrDefault(tier, 0.0);
        }

        /** 스케일 20 기준 값을 월드 스케일 블록으로 환산. */
        public int freeWorldBlocks() { return WorldScale.from20(freeBlocks); }
        public int maxWorldBlocks() { return WorldScale.from20(maxBlocks); }
    }

    /** 세력별 규칙 캐시. */
    private static final Map<String, Rules> CACHE = new ConcurrentHashMap<>();

    public static Rules rules(String faction) {
        return CACHE.computeIfAbsent(faction, f -> RealmRules.section(f, "reach")
                .map(j -> Rules.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, j)
                        .getOrThrow(m -> new IllegalStateException("realm_rules reach: " + m)))
                .orElse(Rules.DEFAULT));
    }

    /**
     * 블록 거리를 비용(milli-tael)으로 — 상한으로 자르고 무료 구간을 뺀 뒤, 길이 나 있으면
     * road_percent만큼만 매긴다.
     */
    public static long distanceMilli(HoldingTier tier, double rawBlocks, boolean paved, Rules r) {
        // Clamps the scale-20 distance into [0, maxBlocks] before taking off the free stretch, so
        // the charge never grows past maxBlocks - freeBlocks. With the defaults (500 free, 10000
        // max), a distance of 12000 is charged as 9500 blocks.
        double blocks = Math.min(Math.max(0, WorldScale.to20(rawBlocks)), r.maxBlocks()) - r.freeBlocks();
        if (blocks <= 0) return 0;
        // Worked example: 1500 blocks at a per-1000 rate of 2.0 comes to 3.0 tael. With a paved
        // road and road_percent 25 that drops to 0.75 tael, returned as 750 milli-tael.
        double tael = blocks / 1000.0 * r.per1000(tier);
        if (paved) tael = tael * r.roadPercent() / 100.0;
        return Math.round(tael * 1000.0);
    }

    /** 보유 수에 따라 오르는 독립거점 가격: base + base × step% × 보유수. */
    public static long outpostPrice(int owned, Rules r) {
        // Multiplies before dividing by 100 in long arithmetic, so the percentage is not truncated
        // per step. With base 500, step 50% and 3 owned: 500 + 500*50*3/100 = 1250. A negative
        // owned count is treated as zero.
        return (long) r.outpostBase() + (long) r.outpostBase() * r.outpostStepPercent() * Math.max(0, owned) / 100L;
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // 거점 조회 — 이 모듈은 장부를 소유하지 않는다(인자로 받는다).
    // ─────────────────────────────────────────────────────────────────────────────

    /** 세력의 본치 — 가장 높은 티어(같으면 먼저 나온 것). */
    public static Holding seat(java.util.List<Holding> holdings, String faction) {
        Holding best = null;
        // The comparison is strict, so among holdings of equal tier the first one in list order
        // stays the seat. Returns null when the faction has no holdings.
        for (Holding h : holdings) if (h.faction.equals(faction) && (best == null || h.tier.ordinal() > best.tier.ordinal())) best = h;
        return best;
    }

    /** 지방 거점(CITY 이상). 하나도 없으면 본치 하나가 전부다. */
    public static java.util.List<Holding> governors(java.util.List<Holding> holdings, String faction) {
        java.util.List<Holding> out = new java.util.ArrayList<>();
        for (Holding h : holdings) if (h.faction.equals(faction) && h.tier.ordinal() >= HoldingTier.CITY.ordinal()) out.add(h);
        // Falls back to the seat alone so that every faction with a holding has at least one
        // governor. The result is empty only when the faction owns nothing.
        if (out.isEmpty()) { var seat = seat(holdings, faction); if (seat != null) out.add(seat); }
        return out;
    }

    /** 거점을 관할하는 지방 거점 — 자신이 지방 거점이면 자신, 아니면 가장 가까운 곳. */
    public static Holding governor(java.util.List<Holding> governors, Holding h) {
        // The membership check uses equals, not the identity comparison used elsewhere. If it
        // fails, the nearest governor is chosen by coordinates.
        return governors.contains(h) ? h : governor(governors, h.x, h.z);
    }

    /** (x,z)에서 가장 가까운 지방 거점. */
    public static Holding governor(java.util.List<Holding> governors, int x, int z) {
        // Returns null for an empty list. On equal distances the earlier governor wins because the
        // comparison is strict.
        Holding best = null;
        double bestD = Double.MAX_VALUE;
        for (Holding g : governors) {
            double d = Math.hypot(x - g.x, z - g.z);
            if (d < bestD) { bestD = d; best = g; }
        }
        return best;
    }

    /**
     * 길 할인을 받는가 — 측량 기록이 없거나 다른 본치 기준의 기록이면 받고, 같은 본치 기준이면
     * 연결됐을 때만 받는다.
     */
    public static boolean road(Holding h, Holding seat) {
        Holding.RoadLink r = h.roadLink;
        // A link recorded against a different seat counts as a road. A faction therefore keeps its
        // discount after its governor changes, until a new survey records the link against the
        // current seat.
        return r == null || !r.seat().equals(seat.id.key()) || r.linked();
    }

    /** 거점과 기준점 사이의 비용(milli-tael). 기준점이 없거나 자기 자신이면 0이다. */
    public static long distanceMilli(Holding h, Holding seat, Rules r) {
        // The identity check means a governor pays nothing to reach itself. A null seat, which
        // happens when the faction has no governors, also costs nothing.
        if (seat == null || seat == h) return 0L;
        return distanceMilli(h.tier, Math.hypot(h.x - seat.x, h.z - seat.z), road(h, seat), r);
    }

    /** 관할 지방 거점까지의 비용. */
    public static long distanceMilli(java.util.List<Holding> holdings, Holding h) {
        // Looks up the rules by the holding's own faction, so each faction's datapack reach
        // section decides its costs.
        return distanceMilli(h, governor(governors(holdings, h.faction), h), rules(h.faction));
    }

    /** 현재 보유 독립거점 수(부지에 묶이지 않은 것) — 가격 스텝의 기준이다. */
    public static int outposts(java.util.List<Holding> holdings, String faction) {
        int n = 0;
        // Only unbound outposts, those with an empty site, raise the outpost price step.
        for (Holding h : holdings) if (h.faction.equals(faction) && h.tier == HoldingTier.OUTPOST && h.site.isEmpty()) n++;
        return n;
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // 전선
    // ─────────────────────────────────────────────────────────────────────────────

    /** 세력 소속이거나 그 문파의 지분을 가진 거점인가. */
    public static boolean ofSect(Holding h, String sect) {
        return h.faction.equals(sect) || h.stake.sect().equals(sect);
    }

    /** 두 문파의 영역이 맞닿는 전선 위에 선 당사자 거점들. */
    public static java.util.List<Holding> frontier(ServerLevel level, java.util.List<Holding> holdings, String a, String b) {
        int ia = seatIndex(a), ib = seatIndex(b);
        // Needs two distinct murimcraft sects. If either is unknown, or both name the same sect,
        // there is no frontier.
        if (ia < 0 || ib < 0 || ia == ib) return java.util.List.of();
        var out = new java.util.ArrayList<Holding>();
        for (var h : holdings) {
            if (!h.id.dimension().equals(level.dimension().identifier())) continue;
            if (!ofSect(h, a) && !ofSect(h, b)) continue; // 당사자 거점만
            // Tests only the holding's own coordinates against the live territory, so a holding
            // counts as frontier when it stands on the border band itself.
            if (SectTerritory.live(level, h.x, h.z).front(ia, ib)) out.add(h);
        }
        return out;
    }

    /**
     * {@code defender}가 {@code attacker}에 맞설 좌표 — {@link SectTerritory#front}의 전선 지점에 가장
     * 가까운 방어 측 전선 거점, 그런 거점이 없으면 전선 지점 자체.
     */
    public static int[] frontDeploy(net.minecraft.server.MinecraftServer server, String defender, String attacker) {
        int id = seatIndex(defender), ia = seatIndex(attacker);
        if (id < 0 || ia < 0 || id == ia) return null;
        ServerLevel level = server.overworld();
        int[] band = SectTerritory.front(level, id, ia);
        if (band == null) return null; // 맞닿은 전선이 없다
        Holding best = null;
        double bestD = Double.MAX_VALUE;
        // Draws from the whole ledger but filters to the overworld through frontier. The extra
        // ofSect check keeps attacker-side holdings out, including attacker holdings where the
        // defender only holds a stake.
        for (var h : frontier(level, RealmLedger.get(server).holdings(), defender, attacker)) {
            if (!ofSect(h, defender)) continue;
            double d = Math.hypot(h.x - band[0], h.z - band[1]);
            if (d < bestD) { bestD = d; best = h; }
        }
        // Returns a fresh array for a holding, but returns the band array itself when no holding
        // is found.
        return best == null ? band : new int[] { best.x, best.z };
    }

    /** {@code murimcraft:} 문파의 자리 인덱스, 아니면 -1. */
    static int seatIndex(String sect) {
        if (sect == null || !sect.startsWith("murimcraft:")) return -1;
        // Strips the namespace before the lookup, so SECTS holds bare names. An unlisted name
        // gives -1.
        return SectSeatSites.SECTS.indexOf(sect.substring("murimcraft:".length()));
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // 측량
    // ─────────────────────────────────────────────────────────────────────────────

    /**
     * {@code day}의 측량. 세력마다 거점에서 관할 지방 거점까지 길을 계획해 {@link Holding.RoadLink}를
     * 갱신한다. 세력당 하루 plans_per_day건까지 묻는다.
     */
    public static CompletableFuture<Void> survey(MinecraftServer server, RealmLedger ledger, long day) {
        List<CompletableFuture<?>> asks = new ArrayList<>();
        var all = ledger.holdings();
        Set<String> factions = new LinkedHashSet<>();
        for (Holding h : all) factions.add(h.faction);
        for (String faction : factions) {
            Rules r = rules(faction);
            var governors = governors(all, faction);
            // Every faction with a holding has at least one governor, so this skip only triggers
            // when governors returns nothing.
            if (governors.isEmpty()) continue;
            // 각 거점의 관할 지방 거점
            Map<Holding, Holding> seatOf = new IdentityHashMap<>();
            for (Holding h : all) if (h.faction.equals(faction)) seatOf.put(h, governor(governors, h));
            int asked = 0;
            // 무료 구간 밖에 측량할 거점이 남아 있으면 무료 구간 안쪽은 미룬다.
            boolean farLeft = far(seatOf, r, day);
            // 길 기록이 없는 것, 가까운 것 먼저.
            List<Holding> order = new ArrayList<>(seatOf.keySet());
            // Holdings without a road record are sorted first, then nearer holdings, then by key.
            // The key tiebreak keeps the order stable from day to day, so the daily cap always
            // favours the same holdings.
            order.sort(java.util.Comparator
                    .<Holding>comparingInt(h -> h.roadLink != null ? 1 : 0)
                    .thenComparingDouble(h -> span(h, seatOf.get(h)))
                    .thenComparing(h -> h.id.key()));
            for (Holding h : order) {
                // The cap counts requests made per faction on this call. Skipped holdings do not
                // use up the allowance.
                if (asked >= r.plansPerDay()) break;
                Holding seat = seatOf.get(h);
                if (h == seat || h.roadPending) continue; // 지방 거점 자신이거나 이미 요청 중
                // While any holding outside the free stretch still needs surveying, holdings
                // inside it are skipped, since they are charged nothing either way. The far check
                // uses the same skip rules as this loop.
                if (farLeft && span(h, seat) <= r.freeWorldBlocks()) continue;
                Holding.RoadLink prev = h.roadLink;
                // 같은 기준점으로 최근에 측량했으면 건너뛴다.
                if (prev != null && prev.seat().equals(seat.id.key()) && day - prev.day() < r.recheckDays()) continue;
                asked++;
                // Set before the asynchronous plan starts, so another survey call cannot ask for
                // the same holding twice. It is cleared only on the server thread once the plan
                // finishes.
                h.roadPending = true;
                // Captured now because the seat and rules may change before the route comes back.
                String seatKey = seat.id.key();
                double need = r.roadShare();
                asks.add(WarCampaign.planRealmRoute(server.overworld(), seat.x, seat.z, h.x, h.z).thenCompose(route -> {
                    CompletableFuture<Void> done = new CompletableFuture<>();
                    // Writes back on the server thread, so the ledger is never changed from the
                    // pathfinding thread. The returned future completes only after the write has
                    // happened.
                    server.execute(() -> {
                        h.roadPending = false;
                        // A missing route counts as not linked. Linking needs the road share of
                        // the route to reach road_share, 0.7 by default.
                        boolean linked = route.map(x -> x.roadShare() >= need).orElse(false);
                        // 연결된 경로만 길 점을 남긴다.
                        var pts = linked ? RealmMarch.ahead(RealmMarch.legs(route.get()), 0, 48) : java.util.List.<Integer>of();
                        h.roadLink = new Holding.RoadLink(seatKey, linked, day, pts);
                        done.complete(null);
                    });
                    return done;
                }));
            }
        }
        return CompletableFuture.allOf(asks.toArray(CompletableFuture[]::new));
    }

    /** 거점과 기준점 사이의 평면 거리(월드 블록). */
    private static double span(Holding h, Holding seat) {
        return Math.hypot(h.x - seat.x, h.z - seat.z);
    }

    /** 무료 구간 밖에서 측량이 필요한 거점이 하나라도 남았는가. */
    private static boolean far(Map<Holding, Holding> seatOf, Rules r, long day) {
        for (var e : seatOf.entrySet()) {
            Holding h = e.getKey(), seat = e.getValue();
            if (h == seat || h.roadPending) continue;
            if (span(h, seat) <= r.freeWorldBlocks()) continue;
            Holding.RoadLink prev = h.roadLink;
            if (prev != null && prev.seat().equals(seat.id.key()) && day - prev.day() < r.recheckDays()) continue;
            return true;
        }
        return false;
    }
}
