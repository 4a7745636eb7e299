package com.syrobex.murimcraft.faction;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.fx.MurimParticles;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Cult doctrine: a cult warrior turns on the weakest foe in sight. When one of them falls in front
 * of a group that is all below his realm, the whole group is shaken for a while.
 */
public final class CultDoctrine {

    /** How long a broken group holds off. */
    public static final long BROKEN_TICKS = 200;          // 10s
    /**
     * Applied as ADD_MULTIPLIED_TOTAL, so the final value is scaled by 1 - 0.30. For example,
     * attack damage 10 becomes 7.
     */
    public static final double BROKEN_ATTACK = -0.30;
    public static final double BROKEN_SPEED = -0.30;
    /** Where a cultist sees their own falling. */
    public static final double GROUP_RADIUS = 24;
    /** How far a cultist looks for a weaker foe. */
    public static final double MERCILESS_RADIUS = 16;

    /**
     * Both penalty modifiers share this id. modify() removes by this id before adding, so applying
     * it again replaces the old modifier and never stacks.
     */
    static final Identifier BROKEN =
            Identifier.fromNamespaceAndPath("murimcraft", "cult_discipline_broken");

    /** Worldwide: which cultists are shaken, and until what tick. */
    private static final Map<UUID, Long> BROKEN_UNTIL = new ConcurrentHashMap<>();

    private CultDoctrine() {}

    public static void register() {
        // Only cultists dying on the server side break a group. Every other death is ignored.
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
            if (e.getEntity() instanceof SectVillager v && cultist(v)
                    && v.level() instanceof ServerLevel level) {
                fallen(level, v);
            }
        });
    }

    // ---- the mad ----

    /** A warrior of the cult's sect. */
    public static boolean cultist(SectVillager v) {
        return v.isWarrior() && v.sect().equals(DivineCult.SECT);
    }

    static int realm(LivingEntity e) {
        return MurimAttachments.get(e).realm();
    }

    /**
     * A shaken cultist recovers once now reaches the stored tick. The map entry stays until tick()
     * or the pruning in fallen() removes it.
     */
    public static boolean broken(SectVillager v, long now) {
        Long until = BROKEN_UNTIL.get(v.getUUID());
        return until != null && now < until;
    }

    // ---- the fall ----

    /**
     * A cultist fell. If every cultist standing near him is below his realm, the whole group is
     * shaken; if any one of them is at least his equal, nobody breaks. Returns how many broke.
     */
    public static int fallen(ServerLevel level, SectVillager dead) {
        int strength = realm(dead);
        // inflate() gives a cube, so the distance check cuts it down to a sphere of GROUP_RADIUS.
        // The dead cultist and other dead entities are left out.
        List<SectVillager> group = level.getEntitiesOfClass(SectVillager.class,
                dead.getBoundingBox().inflate(GROUP_RADIUS),
                v -> v != dead && v.isAlive() && cultist(v)
                        && v.distanceToSqr(dead) <= GROUP_RADIUS * GROUP_RADIUS);
        // If the dead cultist was realm 3 and the group is realms 1 and 2, everyone breaks. If
        // anyone is realm 3 or higher, nobody does. A lone death with no group breaks nobody.
        if (group.isEmpty() || group.stream().anyMatch(v -> realm(v) >= strength)) return 0;
        long until = level.getGameTime() + BROKEN_TICKS;
        // Only expired entries are pruned. If every entry is still live, the map can stay above
        // 512.
        if (BROKEN_UNTIL.size() > 512) BROKEN_UNTIL.values().removeIf(t -> t <= level.getGameTime());
        for (SectVillager v : group) {
            // A second fall overwrites the deadline, which restarts the 200 ticks rather than
            // adding to them.
            BROKEN_UNTIL.put(v.getUUID(), until);
            // They lose track of whoever was finishing them off, and stand still while their heads turn.
            v.setTarget(null);
            v.getNavigation().stop();
            // The modifiers are transient, so they are not saved with the entity.
            modify(v, true);
        }
        return group.size();
    }

    // ---- the merciless part ----

    /** A shaken cultist stands down; otherwise it switches to the weakest foe in sight. */
    public static void tick(ServerLevel level, SectVillager v) {
        if (!cultist(v)) return;
        long now = level.getGameTime();
        // The target is cleared every tick, so target goals cannot pick a foe back up while the
        // cultist is shaken. The weakest-foe switch is skipped too.
        if (broken(v, now)) {
            v.setTarget(null);
            // Shaken, not dead: you can see the crisis of faith.
            MurimParticles.decor(level, ParticleTypes.SMOKE,
                    v.getX(), v.getEyeY() + 0.3, v.getZ(), 4, 0.25, 0.2, 0.25, 0.01, v);
            return;
        }
        // This runs only on the first tick after the deadline. After that, remove() returns null
        // and the modifiers stay off.
        if (BROKEN_UNTIL.remove(v.getUUID()) != null) modify(v, false);   // the truth has reasserted itself

        LivingEntity target = v.getTarget();
        if (target == null || !target.isAlive()) return;
        // The cultist only switches between foes of the same kind as its current one, player or
        // non-player.
        LivingEntity weakest = weakest(level, v, target instanceof Player);
        // The new foe must have strictly less health than the current one. On a tie the cultist
        // keeps its current target.
        if (weakest != null && weakest != target && weakest.getHealth() < target.getHealth()) {
            v.setTarget(weakest);
        }
    }

    /** The lowest-health foe in sight, of the same kind (player or not) the cultist is already fighting. */
    static LivingEntity weakest(ServerLevel level, SectVillager v, boolean players) {
        LivingEntity best = null;
        // This is a cube search cut to a sphere of MERCILESS_RADIUS, and the foe must be in line
        // of sight.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                v.getBoundingBox().inflate(MERCILESS_RADIUS),
                o -> o != v && o.isAlive()
                        && (o instanceof Player) == players
                        && enemy(v, o)
                        && v.distanceToSqr(o) <= MERCILESS_RADIUS * MERCILESS_RADIUS
                        && v.hasLineOfSight(o))) {
            // Strict less-than, so on equal health the first entity returned wins.
            if (best == null || e.getHealth() < best.getHealth()) best = e;
        }
        return best;
    }

    /** Monsters, and players the villager regards as hostile. */
    static boolean enemy(SectVillager v, LivingEntity e) {
        // This excludes every SectVillager, whatever its sect.
        if (e instanceof SectVillager) return false;   // other villagers are never foes
        // Creative and spectator players are never foes, whatever their regard.
        if (e instanceof Player p) return !p.isCreative() && !p.isSpectator()
                && v.regard(p) == Standing.Attitude.HOSTILE;
        // Any Enemy counts, with no regard check.
        return e instanceof Enemy;
    }

    private static void modify(SectVillager v, boolean on) {
        for (var e : List.of(
                Map.entry(Attributes.ATTACK_DAMAGE, BROKEN_ATTACK),
                Map.entry(Attributes.MOVEMENT_SPEED, BROKEN_SPEED))) {
            AttributeInstance a = v.getAttribute(e.getKey());
            // An entity without this attribute simply skips that penalty.
            if (a == null) continue;
            a.removeModifier(BROKEN);
            if (on) a.addTransientModifier(new AttributeModifier(BROKEN, e.getValue(),
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }
}
