/*
 * Builds the war-table digest that the server sends to the client as a custom payload, and turns
 * it into bytes and back. `of` turns a `WarState` and `WarRules` into war lines with score parts,
 * troop lines for active wars, truce lines, a peace-terms string and table cells; `sample` and
 * `theatre` build demo tables from it. The shorter constructors fill missing fields with empty
 * lists or `NO_VIEWER`, and the `with…` methods and `shifted` return copies with one group of
 * fields replaced. `STREAM_CODEC` writes every field in a fixed order and reads them back in that
 * same order, with each nested record supplying its own codec and capped list codec.
 */
package com.syrobex.murimcraft.war;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The war table digest sent to the client: wars, truces, map cells, troops, offers and what the viewer can see.
 */
public record WarTableView(
        boolean canCommand,
        int battleSize,
        int income,
        String resources,
        String peaceTerms,
        String notice,
        List<WarLine> wars,
        List<TruceLine> truces,
        List<Cell> cells,
        List<TroopLine> troops,
        List<OfferLine> offers,
        int viewerX,
        int viewerZ,
        List<PlaceText.Place> places,
        List<SectMates.Mate> mates,
        List<EnemySightings.Seen> seen
) implements CustomPacketPayload {
    /** Placeholder viewer coordinate: {@link #hasViewer} reads false while either coordinate holds it. */
    public static final int NO_VIEWER = Integer.MIN_VALUE;
    /** Cap on the viewer's place list on the wire. */
    public static final int MAX_PLACES = 64;

    /**
     * `type()` returns this id, so the payload is identified by the namespace and path given here.
     */
    public static final CustomPacketPayload.Type<WarTableView> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("murimcraft", "war_table"));
    /**
     * Strings passed through this codec may be at most 256 characters, and encoding a longer one
     * fails. Sect ids, names, labels and notes use it.
     */
    private static final StreamCodec<ByteBuf, String> TEXT = ByteBufCodecs.stringUtf8(256);
    /**
     * Tighter 64-character limit for short tokens such as war ids, lowercased enum names and part
     * names.
     */
    private static final StreamCodec<ByteBuf, String> SHORT = ByteBufCodecs.stringUtf8(64);

    /** Codec for a named place: name, then x and z. */
    static final StreamCodec<ByteBuf, PlaceText.Place> PLACE = StreamCodec.of(
            (buf, p) -> {
                // Decoding reads name, x, z in this same order. That works because Java evaluates
                // constructor arguments left to right.
                TEXT.encode(buf, p.name());
                ByteBufCodecs.VAR_INT.encode(buf, p.x());
                ByteBufCodecs.VAR_INT.encode(buf, p.z());
            },
            buf -> new PlaceText.Place(TEXT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf))
    );

    /**
     * Both directions hand off to `write` and `read`. Any field added to one must be added to the
     * other at the same position.
     */
    public static final StreamCodec<ByteBuf, WarTableView> STREAM_CODEC = StreamCodec.of(
            (buf, view) -> write(buf, view), buf -> read(buf)
    );

    /** Viewer, places and mates, with no sightings. */
    public WarTableView(boolean canCommand, int battleSize, int income, String resources, String peaceTerms,
                        String notice, List<WarLine> wars, List<TruceLine> truces, List<Cell> cells, List<TroopLine> troops,
                        List<OfferLine> offers, int viewerX, int viewerZ, List<PlaceText.Place> places, List<SectMates.Mate> mates) {
        // Sightings default to an empty list.
        this(canCommand, battleSize, income, resources, peaceTerms, notice, wars, truces, cells, troops, offers, viewerX, viewerZ, places, mates, List.of());
    }

    /** No viewer, no places, no mates. */
    public WarTableView(boolean canCommand, int battleSize, int income, String resources, String peaceTerms,
                        String notice, List<WarLine> wars, List<TruceLine> truces, List<Cell> cells, List<TroopLine> troops,
                        List<OfferLine> offers) {
        // Both viewer coordinates are set to `NO_VIEWER`, so `hasViewer()` is false for this form.
        this(canCommand, battleSize, income, resources, peaceTerms, notice, wars, truces, cells, troops, offers, NO_VIEWER, NO_VIEWER, List.of(), List.of());
    }

    /** Viewer and places, with no mates and no sightings. */
    public WarTableView(boolean canCommand, int battleSize, int income, String resources, String peaceTerms,
                        String notice, List<WarLine> wars, List<TruceLine> truces, List<Cell> cells, List<TroopLine> troops,
                        List<OfferLine> offers, int viewerX, int viewerZ, List<PlaceText.Place> places) {
        // Mates and sightings default to empty lists.
        this(canCommand, battleSize, income, resources, peaceTerms, notice, wars, truces, cells, troops, offers, viewerX, viewerZ, places, List.of(), List.of());
    }

    /** No offers and no viewer. */
    public WarTableView(boolean canCommand, int battleSize, int income, String resources, String peaceTerms,
                        String notice, List<WarLine> wars, List<TruceLine> truces, List<Cell> cells, List<TroopLine> troops) {
        // Chains through the eleven-argument form, so offers, places, mates and sightings end up
        // empty and the viewer is absent.
        this(canCommand, battleSize, income, resources, peaceTerms, notice, wars, truces, cells, troops, List.of());
    }

    /** This digest with the given sightings. */
    public WarTableView withSeen(List<EnemySightings.Seen> list) {
        // `List.copyOf` stores an unmodifiable copy, so later changes to the caller's list do not
        // reach the digest. It throws on a null list or null element.
        return new WarTableView(canCommand, battleSize, income, resources, peaceTerms, notice, wars, truces, cells, troops, offers, viewerX, viewerZ, places, mates, List.copyOf(list));
    }

    /** This digest with the given mates. */
    public WarTableView withMates(List<SectMates.Mate> list) {
        // Only the mates change. The current sightings carry over unchanged.
        return new WarTableView(canCommand, battleSize, income, resources, peaceTerms, notice, wars, truces, cells, troops, offers, viewerX, viewerZ, places, List.copyOf(list), seen);
    }

    /** This digest with the viewer's position and named places. */
    public WarTableView withViewer(int x, int z, List<PlaceText.Place> named) {
        // The new position and places replace the old ones, while mates and sightings are kept.
        return new WarTableView(canCommand, battleSize, income, resources, peaceTerms, notice, wars, truces, cells, troops, offers, x, z, List.copyOf(named), mates, seen);
    }

    /** Whether the viewer's position was captured. */
    public boolean hasViewer() {
        // Either coordinate equal to `Integer.MIN_VALUE` counts as no viewer. A real position with
        // x = `Integer.MIN_VALUE` would therefore read as absent.
        return viewerX != NO_VIEWER && viewerZ != NO_VIEWER;
    }

    /** This digest with the given offers. */
    public WarTableView withOffers(List<OfferLine> list) {
        // Unlike the other `with…` methods, the offers list is stored as given, with no copy.
        return new WarTableView(canCommand, battleSize, income, resources, peaceTerms, notice, wars, truces, cells, troops, list, viewerX, viewerZ, places, mates, seen);
    }

    /**
     * The sample table with a 9x9 demo grid: two sects' holdings, a contested column between them,
     * two seats and one unowned city.
     */
    public static WarTableView theatre() {
        // Every field except the cells comes from `sample()`.
        WarTableView base = sample();
        List<Cell> grid = new ArrayList<>();
        String hua = WarSamples.HUA.toString();
        String cult = WarSamples.CULT.toString();
        // Covers x and z from 0 to 8, giving 81 cells, which is well under the 1024-cell wire cap.
        for (int x = 0; x < 9; x++) {
            for (int z = 0; z < 9; z++) {
                // A 4×4 square from 2 to 5 on both axes holds both sects' cells. Column x = 4
                // inside it is the front.
                boolean huaBand = z >= 2 && z <= 5 && x >= 2 && x <= 5;
                boolean front = huaBand && x == 4; // the contested column
                // Inside the square, x 2–3 belong to HUA and x 4–5 to CULT, so the front column x
                // = 4 is CULT-owned.
                String owner = !huaBand ? "" : x <= 3 ? hua : cult;
                // One seat lies in each half: (2,3) on the HUA side and (5,4) on the CULT side.
                boolean seat = (x == 2 && z == 3) || (x == 5 && z == 4);
                // A front cell outranks a seat, and a seat's tier string is its sect id's path.
                // For example, (2,3) gives HUA's path, (4,3) gives "front", (3,2) gives
                // "territory", and an unowned cell gives "".
                String tier = owner.isEmpty() ? ""
                        : front ? "front"
                        : seat ? (x <= 3 ? WarSamples.HUA.getPath() : WarSamples.CULT.getPath())
                        : "territory";
                // The only special unowned cell is (7,6), which lies outside the square.
                if (owner.isEmpty() && x == 7 && z == 6) {
                    tier = "city";
                }
                // The five-argument `Cell` constructor puts the computed string into `label`,
                // leaves `tier` empty, and places bx, bz at the cell middles.
                grid.add(new Cell(x, z, tier, owner, front));
            }
        }
        // The grid is copied into an unmodifiable list before it replaces the sample's cells.
        return new WarTableView(base.canCommand(), base.battleSize(), base.income(),
                base.resources(), base.peaceTerms(), base.notice(), base.wars(), base.truces(),
                List.copyOf(grid), base.troops(), base.offers(), base.viewerX(), base.viewerZ(), base.places(), base.mates(), base.seen());
    }

    /** This table with the cell grid replaced. */
    public WarTableView withCells(List<Cell> next) {
        // Only the cells change. The new grid is copied so the caller cannot change it afterwards.
        return new WarTableView(canCommand, battleSize, income, resources, peaceTerms, notice, wars, truces,
                List.copyOf(next), troops, offers, viewerX, viewerZ, places, mates, seen);
    }

    /** This view with every cell, and its block position, moved by whole cells. */
    public WarTableView shifted(int dx, int dz) {
        // A zero shift returns this same instance, with no copy made.
        if (dx == 0 && dz == 0) {
            return this;
        }
        // Grid coordinates move by whole cells. Block positions move by `WarSurface.blockOf` of
        // the same count, while hx, hz, the viewer and the places stay put.
        List<Cell> moved = cells.stream().map(c -> new Cell(
                c.x() + dx, c.z() + dz, c.label(), c.owner(), c.contested(), c.tier(),
                c.bx() + WarSurface.blockOf(dx), c.bz() + WarSurface.blockOf(dz), c.hx(), c.hz())).toList();
        return new WarTableView(canCommand, battleSize, income, resources, peaceTerms, notice,
                wars, truces, moved, troops, offers, viewerX, viewerZ, places, mates, seen);
    }

    /**
     * A fixed demo: shipped rules, the phase-one sample state with a front set between CULT and
     * HUA, two seats, battle size 16, command allowed and an empty notice.
     */
    public static WarTableView sample() {
        WarRules rules = WarRules.SHIPPED;
        WarState canonical = WarSamples.phase1(rules);
        // Only the state from the `setFront` result is kept.
        WarState state = WarMath.setFront(canonical, WarSamples.CULT, WarSamples.HUA, 6, 2).state();
        List<WarTheatre.Seat> demo = List.of(
                new WarTheatre.Seat(WarSamples.HUA, 136, 200, false),
                new WarTheatre.Seat(WarSamples.CULT, 328, 264, false)
        );
        // Cells come from the two demo seats over a 36×36 `Rect` at the origin, with empty lists
        // for the last two inputs.
        List<WarMap.Cell> cells = WarMap.cells(demo, state, new WarSurface.Rect(0, 0, 36, 36), List.of(), List.of());
        return of(state, rules, 16, true, "", cells);
    }

    /**
     * Builds every war line first, then the truces and the peace text. The ten-argument
     * constructor then leaves offers empty and the viewer absent.
     */
    public static WarTableView of(WarState state, WarRules rules, int battleSize, boolean canCommand,
                                  String notice, List<WarMap.Cell> cells) {
        List<WarLine> wars = new ArrayList<>();
        List<TroopLine> troops = new ArrayList<>();
        for (WarState.War war : state.wars()) {
            WarState.ScoreParts parts = war.parts();
            String end = WarMath.endName(war.end());
            // `Locale.ROOT` keeps the lowercased enum names the same under any default locale. The
            // six parts fit `Part.LIST`'s cap of 8, and sites and captains are given cap 0.
            wars.add(new WarLine(war.id(), war.attacker().toString(), war.defender().toString(),
                    war.size().name().toLowerCase(Locale.ROOT), war.casus().name().toLowerCase(Locale.ROOT),
                    end, war.peaceNote(), war.score(rules), war.elapsedMinutes(), war.goalHeld(),
                    List.of(
                            new Part("battles", parts.battles(), rules.battleCapMilli()),
                            new Part("sites", parts.sites(), 0),
                            new Part("caravans", parts.caravans(), rules.caravanCapMilli()),
                            new Part("missions", parts.missions(), rules.missionCapMilli()),
                            new Part("captains", parts.captains(), 0),
                            new Part("goal", parts.goal(), rules.goalCapMilli())
                    )));
            // Only active wars add troop lines: one for the attacker and one for the defender,
            // each with cap `battleSize`. A sect in two active wars gets two lines.
            if (war.end() == WarEnd.ACTIVE) {
                troops.add(new TroopLine(war.attacker().toString(), battleSize, state.enlistedCount(war.attacker())));
                troops.add(new TroopLine(war.defender().toString(), battleSize, state.enlistedCount(war.defender())));
            }
        }
        List<TruceLine> truces = new ArrayList<>();
        // Truce lines follow the iteration order of the map `truceMinutes()` returns.
        state.truceMinutes().forEach((pair, minutes) -> truces.add(new TruceLine(pair, minutes)));
        // Multipliers go through `trim`, so a site multiplier of 2.0 shows as "x2" and 1.5 as
        // "x1.5".
        String peace = "white " + Milli.format(rules.whitePeaceMilli()) + ", reparations "
                + Milli.format(rules.reparationsSmallMilli()) + "/" + Milli.format(rules.reparationsMediumMilli()) + "/"
                + Milli.format(rules.reparationsLargeMilli()) + ", humiliation " + Milli.format(rules.humiliationMilli())
                + ", site x" + trim(rules.siteCostMultiplier()) + ", destroy " + Milli.format(rules.destructionMilli());
        String resourceNote = "Display only until the sect chest exists. 2 emeralds/hour per owned cell.";
        // Income is computed from the `WarMap` cells before they are turned into view cells.
        return new WarTableView(canCommand, battleSize, WarMap.income(cells), resourceNote, peace, notice,
                List.copyOf(wars), List.copyOf(truces),
                cells.stream().map(WarTableView::cell).toList(), List.copyOf(troops));
    }

    /**
     * Copies all ten fields one to one, keeping the block position and hx, hz.
     */
    public static Cell cell(WarMap.Cell c) {
        return new Cell(c.x(), c.z(), c.label(), c.owner(), c.contested(), c.tier(), c.bx(), c.bz(), c.hx(), c.hz());
    }

    /**
     * Encoding a list longer than its codec's cap (32 wars, 64 truces, 1024 cells, 64 troops, 16
     * offers, `MAX_PLACES` places) fails. The same happens to an over-long string.
     */
    private static void write(ByteBuf buf, WarTableView view) {
        buf.writeBoolean(view.canCommand);
        ByteBufCodecs.VAR_INT.encode(buf, view.battleSize);
        ByteBufCodecs.VAR_INT.encode(buf, view.income);
        TEXT.encode(buf, view.resources);
        TEXT.encode(buf, view.peaceTerms);
        TEXT.encode(buf, view.notice);
        WarLine.LIST.encode(buf, view.wars);
        TruceLine.LIST.encode(buf, view.truces);
        Cell.LIST.encode(buf, view.cells);
        TroopLine.LIST.encode(buf, view.troops);
        OfferLine.LIST.encode(buf, view.offers);
        ByteBufCodecs.VAR_INT.encode(buf, view.viewerX);
        ByteBufCodecs.VAR_INT.encode(buf, view.viewerZ);
        // The place list codec is built anew on each call from `PLACE` and `MAX_PLACES`, the same
        // way `read` builds it.
        PLACE.apply(ByteBufCodecs.list(MAX_PLACES)).encode(buf, view.places);
        SectMates.Mate.LIST.encode(buf, view.mates);
        EnemySightings.Seen.LIST.encode(buf, view.seen);
    }

    /**
     * Relies on left-to-right argument evaluation, so the decode calls run in exactly `write`'s
     * field order.
     */
    private static WarTableView read(ByteBuf buf) {
        return new WarTableView(
                buf.readBoolean(), ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                TEXT.decode(buf), TEXT.decode(buf), TEXT.decode(buf), WarLine.LIST.decode(buf),
                TruceLine.LIST.decode(buf), Cell.LIST.decode(buf), TroopLine.LIST.decode(buf), OfferLine.LIST.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), PLACE.apply(ByteBufCodecs.list(MAX_PLACES)).decode(buf),
                SectMates.Mate.LIST.decode(buf), EnemySightings.Seen.LIST.decode(buf));
    }

    private static String trim(double value) {
        // Whole numbers print with no decimal point: 3.0 gives "3".
        if (value == Math.rint(value)) {
            return Long.toString(Math.round(value));
        }
        // Any other value gets one decimal, rounded half up: 0.75 gives "0.8".
        return String.format(Locale.ROOT, "%.1f", value);
    }

    @Override
    public CustomPacketPayload.Type<WarTableView> type() {
        return TYPE;
    }

    /**
     * One score component of a war, with its cap. `of` gives the sites and captains components cap
     * 0.
     */
    public record Part(String name, long value, long cap) {
        static final StreamCodec<ByteBuf, Part> CODEC = StreamCodec.of(
                (buf, part) -> { SHORT.encode(buf, part.name); ByteBufCodecs.VAR_LONG.encode(buf, part.value); ByteBufCodecs.VAR_LONG.encode(buf, part.cap); },
                buf -> new Part(SHORT.decode(buf), ByteBufCodecs.VAR_LONG.decode(buf), ByteBufCodecs.VAR_LONG.decode(buf))
        );
        static final StreamCodec<ByteBuf, List<Part>> LIST = CODEC.apply(ByteBufCodecs.list(8));
    }

    public record WarLine(String id, String attacker, String defender, String size, String casus,
                          String end, String peace, long score, int elapsedMinutes, boolean goalHeld,
                          List<Part> parts) {
        static final StreamCodec<ByteBuf, WarLine> CODEC = StreamCodec.of(WarLine::write, WarLine::read);
        /**
         * At most 32 war lines travel in one digest.
         */
        static final StreamCodec<ByteBuf, List<WarLine>> LIST = CODEC.apply(ByteBufCodecs.list(32));

        /**
         * `read` below must decode these fields in this exact order.
         */
        private static void write(ByteBuf buf, WarLine line) {
            SHORT.encode(buf, line.id);
            TEXT.encode(buf, line.attacker);
            TEXT.encode(buf, line.defender);
            SHORT.encode(buf, line.size);
            SHORT.encode(buf, line.casus);
            SHORT.encode(buf, line.end);
            TEXT.encode(buf, line.peace);
            ByteBufCodecs.VAR_LONG.encode(buf, line.score);
            ByteBufCodecs.VAR_INT.encode(buf, line.elapsedMinutes);
            buf.writeBoolean(line.goalHeld);
            Part.LIST.encode(buf, line.parts);
        }

        private static WarLine read(ByteBuf buf) {
            // The argument order mirrors `write`: id, attacker, defender, size, casus, end, peace,
            // score, minutes, goal flag, parts.
            return new WarLine(SHORT.decode(buf), TEXT.decode(buf), TEXT.decode(buf), SHORT.decode(buf),
                    SHORT.decode(buf), SHORT.decode(buf), TEXT.decode(buf), ByteBufCodecs.VAR_LONG.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), buf.readBoolean(), Part.LIST.decode(buf));
        }
    }

    public record TruceLine(String pair, int minutes) {
        static final StreamCodec<ByteBuf, TruceLine> CODEC = StreamCodec.of(
                (buf, line) -> { TEXT.encode(buf, line.pair); ByteBufCodecs.VAR_INT.encode(buf, line.minutes); },
                buf -> new TruceLine(TEXT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf))
        );
        /**
         * At most 64 truce lines travel in one digest.
         */
        static final StreamCodec<ByteBuf, List<TruceLine>> LIST = CODEC.apply(ByteBufCodecs.list(64));
    }

    /**
     * One map cell: grid x and z, display text, owner, front flag, tier, block position (bx, bz)
     * and hx, hz, which `claim()` uses.
     */
    public record Cell(int x, int z, String label, String owner, boolean contested, String tier, int bx, int bz,
                       int hx, int hz) {
        static final StreamCodec<ByteBuf, Cell> CODEC = StreamCodec.of(
                (buf, cell) -> { ByteBufCodecs.VAR_INT.encode(buf, cell.x); ByteBufCodecs.VAR_INT.encode(buf, cell.z);
                    TEXT.encode(buf, cell.label); TEXT.encode(buf, cell.owner); buf.writeBoolean(cell.contested);
                    TEXT.encode(buf, cell.tier); ByteBufCodecs.VAR_INT.encode(buf, cell.bx); ByteBufCodecs.VAR_INT.encode(buf, cell.bz);
                    ByteBufCodecs.VAR_INT.encode(buf, cell.hx); ByteBufCodecs.VAR_INT.encode(buf, cell.hz); },
                buf -> new Cell(ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), TEXT.decode(buf),
                        TEXT.decode(buf), buf.readBoolean(), TEXT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf))
        );
        /**
         * Public, so other code can read or write a cell list directly. The cap is 1024 cells.
         */
        public static final StreamCodec<ByteBuf, List<Cell>> LIST = CODEC.apply(ByteBufCodecs.list(1024));

        /** A cell with no tier, so not a holding. */
        public Cell(int x, int z, String label, String owner, boolean contested) {
            this(x, z, label, owner, contested, "");
        }

        /** A cell whose block position is the middle of the cell. */
        public Cell(int x, int z, String label, String owner, boolean contested, String tier) {
            // `WarSurface.middleOf` turns each grid coordinate into its block coordinate.
            this(x, z, label, owner, contested, tier, WarSurface.middleOf(x), WarSurface.middleOf(z));
        }

        /** A cell at the given block position, with zero hx and hz. */
        public Cell(int x, int z, String label, String owner, boolean contested, String tier, int bx, int bz) {
            this(x, z, label, owner, contested, tier, bx, bz, 0, 0);
        }

        /** The cell's claimed chunks, from its block position and hx, hz. */
        public WarSurface.Rect claim() {
            // `WarSurface.claimChunks` derives the claimed chunk rectangle from the block position
            // and hx, hz.
            return WarSurface.claimChunks(bx, bz, hx, hz);
        }

        /** Whether the cell is a holding, that is, has a tier. */
        public boolean holding() {
            return !tier.isEmpty();
        }
    }

    /**
     * A pending offer in a war: who sent it, its kind, a site value and the minutes left.
     */
    public record OfferLine(String warId, String from, String kind, int siteValue, int minutesLeft) {
        static final StreamCodec<ByteBuf, OfferLine> CODEC = StreamCodec.of(
                (buf, o) -> { SHORT.encode(buf, o.warId); TEXT.encode(buf, o.from); SHORT.encode(buf, o.kind);
                    ByteBufCodecs.VAR_INT.encode(buf, o.siteValue); ByteBufCodecs.VAR_INT.encode(buf, o.minutesLeft); },
                buf -> new OfferLine(SHORT.decode(buf), TEXT.decode(buf), SHORT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf))
        );
        /**
         * At most 16 offers travel in one digest.
         */
        static final StreamCodec<ByteBuf, List<OfferLine>> LIST = CODEC.apply(ByteBufCodecs.list(16));
    }

    /**
     * `of` fills cap with the battle size and enlisted with the sect's current enlisted count.
     */
    public record TroopLine(String sect, int cap, int enlisted) {
        static final StreamCodec<ByteBuf, TroopLine> CODEC = StreamCodec.of(
                (buf, line) -> { TEXT.encode(buf, line.sect); ByteBufCodecs.VAR_INT.encode(buf, line.cap);
                    ByteBufCodecs.VAR_INT.encode(buf, line.enlisted); },
                buf -> new TroopLine(TEXT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf))
        );
        /**
         * At most 64 troop lines travel in one digest, which is two per active war in `of`.
         */
        static final StreamCodec<ByteBuf, List<TroopLine>> LIST = CODEC.apply(ByteBufCodecs.list(64));
    }
}
