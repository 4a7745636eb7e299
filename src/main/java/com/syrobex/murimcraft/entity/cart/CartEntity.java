package com.syrobex.murimcraft.entity.cart;

import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.item.MurimItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A wagon drawn by a hitched team of horses or players, carrying cargo and,
 * on some types, sleepers.
 */
public final class CartEntity extends Entity implements CargoCarrier, MenuProvider {

    /** Attribute modifier applied to the lead's movement speed. */
    public static final Identifier SPEED_MODIFIER = Identifier.fromNamespaceAndPath("murimcraft", "cart_draft");
    private static final EntityDataAccessor<String> TYPE =
            SynchedEntityData.defineId(CartEntity.class, EntityDataSerializers.STRING);
    /** The steed out front, or −1 when nobody is tied. */
    private static final EntityDataAccessor<Integer> LEAD_ID =
            SynchedEntityData.defineId(CartEntity.class, EntityDataSerializers.INT);
    /** Synced entity ids of the mates; −1 for empty slots. */
    private static final EntityDataAccessor<Integer>[] MATE_IDS = new EntityDataAccessor[] {
            SynchedEntityData.defineId(CartEntity.class, EntityDataSerializers.INT),
            SynchedEntityData.defineId(CartEntity.class, EntityDataSerializers.INT),
            SynchedEntityData.defineId(CartEntity.class, EntityDataSerializers.INT)};

    /** The most mates one cart can take besides the lead. */
    public static final int MATES = 3;
    private static final EntityDataAccessor<Integer> LOAD =
            SynchedEntityData.defineId(CartEntity.class, EntityDataSerializers.INT);
    /** Current health, synced. */
    private static final EntityDataAccessor<Integer> HEALTH =
            SynchedEntityData.defineId(CartEntity.class, EntityDataSerializers.INT);
    /** Hurt shake ticks remaining. */
    private static final EntityDataAccessor<Integer> HURT =
            SynchedEntityData.defineId(CartEntity.class, EntityDataSerializers.INT);

    private final CartInventory inventory;
    /** Who lies on the seats. */
    private final List<UUID> sleepers = new ArrayList<>();
    @Nullable
    private UUID leadUuid;
    private final @Nullable UUID[] mateUuids = new UUID[MATES];
    private final @Nullable BlockPos[] matePositions = new BlockPos[MATES];
    private final int[] matesMissing = new int[MATES];
    /** Where the lead was last seen — server-only, persisted. */
    @Nullable
    private BlockPos leadPos;
    private int leadMissing;
    /** Load the speed was last applied at; −1 forces a reapply. */
    private float appliedFill = -1.0F;
    /** The pull count it was applied at. */
    private int appliedPullers = -1;
    /** Consecutive idle ticks on the ground. */
    private int idle;
    /** Dropped — guards against tearing the contents out twice. */
    private boolean dropped;
    /** Position at the start of this tick's move. */
    @Nullable
    private Vec3 movedFrom;
    /** The lead's recent positions, oldest first — the body follows this path. */
    private final CartPhysics.Trail trail = new CartPhysics.Trail();
    /** Who the trail belongs to. */
    @Nullable
    private UUID trailLead;
    /** Consecutive ticks a commanded move made no progress. */
    private int stuckTicks;
    /** Ticks without real progress while gapped. */
    private int lostTicks;
    /** Ticks the puller has been out of sight. */
    private int sightLost;
    /** The last observed gap to the anchor. */
    private double lastGap = Double.MAX_VALUE;
    /** Regroups this body has made. */
    private int snaps;
    /** Accumulated fall speed. */
    private double fallSpeed;
    // Wheel animation (client render state).
    private final CartWheels.State wheels = new CartWheels.State();
    /// Smoothed draw pitch, degrees (client).
    private float smoothedPitch;
    private float prevPitch;
    /// Surface the wheels hold above the footprint centre (client).
    private float visualLift;
    private float prevLift;
    // Shaft interpolation (client render state).
    private float smoothedShaftYaw;
    private float smoothedShaftPitch = 25.0F;

    /** Length of the sleeping line, blocks; the bed centre sits half of it ahead. */
    public static final double SLEEPER_LENGTH = 1.8;
    /** Where the sleeper's head is, measured back from the cart centre. */
    public static final double HEAD_BACK = 0.65;
    /** The floor search range, blocks. */
    private static final int GROUND_SEARCH = 12;
    /** Ticks of continuous absence before a steed is truly gone. */
    private static final int MISSING_GRACE = 20;

    public CartEntity(EntityType<? extends CartEntity> type, Level level) {
        super(type, level);
        this.blocksBuilding = true;
        this.inventory = new CartInventory(this, 216);
    }

    @Override
    protected InterpolationHandler createInterpolationHandler() {
        return new CartSync(this);
    }

    private CartSync sync() {
        return (CartSync) getInterpolation();
    }

    @Override
    public float maxUpStep() {
        return 1.2F;
    }

    public void setCartType(Identifier id) {
        // Health and slot count are reset from the new type, dropping any earlier damage.
        this.entityData.set(TYPE, id.toString());
        CartType type = type();
        this.entityData.set(HEALTH, Math.round(type.health()));
        this.inventory.resize(type.slots());
        this.onCargoChanged();
    }

    public Identifier cartTypeId() {
        Identifier id = Identifier.tryParse(this.entityData.get(TYPE));
        return id == null ? CartType.MERCHANT_ID : id;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        CartType type = type();
        return EntityDimensions.scalable(type.width(), type.height());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        if (TYPE.equals(accessor)) {
            // Vanilla refreshes dimensions for pose-driven size changes only.
            this.refreshDimensions();
        }
    }

    /** Names the cart after its item. */
    @Override
    protected Component getTypeName() {
        Identifier id = cartTypeId();
        return Component.translatable("item." + id.getNamespace() + "." + id.getPath());
    }

    public CartType type() {
        Identifier id = Identifier.tryParse(this.entityData.get(TYPE));
        if (id != null) {
            Optional<Registry<CartType>> lookup = level().registryAccess().lookup(MurimRegistries.CART_TYPE);
            if (lookup.isPresent()) {
                CartType found = lookup.get().getValue(id);
                if (found != null) {
                    return found;
                }
            }
        }
        return CartType.MERCHANT;
    }

    public CartInventory inventory() {
        return this.inventory;
    }

    /** Synced load level, read by the wagon models. */
    public int loadLevel() {
        return this.entityData.get(LOAD);
    }

    /** Hurt animation ticks remaining. */
    public int hurtTicks() {
        return this.entityData.get(HURT);
    }

    public boolean isHitched() {
        // Client-side the UUID is null by design: check the synced id there.
        return leadUuid != null || entityData.get(LEAD_ID) >= 0;
    }

    /** Whether the animal is one of this wagon's pullers — lead or mate. */
    public boolean isPulling(Entity horse) {
        UUID id = horse.getUUID();
        if (id.equals(leadUuid)) {
            return true;
        }
        for (UUID mate : mateUuids) {
            if (id.equals(mate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cart has effectively stopped: its horizontal velocity is nearly
     * gone and it has barely moved since the start of this tick's move.
     */
    public boolean stationary() {
        // Stationary means under 0.1 blocks per tick of horizontal speed and under 0.2 blocks
        // moved since the tick's move began.
        return getDeltaMovement().horizontalDistanceSqr() < 1.0E-2
                && (movedFrom == null || position().distanceToSqr(movedFrom) < 0.04);
    }

    /** Horizontal unit vector the body faces. */
    private double[] facing() {
        double rad = Math.toRadians(this.getYRot());
        return new double[] { -Math.sin(rad), Math.cos(rad) };
    }

    /** The bed centre, half a sleeper length ahead of the cart centre. */
    public double bedX() {
        return this.getX() + facing()[0] * SLEEPER_LENGTH / 2;
    }

    /** The sleeping line height, lower on the armoured wagon. */
    public double bedY() {
        // The armoured wagon is detected by its model path and lies one eighth of a block lower.
        return this.getY() + (this.type().model().getPath().equals("armoured_wagon") ? 1.125 : 1.25);
    }

    public double bedZ() {
        return this.getZ() + facing()[1] * SLEEPER_LENGTH / 2;
    }

    /** The direction a sleeper's body lies in, yaw degrees, wrapped into range. */
    public float sleeperBodyYaw() {
        return net.minecraft.util.Mth.wrapDegrees(270 - this.getYRot());
    }

    /** Where a sleeper's head is. */
    public double headX() {
        return this.getX() - facing()[0] * HEAD_BACK;
    }

    public double headZ() {
        return this.getZ() - facing()[1] * HEAD_BACK;
    }

    /** Who lies on the seats right now. */
    public List<UUID> sleepers() {
        return List.copyOf(this.sleepers);
    }

    public void addSleeper(UUID id) {
        if (!this.sleepers.contains(id)) {
            this.sleepers.add(id);
        }
    }

    public void removeSleeper(UUID id) {
        this.sleepers.remove(id);
    }

    @Override
    public net.minecraft.world.Container cargo() {
        return this.inventory;
    }

    @Override
    public Entity body() {
        return this;
    }

    @Override
    public int capacity() {
        return this.inventory.size();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(TYPE, CartType.MERCHANT_ID.toString());
        builder.define(LEAD_ID, -1);
        for (EntityDataAccessor<Integer> mate : MATE_IDS) {
            builder.define(mate, -1);
        }
        builder.define(LOAD, 0);
        builder.define(HEALTH, Math.round(CartType.MERCHANT.health()));
        builder.define(HURT, 0);
    }

    @Override
    public void tick() {
        super.tick();
        int hurt = this.entityData.get(HURT);
        if (hurt > 0) {
            this.entityData.set(HURT, hurt - 1);
        }
        if (!isHitched()) {
            // A stray is server-owned: take the position the server sent.
            Vec3 held = this.sync().server;
            // A free cart snaps to the latest server position on the client, then clears it so it
            // applies once.
            if (held != null && this.level().isClientSide()) {
                this.sync().server = null;
                place(held, this.getYRot());
            }
            rest();
            samplePitch();
        } else {
            CartTickHandler.track(this);
        }
        if (this.level().isClientSide()) {
            animateWheels();
        }
    }

    /** Gravity and air drag while not tied. */
    private void rest() {
        if (!this.canSimulateMovement()) {
            return;
        }
        if (!this.onGround()) {
            this.setDeltaMovement(this.getDeltaMovement().add(0.0, -0.04, 0.0).scale(0.98));
            this.move(MoverType.SELF, this.getDeltaMovement());
            this.idle = 0;
        } else if (this.getDeltaMovement().lengthSqr() < 1.0E-4 && ++this.idle % 20 != 0) {
            // Nearly still: the motion is only zeroed every twentieth idle tick.
        } else {
            this.setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * Moves the cart after its team while hitched; driven by
     * {@link CartTickHandler}.
     */
    public void pulledTick() {
        if (!isHitched()) {
            return;
        }
        Entity lead = resolveLead();
        Entity[] team = new Entity[MATES];
        for (int i = 0; i < MATES; i++) {
            team[i] = resolveMate(i);
        }
        // The mates are resolved before this return so their missing counters keep advancing even
        // while the lead is unreachable.
        if (lead == null) {
            return; // not reachable this tick.
        }
        if (!lead.isAlive()) {
            detach(lead); // a dead lead: the first mate inherits the rope.
            return;
        }
        // Dead mates are dropped.
        for (Entity mate : team) {
            if (mate != null && !mate.isAlive()) {
                detach(mate);
            }
        }
        // A lead riding something is followed through its root vehicle, so the trail and spacing
        // are measured from what actually moves.
        Entity anchor = lead.isPassenger() ? lead.getRootVehicle() : lead;
        placeTeam(lead);
        calmUnridden(lead);
        refreshSpeed(lead);

        // A new lead means a new road: the trail is the old lead's.
        if (!lead.getUUID().equals(this.trailLead)) {
            this.trail.clear();
            this.trailLead = lead.getUUID();
            this.stuckTicks = 0;
            this.lostTicks = 0;
            this.sightLost = 0;
            this.lastGap = Double.MAX_VALUE;
        }
        this.trail.push(anchor.getX(), anchor.getY(), anchor.getZ());
        // Each extra row of mates behind the lead pushes the cart back another 2.5 blocks,
        // matching the row offset in placeTeam.
        double spacing = CartPhysics.spacing(this.type().length(), lead.getBbWidth())
                + CartPhysics.rowsBehind(pullerCount()) * 2.5;
        this.movedFrom = this.position();
        // Where the cart should be: behind the anchor along its trail.
        double[] slot = CartPhysics.hitchPoint(anchor.getX(), anchor.getY(), anchor.getZ(),
                anchor.getYRot(), spacing, this.trail.oldestFirst());
        // A cart too far from its hitch point is put back in place outright and skips the rest of
        // the step for this tick.
        if (CartPhysics.snapDue(Math.hypot(slot[0] - this.getX(), slot[2] - this.getZ()))
                && snapToPlace(anchor, spacing)) {
            this.stuckTicks = 0;
            this.lostTicks = 0;
            this.sightLost = 0;
            this.fallSpeed = 0;
            this.lastGap = Double.MAX_VALUE;
            afterPull(0);
            return;
        }
        CartPhysics.Follow step = CartPhysics.steer(this.getX(), this.getY(), this.getZ(),
                anchor.getX(), anchor.getY(), anchor.getZ(), anchor.getYRot(),
                anchor.onGround(), spacing, this.trail.oldestFirst(), this.stuckTicks);
        if (step.moves()) {
            this.setYRot(step.yaw());
        }
        // Only a boat or a swimming anchor may lift the cart; otherwise it can
        // only descend, and gravity applies when it has no downward step.
        boolean floats = anchor instanceof net.minecraft.world.entity.vehicle.boat.AbstractBoat || anchor.isInLiquid();
        // Without a boat or liquid the upward component is dropped, so ground steering only lets
        // the cart descend; climbing comes from the step height and climbLedge.
        double dy = floats ? step.dy() : Math.min(0.0, step.dy());
        boolean grounded = !floats && dy == 0;
        // The move is split into pieces so each substep is small enough for collision; the largest
        // of horizontal and vertical distance sets the count.
        int pieces = CartPhysics.pieces(Math.max(Math.hypot(step.dx(), step.dz()), Math.abs(dy)));
        double px = step.dx() / pieces;
        double pz = step.dz() / pieces;
        // The accumulated fall speed is spread over the substeps.
        double py = grounded ? -0.04 - this.fallSpeed / pieces : dy / pieces;
        // The client moves as PLAYER, the server as SELF.
        MoverType mover = this.level().isClientSide() ? MoverType.PLAYER : MoverType.SELF;
        boolean commanded = step.moves() || py != 0.0;
        if (commanded) {
            for (int k = 0; k < pieces; k++) {
                Vec3 before = this.position();
                // While the anchor stands on ground up to a block above the
                // cart, the cart may step up an open ledge.
                boolean rising = anchor.onGround()
                        && anchor.getY() > this.getY() + 0.4
                        && anchor.getY() < this.getY() + 1.25;
                this.move(mover, new Vec3(px, py, pz));
                if (rising) {
                    climbLedge(before, px, pz);
                }
                // A piece covering under a tenth of its request without rising counts as blocked
                // and ends the loop.
                if (Math.hypot(this.getX() - before.x, this.getZ() - before.z) < Math.hypot(px, pz) * 0.1
                        && this.getY() <= before.y + 0.2) {
                    break; // blocked: further pieces only grind.
                }
            }
        }
        // Falling accelerates up to a cap; landing resets it.
        this.fallSpeed = grounded && !this.onGround() ? Math.min(this.fallSpeed + 0.08, 2.0) : 0;
        double progressed = this.position().distanceToSqr(this.movedFrom);
        // Only a commanded horizontal move that gained under 0.01 blocks counts as stuck; the
        // count is passed to steer on the next tick.
        if (commanded && step.moves() && progressed < 1.0E-4) {
            this.stuckTicks++;
        } else {
            this.stuckTicks = 0;
        }
        // Regrouping teleports, so only the server does it; the client catches up through
        // reconcile.
        if (!this.level().isClientSide()) {
            keepUp(anchor, spacing);
        }
        afterPull(progressed);
    }

    /**
     * The post-motion tail: client reconciliation, spatial-index upkeep on
     * the server, and the cosmetics (pitch, wheels, dust).
     */
    private void afterPull(double progressed) {
        if (this.level().isClientSide()) {
            reconcile();
        } else if (progressed > 0.04 || this.position().distanceToSqr(this.movedFrom) > 0.04) {
            CartSpawn.cartMoved(this);
        }
        samplePitch();
        if (this.level().isClientSide()) {
            animateWheels();
            if (position().distanceToSqr(this.movedFrom) > 0.04) {
                dust();
            }
        }
    }

    /** Puts the cart back in place behind the anchor: the server regroups,
     *  the client places it at a free spot or the last server position. */
    private boolean snapToPlace(Entity anchor, double spacing) {
        if (!this.level().isClientSide()) {
            return regroup(anchor, spacing);
        }
        Vec3 spot = freeSpot(anchor, spacing);
        if (spot == null) {
            spot = this.sync().server;
        }
        if (spot == null) {
            return false;
        }
        place(spot, CartPhysics.yawToward(anchor.getX() - spot.x, anchor.getZ() - spot.z));
        this.snaps++;
        return true;
    }

    /** Moves the body outright, without interpolation from the old spot. */
    private void place(Vec3 at, float yaw) {
        this.setPos(at.x, at.y, at.z);
        this.setYRot(yaw);
        this.xo = this.xOld = at.x;
        this.yo = this.yOld = at.y;
        this.zo = this.zOld = at.z;
        this.yRotO = yaw;
        this.movedFrom = this.position();
    }

    /** Client side: pulls the locally simulated cart toward the position
     *  the server sent when it has fallen too far behind the anchor. */
    private void reconcile() {
        Vec3 server = this.sync().server;
        if (server == null) {
            return;
        }
        // Over 64 blocks from the server position, the client jumps straight there without
        // checking the anchor.
        if (server.distanceToSqr(this.position()) > 64.0 * 64.0) {
            place(server, this.getYRot());
            return;
        }
        Entity lead = leadEntity();
        Entity anchor = lead == null ? null : (lead.isPassenger() ? lead.getRootVehicle() : lead);
        if (anchor == null) {
            return;
        }
        double own = Math.hypot(anchor.getX() - this.getX(), anchor.getZ() - this.getZ());
        double theirs = Math.hypot(anchor.getX() - server.x, anchor.getZ() - server.z);
        double spacing = CartPhysics.spacing(this.type().length(), lead.getBbWidth())
                + CartPhysics.rowsBehind(pullerCount()) * 2.5;
        // The client trusts the server only when the server is closer to the anchor. More than six
        // blocks past spacing it jumps; two to six blocks past, it moves 30 percent of the way
        // each tick.
        if (own > spacing + 6.0 && theirs < own) {
            place(server, this.getYRot());
        } else if (own > spacing + 2.0 && theirs < own) {
            Vec3 to = this.position().lerp(server, 0.3);
            this.setPos(to.x, to.y, to.z);
        }
    }

    /** Server side: regroups the cart next to the anchor when it keeps
     *  falling behind or has lost sight of it. */
    private void keepUp(Entity anchor, double spacing) {
        double gap = Math.hypot(anchor.getX() - this.getX(), anchor.getZ() - this.getZ());
        boolean out = gap > spacing + 2.0;
        // The lost count grows while the cart is out of range and not closing in by at least 0.02
        // blocks a tick, drops by two while it gains, and resets once in range.
        this.lostTicks = out && gap >= this.lastGap - 0.02 ? this.lostTicks + 1
                : out ? Math.max(0, this.lostTicks - 2) : 0;
        this.lastGap = gap;
        // Sight is only checked past twelve blocks, every tenth tick.
        if (gap > GROUND_SEARCH && this.tickCount % 10 == 0) {
            this.sightLost = sees(anchor) ? 0 : this.sightLost + 10;
        } else if (gap <= GROUND_SEARCH) {
            this.sightLost = 0;
        }
        if (CartPhysics.regroupDue(gap, this.lostTicks, this.sightLost) && regroup(anchor, spacing)) {
            this.stuckTicks = 0;
            this.lostTicks = 0;
            this.sightLost = 0;
            this.lastGap = Double.MAX_VALUE;
        }
    }

    /** Whether a block-collider ray reaches the anchor's eyes. */
    private boolean sees(Entity anchor) {
        // The ray starts at 80 percent of the cart's height, so low obstacles near the wheels
        // don't break sight.
        Vec3 from = this.position().add(0, this.getBbHeight() * 0.8, 0);
        Vec3 to = anchor.getEyePosition();
        return this.level().clip(new net.minecraft.world.level.ClipContext(
                from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, this))
                .getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    /** Teleports the body to a free spot behind the puller, facing it. */
    public boolean regroup(Entity anchor, double spacing) {
        Vec3 p = freeSpot(anchor, spacing);
        if (p == null) {
            return false;
        }
        this.teleportTo(p.x, p.y, p.z);
        this.setDeltaMovement(Vec3.ZERO);
        this.setYRot(CartPhysics.yawToward(anchor.getX() - p.x, anchor.getZ() - p.z));
        this.movedFrom = this.position();
        CartSpawn.cartMoved(this);
        this.snaps++;
        return true;
    }

    /** Regroups this body has made. */
    public int snapCount() {
        return this.snaps;
    }

    /** A free spot near the anchor, or null when every candidate is blocked.
     *  Candidates: the hitch point, trail cells at spacing to spacing + 6,
     *  then eight points on a circle; each is searched from one block above
     *  down to twelve below for room with ground beneath. */
    private @Nullable Vec3 freeSpot(Entity anchor, double spacing) {
        List<Vec3> spots = new ArrayList<>();
        double[][] path = this.trail.oldestFirst();
        double[] at = CartPhysics.hitchPoint(anchor.getX(), anchor.getY(),
                anchor.getZ(), anchor.getYRot(), spacing, path);
        spots.add(new Vec3(at[0], at[1], at[2]));
        for (int i = path.length - 1; i >= 0; i--) {
            double d = Math.hypot(path[i][0] - anchor.getX(), path[i][2] - anchor.getZ());
            // Only trail points between spacing and spacing plus six blocks from the anchor are
            // tried, newest first, after the hitch point.
            if (d < spacing || d > spacing + 6.0) {
                continue;
            }
            spots.add(new Vec3(path[i][0], path[i][1], path[i][2]));
        }
        for (int k = 0; k < 8; k++) {
            // The eight fallback points lie on a circle of radius spacing around the anchor, 45
            // degrees apart, starting behind its facing.
            double angle = Math.toRadians(anchor.getYRot()) + k * Math.PI / 4;
            spots.add(anchor.position().add(Math.sin(angle) * spacing, 0,
                    -Math.cos(angle) * spacing));
        }
        AABB box = this.getBoundingBox();
        for (Vec3 spot : spots) {
            // Points in unloaded chunks are skipped so the search never loads terrain.
            if (!this.level().hasChunkAt(BlockPos.containing(spot))) {
                continue;
            }
            // Each candidate is tried at 14 heights, from one block above its floor down to twelve
            // below; the first box that is free but collides 0.6 blocks lower, meaning it has
            // ground, wins.
            for (int up = 1; up >= -GROUND_SEARCH; up--) {
                Vec3 p = new Vec3(spot.x, Math.floor(spot.y) + up, spot.z);
                AABB there = box.move(p.x - this.getX(), p.y - this.getY(),
                        p.z - this.getZ());
                if (this.level().noCollision(this, there)
                        && !this.level().noCollision(this, there.move(0, -0.6, 0))) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Steps the body one block up an open ledge when a push made almost no
     * horizontal progress and the body did not rise.
     */
    private void climbLedge(Vec3 before, double dx, double dz) {
        double moved = Math.hypot(this.getX() - before.x, this.getZ() - before.z);
        double intended = Math.hypot(dx, dz);
        // Progress is measured against the request: a cart advancing a fair
        // fraction of its push is climbing a slope, not blocked.
        if (intended < 0.05 || moved > Math.min(0.15, intended * 0.35) || this.getY() > before.y + 0.2) {
            return;
        }
        AABB up = this.getBoundingBox().move(0, 1.0, 0);
        if (!this.level().noCollision(this, up)) {
            return;
        }
        // The cart moves only when the space one block up and one step ahead is also free, so it
        // never enters a solid block.
        if (this.level().noCollision(this, up.move(dx, 0, dz))) {
            this.setPos(this.getX() + dx, this.getY() + 1.0, this.getZ() + dz);
            this.setOnGround(true);
        }
    }

    /** Pins every unridden mate to its place: mate 0 beside the lead, the
     *  others in a row behind it. */
    private void placeTeam(Entity lead) {
        double yaw = Math.toRadians(lead.getYRot());
        double[] row = CartPhysics.rowBack(lead.getX(), lead.getZ(), this.getX(), this.getZ(), lead.getYRot());
        float wheelYaw = CartPhysics.yawToward(-row[0], -row[1]);
        double wheelRad = Math.toRadians(wheelYaw);
        for (int i = 0; i < MATES; i++) {
            // Ridden horses and non-horses are not pinned; a rider keeps control of its mount.
            if (!(mateEntity(i) instanceof AbstractHorse horse) || horse.isPassenger()) {
                continue;
            }
            double x;
            double z;
            float facing;
            if (i == 0) {
                // Mate 0 stands 1.15 blocks to the lead's side at the same facing. Mates 1 and 2
                // stand 2.5 blocks back along the line to the cart, mate 2 shifted 1.15 sideways.
                x = lead.getX() + Math.cos(yaw) * 1.15;
                z = lead.getZ() + Math.sin(yaw) * 1.15;
                facing = lead.getYRot();
            } else {
                double side = i == 2 ? 1.15 : 0.0;
                x = lead.getX() + row[0] * 2.5 + Math.cos(wheelRad) * side;
                z = lead.getZ() + row[1] * 2.5 + Math.sin(wheelRad) * side;
                facing = wheelYaw;
            }
            if (!this.level().isClientSide()) {
                horse.getNavigation().stop();
            }
            horse.snapTo(x, lead.getY(), z, facing, lead.getXRot());
            horse.setYBodyRot(facing);
            horse.setYHeadRot(facing);
            horse.setDeltaMovement(Vec3.ZERO);
        }
    }

    /** A mate's entity — by the synced id client-side, by UUID server-side. */
    private @Nullable Entity mateEntity(int i) {
        if (this.level().isClientSide()) {
            int netId = this.entityData.get(MATE_IDS[i]);
            return netId < 0 ? null : this.level().getEntity(netId);
        }
        UUID id = mateUuids[i];
        return id == null ? null : ((net.minecraft.server.level.ServerLevel) this.level()).getEntity(id);
    }

    /** Clears a NoAI flag left on a horse. */
    private static void releaseLegacyNoAi(Entity horse) {
        if (horse instanceof AbstractHorse animal && animal.isNoAi()) {
            animal.setNoAi(false);
        }
    }

    /** Keeps every unridden animal of the team from walking by itself. */
    private void calmUnridden(Entity lead) {
        calm(lead);
        for (int i = 0; i < MATES; i++) {
            calm(mateEntity(i));
        }
    }

    private void calm(@Nullable Entity puller) {
        if (this.level().isClientSide()
                || !(puller instanceof Mob mob)) {
            return;
        }
        if (mob.getControllingPassenger() != null || mob.isVehicle()) {
            // A ridden puller gets its controls back.
            release(mob);
            return;
        }
        // Disabling the MOVE and JUMP goal flags stops the AI from walking; release re-enables
        // them when the puller is ridden or untied.
        mob.goalSelector.disableControlFlag(Goal.Flag.MOVE);
        mob.goalSelector.disableControlFlag(Goal.Flag.JUMP);
        mob.getNavigation().stop();
        // Cancel any horizontal motion the AI already applied this tick.
        Vec3 v = mob.getDeltaMovement();
        mob.setDeltaMovement(0.0, v.y, 0.0);
    }

    private static void release(@Nullable Entity puller) {
        if (puller instanceof Mob mob && !mob.level().isClientSide()) {
            mob.goalSelector.enableControlFlag(Goal.Flag.MOVE);
            mob.goalSelector.enableControlFlag(Goal.Flag.JUMP);
        }
    }

    /**
     * The lead entity if it is reachable this tick. A lead missing for
     * {@link #MISSING_GRACE} observed ticks is detached; one found in another
     * dimension is followed.
     */
    private @Nullable Entity resolveLead() {
        // Client side has no UUID bookkeeping — the synced id IS the answer.
        if (this.level().isClientSide()) {
            int id = this.entityData.get(LEAD_ID);
            return id < 0 ? null : this.level().getEntity(id);
        }

        if (this.leadUuid == null) {
            this.entityData.set(LEAD_ID, -1);
            return null;
        }
        net.minecraft.server.level.ServerLevel server = (net.minecraft.server.level.ServerLevel) this.level();
        Entity found = server.getEntity(this.leadUuid);
        if (found == null) {
            Entity elsewhere = anywhere(server, this.leadUuid);
            if (elsewhere != null) {
                // The steed is in another dimension: follow it after the grace.
                if (++this.leadMissing >= MISSING_GRACE) {
                    this.leadMissing = 0;
                    if (elsewhere.isAlive()) {
                        CartPortal.follow(this, elsewhere);
                    }
                }
                return null;
            }
            if (CartHitch.pulledOnFoot(this)) {
                // Not counted as missing.
                return null;
            }
            // Absence only counts in ticks where the chunks around the lead's
            // last known position are loaded.
            this.leadMissing = entitiesLoadedAround(server, this.leadPos == null ? this.blockPosition() : this.leadPos)
                    ? this.leadMissing + 1 : 0;
            if (this.leadMissing >= MISSING_GRACE) {
                detachLead();
            }
            return null;
        }
        this.leadMissing = 0;
        // The last seen position feeds the loaded check above and is saved, so a reload still
        // knows where to look.
        this.leadPos = found.blockPosition();
        this.entityData.set(LEAD_ID, found.getId());
        return found;
    }

    /** A mate's entity if it is reachable this tick, with the same grace as the lead. */
    private @Nullable Entity resolveMate(int i) {
        if (this.level().isClientSide()) {
            return mateEntity(i);
        }
        UUID id = this.mateUuids[i];
        if (id == null) {
            this.entityData.set(MATE_IDS[i], -1);
            return null;
        }
        net.minecraft.server.level.ServerLevel server = (net.minecraft.server.level.ServerLevel) this.level();
        Entity found = server.getEntity(id);
        if (found == null) {
            // Same rule as the lead: absence counts only while entities around the last known spot
            // are loaded, else the count resets.
            this.matesMissing[i] = entitiesLoadedAround(server, this.matePositions[i] == null ? this.blockPosition() : this.matePositions[i])
                    ? this.matesMissing[i] + 1 : 0;
            if (this.matesMissing[i] >= MISSING_GRACE) {
                removeMate(i);
            }
            return null;
        }
        this.matesMissing[i] = 0;
        this.matePositions[i] = found.blockPosition();
        releaseLegacyNoAi(found);
        this.entityData.set(MATE_IDS[i], found.getId());
        return found;
    }

    /** Whether entities are loaded in every chunk around a block position. */
    private static boolean entitiesLoadedAround(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        // The shift by four turns block coordinates into chunk coordinates; the 3×3 loop checks
        // the chunk and its eight neighbours. Block x = −1 falls in chunk −1.
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!level.areEntitiesLoaded(net.minecraft.world.level.ChunkPos.pack(cx + dx, cz + dz))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Ties the animal as lead or next mate (server only). */
    public boolean hitch(Entity puller) {
        if (!(puller instanceof LivingEntity animal) || !animal.isAlive() || animal.isBaby()) {
            return false;
        }
        if (animal instanceof Player rider && (rider.isSpectator() || rider.isPassenger())) {
            return false;
        }
        if (!(animal instanceof AbstractHorse) && !(animal instanceof Player)) {
            return false;
        }
        if (!animal.getType().builtInRegistryHolder().is(type().pullerTag())) {
            return false;
        }
        // An animal already in harness reports success without being added twice.
        if (isPulling(animal)) {
            return true; // already in harness
        }
        if (pullerCount() >= type().maxPullers()) {
            return false;
        }
        if (!(this.level() instanceof net.minecraft.server.level.ServerLevel)) {
            return false;
        }
        // An animal pulls one cart at a time.
        for (CartEntity other : CartHitch.pullingAll(animal)) {
            if (other != this) {
                other.detach(animal);
            }
        }
        // The first puller becomes the lead; later ones fill the mate slots in order.
        if (this.leadUuid == null) {
            this.leadUuid = animal.getUUID();
            this.leadPos = animal.blockPosition();
            this.entityData.set(LEAD_ID, animal.getId());
        } else {
            // Mates are packed from index 0, so the count is also the first free slot. The
            // pullerCount check above keeps it under the team limit only as long as maxPullers
            // stays at four or less.
            int i = mateCount();
            this.mateUuids[i] = animal.getUUID();
            this.matePositions[i] = animal.blockPosition();
            this.matesMissing[i] = 0;
            this.entityData.set(MATE_IDS[i], animal.getId());
        }
        // The harness replaces a vanilla leash.
        if (animal instanceof AbstractHorse horse && horse.isLeashed()) {
            horse.dropLeash();
        }
        this.appliedFill = -1;
        CartTickHandler.track(this);
        this.level().playSound(null, this.blockPosition(), SoundEvents.HORSE_SADDLE.value(),
                net.minecraft.sounds.SoundSource.NEUTRAL, 0.6F, 1.0F);
        return true;
    }

    /** Unties the animal; when the lead goes, the first mate takes its place. */
    public void detach(Entity horse) {
        UUID id = horse.getUUID();
        if (id.equals(this.leadUuid)) {
            detachLead();
            return;
        }
        for (int i = 0; i < MATES; i++) {
            if (id.equals(this.mateUuids[i])) {
                removeMate(i);
                return;
            }
        }
    }

    /** Finds an entity in any dimension of the server. */
    private static @Nullable Entity anywhere(net.minecraft.server.level.ServerLevel here, UUID id) {
        Entity found = here.getEntity(id);
        if (found != null) {
            return found;
        }
        for (net.minecraft.server.level.ServerLevel level : here.getServer().getAllLevels()) {
            if (level != here && (found = level.getEntity(id)) != null) {
                return found;
            }
        }
        return null;
    }

    private void detachLead() {
        // The lead may be in another dimension.
        Entity lead = this.leadUuid == null || !(this.level() instanceof net.minecraft.server.level.ServerLevel server)
                ? null : anywhere(server, this.leadUuid);
        clearSpeed(lead);
        release(lead);
        // Promotion copies mate 0's missing count, so an inheritor already absent keeps its grace
        // progress instead of starting over.
        if (this.mateUuids[0] != null) {
            this.leadUuid = this.mateUuids[0];
            this.leadPos = this.matePositions[0];
            this.leadMissing = this.matesMissing[0];
            shiftMates(0);
            Entity promoted = ((net.minecraft.server.level.ServerLevel) this.level()).getEntity(this.leadUuid);
            if (promoted != null) {
                releaseLegacyNoAi(promoted);
            }
            // The promoted mate may not be loaded in this level; the synced id is then −1 until
            // resolveLead finds it by UUID.
            this.entityData.set(LEAD_ID, promoted == null ? -1 : promoted.getId());
        } else {
            this.leadUuid = null;
            this.leadPos = null;
            this.leadMissing = 0;
            this.entityData.set(LEAD_ID, -1);
        }
        // Forces refreshSpeed to reapply the modifier on the next pulled tick, now for the new
        // lead and team size.
        this.appliedFill = -1; // the inheritor earns its speed next tick
    }

    private void removeMate(int i) {
        Entity mate = this.mateUuids[i] == null || !(this.level() instanceof net.minecraft.server.level.ServerLevel server)
                ? null : server.getEntity(this.mateUuids[i]);
        if (mate != null) {
            releaseLegacyNoAi(mate);
        }
        release(mate);
        shiftMates(i);
        this.appliedFill = -1; // pull count changed
    }

    private void shiftMates(int i) {
        // Every slot from i onward takes its successor's values and the last slot is emptied, so
        // the mates stay packed from index 0. Removing slot 0 of [A, B, C] gives [B, C, empty].
        for (int j = i; j < MATES; j++) {
            boolean last = (j == MATES - 1);
            this.mateUuids[j] = last ? null : this.mateUuids[j + 1];
            this.matePositions[j] = last ? null : this.matePositions[j + 1];
            this.matesMissing[j] = last ? 0 : this.matesMissing[j + 1];
            // The synced id moves with its UUID, so client-side mate indices keep matching the
            // server's slots.
            this.entityData.set(MATE_IDS[j], last ? -1 : this.entityData.get(MATE_IDS[j + 1]));
        }
    }

    /** Unties every puller. */
    public void detachAll() {
        // Each pass either clears or promotes a lead or drops mate 0, so the loop ends after at
        // most four passes.
        while (this.leadUuid != null || this.mateUuids[0] != null) {
            if (this.leadUuid != null) {
                detachLead();
            } else {
                removeMate(0);
            }
        }
    }

    private int mateCount() {
        int n = 0;
        for (UUID mate : this.mateUuids) {
            if (mate != null) {
                n++;
            }
        }
        return n;
    }

    /** How many animals are at the pole — lead and mates alike; by synced ids on the client. */
    public int pullerCount() {
        if (!this.level().isClientSide()) {
            return (this.leadUuid != null ? 1 : 0) + mateCount();
        }
        int n = this.entityData.get(LEAD_ID) >= 0 ? 1 : 0;
        for (EntityDataAccessor<Integer> mate : MATE_IDS) {
            if (this.entityData.get(mate) >= 0) {
                n++;
            }
        }
        return n;
    }

    /** Called by {@link CartInventory} on every change. */
    void onCargoChanged() {
        if (this.level().isClientSide()) {
            return;
        }
        int level = this.inventory.loadLevel();
        if (this.entityData.get(LOAD) != level) {
            this.entityData.set(LOAD, level);
        }
        this.appliedFill = -1;
    }

    /**
     * Keeps the lead's movement speed in line with the team size and load;
     * reapplied only when either changed noticeably.
     */
    private void refreshSpeed(@Nullable Entity lead) {
        // Only horses and players get the speed modifier; other leads are skipped.
        if (!(lead instanceof AbstractHorse) && !(lead instanceof Player) || this.level().isClientSide()) {
            return;
        }
        float fill = this.inventory.fill();
        int n = pullerCount();
        // The modifier is reapplied only when the team size changed or fill moved by at least
        // 0.05; appliedFill of −1 forces it.
        if (this.appliedPullers == n && this.appliedFill >= 0
                && Math.abs(fill - this.appliedFill) < 0.05F) {
            return;
        }
        this.appliedFill = fill;
        this.appliedPullers = n;

        AttributeInstance speed = ((LivingEntity) lead).getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) {
            return;
        }
        speed.removeModifier(SPEED_MODIFIER);
        float factor = this.type().travelSpeed(n, fill);
        // A factor within 0.001 of 1 leaves no modifier. For example, a factor of 0.7 adds −0.3 as
        // a total multiplier, or 70 percent speed.
        if (Math.abs(factor - 1.0F) > 0.001F) {
            speed.addTransientModifier(new AttributeModifier(
                    SPEED_MODIFIER, factor - 1.0F, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private void clearSpeed(@Nullable Entity rider) {
        if (rider == null) {
            return;
        }
        AttributeInstance speed = rider instanceof LivingEntity living
                ? living.getAttribute(Attributes.MOVEMENT_SPEED) : null;
        if (speed != null) {
            speed.removeModifier(SPEED_MODIFIER);
        }
    }

    /** Main hand only: hitch handling first, sneak to sleep on bedded types,
     *  then hitch items, otherwise the cargo menu. */
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (player instanceof net.minecraft.server.level.ServerPlayer direct
                && CartHitch.handles(direct, this)) {
            return InteractionResult.SUCCESS;
        }
        // Sneaking to sleep comes before hitch items, so a sneaking player never hitches by item
        // on a bedded cart.
        if (player.isShiftKeyDown() && player instanceof ServerPlayer sleeper && this.type().beds() > 0) {
            CartSleep.trySleep(sleeper, this);
            return InteractionResult.SUCCESS;
        }
        if (player instanceof net.minecraft.server.level.ServerPlayer carrier && CartHitch.use(carrier, this, player.getItemInHand(hand))) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer server) {
            openFor(server);
        }
        return InteractionResult.SUCCESS;
    }

    /** Horses within eight blocks of this wagon leashed to the player. */
    java.util.List<net.minecraft.world.entity.animal.equine.AbstractHorse> leashedBy(ServerPlayer player) {
        return this.level().getEntitiesOfClass(
                net.minecraft.world.entity.animal.equine.AbstractHorse.class,
                this.getBoundingBox().inflate(8.0),
                horse -> horse.isLeashed() && horse.getLeashHolder() == player);
    }

    /** The harnessed animals — lead first, then mates — or empty on the client. */
    public java.util.List<Entity> pullers() {
        java.util.List<Entity> out = new java.util.ArrayList<>(4);
        if (!(this.level() instanceof net.minecraft.server.level.ServerLevel server)) {
            return out;
        }
        java.util.List<UUID> ids = new java.util.ArrayList<>(MATES + 1);
        ids.add(this.leadUuid);
        ids.addAll(java.util.Arrays.asList(this.mateUuids));
        for (UUID id : ids) {
            Entity e = id == null ? null : server.getEntity(id);
            if (e != null) {
                out.add(e);
            }
        }
        return out;
    }

    public boolean openFor(ServerPlayer player) {
        CartRobbery.onOpen(player, this);
        // The client menu needs the cart's entity id and slot count, written in that order.
        player.openMenu(this, buf -> {
            buf.writeVarInt(this.getId());
            buf.writeVarInt(this.inventory.size());
        });
        return true;
    }

    @Override
    public Component getDisplayName() {
        return getName();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return CartMenu.server(id, inventory, this);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // A removed cart or a fire-immune cart hit by fire takes no damage and plays no hit
        // effects.
        if (this.isRemoved() || (source.is(DamageTypeTags.IS_FIRE) && this.fireImmune())) {
            return false;
        }
        this.entityData.set(HURT, 10);
        boolean creative = source.getEntity() instanceof Player player && player.getAbilities().instabuild;
        if (creative) {
            // Creative players break it in one hit.
            amount = this.entityData.get(HEALTH);
        }
        // Each hit takes at least one point, since health is an integer, and health never drops
        // below zero.
        int left = Math.max(0, this.entityData.get(HEALTH) - Math.max(1, Math.round(amount)));
        this.entityData.set(HEALTH, left);
        level.playSound(null, this.blockPosition(), SoundEvents.WOOD_HIT, SoundSource.NEUTRAL, 0.8F, 1.0F);
        if (left <= 0) {
            // A creative kill drops the cargo but not the cart item.
            destroy(level, !creative);
        }
        return true;
    }

    /** Breaks the cart: frees the team, drops the cart item (unless told
     *  not to) and spills the cargo. */
    private void destroy(ServerLevel level, boolean dropWagon) {
        // destroy can be reached from both hurtServer and remove; the flag makes sure contents are
        // dropped once.
        if (this.dropped) {
            return;
        }
        // Setting the flag before discard keeps the remove override from calling destroy again.
        this.dropped = true;
        detachAll();
        if (dropWagon && level.getGameRules().get(net.minecraft.world.level.gamerules.GameRules.ENTITY_DROPS)) {
            this.spawnAtLocation(level, new ItemStack(this.cartItem()));
        }
        for (int i = 0; i < this.inventory.size(); i++) {
            ItemStack stack = this.inventory.getItem(i);
            if (!stack.isEmpty()) {
                this.spawnAtLocation(level, stack.copy());
            }
        }
        this.inventory.clearContent();
        CartSpawn.Index.get(level).remove(this.getUUID());
        level.playSound(null, this.blockPosition(), SoundEvents.WOOD_BREAK, SoundSource.NEUTRAL, 0.8F, 1.0F);
        this.discard();
    }

    /** Removes the cart without dropping anything. */
    public void vanish() {
        if (this.isRemoved()) {
            return;
        }
        // Setting dropped makes the remove override skip destroy, so nothing is dropped.
        this.dropped = true;
        detachAll();
        this.inventory.clearContent();
        if (this.level() instanceof ServerLevel level) {
            CartSpawn.Index.get(level).remove(this.getUUID());
        }
        this.discard();
    }

    public net.minecraft.world.item.Item cartItem() {
        // Falls back to the merchant wagon item when the type id is not a cart item.
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(this.cartTypeId())
                .filter(item -> item instanceof CartItem)
                .orElse(MurimItems.MERCHANT_WAGON.get());
    }

    @Override
    public ItemStack getPickResult() {
        return new ItemStack(cartItem());
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity entity) {
        // A null entity means a generic collision check, which the cart always blocks.
        if (entity == null) {
            return true;
        }
        // The pulling team passes through.
        if (isTeam(entity)) {
            return false;
        }
        // Entities already overlapping the cart are not blocked by it.
        return !entity.getBoundingBox().deflate(0.001).intersects(this.getBoundingBox());
    }

    public boolean isTeam(Entity entity) {
        if (!isHitched()) {
            return false;
        }
        Entity root = entity.getRootVehicle();
        for (Entity puller : pullersHere()) {
            // Matching on the root vehicle also lets a puller's rider and its vehicle pass
            // through.
            if (puller == entity || puller == root || puller.getRootVehicle() == root) {
                return true;
            }
        }
        return false;
    }

    /** The team's entities on either side — by synced id or by UUID. */
    private java.util.List<Entity> pullersHere() {
        java.util.List<Entity> out = new java.util.ArrayList<>(4);
        if (this.level().isClientSide()) {
            Entity lead = leadEntity();
            if (lead != null) {
                out.add(lead);
            }
            for (int i = 0; i < MATES; i++) {
                Entity mate = mateEntity(i);
                if (mate != null) {
                    out.add(mate);
                }
            }
        } else {
            net.minecraft.server.level.ServerLevel server = (net.minecraft.server.level.ServerLevel) this.level();
            if (this.leadUuid != null && server.getEntity(this.leadUuid) instanceof Entity lead) {
                out.add(lead);
            }
            for (UUID id : this.mateUuids) {
                if (id != null && server.getEntity(id) instanceof Entity mate) {
                    out.add(mate);
                }
            }
        }
        return out;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /** The unsmoothed pitch from the two axle contacts this tick. */
    public float rawPitch() {
        double[] contact = axleContact(this.getYRot(), this.getX(), this.getY(), this.getZ());
        return CartPhysics.axlePitch(contact[0], contact[1], 1.375);
    }

    /** Smoothed pitch for the renderer, interpolated over the partial tick. */
    public float visualPitch(float partial) {
        return net.minecraft.util.Mth.lerp(partial, this.prevPitch, this.smoothedPitch);
    }

    /** Body lift above the footprint centre, blocks, interpolated over the partial tick. */
    public float visualLift(float partial) {
        return Mth.lerp(partial, this.prevLift, this.visualLift);
    }

    private void samplePitch() {
        double[] contact = axleContact(this.getYRot(), this.getX(), this.getY(), this.getZ());
        float target = CartPhysics.axlePitch(contact[0], contact[1], 1.375);
        // Blocked against a wall without rising: cap the upward pitch.
        if (this.horizontalCollision && target > 0 && this.getY() <= this.movedFromY() + 0.2) {
            target = Math.min(target, 8.0f);
        }
        this.prevPitch = this.smoothedPitch;
        this.smoothedPitch = CartPhysics.smoothPitch(this.smoothedPitch, target);
        this.prevLift = this.visualLift;
        float lift = (float) ((contact[0] + contact[1]) * 0.5 - this.getY());
        // The visual lift is clamped to 1.25 blocks either way so a deep wheel contact can't float
        // or sink the model.
        this.visualLift = net.minecraft.util.Mth.clamp(lift, -1.25F, 1.25F);
    }

    /** Y at the start of this tick's move. */
    private double movedFromY() {
        return this.movedFrom == null ? this.getY() : this.movedFrom.y;
    }

    /** The surface the wheel rides on under an axle point, from the
     *  collision tops two blocks above down to three below; the axle height
     *  when the chunk is not loaded. */
    private double wheelSurface(double x, double axleY, double z) {
        BlockPos pos = BlockPos.containing(x, axleY, z);
        if (!this.level().hasChunkAt(pos)) {
            return axleY;
        }
        double[] tops = new double[6]; // collision-cap Y, top first
        int bodies = 0;
        // Six blocks are scanned, two above the axle to three below; only blocks with a collision
        // shape are recorded, top first.
        for (int dy = 2; dy >= -3; dy--) {
            BlockPos at = pos.offset(0, dy, 0);
            net.minecraft.world.level.block.state.BlockState state = this.level().getBlockState(at);
            net.minecraft.world.phys.shapes.VoxelShape shape = state.getCollisionShape(
                    this.level(), at, net.minecraft.world.phys.shapes.CollisionContext.empty());
            if (shape.isEmpty()) {
                continue;
            }
            tops[bodies++] = at.getY() + shape.max(net.minecraft.core.Direction.Axis.Y);
        }
        return CartPhysics.wheelContact(axleY, java.util.Arrays.copyOf(tops, bodies));
    }

    /** The two wheel axles' surface levels fore and aft, along the hull. */
    private double[] axleContact(float yaw, double x, double y, double z) {
        double rad = Math.toRadians(yaw);
        double fx = -Math.sin(rad);
        double fz = Math.cos(rad);
        // The axles sit 11/16 of a block fore and aft of the centre.
        double reach = 11.0 / 16.0;
        return new double[] {
                this.wheelSurface(x + fx * reach, y, z + fz * reach),
                this.wheelSurface(x - fx * reach, y, z - fz * reach)
        };
    }

    /** Shaft yaw toward the shaft horse, smoothed per call. */
    public float shaftYaw(float partial) {
        sampleShafts(partial);
        return this.smoothedShaftYaw;
    }

    public float shaftPitch(float partial) {
        sampleShafts(partial);
        return this.smoothedShaftPitch;
    }

    /** Eases the shaft angles toward the shaft horse, or back to rest when
     *  there is none. */
    private void sampleShafts(float partial) {
        Entity horse = shaftEntity();
        float yaw = net.minecraft.util.Mth.rotLerp(partial, this.yRotO, this.getYRot());
        if (horse == null) {
            // With no shaft horse the shafts ease back to yaw 0 and pitch 25, closing 30 percent
            // of the gap each call.
            this.smoothedShaftYaw += (0.0f - this.smoothedShaftYaw) * 0.3f;
            this.smoothedShaftPitch += (25.0f - this.smoothedShaftPitch) * 0.3f;
            return;
        }
        double rad = Math.toRadians(yaw);
        double fx = -Math.sin(rad);
        double fz = Math.cos(rad);
        double x = net.minecraft.util.Mth.lerp(partial, this.xo, this.getX());
        // The bar starts 0.7 above the cart and meets the horse 1.1 above its feet.
        double y = net.minecraft.util.Mth.lerp(partial, this.yo, this.getY()) + 0.7;
        double z = net.minecraft.util.Mth.lerp(partial, this.zo, this.getZ());
        double reach = this.type().length() * 0.5; // the bar meets the wagon's front
        double hx = net.minecraft.util.Mth.lerp(partial, horse.xo, horse.getX());
        double hy = net.minecraft.util.Mth.lerp(partial, horse.yo, horse.getY()) + 1.1;
        double hz = net.minecraft.util.Mth.lerp(partial, horse.zo, horse.getZ());
        float[] angles = CartPhysics.shaftAngles(x + fx * reach, y, z + fz * reach, yaw, hx, hy, hz);
        this.smoothedShaftYaw += (angles[0] - this.smoothedShaftYaw) * 0.3f;
        this.smoothedShaftPitch += (CartPhysics.clampShaftPitch(angles[1]) - this.smoothedShaftPitch) * 0.3f;
    }

    /** Mate 1 if present, otherwise the lead. */
    public @Nullable Entity shaftEntity() {
        // Mate 1 stands centred behind the lead, so it is the shaft horse when present.
        int wheel = this.entityData.get(MATE_IDS[1]);
        Entity found = wheel < 0 ? null : this.level().getEntity(wheel);
        return found != null ? found : leadEntity();
    }

    public @Nullable Entity leadEntity() {
        int id = this.entityData.get(LEAD_ID);
        return id < 0 ? null : this.level().getEntity(id);
    }

    public float wheelLeft() {
        return (float) this.wheels.leftAngle;
    }

    public float wheelRight() {
        return (float) this.wheels.rightAngle;
    }

    private void animateWheels() {
        CartWheels.advance(this.wheels, this.getX(), this.getZ(), this.getYRot(), 0.72, 0.44);
    }

    private void dust() {
        if (this.tickCount % 3 != 0) {
            return;
        }
        this.level().addParticle(ParticleTypes.POOF, this.getX(), this.getY() + 0.1, this.getZ(),
                0.0, 0.02, 0.0);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        out.putString("CartType", this.entityData.get(TYPE));
        out.putInt("Health", this.entityData.get(HEALTH));
        this.inventory.serialize(out);
        // Written only while tied, so a saved wagon without one reads as free.
        if (this.leadUuid != null) {
            out.store("Lead", net.minecraft.core.UUIDUtil.CODEC, this.leadUuid);
        }
        if (this.leadUuid != null && this.leadPos != null) {
            out.store("LeadPos", BlockPos.CODEC, this.leadPos);
        }
        java.util.List<UUID> team = new java.util.ArrayList<>();
        java.util.List<BlockPos> teamPos = new java.util.ArrayList<>();
        for (int i = 0; i < MATES && this.mateUuids[i] != null; i++) {
            // Stops at the first empty slot; shiftMates keeps filled slots packed at the front, so
            // no mate sits after a gap.
            team.add(this.mateUuids[i]);
            // A mate never seen since load falls back to the cart's own position, so the saved
            // lists stay the same length.
            teamPos.add(this.matePositions[i] == null ? blockPosition() : this.matePositions[i]);
        }
        if (!team.isEmpty()) {
            out.store("Team", net.minecraft.core.UUIDUtil.CODEC.listOf(), team);
            out.store("TeamPos", BlockPos.CODEC.listOf(), teamPos);
        }
        if (!this.sleepers.isEmpty()) {
            out.store("Sleepers", net.minecraft.core.UUIDUtil.CODEC.listOf(), List.copyOf(this.sleepers));
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        this.entityData.set(TYPE, in.getStringOr("CartType", CartType.MERCHANT_ID.toString()));
        // The stored health is read after TYPE is set, so a missing value defaults to the saved
        // type's health.
        this.entityData.set(HEALTH, in.getIntOr("Health", Math.round(type().health())));
        this.inventory.deserialize(in);
        // Resizing after loading trims any slots beyond what the type allows now.
        this.inventory.resize(type().slots()); // in case the type shrank since save
        this.inventory.recount();
        this.entityData.set(LOAD, this.inventory.loadLevel());
        this.leadUuid = in.read("Lead", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        this.leadPos = in.read("LeadPos", BlockPos.CODEC).orElse(null);
        this.leadMissing = 0;
        java.util.Arrays.fill(this.mateUuids, null);
        java.util.Arrays.fill(this.matePositions, null);
        java.util.Arrays.fill(this.matesMissing, 0);
        // Older saves store a single "Mate" / "MatePos".
        java.util.List<UUID> team = in.read("Team", net.minecraft.core.UUIDUtil.CODEC.listOf())
                .or(() -> in.read("Mate", net.minecraft.core.UUIDUtil.CODEC).map(List::of))
                .orElse(List.of());
        java.util.List<BlockPos> teamPos = in.read("TeamPos", BlockPos.CODEC.listOf())
                .or(() -> in.read("MatePos", BlockPos.CODEC).map(List::of))
                .orElse(List.of());
        // More than three saved mates are ignored; a missing position stays null and falls back to
        // the cart's position when checked.
        for (int i = 0; i < Math.min(MATES, team.size()); i++) {
            this.mateUuids[i] = team.get(i);
            this.matePositions[i] = i < teamPos.size() ? teamPos.get(i) : null;
        }
        this.sleepers.clear();
        in.read("Sleepers", net.minecraft.core.UUIDUtil.CODEC.listOf()).ifPresent(this.sleepers::addAll);
        // A loaded cart with a saved lead or mate re-registers for pulled ticks.
        if (isHitched()) {
            CartTickHandler.track(this);
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // A destroying removal that bypassed hurtServer() still drops the
        // cart and its contents.
        if (!this.dropped && reason.shouldDestroy() && this.level() instanceof ServerLevel level) {
            destroy(level, true);
            return;
        }
        // Dimension travel: evict this instance from the old dimension's index.
        if (reason == Entity.RemovalReason.CHANGED_DIMENSION && this.level() instanceof ServerLevel jumping) {
            CartSpawn.Index.get(jumping).remove(this.getUUID());
        }
        super.remove(reason);
    }

    @Override
    protected void onBelowWorld() {
        if (this.level() instanceof ServerLevel miss) {
            CartSpawn.Index.get(miss).remove(this.getUUID());
        }
        super.onBelowWorld();
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // A cart carrying sleepers re-enters the index.
        if (!this.sleepers.isEmpty() && this.level() instanceof ServerLevel up) {
            CartSpawn.Index.get(up).put(this);
        }
    }
}
