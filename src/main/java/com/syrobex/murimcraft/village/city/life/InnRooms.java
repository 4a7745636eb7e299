package com.syrobex.murimcraft.village.city.life;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.village.city.CityPlanner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Inn room rental: an enclosed space holding one or more beds and one or two
 * doors is a room. A booking covers the room's beds, doors and chests up to its
 * last day; others may not use or break them meanwhile. Once a booking has
 * expired, its chests are emptied into the guest's keep and the room is freed.
 */
public final class InnRooms extends SavedData {
    /** Largest floor area a room walk accepts before giving up. */
    static final int MAX_CELLS = 30;
    /** Search radius around the keeper when the inn has no matching city lot. */
    static final int VILLAGE_REACH = 12;

    public record Room(String key, List<BlockPos> beds, List<BlockPos> doors, List<BlockPos> chests) {}

    /** One tenancy: the inn, the guest, the last day it covers, and the room's beds, doors and chests. */
    public record Booking(String inn, UUID guest, long last, List<BlockPos> beds, List<BlockPos> doors, List<BlockPos> chests) {
        static final Codec<Booking> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("inn").forGetter(Booking::inn),
                UUIDUtil.STRING_CODEC.fieldOf("guest").forGetter(Booking::guest),
                Codec.LONG.fieldOf("last").forGetter(Booking::last),
                BlockPos.CODEC.listOf().fieldOf("beds").forGetter(Booking::beds),
                BlockPos.CODEC.listOf().fieldOf("doors").forGetter(Booking::doors),
                BlockPos.CODEC.listOf().optionalFieldOf("chests", List.of()).forGetter(Booking::chests))
                .apply(i, Booking::new));

        /** True while {@code day} is within the booked period. */
        public boolean active(long day) {
            // The last day is inclusive. With last = 5, day 5 is still active and day 6 is
            // expired.
            return day <= last;
        }

        Booking until(long day) {
            return new Booking(inn, guest, day, beds, doors, chests);
        }
    }

    private record Saved(Map<String, Booking> rooms, Map<String, List<ItemStack>> left) {
        static final Codec<Saved> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.unboundedMap(Codec.STRING, Booking.CODEC)
                        .optionalFieldOf("rooms", Map.of()).forGetter(Saved::rooms),
                Codec.unboundedMap(Codec.STRING, ItemStack.CODEC.listOf())
                        .optionalFieldOf("left", Map.of()).forGetter(Saved::left))
                .apply(i, Saved::new));
    }

    /**
     * Saving hands out fixed copies of each keep list, and loading copies them back into mutable
     * lists, so clear() can still append to a loaded keep.
     */
    public static final Codec<InnRooms> CODEC = Saved.CODEC.xmap(
            s -> new InnRooms(s.rooms(), s.left()),
            r -> new Saved(Map.copyOf(r.rooms), r.leftCopy()));

    public static final SavedDataType<InnRooms> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "inn_rooms"),
            InnRooms::new,
            CODEC
    );

    private final Map<String, Booking> rooms = new LinkedHashMap<>();
    /** Items cleared out of expired rooms' chests, by guest, until taken back. */
    private final Map<String, List<ItemStack>> left = new LinkedHashMap<>();
    private final Map<Long, String> index = new HashMap<>();

    public InnRooms() {
    }

    private InnRooms(Map<String, Booking> rooms, Map<String, List<ItemStack>> left) {
        this.rooms.putAll(rooms);
        left.forEach((k, v) -> this.left.put(k, new ArrayList<>(v)));
        reindex();
    }

    public static InnRooms get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Replace this overworld singleton's serializable state with {@code other} and persist it. */
    public void replaceWith(InnRooms other) {
        rooms.clear();
        rooms.putAll(other.rooms);
        left.clear();
        other.left.forEach((k, v) -> left.put(k, new ArrayList<>(v)));
        reindex();
        setDirty();
    }

    private Map<String, List<ItemStack>> leftCopy() {
        Map<String, List<ItemStack>> out = new LinkedHashMap<>();
        left.forEach((k, v) -> out.put(k, List.copyOf(v)));
        return out;
    }

    /**
     * index maps each packed bed-head, lower-door and chest position to its room key. If two
     * bookings share a position, the one iterated later wins. It must be rebuilt whenever the set
     * of rooms or their positions changes.
     */
    private void reindex() {
        index.clear();
        rooms.forEach((key, b) -> {
            for (BlockPos p : b.beds()) index.put(p.asLong(), key);
            for (BlockPos p : b.doors()) index.put(p.asLong(), key);
            for (BlockPos p : b.chests()) index.put(p.asLong(), key);
        });
    }

    // --- lookups ----------------------------------------------------------

    public static String innKey(Lodgers.Inn inn) {
        // Example: city "c" with lot 3 gives "c|3". Room keys extend this with a bed position.
        return inn.city() + "|" + inn.lot();
    }

    public @Nullable Booking booking(String room) {
        return rooms.get(room);
    }

    /** The room this guest has booked at this inn, if any. */
    public @Nullable String roomOf(UUID guest, String inn) {
        for (var e : rooms.entrySet())
            if (e.getValue().guest().equals(guest) && e.getValue().inn().equals(inn)) return e.getKey();
        return null;
    }

    /** The booking covering the bed, door or chest at {@code pos} that is
     *  active as of {@code day}, or null. */
    public @Nullable Booking at(net.minecraft.world.level.Level level, BlockPos pos, long day) {
        // Beds are indexed by head and doors by lower half, so a click or break on a foot or upper
        // half has to be anchored before the lookup.
        String key = index.get(anchor(level, pos).asLong());
        Booking b = key == null ? null : rooms.get(key);
        return b != null && b.active(day) ? b : null;
    }

    // --- books ------------------------------------------------------------

    public void book(String inn, Room room, UUID guest, long last) {
        rooms.put(room.key(), new Booking(inn, guest, last, room.beds(), room.doors(), room.chests()));
        reindex();
        setDirty();
    }

    /**
     * Only the last day changes and the positions stay the same, so the index needs no rebuild
     * here.
     */
    public void extend(String room, long last) {
        Booking b = rooms.get(room);
        if (b == null) return;
        rooms.put(room, b.until(last));
        setDirty();
    }

    /** A room FREE or READY FOR {@code guest} as of {@code day}: no tenancy, one
     *  that already belongs to them, or an expired one that can be cleared now. */
    public boolean free(ServerLevel level, String room, UUID guest, long day) {
        Booking b = rooms.get(room);
        if (b == null) return true;
        // An active booking counts as free only for its own guest. An expired one is free only
        // once its chests could be emptied.
        if (b.active(day)) return b.guest().equals(guest);
        return clear(level, room);
    }

    /** Clear a tenancy's every chest into the guest's keep and release the room.
     *  If any chest is not loaded, nothing is moved and the room stays booked. */
    boolean clear(ServerLevel level, String room) {
        Booking b = rooms.get(room);
        if (b == null) return true;
        // This is all or nothing: every chest must be loaded before any is touched, so a tenancy
        // is never half emptied and then left booked.
        for (BlockPos p : b.chests()) if (!level.isLoaded(p)) return false;
        List<ItemStack> keep = left.computeIfAbsent(b.guest().toString(), k -> new ArrayList<>());
        for (BlockPos p : b.chests())
            if (level.getBlockEntity(p) instanceof Container c) {
                for (int i = 0; i < c.getContainerSize(); i++) {
                    // Each slot is taken out and kept only if it is non-empty, so the keep holds
                    // real stacks only.
                    ItemStack s = c.removeItemNoUpdate(i);
                    if (!s.isEmpty()) keep.add(s);
                }
                c.setChanged();
            }
        // The entry was created up front. It is dropped again if nothing was found, so holds()
        // stays false and no empty list gets saved.
        if (keep.isEmpty()) left.remove(b.guest().toString());
        rooms.remove(room);
        reindex();
        setDirty();
        return true;
    }

    // --- the keep ---------------------------------------------------------

    public boolean holds(UUID guest) {
        List<ItemStack> l = left.get(guest.toString());
        return l != null && !l.isEmpty();
    }

    public List<ItemStack> takeLeft(UUID guest) {
        // The stored list itself is returned and removed from the keep. A second call returns an
        // empty list.
        List<ItemStack> l = left.remove(guest.toString());
        if (l == null) return List.of();
        setDirty();
        return l;
    }

    // --- the detector -----------------------------------------------------

    /**
     * The inn's room groups around its keeper: every bed head inside the lot's
     * volume, walked through its enclosure. Without a matching city lot, a
     * fixed radius around the keeper is searched instead.
     */
    public static List<Room> rooms(ServerLevel level, Lodgers.Inn inn, BlockPos keeper) {
        DistrictLife.City c = inn.lot() >= 0
                ? DistrictLife.city(level, keeper.getX(), keeper.getZ()) : null;
        int x0, z0, x1, z1, y0, y1;
        // A lot index past the layout, or a city that does not match the inn's key, falls back to
        // the radius search.
        if (c != null && c.key().equals(inn.city()) && inn.lot() < c.layout().lots().size()) {
            CityPlanner.Lot lot = c.layout().lots().get(inn.lot());
            x0 = c.originX() + lot.x();
            z0 = c.originZ() + lot.z();
            // The bounds are inclusive. A lot at x0 = 100 with w = 9 ends at x1 = 108.
            x1 = x0 + lot.w() - 1;
            z1 = z0 + lot.d() - 1;
            // The lot's vertical span is taken relative to the keeper: 8 below and 16 above.
            y0 = keeper.getY() - 8;
            y1 = keeper.getY() + 16;
        } else {
            x0 = keeper.getX() - VILLAGE_REACH; z0 = keeper.getZ() - VILLAGE_REACH;
            x1 = keeper.getX() + VILLAGE_REACH; z1 = keeper.getZ() + VILLAGE_REACH;
            y0 = keeper.getY() - 6; y1 = keeper.getY() + 10;
        }
        return rooms(level, innKey(inn), x0, y0, z0, x1, y1, z1);
    }

    /** All room groups in a volume, keyed by inn + first head's position,
     *  sorted by key. */
    public static List<Room> rooms(net.minecraft.world.level.Level level, String inn,
                                   int x0, int y0, int z0, int x1, int y1, int z1) {
        Map<String, Room> out = new LinkedHashMap<>();
        Set<Long> seen = new HashSet<>();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int y = y0; y <= y1; y++)
            for (int x = x0; x <= x1; x++)
                for (int z = z0; z <= z1; z++) {
                    m.set(x, y, z);
                    if (!level.isLoaded(m)) continue;
                    BlockState s = level.getBlockState(m);
                    if (!(s.getBlock() instanceof AbstractBedBlock)
                            || s.getValue(AbstractBedBlock.PART) != BedPart.HEAD) continue;
                    // A head already claimed by a found room, or already rejected, is not walked
                    // again.
                    if (seen.contains(m.asLong())) continue;
                    Room r = walk(level, inn, m.immutable(), x0, z0, x1, z1);
                    if (r == null) {
                        // Only this head is marked. Other heads in the same open stretch are each
                        // walked and rejected on their own.
                        seen.add(m.asLong()); // an open or oversized stretch: not a room
                        continue;
                    }
                    for (BlockPos b : r.beds()) seen.add(b.asLong());
                    // putIfAbsent keeps the first room found under a key.
                    out.putIfAbsent(r.key(), r);
                }
        List<Room> list = new ArrayList<>(out.values());
        list.sort(Comparator.comparing(Room::key));
        return list;
    }

    /**
     * Floods the walkable space on the bed head's level, collecting bed heads,
     * doors and chests at its edges. Returns null if the flood leaves the
     * bounds or unloaded ground, grows past {@link #MAX_CELLS}, or does not end
     * with one or two doors and at least one bed.
     */
    static @Nullable Room walk(Level level, String inn, BlockPos head,
                               int x0, int z0, int x1, int z1) {
        Set<Long> cells = new HashSet<>();
        List<BlockPos> beds = new ArrayList<>();
        List<BlockPos> doors = new ArrayList<>();
        List<BlockPos> chests = new ArrayList<>();
        ArrayDeque<BlockPos> todo = new ArrayDeque<>();
        todo.add(head);
        // The start head is marked as visited before the loop so the flood never re-enters it.
        cells.add(head.asLong());
        while (!todo.isEmpty()) {
            BlockPos p = todo.poll();
            BlockState here = level.getBlockState(p);
            if (here.getBlock() instanceof AbstractBedBlock && here.getValue(AbstractBedBlock.PART) == BedPart.HEAD)
                beds.add(p);
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = p.relative(d);
                if (cells.contains(n.asLong())) continue;
                // Reaching past the bounds or into unloaded ground rejects the whole group rather
                // than returning a partial room.
                if (n.getX() < x0 || n.getX() > x1 || n.getZ() < z0 || n.getZ() > z1
                        || !level.isLoaded(n)) return null;
                BlockState s = level.getBlockState(n);
                if (s.getBlock() instanceof DoorBlock) {
                    // Doors are stored by their lower half, which is the same position anchor()
                    // resolves to.
                    BlockPos lower = s.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? n.below() : n;
                    if (!doors.contains(lower)) doors.add(lower);
                    continue; // the room stops at a door
                }
                if (s.getBlock() instanceof ChestBlock) {
                    // An immutable copy is stored because n comes from relative() on a polled
                    // position.
                    if (!chests.contains(n)) chests.add(n.immutable());
                    continue; // chests are recorded but not walked through
                }
                // Beds are passable so that rooms with several beds flood across them.
                if (s.getBlock() instanceof AbstractBedBlock || floor(level, n, s)) {
                    cells.add(n.asLong());
                    // The start cell counts too, so at most 30 cells in all are accepted.
                    if (cells.size() > MAX_CELLS) return null; // no enclosed room: an outdoor space floods wide
                    todo.add(n);
                }
                // anything else is a wall: not passable, not floor
            }
        }
        if (doors.isEmpty() || doors.size() > 2 || beds.isEmpty()) return null;
        // Beds are sorted by packed position so the key does not depend on flood order. The same
        // room then keys the same on every scan.
        beds.sort(Comparator.comparingLong(BlockPos::asLong));
        BlockPos first = beds.getFirst();
        // Example: inn "c|3" with a first head at (10, 64, -5) gives the key "c|3|10,64,-5".
        String key = inn + "|" + first.getX() + "," + first.getY() + "," + first.getZ();
        return new Room(key, List.copyOf(beds), List.copyOf(doors), List.copyOf(chests));
    }

    /** Walkable cell: collision at most half a block tall, with nothing solid above. */
    private static boolean floor(Level level, BlockPos p, BlockState s) {
        VoxelShape shape = s.getCollisionShape(level, p);
        // A half slab (height 0.5) or a carpet counts as floor. A full block (height 1.0) does
        // not.
        if (!shape.isEmpty() && shape.max(Direction.Axis.Y) > 0.5) return false;
        // The block above must have no collision, so a low gap under a solid block is not
        // walkable.
        return level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty();
    }

    /** A bed or door clicked/broken from any part resolves to its booked part. */
    static BlockPos anchor(Level level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        if (s.getBlock() instanceof DoorBlock && s.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER)
            return pos.below();
        if (s.getBlock() instanceof AbstractBedBlock && s.getValue(AbstractBedBlock.PART) == BedPart.FOOT)
            return pos.relative(s.getValue(AbstractBedBlock.FACING));
        return pos;
    }

    // --- gates and the clock ----------------------------------------------

    public static void register() {
        NeoForge.EVENT_BUS.addListener(InnRooms::onUse);
        NeoForge.EVENT_BUS.addListener(InnRooms::onBreak);
        // Expired bookings are checked once a second.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            MinecraftServer server = e.getServer();
            // The game ticks 20 times per second, so this runs on one tick in twenty.
            if (server.overworld().getGameTime() % 20L != 0L) return;
            dawn(server);
        });
    }

    private static long today(Level level) {
        return CityHours.day(LifeRules.get().hours(), level.getOverworldClockTime());
    }

    /** The right-click refusal to show {@code p} at {@code pos}, or null. */
    public static @Nullable Component refusal(ServerPlayer p, ServerLevel level, BlockPos pos) {
        // Outside the overworld there is no refusal, because bookings are kept on the overworld.
        if (level.dimension() != Level.OVERWORLD) return null;
        return refusal(p, level, pos, null, level.getOverworldClockTime(), true);
    }

    /** Same right-click check against a given city and clock; with {@code lookUp}
     *  the city is looked up when none is given. */
    public static @Nullable Component refusal(ServerPlayer p, ServerLevel level, BlockPos pos,
                                              DistrictLife.@Nullable City c, long clock, boolean lookUp) {
        BlockState s = level.getBlockState(pos);
        boolean bed = s.getBlock() instanceof AbstractBedBlock;
        boolean door = s.getBlock() instanceof DoorBlock;
        boolean chest = s.getBlock() instanceof ChestBlock;
        if (!bed && !door && !chest) return null;
        // The day is derived from the clock passed in, so callers can test against another time.
        long day = CityHours.day(LifeRules.get().hours(), clock);
        Booking b = get(level.getServer()).at(level, pos, day);
        if (b != null) {
            // The guest may use their own room. Anyone else gets a message matching the block
            // kind.
            if (b.guest().equals(p.getUUID())) return null;
            return Component.translatable(door ? "murimcraft.inn.room.door"
                    : chest ? "murimcraft.inn.room.chest"
                    : "murimcraft.inn.room.bed");
        }
        // An unbooked bed on an inn lot is only for that inn's lodgers.
        if (!bed) return null;
        if (c == null && lookUp) c = DistrictLife.city(level, pos.getX(), pos.getZ());
        if (c == null) return null;
        // A lot index below zero means the position is outside every lot.
        int lot = c.layout().lotAt(pos.getX() - c.originX(), pos.getZ() - c.originZ());
        if (lot >= 0 && Lodgers.inn(c.layout().lots().get(lot)))
            return Lodgers.lodger(p, c, lot, clock) ? null
                    : Component.translatable("murimcraft.inn.bed.paid");
        return null;
    }

    private static void onUse(PlayerInteractEvent.RightClickBlock e) {
        // Fake players are not refused here.
        if (!(e.getEntity() instanceof ServerPlayer p) || p instanceof FakePlayer
                || !(e.getLevel() instanceof ServerLevel level)) return;
        Component no = refusal(p, level, e.getPos());
        if (no == null) return;
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.FAIL);
        // The message goes only with the main hand, so one click does not show it twice.
        if (e.getHand() == InteractionHand.MAIN_HAND)
            p.sendSystemMessage(no, true);
        BlockPos at = anchor(level, e.getPos());
        // The cancelled click may already have changed the block on the client. The anchor and the
        // block above it are resent to cover both door halves and the bed head.
        p.connection.send(new ClientboundBlockUpdatePacket(level, at)); // resync the client's view of the block
        p.connection.send(new ClientboundBlockUpdatePacket(level, at.above()));
    }

    private static void onBreak(BreakBlockEvent e) {
        if (!(e.getPlayer() instanceof ServerPlayer p) || !(e.getLevel() instanceof ServerLevel level)
                || level.dimension() != Level.OVERWORLD) return;
        Booking b = get(level.getServer()).at(level, e.getPos(), today(level));
        // The guest and players in creative mode may break booked blocks.
        if (b == null || b.guest().equals(p.getUUID()) || p.isCreative()) return;
        e.setCanceled(true);
        // The client is notified so the refused break is reverted on screen.
        e.setNotifyClient(true);
        p.sendSystemMessage(Component.translatable("murimcraft.inn.room.break"), true);
    }

    /**
     * Expired rooms clear: each tenancy's chests empty into the guest's keep,
     * the room frees for booking, and the guest is told if online.
     */
    static void dawn(MinecraftServer server) {
        dawn(server, today(server.overworld()));
    }

    public static void dawn(MinecraftServer server, long day) {
        ServerLevel level = server.overworld();
        InnRooms r = get(server);
        // The keys are copied because clear() removes entries from rooms during the loop.
        for (String key : List.copyOf(r.rooms.keySet())) {
            Booking b = r.rooms.get(key);
            // Bookings that are still active are skipped. Expired ones whose chests are unloaded
            // stay booked and are retried on a later check.
            if (b == null || b.active(day)) continue;
            boolean cleared = r.clear(level, key);
            if (!cleared) continue;
            ServerPlayer guest = server.getPlayerList().getPlayer(b.guest());
            if (guest != null)
                guest.sendSystemMessage(Component.translatable(r.holds(b.guest())
                        ? "murimcraft.inn.room.ended_left" : "murimcraft.inn.room.ended"));
        }
    }
}
