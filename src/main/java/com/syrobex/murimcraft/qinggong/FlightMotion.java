package com.syrobex.murimcraft.qinggong;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The ownership layer: decides whether flight drives an entity's movement this tick
 * ({@link #owns}) and, if so, moves it per mode ({@link #move}). On the server a player who
 * moved farther than the mode allows is put back.
 */
public final class FlightMotion {
    private FlightMotion() {}

    /** How far below the feet the crush fall looks for solid ground. */
    private static final double GROUND_REACH = 48;
    /** Decay of leftover upward speed while hovering. */
    static final double HOVER_CARRY = 0.8;
    /** Vertical speed per tick when hovering up or down. */
    private static final float HOVER_CLIMB = 0.28F;

    /** CLIENT: whether the jump key is held. Installed by client code; this layer reads no input. */
    public static Predicate<LivingEntity> clientJump = e -> false;

    /** Does flight drive this body right now? */
    public static boolean owns(LivingEntity entity) {
        FlightMode mode = FlightAttachments.get(entity).mode();
        if (mode == FlightMode.NONE) return false;
        if (entity instanceof Player player) {
            // Players in free flight modes are never owned here, and other modes are owned only
            // when the qinggong rules allow it.
            return !mode.freeFlight() && FlightServer.qinggongRules(player);
        }
        return true;
    }

    /** Whether this entity was already moved this tick. */
    public static boolean alreadyMoved(LivingEntity entity) {
        FlightScratch scratch = FlightAttachments.peekScratch(entity);
        // The stamp is compared against the game time, so it expires on its own the next tick
        // without being cleared.
        return scratch != null && scratch.moved == entity.level().getGameTime();
    }

    /** Records that this entity was moved this tick. */
    public static void markMoved(LivingEntity entity) {
        FlightAttachments.scratch(entity).moved = entity.level().getGameTime();
    }

    /**
     * Moves the body one tick and remembers where it ended up. When flight does not own the
     * body, only the remembered position is updated.
     */
    public static void move(LivingEntity entity) {
        FlightState state = FlightAttachments.get(entity);
        if (!owns(entity)) {
            FlightScratch scratch = FlightAttachments.peekScratch(entity);
            // Only an existing pad is updated, so entities that never flew get no pad.
            if (scratch != null) scratch.last = entity.position();
            return;
        }
        QinggongProfile profile = FlightRules.profile(entity.level());
        float top = FlightRules.topSpeed(entity.level());
        Vec3 before = entity.position();
        // The velocity is computed before the fall distance is touched and before the move, so it
        // reflects last tick's motion.
        Vec3 velocity = velocity(entity, state, profile, top);
        // A crushed body keeps its fall distance, capped; every other mode cancels fall damage.
        if (state.mode() == FlightMode.CRUSH) {
            entity.fallDistance = Math.min(entity.fallDistance, profile.crushFallBlocks());
        } else {
            entity.resetFallDistance();
        }
        entity.setDeltaMovement(velocity);
        if (state.mode() == FlightMode.CRUSH) {
            stepCrush(entity, velocity);
        } else {
            entity.move(MoverType.SELF, velocity);
        }
        // Crushed bodies lie flat; other modes stand back up unless swimming in water.
        if (state.mode() == FlightMode.CRUSH) {
            entity.setPose(Pose.SWIMMING);
        } else if (state.mode() != FlightMode.NONE && entity.getPose() == Pose.SWIMMING
                && !entity.isInWater()) {
            entity.setPose(Pose.STANDING);
        }
        // The thud needs a landing faster than 0.35 blocks per tick and no impact already running,
        // so one landing fires it only once.
        if (state.mode() == FlightMode.CRUSH && entity.onGround()
                && velocity.y < -0.35 && state.impactTicks() == 0) {
            FlightAttachments.set(entity, FlightAttachments.get(entity).withImpact(12));
            FlightFx.thud(entity);
        }

        remember(entity, before, state, profile, top);
        markMoved(entity);
    }

    /** The per-tick velocity of a mode, without side effects. */
    static Vec3 velocity(LivingEntity entity, FlightState state, QinggongProfile profile, float top) {
        // The speed is throttled here, unlike the cap in remember, which uses a full throttle.
        float speed = QinggongProfile.blocksPerTick(
                profile.speedBlocksPerSecond(state.mode(), state.throttle(), top));
        Vec3 wish = wish(entity);

        return switch (state.mode()) {
            case HOVER -> new Vec3(wish.x * speed,
                    carry(entity, vertical(entity, state, HOVER_CLIMB), HOVER_CLIMB, HOVER_CARRY), wish.z * speed);
            // A floor of 0.05 keeps cruise and burst moving even at zero throttle.
            case CRUISE, BURST -> look(entity).scale(Math.max(speed, 0.05F));
            case TREAD -> tread(entity);
            case GLIDE -> glide(entity, profile);
            case WALL -> new Vec3(wish.x * 0.12F, 0.14F, wish.z * 0.12F);
            case DESCENT -> new Vec3(wish.x * 0.15F, -profile.descentPerTick(), wish.z * 0.15F);
            case CRUSH -> crush(entity, profile);
            default -> entity.getDeltaMovement();
        };
    }

    /** Hover's vertical input: sneaking sinks (unless locked), jump rises, otherwise level. */
    private static float vertical(LivingEntity entity, FlightState state, float magnitude) {
        if (entity.isShiftKeyDown() && !state.locked()) return -magnitude;
        if (jumping(entity)) return magnitude;
        return 0F;
    }

    /** The jump key, read on whichever side is running: held state on the server, key on the client. */
    private static boolean jumping(LivingEntity entity) {
        return entity.level().isClientSide() ? clientJump.test(entity) : FlightServer.jumpHeld(entity);
    }

    /** Tread: walking-like acceleration and friction, rising while jump is held, falling otherwise. */
    public static Vec3 tread(LivingEntity entity) {
        Vec3 now = entity.getDeltaMovement();
        Vec3 wish = wish(entity);
        double accel = entity.isSprinting() ? 0.026 : 0.020;
        double vy = jumping(entity)
                ? Math.min(0.3F, Math.max(now.y, 0) + 0.06)
                : (now.y - 0.08) * 0.98;
        return new Vec3((now.x + wish.x * accel) * 0.91, vy, (now.z + wish.z * accel) * 0.91);
    }

    /**
     * Carries over upward speed above {@code ceiling}, decaying it by {@code decay} each tick
     * until it fades below 0.02; otherwise returns {@code base}.
     */
    static double carry(LivingEntity entity, double base, double ceiling, double decay) {
        double previous = entity.getDeltaMovement().y;
        // The 0.001 slack stops speed sitting exactly at the ceiling from counting as carry-over.
        if (previous <= ceiling + 0.001) {
            return base;
        }
        double faded = previous * decay;
        // For example, with a 0.8 decay, 0.5 fades to 0.4 and then 0.32, and it falls back to base
        // once it reaches 0.02 or less.
        return faded > 0.02 ? Math.max(base, faded) : base;
    }

    /** Glide: forward along the horizontal look direction, falling at a constant rate. */
    private static Vec3 glide(LivingEntity entity, QinggongProfile profile) {
        Vec3 flat = look(entity);
        flat = new Vec3(flat.x, 0, flat.z);
        // Looking straight up or down leaves no horizontal part, so the movement input is used
        // instead.
        if (flat.lengthSqr() < 0.0001) flat = wish(entity);
        if (flat.lengthSqr() > 0.0001) flat = flat.normalize();
        float forward = QinggongProfile.blocksPerTick(profile.glideForward());
        return new Vec3(flat.x * forward, -profile.glideFallPerTick(), flat.z * forward);
    }

    /**
     * Crush: in the air over ground (or in water) the body accelerates down to the terminal
     * speed; on the ground, or with no ground within reach, horizontal motion is slowed and the
     * body does not rise.
     */
    private static Vec3 crush(LivingEntity entity, QinggongProfile profile) {
        // With no ground within 48 blocks, for example over the void, the body does not accelerate
        // down.
        if (!entity.onGround() && (entity.isInWater() || solidBelow(entity, GROUND_REACH))) {
            double gravity = 0.08 * profile.crushGravity();
            double vy = Math.max(-profile.crushTerminal(), entity.getDeltaMovement().y - gravity);
            return new Vec3(entity.getDeltaMovement().x * 0.9, vy, entity.getDeltaMovement().z * 0.9);
        }
        Vec3 horizontal = entity.getDeltaMovement().multiply(profile.crushSlow(), 0, profile.crushSlow());
        // On the ground, only downward vertical speed is kept, so crush never lifts the body.
        return new Vec3(horizontal.x, Math.min(0, entity.getDeltaMovement().y), horizontal.z);
    }

    /** Whether any block collides within {@code reach} below the feet. */
    private static boolean solidBelow(LivingEntity entity, double reach) {
        AABB feet = entity.getBoundingBox();
        double bottom = Math.max(entity.level().getMinY(), feet.minY - reach);
        // At or just above the world's floor there is no column to test.
        if (bottom >= feet.minY - 0.001) return false;
        AABB column = new AABB(feet.minX, bottom, feet.minZ, feet.maxX, feet.minY - 0.001, feet.maxZ);
        return !entity.level().noBlockCollision(entity, column);
    }

    /**
     * Crush movement: horizontal first, then down in steps of at most half a block, stopping at
     * the first collision or landing.
     */
    private static void stepCrush(LivingEntity entity, Vec3 velocity) {
        entity.move(MoverType.SELF, new Vec3(velocity.x, 0, velocity.z));
        // Stepping at most 0.5 blocks at a time lands the body on the first surface rather than
        // letting a large terminal speed skip across it.
        for (double left = velocity.y; left < -0.0001 && !entity.onGround(); ) {
            double step = Math.max(left, -0.5);
            double y = entity.getY();
            entity.move(MoverType.SELF, new Vec3(0, step, 0));
            if (entity.verticalCollision || entity.onGround()) break;
            // Below the world's floor: restore the height and stop falling.
            if (entity.getY() < entity.level().getMinY()) {
                entity.setPos(entity.getX(), y, entity.getZ());
                entity.setDeltaMovement(entity.getDeltaMovement().multiply(1, 0, 1));
                break;
            }
            left -= step;
        }
    }

    private static Vec3 wish(LivingEntity entity) {
        // The movement input rotated by yaw, as moveRelative does.
        float yaw = entity.getYRot() * Mth.DEG_TO_RAD;
        float forward = entity.zza;
        float strafe = entity.xxa;

        float sin = Mth.sin(yaw);
        float cos = Mth.cos(yaw);

        double x = strafe * cos - forward * sin;
        double z = forward * cos + strafe * sin;

        Vec3 v = new Vec3(x, 0, z);
        // Diagonal input is scaled back to length 1, while partial input is left shorter.
        return v.lengthSqr() > 1 ? v.normalize() : v;
    }

    private static Vec3 look(LivingEntity entity) {
        Vec3 look = entity.getLookAngle();
        return look.lengthSqr() < 0.0001 ? new Vec3(0, 0, 1) : look.normalize();
    }

    /**
     * Remembers the position after this tick's move, used for speed measurement. A server player
     * who moved horizontally farther than the mode allows is put back where the tick began.
     */
    private static void remember(LivingEntity entity, Vec3 before, FlightState state,
                                 QinggongProfile profile, float top) {
        double cap = QinggongProfile.blocksPerTick(
                Math.max(1, profile.speedBlocksPerSecond(state.mode(), 1F, top))) * 2.0 + 1.0;
        if (state.mode() == FlightMode.CRUSH) {
            // Crush bounds its drift by terminal speed plus 2 instead of the mode speed.
            cap = profile.crushTerminal() + 2F;
        }
        double dx = entity.getX() - before.x;
        double dz = entity.getZ() - before.z;
        // Only the horizontal drift is checked, and only server players are put back; other
        // entities are never teleported.
        if (dx * dx + dz * dz > cap * cap && entity instanceof ServerPlayer) {
            entity.teleportTo(before.x, before.y, before.z);
            entity.setDeltaMovement(Vec3.ZERO);
        }
        FlightAttachments.scratch(entity).last = entity.position();
    }

    /**
     * Horizontal speed in blocks per second: from the distance since the remembered position if
     * it moved, otherwise from the current velocity.
     */
    public static double horizontalSpeed(LivingEntity entity) {
        FlightScratch scratch = FlightAttachments.peekScratch(entity);
        Vec3 last = scratch == null ? null : scratch.last;
        if (last != null) {
            double travelled = Math.hypot(entity.getX() - last.x, entity.getZ() - last.z);
            // At 20 ticks per second, for example, 0.25 blocks moved in a tick reads as 5 blocks
            // per second.
            if (travelled > 0.001) return travelled * 20.0;
        }
        Vec3 v = entity.getDeltaMovement();
        return Math.hypot(v.x, v.z) * 20.0;
    }

}
