// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;

/** A thing in a level: position, rotation, motion, id, tags, name, riding and removal, kept as plain fields. */
public class Entity extends net.neoforged.neoforge.attachment.AttachmentHolder
    implements net.minecraft.network.syncher.SyncedDataHolder {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;

    public int tickCount;
    public int invulnerableTime;
    public double fallDistance;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean hurtMarked;
    public boolean noPhysics;
    public boolean needsSync;
    public boolean syncVelocity;
    public boolean syncPosition;
    public boolean blocksBuilding;
    private boolean onGround;

    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private Component customName;
    private boolean customNameVisible;
    private boolean glowing;
    private boolean noGravity;
    private boolean silent;
    private boolean invulnerable;
    private boolean permanentlyInvulnerable;
    private boolean invisible;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private int remainingFireTicks;
    private int ticksFrozen;
    private int portalCooldown;
    private int airSupply = 300;
    private Pose pose = Pose.STANDING;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.scalable(0.6F, 1.8F) : type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    // ---- identity ----

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return DAMAGE_SOURCES;
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    // ---- position and rotation ----

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getX(double scale) {
        return x + getBbWidth() * scale;
    }

    public double getY(double scale) {
        return y + getBbHeight() * scale;
    }

    public double getZ(double scale) {
        return z + getBbWidth() * scale;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return new BlockPos(getBlockX(), getBlockY(), getBlockZ());
    }

    /** The block the entity stands on: the one just under its feet. */
    public BlockPos getOnPos() {
        return BlockPos.containing(x, y - 0.2, z);
    }

    public net.minecraft.world.level.ChunkPos chunkPosition() {
        return new net.minecraft.world.level.ChunkPos(blockPosition());
    }

    /** The position sent to clients. */
    public Vec3 trackingPosition() {
        return position();
    }

    /** Brings synced data up to date before it is sent. */
    public void updateDataBeforeSync() {
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        float w = getBbWidth() / 2.0F;
        this.bb = new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void setPosRaw(double x, double y, double z) {
        setPos(x, y, z);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setOldPos();
        setYRot(yRot);
        setXRot(xRot);
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    public void snapTo(double x, double y, double z) {
        snapTo(x, y, z, yRot, xRot);
    }

    public void snapTo(Vec3 pos) {
        snapTo(pos.x, pos.y, pos.z);
    }

    public void snapTo(Vec3 pos, float yRot, float xRot) {
        snapTo(pos.x, pos.y, pos.z, yRot, xRot);
    }

    public void snapTo(BlockPos pos, float yRot, float xRot) {
        snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        snapTo(x, y, z, yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        snapTo(x, y, z);
    }

    /**
     * Moves the entity where the transition says: in its own level, itself; to another level (unless a listener of
     * EntityTravelToDimensionEvent cancels, which gives null), a new copy of it (its saved data) added there, the old
     * one removed as having changed dimension. The transition's after-step runs on the entity moved, which is returned.
     */
    public Entity teleport(TeleportTransition transition) {
        ServerLevel to = transition.newLevel();
        Entity moved = this;
        if (to != level) {
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(this, to.dimension())).isCanceled()) {
                return null;
            }
            moved = type.create(to, EntitySpawnReason.DIMENSION_TRAVEL);
            if (moved == null) {
                return null;
            }
            moved.restoreFrom(this);
            setRemoved(RemovalReason.CHANGED_DIMENSION);
        }
        moved.snapTo(transition.position(), transition.yRot(), transition.xRot());
        moved.setDeltaMovement(transition.deltaMovement());
        if (moved != this) {
            to.addFreshEntity(moved);
        }
        transition.postTeleportTransition().onTransition(moved);
        return moved;
    }

    /** Takes over the saved data (id, tags, NeoForge data, attachments, the subclass's data) of the entity it copies. */
    public void restoreFrom(Entity old) {
        net.minecraft.world.level.storage.TagValueOutput out = net.minecraft.world.level.storage.TagValueOutput.createWithContext(
                net.minecraft.util.ProblemReporter.DISCARDING, old.registryAccess());
        old.saveWithoutId(out);
        load(net.minecraft.world.level.storage.TagValueInput.create(net.minecraft.util.ProblemReporter.DISCARDING,
                registryAccess(), out.buildResult()));
    }

    public void setOldPos() {
        xo = x;
        yo = y;
        zo = z;
        xOld = x;
        yOld = y;
        zOld = z;
    }

    public void setOldRot() {
        yRotO = yRot;
        xRotO = xRot;
    }

    public void setOldPosAndRot() {
        setOldPos();
        setOldRot();
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYHeadRot() {
        return yRot;
    }

    public void setYHeadRot(float rot) {
    }

    public void setYBodyRot(float rot) {
    }

    /**
     * The anchor is ignored and the eye position is always used, and the angles are not wrapped to
     * -180..180; Minecraft measures from the feet or the eyes, as the anchor says, and wraps both
     * angles.
     */
    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 d = target.subtract(getEyePosition());
        double h = Math.sqrt(d.x * d.x + d.z * d.z);
        setXRot((float) -(Math.atan2(d.y, h) * 180.0 / Math.PI));
        setYRot((float) (Math.atan2(d.z, d.x) * 180.0 / Math.PI) - 90.0F);
        setYHeadRot(getYRot());
        yRotO = getYRot();
        xRotO = getXRot();
    }

    /** What the entity looks at within the distance: the block (or, when asked, the fluid) where its view ray meets the level. */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level().clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
            fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    public float getVisualRotationYInDegrees() {
        return yRot;
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public Vec3 getLookAngle() {
        return Vec3.directionFromRotation(xRot, yRot);
    }

    /**
     * partialTick is ignored here; Minecraft interpolates the rotation between the previous tick
     * and the current one before building the vector.
     */
    public Vec3 getViewVector(float partialTick) {
        return getLookAngle();
    }

    public Vec3 getForward() {
        return getLookAngle();
    }

    private InterpolationHandler interpolation;

    protected InterpolationHandler createInterpolationHandler() {
        return InterpolationHandler.none();
    }

    public InterpolationHandler getInterpolation() {
        if (interpolation == null) {
            interpolation = createInterpolationHandler();
        }
        return interpolation;
    }

    public boolean isInterpolating() {
        return getInterpolation().hasActiveInterpolation();
    }

    // ---- size and box ----

    public EntityDimensions getDimensions(Pose pose) {
        return dimensions;
    }

    public void refreshDimensions() {
        this.dimensions = getDimensions(pose);
        setPos(x, y, z);
    }

    public float getBbWidth() {
        return dimensions == null ? 0.6F : dimensions.width();
    }

    public float getBbHeight() {
        return dimensions == null ? 1.8F : dimensions.height();
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    public float getEyeHeight() {
        return dimensions == null ? 1.62F : dimensions.eyeHeight();
    }

    public float getEyeHeight(Pose pose) {
        return getEyeHeight();
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public Vec3 getEyePosition(float partialTick) {
        Vec3 p = getPosition(partialTick);
        return new Vec3(p.x, p.y + getEyeHeight(), p.z);
    }

    public Vec3 getRopeHoldPosition(float partialTick) {
        return getPosition(partialTick).add(0.0, getEyeHeight() * 0.7, 0.0);
    }

    // ---- motion ----

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void addDeltaMovement(Vec3 add) {
        setDeltaMovement(deltaMovement.add(add));
    }

    public Vec3 getKnownMovement() {
        return deltaMovement;
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        this.hurtMarked = true;
    }

    public void push(Vec3 v) {
        push(v.x, v.y, v.z);
    }

    /**
     * Empty in this stub; Minecraft pushes two overlapping entities apart unless they share a
     * vehicle or either one has no physics.
     */
    public void push(Entity other) {
    }

    /** Moves by the given amount; there is no collision. */
    public void move(MoverType type, Vec3 movement) {
        setPos(x + movement.x, y + movement.y, z + movement.z);
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    /**
     * Always false in this stub, as are isUnderWater and isInLava below; Minecraft works these out
     * from the fluids around the entity each tick.
     */
    public boolean isInWater() {
        return false;
    }

    public boolean isUnderWater() {
        return false;
    }

    public boolean isInLava() {
        return false;
    }

    public boolean isInLiquid() {
        return isInWater() || isInLava();
    }

    public boolean isInPowderSnow;

    public boolean isInPowderSnow() {
        return isInPowderSnow;
    }

    public net.minecraft.world.level.block.state.BlockState getInBlockState() {
        return level.getBlockState(blockPosition());
    }

    /** Stepping into a portal: the stand-in has no portal travel, so this only starts the portal cooldown. */
    public void setAsInsidePortal(net.minecraft.world.level.block.Portal portal, BlockPos pos) {
        if (!isOnPortalCooldown()) {
            setPortalCooldown();
        }
    }

    public void resetFallDistance() {
        this.fallDistance = 0.0;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public double getGravity() {
        return noGravity ? 0.0 : getDefaultGravity();
    }

    public float maxUpStep() {
        return 0.6F;
    }

    public boolean canSimulateMovement() {
        return true;
    }

    /**
     * The blocks the entity's box passes through on its way from one position to the other act on it (entityInside),
     * then, if it stands on the ground and does not step carefully, the block under it (stepOn).
     */
    public void applyEffectsFromBlocks(Vec3 from, Vec3 to) {
        AABB box = getBoundingBox().move(to.subtract(position())).deflate(1.0E-5);
        for (BlockPos pos : BlockPos.betweenClosedStream(box.minmax(box.move(from.subtract(to)))).toList()) {
            level.getBlockState(pos).entityInside(level, pos, this);
            if (isRemoved()) {
                return;
            }
        }
        if (onGround() && !isSteppingCarefully()) {
            BlockPos on = getOnPos();
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(on);
            state.getBlock().stepOn(level, on, state, this);
        }
    }

    public double distanceTo(Entity other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 v) {
        return distanceToSqr(v.x, v.y, v.z);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean closerThan(Entity other, double dist) {
        return distanceToSqr(other) < dist * dist;
    }

    // ---- tick ----

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        setOldPosAndRot();
        tickCount++;
        // Fire only counts down here; Minecraft also hurts a burning entity once a second and puts
        // the fire out in water.
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
        if (portalCooldown > 0) {
            portalCooldown--;
        }
        checkBelowWorld();
        applyEffectsFromBlocks(position(), position());
    }

    /** Below the level's floor (64 under its lowest block) the entity is lost. */
    public void checkBelowWorld() {
        if (getY() < level.getMinY() - 64) {
            onBelowWorld();
        }
    }

    /**
     * Both playSound overloads do nothing in this stub; Minecraft plays the sound at the entity
     * unless it is silent.
     */
    public void playSound(net.minecraft.sounds.SoundEvent sound) {
    }

    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
    }

    protected void onBelowWorld() {
        discard();
    }

    public void onAddedToLevel() {
    }

    public void onRemovedFromLevel() {
    }

    public boolean shouldBeSaved() {
        return removalReason == null || removalReason.shouldSave();
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean canBeCollidedWith(Entity other) {
        return false;
    }

    public boolean isAttackable() {
        return true;
    }

    public boolean fireImmune() {
        return type != null && type.fireImmune();
    }

    // ---- removal ----

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void setRemoved(RemovalReason reason) {
        if (this.removalReason == null) {
            this.removalReason = reason;
            for (Entity p : new ArrayList<>(passengers)) {
                p.stopRiding();
            }
            stopRiding();
            onRemovedFromLevel();
        }
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    // ---- damage ----

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Always false here; in Minecraft this method is abstract and each kind of entity decides
        // how it takes damage.
        return false;
    }

    /** Damages the entity on the server side (the client side takes no damage). */
    public boolean hurt(DamageSource source, float amount) {
        return level instanceof ServerLevel server && hurtServer(server, source, amount);
    }

    public boolean isInvulnerable() {
        return invulnerable || permanentlyInvulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /** Removed or permanently invulnerable entities take no damage, nor do fire-immune ones from fire. */
    public boolean isInvulnerableToBase(DamageSource source) {
        // Minecraft also counts the invulnerable flag here, except for sources that bypass
        // invulnerability or come from a creative player, and it counts fall damage to fall-immune
        // types; this stub checks neither.
        return isRemoved() || permanentlyInvulnerable
                || fireImmune() && source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE);
    }

    public void setPermanentlyInvulnerable(boolean value) {
        this.permanentlyInvulnerable = value;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0 && !fireImmune();
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void igniteForSeconds(float seconds) {
        igniteForTicks((int) (seconds * 20.0F));
    }

    public void igniteForTicks(int ticks) {
        if (remainingFireTicks < ticks) {
            remainingFireTicks = ticks;
        }
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    /**
     * Does nothing here; Minecraft sets the synced on-fire flag that clients display.
     */
    public void setSharedFlagOnFire(boolean onFire) {
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticks) {
        this.ticksFrozen = ticks;
    }

    public int getTicksRequiredToFreeze() {
        return 140;
    }

    public float getPercentFrozen() {
        return Math.min(ticksFrozen, getTicksRequiredToFreeze()) / (float) getTicksRequiredToFreeze();
    }

    public boolean isFullyFrozen() {
        return ticksFrozen >= getTicksRequiredToFreeze();
    }

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int air) {
        this.airSupply = air;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    /**
     * Only sets fire in this stub; Minecraft also hurts the entity with lightning damage.
     */
    public void thunderHit(ServerLevel level, LightningBolt bolt) {
        igniteForSeconds(8.0F);
    }

    // ---- tags, names, flags ----

    public Set<String> entityTags() {
        return tags;
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    /** NeoForge: extra data kept with the entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        return type == null ? Component.literal("entity") : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public String getScoreboardName() {
        return getStringUUID();
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean shouldShowName() {
        return customNameVisible && hasCustomName();
    }

    public boolean isCurrentlyGlowing() {
        return glowing;
    }

    public boolean hasGlowingTag() {
        return glowing;
    }

    public void setGlowingTag(boolean glowing) {
        this.glowing = glowing;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isCrouching() {
        return pose == Pose.CROUCHING;
    }

    public boolean isSteppingCarefully() {
        return isShiftKeyDown();
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public boolean hasPose(Pose pose) {
        return this.pose == pose;
    }

    public int getPortalCooldown() {
        return portalCooldown;
    }

    public void setPortalCooldown(int ticks) {
        this.portalCooldown = ticks;
    }

    public void setPortalCooldown() {
        this.portalCooldown = 300;
    }

    public boolean isOnPortalCooldown() {
        return portalCooldown > 0;
    }

    /**
     * Always null here, so isAlliedTo depends only on considersEntityAsAlly; Minecraft looks the
     * entity up in the scoreboard's teams.
     */
    public Team getTeam() {
        return null;
    }

    /** Allies share a team, or either one counts the other as its ally. */
    public boolean isAlliedTo(Entity other) {
        return isAlliedTo(other.getTeam()) || considersEntityAsAlly(other) || other.considersEntityAsAlly(this);
    }

    public boolean isAlliedTo(Team team) {
        return getTeam() != null && getTeam().isAlliedTo(team);
    }

    protected boolean considersEntityAsAlly(Entity other) {
        return false;
    }

    // ---- riding ----

    public Entity getVehicle() {
        return vehicle;
    }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.vehicle != null) {
            e = e.vehicle;
        }
        return e;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public LivingEntity getControllingPassenger() {
        return null;
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return getRootVehicle() == other.getRootVehicle();
    }

    public boolean hasPassenger(Entity e) {
        return passengers.contains(e);
    }

    public boolean startRiding(Entity other) {
        return startRiding(other, false, true);
    }

    public boolean startRiding(Entity other, boolean force) {
        return startRiding(other, force, true);
    }

    /**
     * force is ignored here and Minecraft's checks are missing. Minecraft refuses a vehicle that
     * already rides this entity, since that would make a loop, and refuses one that cannot take
     * this passenger.
     */
    public boolean startRiding(Entity other, boolean force, boolean sendEvent) {
        if (other == this || other == null || other.isRemoved()) {
            return false;
        }
        stopRiding();
        this.vehicle = other;
        other.passengers.add(this);
        other.positionRider(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void ejectPassengers() {
        for (Entity p : new ArrayList<>(passengers)) {
            p.stopRiding();
        }
    }

    public void positionRider(Entity passenger) {
        passenger.setPos(x, y + getBbHeight(), z);
    }

    /** Drops the stack as an item entity at the entity's feet. */
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(ServerLevel level, net.minecraft.world.item.ItemStack stack) {
        return spawnAtLocation(level, stack, 0.0F);
    }

    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(ServerLevel level, net.minecraft.world.item.ItemStack stack,
                                                                      float yOffset) {
        if (stack.isEmpty()) {
            return null;
        }
        net.minecraft.world.entity.item.ItemEntity item =
            new net.minecraft.world.entity.item.ItemEntity(level, x, y + yOffset, z, stack);
        item.setDefaultPickUpDelay();
        if (capturedDrops != null) {
            capturedDrops.add(item);
        } else {
            level.addFreshEntity(item);
        }
        return item;
    }

    private java.util.Collection<net.minecraft.world.entity.item.ItemEntity> capturedDrops;

    /** NeoForge: while set, dropped items are collected here instead of being added to the level. */
    public java.util.Collection<net.minecraft.world.entity.item.ItemEntity> captureDrops(
            java.util.Collection<net.minecraft.world.entity.item.ItemEntity> drops) {
        java.util.Collection<net.minecraft.world.entity.item.ItemEntity> old = capturedDrops;
        capturedDrops = drops;
        return old;
    }

    public java.util.Collection<net.minecraft.world.entity.item.ItemEntity> captureDrops() {
        return capturedDrops;
    }

    public net.minecraft.world.item.ItemStack getPickResult() {
        return null;
    }

    // ---- saving ----

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    /** Writes the type id and the entity's data; false when the entity is not to be saved. */
    public boolean save(ValueOutput output) {
        if (isRemoved() && !shouldBeSaved() || type == null || !type.canSerialize()) {
            return false;
        }
        output.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(output);
        return true;
    }

    /** Position, motion, rotation, id, name, flags, tags, NeoForge data and attachments, then the subclass's data. */
    public void saveWithoutId(ValueOutput output) {
        output.store("Pos", Vec3.CODEC, position());
        output.store("Motion", Vec3.CODEC, deltaMovement);
        output.putFloat("Yaw", yRot);
        output.putFloat("Pitch", xRot);
        output.putString("UUID", uuid.toString());
        output.putDouble("fall_distance", fallDistance);
        output.putInt("Fire", remainingFireTicks);
        output.putInt("Air", airSupply);
        output.putBoolean("OnGround", onGround);
        output.putBoolean("Invulnerable", invulnerable);
        output.putInt("PortalCooldown", portalCooldown);
        if (customName != null) {
            output.store("CustomName", net.minecraft.network.chat.ComponentSerialization.CODEC, customName);
        }
        output.putBoolean("CustomNameVisible", customNameVisible);
        output.putBoolean("Silent", silent);
        output.putBoolean("NoGravity", noGravity);
        output.putBoolean("Glowing", glowing);
        output.putInt("TicksFrozen", ticksFrozen);
        if (!tags.isEmpty()) {
            output.store("Tags", com.mojang.serialization.Codec.STRING.listOf(), List.copyOf(tags));
        }
        if (persistentData != null && !persistentData.isEmpty()) {
            output.store("NeoForgeData", com.mojang.serialization.Codec.PASSTHROUGH,
                new com.mojang.serialization.Dynamic<>(net.minecraft.nbt.NbtOps.INSTANCE, persistentData));
        }
        if (hasAttachments()) {
            output.store("neoforge:attachments", com.mojang.serialization.Codec.PASSTHROUGH,
                new com.mojang.serialization.Dynamic<>(net.minecraft.nbt.NbtOps.INSTANCE, serializeAttachments()));
        }
        addAdditionalSaveData(output);
    }

    /** Reads back what saveWithoutId wrote. */
    public void load(ValueInput input) {
        input.read("Pos", Vec3.CODEC).ifPresent(p -> setPos(p.x, p.y, p.z));
        setOldPosAndRot();
        input.read("Motion", Vec3.CODEC).ifPresent(this::setDeltaMovement);
        setYRot(input.getFloatOr("Yaw", 0.0F));
        setXRot(input.getFloatOr("Pitch", 0.0F));
        setOldRot();
        setYHeadRot(getYRot());
        setYBodyRot(getYRot());
        input.getString("UUID").ifPresent(s -> {
            try {
                uuid = UUID.fromString(s);
            } catch (IllegalArgumentException ignored) {
                // A malformed id keeps the fresh one.
            }
        });
        fallDistance = input.getDoubleOr("fall_distance", 0.0);
        remainingFireTicks = input.getIntOr("Fire", 0);
        airSupply = input.getIntOr("Air", getMaxAirSupply());
        onGround = input.getBooleanOr("OnGround", false);
        invulnerable = input.getBooleanOr("Invulnerable", false);
        portalCooldown = input.getIntOr("PortalCooldown", 0);
        customName = input.read("CustomName", net.minecraft.network.chat.ComponentSerialization.CODEC).orElse(null);
        customNameVisible = input.getBooleanOr("CustomNameVisible", false);
        silent = input.getBooleanOr("Silent", false);
        noGravity = input.getBooleanOr("NoGravity", false);
        glowing = input.getBooleanOr("Glowing", false);
        ticksFrozen = input.getIntOr("TicksFrozen", 0);
        tags.clear();
        input.read("Tags", com.mojang.serialization.Codec.STRING.listOf()).ifPresent(tags::addAll);
        input.read("NeoForgeData", com.mojang.serialization.Codec.PASSTHROUGH).ifPresent(d -> {
            if (d.convert(net.minecraft.nbt.NbtOps.INSTANCE).getValue() instanceof CompoundTag t) {
                persistentData = t;
            }
        });
        input.read("neoforge:attachments", com.mojang.serialization.Codec.PASSTHROUGH).ifPresent(d -> {
            if (d.convert(net.minecraft.nbt.NbtOps.INSTANCE).getValue() instanceof CompoundTag t) {
                deserializeAttachments(t);
            }
        });
        readAdditionalSaveData(input);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " @ " + x + ", " + y + ", " + z + "]";
    }

    public static enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }

    /** What this entity offers through a NeoForge capability, or null (added by helper neoforge). */
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.EntityCapability<T, C> capability, C context) {
        return capability.getCapability(this, context);
    }
}
