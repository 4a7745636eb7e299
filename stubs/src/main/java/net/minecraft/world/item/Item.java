// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item;

import net.minecraft.world.item.component.Weapon;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.component.UseCooldown;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/** An item: its default components and the use callbacks that mod items override (plain defaults here). */
public class Item implements ItemLike {
    public static final com.mojang.serialization.Codec<net.minecraft.core.Holder<Item>> CODEC =
        net.minecraft.core.registries.BuiltInRegistries.ITEM.holderByNameCodec();
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");
    public static final int DEFAULT_MAX_STACK_SIZE = 64;

    private final DataComponentMap components;
    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    private final Item craftingRemainingItem;
    private final ResourceKey<Item> key;
    private final String descriptionId;
    private final boolean fireResistant;
    private final net.minecraft.core.Holder.Reference<Item> builtInRegistryHolder =
        ((net.minecraft.core.MappedRegistry<Item>) net.minecraft.core.registries.BuiltInRegistries.ITEM).createIntrusiveHolder(this);

    public Item(Properties properties) {
        this.components = properties.buildComponents();
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.key = properties.id;
        this.fireResistant = properties.fireResistant;
        // With no id this stub falls back to item.unnamed, whereas Minecraft throws a
        // NullPointerException because the id was not set.
        this.descriptionId = properties.descriptionId != null ? properties.descriptionId
            : key != null ? "item." + key.identifier().getNamespace() + "." + key.identifier().getPath().replace('/', '.')
            : "item.unnamed";
    }

    @Override
    public Item asItem() {
        return this;
    }

    public net.minecraft.core.Holder.Reference<Item> builtInRegistryHolder() {
        return builtInRegistryHolder;
    }

    public DataComponentMap components() {
        return components;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    public Rarity getRarity() {
        return rarity;
    }

    public boolean isFireResistant() {
        return fireResistant;
    }

    public Item getCraftingRemainder() {
        return craftingRemainingItem;
    }

    public ResourceKey<Item> getKey() {
        return key;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    public Component getName(ItemStack stack) {
        // The stack is ignored here, unlike Minecraft, which reads the stack's ITEM_NAME
        // component.
        return getName();
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public boolean isFoil(ItemStack stack) {
        // This stub always gives false, while Minecraft gives true for an enchanted stack.
        return false;
    }

    // ---- use callbacks (plain defaults) ----

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        if (consumable != null) {
            return consumable.startConsuming(player, stack, hand);
        }
        // Before passing, Minecraft also swaps a swappable equippable item into its equipment
        // slot; this stub just passes.
        return InteractionResult.PASS;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        return consumable != null ? consumable.onConsume(level, entity, stack) : stack;
    }

    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        return false;
    }

    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
    }

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        return consumable != null ? consumable.consumeTicks() : 0;
    }

    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        return consumable != null ? consumable.animation() : ItemUseAnimation.NONE;
    }

    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
    }

    public void onCraftedBy(ItemStack stack, Player player) {
    }

    public void onDestroyed(ItemEntity entity, DamageSource source) {
    }

    public float getAttackDamageBonus(Entity target, float damage, DamageSource source) {
        return 0.0F;
    }

    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
    }

    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
    }

    /** NeoForge: how long an item entity of this stack lasts. */
    public int getEntityLifespan(ItemStack stack, Level level) {
        return 6000;
    }

    @Override
    public String toString() {
        return key != null ? key.identifier().toString() : getClass().getSimpleName();
    }

    /** The settings an item is made from. */
    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        private final Map<DataComponentType<?>, Function<HolderLookup.Provider, ?>> delayed = new LinkedHashMap<>();
        int maxStackSize = DEFAULT_MAX_STACK_SIZE;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        Item craftingRemainingItem;
        ResourceKey<Item> id;
        String descriptionId;
        boolean fireResistant;
        FeatureFlagSet requiredFeatures = FeatureFlagSet.of();

        public Properties stacksTo(int max) {
            // This stub keeps the value only as a field, while Minecraft stores it as the
            // MAX_STACK_SIZE component.
            this.maxStackSize = max;
            return this;
        }

        public Properties durability(int damage) {
            this.maxDamage = damage;
            this.maxStackSize = 1;
            // Minecraft also sets the MAX_STACK_SIZE and DAMAGE components, but this stub sets
            // only MAX_DAMAGE.
            return component(DataComponents.MAX_DAMAGE, damage);
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties fireResistant() {
            this.fireResistant = true;
            return this;
        }

        public Properties food(FoodProperties food) {
            return food(food, Consumable.defaultFood());
        }

        public Properties food(FoodProperties food, Consumable consumable) {
            component(DataComponents.FOOD, food);
            return component(DataComponents.CONSUMABLE, consumable);
        }

        public Properties craftRemainder(Item item) {
            this.craftingRemainingItem = item;
            return this;
        }

        public Properties useCooldown(float seconds) {
            return component(DataComponents.USE_COOLDOWN, new UseCooldown(seconds));
        }

        public Properties attributes(ItemAttributeModifiers modifiers) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }

        public Properties sword(ToolMaterial material, float attackDamage, float attackSpeed) {
            this.maxDamage = material.durability();
            this.maxStackSize = 1;
            component(DataComponents.MAX_DAMAGE, material.durability());
            component(DataComponents.WEAPON, new Weapon(1));
            // Minecraft also adds the material's tool, enchantable and repairable components, but
            // this stub sets only durability, weapon and attributes.
            return attributes(ItemAttributeModifiers.forWeapon(material.attackDamageBonus() + attackDamage, attackSpeed));
        }

        /** A spear: durability from the material, its attack values as attribute modifiers and its kinetic charge (delay and damage multiplier); the other numbers shape the charge. */
        public Properties spear(ToolMaterial material, float attackDuration, float damageMultiplier, float delay,
                                float dismountTime, float dismountThreshold, float knockbackTime, float knockbackThreshold,
                                float damageTime, float damageThreshold) {
            this.maxDamage = material.durability();
            this.maxStackSize = 1;
            component(DataComponents.MAX_DAMAGE, material.durability());
            component(DataComponents.KINETIC_WEAPON, new KineticWeapon((int) (delay * 20.0F), damageMultiplier));
            return attributes(ItemAttributeModifiers.forWeapon(material.attackDamageBonus() * damageMultiplier, -4.0F + 1.0F / attackDuration));
        }

        public Properties humanoidArmor(ArmorMaterial material, ArmorType type) {
            this.maxDamage = type.getDurability(material.durability());
            this.maxStackSize = 1;
            component(DataComponents.MAX_DAMAGE, maxDamage);
            attributes(material.createAttributes(type));
            return component(DataComponents.EQUIPPABLE, material.equippable(type));
        }

        public Properties equippableUnswappable(EquipmentSlot slot) {
            return component(DataComponents.EQUIPPABLE, net.minecraft.world.item.equipment.Equippable.builder(slot).build());
        }

        public Properties jukeboxPlayable(ResourceKey<JukeboxSong> song) {
            // The song is ignored here, unlike Minecraft, which sets the JUKEBOX_PLAYABLE
            // component.
            return this;
        }

        public Properties repairable(TagKey<Item> repairItems) {
            // The tag is ignored here, unlike Minecraft, which sets the REPAIRABLE component.
            return this;
        }

        public Properties repairable(Item repairItem) {
            // The item is ignored here as well, while Minecraft sets REPAIRABLE from it.
            return this;
        }

        /** Sets the component; a null value removes it. */
        public <T> Properties component(DataComponentType<T> type, T value) {
            if (value == null) {
                components.remove(type);
            } else {
                components.put(type, value);
            }
            return this;
        }

        public <T> Properties delayedComponent(DataComponentType<T> type, Function<HolderLookup.Provider, T> factory) {
            delayed.put(type, factory);
            return this;
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties overrideDescription(String id) {
            this.descriptionId = id;
            return this;
        }

        public Properties useItemDescriptionPrefix() {
            // This does nothing here, so an earlier overrideDescription or
            // useBlockDescriptionPrefix stays; Minecraft resets the description to the item
            // prefix.
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            // Minecraft derives the block prefix from the id when the item is built, so setId may
            // come later; this stub needs setId first, or it leaves the description as it was.
            if (id != null) {
                this.descriptionId = "block." + id.identifier().getNamespace() + "." + id.identifier().getPath().replace('/', '.');
            }
            return this;
        }

        public Properties requiredFeatures(FeatureFlagSet flags) {
            this.requiredFeatures = flags;
            return this;
        }

        /** The default components; delayed ones are made with no registry access. */
        DataComponentMap buildComponents() {
            Map<DataComponentType<?>, Object> all = new LinkedHashMap<>(components);
            for (Map.Entry<DataComponentType<?>, Function<HolderLookup.Provider, ?>> e : delayed.entrySet()) {
                try {
                    Object v = e.getValue().apply(null);
                    if (v != null) {
                        all.put(e.getKey(), v);
                    }
                } catch (RuntimeException ignored) {
                    // A factory that needs registries leaves its component unset.
                }
            }
            return DataComponentMap.of(all);
        }
    }

    /** What a tooltip may look up. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
            @Override
            public HolderLookup.Provider registries() {
                return null;
            }
        };

        HolderLookup.Provider registries();

        default float tickRate() {
            return 20.0F;
        }

        static TooltipContext of(Level level) {
            // The level is ignored here and EMPTY, with null registries, comes back; Minecraft's
            // context carries the level's registry access and tick rate.
            return EMPTY;
        }

        static TooltipContext of(HolderLookup.Provider registries) {
            return () -> registries;
        }
    }
}
