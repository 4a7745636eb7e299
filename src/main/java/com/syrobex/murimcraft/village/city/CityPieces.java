/*
 * Registers the city content under the murimcraft namespace: structure types, saved-piece readers,
 * placement codecs and block processors, each in its own DeferredRegister. The public holders only
 * resolve after register(bus) has attached all four registers to the event bus. Each piece type is
 * a reader that rebuilds a piece from its saved tag when a chunk is loaded. CityPiece's
 * constructors call MODULE.get(), so city pieces can only be built once these registers have been
 * attached and filled.
 */
package com.syrobex.murimcraft.village.city;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the city structure types, pieces, placements and processors.
 */
public final class CityPieces {

    /**
     * Structure types tie each city kind to the codec that reads its settings from data files.
     */
    private static final DeferredRegister<StructureType<?>> TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "murimcraft");
    private static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "murimcraft");
    private static final DeferredRegister<MapCodec<? extends StructurePlacement>> PLACEMENTS =
            DeferredRegister.create(Registries.STRUCTURE_PLACEMENT, "murimcraft");
    private static final DeferredRegister<MapCodec<? extends StructureProcessor>> PROCESSORS =
            DeferredRegister.create(Registries.STRUCTURE_PROCESSOR, "murimcraft");

    /**
     * The outer lambda is the registry supplier; the inner lambda is the StructureType itself,
     * whose single method returns the codec. CITY and ALLIANCE_CITY both build CityStructure, but
     * through different codecs.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<CityStructure>> CITY =
            TYPES.register("demonic_city", () -> () -> CityStructure.CODEC);
    public static final DeferredHolder<StructureType<?>, StructureType<CityStructure>> ALLIANCE_CITY =
            TYPES.register("alliance_city", () -> () -> CityStructure.ALLIANCE_CODEC);
    public static final DeferredHolder<StructureType<?>, StructureType<KaifengStructure>> KAIFENG =
            TYPES.register("kaifeng", () -> () -> KaifengStructure.CODEC);
    public static final DeferredHolder<StructureType<?>, StructureType<TangCityStructure>> TANG_CITY =
            TYPES.register("tang_city", () -> () -> TangCityStructure.CODEC);

    /** See {@link CityStyleProcessor}. */
    public static final DeferredHolder<MapCodec<? extends StructureProcessor>, MapCodec<CityStyleProcessor>> STYLE =
            PROCESSORS.register("city_style", () -> CityStyleProcessor.CODEC);
    /** See {@link CityFacadeProcessor}. */
    public static final DeferredHolder<MapCodec<? extends StructureProcessor>, MapCodec<CityFacadeProcessor>> FACADE =
            PROCESSORS.register("city_facade", () -> CityFacadeProcessor.CODEC);

    /**
     * Reads a saved module back: the tag constructor rebuilds the placement settings from
     * CityModule, CityRotation, CityGroup and CityStyle, and it needs the context's template
     * manager to load the template again.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> MODULE =
            PIECES.register("city_module",
                    () -> (context, tag) -> new CityPiece(context.structureTemplateManager(), tag));

    /**
     * Ground, fabric and tunnel pieces are rebuilt from their tags alone, with no template
     * manager.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> GROUND =
            PIECES.register("city_ground", () -> (context, tag) -> new CityGround(tag));

    public static final DeferredHolder<StructurePieceType, StructurePieceType> FABRIC =
            PIECES.register("city_fabric", () -> (context, tag) -> new CityFabric(tag));

    public static final DeferredHolder<StructurePieceType, StructurePieceType> TUNNEL =
            PIECES.register("city_tunnel", () -> (context, tag) -> new SmugglerTunnel(tag));

    public static final DeferredHolder<StructurePieceType, StructurePieceType> KAIFENG_PIECE =
            PIECES.register("kaifeng_marker",
                    () -> (context, tag) -> new KaifengPiece(tag));

    public static final DeferredHolder<StructurePieceType, StructurePieceType> TANG_MARKER =
            PIECES.register("tang_marker",
                    () -> (context, tag) -> new TangCityStructure.Marker(tag));

    /**
     * The registered name cult_cities, not the field name, is the id that data files must use for
     * this placement.
     */
    public static final DeferredHolder<MapCodec<? extends StructurePlacement>, MapCodec<CityPlacement>> SITES =
            PLACEMENTS.register("cult_cities", () -> CityPlacement.CODEC);

    public static final DeferredHolder<MapCodec<? extends StructurePlacement>, MapCodec<CityPlacement.Alliance>> ALLIANCE_SITE =
            PLACEMENTS.register("alliance_city", () -> CityPlacement.Alliance.CODEC);

    public static final DeferredHolder<MapCodec<? extends StructurePlacement>, MapCodec<KaifengPlacement>> KAIFENG_SITE =
            PLACEMENTS.register("kaifeng", () -> KaifengPlacement.CODEC);

    public static final DeferredHolder<MapCodec<? extends StructurePlacement>, MapCodec<TangPlacement>> TANG_SITE =
            PLACEMENTS.register("tang_city", () -> TangPlacement.CODEC);

    private CityPieces() {
    }

    /**
     * All four registers must be attached here, during mod setup; a register left out would leave
     * its holders unresolved, and their get() calls would fail.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
        PIECES.register(bus);
        PLACEMENTS.register(bus);
        PROCESSORS.register(bus);
    }
}
