package com.syrobex.murimcraft.entity;

import com.syrobex.murimcraft.combat.TechniqueCaster;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.DantianColour;
import com.syrobex.murimcraft.cultivation.HeartDemonTrial;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.Tiered;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The heart demon of a trial: a copy of its owner wearing the owner's own armour and weapons and
 * casting up to three of the owner's techniques, with the owner's cultivation and an inverted
 * dantian. It only takes damage that bypasses invulnerability or comes from its owner once the
 * trial is ready (see {@link HeartDemonTrial}).
 */
public class HeartDemonApparition extends PathfinderMob {
    /**
     * Synced so clients can resolve the owner by entity id; -1 until become() is called, which
     * matches no entity.
     */
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.defineId(HeartDemonApparition.class, EntityDataSerializers.INT);

    /**
     * Ticks between casts; each cast adds 0 to 19 random ticks on top, so casts land every 50 to
     * 69 ticks.
     */
    public static final int CAST_EVERY = 50;

    private @Nullable UUID owner;
    private @Nullable ServerPlayer ownerRef;
    private final List<Identifier> moves = new ArrayList<>();
    /**
     * First cast comes no sooner than 30 fighting ticks after the trial turns ready.
     */
    private int nextCast = 30;
    private boolean staged;
    private boolean provoked;
    private boolean fighting;
    private final ServerBossEvent bar = new ServerBossEvent(UUID.randomUUID(),
        Component.translatable("entity.murimcraft.heart_demon_apparition"),
        BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.NOTCHED_10);

    public HeartDemonApparition(EntityType<? extends HeartDemonApparition> type, Level level) {
        super(type, level);
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 20.0)
            .add(Attributes.MOVEMENT_SPEED, 0.32)
            .add(Attributes.ATTACK_DAMAGE, 4.0)
            .add(Attributes.FOLLOW_RANGE, 24.0)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.3);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER, -1);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15, true));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 12.0f));
    }

    /**
     * Stamp the likeness: a name built from the owner's, the owner's armour and hand items, their
     * maximum health and attack damage, their cultivation copied in and their dantian inverted
     * ({@link #inverted}).
     */
    public void become(ServerPlayer owner) {
        this.owner = owner.getUUID();
        this.ownerRef = owner;
        this.entityData.set(OWNER, owner.getId());
        this.setCustomName(Component.translatable("murimcraft.heart_demon.apparition.name", owner.getDisplayName()));
        this.setCustomNameVisible(false);
        // Health is floored at 10 so a low-health owner still gets a demon that survives a few
        // hits; health is then refilled to the new maximum.
        this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(Math.max(10.0f, owner.getMaxHealth()));
        this.setHealth(this.getMaxHealth());
        // The owner's attack counts the weapon in hand, which the copied weapon adds again, so its
        // bonus is taken off here.
        AttributeModifier weapon = owner.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(Item.BASE_ATTACK_DAMAGE_ID);
        this.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(Math.max(2.0,
                owner.getAttributeValue(Attributes.ATTACK_DAMAGE) - (weapon == null ? 0.0 : weapon.amount())));
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR || slot.getType() == EquipmentSlot.Type.HAND) {
                // Copies, so the demon's gear never shares stacks with the owner's inventory; drop
                // chance 0 keeps the copies from leaving the fight.
                this.setItemSlot(slot, owner.getItemBySlot(slot).copy());
                this.setDropChance(slot, 0.0f);
            }
        }
        // A copy of the owner's cultivation with the same inner qi.
        Cultivation c = MurimAttachments.get(owner);
        // Cultivation is stored through withQi with the owner's current inner qi, so the demon
        // starts as full as the owner is now.
        this.setData(MurimAttachments.CULTIVATION.get(), c.withQi(c.innerQi()));
        this.setData(MurimAttachments.DANTIAN.get(), inverted(owner));
        moves.clear();
        moves.addAll(moves(owner));
        // Only the owner sees the boss bar.
        bar.addPlayer(owner);
    }

    /**
     * Up to three techniques it throws: the owner's slotted techniques first, then the rest of
     * those learned, keeping only the castable archetypes.
     */
    public static List<Identifier> moves(ServerPlayer owner) {
        Cultivation c = MurimAttachments.get(owner);
        // Slotted techniques go first so they win the three places; learned ones are appended only
        // if not already in the pool, so duplicates never take a place.
        List<Identifier> pool = new ArrayList<>(c.slots().values());
        for (Identifier id : c.learned()) {
            if (!pool.contains(id)) pool.add(id);
        }
        Registry<Tiered<Technique>> registry = owner.level().registryAccess().lookupOrThrow(MurimRegistries.TECHNIQUE);
        List<Identifier> out = new ArrayList<>();
        for (Identifier id : pool) {
            Tiered<Technique> t = registry.getValue(ResourceKey.create(MurimRegistries.TECHNIQUE, id));
            // Ids no longer in the registry are skipped rather than failing.
            if (t == null) continue;
            switch (t.base().archetype()) {
                case STRIKE, WAVE, FAN, BURST, PROJECTILE, DASH -> out.add(id);
                default -> { }
            }
            // Stops at three castable techniques; fewer is possible, and an empty list means the
            // demon only fights in melee.
            if (out.size() == 3) break;
        }
        return out;
    }

    /** The owner's dantian with every colour flipped to its opposite, or, without a dantian,
     *  an inverted sect default at 0.85 strength. */
    public static DantianColour inverted(ServerPlayer owner) {
        DantianColour mine = owner.getExistingData(MurimAttachments.DANTIAN.get()).orElse(null);
        if (mine == null) {
            int base = DantianColour.sectDefault(MurimAttachments.get(owner).sect());
            // Fallback colours: the sect default and a lightened version of it, both flipped, plus
            // a fixed dark accent.
            return DantianColour.of(opposite(base), opposite(lighten(base)), 0x2A0A1A)
                .withStrength(0.85f);
        }
        return DantianColour.of(opposite(mine.primary()), opposite(mine.accent1()),
            opposite(mine.accent2())).withStrength(Math.max(0.7f, mine.strength()));
    }

    /** Rotate a colour's hue by half the wheel (complementary); near-grey colours become a deep
     * red instead. */
    public static int opposite(int rgb) {
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float d = max - min;
        float hue = d <= 0 ? 0
            : max == r ? ((g - b) / d) / 6f
            : max == g ? (((b - r) / d) + 2f) / 6f
            : (((r - g) / d) + 4f) / 6f;
        if (hue < 0) hue += 1f;
        // Saturation is 0 for black so the division by max never divides by zero.
        float sat = max <= 0 ? 0 : d / max;
        // Below 0.15 saturation the hue is meaningless, so these colours get the fixed red instead
        // of a rotation.
        if (sat < 0.15f) {
            hue = 0.97f; sat = 0.75f; // greys get a deep red
        } else {
            hue = (hue + 0.5f) % 1f;  // complementary hue
        }
        // Value is floored at 0.55 so dark inputs still give a visible colour; the mask drops
        // anything above the 24 RGB bits.
        return Mth.hsvToRgb(hue, sat, Math.max(0.55f, max)) & 0xFFFFFF;
    }

    private static int lighten(int rgb) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Averages each channel with 255, halfway to white: 0x204060 becomes 0x8F9FAF.
        return ((r + 255) / 2) << 16 | ((g + 255) / 2) << 8 | ((b + 255) / 2);
    }

    /**
     * Freeze it as a display: no AI, no gravity and no boss bar.
     */
    public void stage() {
        this.staged = true;
        this.setNoAi(true);
        this.setNoGravity(true);
        // Players already on the bar are taken off; customServerAiStep returns early when staged,
        // so the bar is never updated again.
        bar.removeAllPlayers();
    }

    public @Nullable UUID owner() {
        return owner;
    }

    public int ownerId() {
        return entityData.get(OWNER);
    }

    public boolean fighting() {
        return fighting;
    }

    public boolean provoked() {
        return provoked;
    }

    public List<Identifier> movesHeld() {
        return List.copyOf(moves);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Staged demons skip the owner checks, so they are not discarded when the owner leaves.
        if (staged) return;
        ServerPlayer o = ownerPlayer(level);
        // The demon exists only for a live owner in the same level whose trial still holds it; any
        // other case removes it.
        if (o == null || !o.isAlive() || o.level() != level || !HeartDemonTrial.owns(o, this)) {
            this.discard();
            return;
        }
        bar.setProgress(Math.clamp(getHealth() / getMaxHealth(), 0.0f, 1.0f));
        // Both are needed: the owner must have landed a hit on it and the trial must be ready;
        // until then it stands still and watches.
        fighting = provoked && HeartDemonTrial.ready(o, this);
        if (!fighting) {
            setTarget(null);
            getNavigation().stop();
            face(o);
            return;
        }
        setTarget(o);
        // The cast timer only counts down while fighting; casts also need the owner within 16
        // blocks (256 squared) and in sight.
        if (--nextCast <= 0 && !moves.isEmpty() && distanceToSqr(o) <= 256d && hasLineOfSight(o)) {
            nextCast = CAST_EVERY + random.nextInt(20);
            face(o);
            Identifier move = moves.get(random.nextInt(moves.size()));
            // Cast with admin options.
            TechniqueCaster.cast(level, this, move, TechniqueCaster.Options.ADMIN);
        }
    }

    private @Nullable ServerPlayer ownerPlayer(ServerLevel level) {
        // Prefer the cached reference; fall back to a lookup by uuid.
        if (ownerRef != null && !ownerRef.isRemoved()) return ownerRef;
        // Null when the owner is offline or the uuid was never set.
        return owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
    }

    private void face(ServerPlayer o) {
        Vec3 d = o.getEyePosition().subtract(getEyePosition());
        // atan2 measures from +X; subtracting 90 degrees turns it into Minecraft yaw, where 0
        // faces +Z.
        float yaw = (float) (Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0);
        // Pitch is negated because Minecraft treats looking up as negative.
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        setYRot(yaw);
        setYHeadRot(yaw);
        setYBodyRot(yaw);
        setXRot(pitch);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Damage that bypasses invulnerability always lands; otherwise only the owner's own hits
        // count, and only once the trial is ready (or while staged).
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return super.hurtServer(level, source, damage);
        }
        // Hits from anyone but the owner, and sourceless damage, are ignored entirely.
        if (owner == null || source.getEntity() == null || !owner.equals(source.getEntity().getUUID())) {
            return false;
        }
        // Uses the hitting player directly if it is one, else the owner lookup (for example, a
        // projectile the owner owns).
        ServerPlayer o = source.getEntity() instanceof ServerPlayer sp ? sp : ownerPlayer(level);
        // A staged demon takes the owner's hits even without a ready trial.
        if (!staged && (o == null || !HeartDemonTrial.ready(o, this))) {
            return false;
        }
        // The first landed owner hit starts the fight on the next tick.
        provoked = true;
        return super.hurtServer(level, source, damage);
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (level() instanceof ServerLevel level && owner != null) {
            ServerPlayer o = ownerPlayer(level);
            // The trial is told of the death only while the owner can be found.
            if (o != null) HeartDemonTrial.slain(o, this);
        }
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
    }

    @Override
    protected boolean shouldDropLoot(ServerLevel level) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk; the demon cannot outlive its session.
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distSqr) {
        // Never despawns by distance; only owner checks or death remove it.
        return false;
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Clears the boss bar on every removal, including discard, so no player keeps a stale bar.
        bar.removeAllPlayers();
        super.remove(reason);
    }
}
