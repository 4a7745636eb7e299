package com.syrobex.murimcraft.realm;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.MinecraftServer;

/**
 * The realm's map as a player may see it: the seat, dots for the realm's armies and
 * holdings and for other factions' confirmed holdings, the standing order queues, and
 * the player's groups.
 */
public record RealmOverview(String seatName, int seatX, int seatZ, boolean hasSeat,
                            List<Dot> dots, List<Queued> queues, List<List<String>> groups) {

    public static final int MAX_DOTS = 256;
    public static final int MAX_QUEUES = 32;

    // dot kinds (the byte on the wire)
    public static final byte OWN = 0, SEAT = 1, FOREIGN = 2, ARMY = 3;

    public static final RealmOverview NONE =
            new RealmOverview("", 0, 0, false, List.of(), List.of());

    /**
     * @param ref army id, or the holding's own name; empty for foreign holdings
     */
    public record Dot(int x, int z, byte kind, String faction, String ref) {
        static final StreamCodec<ByteBuf, Dot> CODEC = StreamCodec.of((buf, d) -> {
            ByteBufCodecs.VAR_INT.encode(buf, d.x);
            ByteBufCodecs.VAR_INT.encode(buf, d.z);
            buf.writeByte(d.kind);
            ByteBufCodecs.stringUtf8(64).encode(buf, d.faction);
            ByteBufCodecs.stringUtf8(64).encode(buf, d.ref);
        }, buf -> new Dot(ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                buf.readByte(), ByteBufCodecs.stringUtf8(64).decode(buf),
                ByteBufCodecs.stringUtf8(64).decode(buf)));

        public Dot {
            // The ref is cut to 60 characters, which stays under the 64 the codec allows.
            if (ref.length() > 60) ref = ref.substring(0, 60);
        }
    }

    /**
     * One unit's orders, in execution order: {@code [x0,z0,x1,z1,…]} parallel to the
     * {@code kinds} letters (the first letter of each step's kind).
     */
    public record Queued(String unit, String kinds, List<Integer> points) {
        static final StreamCodec<ByteBuf, Queued> CODEC = StreamCodec.of((buf, q) -> {
            ByteBufCodecs.stringUtf8(64).encode(buf, q.unit);
            // The kinds string is capped at 5 on the wire and points at 10, which is five x,z
            // pairs; a longer queue will fail to encode.
            ByteBufCodecs.stringUtf8(5).encode(buf, q.kinds);
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(10)).encode(buf, q.points);
        }, buf -> new Queued(ByteBufCodecs.stringUtf8(64).decode(buf),
                ByteBufCodecs.stringUtf8(5).decode(buf),
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(10)).decode(buf)));

        public Queued {
            // Copying also rejects null elements in the points list.
            points = List.copyOf(points);
        }
    }

    /**
     * The snapshot, read off the ledger as it stands: the realm's armies, its own
     * holdings, every other confirmed holding, then the queues of the realm's armies and
     * of the units carrying the faction suffix, and the player's groups.
     */
    public static RealmOverview of(MinecraftServer server, String viewerFaction, java.util.UUID player) {
        // groups go out even to the realmless
        List<List<String>> groups = player == null ? List.of()
                : com.syrobex.murimcraft.war.TableRtsData.get(server).groups(player);
        if (viewerFaction == null || viewerFaction.isEmpty()) {
            return new RealmOverview("", 0, 0, false, List.of(), List.of(), groups);
        }
        RealmLedger ledger = RealmLedger.get(server);
        List<Holding> holdings = ledger.holdings();
        Holding seat = RealmReach.seat(holdings, viewerFaction);
        List<Dot> dots = new java.util.ArrayList<>();
        for (RealmArmy a : ledger.armies()) {
            // Armies are added first so that, once 256 dots are reached, it is foreign holdings
            // that are dropped, then own holdings, never armies.
            if (a.faction.equals(viewerFaction) && dots.size() < MAX_DOTS) {
                dots.add(new Dot(a.x(), a.z(), ARMY, viewerFaction, a.id));
            }
        }
        // the realm's own holdings
        for (Holding h : holdings) {
            if (h.faction.equals(viewerFaction) && dots.size() < MAX_DOTS) {
                dots.add(new Dot(h.x, h.z, h == seat ? SEAT : OWN, viewerFaction, h.name));
            }
        }
        for (Holding h : holdings) {
            // Foreign holdings show only once confirmed; unconfirmed ones stay hidden from other
            // factions.
            if (!h.faction.equals(viewerFaction) && h.confirmed && dots.size() < MAX_DOTS) {
                // position and faction only, no name
                dots.add(new Dot(h.x, h.z, FOREIGN, h.faction, ""));
            }
        }
        // every standing queue: the realm's armies first, then other units carrying the faction suffix
        List<Queued> queues = new java.util.ArrayList<>();
        com.syrobex.murimcraft.war.TableQueue queue = com.syrobex.murimcraft.war.TableRts.queue(server);
        for (RealmArmy a : ledger.armies()) {
            if (a.faction.equals(viewerFaction) && queues.size() < MAX_QUEUES) {
                List<com.syrobex.murimcraft.war.TableQueue.Step> steps
                        = queue.steps(com.syrobex.murimcraft.war.TableRts.realmKey(a.id));
                // Realm armies are queued under their realm key, and empty queues are left out.
                if (!steps.isEmpty()) queues.add(queued(com.syrobex.murimcraft.war.TableRts.realmKey(a.id), steps));
            }
        }
        for (String u : queue.units()) {
            // Units with the r: prefix are skipped here because realm armies were taken in the
            // loop above; other units count only if they end with @ and the viewer's faction.
            if (queues.size() < MAX_QUEUES && !u.startsWith("r:")
                    && u.endsWith("@" + viewerFaction)) {
                queues.add(queued(u, queue.steps(u)));
            }
        }
        // Without a seat the name and position are blanked and hasSeat is false, but dots and
        // queues are still sent.
        if (seat == null) return new RealmOverview("", 0, 0, false, dots, queues, groups);
        return new RealmOverview(seat.name, seat.x, seat.z, true, dots, queues, groups);
    }

    /** A queue for the wire: kinds as a letter string, points as a flat pair list. */
    private static Queued queued(String unit,
                                 List<com.syrobex.murimcraft.war.TableQueue.Step> steps) {
        StringBuilder kinds = new StringBuilder();
        List<Integer> points = new java.util.ArrayList<>();
        for (var s : steps) {
            // Only the first letter of each step kind is kept, so kinds sharing a first letter
            // look the same on the client.
            kinds.append(s.kind().charAt(0));
            points.add(s.x());
            points.add(s.z());
        }
        return new Queued(unit, kinds.toString(), points);
    }

    /**
     * Groups are capped at 9 groups of 12 names of at most 96 characters each.
     */
    private static final StreamCodec<ByteBuf, List<List<String>>> GROUPS =
            ByteBufCodecs.stringUtf8(96).apply(ByteBufCodecs.list(12))
                    .apply(ByteBufCodecs.list(9));

    public static final StreamCodec<ByteBuf, RealmOverview> CODEC = StreamCodec.of((buf, o) -> {
        ByteBufCodecs.stringUtf8(64).encode(buf, o.seatName);
        ByteBufCodecs.VAR_INT.encode(buf, o.seatX);
        ByteBufCodecs.VAR_INT.encode(buf, o.seatZ);
        buf.writeBoolean(o.hasSeat);
        Dot.CODEC.apply(ByteBufCodecs.list(MAX_DOTS)).encode(buf, o.dots);
        Queued.CODEC.apply(ByteBufCodecs.list(MAX_QUEUES)).encode(buf, o.queues);
        GROUPS.encode(buf, o.groups);
    }, buf -> new RealmOverview(ByteBufCodecs.stringUtf8(64).decode(buf),
            ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf), buf.readBoolean(),
            Dot.CODEC.apply(ByteBufCodecs.list(MAX_DOTS)).decode(buf),
            Queued.CODEC.apply(ByteBufCodecs.list(MAX_QUEUES)).decode(buf),
            GROUPS.decode(buf)));

    /**
     * The constructor trims to the same limits the codec enforces, so an overview built on the
     * server always encodes; seatName at 60 keeps it under the 64 allowed.
     */
    public RealmOverview {
        if (seatName.length() > 60) seatName = seatName.substring(0, 60);
        dots = List.copyOf(dots.size() > MAX_DOTS ? dots.subList(0, MAX_DOTS) : dots);
        queues = List.copyOf(queues.size() > MAX_QUEUES ? queues.subList(0, MAX_QUEUES) : queues);
        // Groups are cut to 9 to match the outer list limit, but each group's length is not
        // trimmed here.
        groups = groups.stream().limit(9L).map(List::copyOf).toList();
    }

    /** Without groups. */
    public RealmOverview(String seatName, int seatX, int seatZ, boolean hasSeat,
                         List<Dot> dots, List<Queued> queues) {
        this(seatName, seatX, seatZ, hasSeat, dots, queues, List.of());
    }
}
