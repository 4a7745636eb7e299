/*
 * Decides which chunks may start a sect structure by extending the vanilla random-spread
 * placement. Whether a chunk is a spread candidate is memoized per seed, salt and chunk. The chunk
 * is then refused if it is reserved for cult quays, outside the cult's territory, reserved by a
 * town, or blocked by city layouts or sites. Only after those checks does the vanilla structure
 * interaction run, followed by an optional second exclusion zone. Its codec adds the extra
 * settings to the standard placement fields and rejects spacing not greater than separation.
 */
package com.syrobex.murimcraft.village;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.village.city.CitySites;
import com.syrobex.murimcraft.village.city.KaifengLayout;
import com.syrobex.murimcraft.village.network.CultQuays;
import com.syrobex.murimcraft.village.network.CultTerritory;
import com.syrobex.murimcraft.village.town.TownReservations;
import com.syrobex.murimcraft.village.town.TownReservedSpread;

import java.util.Optional;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.placement.AbstractSpreadingStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadType;

public final class SectSpreadPlacement extends RandomSpreadStructurePlacement {

    /**
     * Spacing, separation and spread type go to the superclass, but are written out through
     * SpreadSettings together with this class's own fields.
     */
    public static final MapCodec<SectSpreadPlacement> CODEC = RecordCodecBuilder.<SectSpreadPlacement>mapCodec(i ->
            RandomSpreadStructurePlacement.placementCodec(i).and(SpreadSettings.CODEC.forGetter(p -> new SpreadSettings(
                    p.spacing(),
                    p.separation(),
                    p.spreadType(),
                    p.additionalExclusion(),
                    p.reservation,
                    p.cult
            ))).apply(i, (offset, reduction, frequency, salt, exclusion, spread) -> new SectSpreadPlacement(
                    offset, reduction, frequency, salt, exclusion,
                    spread.spacing(), spread.separation(), spread.spread(), spread.additional(), spread.reservation(),
                    spread.cult()
            ))
    ).validate(p -> p.spacing() > p.separation()
            ? DataResult.success(p) : DataResult.error(() -> "spacing must exceed separation"));

    /**
     * Second exclusion zone, checked on top of the one inherited from the base placement.
     */
    private final Optional<AbstractSpreadingStructurePlacement.ExclusionZone> additional;
    /**
     * Town reservation range passed to TownReservations; the codec limits it to 0..32.
     */
    private final int reservation;
    /**
     * Cult kind whose territory must accept the chunk; empty when not set.
     */
    private final String cult;

    public SectSpreadPlacement(
            Vec3i offset, AbstractSpreadingStructurePlacement.FrequencyReductionMethod reduction, float frequency,
            int salt, Optional<AbstractSpreadingStructurePlacement.ExclusionZone> exclusion,
            int spacing, int separation, RandomSpreadType spread,
            Optional<AbstractSpreadingStructurePlacement.ExclusionZone> additional) {
        // Defaults to no town reservation and an empty cult kind.
        this(offset, reduction, frequency, salt, exclusion,
                spacing, separation, spread, additional, 0, "");
    }

    public SectSpreadPlacement(
            Vec3i offset, AbstractSpreadingStructurePlacement.FrequencyReductionMethod reduction, float frequency,
            int salt, Optional<AbstractSpreadingStructurePlacement.ExclusionZone> exclusion,
            int spacing, int separation, RandomSpreadType spread,
            Optional<AbstractSpreadingStructurePlacement.ExclusionZone> additional, int reservation, String cult) {
        super(offset, reduction, frequency, salt, exclusion, spacing, separation, spread);
        this.additional = additional;
        this.reservation = reservation;
        this.cult = cult;
    }

    public String cult() {
        return cult;
    }

    public int reservation() {
        return reservation;
    }

    public Optional<AbstractSpreadingStructurePlacement.ExclusionZone> additionalExclusion() {
        return additional;
    }

    /** The exclusion zone inherited from the base placement. */
    public Optional<AbstractSpreadingStructurePlacement.ExclusionZone> vanillaExclusion() {
        return exclusionZone();
    }

    /**
     * Memoized per level seed, salt and chunk.
     */
    @Override
    public boolean isStructureChunk(ChunkGeneratorStructureState structureState, int x, int z) {
        // The result is cached under a key mixed from the level seed, salt and chunk coordinates.
        // The supplier computes the vanilla answer only on a cache miss.
        return SpreadMemo.answer(structureState, 1, SpreadMemo.mix(structureState.getLevelSeed(),
                salt(), x, z), () -> super.isStructureChunk(structureState, x, z));
    }

    @Override
    public boolean applyInteractionsWithOtherStructures(ChunkGeneratorStructureState structureState, int x, int z) {
        // Each condition vetoes the chunk. The vanilla interaction and the additional zone are
        // evaluated only after every sect-specific check passes.
        if (CultQuays.reserved(structureState.getLevelSeed(), x, z)) return false;
        if (!CultTerritory.accepts(cult, structureState.getLevelSeed(), x, z)) return false;
        return !TownReservations.blocks(structureState, x, z, reservation)
                && !cityBlocks(structureState, x, z)
                && super.applyInteractionsWithOtherStructures(structureState, x, z)
                && additional.map(a -> !structureState.hasStructureChunkInRange(
                a.otherSet(), x, z, a.chunkCount()))
                .orElse(true);
    }

    /**
     * Keeps sects off chunks blocked by the Kaifeng layout, Tang towns or nearby city sites.
     */
    private static boolean cityBlocks(ChunkGeneratorStructureState state, int x, int z) {
        // When no biome source is available, the city-site check is skipped; the Kaifeng and Tang
        // checks depend only on seed and chunk.
        BiomeSource source = TownReservedSpread.biomeSource(state);
        return KaifengLayout.blocksChunk(state.getLevelSeed(), x, z)
                || TownReservedSpread.tangBlocks(state.getLevelSeed(), x, z)
                || source != null && CitySites.blocks(source, state.randomState(), state.getLevelSeed(), x, z, 20);
    }

    @Override
    public MapCodec<RandomSpreadStructurePlacement> codec() {
        // Generic types are invariant, so the subclass codec needs this unchecked double cast to
        // fit the inherited return type.
        return (MapCodec<RandomSpreadStructurePlacement>) (MapCodec<?>) CODEC;
    }

    /**
     * Bundles the spread fields and this class's extras into one map codec, which is appended to
     * the base placement codec.
     */
    private record SpreadSettings(
            int spacing, int separation, RandomSpreadType spread,
            Optional<AbstractSpreadingStructurePlacement.ExclusionZone> additional, int reservation, String cult
    ) {

        /**
         * Separation tops out one below spacing's maximum. Missing optional fields decode as
         * LINEAR spread, no additional exclusion, reservation 0 and an empty cult kind.
         */
        private static final MapCodec<SpreadSettings> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(1, 4096).fieldOf("spacing").forGetter(SpreadSettings::spacing),
                Codec.intRange(0, 4095).fieldOf("separation").forGetter(SpreadSettings::separation),
                RandomSpreadType.CODEC.optionalFieldOf("spread_type",
                        RandomSpreadType.LINEAR)
                        .forGetter(SpreadSettings::spread),
                AbstractSpreadingStructurePlacement.ExclusionZone.CODEC.optionalFieldOf("additional_exclusion")
                        .forGetter(SpreadSettings::additional),
                Codec.intRange(0, 32).optionalFieldOf("town_reservation", 0)
                        .forGetter(SpreadSettings::reservation),
                Codec.STRING.optionalFieldOf("cult_kind", "").forGetter(SpreadSettings::cult)
        ).apply(i, SpreadSettings::new));
    }
}
