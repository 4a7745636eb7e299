/*
 * Gives hostile mobs a cultivation realm when they spawn and turns that realm into stats, elite
 * auras and rewards. onSpawn measures the spawn place and the strongest nearby player, rolls a
 * MobRealm, and apply stores it in the MOB_REALM attachment. Each later handler reads that
 * attachment and ignores mobs that lack it. The aura draws on a static budget shared by all entity
 * ticks within one server tick, and that budget is reset after each server tick. The reward
 * handlers scale experience, grow stackable drops, add beast materials and elite loot, and show
 * the attacking player the target's realm.
 */
package com.syrobex.murimcraft.world;

import com.syrobex.murimcraft.config.MurimServerConfig;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.fx.MurimParticles;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;
import com.syrobex.murimcraft.stats.Stats;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 몹의 수련.
 *
 * <p>세 구성요소: 스폰 시 {@link MobRealm} 굴림, 수위의 맥(엘리트 몹이 주변 적대 동료에게 주기적으로
 * 힘을 준다), 그리고 보상 — 수위 몹은 경험치와 드롭이 늘고, 엘리트는 추가 전리품을 떨군다.
 */
public final class MobCultivation {
    /** 위험한 생물 군계 — 지리적 수위에 1을 더한다. */
    public static final TagKey<Biome> DANGEROUS = TagKey.create(Registries.BIOME,
            Identifier.fromNamespaceAndPath("murimcraft", "mob_cultivation/dangerous"));
    /**
     * Rolled once on each elite's death in onDrops, using chest loot parameters.
     */
    public static final ResourceKey<LootTable> ELITE_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            Identifier.fromNamespaceAndPath("murimcraft", "gameplay/elite_mob"));
    /**
     * Rolled once when a mob of realm 1 or more whose type is in BeastCore.BEASTS dies, and twice
     * when that mob is elite.
     */
    public static final ResourceKey<LootTable> BEAST_LOOT = ResourceKey.create(Registries.LOOT_TABLE,
            Identifier.fromNamespaceAndPath("murimcraft", "gameplay/beast_materials"));

    /**
     * These fixed ids identify the realm modifiers. modifier skips an id that is already present,
     * and clearModifiers removes by these ids, so they must stay stable.
     */
    static final Identifier HEALTH = Identifier.fromNamespaceAndPath("murimcraft", "mob_realm_health");
    static final Identifier DAMAGE = Identifier.fromNamespaceAndPath("murimcraft", "mob_realm_damage");
    /** 이 거리 안 플레이어의 수위가 스폰 굴림에 반영된다. */
    public static final int PLAYER_RANGE = 48;
    /**
     * The number of ticks between aura checks for each mob. Adding the entity id in onTick
     * staggers mobs so they do not all check on the same tick.
     */
    public static final int AURA_PERIOD = 40;
    /**
     * Blocks added on each side of the elite's block, which gives a 13-block cube.
     */
    public static final int AURA_RADIUS = 6;
    public static final int AURA_MAX_TARGETS = 8;
    /** 서버 틱마다 맥을 낼 수 있는 엘리트 수. */
    public static final int AURA_BUDGET = 16;
    /**
     * Shared mutable state: each successful pulse decrements it, and the ServerTickEvent.Post
     * listener refills it to AURA_BUDGET.
     */
    private static int auraBudget = AURA_BUDGET;

    private MobCultivation() {}

    /**
     * Each handler's listener is keyed by its event parameter type. The budget refill is a lambda
     * on the post-tick server event.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(MobCultivation::onSpawn);
        NeoForge.EVENT_BUS.addListener(MobCultivation::onTick);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> auraBudget = AURA_BUDGET);
        NeoForge.EVENT_BUS.addListener(MobCultivation::onXp);
        NeoForge.EVENT_BUS.addListener(MobCultivation::onDrops);
        NeoForge.EVENT_BUS.addListener(MobCultivation::onHurt);
    }

    // ── 수위 굴림 ──────────────────────────────

    /** 수위를 굴리는 스폰 사유 — 스폰 알·스포너 등은 빠진다. */
    static final Set<EntitySpawnReason> CULTIVATING = EnumSet.of(
            EntitySpawnReason.NATURAL, EntitySpawnReason.CHUNK_GENERATION, EntitySpawnReason.STRUCTURE,
            EntitySpawnReason.PATROL, EntitySpawnReason.REINFORCEMENT, EntitySpawnReason.TRIAL_SPAWNER,
            EntitySpawnReason.EVENT, EntitySpawnReason.JOCKEY);

    /**
     * A realm is rolled only for mobs that implement Enemy, spawn for a reason in CULTIVATING, and
     * appear while the config switch is on. Other mobs get no attachment.
     */
    private static void onSpawn(FinalizeSpawnEvent e) {
        Mob mob = e.getEntity();
        if (mob instanceof Enemy && CULTIVATING.contains(e.getSpawnType())
                && MurimServerConfig.MOB_CULTIVATION.get()) {
            ServerLevel level = e.getLevel().getLevel();
            // The configured cap is limited further inside roll, which clamps the realm to at most
            // min(cap, 8) before any elite step.
            apply(mob, MobRealm.roll(place(level, mob.blockPosition()),
                    nearbyPlayerRealm(level, mob),
                    MurimServerConfig.MOB_REALM_CAP.get(), mob.getRandom()));
        }
    }

    /** 이 자리를 잰다 — 기준점과의 수평 거리, 차원의 기저 수위, 위험 군계 여부. */
    public static MobRealm.Place place(ServerLevel level, BlockPos pos) {
        // A dangerous biome adds one to the bonus in every dimension.
        boolean dangerous = level.getBiome(pos).is(DANGEROUS);
        // Nether distance is measured from the origin and multiplied by 8, so (300, 400) gives 500
        // × 8 = 4000 blocks, with base realm 2.
        if (level.dimension() == Level.NETHER)
            // 지옥 한 칸 = 오버월드 여덟 칸.
            return new MobRealm.Place(Math.hypot(pos.getX(), pos.getZ()) * 8, 2, dangerous ? 1 : 0);
        if (level.dimension() == Level.END)
            // 이계(異界)는 처음부터 위험한 땅 — 거리는 섬의 중심에서 잰다.
            return new MobRealm.Place(Math.hypot(pos.getX(), pos.getZ()), 3, dangerous ? 1 : 0);
        // Every other dimension measures from the level's respawn position with base 0. For
        // example, 1500 blocks away gives geographic realm 1, plus the biome bonus.
        BlockPos anchor = level.getRespawnData().pos();
        return new MobRealm.Place(Math.hypot(pos.getX() - anchor.getX(),
                pos.getZ() - anchor.getZ()), 0, dangerous ? 1 : 0);
    }

    /** 반경 안 플레이어 중 가장 높은 수위, 없으면 -1. */
    public static int nearbyPlayerRealm(ServerLevel level, Mob mob) {
        // The value -1 tells roll that no player is near, so the geographic realm is used alone.
        int best = -1;
        for (ServerPlayer p : level.players()) {
            // Spectators are skipped. The strict comparison of squared distances excludes a player
            // exactly 48 blocks away.
            if (p.isSpectator() || p.distanceToSqr(mob) >= (double) PLAYER_RANGE * PLAYER_RANGE) continue;
            best = Math.max(best, MurimAttachments.get(p).realm());
        }
        return best;
    }

    /**
     * 굴린 수위를 몸에 입힌다 — 체력·타격의 보너스와 표식. 수위가 0보다 크면 {@link MurimAttachments}에도
     * 기록한다. 이미 적용된 몹은 안 건드린다.
     */
    public static void apply(Mob mob, MobRealm realm) {
        // The attachment doubles as the applied flag, so the first realm wins and later calls
        // change nothing.
        if (mob.hasData(WorldContent.MOB_REALM)) return;
        // The fraction is taken before the max-health change. A mob at 10/20 given +50% of base
        // therefore ends at 15/30 and keeps its wound ratio.
        float fraction = mob.getHealth() / mob.getMaxHealth();  // 바뀌기 전 비율.
        mob.setData(WorldContent.MOB_REALM, realm);
        // A realm of 0 is stored in MOB_REALM but not copied into MurimAttachments.
        if (realm.realm() > 0)
            MurimAttachments.update(mob, c -> c.withRealm(realm.realm()));
        // The health bonus multiplies base max health. A zero or negative bonus adds no modifier.
        modifier(mob, Attributes.MAX_HEALTH, HEALTH,
                realm.healthBonus(Stats.healthRule(mob)),
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // The damage bonus is a flat addition. Mobs without an attack damage attribute get
        // nothing.
        modifier(mob, Attributes.ATTACK_DAMAGE, DAMAGE,
                realm.damageBonus(Stats.progression(mob.level())),
                AttributeModifier.Operation.ADD_VALUE);
        // Reapplies the saved fraction to the new maximum.
        mob.setHealth(fraction * mob.getMaxHealth());
    }

    /** 수위의 체력·타격 보정치를 떼어 낸다. */
    public static void clearModifiers(Mob mob) {
        // The MOB_REALM attachment stays in place, so apply still returns early afterwards and
        // will not re-add the modifiers. The null checks cover mobs that lack either attribute.
        AttributeInstance health = mob.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) health.removeModifier(HEALTH);
        AttributeInstance damage = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage != null) damage.removeModifier(DAMAGE);
    }

    private static void modifier(Mob mob, Holder<Attribute> attribute, Identifier id,
                                 double amount, AttributeModifier.Operation op) {
        AttributeInstance instance = mob.getAttribute(attribute);
        // A missing attribute, a non-positive amount, or an existing modifier with this id leaves
        // the attribute untouched. Permanent modifiers are saved with the mob.
        if (instance == null || amount <= 0 || instance.hasModifier(id)) return;
        instance.addPermanentModifier(new AttributeModifier(id, amount, op));
    }

    // ── 수위의 맥 ──────────────────────────────────

    private static void onTick(EntityTickEvent.Post e) {
        // This runs for every mob on every tick, so the cheap type and level checks come first.
        if (!(e.getEntity() instanceof Mob mob)
                || !(mob.level() instanceof ServerLevel level)) return;
        // 수위의 맥은 틱당 예산 안에서만 낸다.
        if ((mob.tickCount + mob.getId()) % AURA_PERIOD == 0 && auraBudget > 0 && mob.isAlive()) {
            // A mob with id 13 checks at tickCount 27, 67, 107 and so on. Once 16 elites have
            // pulsed in this server tick, the rest wait for their next 40-tick turn.
            long t0 = TickTimings.open();
            try {
                // Only a pulse that actually fired spends budget, so non-elites that pass the
                // timing check cost nothing.
                if (pulse(level, mob))
                    auraBudget--;
            } finally {
                // The finally block closes the timing section even if pulse throws.
                TickTimings.close(Section.OTHER, t0);
            }
        }
    }

    /** 엘리트의 맥 — 근방 적대 몹 최대 여덟에게 잠시 힘을 빌려준다. */
    public static boolean pulse(ServerLevel level, Mob mob) {
        // Mobs without a realm and non-elite mobs return false before any entity search.
        MobRealm r = mob.getExistingDataOrNull(WorldContent.MOB_REALM);
        if (r == null || !r.elite()) return false;
        // The box is the elite's block grown by AURA_RADIUS. The filter excludes the elite itself
        // and any dead or non-hostile mob.
        List<Mob> allies = level.getEntitiesOfClass(Mob.class,
                new AABB(mob.blockPosition()).inflate(AURA_RADIUS),
                m -> m != mob && m instanceof Enemy && m.isAlive());
        for (Mob ally : allies.subList(0, Math.min(AURA_MAX_TARGETS, allies.size())))
            ally.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 60, 0, true, false), mob);
        MurimParticles.decor(level, ParticleTypes.ENCHANTED_HIT,
                mob.getX(), mob.getY() + 0.1, mob.getZ(), 10, 0.6, 0.05, 0.6, 0.05, mob);
        return true;
    }

    // ── 보상 ─────────────────────────────────────

    private static void onXp(LivingExperienceDropEvent e) {
        // Rounds the scaled experience. For example, 5 xp from a realm-2 elite gives 5 × 2 × 2 =
        // 20.
        MobRealm r = e.getEntity().getExistingDataOrNull(WorldContent.MOB_REALM);
        if (r != null) e.setDroppedExperience(Math.round(e.getDroppedExperience() * r.xpFactor()));
    }

    private static void onDrops(LivingDropsEvent e) {
        if (!(e.getEntity() instanceof Mob mob)
                || !(mob.level() instanceof ServerLevel level)) return;
        MobRealm r = mob.getExistingDataOrNull(WorldContent.MOB_REALM);
        // Drop bonuses apply only to mobs with a realm whose death source's causing entity is a
        // server player.
        if (r == null || !(e.getSource().getEntity() instanceof ServerPlayer)) return;
        // 쌓이는 드롭은 수위에 따른 확률로 하나씩 늘어난다.
        for (ItemEntity drop : e.getDrops()) {
            ItemStack s = drop.getItem();
            // Each stackable, undamageable stack below its maximum may grow by one, with a chance
            // of realm × 10% capped at 80%; realm 3 gives 30% per stack. The stack is changed in
            // place.
            if (s.getMaxStackSize() > 1 && !s.isDamageableItem()
                    && s.getCount() < s.getMaxStackSize()
                    && mob.getRandom().nextFloat() < r.extraDropChance()) s.grow(1);
        }
        // 짐승의 핵.
        net.minecraft.world.item.ItemStack core = BeastCore.dropFor(mob);
        // A null result adds no core.
        if (core != null)
            e.getDrops().add(new net.minecraft.world.entity.item.ItemEntity(
                    level, mob.getX(), mob.getY(), mob.getZ(), core));
        // Beast materials need realm 1 or more and a type in BeastCore.BEASTS. Elites roll the
        // table twice.
        if (mob.getType().builtInRegistryHolder().is(BeastCore.BEASTS) && r.realm() >= 1)
            beastMaterials(level, mob, e, r.elite() ? 2 : 1);

        if (!r.elite()) return;  // 추가 전리품은 엘리트만.
        // Uses chest parameters with the origin at the mob and the mob as the optional
        // this-entity.
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, mob.position())
                .withOptionalParameter(LootContextParams.THIS_ENTITY, mob)
                .create(LootContextParamSets.CHEST);
        // Each rolled stack becomes an item entity at the mob's position and joins the event's
        // drop list.
        for (ItemStack stack : level.getServer().reloadableRegistries()
                .getLootTable(ELITE_LOOT).getRandomItems(params))
            e.getDrops().add(new ItemEntity(level, mob.getX(), mob.getY(), mob.getZ(), stack));
    }

    /** 짐승 재료 전리품을 {@code rolls}번 굴린다. */
    private static void beastMaterials(ServerLevel level, Mob mob, LivingDropsEvent e, int rolls) {
        // The parameters are built once and reused for every roll.
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, mob.position())
                .withOptionalParameter(LootContextParams.THIS_ENTITY, mob)
                .create(LootContextParamSets.CHEST);
        for (int i = 0; i < rolls; i++) {
            for (ItemStack stack : level.getServer().reloadableRegistries()
                    .getLootTable(BEAST_LOOT).getRandomItems(params))
                e.getDrops().add(new ItemEntity(level, mob.getX(), mob.getY(), mob.getZ(), stack));
        }
    }

    /**
     * Runs after damage is dealt. Hits by non-players, on mobs without a realm, or on realm-0 mobs
     * show nothing.
     */
    private static void onHurt(LivingDamageEvent.Post e) {
        if (!(e.getSource().getEntity() instanceof ServerPlayer p)
                || !(e.getEntity() instanceof Mob mob)) return;
        MobRealm r = mob.getExistingDataOrNull(WorldContent.MOB_REALM);
        if (r == null || r.realm() == 0) return;
        // 때린 플레이어에게 상대의 수위를 알림줄로 보여 준다.
        Progression prog = p.level().registryAccess()
                .lookupOrThrow(MurimRegistries.PROGRESSION).getValue(MurimRegistries.DEFAULT_PROGRESSION);
        // The realm indexes the default progression's list, so realm 3 reads the fourth entry. The
        // list needs an entry for each realm a mob can reach, up to 8.
        Component realm = Component.translatable("realm.murimcraft"
                + "." + prog.realms().get(r.realm()).id());
        // Passing true sends the message to the action bar instead of chat. Elites use their own
        // translation key.
        p.sendSystemMessage(Component.translatable(r.elite()
                ? "message.murimcraft.mob_realm.elite"
                : "message.murimcraft.mob_realm", realm, mob.getName()), true);
    }
}
