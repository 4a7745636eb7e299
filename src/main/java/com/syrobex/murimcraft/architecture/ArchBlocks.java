/*
 * Declares and registers the mod's architecture and decoration blocks under the "murimcraft"
 * namespace through two deferred registers, one for blocks and one for items. The static
 * initializer runs once when the class loads. It sends every block through reg or regDoor, which
 * pair the block with an item and append its holder to ALL. Roof sets are built per glaze, with
 * one Glaze record per glaze added to ROOFS, and lattices are built per wood and pattern into
 * LATTICES. register(modBus) must be called to attach both registers to the mod bus, and until
 * then the holders cannot be resolved with get().
 */
package com.syrobex.murimcraft.architecture;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.UntintedParticleLeavesBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Architecture and decoration blocks: glazed roof sets, the red lacquer wood set,
 * window lattices, the paper lantern, courtyard brick, bluestone paving and
 * purple blossom leaves. Every block also gets a block item.
 */
public final class ArchBlocks {
    /**
     * Only holds static registrations, so it is never instantiated.
     */
    private ArchBlocks() {}

    /**
     * Holds block entries that are created only after register attaches it to the mod bus.
     */
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("murimcraft");
    /**
     * Holds the matching block items, one per block registered through reg or regDoor.
     */
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("murimcraft");
    /**
     * Gets every holder in registration order, 56 in total: 32 roof blocks (8 glazes × 4), 8
     * lacquer blocks, 6 lattices, the lantern, 4 brick, 4 bluestone and the leaves.
     */
    public static final List<DeferredBlock<? extends Block>> ALL =
            new ArrayList<DeferredBlock<? extends Block>>();

    /** Roof glaze ids; each gets a tile, stair, slab and ridge block. */
    public static final List<String> GLAZES = List.of(
            "grey", "yellow", "celadon", "plum_red", "azure", "black_crimson", "dark_jade", "deep_purple");

    /** Lattice patterns. 3 patterns × 2 woods = 6 lattice blocks. */
    public static final List<String> LATTICE_PATTERNS = List.of("grid", "ice_crack", "cloud");
    /**
     * Each wood is combined with every pattern, and the wood id also selects the lattice map
     * colour.
     */
    public static final List<String> LATTICE_WOODS    = List.of("red", "dark");

    /** Door/trapdoor set type for the red lacquer wood. */
    public static final BlockSetType LACQUER_SET = BlockSetType.register(
            new BlockSetType("murimcraft_red_lacquer"));
    /** Wood type (for fence gates). */
    public static final WoodType LACQUER_WOOD = WoodType.register(
            new WoodType("murimcraft_red_lacquer", LACQUER_SET));

    /**
     * Groups the four roof holders built for one glaze id, so ROOFS.get(i) corresponds to
     * GLAZES.get(i).
     */
    public record Glaze(String id,
                        DeferredBlock<Block> block,
                        DeferredBlock<StairBlock> stairs,
                        DeferredBlock<SlabBlock> slab,
                        DeferredBlock<RotatedPillarBlock> ridge) {}

    /** Per-glaze roof sets, in GLAZES order. */
    public static final List<Glaze> ROOFS = new ArrayList<Glaze>();

    /** Red lacquer wood building set. */
    public static final DeferredBlock<Block> RED_LACQUER_PLANKS;
    public static final DeferredBlock<StairBlock> RED_LACQUER_STAIRS;
    public static final DeferredBlock<SlabBlock> RED_LACQUER_SLAB;
    public static final DeferredBlock<FenceBlock> RED_LACQUER_FENCE;
    public static final DeferredBlock<FenceGateBlock> RED_LACQUER_FENCE_GATE;
    public static final DeferredBlock<DoorBlock> RED_LACQUER_DOOR;
    public static final DeferredBlock<TrapDoorBlock> RED_LACQUER_TRAPDOOR;
    public static final DeferredBlock<RotatedPillarBlock> RED_LACQUER_PILLAR;

    /** Lattice variants in registration order: for each wood, every pattern
        (red·grid, red·ice_crack, red·cloud, dark·grid, dark·ice_crack, dark·cloud). */
    public static final List<DeferredBlock<IronBarsBlock>> LATTICES = new ArrayList<DeferredBlock<IronBarsBlock>>();

    /** Red paper lantern, standing or hanging. */
    public static final DeferredBlock<PaperLanternBlock> RED_PAPER_LANTERN;

    /** Courtyard bricks. */
    public static final DeferredBlock<Block> COURTYARD_BRICK;
    public static final DeferredBlock<StairBlock> COURTYARD_BRICK_STAIRS;
    public static final DeferredBlock<SlabBlock> COURTYARD_BRICK_SLAB;
    public static final DeferredBlock<WallBlock> COURTYARD_BRICK_WALL;

    /** Bluestone paving. */
    public static final DeferredBlock<Block> BLUESTONE_PAVING;
    public static final DeferredBlock<StairBlock> BLUESTONE_PAVING_STAIRS;
    public static final DeferredBlock<SlabBlock> BLUESTONE_PAVING_SLAB;
    public static final DeferredBlock<WallBlock> BLUESTONE_PAVING_WALL;
    /**
     * The leaves also tick randomly, pop when pushed by a piston, are never a valid mob spawn,
     * never suffocate or block view, are never redstone conductors and can be ignited by lava.
     */
    public static final DeferredBlock<UntintedParticleLeavesBlock> PURPLE_BLOSSOM_LEAVES;

    static {
        // Each glaze yields four ids, such as "azure_roof_tiles", "azure_roof_tile_stairs",
        // "azure_roof_tile_slab" and "azure_roof_ridge".
        for (String g : GLAZES) {
            final MapColor dye;
            // "black_crimson" shares the default branch, so any glaze id not listed here would
            // also get CRIMSON_HYPHAE.
            switch (g) {
                case "grey":          dye = MapColor.COLOR_GRAY; break;
                case "yellow":        dye = MapColor.GOLD; break;
                case "celadon":       dye = MapColor.WARPED_STEM; break;
                case "plum_red":      dye = MapColor.CRIMSON_NYLIUM; break;
                case "azure":         dye = MapColor.COLOR_BLUE; break;
                case "dark_jade":     dye = MapColor.TERRACOTTA_GREEN; break;
                case "deep_purple":   dye = MapColor.TERRACOTTA_PURPLE; break;
                case "black_crimson": default: dye = MapColor.CRIMSON_HYPHAE; break;
            }
            // All four roof blocks of a glaze share this operator: hardness 2.0, resistance 6.0,
            // deepslate tile sounds, and no drop unless mined with the correct tool.
            final UnaryOperator<BlockBehaviour.Properties> tile = p -> p.mapColor(dye).strength(2.0f, 6.0f)
                    .sound(SoundType.DEEPSLATE_TILES).requiresCorrectToolForDrops();
            final DeferredBlock<Block> block = reg(g + "_roof_tiles", Block::new, tile);
            // block.get() is evaluated inside the factory, only when the register constructs the
            // stair, not during static initialisation, and the tile block it reads is registered
            // just before it.
            final DeferredBlock<StairBlock> stairs = reg(g + "_roof_tile_stairs", p -> new Stairs(block.get().defaultBlockState(), p), tile);
            final DeferredBlock<SlabBlock> slab = reg(g + "_roof_tile_slab", SlabBlock::new, tile);
            final DeferredBlock<RotatedPillarBlock> ridge = reg(g + "_roof_ridge", RotatedPillarBlock::new, tile);
            // Adding inside the loop keeps ROOFS in the same order as GLAZES.
            ROOFS.add(new Glaze(g, block, stairs, slab, ridge));
        }

        // Red lacquer set: wooden blocks sharing one property base.
        final UnaryOperator<BlockBehaviour.Properties> lacquer = p -> p
                .mapColor(MapColor.CRIMSON_STEM).strength(2.0f, 3.0f).sound(SoundType.WOOD);
        // Every lacquer block except the door and trapdoor uses this base unchanged: hardness 2.0,
        // resistance 3.0 and wood sounds.
        RED_LACQUER_PLANKS = reg("red_lacquer_planks", Block::new, lacquer);
        RED_LACQUER_STAIRS = reg("red_lacquer_stairs", p -> new Stairs(RED_LACQUER_PLANKS.get().defaultBlockState(), p), lacquer);
        RED_LACQUER_SLAB   = reg("red_lacquer_slab", SlabBlock::new, lacquer);
        RED_LACQUER_FENCE  = reg("red_lacquer_fence", FenceBlock::new, lacquer);
        // The gate takes LACQUER_WOOD, which is built on LACQUER_SET, so the gate and the door use
        // the same set type.
        RED_LACQUER_FENCE_GATE = reg("red_lacquer_fence_gate", p -> new FenceGateBlock(LACQUER_WOOD, p), lacquer);
        // The single-argument strength(3.0f) sets both hardness and resistance to 3.0, so the
        // door's hardness rises from 2.0 while its resistance stays at 3.0. noOcclusion keeps
        // neighbouring faces rendered past its partial shape.
        RED_LACQUER_DOOR = regDoor("red_lacquer_door", p -> new Door(LACQUER_SET, p),
                p -> lacquer.apply(p).strength(3.0f).noOcclusion());
        // Gets the same property overrides as the door but a simple block item through reg.
        RED_LACQUER_TRAPDOOR = reg("red_lacquer_trapdoor", p -> new TrapDoor(LACQUER_SET, p),
                p -> lacquer.apply(p).strength(3.0f).noOcclusion());
        // Like the roof ridges, the pillar is a RotatedPillarBlock, so it has an axis.
        RED_LACQUER_PILLAR = reg("red_lacquer_pillar", RotatedPillarBlock::new, lacquer);

        // 6 lattice variants (wood × pattern).
        for (String wood : LATTICE_WOODS) {
            // The nested loop makes the order wood-major, for example "red_grid_lattice" first and
            // "dark_cloud_lattice" last.
            for (String pattern : LATTICE_PATTERNS) {
                // "red" gives CRIMSON_STEM and any other wood gives PODZOL. strength(0.8f) sets
                // hardness and resistance together.
                LATTICES.add(reg(wood + "_" + pattern + "_lattice", Lattice::new,
                        p -> p.mapColor(wood.equals("red") ? MapColor.CRIMSON_STEM : MapColor.PODZOL)
                                .strength(0.8f).sound(SoundType.WOOD).noOcclusion()));
            }
        }

        // The light function ignores the state, so standing and hanging lanterns both emit level
        // 14.
        RED_PAPER_LANTERN = reg("red_paper_lantern", PaperLanternBlock::new,
                p -> p.mapColor(MapColor.COLOR_RED).strength(0.5f).sound(SoundType.LANTERN).noOcclusion()
                        .lightLevel(s -> 14));

        // Courtyard bricks — grey stone.
        final UnaryOperator<BlockBehaviour.Properties> brick = p -> p
                .mapColor(MapColor.COLOR_GRAY).strength(1.8f, 6.0f).sound(SoundType.STONE).requiresCorrectToolForDrops();
        // The brick set uses hardness 1.8, resistance 6.0, stone sounds and requires the correct
        // tool for drops, and all four blocks share it.
        COURTYARD_BRICK = reg("courtyard_brick", Block::new, brick);
        COURTYARD_BRICK_STAIRS = reg("courtyard_brick_stairs", p -> new Stairs(COURTYARD_BRICK.get().defaultBlockState(), p), brick);
        COURTYARD_BRICK_SLAB   = reg("courtyard_brick_slab", SlabBlock::new, brick);
        COURTYARD_BRICK_WALL   = reg("courtyard_brick_wall", WallBlock::new, brick);

        // Bluestone — light blue stone for paths and walls.
        final UnaryOperator<BlockBehaviour.Properties> blue = p -> p
                .mapColor(MapColor.COLOR_LIGHT_BLUE).strength(1.8f, 6.0f).sound(SoundType.STONE).requiresCorrectToolForDrops();
        // Bluestone repeats the brick strength, sound and tool rule, and differs only in its light
        // blue map colour.
        BLUESTONE_PAVING = reg("bluestone_paving", Block::new, blue);
        BLUESTONE_PAVING_STAIRS = reg("bluestone_paving_stairs", p -> new Stairs(BLUESTONE_PAVING.get().defaultBlockState(), p), blue);
        BLUESTONE_PAVING_SLAB   = reg("bluestone_paving_slab", SlabBlock::new, blue);
        BLUESTONE_PAVING_WALL   = reg("bluestone_paving_wall", WallBlock::new, blue);

        // Purple blossom canopy: untinted leaves with cherry petal particles
        // and no ambient leaf sound.
        PURPLE_BLOSSOM_LEAVES = reg("purple_blossom_leaves",
                p -> new UntintedParticleLeavesBlock(
                        0.1f,
                        ParticleTypes.CHERRY_LEAVES,
                        AmbientLeavesBlockSoundPlayer.noAmbientSound(),
                        p),
                p -> p.mapColor(MapColor.COLOR_PURPLE)
                        .strength(0.2f)
                        .randomTicks()
                        .sound(SoundType.CHERRY_LEAVES)
                        .noOcclusion()
                        .isValidSpawn((state, level, pos, type) -> false)
                        .isSuffocating((state, level, pos) -> false)
                        .isViewBlocking((state, level, pos, box) -> false)
                        .ignitedByLava()
                        .pushReaction(PushReaction.POPPED)
                        .isRedstoneConductor((state, level, pos) -> false));
    }

    /**
     * Hands the id, factory and property operator to the block register, then registers a simple
     * block item for the same holder. It adds the holder to ALL and returns it, so each caller
     * keeps a typed field.
     */
    private static <B extends Block> DeferredBlock<B> reg(String id,
            Function<BlockBehaviour.Properties, B> f,
            UnaryOperator<BlockBehaviour.Properties> props) {
        final DeferredBlock<B> b = BLOCKS.registerBlock(id, f, props);
        ITEMS.registerSimpleBlockItem(b);
        ALL.add(b);
        return b;
    }

    /** Registers a door block with a two-block-tall item instead of a simple block item. */
    private static <B extends Block> DeferredBlock<B> regDoor(String id,
            Function<BlockBehaviour.Properties, B> f,
            UnaryOperator<BlockBehaviour.Properties> props) {
        // Same as reg except for the item. The item factory calls b.get() only when the item is
        // constructed, after the block entry exists.
        final DeferredBlock<B> b = BLOCKS.registerBlock(id, f, props);
        // Tall doubles need the two-part item, not simple-block placement.
        ITEMS.registerItem(id,
                p -> new DoubleHighBlockItem(b.get(),
                        p.useBlockDescriptionPrefix()));
        // Door holders go into ALL just like those from reg, so ALL covers every block.
        ALL.add(b);
        return b;
    }

    /**
     * Must run once with the mod event bus. Attaching both registers is what triggers creation of
     * the blocks and items queued by the static initializer.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }

    /**
     * Adds no behaviour, and every stair factory in this class returns this type, each built from
     * its base block's default state.
     */
    private static final class Stairs extends StairBlock {
        Stairs(BlockState base, BlockBehaviour.Properties p) {
            super(base, p);
        }
    }

    /**
     * Adds no behaviour beyond DoorBlock, and is used only for the lacquer door with LACQUER_SET.
     */
    private static final class Door extends DoorBlock {
        Door(BlockSetType t, BlockBehaviour.Properties p) {
            super(t, p);
        }
    }

    /**
     * Adds no behaviour beyond TrapDoorBlock, and is used only for the lacquer trapdoor with
     * LACQUER_SET.
     */
    private static final class TrapDoor extends TrapDoorBlock {
        TrapDoor(BlockSetType t, BlockBehaviour.Properties p) {
            super(t, p);
        }
    }

    /** Window lattice pane; connects to neighbours like iron bars. */
    public static final class Lattice extends IronBarsBlock {
        /**
         * Inherits the iron-bar connection logic unchanged, and only the properties passed in
         * differ.
         */
        Lattice(BlockBehaviour.Properties p) {
            super(p);
        }
    }

    /** Lantern with a larger paper-lantern outline; the hanging variant reaches
        the full block height. */
    public static final class PaperLanternBlock extends LanternBlock {
        // Standing (on the floor) outline.
        private static final VoxelShape SHAPE_STANDING =
                Block.box(3.5, 0.0, 3.5, 12.5, 15.0, 12.5);
        // Hanging (from the ceiling) outline, up to the top of the block.
        private static final VoxelShape SHAPE_HANGING =
                Block.box(3.5, 0.0, 3.5, 12.5, 16.0, 12.5);

        /**
         * Receives the lantern properties from the static initializer, including light level 14
         * and noOcclusion.
         */
        PaperLanternBlock(BlockBehaviour.Properties p) {
            super(p);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            // HANGING is LanternBlock's state property. Both boxes span 3.5 to 12.5 sixteenths on
            // x and z, a centred 9/16-wide column, and differ only in height: 15/16 when standing
            // and the full 16/16 when hanging.
            return state.getValue(LanternBlock.HANGING) ? SHAPE_HANGING : SHAPE_STANDING;
        }
    }
}
