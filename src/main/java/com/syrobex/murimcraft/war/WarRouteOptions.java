/*
 * A network payload that carries the route plans for one goal cell from the server to the client.
 * The constructors copy the lists into unmodifiable ones. of turns a Route into whole numbers and
 * a thinned line. The stream codec writes the goal and then each option, storing each point as a
 * zigzag var-int delta from the point before it; read rebuilds the absolute points by adding those
 * deltas up.
 */
package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.war.route.Pt;
import com.syrobex.murimcraft.war.route.Route;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The route plans offered for one goal: the march on the road graph and
 * the walk over the surface, each with its thinned line, sent to the client.
 */
public record WarRouteOptions(int goalX, int goalZ, int preferred,
                              List<Option> options) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<WarRouteOptions> TYPE =
            new CustomPacketPayload.Type<>(
                    Identifier.fromNamespaceAndPath("murimcraft", "war_route_options"));

    /** The wire carries a line thinned to at most this many points. */
    public static final int MAX_POINTS = 64;
    /** Profile names as they ride the wire. */
    public static final String MARCH = "march", WALK = "walk";

    /** One plan: length, ETA in tenths of a minute, road share in percent, and its line. */
    public record Option(String profile, int blocks, int etaTenths, int roadPercent,
                         List<Pt> line) {
        public Option {
            // Copying the list means later changes to the caller's list cannot reach the payload.
            // List.copyOf also rejects null points.
            line = List.copyOf(line);
        }

        public double etaMinutes() {
            // For example, 125 tenths gives 12.5 minutes.
            return etaTenths / 10.0;
        }
    }

    public WarRouteOptions {
        options = List.copyOf(options);
    }

    public static final StreamCodec<ByteBuf, WarRouteOptions> STREAM_CODEC =
            StreamCodec.of(WarRouteOptions::write, WarRouteOptions::read);

    /** A plan's parcel, the line thinned to what a map can draw. */
    public static Option of(String profile, Route route) {
        // For example, a length of 300.4, an ETA of 12.34 minutes and a road share of 0.756 become
        // 300 blocks, 123 tenths and 76 percent.
        return new Option(profile,
                (int) Math.round(route.length()),
                (int) Math.round(route.etaMinutes() * 10),
                (int) Math.round(route.roadShare() * 100),
                thin(route.polyline()));
    }

    static List<Pt> thin(List<Pt> line) {
        if (line.size() <= MAX_POINTS) return line;
        List<Pt> out = new ArrayList<>(MAX_POINTS);
        for (int k = 0; k < MAX_POINTS; k++) {
            // The index spacing always keeps the first point (k=0) and the last point (k=63). For
            // a 127-point line, i = round(k*126/63) = 2k, so every other point is kept.
            int i = (int) Math.round((double) k * (line.size() - 1) / (MAX_POINTS - 1));
            out.add(line.get(i));
        }
        return out;
    }

    // Zigzag encoding keeps small negative deltas short as var-ints.
    private static void zig(ByteBuf buf, int v) { ByteBufCodecs.VAR_INT.encode(buf, (v << 1) ^ (v >> 31)); }
    /**
     * Undoes zig: 0→0, 1→-1, 2→1, 3→-2. For example, zig turns -1 into 1 and 1 into 2.
     */
    private static int unzig(ByteBuf buf) {
        int v = ByteBufCodecs.VAR_INT.decode(buf);
        return (v >>> 1) ^ -(v & 1);
    }

    private static void write(ByteBuf buf, WarRouteOptions p) {
        zig(buf, p.goalX);
        zig(buf, p.goalZ);
        ByteBufCodecs.VAR_INT.encode(buf, p.preferred);
        ByteBufCodecs.VAR_INT.encode(buf, p.options.size());
        for (Option o : p.options) {
            ByteBufCodecs.stringUtf8(16).encode(buf, o.profile);
            ByteBufCodecs.VAR_INT.encode(buf, o.blocks);
            ByteBufCodecs.VAR_INT.encode(buf, o.etaTenths);
            ByteBufCodecs.VAR_INT.encode(buf, o.roadPercent);
            // Even a line built directly through the constructor is capped here, and the count is
            // written first so that read knows how many pairs follow.
            int n = Math.min(o.line.size(), MAX_POINTS);
            ByteBufCodecs.VAR_INT.encode(buf, n);
            // Both deltas start from zero, so the first point is written as its absolute
            // coordinates.
            int px = 0, pz = 0;
            for (int k = 0; k < n; k++) {
                // Points are rounded to whole blocks, so the client receives integer coordinates.
                int x = (int) Math.round(o.line.get(k).x());
                int z = (int) Math.round(o.line.get(k).z());
                zig(buf, x - px);
                zig(buf, z - pz);
                px = x;
                pz = z;
            }
        }
    }

    private static WarRouteOptions read(ByteBuf buf) {
        int gx = unzig(buf);
        int gz = unzig(buf);
        int preferred = ByteBufCodecs.VAR_INT.decode(buf);
        int count = Math.min(ByteBufCodecs.VAR_INT.decode(buf), 4);
        List<Option> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String profile = ByteBufCodecs.stringUtf8(16).decode(buf);
            int blocks = ByteBufCodecs.VAR_INT.decode(buf);
            int eta = ByteBufCodecs.VAR_INT.decode(buf);
            int road = ByteBufCodecs.VAR_INT.decode(buf);
            int n = Math.min(ByteBufCodecs.VAR_INT.decode(buf), MAX_POINTS);
            List<Pt> line = new ArrayList<>(n);
            int x = 0, z = 0;
            for (int k = 0; k < n; k++) {
                // Adding each delta to the running total rebuilds the absolute coordinates in the
                // order they were written.
                x += unzig(buf);
                z += unzig(buf);
                line.add(new Pt(x, z));
            }
            out.add(new Option(profile, blocks, eta, road, line));
        }
        return new WarRouteOptions(gx, gz, preferred, out);
    }

    @Override
    public CustomPacketPayload.Type<WarRouteOptions> type() {
        return TYPE;
    }
}
