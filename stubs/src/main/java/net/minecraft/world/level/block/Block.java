// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A kind of block: its settings, its states and the behaviour that mod blocks override. */
public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = 4;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    /** Every block state gets a number when it is first made; the number finds the state again. */
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    private static final Map<Item, Block> BY_ITEM = new HashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private Item item;
    private final Holder.Reference<Block> holder;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(values -> {
            BlockState s = new BlockState(this, values);
            BLOCK_STATE_REGISTRY.add(s);
            return s;
        });
        this.defaultBlockState = stateDefinition.any();
        this.holder = ((MappedRegistry<Block>) BuiltInRegistries.BLOCK).createIntrusiveHolder(this);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    /** This block's default state with the values of the other state's properties that it shares. */
    public BlockState withPropertiesOf(BlockState other) {
        BlockState out = defaultBlockState();
        for (net.minecraft.world.level.block.state.properties.Property<?> p : other.getProperties()) {
            if (out.hasProperty(p)) out = copy(other, out, p);
        }
        return out;
    }

    private static <T extends Comparable<T>> BlockState copy(BlockState from, BlockState to, net.minecraft.world.level.block.state.properties.Property<T> p) {
        return to.setValue(p, from.getValue(p));
    }

    // ---- identity ----

    /** The block's registry key: from the registry once registered, else as set on its properties. */
    public ResourceKey<Block> getKey() {
        return holder.unwrapKey().orElse(properties.id);
    }

    /** The id as text, for messages. */
    public String getId() {
        ResourceKey<Block> key = getKey();
        return key == null ? getClass().getSimpleName() : String.valueOf(key.identifier());
    }

    public Holder.Reference<Block> builtInRegistryHolder() {
        return holder;
    }

    public String getDescriptionId() {
        ResourceKey<Block> key = getKey();
        if (key == null) return "block.unknown";
        return "block." + key.identifier().getNamespace() + "." + key.identifier().getPath();
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    /** The block's item, or air when the block has none. */
    @Override
    public Item asItem() {
        return item != null ? item : net.minecraft.world.item.Items.AIR;
    }

    /** Set by the block's item when it is made, so that asItem and byItem answer. */
    public static void bindItem(Block block, Item item) {
        block.item = item;
        BY_ITEM.put(item, block);
    }

    public static Block byItem(Item item) {
        // The game gets the block from the item itself; this stub answers only from the map
        // bindItem fills, so an item never bound gives air.
        Block b = BY_ITEM.get(item);
        return b == null ? Blocks.AIR : b;
    }

    public boolean isInTag(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.get(tag).map(set -> set.contains(holder)).orElse(false);
    }

    public static int getId(BlockState state) {
        return state == null ? 0 : BLOCK_STATE_REGISTRY.getId(state);
    }

    public static BlockState stateById(int id) {
        BlockState s = BLOCK_STATE_REGISTRY.byId(id);
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    public SoundType getSoundType(BlockState state) {
        return properties.soundType;
    }

    public float getExplosionResistance() {
        return properties.explosionResistance;
    }

    public float getFriction() {
        return properties.friction;
    }

    public float getSpeedFactor() {
        return properties.speedFactor;
    }

    public float getJumpFactor() {
        return properties.jumpFactor;
    }

    // ---- placing and breaking ----

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The game also spawns break particles and sends a destroy game event here; this stub just
        // hands the state back.
        return state;
    }

    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity, ItemStack tool) {
        // The game also counts the mined-block statistic and adds food exhaustion before the
        // drops; this stub only drops.
        dropResources(state, level, pos, blockEntity, player, tool);
    }

    public void destroy(net.minecraft.world.level.LevelAccessor level, BlockPos pos, BlockState state) {
    }

    public void animateTick(BlockState state, Level level, BlockPos pos, net.minecraft.util.RandomSource random) {
    }

    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
    }

    /**
     * The game's default hurts the entity for its fall; with this empty body, landing on a block
     * deals no fall damage.
     */
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, double fallDistance) {
    }

    // ---- drops ----

    /** The items a block drops; plain stand-in: the block's own item, unless it has no loot table. */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        return getDrops(state, level, pos, blockEntity, null, ItemStack.EMPTY);
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity,
            Entity entity, ItemStack tool) {
        LootParams.Builder params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.TOOL, tool == null ? ItemStack.EMPTY : tool)
                .withOptionalParameter(LootContextParams.THIS_ENTITY, entity)
                .withOptionalParameter(LootContextParams.BLOCK_ENTITY, blockEntity)
                .withParameter(LootContextParams.BLOCK_STATE, state);
        return new ArrayList<>(state.getBlock().getDrops(state, params));
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        dropResources(state, level, pos, null, null, ItemStack.EMPTY);
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity) {
        dropResources(state, level, pos, blockEntity, null, ItemStack.EMPTY);
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        if (level instanceof ServerLevel server) {
            for (ItemStack stack : getDrops(state, server, pos, blockEntity, entity, tool)) popResource(level, pos, stack);
        }
    }

    /** Drops the stack as an item entity at the centre of the block. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide() || stack.isEmpty()) return;
        // The game scatters each drop by a random offset, sets the default pickup delay and skips
        // drops when the block-drop game rule is off; this stub puts the item exactly at the
        // centre with none of that.
        ItemEntity item = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        level.addFreshEntity(item);
    }

    // ---- shapes ----

    /** A box in sixteenths of a block. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    public static VoxelShape column(double width, double y1, double y2) {
        return box(8.0 - width / 2.0, y1, 8.0 - width / 2.0, 8.0 + width / 2.0, y2, 8.0 + width / 2.0);
    }

    @Override
    public String toString() {
        return "Block{" + getId() + "}";
    }
}
