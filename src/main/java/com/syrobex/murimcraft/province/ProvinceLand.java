package com.syrobex.murimcraft.province;

import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.founding.FoundedSect;
import com.syrobex.murimcraft.founding.FoundedSects;
import com.syrobex.murimcraft.map.Waypoints;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.realm.HoldingCapturedEvent;
import com.syrobex.murimcraft.realm.HoldingTier;
import com.syrobex.murimcraft.world.geo.Geography;
import com.syrobex.murimcraft.world.geo.Province;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/**
 * Who stands in which land province, who holds it, and the messages sent when the answer changes.
 *
 * <p>{@link #check} sends the crossing banner only for overworld land provinces; the sea and anywhere off
 * the map never print one.</p>
 */
public final class ProvinceLand {

    private ProvinceLand() {}

    /** Ticks between re-reads of where a player stands. */
    static final int EVERY = 20;
    /** Game-time gap between two maps sent to one player, whatever has been asked. */
    static final int MAP_GAP = 40;

    /** Each player's crossing debounce. */
    private static final Map<UUID, ProvinceCrossing> CROSSING = new HashMap<>();
    /** When each player was last sent the map. */
    private static final Map<UUID, Long> MAP_SENT = new HashMap<>();

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar("1")
                .playToClient(ProvinceNet.Entered.TYPE, ProvinceNet.Entered.STREAM_CODEC)
                .playToClient(ProvinceNet.MapData.TYPE, ProvinceNet.MapData.STREAM_CODEC)
                .playToServer(ProvinceNet.MapRequest.TYPE, ProvinceNet.MapRequest.STREAM_CODEC, (p, ctx) -> {
                    // The request does not go straight to a send. sendMap limits how often a map
                    // is sent to one player.
                    if (ctx.player() instanceof ServerPlayer sp) sendMap(sp);
                })
                .playToServer(MapTeleport.Request.TYPE, MapTeleport.Request.STREAM_CODEC,
                        (p, ctx) -> { if (ctx.player() instanceof ServerPlayer sp) MapTeleport.handle(sp, p.x(), p.z()); })
                .playToServer(Waypoints.Edit.TYPE, Waypoints.Edit.STREAM_CODEC,
                        (p, ctx) -> { if (ctx.player() instanceof ServerPlayer sp) Waypoints.apply(sp, p); }));

        Waypoints.register(modBus);
        NeoForge.EVENT_BUS.addListener(ProvinceLand::tick);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // State is dropped on logout so both maps hold only players who are online.
            CROSSING.remove(e.getEntity().getUUID());
            MAP_SENT.remove(e.getEntity().getUUID());
        });
        // A captured holding may change who holds the province it stands in.
        NeoForge.EVENT_BUS.addListener((HoldingCapturedEvent e) -> captured(
                e.level().getServer(), e.holding().tier, e.holding().site(),
                e.holding().x, e.holding().z, e.loser(), e.taker()));
    }

    /** The land province at this column, or null over the sea and off the map. */
    public static @Nullable Province at(long seed, int x, int z) {
        if (!Geography.inMap(seed, x, z)) return null;
        Province p = Geography.province(seed, x, z);
        return p.land() ? p : null;
    }

    /** The translation key for a province. */
    public static String key(Province p) {
        return "murimcraft.province." + p.name().toLowerCase(Locale.ROOT);
    }

    static void tick(PlayerTickEvent.Post event) {
        // Adding the entity id spreads players over different ticks, so each one is checked once
        // every 20 ticks without all landing on the same tick.
        if (event.getEntity() instanceof ServerPlayer p && (p.tickCount + p.getId()) % EVERY == 0) {
            check(p, p.level().getGameTime());
        }
    }

    /** Re-reads where a player stands and sends the crossing banner if they have changed province. Returns the
     *  banner sent, or null if none was due. */
    public static ProvinceNet.@Nullable Entered check(ServerPlayer player, long gameTime) {
        return check(player, player.getBlockX(), player.getBlockZ(), gameTime);
    }

    /** {@link #check(ServerPlayer, long)} at an explicit column; only the overworld is checked. */
    public static ProvinceNet.@Nullable Entered check(ServerPlayer player, int x, int z, long gameTime) {
        ServerLevel level = player.level();
        // Returning before the debounce is touched means other dimensions neither declare a
        // crossing nor reset the shown province.
        if (level.dimension() != Level.OVERWORLD) return null;
        Province here = at(level.getSeed(), x, z);
        // The debounce is created lazily on a player's first check and removed again on logout.
        Province due = CROSSING.computeIfAbsent(player.getUUID(), u -> new ProvinceCrossing()).at(here, gameTime);
        if (due == null) return null;
        ProvinceNet.Entered banner = new ProvinceNet.Entered(due.name().toLowerCase(Locale.ROOT), owners(level.getServer(), due));
        Broadcast.send(player, banner);
        return banner;
    }

    /** Who holds {@code p}, each with the sect's name resolved, or an empty name where none is found. */
    static List<ProvinceNet.Owner> owners(MinecraftServer server, Province p) {
        var sects = FoundedSects.get(server);
        List<ProvinceNet.Owner> out = new ArrayList<>();
        for (String id : ProvinceOwners.get(server).owners(p)) {
            Identifier rl = Identifier.tryParse(id);
            // An id that does not parse, or names no founded sect, is still listed, just with an
            // empty name.
            String name = rl == null ? "" : sects.get(rl).map(s -> s.name()).orElse("");
            out.add(new ProvinceNet.Owner(id, name));
        }
        return List.copyOf(out);
    }

    /**
     * Updates the holders of the province a captured holding stands in. Only a sect seat site or a palace
     * counts. Returns whether the province's owner list changed.
     */
    public static boolean captured(MinecraftServer server, HoldingTier tier,
                                   String site, int x, int z, Identifier loser, Identifier taker) {
        String seatSect = seatSect(site);
        // Any site other than a seat counts only when the holding is a palace. A seat counts at
        // any tier.
        if (seatSect.isEmpty() && tier != HoldingTier.PALACE) return false;
        Province p = at(server.overworld().getSeed(), x, z);
        // A holding at sea or off the map belongs to no province, so there is nothing to change.
        if (p == null) return false;
        ProvinceOwners book = ProvinceOwners.get(server);
        List<String> members = new ArrayList<>();
        for (Identifier m : MurimAlliance.MEMBERS) members.add(m.toString());
        List<String> next = ProvinceOwners.afterCapture(book.owners(p), seatSect, loser.toString(), taker.toString(),
                MurimAlliance.ID.toString(), members);
        return book.set(p, next);
    }

    /**
     * The sect a {@code seat_} site names, as {@code namespace:sect} (namespace {@code murimcraft} when the
     * site has none), or empty for any other site.
     */
    static String seatSect(String site) {
        if (site == null) return "";
        int colon = site.indexOf(':');
        // With no colon, indexOf gives -1 and the whole site becomes the path.
        String path = site.substring(colon + 1);
        // "seat_" alone names no sect. "seat_wudang" gives murimcraft:wudang, and "x:seat_y" gives
        // x:y.
        if (!path.startsWith("seat_") || path.length() <= 5) return "";
        return (colon < 0 ? "murimcraft" : site.substring(0, colon)) + ":" + path.substring(5);
    }

    /**
     * Re-reads province holders against the overworld seats and cities the founded sects have now: a
     * player-founded sect is dropped from a province it no longer claims, and a province left with no owner
     * goes to its first claimant. Other owners are left as they are. Returns whether any owner list changed.
     */
    public static boolean sectsChanged(MinecraftServer server) {
        long seed = server.overworld().getSeed();
        String overworld = Level.OVERWORLD.identifier().toString();
        // TreeMap keys and sorted sects make the claim order deterministic, which matters because
        // getFirst() picks the new owner below.
        Map<Province, List<String>> claims = new TreeMap<>();
        Map<Identifier, FoundedSect> sects =
                new TreeMap<>(FoundedSects.get(server).sects());
        // Seats claim in the first pass and cities in the second, so a province's first claimant is a seat
        // wherever one stands.
        for (int pass = 0; pass < 2; pass++) {
            for (var sect : sects.values()) {
                for (var place : sect.seat().places()) {
                    boolean seat = "seat".equals(place.kind());
                    // Pass 0 takes only seats and pass 1 only cities. Any other kind of place is
                    // skipped in both passes.
                    if ((pass == 0) != seat || !seat && !"city".equals(place.kind())) continue;
                    if (!overworld.equals(place.dimension())) continue;
                    Province p = at(seed, place.x(), place.z());
                    if (p == null) continue;
                    List<String> list = claims.computeIfAbsent(p, k -> new ArrayList<>());
                    // A sect with several places in one province is listed only once.
                    if (!list.contains(sect.id().toString())) list.add(sect.id().toString());
                }
            }
        }
        ProvinceOwners book = ProvinceOwners.get(server);
        boolean changed = false;
        for (Province p : Province.values()) {
            if (!p.land()) continue;
            List<String> held = claims.getOrDefault(p, List.of());
            List<String> next = new ArrayList<>();
            for (String o : book.owners(p)) {
                Identifier rl = Identifier.tryParse(o);
                // An owner counts as player-founded if it is a known founded sect or has the
                // murimcraft:sect_ prefix. Only those owners can be dropped.
                boolean playerSect = (rl != null && sects.containsKey(rl)) || o.startsWith("murimcraft:sect_");
                if (!playerSect || held.contains(o)) next.add(o);
            }
            // An empty list is filled only when some claimant exists. Otherwise the province stays
            // without an owner.
            if (next.isEmpty() && !held.isEmpty()) next.add(held.getFirst());
            changed |= book.set(p, next);
        }
        return changed;
    }

    /** Sends {@code player} the map, or returns false when one was sent to them within {@link #MAP_GAP} ticks. */
    public static boolean sendMap(ServerPlayer player) {
        long now = player.level().getGameTime();
        Long last = MAP_SENT.get(player.getUUID());
        // A send stamped later than now (the clock went back) does not hold the next one back.
        if (last != null && now - last >= 0 && now - last < MAP_GAP) return false;
        MAP_SENT.put(player.getUUID(), now);
        Broadcast.send(player, map(player.level().getServer()));
        return true;
    }

    /** The map as the server sees it now: grid painted, holders resolved, settlements listed. */
    public static ProvinceNet.MapData map(MinecraftServer server) {
        long seed = server.overworld().getSeed();
        byte[] grid = ProvinceGrid.drawn(seed);
        int side = ProvinceGrid.SIDE;
        Province[] all = Province.values();
        // One pass over the sheet for every province's label centre: the mean of its cells.
        double[] si = new double[all.length], sj = new double[all.length];
        int[] n = new int[all.length];
        for (int j = 0; j < side; j++) for (int i = 0; i < side; i++) {
            int v = grid[i + j * side];
            // Bytes outside the enum range, such as OUTSIDE, are kept out of the sums.
            if (v >= 0 && v < all.length) { si[v] += i; sj[v] += j; n[v]++; }
        }
        List<ProvinceNet.Holder> holders = new ArrayList<>();
        for (Province p : all) {
            // Skipping provinces with no cells avoids dividing by zero, and those provinces get no
            // label on the map.
            if (!p.land() || n[p.ordinal()] == 0) continue;
            holders.add(new ProvinceNet.Holder(p.name().toLowerCase(Locale.ROOT), owners(server, p),
                    (float) (si[p.ordinal()] / n[p.ordinal()]), (float) (sj[p.ordinal()] / n[p.ordinal()])));
        }
        return new ProvinceNet.MapData(ProvinceGrid.RADIUS, ProvinceGrid.encode(grid), List.copyOf(holders),
                ProvincePlaces.of(server), ProvinceGrid.OUTER_RADIUS, ProvinceGrid.encode(ProvinceGrid.outer(seed)));
    }

    /** The settlements {@link ProvincePlaces} lists for {@code seed}. */
    public static List<ProvinceNet.Site> sites(long seed) {
        return ProvincePlaces.of(seed);
    }

    /** Drops every player's crossing and map-send state. */
    public static void forget() {
        CROSSING.clear();
        MAP_SENT.clear();
    }
}
