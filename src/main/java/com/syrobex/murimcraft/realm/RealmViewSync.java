/*
 * Carries one realm-view snapshot from server to client as a custom payload: the bounds of a cell
 * rectangle, the cells in it, war tokens, build rows, spy reports, a bar, alerts and an overview.
 * STREAM_CODEC writes the four bounds as var-ints and then each part in a fixed order, and the
 * decoder reads them back in that same order, so a change on one side must be mirrored on the
 * other. IntelLine and BuildLine each carry their own codec, which is wrapped into a list codec
 * with a size cap. The shorter constructors fill the parts they lack with empty lists and the NONE
 * values of RealmBar and RealmOverview, so every instance encodes the same full layout.
 */
package com.syrobex.murimcraft.realm;

import com.syrobex.murimcraft.war.WarMapSync;
import com.syrobex.murimcraft.war.WarTableView;
import com.syrobex.murimcraft.war.WarToken;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Realm view wire state: one square of cells, the strategy tokens, the build
 * lines, spy intel, the bar, alerts and the overview.
 */
public record RealmViewSync(int minCellX, int minCellZ, int maxCellX, int maxCellZ,
                            List<WarTableView.Cell> cells, List<WarToken> tokens,
                            List<BuildLine> builds, List<IntelLine> intel, RealmBar bar,
                            List<RealmAlerts.Alert> alerts, RealmOverview overview)
        implements CustomPacketPayload {

    /**
     * Namespaced id of this payload; type() returns it so the networking layer can route the
     * packet.
     */
    public static final Type<RealmViewSync> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("murimcraft", "realm_view_sync"));

    /** Most build lines one sync carries. */
    public static final int MAX_BUILDS = 128;

    /**
     * One spy report on a holding: where it stands, the mission, the day and
     * up to {@link #MAX_INTEL_LINES} rows.
     */
    public record IntelLine(int x, int z, String name, String mission, long day,
                            List<String> lines) {

        /**
         * Keeps only the first MAX_INTEL_LINES (12) rows and stores an unmodifiable copy; for
         * example, 15 rows keep rows 0 to 11. This also runs when a packet is decoded, and it
         * keeps the encoder's 12-entry list cap from ever being exceeded. A null list, or a null
         * row, throws.
         */
        public IntelLine {
            lines = List.copyOf(lines.size() > MAX_INTEL_LINES
                    ? lines.subList(0, MAX_INTEL_LINES) : lines);
        }

        /**
         * Wire order is x, z, name (at most 96 chars), mission (at most 32), day as a var-long,
         * then the rows (at most 12, each at most 256 chars); the decoder reads the same fields in
         * the same order.
         */
        static final StreamCodec<ByteBuf, IntelLine> CODEC = StreamCodec.of(
                (buf, l) -> {
                    ByteBufCodecs.VAR_INT.encode(buf, l.x);
                    ByteBufCodecs.VAR_INT.encode(buf, l.z);
                    ByteBufCodecs.stringUtf8(96).encode(buf, l.name);
                    ByteBufCodecs.stringUtf8(32).encode(buf, l.mission);
                    ByteBufCodecs.VAR_LONG.encode(buf, l.day);
                    // A row longer than 256 chars makes encoding throw; only the row count is
                    // trimmed, by the compact constructor.
                    ByteBufCodecs.stringUtf8(256).apply(ByteBufCodecs.list(MAX_INTEL_LINES))
                            .encode(buf, l.lines);
                },
                buf -> new IntelLine(ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.stringUtf8(96).decode(buf),
                        ByteBufCodecs.stringUtf8(32).decode(buf),
                        ByteBufCodecs.VAR_LONG.decode(buf),
                        ByteBufCodecs.stringUtf8(256).apply(ByteBufCodecs.list(MAX_INTEL_LINES))
                                .decode(buf)));
    }

    /** Most intel reports one sync carries. */
    public static final int MAX_INTEL = 32;
    /** Rows kept per intel report. */
    public static final int MAX_INTEL_LINES = 12;

    /** One row of the build palette; at most {@link #MAX_BUILDS} per sync. */
    public record BuildLine(String holding, int x, int z, String building, int level,
                            int done, int days, int place) {
        /**
         * Wire order is holding (at most 96 chars), x, z, building (at most 64 chars), then level,
         * done, days and place as var-ints. Nothing trims these strings, so a longer name makes
         * encoding throw rather than being cut.
         */
        static final StreamCodec<ByteBuf, BuildLine> CODEC = StreamCodec.of(
                (buf, b) -> {
                    ByteBufCodecs.stringUtf8(96).encode(buf, b.holding);
                    ByteBufCodecs.VAR_INT.encode(buf, b.x);
                    ByteBufCodecs.VAR_INT.encode(buf, b.z);
                    ByteBufCodecs.stringUtf8(64).encode(buf, b.building);
                    ByteBufCodecs.VAR_INT.encode(buf, b.level);
                    ByteBufCodecs.VAR_INT.encode(buf, b.done);
                    ByteBufCodecs.VAR_INT.encode(buf, b.days);
                    ByteBufCodecs.VAR_INT.encode(buf, b.place);
                },
                buf -> new BuildLine(ByteBufCodecs.stringUtf8(96).decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.stringUtf8(64).decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf)));
    }

    /**
     * Uses the war map's token codec, with at most 256 tokens in one sync.
     */
    private static final StreamCodec<ByteBuf, List<WarToken>> TOKENS =
            WarMapSync.TOKEN.apply(ByteBufCodecs.list(256));
    /**
     * Capped at MAX_BUILDS (128). Nothing here trims the list, so senders must keep within the cap
     * or encoding throws.
     */
    private static final StreamCodec<ByteBuf, List<BuildLine>> BUILDS =
            BuildLine.CODEC.apply(ByteBufCodecs.list(MAX_BUILDS));
    /**
     * Capped at MAX_INTEL (32) reports. Like the build list, this list is not trimmed, so senders
     * must keep within the cap.
     */
    private static final StreamCodec<ByteBuf, List<IntelLine>> INTEL =
            IntelLine.CODEC.apply(ByteBufCodecs.list(MAX_INTEL));

    /**
     * Field order is minX, minZ, maxX, maxZ, cells, tokens, builds, intel, bar, alerts, overview.
     * The decoder's constructor arguments follow that order one for one, and Java evaluates them
     * left to right, so each decode call reads the next field from the buffer.
     */
    public static final StreamCodec<ByteBuf, RealmViewSync> STREAM_CODEC = StreamCodec.of(
            (buf, s) -> {
                ByteBufCodecs.VAR_INT.encode(buf, s.minCellX);
                ByteBufCodecs.VAR_INT.encode(buf, s.minCellZ);
                ByteBufCodecs.VAR_INT.encode(buf, s.maxCellX);
                ByteBufCodecs.VAR_INT.encode(buf, s.maxCellZ);
                WarTableView.Cell.LIST.encode(buf, s.cells);
                TOKENS.encode(buf, s.tokens);
                BUILDS.encode(buf, s.builds);
                INTEL.encode(buf, s.intel);
                RealmBar.CODEC.encode(buf, s.bar);
                RealmAlerts.Alert.LIST.encode(buf, s.alerts);
                RealmOverview.CODEC.encode(buf, s.overview);
            },
            buf -> new RealmViewSync(ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), WarTableView.Cell.LIST.decode(buf),
                    TOKENS.decode(buf), BUILDS.decode(buf), INTEL.decode(buf),
                    RealmBar.CODEC.decode(buf), RealmAlerts.Alert.LIST.decode(buf),
                    RealmOverview.CODEC.decode(buf)));

    /** Cells and tokens only. */
    public RealmViewSync(int minCellX, int minCellZ, int maxCellX, int maxCellZ,
                         List<WarTableView.Cell> cells, List<WarToken> tokens) {
        // Leaves builds, intel and alerts empty and sets bar and overview to NONE.
        this(minCellX, minCellZ, maxCellX, maxCellZ, cells, tokens, List.of(), List.of(),
                RealmBar.NONE, List.of(), RealmOverview.NONE);
    }

    /** Without intel, bar, alerts or overview. */
    public RealmViewSync(int minCellX, int minCellZ, int maxCellX, int maxCellZ,
                         List<WarTableView.Cell> cells, List<WarToken> tokens,
                         List<BuildLine> builds) {
        this(minCellX, minCellZ, maxCellX, maxCellZ, cells, tokens, builds, List.of(),
                RealmBar.NONE, List.of(), RealmOverview.NONE);
    }

    /** Without bar, alerts or overview. */
    public RealmViewSync(int minCellX, int minCellZ, int maxCellX, int maxCellZ,
                         List<WarTableView.Cell> cells, List<WarToken> tokens,
                         List<BuildLine> builds, List<IntelLine> intel) {
        this(minCellX, minCellZ, maxCellX, maxCellZ, cells, tokens, builds, intel,
                RealmBar.NONE, List.of(), RealmOverview.NONE);
    }

    /** Without alerts or overview. */
    public RealmViewSync(int minCellX, int minCellZ, int maxCellX, int maxCellZ,
                         List<WarTableView.Cell> cells, List<WarToken> tokens,
                         List<BuildLine> builds, List<IntelLine> intel,
                         RealmBar bar) {
        this(minCellX, minCellZ, maxCellX, maxCellZ, cells, tokens, builds, intel, bar,
                List.of(), RealmOverview.NONE);
    }

    /** Without the overview. */
    public RealmViewSync(int minCellX, int minCellZ, int maxCellX, int maxCellZ,
                         List<WarTableView.Cell> cells, List<WarToken> tokens,
                         List<BuildLine> builds, List<IntelLine> intel,
                         RealmBar bar, List<RealmAlerts.Alert> alerts) {
        this(minCellX, minCellZ, maxCellX, maxCellZ, cells, tokens, builds, intel, bar,
                alerts, RealmOverview.NONE);
    }

    /** True when cell (x, z) lies inside the synced square. */
    public boolean covers(int x, int z) {
        // The bounds are half-open: the min edges are inclusive and the max edges exclusive. With
        // min 0 and max 16, cells 0 to 15 are covered and cell 16 is not.
        return x >= minCellX && z >= minCellZ && x < maxCellX && z < maxCellZ;
    }

    @Override
    public Type<RealmViewSync> type() {
        // Returns the shared TYPE, so every instance reports the same payload id.
        return TYPE;
    }
}
