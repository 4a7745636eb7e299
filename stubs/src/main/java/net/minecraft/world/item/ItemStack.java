// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/** A stack of an item: its count and its components (starting as the item's defaults). */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    static {
        // The vanilla items are made (and bound to their blocks) before any stack is.
        Objects.requireNonNull(Items.AIR);
    }

    /** Saved components: those whose type has a codec and whose value differs from the item's default. */
    private static final Codec<Map<DataComponentType<?>, Object>> PATCH_CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encode(Map<DataComponentType<?>, Object> input, DynamicOps<T> ops, T prefix) {
            List<Pair<T, T>> entries = new ArrayList<>();
            for (Map.Entry<DataComponentType<?>, Object> e : input.entrySet()) {
                Codec<Object> codec = (Codec<Object>) e.getKey().codec();
                Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
                if (codec == null || id == null) {
                    continue;
                }
                DataResult<T> value = codec.encodeStart(ops, e.getValue());
                if (value.isSuccess()) {
                    entries.add(Pair.of(ops.createString(id.toString()), value.getOrThrow()));
                }
            }
            return DataResult.success(ops.createMap(entries.stream()));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<Pair<Map<DataComponentType<?>, Object>, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).map(stream -> {
                Map<DataComponentType<?>, Object> out = new LinkedHashMap<>();
                stream.forEach(p -> ops.getStringValue(p.getFirst()).result().ifPresent(name -> {
                    Identifier id = Identifier.tryParse(name);
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
                    if (type != null && type.codec() != null) {
                        ((Codec<Object>) type.codec()).parse(ops, p.getSecond()).result().ifPresent(v -> out.put(type, v));
                    }
                }));
                return Pair.of(out, ops.empty());
            });
        }
    };

    /**
     * The count may be any integer here, unlike Minecraft, whose item stack codec only accepts
     * counts from 1 to 99.
     */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(i -> i.group(
        BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(ItemStack::getItem),
        Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
        PATCH_CODEC.optionalFieldOf("components", Map.of()).forGetter(ItemStack::componentPatch)
    ).apply(i, ItemStack::fromSaved));

    /** As CODEC, and the empty stack as an empty map. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(ItemStack input, DynamicOps<T> ops, T prefix) {
            return input.isEmpty() ? DataResult.success(ops.createMap(java.util.stream.Stream.empty())) : CODEC.encode(input, ops, prefix);
        }

        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            boolean empty = ops.getMapValues(input).result().map(s -> s.findAny().isEmpty()).orElse(false);
            return empty ? DataResult.success(Pair.of(EMPTY, ops.empty())) : CODEC.decode(ops, input);
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC =
        ByteBufCodecs.fromCodecWithRegistries(OPTIONAL_CODEC);
    /**
     * Both stream codecs go through the map codec and accept the empty stack, unlike Minecraft,
     * where STREAM_CODEC refuses to write or read an empty stack.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
    /**
     * Enchantments are kept apart from the components, so CODEC never saves them, unlike
     * Minecraft, which holds them in the enchantments component and saves them with the stack.
     */
    private final Map<Holder<net.minecraft.world.item.enchantment.Enchantment>, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        if (this.item != null) {
            for (DataComponentType<?> type : this.item.components().keySet()) {
                components.put(type, this.item.components().get(type));
            }
        }
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components.putAll(components);
    }

    private ItemStack withEnchantments(Map<Holder<net.minecraft.world.item.enchantment.Enchantment>, Integer> from) {
        enchantments.putAll(from);
        return this;
    }

    private static ItemStack fromSaved(Item item, int count, Map<DataComponentType<?>, Object> patch) {
        ItemStack stack = new ItemStack(item, count);
        stack.components.putAll(patch);
        return stack;
    }

    /**
     * Only values that differ from the item's default are kept, so a default component removed
     * from the stack is not saved and comes back on load, unlike Minecraft, whose component patch
     * records removals too.
     */
    private Map<DataComponentType<?>, Object> componentPatch() {
        Map<DataComponentType<?>, Object> out = new LinkedHashMap<>();
        DataComponentMap defaults = getItem().components();
        for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet()) {
            if (!Objects.equals(defaults.get(e.getKey()), e.getValue())) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    // ---- item and count ----

    public boolean isEmpty() {
        return this == EMPTY || item == null || count <= 0 || item == Items.AIR;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int n) {
        setCount(count + n);
    }

    public void shrink(int n) {
        grow(-n);
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) {
            setCount(max);
        }
    }

    public void consume(int n, LivingEntity entity) {
        if (entity == null || !(entity instanceof Player p && p.hasInfiniteMaterials())) {
            shrink(n);
        }
    }

    public ItemStack consumeAndReturn(int n, LivingEntity entity) {
        ItemStack out = copyWithCount(n);
        consume(n, entity);
        return out;
    }

    public ItemStack split(int n) {
        int take = Math.min(n, getCount());
        ItemStack out = copyWithCount(take);
        shrink(take);
        return out;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components).withEnchantments(enchantments);
    }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack out = copy();
        out.setCount(n);
        return out;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack out = copy();
        setCount(0);
        return out;
    }

    public int getMaxStackSize() {
        // The stack's own max stack size component is ignored here, unlike Minecraft, which reads
        // that component.
        return isEmpty() ? 64 : isDamageableItem() ? 1 : item.getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1;
    }

    // ---- matching ----

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(ItemLike other) {
        return getItem() == other.asItem();
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    public boolean is(TagKey<Item> tag) {
        return ItemTagMembership.is(getItem(), tag);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) {
            return a.isEmpty() && b.isEmpty();
        }
        return a.getItem() == b.getItem() && a.components.equals(b.components) && a.enchantments.equals(b.enchantments);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    // ---- components ----

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T get(Supplier<? extends DataComponentType<? extends T>> type) {
        return get(type.get());
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public <T> T getOrDefault(Supplier<? extends DataComponentType<? extends T>> type, T fallback) {
        return getOrDefault(type.get(), fallback);
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    public boolean has(Supplier<? extends DataComponentType<?>> type) {
        return has(type.get());
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, Object value) {
        if (value == null) {
            return (T) components.remove(type);
        }
        return (T) components.put(type, value);
    }

    public <T> T set(Supplier<? extends DataComponentType<T>> type, T value) {
        return set(type.get(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    public <T> T remove(Supplier<? extends DataComponentType<? extends T>> type) {
        return remove(type.get());
    }

    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> change) {
        return set(type, (Object) change.apply(getOrDefault(type, fallback)));
    }

    public DataComponentMap getComponents() {
        return DataComponentMap.of(components);
    }

    // ---- enchantments ----

    public void enchant(Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment, int level) {
        if (level <= 0) {
            enchantments.remove(enchantment);
        } else {
            enchantments.put(enchantment, level);
        }
    }

    public Map<Holder<net.minecraft.world.item.enchantment.Enchantment>, Integer> getEnchantments() {
        return enchantments;
    }

    public boolean isEnchanted() {
        return !enchantments.isEmpty();
    }

    // ---- damage ----

    public int getMaxDamage() {
        Integer max = get(DataComponents.MAX_DAMAGE);
        return max == null ? 0 : max;
    }

    public int getDamageValue() {
        Integer d = get(DataComponents.DAMAGE);
        return d == null ? 0 : d;
    }

    /**
     * Damage is only floored at zero here, unlike Minecraft, which also caps it at the maximum
     * damage.
     */
    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, damage));
    }

    public boolean isDamageableItem() {
        return getMaxDamage() > 0 && !has(DataComponents.UNBREAKABLE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public void hurtAndBreak(int amount, ServerLevel level, LivingEntity owner, java.util.function.Consumer<Item> onBreak) {
        if (!isDamageableItem() || owner instanceof Player p && p.hasInfiniteMaterials()) {
            return;
        }
        // The level is not used, and enchantments never lower the damage taken here, unlike
        // Minecraft, where unbreaking can cut it.
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            setDamageValue(0);
            onBreak.accept(broken);
        }
    }

    public void hurtAndBreak(int amount, LivingEntity owner, EquipmentSlot slot) {
        ServerLevel level = owner != null && owner.level() instanceof ServerLevel s ? s : null;
        // The break callback does nothing here, unlike Minecraft, which tells the owner that the
        // item in that slot broke.
        hurtAndBreak(amount, level, owner, i -> {
        });
    }

    public void hurtAndBreak(int amount, LivingEntity owner, InteractionHand hand) {
        hurtAndBreak(amount, owner, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    // ---- names and looks ----

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) {
            return custom;
        }
        return getItem().getName(this);
    }

    public Component getItemName() {
        return getItem().getName(this);
    }

    public Component getDisplayName() {
        // The hover name is returned as it is, unlike Minecraft, which wraps it in brackets styled
        // by rarity with a hover event.
        return getHoverName();
    }

    public Rarity getRarity() {
        // Only the item's rarity is used, unlike Minecraft, which reads the stack's rarity
        // component and raises it when the stack is enchanted.
        return getItem().getRarity();
    }

    public boolean hasFoil() {
        Boolean glint = get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        return glint != null ? glint : getItem().isFoil(this);
    }

    public SwingAnimation getAttackAnimation() {
        SwingAnimation s = get(DataComponents.SWING_ANIMATION);
        return s != null ? s : SwingAnimation.DEFAULT;
    }

    /** The slot the stack is worn in: its equippable slot, or the main hand. */
    public EquipmentSlot getEquipmentSlot() {
        Equippable eq = get(DataComponents.EQUIPPABLE);
        return eq != null ? eq.slot() : EquipmentSlot.MAINHAND;
    }

    // ---- use, delegated to the item ----

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public InteractionResult useOn(UseOnContext context) {
        return getItem().useOn(context);
    }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) {
        return getItem().finishUsingItem(this, level, entity);
    }

    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) {
        getItem().releaseUsing(this, level, entity, timeLeft);
    }

    public int getUseDuration(LivingEntity entity) {
        return getItem().getUseDuration(this, entity);
    }

    public ItemUseAnimation getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public void inventoryTick(Level level, Entity entity, EquipmentSlot slot) {
        if (level instanceof ServerLevel server) {
            getItem().inventoryTick(this, server, entity, slot);
        }
    }

    public boolean hurtEnemy(LivingEntity target, LivingEntity attacker) {
        getItem().hurtEnemy(this, target, attacker);
        return true;
    }

    public void postHurtEnemy(LivingEntity target, LivingEntity attacker) {
        getItem().postHurtEnemy(this, target, attacker);
    }

    /** The damage source of an attack made with this stack. */
    public DamageSource getDamageSource(LivingEntity attacker) {
        return attacker instanceof Player p ? attacker.damageSources().playerAttack(p) : attacker.damageSources().mobAttack(attacker);
    }

    /** The tooltip: the name, then what the item adds. */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        // Only the name and the item's own text are listed, unlike Minecraft, which also adds
        // lines such as enchantments and attribute modifiers.
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, getOrDefault(DataComponents.TOOLTIP_DISPLAY,
            net.minecraft.world.item.component.TooltipDisplay.DEFAULT), lines::add, flag);
        return lines;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    @Override
    public int hashCode() {
        return Objects.hash(item, count);
    }
}
