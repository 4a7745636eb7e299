/*
 * Registers the palace's structure type and one structure piece type, both in the murimcraft
 * namespace. The structure type hands out PalaceStructure's codec, and the piece type rebuilds a
 * saved PalaceGround from its tag. Nothing is registered until register has attached both deferred
 * registers to the mod bus.
 */
package com.syrobex.murimcraft.village.palace;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The palace and its registries. */
public final class PalacePieces {
    private PalacePieces() {}

    private static final DeferredRegister<StructureType<?>> TYPES =
        DeferredRegister.create(Registries.STRUCTURE_TYPE, "murimcraft");
    private static final DeferredRegister<StructurePieceType> PIECES =
        DeferredRegister.create(Registries.STRUCTURE_PIECE, "murimcraft");

    public static final DeferredHolder<StructureType<?>, StructureType<PalaceStructure>> PALACE =
        TYPES.register("cult_palace", () -> () -> PalaceStructure.CODEC);

    public static final DeferredHolder<StructurePieceType, StructurePieceType> GROUND =
        PIECES.register("palace_ground", () -> (ctx, tag) -> new PalaceGround(tag));

    /**
     * Call this while the mod is being constructed, before the registries freeze;
     * PalaceStructure.type reads PALACE after that.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
        PIECES.register(bus);
    }
}
