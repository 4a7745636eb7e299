// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/** A living thing: health, attributes, effects, equipment, item use; damage and death go through hurtServer and die. */
public class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private final CombatTracker combatTracker = new CombatTracker(this);
    private final SwingState swingState = new SwingState();
    private float health;
    private float absorption;
    protected boolean dead;
    public int deathTime;
    public int hurtTime;
    public int hurtDuration = 10;
    public int damageCooldownTime;
    protected float lastHurt;
    protected int attackStrengthTicker;
    public float yBodyRot;
    public float yBodyRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public float yHeadRot;
    public float yHeadRotO;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private Entity lastHurtMob;
    private DamageSource lastDamageSource;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    private int ticksUsingItem;
    private boolean fallFlying;
    private BlockPos sleepingPos;
    private boolean baby;
    private int postImpulseGraceTime;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
            .add(Attributes.MAX_HEALTH)
            .add(Attributes.KNOCKBACK_RESISTANCE)
            .add(Attributes.MOVEMENT_SPEED)
            .add(Attributes.ARMOR)
            .add(Attributes.ARMOR_TOUGHNESS)
            .add(Attributes.STEP_HEIGHT)
            .add(Attributes.SCALE)
            .add(Attributes.GRAVITY)
            .add(Attributes.SAFE_FALL_DISTANCE)
            .add(Attributes.FALL_DAMAGE_MULTIPLIER)
            .add(Attributes.JUMP_STRENGTH)
            .add(Attributes.OXYGEN_BONUS)
            .add(Attributes.BURNING_TIME)
            .add(Attributes.WATER_MOVEMENT_EFFICIENCY);
    }

    @Override
    @SuppressWarnings("unchecked")
    public EntityType<? extends LivingEntity> getType() {
        return (EntityType<? extends LivingEntity>) super.getType();
    }

    // ---- saving ----

    @Override
    public void saveWithoutId(net.minecraft.world.level.storage.ValueOutput output) {
        output.putFloat("Health", health);
        output.putFloat("AbsorptionAmount", absorption);
        output.putShort("HurtTime", (short) hurtTime);
        output.putShort("DeathTime", (short) deathTime);
        if (!activeEffects.isEmpty()) {
            output.store("active_effects", MobEffectInstance.CODEC.listOf(), List.copyOf(activeEffects.values()));
        }
        java.util.Map<String, ItemStack> worn = new java.util.LinkedHashMap<>();
        for (Map.Entry<EquipmentSlot, ItemStack> e : equipment.entrySet()) {
            if (!e.getValue().isEmpty()) {
                worn.put(e.getKey().getName(), e.getValue());
            }
        }
        if (!worn.isEmpty()) {
            output.store("equipment", com.mojang.serialization.Codec.unboundedMap(com.mojang.serialization.Codec.STRING,
                ItemStack.CODEC), worn);
        }
        output.putBoolean("FallFlying", fallFlying);
        super.saveWithoutId(output);
    }

    @Override
    public void load(net.minecraft.world.level.storage.ValueInput input) {
        input.read("active_effects", MobEffectInstance.CODEC.listOf()).ifPresent(list -> {
            for (MobEffectInstance i : list) {
                addEffect(i);
            }
        });
        input.read("equipment", com.mojang.serialization.Codec.unboundedMap(com.mojang.serialization.Codec.STRING,
            ItemStack.CODEC)).ifPresent(worn -> {
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    ItemStack s = worn.get(slot.getName());
                    if (s != null) {
                        setItemSlot(slot, s);
                    }
                }
            });
        this.absorption = input.getFloatOr("AbsorptionAmount", 0.0F);
        this.hurtTime = input.getShortOr("HurtTime", (short) 0);
        this.deathTime = input.getShortOr("DeathTime", (short) 0);
        this.fallFlying = input.getBooleanOr("FallFlying", false);
        super.load(input);
        this.health = input.getFloatOr("Health", getMaxHealth());
    }

    // ---- attributes ----

    public AttributeMap getAttributes() {
        return attributes;
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return attributes.getBaseValue(attribute);
    }

    /** Sprinting multiplies the movement speed by 1.3 (a total-multiplying +0.3 while it lasts). */
    @Override
    public void setSprinting(boolean sprinting) {
        super.setSprinting(sprinting);
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) {
            return;
        }
        speed.removeModifier(SPRINTING);
        if (sprinting) {
            speed.addTransientModifier(new AttributeModifier(SPRINTING, 0.3,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static final Identifier SPRINTING = Identifier.withDefaultNamespace("sprinting");

    public int getArmorValue() {
        return (int) Math.floor(getAttributeValue(Attributes.ARMOR));
    }

    public float getScale() {
        return (float) getAttributeValue(Attributes.SCALE);
    }

    @Override
    public float maxUpStep() {
        return (float) getAttributeValue(Attributes.STEP_HEIGHT);
    }

    public float getSpeed() {
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    // ---- health ----

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (getHealth() > 0.0F) {
            setHealth(getHealth() + amount);
        }
    }

    public float getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(float amount) {
        this.absorption = Math.max(0.0F, amount);
    }

    public boolean isHurt() {
        return getHealth() > 0.0F && getHealth() < getMaxHealth();
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public boolean isBaby() {
        return baby;
    }

    public void setBaby(boolean baby) {
        this.baby = baby;
    }

    public CombatTracker getCombatTracker() {
        return combatTracker;
    }

    // ---- damage and death ----

    /**
     * Takes damage as the game does: the incoming-damage event may cancel or change it, a blocking item may
     * block it (the shield-block event; a hit blocked in full does not hurt), the pre-damage event may change
     * what is taken, health drops, the post-damage event follows, and at zero health the entity dies.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying() || isRemoved()) {
            return false;
        }
        LivingDamageHooks.Hit hit = LivingDamageHooks.incoming(this, source, amount);
        if (hit == null) {
            return false;
        }
        float blockable = hit.damage();
        hit = LivingDamageHooks.block(this, hit);
        if (hit.damage() <= 0.0F && blockable > 0.0F) {
            return false;
        }
        float dealt = hit.damage();
        boolean cooling = invulnerableTime > 10 && damageCooldownTime > 0;
        if (cooling) {
            if (dealt <= lastHurt) {
                return false;
            }
            dealt -= lastHurt;
            lastHurt = hit.damage();
        } else {
            lastHurt = hit.damage();
        }
        float taken = LivingDamageHooks.reduce(this, hit, dealt);
        taken = LivingDamageHooks.pre(this, hit, taken);
        if (absorption > 0.0F && taken > 0.0F) {
            float soak = hit.container().modifyReduction(
                net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction.ABSORPTION, Math.min(absorption, taken));
            soak = Math.max(0.0F, Math.min(soak, taken));
            absorption -= soak;
            taken -= soak;
        }
        if (taken > 0.0F) {
            setHealth(getHealth() - taken);
        }
        hit.container().setHealthDamage(taken);
        this.lastDamageSource = source;
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            setLastHurtByMob(living);
            living.setLastHurtMob(this);
        }
        combatTracker.recordDamage(source, taken);
        if (!cooling) {
            this.hurtTime = hurtDuration;
            this.invulnerableTime = hit.container().getPostAttackInvulnerabilityTicks();
            this.damageCooldownTime = hit.container().getPostAttackInvulnerabilityTicks() / 2;
        }
        LivingDamageHooks.post(this, hit);
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isInvulnerableToBase(source);
    }

    /** Fall damage: what falls past the safe distance, times the multipliers. */
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        net.neoforged.neoforge.event.entity.living.LivingFallEvent fall = new net.neoforged.neoforge.event.entity.living.LivingFallEvent(this, fallDistance, multiplier);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(fall);
        if (fall.isCanceled()) {
            return false;
        }
        fallDistance = fall.getDistance();
        multiplier = fall.getDamageMultiplier();
        double safe = getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        int damage = (int) Math.ceil((fallDistance - safe) * multiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        if (damage <= 0) {
            return false;
        }
        return hurt(source, damage);
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) {
            return;
        }
        if (LivingDamageHooks.death(this, source)) {
            return;
        }
        this.dead = true;
        if (level() instanceof ServerLevel server) {
            dropAllDeathLoot(server, source);
        }
    }

    /** Collects the death drops (its loot table's, then its own), posts the drops event, and adds them to the level unless it is cancelled. */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = new ArrayList<>();
        captureDrops(drops);
        boolean byPlayer = source.getEntity() instanceof net.minecraft.world.entity.player.Player;
        if (shouldDropLoot(level)) {
            dropFromLootTable(level, source, byPlayer);
            dropCustomDeathLoot(level, source, byPlayer);
        }
        captureDrops(null);
        net.neoforged.neoforge.event.entity.living.LivingDropsEvent event = new net.neoforged.neoforge.event.entity.living.LivingDropsEvent(this, source, drops, byPlayer);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        if (!event.isCanceled()) {
            for (net.minecraft.world.entity.item.ItemEntity item : event.getDrops()) {
                level.addFreshEntity(item);
            }
        }
    }

    /** The loot table of the entity's kind in the data, if its type has one. */
    public java.util.Optional<net.minecraft.resources.ResourceKey<LootTable>> getLootTable() {
        return getType().getDefaultLootTable();
    }

    /** Drops a roll of the entity's loot table, with the entity, the place, the damage and the attacker. */
    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean killedByPlayer) {
        getLootTable().ifPresent(key -> {
            LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.THIS_ENTITY, this)
                .withParameter(LootContextParams.ORIGIN, position())
                .withParameter(LootContextParams.DAMAGE_SOURCE, source)
                .withOptionalParameter(LootContextParams.ATTACKING_ENTITY, source.getEntity())
                .create(LootContextParamSets.ENTITY);
            for (ItemStack stack : level.getServer().reloadableRegistries().getLootTable(key).getRandomItems(params)) {
                spawnAtLocation(level, stack);
            }
        });
    }

    /**
     * Always true in this stub, so every death drops loot, whereas the game's version returns
     * false for babies and when the mob-loot game rule is off.
     */
    protected boolean shouldDropLoot(ServerLevel level) {
        return true;
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
    }

    protected void tickDeath() {
        ++this.deathTime;
        if (this.deathTime >= 20 && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
        if (!isDeadOrDying()) {
            setHealth(0.0F);
            die(damageSources().genericKill());
        }
    }

    public DamageSource getLastDamageSource() {
        return lastDamageSource;
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    public Entity getLastHurtMob() {
        return lastHurtMob;
    }

    public void setLastHurtMob(Entity entity) {
        this.lastHurtMob = entity;
    }

    public int getInvulnerableTime() {
        return invulnerableTime;
    }

    public void setInvulnerableTime(int ticks) {
        this.invulnerableTime = ticks;
    }

    public void applyPostImpulseGraceTime(int ticks) {
        this.postImpulseGraceTime = Math.max(postImpulseGraceTime, ticks);
    }

    public boolean canBeSeenAsEnemy() {
        return !isInvulnerable() && !isSpectator();
    }

    public boolean canAttack(LivingEntity target) {
        return target.canBeSeenAsEnemy();
    }

    public boolean doHurtTarget(ServerLevel level, Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        setLastHurtMob(target);
        return target.hurtServer(level, damageSources().mobAttack(this), damage);
    }

    public void onAttack() {
    }

    public void postPiercingAttack() {
    }

    /**
     * Only compares levels in this stub, so any entity in the same level counts as seen, whereas
     * the game's version traces a ray between the two eye positions and blocks in the way hide the
     * target.
     */
    public boolean hasLineOfSight(Entity other) {
        return other.level() == level();
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    public boolean isAffectedByPotions() {
        return isAlive();
    }

    public boolean isBlocking() {
        return getItemBlockingWith() != null;
    }

    /** The used item when it blocks attacks, or null. */
    public ItemStack getItemBlockingWith() {
        if (isUsingItem() && useItem.has(net.minecraft.core.component.DataComponents.BLOCKS_ATTACKS)) {
            return useItem;
        }
        return null;
    }

    /** Pushes the entity away from the given direction (x, z point from the entity toward the attacker). */
    public void knockback(double strength, double x, double z) {
        net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent kb = new net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent(this, (float) strength, x, z);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(kb);
        if (kb.isCanceled()) {
            return;
        }
        strength = kb.getStrength();
        x = kb.getRatioX();
        z = kb.getRatioZ();
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) {
            return;
        }
        this.hurtMarked = true;
        Vec3 v = getDeltaMovement();
        double len = Math.sqrt(x * x + z * z);
        if (len < 1.0E-5) {
            return;
        }
        Vec3 push = new Vec3(x / len, 0.0, z / len).scale(strength);
        setDeltaMovement(v.x / 2.0 - push.x, onGround() ? Math.min(0.4, v.y / 2.0 + strength) : v.y, v.z / 2.0 - push.z);
    }

    /** NeoForge: knockback with the damage that caused it. */
    public void knockback(double strength, double x, double z, DamageSource source, float damage) {
        knockback(strength, x, z);
    }

    // ---- effects ----

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() {
        Map<Holder<MobEffect>, MobEffectInstance> out = new LinkedHashMap<>();
        for (MobEffectInstance i : activeEffects.values()) {
            out.put(i.getEffect(), i);
        }
        return out;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect.value());
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect.value());
    }

    public boolean addEffect(MobEffectInstance instance) {
        return addEffect(instance, null);
    }

    public boolean addEffect(MobEffectInstance instance, Entity source) {
        if (!canBeAffected(instance)) {
            return false;
        }
        MobEffect effect = instance.getEffect().value();
        MobEffectInstance old = activeEffects.get(effect);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.MobEffectEvent.Added(this, old, instance, source));
        if (old == null) {
            activeEffects.put(effect, instance);
            effect.addAttributeModifiers(attributes, instance.getAmplifier());
            effect.onEffectAdded(this, instance.getAmplifier());
            effect.onEffectStarted(this, instance.getAmplifier());
            return true;
        }
        if (old.update(instance)) {
            effect.removeAttributeModifiers(attributes);
            effect.addAttributeModifiers(attributes, old.getAmplifier());
            return true;
        }
        return false;
    }

    public void forceAddEffect(MobEffectInstance instance, Entity source) {
        removeEffect(instance.getEffect());
        addEffect(instance, source);
    }

    /** Puts the effect on as it is, in place of one of its kind, with no event (the client so takes the server's). */
    public void setEffectNoUpdate(MobEffectInstance instance) {
        activeEffects.put(instance.getEffect().value(), instance);
    }

    /** Takes the effect off with no event (the client so drops one the server no longer has). */
    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) {
        return activeEffects.remove(effect.value());
    }

    /** Whether the effect may be put on this entity (the applicable event may force or refuse it). */
    public boolean canBeAffected(MobEffectInstance instance) {
        net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable event = new net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable(this, instance, null);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        return event.getResult() != net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable.Result.DO_NOT_APPLY;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance present = activeEffects.get(effect.value());
        if (present != null) {
            net.neoforged.neoforge.event.entity.living.MobEffectEvent.Remove event = new net.neoforged.neoforge.event.entity.living.MobEffectEvent.Remove(this, effect, present);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
            if (event.isCanceled()) {
                return false;
            }
        }
        MobEffectInstance removed = activeEffects.remove(effect.value());
        if (removed != null) {
            effect.value().removeAttributeModifiers(attributes);
            return true;
        }
        return false;
    }

    /** Removes every effect (each removal may be refused by the remove event); true when one went. */
    public boolean removeAllEffects() {
        boolean any = false;
        for (MobEffectInstance i : new ArrayList<>(activeEffects.values())) {
            any |= removeEffect(i.getEffect());
        }
        return any;
    }

    /** Runs each effect's tick and counts its time down; an effect whose time is up is taken off. */
    protected void tickEffects() {
        for (Map.Entry<MobEffect, MobEffectInstance> e : new ArrayList<>(activeEffects.entrySet())) {
            MobEffectInstance inst = e.getValue();
            boolean keep = inst.tickServer(this);
            if (!keep && activeEffects.get(e.getKey()) == inst) {
                net.neoforged.neoforge.event.entity.living.MobEffectEvent.Expired expired = new net.neoforged.neoforge.event.entity.living.MobEffectEvent.Expired(this, inst);
                net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(expired);
                if (expired.isCanceled()) {
                    continue;
                }
                activeEffects.remove(e.getKey());
                e.getKey().removeAttributeModifiers(attributes);
            }
        }
    }

    // ---- tick ----

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (damageCooldownTime > 0) {
            damageCooldownTime--;
        }
        if (postImpulseGraceTime > 0) {
            postImpulseGraceTime--;
        }
        ++attackStrengthTicker;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipmentChanged(slot);
        }
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (level() instanceof ServerLevel) {
            tickEffects();
        }
        if (isUsingItem()) {
            ticksUsingItem++;
            net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Tick useTick =
                new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Tick(this, useItem, useItemRemaining);
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(useTick).isCanceled()) {
                stopUsingItem();
            } else if ((useItemRemaining = useTick.getDuration()) <= 0 || --useItemRemaining <= 0) {
                completeUsingItem();
            }
        }
        swingState.tick();
        aiStep();
        if (isDeadOrDying()) {
            tickDeath();
        }
    }

    /**
     * Only passes the stored movement input to travel in this stub, whereas the game's aiStep also
     * handles jumping, the decay of that input, pushing by other entities and more each tick.
     */
    public void aiStep() {
        travel(new Vec3(xxa, yya, zza));
    }

    /** Moves by the current motion; no gravity, friction or collision. */
    public void travel(Vec3 input) {
    }

    /**
     * An empty body in this stub, so walkAnimation never moves, whereas the game's version
     * advances the walk animation from the distance moved since the last tick.
     */
    public void calculateEntityAnimation(boolean flying) {
    }

    /**
     * Always false in this stub, so nothing here can start gliding, whereas the game's version
     * checks the entity's state and whether it wears an item that lets it glide.
     */
    public boolean canGlide() {
        return false;
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    public void startFallFlying() {
        this.fallFlying = true;
    }

    public void stopFallFlying() {
        this.fallFlying = false;
    }

    /**
     * Always false in this stub, whereas the game's version is true when the entity stands in a
     * block tagged as climbable, such as a ladder or vines.
     */
    public boolean onClimbable() {
        return false;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public void jumpFromGround() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEvent.LivingJumpEvent(this));
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x, Math.max(getAttributeValue(Attributes.JUMP_STRENGTH), v.y), v.z);
    }

    /**
     * An empty body in this stub, so the value is dropped and getSpeed keeps reading the
     * attribute, whereas the game's version stores it as the speed the entity moves at.
     */
    public void setSpeed(float speed) {
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float rot) {
        this.yHeadRot = rot;
    }

    @Override
    public void setYBodyRot(float rot) {
        this.yBodyRot = rot;
    }

    @Override
    public float getVisualRotationYInDegrees() {
        return yBodyRot;
    }

    public org.joml.Quaternionf getLookQuaternion() {
        return new org.joml.Quaternionf().rotationYXZ((float) Math.toRadians(-getYRot()), (float) Math.toRadians(getXRot()), 0.0F);
    }

    public EntityDimensions getDefaultDimensions(Pose pose) {
        return super.getDimensions(pose);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose);
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public java.util.Optional<BlockPos> getSleepingPos() {
        return java.util.Optional.ofNullable(sleepingPos);
    }

    public void setSleepingPos(BlockPos pos) {
        this.sleepingPos = pos;
    }

    public void clearSleepingPos() {
        this.sleepingPos = null;
    }

    /** Lies down at the position. */
    public void startSleeping(BlockPos pos) {
        stopRiding();
        setSleepingPos(pos);
        setPose(Pose.SLEEPING);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setDeltaMovement(Vec3.ZERO);
    }

    public void stopSleeping() {
        clearSleepingPos();
        setPose(Pose.STANDING);
    }

    // ---- equipment and items ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
        equipmentChanged(slot);
    }

    /**
     * Compares the slot's stack with a copy of the stack last applied there (on a set and every tick): unless the two
     * match, that copy's attribute modifiers for the slot come off and the stack's go on, then onEquipItem and the
     * LivingEquipmentChangeEvent, from the copy to the stack.
     */
    protected void equipmentChanged(EquipmentSlot slot) {
        ItemStack old = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
        ItemStack stack = getItemBySlot(slot);
        if (ItemStack.matches(old, stack)) {
            return;
        }
        ItemStack applied = stack.copy();
        lastEquipment.put(slot, applied);
        for (ItemAttributeModifiers.Entry e : old.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).modifiers()) {
            AttributeInstance instance = getAttribute(e.attribute());
            if (instance != null && e.slot().test(slot)) {
                instance.removeModifier(e.modifier().id());
            }
        }
        for (ItemAttributeModifiers.Entry e : applied.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).modifiers()) {
            AttributeInstance instance = getAttribute(e.attribute());
            if (instance != null && e.slot().test(slot)) {
                instance.addOrUpdateTransientModifier(e.modifier());
            }
        }
        onEquipItem(slot, old, stack);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent(this, slot, old, stack));
    }

    public boolean hasItemInSlot(EquipmentSlot slot) {
        return !getItemBySlot(slot).isEmpty();
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getWeaponItem() {
        return getMainHandItem();
    }

    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        return stack.getEquipmentSlot();
    }

    public void onEquipItem(EquipmentSlot slot, ItemStack oldItem, ItemStack newItem) {
    }

    /**
     * Always the right arm in this stub, whereas the game's LivingEntity declares this method
     * abstract and leaves the answer to each subclass.
     */
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public ItemStack getItemHeldByArm(HumanoidArm arm) {
        return arm == getMainArm() ? getMainHandItem() : getOffhandItem();
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedItemHand;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? ticksUsingItem : 0;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Start start =
                new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Start(this, stack, stack.getUseDuration(this));
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(start);
            if (start.isCanceled()) {
                return;
            }
            this.useItem = stack;
            this.usedItemHand = hand;
            this.useItemRemaining = start.getDuration();
            this.ticksUsingItem = 0;
        }
    }

    public void stopUsingItem() {
        this.useItem = ItemStack.EMPTY;
        this.useItemRemaining = 0;
        this.ticksUsingItem = 0;
    }

    public void releaseUsingItem() {
        if (!useItem.isEmpty()) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Stop(this, useItem, useItemRemaining));
            useItem.releaseUsing(level(), this, useItemRemaining);
        }
        stopUsingItem();
    }

    protected void completeUsingItem() {
        if (!useItem.isEmpty()) {
            ItemStack used = useItem.copy();
            ItemStack result = useItem.finishUsingItem(level(), this);
            net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Finish finish =
                new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Finish(this, used, useItemRemaining, result);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(finish);
            result = finish.getResultStack();
            InteractionHand hand = usedItemHand;
            stopUsingItem();
            setItemInHand(hand, result);
        }
    }

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    /**
     * Ignores the hand and updateSelf in this stub and only restarts the local counter, whereas
     * the game's version records which arm swings and sends the swing to clients that track the
     * entity.
     */
    public void swing(InteractionHand hand, boolean updateSelf) {
        swingState.start();
    }

    /**
     * The animation argument is ignored here as well, so every swing uses the same fixed counter.
     */
    public void swing(InteractionHand hand, SwingAnimation animation, boolean updateSelf) {
        swingState.start();
    }

    public float getSwingAnimation(float partialTick) {
        return swingState.progress(partialTick);
    }

    public float getAttackAnim(float partialTick) {
        return getSwingAnimation(partialTick);
    }

    public net.minecraft.world.item.component.AttackRange getAttackRangeWith(ItemStack stack) {
        net.minecraft.world.item.component.AttackRange r = stack.get(net.minecraft.core.component.DataComponents.ATTACK_RANGE);
        return r != null ? r : net.minecraft.world.item.component.AttackRange.DEFAULT;
    }

    /** The swing animation's tick counter. */
    public static class SwingState {
        private int ticks = -1;
        /**
         * A fixed six ticks in this stub, whereas the game's version works out each swing's length
         * when it starts, so effects such as haste or mining fatigue change it.
         */
        private int duration = 6;

        public void start() {
            this.ticks = 0;
        }

        public void tick() {
            if (ticks >= 0 && ++ticks >= duration) {
                ticks = -1;
            }
        }

        public float progress(float partialTick) {
            return ticks < 0 ? 0.0F : Math.min(1.0F, (ticks + partialTick) / duration);
        }
    }
}
