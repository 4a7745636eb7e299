/*
 * A stationary entity that acts only on the server: each tick it spends one point of life, waits
 * out any reload, and every fifteenth tick fires a bolt at the closest eligible living entity
 * within sixteen blocks. Bolt damage scales with the power given to init, and every eighth bolt
 * fired starts a sixty-tick reload, during which the turret also refuses damage. Outside a reload,
 * hits drain its health until it is discarded. Owner, life, reload, health and power are saved;
 * the shot gap counter and shot count are not.
 */
package com.syrobex.murimcraft.tang;

import com.syrobex.murimcraft.item.MurimItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The needle turret: a fixed mechanism that shoots bolts at the nearest living target in range, reloading
 * after every eighth shot, until its life runs out.
 */
public class MechanismTurret extends Entity {
    /**
     * The check reads life before decrementing, so a turret keeps working for LIFE ticks and is
     * discarded on the tick after.
     */
    public static final int LIFE = 600; // thirty seconds
    /**
     * Ticks spent idle after every eighth bolt; hurtServer also refuses damage for this whole
     * window.
     */
    public static final int RELOAD = 60;

    private static final int SHOT_GAP = 15; // ticks between shots

    private UUID owner = new UUID(0L, 0L);
    private int life = LIFE;
    private int reload;
    /**
     * Starting at SHOT_GAP lets the first ++since reach 16, so the turret fires on its first
     * eligible tick rather than waiting a full gap.
     */
    private int since = SHOT_GAP;
    /**
     * Not saved, so after a reload from disk the eight-shot count toward the next reload starts
     * over.
     */
    private int shots;
    private float hp = 20.0f;
    private float power = 1.0f;

    public MechanismTurret(EntityType<? extends MechanismTurret> type, Level level) {
        super(type, level);
    }

    /**
     * Power multiplies bolt damage: with power 1.5 each bolt deals 6.
     */
    public void init(UUID owner, float power) {
        this.owner = owner;
        this.power = power;
    }

    public float power() {
        return power;
    }

    public UUID ownerId() {
        return owner;
    }

    public boolean reloading() {
        return reload > 0;
    }

    public void beginReload() {
        this.reload = RELOAD;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        if (life-- <= 0) {
            discard();
            return;
        }
        // A reloading tick leaves since untouched at the 0 it was reset to, so after the reload
        // the turret waits a full gap before firing again.
        if (reload > 0) {
            reload--;
            return;
        }
        if (++since < SHOT_GAP) {
            return;
        }
        // Reset even when no target is found, so an empty scan also waits a full gap before the
        // next one.
        since = 0;
        LivingEntity target = nearest(server);
        if (target == null) {
            return;
        }
        // The null shooter means the bolt is spawned with no owner entity.
        MechanismShot shot = new MechanismShot(server, null, new ItemStack(MurimItems.MECHANISM_BOLT.get()))
                .damage(4.0f * power);
        shot.setPos(getX(), getY() + 0.7, getZ());
        // Aimed from 0.7 blocks above the base toward the target's eyes, with speed 1.8 and
        // inaccuracy 1.0.
        Vec3 to = target.getEyePosition().subtract(shot.position());
        shot.shoot(to.x, to.y, to.z, 1.8f, 1.0f);
        server.addFreshEntity(shot);
        // Counts only bolts actually spawned; the 8th, 16th and so on start a reload.
        if (++shots % 8 == 0) {
            beginReload();
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Zero or negative amounts are also rejected so they never register as a hit.
        if (reload > 0 || amount <= 0.0f) {
            return false; // untouchable while reloading
        }
        hp -= amount;
        if (hp <= 0.0f) {
            discard();
        }
        return true;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        try {
            // A missing key keeps the current owner; a malformed string throws
            // IllegalArgumentException and is replaced rather than failing the load.
            owner = UUID.fromString(input.getStringOr("owner", this.owner.toString()));
        } catch (IllegalArgumentException ignored) {
            owner = new UUID(0L, 0L);
        }
        life = input.getIntOr("life", LIFE);
        reload = input.getIntOr("reload", 0);
        hp = input.getFloatOr("hp", 20.0f);
        power = input.getFloatOr("power", 1.0f);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putString("owner", owner.toString());
        output.putInt("life", life);
        output.putInt("reload", reload);
        output.putFloat("hp", hp);
        output.putFloat("power", power);
    }

    /** The nearest living entity within sixteen blocks, the owner and the turret itself excepted. */
    private LivingEntity nearest(ServerLevel level) {
        AABB box = getBoundingBox().inflate(16.0);
        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive()
                        && !e.getUUID().equals(owner)
                        && !e.getUUID().equals(getUUID()));
        LivingEntity best = null;
        // 256 is sixteen squared, so only entities strictly within sixteen blocks count, which
        // drops the corners of the inflated box.
        double bestD = 256.0;
        for (LivingEntity e : list) {
            // Players that TangTraps.sees reports for the online owner are skipped.
            if (e instanceof ServerPlayer viewer) {
                // If the owner is offline the lookup yields null and no player is skipped.
                ServerPlayer ownerPlayer = level.getServer().getPlayerList().getPlayer(owner);
                if (ownerPlayer != null && TangTraps.sees(ownerPlayer, viewer)) {
                    continue;
                }
            }
            double d = e.distanceToSqr(this);
            // Strict less-than keeps the first-found entity when two are equally near.
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }
}
