// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.loot.LootTable;

/** A mob: target, goals (kept, not run), navigation and controls as plain holders, persistence and leash. */
public class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected PathNavigation navigation;
    protected LookControl lookControl;
    protected MoveControl moveControl;
    private final Sensing sensing;
    private final Brain<?> brain = new Brain<>();
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    protected int xpReward;
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private boolean aggressive;
    private boolean leftHanded;
    private BlockPos homePos = BlockPos.ZERO;
    private int homeRadius = -1;
    private Entity leashHolder;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = createNavigation(level);
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.sensing = new Sensing(this);
        registerGoals();
    }

    @Override
    public void saveWithoutId(net.minecraft.world.level.storage.ValueOutput output) {
        output.putBoolean("NoAI", noAi);
        output.putBoolean("PersistenceRequired", persistenceRequired);
        output.putBoolean("LeftHanded", leftHanded);
        if (hasHome()) {
            output.store("home_pos", BlockPos.CODEC, homePos);
            output.putInt("home_radius", homeRadius);
        }
        super.saveWithoutId(output);
    }

    @Override
    public void load(net.minecraft.world.level.storage.ValueInput input) {
        this.noAi = input.getBooleanOr("NoAI", false);
        this.persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        this.leftHanded = input.getBooleanOr("LeftHanded", false);
        this.homePos = input.read("home_pos", BlockPos.CODEC).orElse(BlockPos.ZERO);
        this.homeRadius = input.getIntOr("home_radius", -1);
        super.load(input);
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    /** A mob may spawn where the block below it is not air. */
    public static boolean checkMobSpawnRules(EntityType<? extends Mob> type, net.minecraft.world.level.LevelAccessor level,
            EntitySpawnReason reason, BlockPos pos, net.minecraft.util.RandomSource random) {
        // Minecraft also allows any spawner spawn and asks the block below whether it is a valid
        // spawn for the type; this stub only rejects air below.
        return !level.getBlockState(pos.below()).isAir();
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public Sensing getSensing() {
        return sensing;
    }

    public Brain<?> getBrain() {
        return brain;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Only customServerAiStep runs here, and only when AI is on and the level is a
        // ServerLevel; the real Mob also ticks sensing, the target and goal selectors, navigation
        // and the move, look and jump controls each server tick, so goals added to this stub never
        // act.
        if (!noAi && level() instanceof ServerLevel server) {
            customServerAiStep(server);
        }
    }

    protected void customServerAiStep(ServerLevel level) {
    }

    public LivingEntity getTarget() {
        return target;
    }

    /** Sets the target, as the change-target event leaves it. */
    public void setTarget(LivingEntity target) {
        net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent event =
            new net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent(this, target,
                net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        if (!event.isCanceled()) {
            this.target = event.getNewAboutToBeSetTarget();
        }
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    /** Drops every goal and target goal, so the mob stands as it was left. */
    public void removeFreeWill() {
        goalSelector.removeAllGoals(g -> true);
        targetSelector.removeAllGoals(g -> true);
    }

    /** Whether this mob steers what it rides: only with its AI on. */
    public boolean canControlVehicle() {
        return !isNoAi();
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public boolean requiresCustomPersistence() {
        return isPassenger();
    }

    public boolean removeWhenFarAway(double distSqr) {
        return true;
    }

    public boolean isAggressive() {
        return aggressive;
    }

    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }

    public boolean isLeftHanded() {
        return leftHanded;
    }

    public void setLeftHanded(boolean leftHanded) {
        this.leftHanded = leftHanded;
    }

    @Override
    public HumanoidArm getMainArm() {
        return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    public void setHomeTo(BlockPos pos, int radius) {
        this.homePos = pos;
        this.homeRadius = radius;
    }

    public BlockPos getHomePosition() {
        return homePos;
    }

    public int getHomeRadius() {
        return homeRadius;
    }

    public boolean hasHome() {
        return homeRadius != -1;
    }

    public void clearHome() {
        this.homeRadius = -1;
    }

    public boolean isWithinHome() {
        return isWithinHome(blockPosition());
    }

    public boolean isWithinHome(BlockPos pos) {
        if (homeRadius == -1) {
            return true;
        }
        double dx = homePos.getX() - pos.getX(), dy = homePos.getY() - pos.getY(), dz = homePos.getZ() - pos.getZ();
        return dx * dx + dy * dy + dz * dz < (double) homeRadius * homeRadius;
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    public float getDropChance(EquipmentSlot slot) {
        return dropChances.getOrDefault(slot, 0.085F);
    }

    public int getExperienceReward(ServerLevel level, Entity killer) {
        return xpReward;
    }

    /** The loot table of the mob's type in the data, if the type has one. */
    public Optional<ResourceKey<LootTable>> getLootTable() {
        return getType().getDefaultLootTable();
    }

    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        EntitySpawnReason reason, SpawnGroupData data) {
        // Returns the data untouched; Minecraft's Mob also adds a random follow-range modifier and
        // makes the mob left-handed by chance here.
        return data;
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return mobInteract(player, hand);
    }

    public InteractionResult interact(Player player, InteractionHand hand, net.minecraft.world.phys.Vec3 location) {
        return interact(player, hand);
    }

    public void swingForAttack(InteractionHand hand) {
        swing(hand);
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        return super.doHurtTarget(level, target);
    }

    // ---- leash ----

    public boolean canBeLeashed() {
        return false;
    }

    public boolean isLeashed() {
        return leashHolder != null;
    }

    public Entity getLeashHolder() {
        return leashHolder;
    }

    public void setLeashedTo(Entity holder, boolean broadcast) {
        // The broadcast flag is ignored; in Minecraft a true value on the server sends the leash
        // change to clients.
        this.leashHolder = holder;
    }

    public void dropLeash() {
        this.leashHolder = null;
    }

    @Override
    public LivingEntity getControllingPassenger() {
        // Minecraft also requires the passenger's own canControlVehicle to be true; this stub
        // accepts any Mob passenger while this mob's AI is on.
        return !isNoAi() && getFirstPassenger() instanceof Mob m ? m : null;
    }
}
