package com.syrobex.murimcraft.world;

import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.world.formation.Formations;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Feng shui: each chunk holds qi per element, capped by a survey of its biome and surface
 * blocks. Cultivators read a potency factor from their own element and its generating
 * mother, scaled by the time of day and weather, and drain the chunk as they meditate.
 */
public final class FengShui {

    /** Survey freshness and drain rate. */
    public static final long RESURVEY_TICKS = 24_000L;
    public static final float DRAIN_PER_SECOND = 0.25f;

    /** Survey terms: base, per biome tag present, block ceiling and per-block rate. */
    public static final float BASE = 10f;
    public static final float PER_BIOME_TAG = 45f;
    public static final float BLOCKS_MAX = 60f;
    public static final float PER_BLOCK = 2.5f;

    /** The potency factor's clamp: clamp(0.5 + potency/100). */
    public static final float FACTOR_MIN = 0.5f;
    public static final float FACTOR_MAX = 1.75f;

    // Per-element tags under the feng_shui directory drive the survey.
    private static final Map<ElementTable.Element, TagKey<Biome>> BIOME_TAGS = new EnumMap<>(ElementTable.Element.class);
    private static final Map<ElementTable.Element, TagKey<Block>> BLOCK_TAGS = new EnumMap<>(ElementTable.Element.class);

    static {
        for (ElementTable.Element e : ElementTable.Element.values()) {
            Identifier id = Identifier.fromNamespaceAndPath("murimcraft",
                    "feng_shui/" + e.name().toLowerCase(Locale.ROOT));
            BIOME_TAGS.put(e, TagKey.create(Registries.BIOME, id));
            BLOCK_TAGS.put(e, TagKey.create(Registries.BLOCK, id));
        }
    }

    private FengShui() {
    }

    /** The chunk's qi now: re-surveyed when unsurveyed or stale, drain applied up to now. */
    public static ChunkQi read(ServerLevel level, LevelChunk chunk) {
        long now = level.getGameTime();
        ChunkQi qi = chunk.getData(WorldContent.CHUNK_QI);
        // -1 marks a chunk never surveyed; drain is brought up to now before the new cap is
        // applied.
        if (qi.surveyed() == -1L || now - qi.surveyed() > RESURVEY_TICKS) {
            qi = qi.at(now).surveyed(survey(level, chunk), now);
        }
        // Applies drain up to now without storing it; callers must write to persist.
        return qi.at(now);
    }

    public static ChunkQi read(ServerLevel level, BlockPos pos) {
        return read(level, level.getChunkAt(pos));
    }

    /** Stores the chunk's qi and marks the chunk unsaved. */
    public static void write(LevelChunk chunk, ChunkQi qi) {
        chunk.setData(WorldContent.CHUNK_QI, qi);
        chunk.markUnsaved();
    }

    /**
     * Surveys a chunk on a 4x4 grid of surface columns: biome tags at every other sample
     * (11.25 each, up to PER_BIOME_TAG per tag) and the top four blocks of every column.
     * Returns the surveyed cap per element.
     */
    static List<Float> survey(ServerLevel level, LevelChunk chunk) {
        ChunkPos cp = chunk.getPos();
        float[] biome = new float[5];
        int[] blocks = new int[5];
        for (int sx = 0; sx < 4; sx++) {
            for (int sz = 0; sz < 4; sz++) {
                // Samples sit at offsets 2, 6, 10 and 14 in each axis, the centres of 4x4 cells.
                int x = cp.getMinBlockX() + 2 + sx * 4, z = cp.getMinBlockZ() + 2 + sz * 4;
                int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
                // Four biome samples, each adding PER_BIOME_TAG/4 = 11.25, so a tag present at all
                // four reaches 45.
                if (sx % 2 == 0 && sz % 2 == 0) { // one biome check per 8x8 quadrant
                    Holder<Biome> holder = level.getBiome(new BlockPos(x, top, z));
                    for (ElementTable.Element e : ElementTable.Element.values()) {
                        if (holder.is(BIOME_TAGS.get(e))) biome[e.ordinal()] += PER_BIOME_TAG / 4f;
                    }
                }
                // Counts the block at the heightmap value and three below; the first is usually
                // air, as the heightmap is top block + 1.
                for (int dy = 0; dy < 4; dy++) { // the surface stack, top-down
                    BlockState state = chunk.getBlockState(new BlockPos(x, top - dy, z));
                    for (ElementTable.Element e : ElementTable.Element.values()) {
                        // Blocks cap at 24 counts of 2.5 = 60, so one element's cap ranges from 10
                        // to 115.
                        if (state.is(BLOCK_TAGS.get(e))) blocks[e.ordinal()]++; // a block counts for every element it is tagged with
                    }
                }
            }
        }
        List<Float> cap = new ArrayList<>(5);
        for (int i = 0; i < 5; i++) {
            cap.add(BASE + biome[i] + Math.min(BLOCKS_MAX, blocks[i] * PER_BLOCK));
        }
        return cap;
    }

    /**
     * The phase ruling the time of day: wood, fire, a shorter earth, metal, then water over a
     * 24000-tick day.
     */
    public static ElementTable.Element hour(long clock) {
        // Reuses RESURVEY_TICKS as the 24000-tick day length; floorMod keeps negative clocks in
        // range.
        long t = Math.floorMod(clock, RESURVEY_TICKS);
        if (t < 4_800) return ElementTable.Element.WOOD;
        if (t < 9_600) return ElementTable.Element.FIRE;
        if (t < 12_000) return ElementTable.Element.EARTH;
        if (t < 16_800) return ElementTable.Element.METAL;
        return ElementTable.Element.WATER;
    }

    /** +1 yang, -1 yin, 0 neutral. */
    public static int yinYang(ElementTable.Element e) {
        return switch (e) {
            case WOOD, FIRE -> 1;
            case EARTH -> 0;
            case METAL, WATER -> -1;
        };
    }

    /**
     * The element's time multiplier: +0.2 when the hour's phase matches (outside fixed-time
     * dimensions), +0.2 for wood in a thunderstorm or for water in plain rain.
     */
    public static float timeFactor(ServerLevel level, ElementTable.Element e) {
        float f = 1f;
        if (!level.dimensionType().hasFixedTime() && hour(level.getDefaultClockTime()) == e) f += 0.2f;
        // Rain is not checked while thundering, so water gets no rain bonus during a storm.
        if (level.isThundering()) {
            if (e == ElementTable.Element.WOOD) f += 0.2f;
        } else if (level.isRaining() && e == ElementTable.Element.WATER) {
            f += 0.2f;
        }
        return f;
    }

    /** The generating phase: m such that generates(m) == e. */
    public static ElementTable.Element mother(ElementTable table, ElementTable.Element e) {
        for (ElementTable.Element m : ElementTable.Element.values()) {
            if (table.generates(m) == e) return m;
        }
        // Thrown if the table's generates relation has no element mapping onto e.
        throw new IllegalStateException("no mother for " + e);
    }

    /**
     * The potency factor from a qi read and the two phases: the subject's own element at full
     * weight plus its generating mother at half, or the chunk's mean for the unphased.
     */
    public static float factor(ChunkQi qi, Optional<ElementTable.Element> element,
                               ElementTable.Element mother, float timeFactor, float motherTime) {
        // Unphased subjects use the mean over five elements, ignoring the mother and time factors.
        // Potency 60 gives factor 1.1; 125 or more is capped at 1.75.
        float potency = element.map(e -> qi.energy(e) * timeFactor + qi.energy(mother) * motherTime / 2f)
                .orElse(qi.total() / 5f);
        return Math.clamp(0.5f + potency / 100f, FACTOR_MIN, FACTOR_MAX);
    }

    /** The factor for this cultivator from the qi at its own chunk. */
    public static float factor(ServerLevel level, LivingEntity who) {
        ElementTable table = CombatDamage.elements(level);
        Optional<ElementTable.Element> e = CombatDamage.element(table, who);
        // Unphased subjects fall back to Earth only to pick a mother argument, which the unphased
        // branch then ignores.
        ElementTable.Element m = mother(table, e.orElse(ElementTable.Element.EARTH));
        return factor(read(level, who.blockPosition()), e, m,
                e.map(x -> timeFactor(level, x)).orElse(1f), timeFactor(level, m));
    }

    /**
     * The unclamped potency at this cultivator's chunk: its element at full weight plus its
     * mother at half, both time-scaled, or the chunk's mean for the unphased.
     */
    public static float potency(ServerLevel level, LivingEntity who) {
        ElementTable table = CombatDamage.elements(level);
        Optional<ElementTable.Element> e = CombatDamage.element(table, who);
        ElementTable.Element m = mother(table, e.orElse(ElementTable.Element.EARTH));
        ChunkQi qi = read(level, who.blockPosition());
        return e.map(x -> qi.energy(x) * timeFactor(level, x) + qi.energy(m) * timeFactor(level, m) / 2f)
                .orElse(qi.total() / 5f);
    }

    /**
     * Drains this cultivator's chunk by an amount: its element and mother, or every element
     * at 1.5 times the amount for the unphased. Reads, drains, writes back.
     */
    public static void draw(ServerLevel level, LivingEntity who, float amount) {
        if (amount <= 0f) return;
        LevelChunk chunk = level.getChunkAt(who.blockPosition());
        ElementTable table = CombatDamage.elements(level);
        Optional<ElementTable.Element> e = CombatDamage.element(table, who);
        ChunkQi qi = read(level, chunk);
        write(chunk, e.map(x -> qi.drain(x, mother(table, x), amount))
                .orElseGet(() -> qi.drainAll(amount * 1.5f)));
    }

    /**
     * Meditation: drains the chunk by the seconds spent (half as much inside a gathering
     * formation) and returns the factor plus the formation's bonus.
     */
    public static float meditate(ServerLevel level, LivingEntity who, float seconds,
                                 float drainScale) {
        LevelChunk chunk = level.getChunkAt(who.blockPosition());
        float gathered = Formations.gathering(level, who);
        float total = factor(level, who) + gathered;
        ElementTable table = CombatDamage.elements(level);
        Optional<ElementTable.Element> e = CombatDamage.element(table, who);
        // Drain is per second times drainScale, halved by any positive gathering bonus; 10 s at
        // scale 1 outside a formation drains 2.5.
        float amount = seconds * DRAIN_PER_SECOND * drainScale
                * (gathered > 0f ? 0.5f : 1f);
        ChunkQi qi = read(level, chunk);
        write(chunk, e.map(x -> qi.drain(x, mother(table, x), amount))
                .orElseGet(() -> qi.drainAll(amount * 1.5f)));
        // The factor is computed before this drain, so the returned value reflects qi before the
        // drain.
        return total;
    }

}
