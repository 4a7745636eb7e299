package com.syrobex.murimcraft.province;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Payloads for the province crossing banner and the province map.
 */
public final class ProvinceNet {

    private ProvinceNet() {}

    /** The most owners one province may carry on the wire. */
    public static final int MAX_OWNERS = 16;
    /** The most holders one map may carry. */
    public static final int MAX_HOLDERS = 64;
    /** The most settlement sites one map may carry. */
    public static final int MAX_SITES = 96;
    static final int MAX_TEXT = 256;

    /** The largest run array accepted for a sheet: two bytes per cell of the larger sheet,
     *  2 × 292² = 170 528. */
    static final int MAX_RUNS = 2 * Math.max(ProvinceGrid.SIDE, ProvinceGrid.OUTER_SIDE)
            * Math.max(ProvinceGrid.SIDE, ProvinceGrid.OUTER_SIDE);

    /** A declared list length, checked against the most one may be. */
    static int count(ByteBuf b, int max) {
        var n = ByteBufCodecs.VAR_INT.decode(b);
        // A negative count or one over the limit is rejected before any list is allocated. The
        // limit bounds how much memory a single packet can claim.
        if (n < 0 || n > max) throw new DecoderException("province map list of " + n + " (max " + max + ")");
        return n;
    }

    static String text(ByteBuf b) {
        // Every string read here is capped at 256, while writes use the uncapped codec. A longer
        // id, name or province would fail to decode on the client.
        return ByteBufCodecs.stringUtf8(MAX_TEXT).decode(b);
    }

    /** One owner of a province: its id and resolved name. */
    public record Owner(String id, String name) {
        static void write(ByteBuf b, List<Owner> owners) {
            ByteBufCodecs.VAR_INT.encode(b, owners.size());
            for (Owner o : owners) { ByteBufCodecs.STRING_UTF8.encode(b, o.id); ByteBufCodecs.STRING_UTF8.encode(b, o.name); }
        }
        static List<Owner> read(ByteBuf b) {
            int n = count(b, MAX_OWNERS);
            List<Owner> out = new ArrayList<>(n);
            // Java evaluates arguments left to right, so id is read before name, matching the
            // order write() uses.
            for (int i = 0; i < n; i++) out.add(new Owner(text(b), text(b)));
            return List.copyOf(out);
        }
    }

    /** Sent when a player enters a new land province, with who holds it. Empty {@code owners} means the
     *  province has no holder. */
    public record Entered(String province, List<Owner> owners) implements CustomPacketPayload {
        public static final Type<Entered> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("murimcraft", "province_entered"));
        public static final StreamCodec<ByteBuf, Entered> STREAM_CODEC = StreamCodec.of(
                (b, e) -> { ByteBufCodecs.STRING_UTF8.encode(b, e.province); Owner.write(b, e.owners); },
                b -> new Entered(text(b), Owner.read(b)));
        @Override public Type<Entered> type() { return TYPE; }
    }

    /** Asks the server for the map, and is answered with a {@link MapData}. */
    public record MapRequest() implements CustomPacketPayload {
        public static final Type<MapRequest> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("murimcraft", "province_map_request"));
        public static final StreamCodec<ByteBuf, MapRequest> STREAM_CODEC = StreamCodec.unit(new MapRequest());
        @Override public Type<MapRequest> type() { return TYPE; }
    }

    /** What kind of settlement a site is; an unknown ordinal reads as {@link #REALM}. */
    public enum Kind {
        CAPITAL,
        SEAT,
        CITY,
        SUPREME,
        REALM;

        private static final Kind[] ALL = values();
        /**
         * An out-of-range ordinal, including a negative byte, falls back to REALM instead of
         * throwing.
         */
        public static Kind of(int ordinal) { return ordinal >= 0 && ordinal < ALL.length ? ALL[ordinal] : REALM; }
    }

    /** One settlement on the map. */
    public record Site(String id, Kind kind, String faction, int x, int z) {}

    /** A land province on the map, who holds it, and where its label sits, in sheet cells. */
    public record Holder(String province, List<Owner> owners, float labelI, float labelJ) {}

    /** The whole map: the encoded province sheet, holders, sites, and the encoded outer sheet. */
    public record MapData(int radius, byte[] runs, List<Holder> holders, List<Site> sites,
                          int outerRadius, byte[] outer) implements CustomPacketPayload {
        public static final Type<MapData> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("murimcraft", "province_map"));
        public static final StreamCodec<ByteBuf, MapData> STREAM_CODEC = StreamCodec.of((b, m) -> write(b, m), b -> read(b));

        static void write(ByteBuf b, MapData m) {
            ByteBufCodecs.VAR_INT.encode(b, m.radius);
            ByteBufCodecs.BYTE_ARRAY.encode(b, m.runs);
            ByteBufCodecs.VAR_INT.encode(b, m.holders.size());
            // The holder field order here must match read() exactly: province, owners, labelI,
            // labelJ.
            for (Holder h : m.holders) { ByteBufCodecs.STRING_UTF8.encode(b, h.province()); Owner.write(b, h.owners()); b.writeFloat(h.labelI()); b.writeFloat(h.labelJ()); }
            ByteBufCodecs.VAR_INT.encode(b, m.sites.size());
            for (Site s : m.sites) { ByteBufCodecs.STRING_UTF8.encode(b, s.id()); b.writeByte(s.kind().ordinal()); ByteBufCodecs.STRING_UTF8.encode(b, s.faction()); ByteBufCodecs.VAR_INT.encode(b, s.x()); ByteBufCodecs.VAR_INT.encode(b, s.z()); }
            ByteBufCodecs.VAR_INT.encode(b, m.outerRadius);
            ByteBufCodecs.BYTE_ARRAY.encode(b, m.outer);
        }
        static MapData read(ByteBuf b) {
            int radius = ByteBufCodecs.VAR_INT.decode(b);
            // MAX_RUNS is sized for the larger outer sheet, so both run arrays share one cap. A
            // longer array fails to decode.
            byte[] runs = ByteBufCodecs.byteArray(MAX_RUNS).decode(b);
            int n = count(b, MAX_HOLDERS);
            List<Holder> holders = new ArrayList<>(n);
            for (int i = 0; i < n; i++) holders.add(new Holder(text(b), Owner.read(b), b.readFloat(), b.readFloat()));
            int k = count(b, MAX_SITES);
            List<Site> sites = new ArrayList<>(k);
            // Fields are read in write order: id, kind byte, faction, x, z. The kind goes through
            // Kind.of, so an unknown value reads as REALM.
            for (int i = 0; i < k; i++) sites.add(new Site(text(b), Kind.of(b.readByte()), text(b), ByteBufCodecs.VAR_INT.decode(b), ByteBufCodecs.VAR_INT.decode(b)));
            int outerRadius = ByteBufCodecs.VAR_INT.decode(b);
            byte[] outer = ByteBufCodecs.byteArray(MAX_RUNS).decode(b);
            return new MapData(radius, runs, List.copyOf(holders), List.copyOf(sites), outerRadius, outer);
        }
        @Override public Type<MapData> type() { return TYPE; }
    }
}
