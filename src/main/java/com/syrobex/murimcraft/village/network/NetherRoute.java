package com.syrobex.murimcraft.village.network;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 네더 통로 — 거점 사이를 네더로 질러가는 경로의 순수 계산.
 * <p>
 * 진입 거점 → 포털 횡단 → 8× 스케일 네더 구간 → 포털 횡단 → 출구 쪽 오버월드 구간.
 * 이 파일은 위치도 엔티티도 모르고, 시간은 전부 서버 틱 단위로 다룬다.
 */
public final class NetherRoute {

    /**
     * This holder has only static members and is never instantiated.
     */
    private NetherRoute() {
    }

    /** 네더 1칸 == 오버월드 8칸. */
    public static final int SCALE = 8;

    /** 이동 구간의 평속(칸/틱). */
    public static final double BLOCKS_PER_TICK = 0.08;

    /** 포털 횡단 한 번에 드는 틱 수. */
    public static final int PORTAL_TICKS = 80;

    /** 실체화를 살피는 반경(블록). */
    public static final int WATCH_RADIUS = 48;

    /** 실체화 사이의 최소 간격(틱). */
    public static final int EMBODY_INTERVAL = 1200;

    /** 호위의 짐 종류. */
    public enum Cargo {
        /** 일반 짐 — 낮 길로 간다. */
        ORDINARY,
        /** 값비싼 짐 — 네더가 더 빠르면 네더로 간다. */
        VALUABLE,
        /** 식량만 실린 보급 — 항상 네더로 간다. */
        SUPPLY
    }

    /** 경로 구간의 종류 — 오버월드 도보 / 포털 / 네더. */
    public enum LegKind { OVERWORLD, PORTAL, NETHER }

    /**
     * 경로의 한 구간.
     *
     * @param kind   구간 종류
     * @param blocks 칸 수 — 포털은 0(시간만 든다)
     */
    public record Leg(LegKind kind, int blocks) {

        /** 이 구간을 지나는 틱 수. 포털은 고정, 이동은 {@code blocks / BLOCKS_PER_TICK}
         * 올림 — 칸 수가 0 이하이면 0이다. */
        public long ticks() {
            // A portal always costs a fixed PORTAL_TICKS, whatever its block count.
            if (kind == LegKind.PORTAL) {
                return PORTAL_TICKS;
            }
            // Zero or negative lengths cost no time, so advance skips that leg instead of stalling
            // on it.
            if (blocks <= 0) {
                return 0L; // 빈 구간 — advance가 건너뛴다
            }
            // The time is rounded up so any nonzero leg takes at least one tick. For example, 100
            // blocks at 0.08 per tick is 1250 ticks, and 1 block is 12.5, which becomes 13.
            return (long) Math.ceil(blocks / BLOCKS_PER_TICK);
        }
    }

    /**
     * 진입 거점에서 출구까지의 경로.
     *
     * @param nether 네더를 타는지 — {@code false}면 오버월드 한 구간이다
     * @param legs   경로 구간들
     */
    public record Itinerary(boolean nether, List<Leg> legs) {

        public Itinerary {
            // The list is copied, so later changes to the caller's list cannot alter the route or
            // its tick total.
            legs = List.copyOf(legs); // 경로는 값이다
        }

        /** 경로 전체 소요 틱. */
        public long ticks() {
            // The total is a long because a day route of Integer.MAX_VALUE blocks alone is about
            // 2.7e10 ticks.
            long sum = 0L;
            for (Leg leg : legs) {
                sum += leg.ticks();
            }
            return sum;
        }
    }

    /**
     * 진행 상태 — 정수 틱 단위.
     *
     * @param leg      현재 구간 인덱스
     * @param intoLeg  현재 구간에 들어와서 흐른 틱
     * @param done     경로를 끝냈거나 중단되었다
     */
    public record Progress(int leg, long intoLeg, boolean done) {

        /** 출발선. */
        public static final Progress START = new Progress(0, 0L, false);
    }

    /**
     * 보급 수레의 한 단계 상태. {@code deposited}는 도착해서 짐을 비축에 합친 단계에서만 켜진다.
     */
    public record StockStep(Progress progress, Map<String, Integer> cargo,
                            Map<String, Integer> granary, boolean deposited) {

        public StockStep {
            // The maps are copied here, so a step never shares mutable maps with its caller or
            // with the next step.
            cargo = Map.copyOf(cargo);
            granary = Map.copyOf(granary);
        }
    }

    /** 오버월드 칸 수에 해당하는 네더 칸 수 — 8분할 올림, 양수면 최소 1. */
    public static int shortcut(int overworldBlocks) {
        // Zero or negative distances need no nether travel.
        if (overworldBlocks <= 0) {
            return 0;
        }
        // Division rounds up, so 17 overworld blocks become 3 nether blocks and 8 become 1.
        return Math.max(1, (overworldBlocks + SCALE - 1) / SCALE);
    }

    /** 값비싼 짐인지 — 네임스페이스를 뗀 아이템 경로로 판정한다. */
    public static boolean valuableId(String itemId) {
        // Only the part after the first colon is compared, so the namespace does not matter.
        String id = path(itemId);
        return id.equals("netherite_scrap") || id.equals("manual") || id.endsWith("_manual")
                || id.contains("spirit_stone") || id.contains("artifact") || id.equals("rare_herb")
                || id.equals("spirit_herb") || id.equals("ginseng") || id.equals("thousand_year_ginseng");
    }

    /** 식량으로 치는 아이템인지. */
    public static boolean foodId(String itemId) {
        return switch (path(itemId)) {
            case "bread", "wheat", "carrot", "potato", "baked_potato", "beetroot", "apple",
                    "melon_slice", "cooked_beef", "cooked_porkchop", "cooked_chicken",
                    "cooked_mutton", "cooked_cod", "cooked_salmon", "flour", "dried_tea" -> true;
            default -> false;
        };
    }

    /**
     * A single valuable entry makes the whole load VALUABLE. Only food counts as SUPPLY, and an
     * empty manifest counts as ORDINARY. Entries with null or non-positive counts are ignored.
     */
    public static Cargo classify(Map<String, Integer> manifest) {
        boolean food = false;
        boolean ordinary = false;
        for (var entry : manifest.entrySet()) {
            if (entry.getValue() == null || entry.getValue() <= 0) continue;
            if (valuableId(entry.getKey())) {
                return Cargo.VALUABLE;
            }
            if (foodId(entry.getKey())) {
                food = true;
            } else {
                ordinary = true;
            }
        }
        return food && !ordinary ? Cargo.SUPPLY : Cargo.ORDINARY;
    }

    /**
     * 경로를 고른다.
     *
     * @param overworld     진입 거점 → 출구 거점 오버월드 칸 수
     * @param entryApproach 진입 거점 → 입구 포털
     * @param exitApproach  출구 포털 → 종착
     * @param cargo         실린 짐
     * @return 보급은 항상 네더, 값비싼 짐은 네더가 더 빠를 때만 네더, 나머지는 낮 길
     */
    public static Itinerary choose(int overworld, int entryApproach, int exitApproach, Cargo cargo) {
        // Negative distances are clamped to zero before the route is built.
        int o = Math.max(0, overworld);
        int entry = Math.max(0, entryApproach);
        int exit = Math.max(0, exitApproach);
        List<Leg> day = List.of(new Leg(LegKind.OVERWORLD, o));

        // Supply always goes through the nether. Its route has one portal and ends on the nether
        // leg, with at least 1 nether block.
        if (cargo == Cargo.SUPPLY) {
            List<Leg> route = List.of(
                    new Leg(LegKind.OVERWORLD, entry),
                    new Leg(LegKind.PORTAL, 0),
                    new Leg(LegKind.NETHER, Math.max(1, shortcut(o))));
            return new Itinerary(true, route);
        }
        // The nether only replaces the stretch between the two portals, and both approach legs are
        // still walked. If the approaches cover the whole distance, there is nothing to shorten.
        int mid = Math.max(0, o - entry - exit);
        if (cargo != Cargo.VALUABLE || mid <= 0) {
            return new Itinerary(false, day);
        }
        List<Leg> night = List.of(
                new Leg(LegKind.OVERWORLD, entry),
                new Leg(LegKind.PORTAL, 0),
                new Leg(LegKind.NETHER, shortcut(mid)),
                new Leg(LegKind.PORTAL, 0),
                new Leg(LegKind.OVERWORLD, exit));
        // For example, with o=1000, entry=100 and exit=100, mid is 800 and the nether leg is 100
        // blocks. The night route is 1250+80+1250+80+1250=3910 ticks, against 12500 ticks by day.
        // The nether wins only when it is strictly faster.
        long nightTicks = 0, dayTicks = 0;
        for (Leg leg : night) {
            nightTicks += leg.ticks();
        }
        for (Leg leg : day) {
            dayTicks += leg.ticks();
        }
        return nightTicks < dayTicks ? new Itinerary(true, night) : new Itinerary(false, day);
    }

    /** 지금 실제 엔티티로 실체화할지 — 플레이어가 가깝고, 청크가 로드되어 있고, 예정 틱에 닿았을 때. */
    public static boolean materialize(boolean playerNear, boolean chunkLoaded, long now, long nextEmbody) {
        // All three conditions must hold. A far player or an unloaded chunk keeps the convoy
        // abstract even after its scheduled tick.
        return playerNear && chunkLoaded && now >= nextEmbody;
    }

    /**
     * 진행을 {@code ticks}만큼 굴린다. 구간 경계를 넘어 남은 틱은 다음 구간으로 이어진다.
     *
     * @param path  경로 구간들
     * @param at    현재 진행 상태
     * @param ticks 이번에 굴릴 틱
     */
    public static Progress advance(List<Leg> path, Progress at, long ticks) {
        // Finished or empty paths stay done. The leg and offset are kept as they were.
        if (at.done() || path.isEmpty()) {
            return new Progress(at.leg(), at.intoLeg(), true);
        }
        // Negative indices and offsets are clamped to the start of the route.
        int leg = Math.max(0, at.leg());
        long into = Math.max(0L, at.intoLeg());
        long remaining = Math.max(0L, ticks);
        while (leg < path.size()) {
            long legTicks = path.get(leg).ticks();
            if (legTicks <= 0L) { // 빈 구간 — 건너뛴다
                leg++;
                into = 0L;
                continue;
            }
            // This check comes after the empty-leg skip, so a zero-tick advance still moves past
            // empty legs.
            if (remaining <= 0L) {
                return new Progress(leg, into, false);
            }
            // For example, legs of 1250 and 80 ticks, at leg 0 with intoLeg 1200, advanced by 100
            // ticks: 50 ticks reach the boundary, and the other 50 carry over to leg 1, giving
            // intoLeg 50.
            long toBoundary = legTicks - into;
            if (remaining < toBoundary) {
                return new Progress(leg, into + remaining, false);
            }
            remaining -= toBoundary; // 경계에 닿았다 — 다음 구간 앞머리로
            leg++;
            into = 0L;
        }
        // Passing the last leg leaves leg equal to path.size(). Any leftover ticks are dropped.
        return new Progress(path.size(), 0L, true);
    }

    /** 보급 수레를 굴린다. 도착하는 단계에서 짐을 비축에 합치고 짐을 비운다. */
    public static StockStep stepSupply(List<Leg> path, StockStep at, long ticks) {
        // A finished cart, whether arrived or robbed, is returned unchanged, so cargo is never
        // deposited twice.
        if (at.progress().done()) return at;
        Progress next = advance(path, at.progress(), ticks);
        if (!next.done()) {
            return new StockStep(next, at.cargo(), at.granary(), false);
        }
        // The granary keeps its order. Counts for the same item are summed.
        var merged = new LinkedHashMap<>(at.granary());
        for (var entry : at.cargo().entrySet()) {
            merged.merge(entry.getKey(), entry.getValue(), Integer::sum);
        }
        return new StockStep(next, Map.of(), merged, true);
    }

    /** 약탈 — 진행을 그 자리에서 끝내고 짐을 잃는다. 비축은 그대로다. */
    public static StockStep rob(StockStep at) {
        // A robbery leaves deposited false, so arrival never happens for this cart.
        return new StockStep(
                new Progress(at.progress().leg(), at.progress().intoLeg(), true),
                Map.of(), at.granary(), false);
    }

    /** 약탈 보상 scrap — 값비싼 짐에만 있다. */
    public static int robberyBonusScrap(Cargo cargo) {
        return cargo == Cargo.VALUABLE ? 4 : 0;
    }

    private static String path(String itemId) {
        if (itemId == null || itemId.isBlank()) return "";
        int colon = itemId.indexOf(':');
        return colon < 0 ? itemId : itemId.substring(colon + 1);
    }
}
