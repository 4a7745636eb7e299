package com.syrobex.murimcraft.alchemy.divine;

import com.syrobex.murimcraft.alchemy.AlchemyRules;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Rootless water: cauldron levels filled by rain during a thunderstorm.
 * Known cauldrons are tracked per dimension, and the levels added by storm
 * rain are marked so they can be told apart from ordinary water.
 */
public final class RootlessWater {

    /** Per dimension; beyond this the least recently touched cauldron is dropped. */
    private static final int CAP = 512;

    /**
     * One per known cauldron; an Entry outlives level changes until the block stops being a
     * cauldron or is evicted past CAP.
     */
    private static final class Entry {
        /** Levels filled by the current storm, or -1 once spoiled. */
        int marked = -1;
        long markedAt;
        /** Ticks of rain collected towards the next level. */
        int wet;
    }

    private static final class Registry {
        /**
         * Insertion order serves as recency: know() re-inserts on each touch, so the first key is
         * always the least recently touched.
         */
        final Map<Long, Entry> cauldrons = new LinkedHashMap<>();
        // Game time the current thunderstorm was first seen; -1 when none.
        long stormSince = -1L;
    }

    /**
     * Concurrent map only guards adding a dimension; each Registry is meant to be used from that
     * level's tick thread.
     */
    private static final Map<ResourceKey<Level>, Registry> BY =
            new ConcurrentHashMap<>();

    /**
     * Boxed so null can mean no override; volatile so a test thread's setting is seen by the
     * server thread.
     */
    private static volatile Boolean stormOverride;

    /** GameTests only: forces storm and rain on (true) or off (false);
     *  null goes back to the real weather. */
    public static void stormForTest(Boolean storm) { stormOverride = storm; }

    private static boolean thundering(ServerLevel level) {
        return stormOverride != null ? stormOverride
                : level.isThundering();
    }

    private static boolean rainingAt(ServerLevel level, BlockPos pos) {
        return stormOverride != null ? stormOverride
                : level.isRainingAt(pos.above());
    }

    private RootlessWater() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener((BlockEvent.EntityPlaceEvent e) -> {

            if (e.getLevel() instanceof ServerLevel level
                    && cauldron(e.getPlacedBlock()))
                know(level, e.getPos());
        });
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock e) -> {
            if (!(e.getLevel() instanceof ServerLevel level)) return;
            if (!cauldron(level.getBlockState(e.getPos()))) return;
            Entry en = know(level, e.getPos());
            // Using anything but a glass bottle on the cauldron spoils the mark.
            if (!e.getItemStack().is(Items.GLASS_BOTTLE))
                en.marked = -1;
        });
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            if (e.getLevel() instanceof ServerLevel level) tick(level);
        });
    }

    private static boolean cauldron(BlockState s) {
        return s.is(Blocks.CAULDRON) || s.is(Blocks.WATER_CAULDRON);
    }

    private static Registry reg(ServerLevel level) {
        return BY.computeIfAbsent(level.dimension(), k -> new Registry());
    }

    private static Entry know(ServerLevel level, BlockPos pos) {
        Map<Long, Entry> m = reg(level).cauldrons;
        Entry en = m.remove(pos.asLong());
        if (en == null) en = new Entry();
        m.put(pos.asLong(), en);          // re-inserted as the most recent
        // At most one over CAP after the put, so dropping one key is enough; a dropped cauldron
        // loses its wet count and mark.
        if (m.size() > CAP) m.remove(m.keySet().iterator().next());
        return en;
    }

    private static void tick(ServerLevel level) {
        // Runs once a second; each sweep adds 20 ticks of rain, which is why wet grows by 20.
        if (level.getGameTime() % 20 != 0) return;
        sweep(level);
    }

    private static void sweep(ServerLevel level) {
        Registry r = reg(level);
        // Ending the storm clears stormSince, so marks from an earlier storm can never count as
        // rootless once a new one begins.
        if (!thundering(level)) { r.stormSince = -1L; return; }
        if (r.stormSince < 0L) r.stormSince = level.getGameTime();
        // Ticks of rain needed per level; with rootlessSeconds 30 that is 600, i.e. 30 sweeps.
        int need = AlchemyRules.of(level.registryAccess())
                .night().rootlessSeconds() * 20;
        var it = r.cauldrons.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            BlockPos pos = BlockPos.of(e.getKey());
            // Unloaded cauldrons are kept and skipped rather than removed; loading the chunk here
            // is avoided.
            if (!level.isLoaded(pos)) continue;
            BlockState s = level.getBlockState(pos);
            // A cauldron broken or changed into another kind is forgotten.
            if (!cauldron(s)) { it.remove(); continue; }
            int lvl = s.is(Blocks.WATER_CAULDRON)
                    ? s.getValue(LayeredCauldronBlock.LEVEL) : 0;
            Entry en = e.getValue();
            // A full cauldron collects nothing.
            if (lvl >= 3) { en.wet = 0; continue; }
            if (!rainingAt(level, pos)) { en.wet = 0; continue; }
            // Only a biome where the precipitation is rain counts.
            if (stormOverride == null && !level.getBiome(pos).value()
                    .getPrecipitationAt(pos, level.getSeaLevel())
                    .equals(Biome.Precipitation.RAIN)) {
                en.wet = 0; continue;
            }
            en.wet += 20;
            if (en.wet < need) continue;
            en.wet = 0;
            // The mark only keeps counting while it covers every level present and was made in
            // this storm.
            if (en.marked != lvl || en.markedAt < r.stormSince) en.marked = 0;
            // Writing the block replaces any other cauldron state with a water cauldron one level
            // higher.
            level.setBlockAndUpdate(pos,
                    Blocks.WATER_CAULDRON
                            .defaultBlockState()
                            .setValue(LayeredCauldronBlock.LEVEL, lvl + 1));
            en.marked++;
            en.markedAt = level.getGameTime();
        }
    }

    public static void clearForTest(ServerLevel level) {
        BY.remove(level.dimension());
    }

    /** GameTests: runs one sweep right away. */
    public static void sweepForTest(ServerLevel level) {
        sweep(level);
    }

    /** GameTests: registers the cauldron at this position. */
    public static void touchForTest(ServerLevel level, BlockPos pos) {
        know(level, pos);
    }

    /**
     * True when the water cauldron at this position is, in the current storm,
     * filled to its present level entirely by storm rain.
     */
    public static boolean rootless(ServerLevel level, BlockPos pos) {
        // Rootless water only counts while the storm lasts and rain is falling on the cauldron.
        if (!thundering(level) || !rainingAt(level, pos)) return false;
        BlockState s = level.getBlockState(pos);
        if (!s.is(Blocks.WATER_CAULDRON)) return false;
        var st = reg(level);
        var en = st.cauldrons.get(pos.asLong());
        // The mark must equal the current level (every level came from storm rain) and must have
        // been made since this storm began.
        return en != null && en.marked == s
                .getValue(LayeredCauldronBlock.LEVEL)
                && en.markedAt >= st.stormSince && st.stormSince >= 0L;
    }

    /** A bottle was filled from this cauldron: one marked level is used up. */
    public static void bottled(ServerLevel level, BlockPos pos) {
        Entry en = reg(level).cauldrons.get(pos.asLong());
        // Keeps marked in step with the level dropping by one; a spoiled (-1) or empty mark is
        // left alone.
        if (en != null && en.marked > 0) en.marked--;
    }
}
