/*
 * Registers, under the murimcraft namespace, the hidden site structure type, six piece types that
 * rebuild saved pieces from their tags, and the hidden_sites placement codec. Each holder is
 * filled only after register(bus) has attached its DeferredRegister to the mod event bus. So
 * register must be called before registration runs, and no holder may be read earlier.
 */
package com.syrobex.murimcraft.hidden;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class HiddenWorldgen {
    private static final DeferredRegister<StructureType<?>> TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "murimcraft");
    private static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "murimcraft");
    private static final DeferredRegister<MapCodec<? extends StructurePlacement>> PLACEMENTS =
            DeferredRegister.create(Registries.STRUCTURE_PLACEMENT, "murimcraft");

    /**
     * The supplier returns a StructureType whose single method yields HiddenSiteStructure.CODEC;
     * HiddenSiteStructure.type() hands this holder's value back.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<HiddenSiteStructure>> SITE =
            TYPES.register("hidden_site", () -> () -> HiddenSiteStructure.CODEC);
    /**
     * Each piece type loads a saved piece through that piece class's tag constructor and ignores
     * the context. Saved pieces refer to these registry names, so renaming one breaks loading of
     * pieces already saved under it.
     */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> PIECE =
            PIECES.register("hidden_hermitage", () -> (context, tag) -> new HermitagePiece(tag));
    public static final DeferredHolder<StructurePieceType, StructurePieceType> POISON_COURT =
            PIECES.register("hidden_poison_court", () -> (context, tag) -> new PoisonCourtPiece(tag));
    public static final DeferredHolder<StructurePieceType, StructurePieceType> THUNDER_YARD =
            PIECES.register("hidden_thunder_yard", () -> (context, tag) -> new ThunderYardPiece(tag));
    public static final DeferredHolder<StructurePieceType, StructurePieceType> FORTRESS =
            PIECES.register("hidden_fortress_tile", () -> (context, tag) -> new FortressTile(tag));
    public static final DeferredHolder<StructurePieceType, StructurePieceType> COURT =
            PIECES.register("hidden_court", () -> (context, tag) -> new HiddenCourtPiece(tag));
    public static final DeferredHolder<StructurePieceType, StructurePieceType> SEA_QUAY =
            PIECES.register("hidden_sea_quay", () -> (context, tag) -> new SeaQuayPiece(tag));
    /**
     * Registers the HiddenSitePlacement codec, so placement data can name it as
     * murimcraft:hidden_sites.
     */
    public static final DeferredHolder<MapCodec<? extends StructurePlacement>, MapCodec<HiddenSitePlacement>>
            PLACEMENT = PLACEMENTS.register("hidden_sites", () -> HiddenSitePlacement.CODEC);

    private HiddenWorldgen() {
    }

    /**
     * Attaches all three registers to the given bus; the holders above stay unresolved until that
     * bus fires registration.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
        PIECES.register(bus);
        PLACEMENTS.register(bus);
    }
}
