package com.syrobex.murimcraft.faction;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jspecify.annotations.Nullable;

/**
 * A hostile faction mob built on the vindicator: it hunts players its faction isn't friendly with,
 * treats warriors of its own faction as allies, and flees when badly hurt.
 */
public class FactionWarrior extends Vindicator {

    /** The faction this one fights for, or null until one is found. */
    private Identifier faction;

    public FactionWarrior(EntityType<? extends Vindicator> type, Level level) {
        super(type, level);
        // Keep these out of raids.
        setCanJoinRaid(false);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win. Fleeing at priority 1 overrides melee at priority 4.
        goalSelector.addGoal(0, new FloatGoal(this));
        // Below a third of its health, it flees from the player who last hurt it.
        goalSelector.addGoal(1, new AvoidEntityGoal<>(this, Player.class,
                p -> getHealth() < getMaxHealth() / 3.0F && p == getLastHurtByMob(),
                10.0F, 1.0, 1.3, EntitySelector.NO_CREATIVE_OR_SPECTATOR::test));
        goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.0, false));
        goalSelector.addGoal(8, new WaterAvoidingRandomStrollGoal(this, 0.6));
        goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(10, new RandomLookAroundGoal(this));
        // setAlertOthers makes nearby mobs of the same type also target the attacker.
        targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
        // Checks randomly, about one tick in 10. The target must be visible but need not be
        // reachable.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                // Any player not friendly with its faction.
                (t, level) -> hunts(t)));
    }

    /**
     * Whether this warrior would attack the target: anyone not friendly to its faction, or anyone
     * at all if it has no faction.
     */
    public boolean hunts(LivingEntity target) {
        // With no faction it hunts everyone.
        return faction().map(f -> Factions.attitude(target, f) != Standing.Attitude.FRIENDLY).orElse(true);
    }

    /**
     * The faction that runs this one, or empty.
     *
     * Looked up from the entity type tag {@code <faction namespace>:faction/<faction path>} and
     * cached once found.
     */
    public Optional<Identifier> faction() {
        // Only a found faction is cached. An untagged type searches the tags again on every call.
        // If several tags match, the last one iterated wins.
        if (faction == null) for (Identifier f : Factions.all(level().registryAccess()).keySet()) {
            TagKey<EntityType<?>> tag = TagKey.create(Registries.ENTITY_TYPE,
                    Identifier.fromNamespaceAndPath(f.getNamespace(), "faction/" + f.getPath()));
            if (getType().builtInRegistryHolder().is(tag)) faction = f;
        }
        return Optional.ofNullable(faction);
    }

    /** Whether this one carries the bandit captain tag. */
    public boolean isCaptain() {
        // These are the entity's string tags. The tag has to be present before finalizeSpawn runs,
        // because adding it later does not dress the entity.
        return entityTags().contains("murimcraft.bandit_captain");
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // super runs first, so the captain gear set afterwards replaces any equipment it set.
        SpawnGroupData out = super.finalizeSpawn(level, difficulty, reason, data);
        if (isCaptain()) dressCaptain();
        return out;
    }

    /** Iron gear, extra health and a hidden name for a captain. */
    private void dressCaptain() {
        setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
        // The armour never drops.
        setDropChance(EquipmentSlot.HEAD, 0);
        // Only the helmet and chestplate get a zero drop chance. The axe keeps the default chance.
        setDropChance(EquipmentSlot.CHEST, 0);
        AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
        // Adds 12 to the base value. A base of 24, for example, becomes 36.
        if (health != null) health.setBaseValue(health.getBaseValue() + 12);
        // Health is set after the raise, so the captain spawns at the new maximum.
        setHealth(getMaxHealth());
        setCustomName(Component.translatable("entity.murimcraft.green_forest_bandit_captain"));
        setCustomNameVisible(false);
    }

    /** Warriors of the same faction are allies, as are teammates. */
    @Override
    protected boolean considersEntityAsAlly(Entity other) {
        // Both warriors must have a faction. Two warriors without a faction are not allies by this
        // check.
        if (other instanceof FactionWarrior w && w.faction().isPresent() && w.faction().equals(faction())) {
            return true;
        }
        // Otherwise only a shared team makes an ally.
        return isAlliedTo(other.getTeam());
    }

    /** No raid buffs. */
    public void applyRaidBuffs(ServerLevel level, int wave, boolean isCaptain) {}
}
