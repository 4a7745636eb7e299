package com.syrobex.murimcraft.village.city.names;

import com.syrobex.murimcraft.village.city.CityLayout;
import com.syrobex.murimcraft.village.city.CityPlanner;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Sends each player the name tables of the cities near them, once per city, and the location banner
 * whenever the place and district under them change.
 */
public final class CityNamesNet {

    /** How far from a city's centre a player is sent its table. */
    public static final int REACH = 640;

    /** Ticks between checks for each player. */
    static final int EVERY = 10;

    /** A street's names and the world position of its middle. */
    public record StreetName(String en, String py, int x, int z, boolean alongX) {}

    /** Centred on the mean of its wards, so its label sits in the ward rather than wherever one of them is. */
    public record DistrictName(String en, int x, int z) {}

    /** The whole of one city's naming, by street id and district id alike. */
    public record Table(String city, String style,
                        List<StreetName> streets, List<DistrictName> districts) implements CustomPacketPayload {
        public static final Type<Table> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("murimcraft", "city_names"));
        /**
         * The decoder must read fields in exactly this order: city, style, street count and
         * streets, then district count and districts.
         */
        public static final StreamCodec<ByteBuf, Table> STREAM_CODEC = StreamCodec.of(
                (b, t) -> {
                    ByteBufCodecs.STRING_UTF8.encode(b, t.city);
                    ByteBufCodecs.STRING_UTF8.encode(b, t.style);
                    ByteBufCodecs.VAR_INT.encode(b, t.streets.size());
                    for (StreetName s : t.streets) {
                        ByteBufCodecs.STRING_UTF8.encode(b, s.en());
                        ByteBufCodecs.STRING_UTF8.encode(b, s.py());
                        // Positions are world blocks and may be negative; VAR_INT still
                        // round-trips them, at five bytes each.
                        ByteBufCodecs.VAR_INT.encode(b, s.x());
                        ByteBufCodecs.VAR_INT.encode(b, s.z());
                        b.writeBoolean(s.alongX());
                    }
                    ByteBufCodecs.VAR_INT.encode(b, t.districts.size());
                    for (DistrictName d : t.districts) {
                        ByteBufCodecs.STRING_UTF8.encode(b, d.en());
                        ByteBufCodecs.VAR_INT.encode(b, d.x());
                        ByteBufCodecs.VAR_INT.encode(b, d.z());
                    }
                },
                b -> {
                    String city = ByteBufCodecs.STRING_UTF8.decode(b);
                    String style = ByteBufCodecs.STRING_UTF8.decode(b);
                    // The count is capped at 4096 so a bad length can't size a huge list; the cap
                    // only limits the loop, so a larger table is read short and the rest of the
                    // buffer is left unread.
                    int n = Math.min(ByteBufCodecs.VAR_INT.decode(b), 4096);
                    List<StreetName> streets = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        streets.add(new StreetName(ByteBufCodecs.STRING_UTF8.decode(b),
                                ByteBufCodecs.STRING_UTF8.decode(b), ByteBufCodecs.VAR_INT.decode(b),
                                ByteBufCodecs.VAR_INT.decode(b), b.readBoolean()));
                    }
                    // Districts are capped at 1024 on the same terms as streets.
                    int m = Math.min(ByteBufCodecs.VAR_INT.decode(b), 1024);
                    List<DistrictName> districts = new ArrayList<>(m);
                    for (int i = 0; i < m; i++) {
                        districts.add(new DistrictName(ByteBufCodecs.STRING_UTF8.decode(b),
                                ByteBufCodecs.VAR_INT.decode(b), ByteBufCodecs.VAR_INT.decode(b)));
                    }
                    // The decoded lists are immutable, like those table() builds.
                    return new Table(city, style, List.copyOf(streets), List.copyOf(districts));
                });

        @SuppressWarnings("NullableProblems")
        @Override
        public Type<Table> type() {
            return TYPE;
        }
    }

    /** What the banner stands on right now; empty strings when the player is nowhere in a city. */
    public record Banner(String place, String district) implements CustomPacketPayload {
        public static final Type<Banner> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("murimcraft", "location_banner"));
        public static final StreamCodec<ByteBuf, Banner> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Banner::place, ByteBufCodecs.STRING_UTF8, Banner::district, Banner::new);

        @SuppressWarnings("NullableProblems")
        @Override
        public Type<Banner> type() {
            return TYPE;
        }
    }

    /**
     * Per player, the keys of every city table already sent, so each table goes out once per
     * session until forget() or logout.
     */
    private static final Map<UUID, Set<String>> SENT = new HashMap<>();
    /** Each player's last place and district, so the banner is sent on a change and not a tick. */
    private static final Map<UUID, String> WHERE = new HashMap<>();

    private CityNamesNet() {
    }

    public static void register(IEventBus modBus) {
        // Both payloads are server-to-client only, under protocol version "1"; changing either
        // codec means changing that version.
        modBus.addListener((RegisterPayloadHandlersEvent e) ->
                e.registrar("1").playToClient(Table.TYPE, Table.STREAM_CODEC).playToClient(Banner.TYPE, Banner.STREAM_CODEC));
        NeoForge.EVENT_BUS.addListener(CityNamesNet::tick);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            SENT.remove(e.getEntity().getUUID());
            WHERE.remove(e.getEntity().getUUID());
        });
        // Forget the last banner on a dimension change, so coming back to the same place shows it again.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) ->
                WHERE.remove(e.getEntity().getUUID()));
    }

    /**
     * Builds one city's table. Street i of the names pairs with street i of the layout, so the two
     * lists must stay in step.
     */
    public static Table table(CityPlaces.City city) {
        CityNames.Names n = city.names();
        CityLayout.Plan plan = city.plan();
        List<StreetName> streets = new ArrayList<>();
        for (int i = 0; i < n.streets().size(); i++) {
            CityPlanner.Street s = city.layout().streets().get(i);
            CityNamePack.Part p = n.streets().get(i);
            // Middle by integer halves: a street at x 10 with w 5 gives 10 + 2 = 12, then into
            // world blocks. alongX is true for a square street too.
            streets.add(new StreetName(p.en(), p.py(), plan.worldX(s.x() + s.w() / 2),
                    plan.worldZ(s.z() + s.d() / 2), s.w() >= s.d()));
        }
        List<DistrictName> districts = new ArrayList<>();
        for (int i = 0; i < n.districts().size(); i++) {
            CityPlanner.District d = city.layout().districts().get(i);
            // The cell-weighted mean of the district's ward centres.
            long sx = 0, sz = 0, cells = 0;
            // Ward ids out of range are skipped rather than thrown on.
            for (int w : d.wards()) {
                if (w < 0 || w >= city.layout().wards().size()) continue;
                CityPlanner.Ward ward = city.layout().wards().get(w);
                // Long products keep large wards from overflowing before the division.
                sx += (long) (ward.x() + ward.w() / 2) * ward.cells();
                sz += (long) (ward.z() + ward.d() / 2) * ward.cells();
                cells += ward.cells();
            }
            // A district with no valid wards gets no label, so district list indices need not
            // match district ids.
            if (cells == 0) continue;
            districts.add(new DistrictName(n.districts().get(i).en(),
                    plan.worldX((int) (sx / cells)), plan.worldZ((int) (sz / cells))));
        }
        return new Table(city.key(), city.style().key(), List.copyOf(streets), List.copyOf(districts));
    }

    public static Banner banner(CityPlaces.City city, int x, int z) {
        CityNames.Names n = city.names();
        // Off a street, the lot's own street names the place, so a house frontage reads as its
        // street.
        int street = city.streetAt(x, z);
        if (street < 0) {
            CityPlanner.Lot lot = city.lotAt(x, z);
            if (lot != null) street = lot.street();
        }
        // A missing district gives whatever n.district(-1) returns; the check below treats an
        // empty result as no district.
        String place = street >= 0 ? n.street(street) : "";
        String district = n.district(city.districtAt(x, z));
        // A street that *is* its district's name is said once, not twice.
        if (!district.isEmpty() && place.equals(district)) place = "";
        return new Banner(place, district);
    }

    static void tick(PlayerTickEvent.Post event) {
        // Adding the entity id spreads players across the ten ticks instead of checking them all
        // on one.
        if (!(event.getEntity() instanceof ServerPlayer sp) || (sp.tickCount + sp.getId()) % EVERY != 0) return;
        ServerLevel level = sp.level();
        List<CityPlaces.City> cities = CityPlaces.all(level);
        List<CityNamesNet.Table> great = CityPlaces.greatTables(level);
        if (cities.isEmpty() && great.isEmpty()) return;
        int x = sp.getBlockX();
        int z = sp.getBlockZ();
        CityPlaces.City here = null;
        for (CityPlaces.City c : cities) {
            double dx = c.centreX() - x;
            double dz = c.centreZ() - z;
            // Distance compared squared, in doubles, to avoid a square root and int overflow: 640
            // squared is 409600.
            if (dx * dx + dz * dz > (double) REACH * REACH) continue;
            if (SENT.computeIfAbsent(sp.getUUID(), k -> new HashSet<>()).add(c.key())) {
                PacketDistributor.sendToPlayer(sp, table(c));
            }
            // Where cities overlap, the last covering one in list order wins.
            if (c.covers(x, z)) here = c;
        }
        // The city the player is *in* names the banner; a great city only fills in where there is none.
        Banner b = here == null ? new Banner("", "") : banner(here, x, z);
        boolean inside = here != null;
        for (CityNamesNet.Table t : great) {
            if (!GreatCityNames.near(t, x, z)) continue;
            if (SENT.computeIfAbsent(sp.getUUID(), k -> new HashSet<>()).add(t.city())) {
                PacketDistributor.sendToPlayer(sp, t);
            }
            // Great city tables are still sent while inside a city; only the banner is left alone.
            if (inside) continue;
            Banner g = GreatCityNames.banner(level.getSeed(), t.city(), x, z);
            if (!g.district().isEmpty() || !g.place().isEmpty()) {
                b = g;
                inside = true;
            }
        }
        // The NUL separator keeps ("ab","c") and ("a","bc") from producing the same key.
        String key = b.place() + "\0" + b.district();
        String was = WHERE.put(sp.getUUID(), key);
        // The first check in open country records the empty banner without sending it; later moves
        // out of a city do send the empty one, which clears the banner.
        if (key.equals(was) || (was == null && !inside)) return;
        PacketDistributor.sendToPlayer(sp, b);
    }

    /** Clears what has been sent to whom and each player's last banner. */
    public static void forget() {
        // Must run whenever the client's tables may be gone, or those tables are never sent again.
        SENT.clear();
        WHERE.clear();
    }
}
