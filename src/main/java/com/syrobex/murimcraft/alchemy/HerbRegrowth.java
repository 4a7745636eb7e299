package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Regrowth of wild herbs: where a herb was picked, its spot, species and time
 * are recorded per chunk. When the chunk is resolved and enough days have
 * passed, the herb grows back at or near its old spot, inside the same chunk.
 *
 * Records are capped per chunk. The state is marked dirty only when it changes.
 */
public final class HerbRegrowth extends SavedData {
    /** Records a chunk keeps; past this the oldest goes to make room for the newest. */
    public static final int CAP = 32;
    /** Horizontal search radius around the old spot. */
    public static final int SPOT_RADIUS = 6;
    /** Ticks in a day - the unit the regrowth times are kept in. */
    public static final long DAY = 24_000;
    /** Highest bracket a regrown herb comes back at. */
    public static final int MAX_REGROWN = 3;

    public static final record Entry(long pos, String species, long time) {
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("pos").forGetter(Entry::pos),
                Codec.STRING.fieldOf("species").forGetter(Entry::species),
                Codec.LONG.fieldOf("time").forGetter(Entry::time)
        ).apply(i, Entry::new));
    }

    /**
     * Saved as one flat list; the per-chunk map is rebuilt from each entry's position on load.
     */
    public static final Codec<HerbRegrowth> CODEC =
            Entry.CODEC.listOf().xmap(HerbRegrowth::new, HerbRegrowth::all);

    public static final SavedDataType<HerbRegrowth> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("murimcraft", "herb_regrowth"),
            HerbRegrowth::new, CODEC
    );

    private final Long2ObjectOpenHashMap<List<Entry>> byChunk = new Long2ObjectOpenHashMap<>();

    public HerbRegrowth() {
    }

    private HerbRegrowth(List<Entry> entries) {
        for (Entry e : entries)
            byChunk.computeIfAbsent(chunkOf(e.pos()), k -> new ArrayList<>()).add(e);
    }

    public static HerbRegrowth get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public static long key(ChunkPos chunk) {
        return ChunkPos.pack(chunk.x(), chunk.z());
    }

    public static long key(BlockPos pos) {
        // Shifting by 4 maps a block coordinate to its 16-block chunk, flooring negatives too: x =
        // -1 is chunk -1.
        return ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4);
    }

    private static long chunkOf(long pos) {
        return key(BlockPos.of(pos));
    }

    private List<Entry> all() {
        List<Entry> out = new ArrayList<>();
        byChunk.values().forEach(out::addAll);
        return out;
    }

    public boolean has(long chunk) {
        return byChunk.containsKey(chunk);
    }

    public int size(long chunk) {
        List<Entry> l = byChunk.get(chunk);
        return l == null ? 0 : l.size();
    }

    public int size() {
        int n = 0;
        for (List<Entry> l : byChunk.values())
            n += l.size();
        return n;
    }

    /** Remembers a picked herb's spot; herbs at bracket 4 or higher are not recorded. */
    public void record(BlockPos pos, String species, int bracket, long now) {
        if (bracket >= 4) return;
        List<Entry> list = byChunk.computeIfAbsent(key(pos), k -> new ArrayList<>());
        // One record per block: picking the same spot again replaces its record and renews its
        // time.
        list.removeIf(e -> e.pos() == pos.asLong());
        list.add(new Entry(pos.asLong(), species, now));
        // Entries are appended in pick order, so index 0 is the oldest and goes first past CAP.
        if (list.size() > CAP) list.remove(0);
        setDirty();
    }

    /** Days one herb takes to come back: 3 up to tier 1, 10 at tier 2, 30 above. */
    public static int regrowDays(int herbTier) {
        return herbTier <= 1 ? 3 : herbTier == 2 ? 10 : 30;
    }

    /** The bracket a herb of the given tier has regrown to after ageTicks. */
    public static int bracketFor(long ageTicks, int herbTier, int maxBracket) {
        return bracketForDays(ageTicks, regrowDays(herbTier), maxBracket);
    }

    /**
     * The bracket a herb has regrown to after ageTicks: one bracket per full
     * regrowth period, 0 before the first, capped below maxBracket and at
     * MAX_REGROWN, but at least 1.
     */
    public static int bracketForDays(long ageTicks, int days, int maxBracket) {
        // Example: 10 days is 240000 ticks, so an age of 500000 gives due = 2.
        long due = ageTicks / (days * DAY);
        if (due < 1) return 0;
        // Example: maxBracket 2 and MAX_REGROWN 3 give cap 1; maxBracket 1 still gives 1, the
        // floor.
        int cap = Math.max(1, Math.min(maxBracket - 1, MAX_REGROWN));
        return (int) Math.min(cap, due);
    }

    /**
     * Regrows every due herb recorded in the chunk at or near its old spot and
     * drops its record; records not yet due stay. Returns how many came up.
     */
    public int resolve(ServerLevel level, ChunkPos chunk, long now, RandomSource random) {
        List<Entry> list = byChunk.get(key(chunk));
        if (list == null) return 0;

        int grown = 0;
        List<Entry> keep = new ArrayList<>();
        for (Entry e : list) {
            Optional<WildHerbs.Species> species =
                    WildHerbs.of(Identifier.fromNamespaceAndPath("murimcraft", e.species()));
            Optional<Herb> herb = species.flatMap(s -> Herbs.lookup(level.registryAccess(), s.herbId()));
            // Species and herb are resolved again each time, so an unknown species drops its
            // record too.
            if (herb.isEmpty()) continue; // the herb left the pack - so does its record
            int bracket = bracketForDays(now - e.time(), herb.get().regrowDays(), herb.get().maxBracket());
            if (bracket < 1) {
                keep.add(e); // not due yet - waits for the next resolve
                continue;
            }

            // A due herb with no free spot still loses its record and does not come back.
            BlockPos spot = findSpot(level, species.get(), BlockPos.of(e.pos()), chunk, random);
            if (spot != null) {
                level.setBlock(spot, species.get().block().get().defaultBlockState()
                        .setValue(WildHerbBlock.BRACKET, bracket), Block.UPDATE_ALL);
                grown++;
            }
        }

        if (keep.isEmpty()) byChunk.remove(key(chunk));
        else byChunk.put(key(chunk), keep);
        // Marks dirty only on change: growth, or records dropped as due or unknown.
        if (grown > 0 || keep.size() != list.size()) setDirty();
        return grown;
    }

    /** The old spot if free, else one of 12 random tries within SPOT_RADIUS in the same chunk, else null. */
    private static BlockPos findSpot(ServerLevel level, WildHerbs.Species species, BlockPos origin, ChunkPos chunk, RandomSource random) {
        BlockState plant = species.block().get().defaultBlockState();
        if (free(level, plant, origin)) return origin;
        for (int i = 0; i < 12; i++) {
            // dx and dz fall in -6..6 and dy in -2..2; tries landing outside the chunk are
            // skipped, not retried.
            BlockPos pos = origin.offset(random.nextInt(SPOT_RADIUS * 2 + 1) - SPOT_RADIUS, random.nextInt(5) - 2, random.nextInt(SPOT_RADIUS * 2 + 1) - SPOT_RADIUS);
            if (key(pos) != key(chunk)) continue; // a record regrows in its own chunk
            if (free(level, plant, pos)) return pos;
        }
        return null;
    }

    /** Air without fluid where the plant survives, not on top of another wild herb. */
    private static boolean free(ServerLevel level, BlockState plant, BlockPos pos) {
        boolean room = level.getBlockState(pos).isAir() && level.getFluidState(pos).isEmpty();
        return room && plant.canSurvive(level, pos)
                && !(level.getBlockState(pos.relative(Direction.DOWN)).getBlock() instanceof WildHerbBlock);
    }

    /** Forget everything - for tests. */
    public void clearForTest() {
        byChunk.clear();
        setDirty();
    }
}
