package com.syrobex.murimcraft.realm;

import com.syrobex.murimcraft.war.WarSurface;
import com.syrobex.murimcraft.war.WarTableView;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The realm tier's server endpoint: a viewer asks for a rect, and the answer
 * carries the rect's cells, the visible tokens, build queues, spy intel,
 * the realm bar, alerts and overview in one packet.
 */
public final class RealmViewService {

    /** Widest answer, in cells, along either axis. */
    public static final int MAX_SPAN_CELLS = 128;
    /** Extra ring of cells around the requested rect. */
    public static final int MARGIN_CELLS = 2;
    /** Most tokens sent in one answer. */
    public static final int MAX_TOKENS = 256;
    /** At most one answer per player per 200ms. */
    static final long MIN_INTERVAL_MS = 200;

    /**
     * This holds the last answer time per player. It is keyed by UUID and cleared on logout so it
     * does not grow with past players.
     */
    private static final java.util.Map<java.util.UUID, Long> LAST =
            new java.util.concurrent.ConcurrentHashMap<>();

    private RealmViewService() {}

    public static void register(IEventBus modBus) {
        // The registrar version "2" must match between client and server for these payloads to be
        // accepted.
        modBus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar("2")
                .playToClient(RealmViewSync.TYPE, RealmViewSync.STREAM_CODEC)
                .playToClient(RealmAbsenceSync.TYPE, RealmAbsenceSync.STREAM_CODEC)
                .playToServer(RealmView.TYPE, RealmView.STREAM_CODEC, (RealmView view, IPayloadContext ctx) -> {
                    if (ctx.player() instanceof ServerPlayer p) handle(p, view);
                }));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent ev) ->
                LAST.remove(ev.getEntity().getUUID()));
    }

    static void handle(ServerPlayer player, RealmView view) {
        long now = Util.getMillis();
        Long last = LAST.get(player.getUUID());
        // A request inside the interval is dropped, not queued, so the client has to ask again.
        // The time is stored before the answer is built, so a refused answer still uses up the
        // slot.
        if (last != null && now - last < MIN_INTERVAL_MS) return;
        LAST.put(player.getUUID(), now);
        RealmViewSync sync = answer(player, view);
        if (sync == null) return;
        com.syrobex.murimcraft.net.Broadcast.send(player, sync);
        // Table presence is recorded only when an answer was actually sent.
        RealmAbsence.atTable(player);
    }

    /** The view for a player standing at the table who may use it; otherwise null. */
    public static RealmViewSync answer(ServerPlayer player, RealmView view) {
        if (!com.syrobex.murimcraft.war.WarTableSession.at(player)
                || !com.syrobex.murimcraft.war.WarTableAccess.mayUse(player)) return null;
        return build(player, view);
    }

    /** Builds the full answer for the view's rect, without any access check. */
    public static RealmViewSync build(ServerPlayer player, RealmView view) {
        int[] r = cells(view);
        var server = player.level().getServer();
        // Each cell spans 4 chunks, which is 64 blocks. The Area's max is inclusive, hence the -1;
        // for example, cells [0,2) give blocks 0..127.
        int chunks = 4;
        var region = new com.syrobex.murimcraft.war.WarSurface.Rect(
                r[0] * chunks, r[1] * chunks, r[2] * chunks, r[3] * chunks);
        // Discover the realm's sites over the whole returned region before reading it.
        Realm.discover(server, new com.syrobex.murimcraft.strategy.StrategySites.Area(
                r[0] * chunks * 16, r[1] * chunks * 16,
                r[2] * chunks * 16 - 1, r[3] * chunks * 16 - 1));
        List<WarTableView.Cell> cells = new java.util.ArrayList<>();
        for (var c : com.syrobex.murimcraft.war.WarTheatre.viewCells(server, region)) {
            // viewCells may return cells outside the rect, and this keeps only those in the
            // half-open cell range.
            if (c.x() < r[0] || c.z() < r[1] || c.x() >= r[2] || c.z() >= r[3]) continue;
            cells.add(WarTableView.cell(c));
        }
        String own = RealmGovernance.realmOf(player).orElse("");
        long today = RealmLedger.get(server).lastDay();
        var spies = RealmSpies.get(server);
        // Tokens at a place the player's realm has spies on today are revealed.
        List<com.syrobex.murimcraft.war.WarToken> tokens = com.syrobex.murimcraft.war.WarCampaign.visibleIn(
                server, player, r[0], r[1], r[2], r[3], MAX_TOKENS,
                (x, z) -> !own.isEmpty() && spies.reveals(own, x, z, today));
        RealmBar bar = RealmBar.of(server, player,
                com.syrobex.murimcraft.war.WarSurface.blockOf(r[0]),
                com.syrobex.murimcraft.war.WarSurface.blockOf(r[1]),
                com.syrobex.murimcraft.war.WarSurface.blockOf(r[2]),
                com.syrobex.murimcraft.war.WarSurface.blockOf(r[3]));
        return new RealmViewSync(r[0], r[1], r[2], r[3], List.copyOf(cells), tokens,
                builds(server, player, r), intel(server, own, r), bar, RealmAlerts.of(server, player, bar),
                RealmOverview.of(server, bar.present() ? bar.faction() : "", player.getUUID()));
    }

    /** The realm's spy intel inside the rect, at most 32 lines. */
    public static List<RealmViewSync.IntelLine> intel(MinecraftServer server, String own, int[] r) {
        if (own.isEmpty()) return List.of();
        List<RealmViewSync.IntelLine> out = new java.util.ArrayList<>();
        for (var i : RealmSpies.get(server).intel(own, RealmLedger.get(server).lastDay())) {
            if (out.size() >= 32) break;                 // the view's one packet stays small
            if (i.cellX() >= r[0] && i.cellZ() >= r[1] && i.cellX() < r[2] && i.cellZ() < r[3]) {
                out.add(new RealmViewSync.IntelLine(
                        i.x(), i.z(), i.name(), i.mission(), i.day(), i.lines()));
            }
        }
        return List.copyOf(out);
    }

    /** The build queues of the player's own realm's holdings inside the rect,
     *  at most 128 lines. */
    public static List<RealmViewSync.BuildLine> builds(MinecraftServer server, ServerPlayer player, int[] r) {
        String own = RealmGovernance.realmOf(player).orElse(null);
        if (own == null) return List.of();
        List<RealmViewSync.BuildLine> out = new java.util.ArrayList<>();
        for (Holding h : RealmLedger.get(server).holdings()) {
            if (!h.faction().equals(own) || h.queue.isEmpty()) continue;
            int cx = com.syrobex.murimcraft.war.WarSurface.cellOf(h.x);
            int cz = com.syrobex.murimcraft.war.WarSurface.cellOf(h.z);
            if (cx < r[0] || cz < r[1] || cx >= r[2] || cz >= r[3]) continue;
            // The 128-line cap is checked inside the loop, so one long queue can use up the budget
            // for the holdings after it. The index i keeps each order's queue position.
            for (int i = 0; i < h.queue.size() && out.size() < 128; i++) {
                Holding.Order o = h.queue.get(i);
                out.add(new RealmViewSync.BuildLine(
                        h.name, h.x, h.z, o.building(), o.level(), o.done(), o.days(), i));
            }
        }
        return List.copyOf(out);
    }

    /**
     * The view rect in cells, capped to {@link #MAX_SPAN_CELLS} around its centre
     * and grown by the margin ring: {@code [minCX, minCZ, maxCX, maxCZ)}.
     */
    public static int[] cells(RealmView view) {
        int minX = WarSurface.cellOf(Math.min(view.minX(), view.maxX()));
        int minZ = WarSurface.cellOf(Math.min(view.minZ(), view.maxZ()));
        // The max bound is exclusive in blocks, hence the -1 before taking the cell and the +1
        // after. For example, with 64-block cells, maxX 128 lands on cell 1 and gives 2.
        int maxX = WarSurface.cellOf(Math.max(view.minX(), view.maxX()) - 1) + 1;
        int maxZ = WarSurface.cellOf(Math.max(view.minZ(), view.maxZ()) - 1) + 1;
        if (maxX - minX > MAX_SPAN_CELLS) {
            // The sum is widened to long so extreme coordinates do not overflow.
            int mid = (int) (((long) minX + maxX) / 2);
            minX = mid - MAX_SPAN_CELLS / 2;
            // A span of 200 cells centred on mid 0 becomes [-64, 64). The margin then makes the
            // result 132 cells wide, so the final span can exceed MAX_SPAN_CELLS.
            maxX = minX + MAX_SPAN_CELLS;
        }
        if (maxZ - minZ > MAX_SPAN_CELLS) {
            int mid = (int) (((long) minZ + maxZ) / 2);
            minZ = mid - MAX_SPAN_CELLS / 2;
            maxZ = minZ + MAX_SPAN_CELLS;
        }
        return new int[]{minX - MARGIN_CELLS, minZ - MARGIN_CELLS,
                maxX + MARGIN_CELLS, maxZ + MARGIN_CELLS};
    }
}
