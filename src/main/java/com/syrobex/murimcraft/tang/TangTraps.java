package com.syrobex.murimcraft.tang;

import com.syrobex.murimcraft.alchemy.Coating;
import com.syrobex.murimcraft.alchemy.MurimEffects;
import com.syrobex.murimcraft.alchemy.Poisons;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.net.Broadcast;
import com.syrobex.murimcraft.war.MassHits;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Tang Men trap mechanics — armed blocks, poison as data, sect-aware hits, and mass detonation. The
 * ledger lives in {@link TangDevices}; the armed block lives in {@link TangTrapBlockEntity}. Hits resolve in one
 * place and never friendly-fire through a shared sect.
 */
public final class TangTraps {
    /** Ticks until an armed block can spring its mechanism. */
    public static final int ARM_TICKS = 30;

    /**
     * Index is the wire poison id, so reordering or inserting entries changes which effect every
     * stored or sent id means; ids run 0 to 12.
     */
    private static final Holder<MobEffect>[] THIRTEEN = thirteen();
    private static int blasting;

    private TangTraps() {
    }

    @SuppressWarnings("unchecked")
    private static Holder<MobEffect>[] thirteen() {
        return (Holder<MobEffect>[]) new Holder<?>[]{
                MurimEffects.VENOM, MurimEffects.NUMBNESS, MurimEffects.STAGGERED, MurimEffects.QI_SCATTERING,
                MurimEffects.SEVEN_STEP, MurimEffects.RED_DUST, MurimEffects.BLUE_SMOKE, MurimEffects.THOUSAND_YANG,
                MurimEffects.THOUSAND_YIN, MurimEffects.GLEEFUL, MurimEffects.BROKEN_SOUL,
                MurimEffects.YAMA, MobEffects.POISON};
    }

    /** Maps the wire poison id 0–12 to its effect—{@link #THIRTEEN} holds the order. */
    public static @Nullable Holder<MobEffect> poison(int id) {
        // Ids outside the table yield null rather than throwing, so a caltrop with an unknown id
        // still slows but rubs in nothing.
        return id >= 0 && id < THIRTEEN.length ? THIRTEEN[id] : null;
    }

    /** True if {@code viewer} is {@code owner} or shares {@code owner}'s sect; players without a sect never match. */
    public static boolean sees(ServerPlayer owner, ServerPlayer viewer) {
        if (owner.getUUID().equals(viewer.getUUID())) return true;
        Optional<Identifier> mine = MurimAttachments.get(owner).sect();
        Optional<Identifier> theirs = MurimAttachments.get(viewer).sect();
        // Both sects must be present and equal; two players with no sect compare as empty
        // Optionals, so the presence check keeps them from matching.
        return mine.isPresent() && mine.equals(theirs);
    }

    /**
     * Places a trap of {@code kind} at {@code pos} for {@code player}: builds the armed block, dyes it with
     * {@code poison}, and records it in the ledger. Non-caltrop traps are limited to three live ones; caltrops are
     * uncapped. Returns true only when a block was actually set.
     */
    public static boolean place(ServerPlayer player, BlockPos pos, TangTrapBlockEntity.Kind kind, int poison) {
        if (!(player.level() instanceof ServerLevel level) || !level.isLoaded(pos)) return false;
        if (!level.getBlockState(pos).canBeReplaced()) return false;
        TangDevices ledger = MechanismKit.devices(player);
        String dim = level.dimension().identifier().toString();
        // The three-trap cap counts only ledger traps; caltrops live in a separate list and never
        // count toward it.
        if (kind != TangTrapBlockEntity.Kind.CALTROP && ledger.trapCount() >= 3) {
            player.sendOverlayMessage(Component.translatable("murimcraft.mechanism.traps"));
            return false;
        }
        // The block is set before the cap is enforced in the ledger, so the block entity must
        // exist before init can run.
        level.setBlockAndUpdate(pos, TangTrapBlock.BLOCK.get().defaultBlockState());
        // If the placed block did not produce a trap block entity, the position is reset to air so
        // no unowned, unrecorded block is left behind.
        if (!(level.getBlockEntity(pos) instanceof TangTrapBlockEntity trap)) {
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            return false;
        }
        trap.init(player.getUUID(), kind, level.getGameTime(), poison, MechanismKit.power(player));
        // Caltrops keep their poison id in the ledger; other traps keep their kind ordinal
        // instead.
        if (kind == TangTrapBlockEntity.Kind.CALTROP) ledger = ledger.withCaltrop(pos, poison, dim);
        else ledger = ledger.withTrap(pos, kind.ordinal(), dim);
        MechanismKit.setDevices(player, ledger);
        sync(player);
        return true;
    }

    /** Arms the block at {@code pos} ahead of schedule. */
    public static void armNow(ServerLevel level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof TangTrapBlockEntity trap) trap.arm();
    }

    /**
     * Mass detonation: springs every loaded ledger trap the caster owns in this dimension—a needle bursts (radius
     * 2.5, 6 times its stored power), other kinds are simply cleared—removing each block.
     */
    public static void detonate(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        TangDevices ledger = MechanismKit.devices(player);
        String dim = level.dimension().identifier().toString();
        for (int i = 0; i < ledger.trapCount(); i++) {
            // A ledger with an empty dimension is treated as matching any dimension; otherwise
            // entries from another dimension are skipped.
            if (!dim.equals(ledger.dimension()) && !ledger.dimension().isEmpty()) continue;
            // Entries are removed with withoutTrap and the index steps back, so the loop bounds and
            // indices follow the shrinking ledger.
            long key = ledger.traps().get(i);
            BlockPos pos = BlockPos.of(key);
            if (!level.isLoaded(pos)) continue;
            TangTrapBlockEntity.Kind kind = TangTrapBlockEntity.Kind.of(ledger.trapKinds().get(i));
            if (kind == TangTrapBlockEntity.Kind.NEEDLE) {
                // A missing block entity falls back to power 1, so a needle bursts for 6 damage at
                // its centre.
                float charge = level.getBlockEntity(pos) instanceof TangTrapBlockEntity be ? be.power() : 1f;
                blast(level, Vec3.atCenterOf(pos), 2.5, 6f * charge, player);
            }
            clear(level, pos);
            ledger = ledger.withoutTrap(key);
            i--;
        }
        MechanismKit.setDevices(player, ledger);
        sync(player);
    }

    /**
     * Sweep of the caster's trap ledger plus caltrop poison. Arms traps once they have waited long enough and spots
     * bodies over each armed block—claws pull the touched toward the trap, other kinds burst—and slows everyone
     * else who steps on a caltrop, rubbing in its dyed poison. Drops stale or foreign ledger entries, and returns
     * own caltrops when the caster sneaks beside them.
     */
    public static void poll(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return;
        TangDevices ledger = MechanismKit.devices(player);
        String dim = level.dimension().identifier().toString();
        // Unlike detonate, polling stops entirely when the caster is in a different dimension from
        // a non-empty ledger dimension.
        if (!ledger.dimension().isEmpty() && !ledger.dimension().equals(dim)) return;
        long now = level.getGameTime();
        boolean dirty = false;
        for (int i = 0; i < ledger.trapCount(); i++) {
            long key = ledger.traps().get(i);
            BlockPos pos = BlockPos.of(key);
            if (!level.isLoaded(pos)) continue;
            // Entries whose block is gone or now belongs to someone else are dropped; unloaded
            // positions are kept untouched.
            if (!(level.getBlockEntity(pos) instanceof TangTrapBlockEntity trap) || !trap.owner().equals(player.getUUID())) {
                ledger = ledger.withoutTrap(key);
                dirty = true;
                i--;
                continue;
            }
            // A trap arms once at least ARM_TICKS (30) game ticks have passed since placement,
            // e.g. placed at 100, armed from tick 130.
            if (!trap.armed() && now - trap.placed() >= ARM_TICKS) trap.arm();
            if (!trap.armed()) continue;
            TangTrapBlockEntity.Kind kind = trap.kind();
            List<LivingEntity> hit = bodies(level, new AABB(pos).inflate(0.6));
            if (hit.isEmpty()) continue;
            // Claws stay in place and keep pulling on every poll; every other kind fires once and
            // is removed.
            if (kind == TangTrapBlockEntity.Kind.CLAW) claw(pos, player, hit);
            else {
                blast(level, Vec3.atCenterOf(pos), 1.6, 6f * trap.power(), player);
                clear(level, pos);
                ledger = ledger.withoutTrap(key);
                dirty = true;
                i--;
            }
        }
        // The shorter of the two parallel lists bounds the loop, so a mismatched ledger cannot
        // index past either list.
        for (int i = 0; i < Math.min(ledger.caltrops().size(), ledger.caltropPoison().size()); i++) {
            long key = ledger.caltrops().get(i);
            BlockPos pos = BlockPos.of(key);
            if (!level.isLoaded(pos)) continue;
            if (!(level.getBlockEntity(pos) instanceof TangTrapBlockEntity trap)) {
                ledger = ledger.withoutCaltrop(key);
                dirty = true;
                i--;
                continue;
            }
            // 2.25 is 1.5 squared, so a sneaking caster within 1.5 blocks of the caltrop centre
            // picks it up.
            if (player.isShiftKeyDown() && player.distanceToSqr(Vec3.atCenterOf(pos)) < 2.25) {
                player.getInventory().add(new ItemStack(MurimItems.CALTROP.get()));
                clear(level, pos);
                ledger = ledger.withoutCaltrop(key);
                dirty = true;
                i--;
                continue;
            }
            Holder<MobEffect> effect = poison(trap.poison());
            for (LivingEntity body : bodies(level, new AABB(pos).inflate(0.4))) {
                // Only the caster is spared by caltrops; sect allies are slowed and poisoned too.
                if (body == player) continue;
                body.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 1, false, false, true));
                if (effect != null) Poisons.afflict(body, new Coating(effect, 80, 0), player);
            }
        }
        if (dirty) MechanismKit.setDevices(player, ledger);
    }

    /**
     * The blast resolver—every trap burst funnels here. Damages living bodies inside the radius (linear falloff from
     * the centre, the whole-body AABB centre as the sample point), then hands the same blast to
     * {@link MassHits}. Allies through a shared sect and the source itself are spared; {@link #blasting} is raised
     * while bodies are being damaged.
     */
    public static void blast(ServerLevel level, Vec3 centre, double radius, float maxDamage, @Nullable Entity source) {
        // A counter rather than a flag so nested blasts from damage side effects keep blasting()
        // true until the outermost one ends.
        blasting++;
        try {
            for (LivingEntity body : bodies(level, new AABB(centre, centre).inflate(radius))) {
                if (source != null && (body == source || allied(source, body))) continue;
                // Distance is measured to the bounding-box centre, so a body whose centre lies
                // outside the radius takes nothing even if its box overlaps.
                double distance = body.getBoundingBox().getCenter().distanceTo(centre);
                if (distance > radius) continue;
                // Linear falloff: with radius 2.5 and max 6, a body 1.25 away takes 3.
                float damage = (float) (maxDamage * (1.0 - distance / radius));
                // Near-edge hits below 0.01 are skipped rather than applied as negligible damage.
                if (damage <= 0.01f) continue;
                DamageSource cause = source instanceof Player culprit
                        ? level.damageSources().playerAttack(culprit) : level.damageSources().generic();
                body.hurtServer(level, cause, damage);
            }
        } finally {
            blasting--;
        }
        // Called after the counter drops, so MassHits sees blasting() as false and receives the
        // undiminished maximum damage.
        MassHits.blast(level, centre, radius, maxDamage);
    }

    /** True while a trap blast is damaging bodies. */
    public static boolean blasting() {
        return blasting > 0;
    }

    /** Re-sends the caster's trap positions to everyone within 64 blocks who shares their sect. */
    public static void sync(ServerPlayer owner) {
        if (!(owner.level() instanceof ServerLevel level)) return;
        TrapSight packet = sight(MechanismKit.devices(owner));
        for (ServerPlayer viewer : level.players()) {
            // Compared against the squared distance, 4096, to avoid a square root.
            if (viewer.distanceToSqr(owner) > 64.0 * 64.0) continue;
            if (!sees(owner, viewer)) continue;
            Broadcast.send(viewer, packet);
        }
    }

    private static TrapSight sight(TangDevices ledger) {
        List<Long> pos = new java.util.ArrayList<>();
        List<Integer> kind = new java.util.ArrayList<>();
        for (int i = 0; i < ledger.trapCount(); i++) {
            pos.add(ledger.traps().get(i));
            kind.add(ledger.trapKinds().get(i));
        }
        // Caltrops are sent with the CALTROP ordinal as their kind, since the ledger stores poison
        // for them, not a kind.
        int n = Math.min(ledger.caltrops().size(), ledger.caltropPoison().size());
        for (int i = 0; i < n; i++) {
            pos.add(ledger.caltrops().get(i));
            kind.add(TangTrapBlockEntity.Kind.CALTROP.ordinal());
        }
        return new TrapSight(pos, kind);
    }

    private static void claw(BlockPos pos, ServerPlayer owner, List<LivingEntity> hit) {
        Vec3 source = Vec3.atCenterOf(pos);
        for (LivingEntity body : hit) {
            if (body == owner || allied(owner, body)) continue;
            Vec3 push = source.subtract(body.position());
            // A body almost exactly at the trap centre has no usable direction to normalize and is
            // left alone.
            if (push.lengthSqr() < 1.0E-4d) continue;
            Vec3 thrown = push.normalize().scale(0.55);
            // Horizontal pull at 0.55 toward the trap with a fixed small lift of 0.15; needsSync
            // pushes the new motion to clients.
            body.setDeltaMovement(thrown.x, 0.15, thrown.z);
            body.needsSync = true;
            body.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 4, false, true, true));
        }
    }

    private static void clear(ServerLevel level, BlockPos pos) {
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }

    private static boolean allied(Entity source, LivingEntity body) {
        // Only player-to-player pairs can be allies; mobs and non-player sources never are.
        return source instanceof ServerPlayer owner && body instanceof ServerPlayer other && sees(owner, other);
    }

    private static List<LivingEntity> bodies(ServerLevel level, AABB box) {
        return level.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive);
    }
}
