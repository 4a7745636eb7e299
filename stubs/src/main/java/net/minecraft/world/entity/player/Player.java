// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A player: profile, inventory (whose slots hold the equipment), abilities, food, cooldowns and open menu. */
public class Player extends Avatar {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    protected FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private int sleepCounter;
    private Pose forcedPose;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        if (gameProfile != null && gameProfile.id() != null) {
            setUUID(gameProfile.id());
        }
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
            .add(Attributes.ATTACK_DAMAGE, 1.0)
            .add(Attributes.MOVEMENT_SPEED, 0.1)
            .add(Attributes.ATTACK_SPEED)
            .add(Attributes.BLOCK_INTERACTION_RANGE)
            .add(Attributes.ENTITY_INTERACTION_RANGE)
            .add(Attributes.BLOCK_BREAK_SPEED)
            .add(Attributes.MINING_EFFICIENCY)
            .add(Attributes.SWEEPING_DAMAGE_RATIO)
            .add(Attributes.LUCK);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile == null ? "Player" : gameProfile.name());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile == null ? "Player" : gameProfile.name();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    private net.minecraft.world.phys.Vec3 knownMovement;

    /** The movement the client last reported (the motion when none was). */
    @Override
    public net.minecraft.world.phys.Vec3 getKnownMovement() {
        return knownMovement != null ? knownMovement : super.getKnownMovement();
    }

    public void setKnownMovement(net.minecraft.world.phys.Vec3 movement) {
        this.knownMovement = movement;
    }

    // ---- game mode ----

    public boolean isCreative() {
        return abilities.instabuild;
    }

    public boolean hasInfiniteMaterials() {
        return isCreative();
    }

    /** By the abilities, or granted by the creative flight attribute above zero. */
    public boolean mayFly() {
        return abilities.mayfly || getAttributeValue(net.neoforged.neoforge.common.NeoForgeMod.CREATIVE_FLIGHT) > 0;
    }

    public void onUpdateAbilities() {
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    public boolean preventsBlockDrops() {
        return isCreative();
    }

    /**
     * Always true in this stub; the game checks whether the block needs a proper tool and whether
     * the held item is one.
     */
    public boolean hasCorrectToolForDrops(BlockState state) {
        return true;
    }

    /**
     * Always true in this stub; the game refuses when both players are on a team that disallows
     * friendly fire.
     */
    public boolean canHarmPlayer(Player other) {
        return true;
    }

    public double blockInteractionRange() {
        return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
    }

    public double entityInteractionRange() {
        return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
    }

    public float getLuck() {
        return (float) getAttributeValue(Attributes.LUCK);
    }

    // ---- equipment lives in the inventory ----

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) {
            return inventory.getSelectedItem();
        }
        return super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            inventory.setSelectedItem(stack);
            equipmentChanged(slot);
            return;
        }
        super.setItemSlot(slot, stack);
    }

    // ---- food and combat ----

    public void causeFoodExhaustion(float amount) {
        if (!abilities.invulnerable) {
            foodData.addExhaustion(amount);
        }
    }

    public boolean canEat(boolean canAlwaysEat) {
        return canAlwaysEat || foodData.needsFood() || isCreative();
    }

    public void resetAttackStrengthTicker() {
        this.attackStrengthTicker = 0;
    }

    public float getCurrentItemAttackStrengthDelay() {
        return (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0);
    }

    public float getAttackStrengthScale(float partialTick) {
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay()));
    }

    /**
     * A melee attack on the target with the attack damage attribute, scaled by attack strength. NeoForge's
     * AttackEntityEvent is posted first; cancelling it stops the attack.
     */
    public void attack(Entity target) {
        // Only base damage scaled linearly by attack strength: with damage 1.0 and scale 0.5 this
        // gives 1.0 × (0.2 + 0.4) = 0.6, whereas the game squares the scale (0.2 + 0.25 × 0.8 =
        // 0.4) and adds critical hits, knockback, sweeping and enchantment bonuses.
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.AttackEntityEvent(this, target)).isCanceled()) {
            return;
        }
        if (!(level() instanceof ServerLevel server) || !target.isAttackable()) {
            return;
        }
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2F + 0.8F * getAttackStrengthScale(0.5F));
        resetAttackStrengthTicker();
        if (target.hurtServer(server, damageSources().playerAttack(this), damage)) {
            setLastHurtMob(target);
        }
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return super.isInvulnerableTo(level, source) || abilities.invulnerable && !source.isCreativePlayerBypass();
    }

    /** Players stay in the level at death; the death event still fires. */
    @Override
    protected void tickDeath() {
        ++deathTime;
    }

    protected float getFlyingSpeed() {
        return abilities.flying && !isPassenger() ? (isSprinting() ? abilities.getFlyingSpeed() * 2.0F : abilities.getFlyingSpeed()) : 0.02F;
    }

    // ---- pose and sleep ----

    public Pose getForcedPose() {
        return forcedPose;
    }

    public void setForcedPose(Pose pose) {
        this.forcedPose = pose;
    }

    protected void updatePlayerPose() {
        if (forcedPose != null) {
            setPose(forcedPose);
        }
    }

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
        if (level() instanceof ServerLevel server) {
            if (this instanceof net.minecraft.server.level.ServerPlayer sp) {
                foodData.tick(sp);
            }
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                ItemStack stack = inventory.getItem(i);
                if (!stack.isEmpty()) {
                    EquipmentSlot slot = i == inventory.getSelectedSlot() ? EquipmentSlot.MAINHAND
                        : i == Inventory.SLOT_OFFHAND ? EquipmentSlot.OFFHAND : null;
                    stack.getItem().inventoryTick(stack, server, this, slot);
                }
            }
        }
        updatePlayerPose();
        if (isSleeping()) {
            sleepCounter = Math.min(100, sleepCounter + 1);
        } else {
            sleepCounter = 0;
        }
    }

    public boolean isSleepingLongEnough() {
        return isSleeping() && sleepCounter >= 100;
    }

    public int getSleepTimer() {
        return sleepCounter;
    }

    /** Lies down in the bed, unless its rule forbids sleeping here. */
    public com.mojang.datafixers.util.Either<BedSleepingProblem, net.minecraft.util.Unit> startSleepInBed(
            net.minecraft.world.level.block.AbstractBedBlock bed, BlockState state, net.minecraft.world.attribute.BedRule rule,
            net.minecraft.core.BlockPos pos) {
        // The bed rule is the only check; the game also refuses with TOO_FAR_AWAY, OBSTRUCTED or
        // NOT_SAFE, which this stub never returns.
        if (level() instanceof ServerLevel server && !rule.canSleep(server)) {
            return com.mojang.datafixers.util.Either.left(rule.asProblem());
        }
        startSleeping(pos);
        sleepCounter = 0;
        return com.mojang.datafixers.util.Either.right(net.minecraft.util.Unit.INSTANCE);
    }

    /** One tick of the player, as the server runs it. */
    public void doTick() {
        tick();
    }

    /** Wakes up, posting PlayerWakeUpEvent first. */
    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
            new net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent(this, wakeImmediately, updateLevelForSleepingPlayers));
        stopSleeping();
        sleepCounter = wakeImmediately ? 0 : 100;
    }

    // ---- items, menus, messages ----

    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        // throwRandomly is ignored and the item gets no motion, unlike the game, which tosses it
        // forward or scatters it.
        return drop(stack, throwRandomly, false);
    }

    /** Drops the stack as an item entity added to the level. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, net.minecraft.util.Prediction prediction) {
        // The prediction argument is ignored, and ownership is never kept on this path.
        return drop(stack, throwRandomly, false);
    }

    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (retainOwnership) {
            item.setThrower(this);
        }
        level().addFreshEntity(item);
        return item;
    }

    public boolean addItem(ItemStack stack) {
        return inventory.add(stack);
    }

    private int containerCounter;

    /** Makes the provider's menu and makes it the open one. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        this.containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /** NeoForge: opens the menu; the extra data writer is for the client and is not needed here. */
    public OptionalInt openMenu(MenuProvider provider, java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) {
        return openMenu(provider);
    }

    public void closeContainer() {
        // Only swaps the open menu back; the game also notifies the old menu that it was removed.
        this.containerMenu = inventoryMenu;
    }

    public void openItemGui(ItemStack stack, InteractionHand hand) {
    }

    public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) {
            sendOverlayMessage(message);
        } else {
            sendSystemMessage(message);
        }
    }

    public void sendSystemMessage(Component message) {
    }

    public void sendOverlayMessage(Component message) {
    }

    public net.minecraft.server.permissions.PermissionSet permissions() {
        return net.minecraft.server.permissions.LevelBasedPermissionSet.forLevel(0);
    }

    public net.minecraft.world.level.GameType gameMode() {
        // Gives creative or survival from the instabuild ability alone, so adventure and spectator
        // never appear, unlike the game, which reports the player's actual mode.
        return isCreative() ? net.minecraft.world.level.GameType.CREATIVE : net.minecraft.world.level.GameType.SURVIVAL;
    }

    public void awardStat(net.minecraft.stats.Stats.Stat<?> stat) {
    }

    public void awardStat(net.minecraft.resources.Identifier custom) {
    }

    public void giveExperiencePoints(int points) {
        // Only the total grows; the game also advances experienceProgress and raises
        // experienceLevel.
        this.totalExperience += points;
    }

    public void giveExperienceLevels(int levels) {
        // When the sum drops below zero the level is clamped at zero, but progress and total are
        // left as they are, unlike the game, which resets both to zero.
        this.experienceLevel = Math.max(0, experienceLevel + levels);
    }

    public static class BedSleepingProblem {
        public static final BedSleepingProblem TOO_FAR_AWAY =
            new BedSleepingProblem(Component.translatable("block.minecraft.bed.too_far_away"));
        public static final BedSleepingProblem OBSTRUCTED =
            new BedSleepingProblem(Component.translatable("block.minecraft.bed.obstructed"));
        public static final BedSleepingProblem OTHER_PROBLEM = new BedSleepingProblem(null);
        public static final BedSleepingProblem NOT_SAFE =
            new BedSleepingProblem(Component.translatable("block.minecraft.bed.not_safe"));

        private final Component message;

        public BedSleepingProblem(Component message) {
            this.message = message;
        }

        public Component message() {
            return message;
        }
    }
}
