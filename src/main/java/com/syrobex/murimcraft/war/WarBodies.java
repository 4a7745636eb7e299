package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.entity.MurimEntities;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.village.VillageProfession;
import com.syrobex.murimcraft.war.mass.WarPuppet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Spawns and arms the bodies that fight a war: sect warriors, lineup
 * bodies and war puppets, each scaled and equipped by its unit type.
 */
public final class WarBodies {
    public static final String TYPE_TAG = "MurimWarType";
    /** Mobs already armed — arming twice would stack their goals; weak
     *  references keep the set from holding any mob alive. */
    private static final java.util.Set<Mob> ARMED = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
    /** Base walk speed of a marching soldier. */
    static final double WALK = 0.5;

    private WarBodies() {
    }

    /** A unit-type sequence of {@code want} slots, spread evenly: each slot
     *  takes the type most owed so far relative to its share of the total. */
    static int[] order(int[] types, int want) {
        // Total of all type counts; used only to turn each count into a share of the whole.
        int total = 0;
        for (int n : types) {
            total += n;
        }
        // Copy so the caller's counts stay untouched while slots are used up.
        int[] left = types.clone();
        int[] out = new int[Math.max(0, want)];
        int[] given = new int[types.length];
        // Example: types {2,1}, want 3 gives 0,1,0, since slot 1 owes type 1 two thirds against
        // type 0's one third.
        for (int i = 0; i < out.length; i++) {
            int best = -1;
            double gap = -Double.MAX_VALUE;
            for (int t = 0; t < types.length; t++) {
                if (left[t] > 0) {
                    // Owed share is the type's fair count after i+1 slots minus what it already
                    // got; with a zero total every type owes only minus its given count.
                    double owed = (i + 1) * (total == 0 ? 0 : (double) types[t] / total) - given[t];
                    // The small margin keeps the lower index on near ties, so equal shares resolve
                    // the same way every time.
                    if (owed > gap + 1e-9) {
                        gap = owed;
                        best = t;
                    }
                }
            }
            // When want exceeds the sum of counts no type has any left, and the extra slots fall
            // to type 0.
            if (best < 0) {
                best = 0;
            }
            out[i] = best;
            given[best]++;
            // Guarded because a slot forced to type 0 may find its count already at zero.
            if (left[best] > 0) {
                left[best]--;
            }
        }
        return out;
    }

    /**
     * Builds a sect warrior for a war unit, or returns null when the entity type yields none.
     * Elites and commanders become martial artists, the rest soldiers.
     */
    static Mob create(ServerLevel level, Identifier sect, UnitType type, boolean commander, WarCommander leader, Doctrine doctrine, double x, double y, double z) {
        SectVillager body = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.EVENT);
        if (body == null) {
            return null;
        }
        body.snapTo(x, y, z, 0f, 0f);
        body.setSect(sect);
        body.setProfession((type == UnitType.ELITES || commander)
                ? VillageProfession.MARTIAL_ARTIST : VillageProfession.SOLDIER);
        // Runs before the attribute scaling, so the multipliers below apply to the finished spawn
        // values.
        body.finalizeSpawn(level, level.getCurrentDifficultyAt(body.blockPosition()), EntitySpawnReason.EVENT, null);
        // A commander reaches at least his leader's realm.
        int realm = doctrine.realm(type) + (commander && leader != null
                ? Math.max(0, leader.realm() - doctrine.realm(type)) : 0);
        // Per-type speed, weapon and toughness.
        scale(body, Attributes.MOVEMENT_SPEED, walkFactor(type));
        switch (type) {
            case ARCHERS -> body.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BOW));
            case SIEGE -> {
                body.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                        new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_AXE));
                scale(body, Attributes.MAX_HEALTH, 1.5);
            }
            case ELITES -> {
                scale(body, Attributes.MAX_HEALTH, 2.0);
                scale(body, Attributes.ATTACK_DAMAGE, 1.5);
            }
            default -> { /* Infantry */ }
        }
        // A commander's health boost multiplies onto any per-type boost: an elite commander ends
        // at 3.0 times base health.
        if (commander) {
            scale(body, Attributes.MAX_HEALTH, 1.5);
            if (leader != null && leader.present()) {
                body.setCustomName(Component.literal(leader.name()));
                body.setCustomNameVisible(true);
                body.setRank(leader.rank());
            }
        }
        // Max health was raised only through the base value, so current health is refilled to
        // match.
        body.setHealth(body.getMaxHealth());
        // Clamped so a doctrine giving a negative realm never stores one.
        final int r = Math.max(0, realm);
        com.syrobex.murimcraft.cultivation.MurimAttachments.update(body, c -> c.withRealm(r));
        return body;
    }

    /** A lineup body: a sect warrior built like a battle soldier, without a
     *  named leader, using the sect's fallback doctrine. */
    public static Mob lineupBody(ServerLevel level, Identifier sect, UnitType type,
            boolean commander, double x, double y, double z) {
        return create(level, sect, type, commander, null,
                Doctrine.ofSectFallback(sect.toString()), x, y, z);
    }

    /** A sect-bearing war puppet, armed with the sect's weapon unless its
     *  unit type carries its own, and given the doctrine's realm. */
    static WarPuppet puppet(ServerLevel level, Identifier sect, UnitType type,
            Doctrine doctrine, double x, double y, double z) {
        WarPuppet body = MurimEntities.WAR_PUPPET.get().create(level, EntitySpawnReason.EVENT);
        if (body == null) {
            return null;
        }
        body.snapTo(x, y, z, 0f, 0f);
        body.setSect(sect);
        // The sect weapon is set first; archers and siege units then overwrite the main hand.
        body.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                SectVillager.weaponOf(level.registryAccess(), sect, body.getUUID()));
        scale(body, Attributes.MOVEMENT_SPEED, walkFactor(type));
        switch (type) {
            case ARCHERS -> body.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BOW));
            case SIEGE -> {
                body.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                        new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_AXE));
                scale(body, Attributes.MAX_HEALTH, 1.5);
            }
            case ELITES -> {
                scale(body, Attributes.MAX_HEALTH, 2.0);
                scale(body, Attributes.ATTACK_DAMAGE, 1.5);
            }
            default -> { /* Infantry */ }
        }
        body.setHealth(body.getMaxHealth());
        // Unlike create, a puppet takes no commander bonus, and its sect is also written to the
        // attachment.
        final int r = Math.max(0, doctrine.realm(type));
        com.syrobex.murimcraft.cultivation.MurimAttachments.update(body,
                c -> c.withRealm(r).withSect(java.util.Optional.of(sect)));
        return body;
    }

    /** Walk speed of a unit on the march — CAVALRY fastest, SIEGE slowest. */
    public static double walk(UnitType type) {
        return WALK * walkFactor(type);
    }

    /** Movement-speed multiplier per unit type. */
    static double walkFactor(UnitType type) {
        return switch (type) {
            case CAVALRY -> 1.3;
            case SIEGE -> 0.8;
            default -> 1.0;
        };
    }

    /**
     * Multiplies the base value, so repeated calls compound. Mobs lacking the attribute are left
     * as they are.
     */
    private static void scale(LivingEntity mob, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute, double by) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(instance.getBaseValue() * by);
        }
    }

    /** Gives a war unit its war goals and targeting. Idempotent — a mob is
     *  armed only once; mobs without a war id get nothing. */
    public static void arm(Mob mob) {
        // Marked before the war id test, so a mob without a war id is also never checked again.
        if (!ARMED.add(mob)) {
            return;
        }
        String war = mob.getPersistentData().getStringOr("MurimWarId", "");
        String sect = mob.getPersistentData().getStringOr("MurimWarSect", "");
        if (war.isEmpty()) {
            return;
        }
        if (typeOf(mob) == UnitType.ARCHERS) {
            WarKit.armArcher(mob);
        }
        mob.goalSelector.addGoal(0, new TotemAssaultGoal(mob));
        mob.goalSelector.addGoal(1, new HeroSweepGoal(mob, war, sect));
        // Targets living enemy units of the same war, or hostile sect villagers that belong to a
        // campaign road, with a random chance of 5 per tick check.
        mob.targetSelector.addGoal(0, new net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal<LivingEntity>(
                mob, LivingEntity.class, 5, false, false,
                (target, level) -> enemyBody(target, war, sect) || patrolFoe(target, sect, level)) {
            // Follow range comes from the march goal (see WarMarchGoal.targetRange).
            @Override
            protected double getFollowDistance() {
                return WarMarchGoal.targetRange(this.mob, super.getFollowDistance());
            }
        });
    }

    /** Whether a war unit spares a player: only a player of its own or an
     *  allied sect, and only while that player was not its last attacker. */
    public static boolean spares(LivingEntity caster, LivingEntity target) {
        if (!(target instanceof ServerPlayer player)) {
            return false;
        }
        CompoundTag data = caster.getPersistentData();
        // A unit's last attacker is never spared, even one of its own sect.
        if (!data.getBooleanOr("MurimWarUnit", false)
                || caster.getLastHurtByMob() == target) {
            return false;
        }
        String sect = data.getStringOr("MurimWarSect", "");
        return MurimAttachments.get(player).sect()
                .filter(own -> own.toString().equals(sect)
                        || WarAllies.allied(own.toString(), sect, java.util.Map.of()))
                .isPresent();
    }

    /** A living war unit of the same war, on the other side. */
    static boolean enemyBody(LivingEntity target, String war, String sect) {
        CompoundTag data = target.getPersistentData();
        return target.isAlive()
                && data.getBooleanOr("MurimWarUnit", false)
                && war.equals(data.getStringOr("MurimWarId", ""))
                && !sect.equals(data.getStringOr("MurimWarSect", ""));
    }

    /** A living sect villager of a hostile sect that belongs to a campaign road. */
    static boolean patrolFoe(LivingEntity target, String sect, ServerLevel level) {
        if (!(target instanceof SectVillager other) || !target.isAlive()
                || sect.isEmpty() || other.sect() == null) {
            return false;
        }
        // Hostility is read from the current ledger state on each targeting check.
        if (!WarSim.hostile(WarLedger.get(level.getServer()).state(), sect, other.sect().toString())) {
            return false;
        }
        return WarCampaign.roadMember(level.getServer(), other);
    }

    /** The unit type stored on a body; INFANTRY when missing or unknown. */
    public static UnitType typeOf(Entity entity) {
        // Unknown ids fall back to infantry as well as an absent tag.
        UnitType type = UnitType.byId(entity.getPersistentData().getStringOr(TYPE_TAG, ""));
        return type == null ? UnitType.INFANTRY : type;
    }

}
