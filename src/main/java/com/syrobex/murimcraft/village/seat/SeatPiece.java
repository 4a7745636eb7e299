/*
 * Structure piece for one sect seat module, built from the template murimcraft:seat/<template>.
 * The placement settings are built the same way when a piece is created and when it is loaded from
 * a tag. They carry the rotation and the sect's processor list murimcraft:seat/<sect> if it
 * exists, plus a shelves processor for the library module. The sect, module and rotation are saved
 * under SeatSect, SeatModule and SeatRot so that loading can rebuild them. During placement, data
 * markers spawn sect NPCs, people or loot chests, and once the template is placed the war table
 * spots are stamped over it.
 */
package com.syrobex.murimcraft.village.seat;

import com.syrobex.murimcraft.hua.HuaPeople;
import com.syrobex.murimcraft.library.LibraryGuardian;
import com.syrobex.murimcraft.site.LibraryShelvesProcessor;
import com.syrobex.murimcraft.site.MurimSites;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.war.WarTableSpots;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** Модуль подворья секты из шаблона seat/&lt;имя&gt;. */
public final class SeatPiece extends TemplateStructurePiece {
    /**
     * Sect id used for the processor list, NPC setup, people and loot table names; a tag without
     * it loads as mount_hua.
     */
    private final String sect;
    /**
     * Module name; library adds the shelves processor, and the empty default adds nothing.
     */
    private final String module;

    public SeatPiece(StructureTemplateManager templates, RegistryAccess registries, String sect, String module,
            String template, Rotation rotation, BlockPos origin) {
        // The template id string also serves as the template name the superclass keeps, which
        // postProcess later parses back into an id.
        super(SeatPieces.MODULE.get(), 0, templates, id(template), id(template).toString(),
                settings(registries, sect, rotation, module), origin);
        this.sect = sect;
        this.module = module;
    }

    public SeatPiece(StructureTemplateManager templates, RegistryAccess registries, CompoundTag tag) {
        // The superclass reads the template from the tag; the settings factory uses the saved
        // sect, rotation and module, so a loaded piece processes blocks the same way as a new one.
        super(SeatPieces.MODULE.get(), tag, templates,
                id -> settings(registries, tag.getStringOr("SeatSect", "mount_hua"),
                        rotation(tag.getStringOr("SeatRot", "NONE")), tag.getStringOr("SeatModule", "")));
        this.sect = tag.getStringOr("SeatSect", "mount_hua");
        this.module = tag.getStringOr("SeatModule", "");
    }

    private static Rotation rotation(String name) {
        // An unknown rotation name falls back to NONE instead of failing the load.
        try { return Rotation.valueOf(name); } catch (IllegalArgumentException e) { return Rotation.NONE; }
    }

    public static Identifier id(String template) {
        return Identifier.fromNamespaceAndPath("murimcraft", "seat/" + template);
    }

    /** После установки шаблона отмечает места военного стола. */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunk, BlockPos reference) {
        // The template is placed first; the stamp then uses the same mirror, rotation and origin
        // as the template, together with the current box.
        super.postProcess(level, structures, generator, random, box, chunk, reference);
        WarTableSpots.stampStructure(level, Identifier.parse(templateName), placeSettings.getMirror(),
                placeSettings.getRotation(), templatePosition, box);
    }

    public String sect() { return sect; }
    public String module() { return module; }

    private static StructurePlaceSettings settings(RegistryAccess registries, String sect, Rotation rotation,
            String module) {
        // Template entities are kept and finalized when placed.
        StructurePlaceSettings s = new StructurePlaceSettings()
                .setRotation(rotation).setIgnoreEntities(false).setFinalizeEntities(true);
        // If the sect's processor list is missing, the piece simply gets none from it; otherwise
        // its processors are added in list order.
        registries.lookupOrThrow(Registries.PROCESSOR_LIST)
                .get(ResourceKey.create(Registries.PROCESSOR_LIST,
                        Identifier.fromNamespaceAndPath("murimcraft", "seat/" + sect)))
                .ifPresent(list -> list.value().list().forEach(s::addProcessor));
        // Library modules also get a shelves processor for the sect's id, added after the sect's
        // list.
        if ("library".equals(module))
            s.addProcessor(new LibraryShelvesProcessor(Identifier.fromNamespaceAndPath("murimcraft", sect), true));
        return s;
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        super.addAdditionalSaveData(context, tag);
        tag.putString("SeatSect", sect);
        tag.putString("SeatModule", module);
        // The rotation is stored by enum name, which rotation() matches on load.
        tag.putString("SeatRot", placeSettings.getRotation().name());
    }

    @Override
    protected void handleDataMarker(String marker, BlockPos pos, ServerLevelAccessor level, RandomSource random,
            BoundingBox box) {
        // сам маркер убираем
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        Identifier sectId = Identifier.fromNamespaceAndPath("murimcraft", sect);
        switch (marker) {
            case "master", "disciple", "elder" -> {
                // create may return null, and then the marker leaves only air.
                SectMaster npc = MurimSites.SECT_MASTER.get().create(level.getLevel(), EntitySpawnReason.STRUCTURE);
                if (npc == null) return;
                // Only master markers pass true; elder markers are also promoted through
                // makeElder.
                npc.setup(sectId, marker.equals("master"));
                if (marker.equals("elder")) npc.makeElder();
                // The yaw is the template's north turned by the piece rotation, so NPCs face the
                // same way relative to the building in every rotation.
                float yaw = placeSettings.getRotation().rotate(Direction.NORTH).toYRot();
                npc.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0.0f);
                npc.setYHeadRot(yaw);
                level.addFreshEntityWithPassengers(npc);
            }
            // quest_giver markers are only cleared to air here.
            case "quest_giver" -> { }
            default -> {
                // For person:<id> markers the text after the seven-character prefix is passed on,
                // facing south turned by the rotation.
                if (marker.startsWith("person:")) {
                    float yaw = placeSettings.getRotation().rotate(Direction.SOUTH).toYRot();
                    HuaPeople.place(level, sect, marker.substring(7), pos, yaw);
                    return;
                }
                if (!marker.startsWith("chest:")) return;
                // "chest:<тема>:<facing>"
                String[] p = marker.split(":");
                // chest:library:east faces east; a missing, unknown, up or down facing becomes
                // south.
                Direction facing = p.length > 2 ? Direction.byName(p[2]) : null;
                if (facing == null || facing.getAxis().isVertical()) facing = Direction.SOUTH;
                // Flag 2 sends the change to clients without neighbour block updates.
                level.setBlock(pos, Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, facing), 2);
                // The library and smithy themes use sect-specific tables; any other theme uses the
                // shared seat market table.
                String table = switch (p[1]) {
                    case "library" -> "chests/library_" + sect;
                    case "smithy" -> "chests/seat_smithy_" + sect;
                    default -> "chests/seat_market";
                };
                // Only a seed is stored here, and the loot is rolled from it when the chest is
                // first opened.
                if (level.getBlockEntity(pos) instanceof ChestBlockEntity chest)
                    chest.setLootTable(ResourceKey.create(Registries.LOOT_TABLE,
                            Identifier.fromNamespaceAndPath("murimcraft", table)), random.nextLong());
                // Library chests also get a guardian, facing the chest's direction after the piece
                // rotation.
                if ("library".equals(p[1]))
                    LibraryGuardian.seat(level, sectId, pos, placeSettings.getRotation().rotate(facing));
            }
        }
    }
}
