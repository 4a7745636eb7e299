package com.syrobex.murimcraft.tang;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.library.LibraryGuardian;
import com.syrobex.murimcraft.npc.EssentialCatalog;
import com.syrobex.murimcraft.npc.NpcSeats;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.city.TangCity;
import com.syrobex.murimcraft.village.city.TangGround;
import com.syrobex.murimcraft.village.city.TangTerrain;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Seats the Tang city's named people — the roster below plus the family head — at
 * their posts in the city's halls, once a player is close enough for them to be seen.
 */
public final class TangSeats {
    private TangSeats() {}

    public static final String PREFIX = "tang_seat/";
    public static final int SEAT_NEAR = 64;

    // One seated person: catalogue data, city role, and where in which hall they stand.
    public record Person(String key, EssentialCatalog.Kind kind, String profession,
                         int realm, String cityRole, TangCity.HallKind hall,
                         int depthFromBack, int across) {}

    /**
     * {@code depthFromBack} counts in from the back of the hall, or in from the door
     * when negative; {@code across} is the sideways offset. The family head is seated
     * separately, under {@link #headId}.
     */
    public static final List<Person> PEOPLE = List.of(
        // The elders' council: an elder on either side, the plotter between them.
        new Person("elder_east", EssentialCatalog.Kind.VILLAGER, "martial_artist", 7,
                "tang_elder", TangCity.HallKind.COUNCIL, 4, 3),
        new Person("elder_west", EssentialCatalog.Kind.VILLAGER, "martial_artist", 7,
                "tang_elder", TangCity.HallKind.COUNCIL, 4, -3),
        new Person("elder_plotter", EssentialCatalog.Kind.WARRIOR, "soldier", 7,
                "tang_plotter", TangCity.HallKind.COUNCIL, 4, 0),
        new Person("heir", EssentialCatalog.Kind.WARRIOR, "soldier", 6,
                "tang_heir", TangCity.HallKind.OUTER_HALL, 6, 0),
        new Person("smith", EssentialCatalog.Kind.VILLAGER, "blacksmith", 5, "tang_smith",
                TangCity.HallKind.SMITHY, 9, 0),
        new Person("daughter", EssentialCatalog.Kind.VILLAGER, "physician", 5,
                "tang_daughter", TangCity.HallKind.SIDE_HALL, 4, 0),
        new Person("father", EssentialCatalog.Kind.VILLAGER, "merchant", 4, "tang_father",
                TangCity.HallKind.RESIDENCE, 6, 0),
        new Person("librarian", EssentialCatalog.Kind.VILLAGER, "martial_artist", 8,
                "tang_librarian", TangCity.HallKind.LIBRARY, -3, 0),
        new Person("devices", EssentialCatalog.Kind.VILLAGER, "merchant", 4,
                "tang_devices", TangCity.HallKind.SHOP, -6, 0),
        new Person("gate_guard", EssentialCatalog.Kind.WARRIOR, "soldier", 5,
                "tang_gate_guard", TangCity.HallKind.GATE_TOWER, 0, 4));

    /**
     * One flag per roster entry plus a last slot for the family head, index PEOPLE.size().
     */
    private static boolean[] seated = new boolean[PEOPLE.size() + 1];

    static void register() {
        EssentialCatalog.family(PREFIX, TangSeats::definition);
        // The flags live only in memory, so a server start re-checks every seat; seat finds anyone
        // already alive.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> seated = new boolean[PEOPLE.size() + 1]);
        NeoForge.EVENT_BUS.addListener(TangSeats::onTick);
    }

    public static String headId(BlockPos home) {
        return EssentialCatalog.sited("sect_master/tang", home);
    }

    private static @Nullable EssentialCatalog definition(String id) {
        Person p = person(id);
        if (p == null) return null;
        // The catalogue's second realm value is at least 7: a realm 4 merchant gets 7, the realm 8
        // librarian 8.
        return new EssentialCatalog(PREFIX + p.key(), p.kind(), "tang", false, "",
                p.profession(), p.realm(), Math.max(p.realm(), 7), false,
                "npc.murimcraft.tang_seat." + p.key());
    }

    static @Nullable Person person(String id) {
        String base = EssentialCatalog.base(id);
        // Ids outside this family, such as the family head's, give null.
        if (!base.startsWith(PREFIX)) return null;
        String key = base.substring(PREFIX.length());
        for (Person p : PEOPLE) if (p.key().equals(key)) return p;
        return null;
    }

    /** The role a People entry seats as — {@code ""} for anyone outside the roster. */
    public static String role(String id) {
        Person p = person(id);
        return p == null ? "" : p.cityRole();
    }

    /** The block where {@code p} stands. */
    public static BlockPos place(ServerLevel level, Person p) {
        TangCity.Plan plan = TangCity.of(level.getSeed());
        TangTerrain.Levels lv = TangTerrain.levels(level);
        TangCity.Hall h = plan.hall(p.hall());
        // Depth is taken along the axis the door faces: doors 1 and 3 use the x span, 0 and 2 the
        // z span.
        int depth = h.door() != 0 && h.door() != 2 ? h.x1() - h.x0() : h.z1() - h.z0();
        // E.g. a hall 20 deep with depthFromBack 4 gives 16 in from the door; depthFromBack -3
        // gives 3.
        int in = p.depthFromBack() >= 0 ? depth - p.depthFromBack() : -p.depthFromBack();
        BlockPos at = TangGround.post(plan, lv, p.hall(), in);
        // across is mirrored by door side, so a positive value always lies on the same hand of
        // someone facing in.
        int dx = h.door() == 0 ? p.across() : h.door() == 2 ? -p.across() : 0;
        int dz = h.door() == 1 ? p.across() : h.door() == 3 ? -p.across() : 0;
        // The heir stands at a fixed spot in the yard rather than inside the Outer Hall.
        if (p.hall() == TangCity.HallKind.OUTER_HALL && "tang_heir".equals(p.cityRole()))
            return new BlockPos(plan.centreX() - 172, lv.tier(0) + 1, plan.centreZ() + 192);
        // The gate guard stands in front of the gate tower, offset sideways by across.
        if (p.hall() == TangCity.HallKind.GATE_TOWER)
            return new BlockPos(h.midX() + p.across(), lv.tier(h.tier()) + 1, h.z0() - 2);
        // at and dx, dz are unused on the two early returns above.
        return at.offset(dx, 0, dz);
    }

    /** Where the family head stands. */
    public static BlockPos headPlace(ServerLevel level) {
        TangCity.Plan plan = TangCity.of(level.getSeed());
        TangCity.Hall h = plan.hall(TangCity.HallKind.INNER_HALL);
        // The head stands six blocks short of the inner hall's full z depth.
        return TangGround.post(plan, TangTerrain.levels(level), TangCity.HallKind.INNER_HALL,
                h.z1() - h.z0() - 6);
    }

    private static void onTick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        // Runs on ticks 61, 161, 261..., once every 100 ticks.
        if (server.getTickCount() % 100 != 61) return;
        ServerLevel level = server.overworld();
        if (level.players().isEmpty()) return;
        TangCity.Plan plan = TangCity.of(level.getSeed());
        var near = false;
        for (var pl : level.players())
            if (Math.abs(pl.getBlockX() - plan.centreX()) < plan.half()
                    && Math.abs(pl.getBlockZ() - plan.centreZ()) < plan.half()) near = true;
        if (!near) return;
        for (int i = 0; i <= PEOPLE.size(); i++) {
            if (seated[i]) continue;
            BlockPos at = i == PEOPLE.size() ? headPlace(level) : place(level, PEOPLE.get(i));
            boolean player = false;
            for (var pl : level.players()) if (pl.blockPosition().closerThan(at, SEAT_NEAR))
                player = true;
            // Skipped until a player is within SEAT_NEAR blocks and the chunk ticks entities, so
            // no one is summoned in unloaded ground.
            if (!player || !level.isPositionEntityTicking(at)) continue;
            Mob mob = seat(level, i);
            // A null mob leaves the flag unset, so the seat is tried again next pass.
            if (mob != null) seated[i] = true;
        }
    }

    /** Seats person {@code i} ({@code PEOPLE.size()} for the family head); null while the seat is pending. */
    public static @Nullable Mob seat(ServerLevel level, int i) {
        if (i == PEOPLE.size()) {
            BlockPos at = headPlace(level);
            String id = headId(at);
            NpcSeats data = NpcSeats.existing(level);
            Mob live = NpcSeats.living(level, id);
            // A head already alive is reused, so a restart never doubles him.
            if (live != null) return live;
            // Waits while an earlier summon is still pending rather than making a second.
            if (data != null && data.seat(id) != null && NpcSeats.pending(level, id)) return null;
            Mob mob = NpcSeats.summonSeat(level, id, at).mob();
            if (mob != null) Murimcraft.LOGGER.info("MURIM_TANG the family head takes his seat at {}",
                    at.toShortString());
            return mob;
        }
        Person p = PEOPLE.get(i);
        String id = PREFIX + p.key();
        Mob live = NpcSeats.living(level, id);
        // Summon the person unless one is already alive or on the way.
        if (live == null && !NpcSeats.pending(level, id)) {
            live = NpcSeats.summonSeat(level, id, place(level, p)).mob();
            if (live != null) Murimcraft.LOGGER.info("MURIM_TANG {} takes the seat at {}",
                    p.key(), place(level, p).toShortString());
        }
        if (live instanceof SectVillager v) {
            // Reasserted on every call, so a changed city role is put back to the roster's.
            if (!p.cityRole().equals(v.cityRole())) v.setCityRole(p.cityRole());
            // The librarian is kept as library guardian, reappointed if that lapses.
            if ("librarian".equals(p.key()) && !LibraryGuardian.is(v)) LibraryGuardian.appoint(v);
        }
        return live;
    }
}
