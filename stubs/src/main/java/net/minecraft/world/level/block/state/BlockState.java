// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with values for its properties. States are made once per block and value set, so == compares them. */
public class BlockState {
    /** Encodes as {Name: block id, Properties: {name: value}}, as saved worlds and templates do. */
    public static final Codec<BlockState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("Name").forGetter(s -> s.getBlock().getKey().identifier()),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of()).forGetter(BlockState::propertyNames)
    ).apply(i, BlockState::fromNames));

    private final Block owner;
    private final Map<Property<?>, Object> values;

    public BlockState(Block owner, Map<Property<?>, Object> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() {
        return owner;
    }

    public Holder<Block> getBlockHolder() {
        return owner.builtInRegistryHolder();
    }

    // ---- properties ----

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        Map<Property<?>, Comparable<?>> out = new LinkedHashMap<>();
        for (Map.Entry<Property<?>, Object> e : values.entrySet()) out.put(e.getKey(), (Comparable<?>) e.getValue());
        return out;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Object v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return (T) v;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
        return Optional.ofNullable((T) values.get(property));
    }

    public <T extends Comparable<T>> T getValueOrElse(Property<T> property, T fallback) {
        return getOptionalValue(property).orElse(fallback);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        return with(property, value);
    }

    /** For callers that hold a property of unknown type: the value must be one of the property's values. */
    public BlockState setValue(Property<?> property, Object value) {
        return with(property, value);
    }

    private BlockState with(Property<?> property, Object value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        if (value.equals(values.get(property))) return this;
        Map<Property<?>, Object> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return owner.getStateDefinition().stateOf(next);
    }

    public <T extends Comparable<T>, V extends T> BlockState trySetValue(Property<T> property, V value) {
        return hasProperty(property) ? setValue(property, value) : this;
    }

    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        List<T> possible = property.getPossibleValues();
        int i = possible.indexOf(getValue(property));
        return setValue(property, possible.get((i + 1) % possible.size()));
    }

    // ---- identity ----

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return owner.isInTag(tag);
    }

    public boolean is(HolderSet<Block> blocks) {
        return blocks.contains(owner.builtInRegistryHolder());
    }

    public boolean is(ResourceKey<Block> key) {
        return key.equals(owner.getKey());
    }

    public boolean isAir() {
        return owner.properties().isAir;
    }

    // ---- plain physical answers ----

    public boolean isSolid() {
        // Solidity here is worked out from the block's air, collision, liquid and replaceable
        // flags, while Minecraft computes it from the state's collision shape, so a thin or
        // partial block can differ.
        return !isAir() && owner.properties().hasCollision && !liquid() && !owner.properties().replaceable;
    }

    public boolean liquid() {
        return owner.properties().liquid;
    }

    public boolean blocksMotion() {
        return isSolid();
    }

    public boolean canBeReplaced() {
        return isAir() || owner.properties().replaceable || liquid();
    }

    public boolean canBeReplaced(BlockPlaceContext context) {
        // The placement context is ignored here. Minecraft passes it to the block, so a slab or a
        // snow layer can accept a further placement that this stub refuses.
        return canBeReplaced();
    }

    public boolean isSolidRender() {
        return isSolid() && owner.properties().canOcclude;
    }

    public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
        // Level and position are ignored and the answer follows isSolidRender, while Minecraft
        // asks the block's own redstone-conductor predicate for that position.
        return isSolidRender();
    }

    public boolean isSuffocating(BlockGetter level, BlockPos pos) {
        // Level and position are ignored and the answer follows isSolidRender, while Minecraft
        // asks the block's own suffocation predicate for that position.
        return isSolidRender();
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
        // The direction is ignored, so every face counts as sturdy exactly when the state is
        // solid. Minecraft checks that face of the block's support shape.
        return isSolid();
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        // This follows isSolid, while Minecraft tests whether the collision shape at that position
        // is a full cube.
        return isSolid();
    }

    public boolean ignitedByLava() {
        return owner.properties().ignitedByLava;
    }

    public boolean requiresCorrectToolForDrops() {
        return owner.properties().requiresCorrectToolForDrops;
    }

    /** Whether the block ticks randomly in this state (a ripe crop no longer does). */
    public boolean isRandomlyTicking() {
        return owner.isRandomlyTicking(this);
    }

    public boolean hasBlockEntity() {
        return owner instanceof net.minecraft.world.level.block.EntityBlock;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return owner.properties().destroyTime;
    }

    public int getLightEmission() {
        return owner.properties().lightEmission.applyAsInt(this);
    }

    /** NeoForge: the light this state gives at a position. */
    public int getLightEmission(BlockGetter level, BlockPos pos) {
        // Level and position are ignored here. NeoForge asks the block, which can give a different
        // light for each position.
        return getLightEmission();
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return owner.properties().mapColor;
    }

    public SoundType getSoundType() {
        return owner.properties().soundType;
    }

    public PushReaction getPistonPushReaction() {
        return owner.properties().pushReaction;
    }

    public RenderShape getRenderShape() {
        return owner.getRenderShape(this);
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return owner.getShape(this, level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return owner.getCollisionShape(this, level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    public BlockState rotate(Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    public BlockState mirror(Mirror mirror) {
        return owner.mirror(this, mirror);
    }

    // ---- interaction, passed on to the block ----

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
        owner.randomTick(this, level, pos, random);
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
        owner.tick(this, level, pos, random);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void attack(Level level, BlockPos pos, Player player) {
        owner.attack(this, level, pos, player);
    }

    public void entityInside(Level level, BlockPos pos, Entity entity) {
        owner.entityInside(this, level, pos, entity, null, false);
    }

    public boolean triggerEvent(Level level, BlockPos pos, int id, int param) {
        return owner.triggerEvent(this, level, pos, id, param);
    }

    private Map<String, String> propertyNames() {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<Property<?>, Object> e : values.entrySet()) out.put(e.getKey().getName(), name(e.getKey(), e.getValue()));
        return out;
    }

    private static BlockState fromNames(Identifier id, Map<String, String> names) {
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        BlockState state = (block == null ? Blocks.AIR : block).defaultBlockState();
        for (Map.Entry<String, String> e : names.entrySet()) {
            Property<?> p = state.getBlock().getStateDefinition().getProperty(e.getKey());
            if (p != null) state = withName(state, p, e.getValue());
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withName(BlockState state, Property<T> p, String value) {
        return p.getValue(value).map(v -> state.setValue(p, v)).orElse(state);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Block{").append(owner.getId()).append('}');
        if (!values.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Object> e : values.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(e.getKey().getName()).append('=').append(name(e.getKey(), e.getValue()));
            }
            sb.append(']');
        }
        return sb.toString();
    }

    private static String name(Property<?> p, Object v) {
        return p.getName(v);
    }
}
