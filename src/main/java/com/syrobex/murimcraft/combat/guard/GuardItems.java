package com.syrobex.murimcraft.combat.guard;

import com.syrobex.murimcraft.combat.style.Styles;
import com.syrobex.murimcraft.compat.combat.CombatModCompat;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.BlocksAttacks;

import org.jspecify.annotations.Nullable;

/**
 * GuardItems — which items guard, and the vanilla {@link BlocksAttacks} component built for them.
 *
 * Tagged items without their own blocking component get a cached component built from the guard rules
 * for their weapon path.
 */
public final class GuardItems {

    /** Melee weapons. */
    public static final TagKey<Item> WEAPONS = TagKey.create(Registries.ITEM, id("combat/weapons"));
    /** Items that raise the guard. */
    public static final TagKey<Item> GUARDS = TagKey.create(Registries.ITEM, id("combat/guards"));
    /** Mobs that break any guard they hit. */
    public static final TagKey<EntityType<?>> BREAKERS = TagKey.create(Registries.ENTITY_TYPE, id("combat/guard_breakers"));
    /** Mobs whose attacks pass every guard. */
    public static final TagKey<EntityType<?>> UNBLOCKABLE_MOBS = TagKey.create(Registries.ENTITY_TYPE, id("combat/unblockable"));
    /** Damage types that bypass the guard component. */
    public static final TagKey<DamageType> UNBLOCKABLE = TagKey.create(Registries.DAMAGE_TYPE, id("combat/unblockable"));
    /** Technique damage — guarded only in part, depending on the defender's realm. */
    public static final TagKey<DamageType> TECHNIQUE = TagKey.create(Registries.DAMAGE_TYPE, id("combat/technique"));

    private static final Identifier BLOCK_SOUND = id("feel.block_sloppy");

    private GuardItems() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("murimcraft", path);
    }

    /** Whether the stack raises the guard — an item that already carries the vanilla component handles itself. */
    public static boolean guards(ItemStack stack) {
        // Items with their own blocking or kinetic component are left to vanilla; a compat switch
        // can turn every guard off.
        return !stack.isEmpty() && stack.is(GUARDS)
                && !stack.has(DataComponents.BLOCKS_ATTACKS)
                && !stack.has(DataComponents.KINETIC_WEAPON)
                && !CombatModCompat.guardOff();
    }

    /**
     * Whether this use click raises the guard: main hand only, a guarding item that is not a trident,
     * and no blocking item in the off hand.
     */
    public static boolean startsGuard(LivingEntity user, InteractionHand hand, ItemStack stack) {
        if (hand != InteractionHand.MAIN_HAND || !guards(stack)) return false;
        if (stack.getItem() instanceof TridentItem) return false;
        // A blocking off-hand item such as a shield takes precedence over the weapon guard.
        return !user.getOffhandItem().has(DataComponents.BLOCKS_ATTACKS);
    }

    /** The live component for a raised guard: the item's own, else the one built for its weapon path. */
    public static @Nullable BlocksAttacks blocksAttacks(ItemStack stack, LivingEntity user) {
        BlocksAttacks own = stack.get(DataComponents.BLOCKS_ATTACKS);
        if (own == null && guards(stack)) {
            GuardRules rules = GuardRules.of(user.level().registryAccess());
            // Tridents only guard for the first few ticks of use.
            if (stack.getItem() instanceof TridentItem) {
                // Once use passes tridentTicks no component is returned, so the trident no longer
                // blocks.
                if (user.getTicksUsingItem() >= rules.tridentTicks()) return null;
            }
            // A disabled mob (after a break) cannot raise: no component = no block = the hit lands.
            if (user instanceof Mob && Guard.disabled(user)) return null;
            // Built or cached per weapon path; a null path still gets the rules' path entry for
            // null.
            return component(user.level().registryAccess(), rules, WeaponPaths.pathOf(user.level().registryAccess(), stack));
        }
        return own;
    }

    /**
     * RegistryAccess is part of the key so components holding a bypass tag from one registry set
     * are not reused with another.
     */
    private record Key(RegistryAccess access, GuardRules rules, @Nullable Identifier path) {}

    /** Components cached per access × rules × path. */
    private static final Map<Key, BlocksAttacks> CACHE = new ConcurrentHashMap<>();

    public static BlocksAttacks component(RegistryAccess access, GuardRules rules, @Nullable Identifier path) {
        Key key = new Key(access, rules, path);
        BlocksAttacks c = CACHE.get(key);
        if (c != null) return c;
        // Cleared all at once rather than evicted; racing threads may rebuild an entry twice,
        // which is harmless because the result is the same.
        if (CACHE.size() > 64) CACHE.clear(); // keep the cache bounded; entries rebuild on next use
        GuardRules.PathGuard g = rules.path(path);
        Optional<HolderSet<DamageType>> bypass = access.lookup(Registries.DAMAGE_TYPE)
                .flatMap(r -> r.get(UNBLOCKABLE))
                .map(t -> (HolderSet<DamageType>) t);
        Optional<Holder<SoundEvent>> sound = BuiltInRegistries.SOUND_EVENT.get(BLOCK_SOUND).map(h -> h);
        // Zero block delay makes the guard active on the first use tick, which the parry window
        // depends on.
        c = new BlocksAttacks(0.0F, 1.0F,
                List.of(new BlocksAttacks.DamageReduction(g.angle(), Optional.empty(), 0.0F, g.reduction())),
                new BlocksAttacks.ItemDamageFunction(3.0F, 1.0F, 1.0F),
                bypass, sound, Optional.of(SoundEvents.SHIELD_BREAK));
        CACHE.put(key, c);
        return c;
    }

    /** True while the entity is using a guarding item that currently has a blocking component. */
    public static boolean guarding(LivingEntity e) {
        if (!e.isUsingItem()) return false;
        ItemStack use = e.getUseItem();
        // Both checks are needed: a disabled mob or a trident past its window uses a guard item
        // yet has no component.
        return guards(use) && blocksAttacks(use, e) != null;
    }

    /** Sect id of any entity that can carry one — sect villagers, sect masters, or the cultivation attachment. */
    public static @Nullable Identifier sect(LivingEntity e) {
        if (e instanceof SectVillager v) return v.sect();
        if (e instanceof SectMaster m) return m.sect();
        return e.hasData(MurimAttachments.CULTIVATION)
                ? MurimAttachments.get(e).sect().orElse(null) : null;
    }

    /** Movement speed while guarding: the sect's value if positive, else the weapon path's. */
    public static float speed(Player player, ItemStack use) {
        GuardRules rules = GuardRules.of(player.level().registryAccess());
        GuardRules.SectGuard sect = Styles.sectGuard(player, rules);
        // Zero or negative means "no sect override", so the path speed applies.
        if (sect.speed() > 0) return sect.speed();
        return rules.path(WeaponPaths.pathOf(player.level().registryAccess(), use)).speed();
    }
}
