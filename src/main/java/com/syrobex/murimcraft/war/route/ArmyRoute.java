/*
 * Holds an army's march path as one flattened polyline together with an arc-length position s,
 * cumulative leg end distances and a road-class ordinal per leg. A route is built from Route legs
 * by of(), restored through CODEC, or extended with an entry lead by withLead(). advance() and
 * etaMinutes() walk the arc leg by leg, scaling pace by each leg's march factor. pointAt,
 * tangentAt, project and distanceTo convert between arc length and world x,z. Every change returns
 * a new record, because the compact constructor copies the lists and clamps s.
 */
package com.syrobex.murimcraft.war.route;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 군의 행군 경로 — {@link Route.Leg}들의 폴리라인을 하나로 편 점열을
 * 호길이(s)로 따라가며, 구간별 도로 등급이 행군 계수를 정한다.
 */
public record ArmyRoute(int format, int revision, RouteCost profile, List<Pt> points,
                        List<Double> legEnds, List<Integer> legClass, double length, double s,
                        int goalX, int goalZ) {

    public static final int FORMAT = 1;
    /**
     * Points are stored as a flat x,z list and the profile as its lowercase name. length is not
     * stored; decode recomputes it from the points. gx and gz are required, while the other fields
     * have defaults.
     */
    public static final Codec<ArmyRoute> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.INT.optionalFieldOf("format", FORMAT).forGetter(ArmyRoute::format),
            Codec.INT.optionalFieldOf("rev", 0).forGetter(ArmyRoute::revision),
            Codec.STRING.optionalFieldOf("profile", "march")
                    .forGetter(r -> r.profile.name().toLowerCase(Locale.ROOT)),
            Codec.DOUBLE.listOf().fieldOf("pts").forGetter(ArmyRoute::flat),
            Codec.DOUBLE.listOf().optionalFieldOf("leg_end", List.of()).forGetter(ArmyRoute::legEnds),
            Codec.INT.listOf().optionalFieldOf("leg_cls", List.of()).forGetter(ArmyRoute::legClass),
            Codec.DOUBLE.optionalFieldOf("s", 0.0).forGetter(ArmyRoute::s),
            Codec.INT.fieldOf("gx").forGetter(ArmyRoute::goalX),
            Codec.INT.fieldOf("gz").forGetter(ArmyRoute::goalZ)
    ).apply(inst, ArmyRoute::decode));

    /**
     * s is clamped into [0, length] using the length passed in. For example, with length 50, an s
     * of 80 becomes 50 and −3 becomes 0.
     */
    public ArmyRoute {
        points = List.copyOf(points);
        legEnds = List.copyOf(legEnds);
        legClass = List.copyOf(legClass);
        s = Math.max(0.0, Math.min(length, s));
    }

    private static ArmyRoute decode(int f, int rev, String profile, List<Double> flat,
                                    List<Double> ends, List<Integer> cls, double s,
                                    int gx, int gz) {
        List<Pt> pts = new ArrayList<>();
        // A trailing unpaired value in the flat list is dropped.
        for (int i = 0; i + 1 < flat.size(); i += 2) {
            pts.add(new Pt(flat.get(i), flat.get(i + 1)));
        }
        // The name is matched ignoring case; an unknown name leaves MARCH.
        RouteCost prof = RouteCost.MARCH;
        for (RouteCost c : RouteCost.values()) {
            if (c.name().equalsIgnoreCase(profile)) {
                prof = c;
            }
        }
        // Leg ends and classes are cut to the shorter list so that they pair index by index.
        int n = Math.min(ends.size(), cls.size());
        return new ArmyRoute(f, rev, prof, pts, ends.subList(0, n), cls.subList(0, n),
                lengthOf(pts), s, gx, gz);
    }

    private List<Double> flat() {
        List<Double> out = new ArrayList<>(points.size() * 2);
        for (Pt p : points) {
            out.add(p.x());
            out.add(p.z());
        }
        return out;
    }

    /** 구간들로 경로를 편다. 구간 사이 이음의 중복점은 접는다. */
    public static ArmyRoute of(Route route, int revision, int goalX, int goalZ) {
        List<Pt> pts = new ArrayList<>();
        List<Double> ends = new ArrayList<>();
        List<Integer> cls = new ArrayList<>();
        double along = 0;
        for (Route.Leg leg : route.legs()) {
            for (Pt p : leg.polyline()) {
                if (!pts.isEmpty()) {
                    Pt last = pts.getLast();
                    if (last.dist(p) < 1e-6) continue; // 이음 중복
                    along += last.dist(p);
                }
                pts.add(p);
            }
            ends.add(along);
            cls.add(leg.cls().ordinal());
        }
        return new ArmyRoute(FORMAT, revision, route.profile(), pts, ends, cls, along, 0, goalX, goalZ);
    }

    /** 진입 리드를 앞에 붙인다 — 리드 구간은 도로 등급으로 친다. */
    public ArmyRoute withLead(List<Pt> lead, double s0) {
        List<Pt> pts = new ArrayList<>(lead);
        double leadLen = lengthOf(lead);
        double shift = leadLen + (points.isEmpty() ? 0 : lead.getLast().dist(points.getFirst()));
        for (Pt p : points) {
            if (pts.getLast().dist(p) > 1e-6) {
                pts.add(p);
            }
        }
        List<Double> ends = new ArrayList<>(List.of(leadLen));
        List<Integer> cls = new ArrayList<>(List.of(RoadClass.ROAD.ordinal()));
        for (double e : legEnds) {
            ends.add(shift + e);
        }
        cls.addAll(legClass);
        return new ArmyRoute(format, revision, profile, pts, ends, cls,
                lengthOf(pts), s0, goalX, goalZ);
    }

    /**
     * Returns 0 for fewer than two points.
     */
    public static double lengthOf(List<Pt> pts) {
        double l = 0;
        for (int i = 1; i < pts.size(); i++) {
            l += pts.get(i - 1).dist(pts.get(i));
        }
        return l;
    }

    // ---- 호길이 산수 ----

    public ArmyRoute at(double newS) {
        return new ArmyRoute(format, revision, profile, points, legEnds, legClass, length, newS, goalX, goalZ);
    }

    public boolean arrived() {
        return s >= length - 1e-6;
    }

    public boolean valid() {
        return points.size() >= 2 && length > 0;
    }

    /** 호길이 위치의 지형 계수. */
    public double factorAt(double x) {
        // Uses the first leg whose end lies beyond x, with the class ordinal clamped into range.
        // At or past the last end, the factor is 1.0.
        for (int i = 0; i < legEnds.size(); i++) {
            if (x < legEnds.get(i)) {
                return RoadClass.values()[Math.max(0, Math.min(RoadClass.values().length - 1, legClass.get(i)))].marchFactor;
            }
        }
        return 1.0;
    }

    public RoadClass classAt(double x) {
        RoadClass[] all = RoadClass.values();
        for (int i = 0; i < legEnds.size(); i++) {
            if (x < legEnds.get(i)) {
                return all[Math.max(0, Math.min(all.length - 1, legClass.get(i)))];
            }
        }
        // At or past the last end, the last leg's class is used, or ROAD if there are no legs.
        return legClass.isEmpty() ? RoadClass.ROAD
                : all[Math.max(0, Math.min(all.length - 1, legClass.get(legClass.size() - 1)))];
    }

    private double legEndAt(double x) {
        for (double e : legEnds) {
            if (x < e) {
                return e;
            }
        }
        // Past every leg end, the route length is returned, so advance and etaMinutes still reach
        // the end.
        return length;
    }

    /** 호 위를 pace 로 한 단위 시간만큼 간다. 계수가 바뀌는 구간 경계에서 끊어
     *  남은 시간은 다음 구간의 계수로 쓴다. */
    public ArmyRoute advance(double pace) {
        // For example, with pace 2, s 9, ends [10, 15] and factors 1 then 0.5: the first leg is
        // reached after half the step, and the remaining 0.5 at velocity 1 leaves s at 10.5.
        double cur = s;
        double dtLeft = 1.0;
        while (dtLeft > 1e-9 && cur < length - 1e-9) {
            double vel = pace * factorAt(cur);
            double end = legEndAt(cur);
            double reach = vel * dtLeft;
            if (cur + reach < end) {
                cur += reach;
                dtLeft = 0;
                continue;
            }
            dtLeft -= (end - cur) / vel; // 경계까지 걸린 시간
            cur = end;
            if (end >= length) {
                break;
            }
        }
        return at(Math.min(length, cur));
    }

    /** 현재 s에서 끝까지 남은 시간 — "이 속도로 가면" 예상. */
    public double etaMinutes(double pace) {
        // Sums the time for each leg at pace times its factor, in the same units as one advance
        // step.
        double cur = s, minutes = 0;
        while (cur < length - 1e-9) {
            double end = legEndAt(cur);
            minutes += (end - cur) / (pace * factorAt(cur));
            cur = end;
        }
        return minutes;
    }

    /** 호길이 위치의 세계 좌표. */
    public Pt pointAt(double sPos) {
        // An empty route gives (0,0) and a single point gives that point. Zero-length segments are
        // skipped.
        if (points.isEmpty()) {
            return new Pt(0, 0);
        }
        sPos = Math.max(0.0, Math.min(length, sPos));
        double acc = 0;
        for (int i = 1; i < points.size(); i++) {
            Pt a = points.get(i - 1), b = points.get(i);
            double sl = a.dist(b);
            if (acc + sl >= sPos && sl > 0) {
                double u = (sPos - acc) / sl;
                return new Pt(a.x() + (b.x() - a.x()) * u, a.z() + (b.z() - a.z()) * u);
            }
            acc += sl;
        }
        return points.getLast();
    }

    public Pt position() {
        return pointAt(s);
    }

    /** 호길이 위치의 진행 방향 단위벡터 {ux, uz}. */
    public double[] tangentAt(double sPos) {
        double acc = 0;
        for (int i = 1; i < points.size(); i++) {
            Pt a = points.get(i - 1), b = points.get(i);
            double sl = a.dist(b);
            // The last segment is accepted even when sPos lies past its end, so the tangent stays
            // defined on arrival. If every segment has zero length, the result is {0, 0}.
            if (sl > 0 && (acc + sl > sPos || i == points.size() - 1)) {
                return new double[]{(b.x() - a.x()) / sl, (b.z() - a.z()) / sl};
            }
            acc += sl;
        }
        return new double[]{0, 0};
    }

    /** 세계 (x,z)를 호길이 [from,to] 구간 안에서 사영한다 — "나는 경로의 어디쯤인가". */
    public double project(double x, double z, double from, double to) {
        // Segments entirely outside [from, to] are skipped. The projection parameter is clamped to
        // the segment and then to the window. Ties keep the earlier segment. If nothing overlaps,
        // the clamped from is returned.
        double acc = 0;
        double best = Math.max(0, Math.min(length, from));
        double bestD = Double.MAX_VALUE;
        for (int i = 1; i < points.size(); i++) {
            Pt a = points.get(i - 1), b = points.get(i);
            double sl = a.dist(b);
            if (sl <= 0 || acc + sl < from || acc > to) {
                acc += sl;
                continue;
            }
            double dx = b.x() - a.x(), dz = b.z() - a.z();
            double u = ((x - a.x()) * dx + (z - a.z()) * dz) / (sl * sl);
            double lo = Math.max(0, (from - acc) / sl);
            double hi = Math.min(1, (to - acc) / sl);
            u = Math.max(lo, Math.min(hi, Math.max(0, Math.min(1, u))));
            double px = a.x() + dx * u, pz = a.z() + dz * u;
            double d = Math.hypot(px - x, pz - z);
            if (d < bestD) {
                bestD = d;
                best = acc + u * sl;
            }
            acc += sl;
        }
        return best;
    }

    /** 경로로부터 세계 (x,z)까지의 수평 거리. */
    public double distanceTo(double x, double z) {
        // Projects over the whole route and measures the straight distance to that point.
        double p = project(x, z, 0, length);
        Pt q = pointAt(p);
        return Math.hypot(q.x() - x, q.z() - z);
    }
}
