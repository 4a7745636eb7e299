/*
 * Builds the mod's artifact content through seven deferred registers (blocks, items, data
 * components, block entity types, structure types, structure pieces and structure placements).
 * Their entries are created as static fields when the class loads and only become real once
 * register() hands the registers to the mod event bus. The twenty artifact items, the rack with
 * its item and block entity, the two site structure types and their pieces all live here. The
 * remaining helpers bridge stacks and the datapack registry of definitions: mark() reads a stack's
 * ArtifactMark, def() resolves it to a definition, and create() and imitation() build stacks from
 * those definitions.
 */
package com.syrobex.murimcraft.forge.artifact;

import com.mojang.serialization.MapCodec;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.forge.ForgeGrade;
import com.syrobex.murimcraft.forge.ForgeGrades;
import com.syrobex.murimcraft.forge.WeaponSpirit;
import com.syrobex.murimcraft.forge.convergence.ConvergenceSetup;
import com.syrobex.murimcraft.forge.ouyezi.OuYezi;
import com.syrobex.murimcraft.item.MurimItems;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * Registration and lookups for the legendary artifacts.
 *
 * Two layers. The <b>data</b> layer is the {@link DivineArtifact} registry — one
 * definition per artifact: alignment, twin, property, path, home. The <b>item</b>
 * layer is one dedicated {@link DivineArtifactItem} per artifact. The
 * {@link ArtifactMark} component identifies which artifact and which copy a
 * stack is.
 */
public final class Artifacts {
    private Artifacts() {}

    /**
     * Each register is keyed to the murimcraft namespace, and none creates anything until
     * register() attaches it to the mod bus.
     */
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("murimcraft");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("murimcraft");
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "murimcraft");
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "murimcraft");
    private static final DeferredRegister<StructureType<?>> TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "murimcraft");
    private static final DeferredRegister<StructurePieceType> PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "murimcraft");
    private static final DeferredRegister<MapCodec<? extends StructurePlacement>> PLACEMENTS =
            DeferredRegister.create(Registries.STRUCTURE_PLACEMENT, "murimcraft");

    /** Which artifact an item is. Every artifact item carries it. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ArtifactMark>> ARTIFACT =
            COMPONENTS.registerComponentType("artifact",
                    b -> b.persistent(ArtifactMark.CODEC).networkSynchronized(ArtifactMark.STREAM_CODEC));

    // ── The 20 dedicated items — one per artifact ──

    public static final DeferredItem<DivineArtifactItem> ZHANLU = sword("zhanlu", 3.0f, -2.2f, false);
    /**
     * After the name come the damage and attack speed added on top of the diamond material, then
     * whether the name stays hidden until appraisal; only chunjun and yinghuo pass true.
     */
    public static final DeferredItem<DivineArtifactItem> CHUNJUN = sword("chunjun", 3.0f, -2.2f, true);
    public static final DeferredItem<DivineArtifactItem> JUQUE = sword("juque", 5.0f, -2.8f, false);
    public static final DeferredItem<DivineArtifactItem> TAI_E = sword("tai_e", 3.5f, -2.3f, false);
    public static final DeferredItem<DivineArtifactItem> CHIXIAO = sword("chixiao", 3.0f, -2.2f, false);
    public static final DeferredItem<DivineArtifactItem> YINGHUO = sword("yinghuo", 3.0f, -2.2f, true);
    /**
     * The heaviest profile trades speed for damage at 6.0 and -3.0, against yuchang and shexin at
     * 1.5 and -1.6 as the lightest.
     */
    public static final DeferredItem<DivineArtifactItem> BENGSHAN = sword("bengshan", 6.0f, -3.0f, false);
    public static final DeferredItem<DivineArtifactItem> FENTIAN = sword("fentian", 4.0f, -2.5f, false);
    public static final DeferredItem<DivineArtifactItem> SHENGXIE = sword("shengxie", 3.0f, -2.2f, false);

    public static final DeferredItem<DivineArtifactItem> YUCHANG = sword("yuchang", 1.5f, -1.6f, false);
    public static final DeferredItem<DivineArtifactItem> LONGYUAN = sword("longyuan", 3.0f, -2.2f, false);
    public static final DeferredItem<DivineArtifactItem> GONGBU = sword("gongbu", 3.0f, -2.1f, false);
    public static final DeferredItem<DivineArtifactItem> GAN_JIANG = sword("gan_jiang", 3.0f, -2.2f, false);
    public static final DeferredItem<DivineArtifactItem> MO_YE = sword("mo_ye", 2.5f, -2.0f, false);
    public static final DeferredItem<DivineArtifactItem> MIEZHENG = sword("miezheng", 3.0f, -2.2f, false);
    public static final DeferredItem<DivineArtifactItem> SHEXIN = sword("shexin", 1.5f, -1.6f, false);
    public static final DeferredItem<DivineArtifactItem> SHENYUAN = sword("shenyuan", 3.0f, -2.2f, false);

    // The Liuhuo — the one artifact whose shape is a spear, not a sword.
    public static final DeferredItem<DivineArtifactItem> LIUHUO = ITEMS.registerItem("liuhuo",
            p -> new DivineArtifactItem(p, false),
            p -> p.spear(ToolMaterial.DIAMOND, 1.05f, 1.075f, 0.5f, 3f, 10f, 6.5f, 5.1f, 10f, 4.6f)
                    .stacksTo(1).rarity(Rarity.EPIC));

    public static final DeferredItem<DivineArtifactItem> GUIKU = sword("guiku", 3.5f, -2.5f, false);
    public static final DeferredItem<DivineArtifactItem> SHENHAO = sword("shenhao", 3.5f, -2.4f, false);

    /**
     * Built by hand in declaration order, so a new artifact item appears here only if it is added
     * to this list as well as declared above.
     */
    public static final List<DeferredItem<DivineArtifactItem>> ALL = List.of(
            ZHANLU, CHUNJUN, JUQUE, TAI_E, CHIXIAO, YINGHUO, BENGSHAN, FENTIAN,
            SHENGXIE, YUCHANG, LONGYUAN, GONGBU, GAN_JIANG, MO_YE, MIEZHENG, SHEXIN,
            SHENYUAN, LIUHUO, GUIKU, SHENHAO);

    /**
     * Shared shape for the nineteen sword artifacts: a diamond-material sword, unstackable and
     * epic, whose item is constructed with the hiddenName flag.
     */
    private static DeferredItem<DivineArtifactItem> sword(String name, float damage, float speed,
            boolean hiddenName) {
        return ITEMS.registerItem(name, p -> new DivineArtifactItem(p, hiddenName),
                p -> p.sword(ToolMaterial.DIAMOND, damage, speed).stacksTo(1).rarity(Rarity.EPIC));
    }

    // ── Artifact racks ──

    /** Light level the artifact rack gives off. */
    public static final int RACK_GLOW = 6;

    /**
     * A hardness of -1 stops players from breaking it, the huge resistance keeps explosions from
     * removing it, noLootTable means it drops nothing, and every state gives off the constant
     * RACK_GLOW.
     */
    public static final DeferredBlock<ArtifactRackBlock> RACK = BLOCKS.registerBlock("artifact_rack",
            ArtifactRackBlock::new,
            p -> p.mapColor(MapColor.COLOR_BROWN)
                    .strength(-1f, 3_600_000f) // unbreakable
                    .sound(SoundType.WOOD)
                    .noOcclusion()
                    .noLootTable()
                    .lightLevel(s -> RACK_GLOW));

    /**
     * A plain block item for the rack that only sets the rare rarity.
     */
    public static final DeferredItem<?> RACK_ITEM = ITEMS.registerSimpleBlockItem(RACK,
            p -> p.rarity(Rarity.RARE));

    /**
     * The block entity type is valid only on the rack block; RACK.get() sits inside the supplier
     * so it runs after blocks are registered.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ArtifactRackBlockEntity>>
            RACK_TYPE = ENTITIES.register("artifact_rack",
            () -> new BlockEntityType<>(ArtifactRackBlockEntity::new, RACK.get()));

    // ── Sites: Longquan, the armoury, and their pieces ──

    public static final DeferredHolder<StructureType<?>, StructureType<ArtifactSiteStructure>>
            LONGQUAN = TYPES.register("longquan", () -> () -> ArtifactSiteStructure.LONGQUAN_CODEC);

    /**
     * In both structure types the outer lambda is the supplier the deferred register calls, and
     * the inner lambda implements StructureType by returning a codec. Longquan and the armoury
     * share ArtifactSiteStructure and differ only in which codec they return.
     */
    public static final DeferredHolder<StructureType<?>, StructureType<ArtifactSiteStructure>>
            ARMOURY = TYPES.register("armoury_of_ten_calamities",
            () -> () -> ArtifactSiteStructure.ARMOURY_CODEC);

    /** A stamped artifact site piece. */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> SITE_PIECE =
            PIECES.register("artifact_site", () -> (context, tag) -> new ArtifactSitePiece(tag));

    /** A single Longquan lot, placed from its template. */
    public static final DeferredHolder<StructurePieceType, StructurePieceType> LOT_PIECE =
            PIECES.register("longquan_lot",
                    () -> (context, tag) -> new LongquanLotPiece(context.structureTemplateManager(), tag));

    /**
     * Registering the codec under artifact_site lets structure set data name this placement type.
     */
    public static final DeferredHolder<MapCodec<? extends StructurePlacement>, MapCodec<ArtifactSitePlacement>>
            SITE_PLACEMENT = PLACEMENTS.register("artifact_site", () -> ArtifactSitePlacement.CODEC);

    /**
     * Attaches the seven deferred registers to the mod bus first, then lets each artifact
     * subsystem hook itself up. Of these, only ConvergenceSetup takes the mod bus.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        COMPONENTS.register(modBus);
        ENTITIES.register(modBus);
        TYPES.register(modBus);
        PIECES.register(modBus);
        PLACEMENTS.register(modBus);
        ArtifactTracking.register();
        ArtifactJudgement.register();
        ArtifactProperties.register();
        ArtifactLegends.register();
        ArtifactHomes.register();
        LongquanTown.register();
        OuYezi.register();
        ArtifactTooltips.register();
        ConvergenceSetup.register(modBus);
        // Command registration is posted on NeoForge's game bus, not the mod bus, so the listener
        // goes there and registers ArtifactCommand whenever the event fires.
        NeoForge.EVENT_BUS.addListener(
                (RegisterCommandsEvent e) -> ArtifactCommand.register(e.getDispatcher()));
    }

    /**
     * An empty stack yields null without reading components; otherwise the result is the ARTIFACT
     * component, or null when the stack carries none.
     */
    public static @Nullable ArtifactMark mark(ItemStack stack) {
        return stack.isEmpty() ? null : stack.get(ARTIFACT.get());
    }

    // ── Data lookups ──

    public static Registry<DivineArtifact> registry(RegistryAccess access) {
        // Throws when the access has no artifact registry, whereas def() turns a missing registry
        // into null.
        return access.lookupOrThrow(MurimRegistries.DIVINE_ARTIFACT);
    }

    /**
     * Null when either the registry or the entry for this id is missing.
     */
    public static @Nullable DivineArtifact def(RegistryAccess access, Identifier id) {
        return access.lookup(MurimRegistries.DIVINE_ARTIFACT).flatMap(r -> r.getOptional(id)).orElse(null);
    }

    /**
     * Resolves only marked stacks, so an unmarked stack gives null even when its item is an
     * artifact item. When a custom divine component is present, that component is turned into the
     * definition and the mark's id is never looked up.
     */
    public static @Nullable DivineArtifact def(RegistryAccess access, ItemStack stack) {
        ArtifactMark m = mark(stack);
        if (m == null) return null;
        // A custom divine has no datapack entry — its definition is built inline.
        var custom = stack.get(com.syrobex.murimcraft.forge.divine.Divines.CUSTOM.get());
        return custom != null
                ? com.syrobex.murimcraft.forge.divine.Divines.asArtifact(access, custom)
                : def(access, m.id());
    }

    /**
     * The artifact an item is by its own type, if any — whether or not a
     * stack of it carries a mark yet.
     */
    public static java.util.Optional<Identifier> idOf(RegistryAccess access,
            net.minecraft.world.item.Item item) {
        // The item's registry id doubles as the candidate artifact id and counts only when that
        // definition's own item field names the same id. For example, murimcraft:zhanlu matches
        // only if the zhanlu definition's item is murimcraft:zhanlu; a missing definition, or one
        // naming another item, gives empty.
        Identifier key = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
        DivineArtifact d = def(access, key);
        return d != null && d.item().equals(key) ? java.util.Optional.of(key)
                : java.util.Optional.empty();
    }

    /**
     * A fresh copy for a ledger row: the registered item, marked, graded
     * {@code divine:high}, with a dormant spirit at the artifact's starting
     * stage. Empty if the artifact or its item is unknown.
     */
    public static ItemStack create(RegistryAccess access, ArtifactLedger.Row row) {
        // An unknown id leaves d null and maps to air. A definition naming an unregistered item
        // also ends at air, because the item registry returns air for missing keys. Either way the
        // early return gives an empty stack, which is why the later lines can read d safely.
        DivineArtifact d = def(access, row.id());
        net.minecraft.world.item.Item item = d == null
                ? net.minecraft.world.item.Items.AIR
                : net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(d.item());
        if (item == net.minecraft.world.item.Items.AIR) return ItemStack.EMPTY;
        ItemStack stack = new ItemStack(item);
        // The mark takes the row's id, copy and serial and starts unappraised, so hidden-name
        // artifacts show their unknown name at first.
        stack.set(ARTIFACT.get(), new ArtifactMark(row.id(), row.copy(), row.serial(), false));
        // The grade is fixed at divine and high quality, and records the row's maker and time of
        // making.
        ForgeGrades.apply(access, stack, new ForgeGrade(ForgeGrade.Grade.DIVINE,
                ForgeGrade.Quality.HIGH, row.maker(), "", row.madeAt()));
        // The spirit starts at the artifact's own starting stage.
        stack.set(MurimItems.WEAPON_SPIRIT.get(),
                WeaponSpirit.DORMANT.withStage(d.spiritStart()));
        // Bake the artifact's legend into the stack.
        ArtifactLegends.bake(d, stack);
        return stack;
    }

    /**
     * A famous-grade imitation of an artifact: an ordinary weapon of the
     * artifact's path shape, named after the original.
     */
    public static ItemStack imitation(RegistryAccess access, ItemStack stack) {
        // Takes the id from the mark when there is one, otherwise from the item's registry id, so
        // an unmarked artifact item still names its artifact.
        Identifier id = mark(stack) != null
                ? mark(stack).id() : net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Looking up by stack first covers custom divines, which have no registry entry. The id
        // lookup then catches unmarked stacks, for which the stack lookup returns null.
        DivineArtifact d = def(access, stack);
        if (d == null) d = def(access, id); // fall back to the id-based lookup
        String path = d == null ? "sword" : d.path();
        // Only saber, spear and mace choose another base; a sword path, any other path and an
        // unknown artifact all become a jian. For example, a definition with path spear yields an
        // iron spear.
        net.minecraft.world.item.Item base = switch (path) {
            case "saber" -> com.syrobex.murimcraft.item.MurimItems.DAO.get();
            case "spear" -> net.minecraft.world.item.Items.IRON_SPEAR;
            case "mace" -> net.minecraft.world.item.Items.MACE;
            default -> com.syrobex.murimcraft.item.MurimItems.JIAN.get();
        };
        ItemStack out = new ItemStack(base);
        // Imitations are famous grade and middle quality, with a time of 0.
        ForgeGrades.apply(access, out, new ForgeGrade(ForgeGrade.Grade.FAMOUS,
                ForgeGrade.Quality.MID, "", "", 0L));
        // Named after the original: a custom divine's own name, else the
        // custom item's hover name, else the item's translated name.
        var custom = stack.get(com.syrobex.murimcraft.forge.divine.Divines.CUSTOM.get());
        // An empty custom name falls through to the next choice. Example of the last branch: an
        // unmarked murimcraft:zhanlu item with no custom component becomes the key
        // item.murimcraft.zhanlu. The chosen name is passed as an argument to the imitation key,
        // so its surrounding wording lives in the language file.
        Component name = custom != null && !custom.name().isEmpty()
                ? Component.literal(custom.name())
                : stack.getItem() instanceof com.syrobex.murimcraft.forge.divine.CustomDivineItem
                        ? stack.getHoverName()
                        : Component.translatable("item." + id.getNamespace() + "." + id.getPath());
        out.set(DataComponents.CUSTOM_NAME, Component.translatable("murimcraft.artifact.imitation", name));
        return out;
    }

    /**
     * Wraps an id as a key in the artifact registry, for callers that need a ResourceKey rather
     * than a bare id.
     */
    public static ResourceKey<DivineArtifact> key(Identifier id) {
        return ResourceKey.create(MurimRegistries.DIVINE_ARTIFACT, id);
    }

    /**
     * Example: id("zhanlu") gives murimcraft:zhanlu.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }
}
