package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.faction.MurimAlliance;
import com.syrobex.murimcraft.realm.Holding;
import com.syrobex.murimcraft.realm.HoldingTotemBlockEntity;
import com.syrobex.murimcraft.realm.HoldingTotems;
import com.syrobex.murimcraft.realm.RealmGarrison;
import com.syrobex.murimcraft.realm.RealmLedger;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.war.mass.WarPuppet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * The fight for the core: an army on campaign aims {@link WarCampaign.Unit#assault} at the core of
 * the nearest enemy holding at war with its sect, and a presented mass strikes it each second.
 */
public final class CoreAssault {

    /** An army within this many blocks beyond a core's radius may assault it. */
    static final int TERRITORY = 64;
    /** How close (horizontally, in blocks) a puppet must stand to the core to strike it. */
    static final double REACH = 4.5;
    /** Most strikers per wave. */
    static final int STRIKERS = 12;
    /** How close a mass's anchor must be to the core for its figures to strike. */
    static final double ANCHOR_REACH = 8.0;
    /** Damage of one figure's blow when the mass has no puppets at the core. */
    static final float FIGURE_BLOW = 7.0F;

    private CoreAssault() {
    }

    /**
     * The assault second: re-aims every present unit's assault (absent units have none) and lets a
     * mass strike the core it is aimed at.
     */
    static void second(MinecraftServer server, WarLedger ledger) {
        ServerLevel level = server.overworld();
        List<WarCampaign.Unit> units = ledger.campaign().units();
        // Iterates a copy so the loop is not disturbed if the unit list changes while units are
        // aimed or strike.
        for (WarCampaign.Unit u : List.copyOf(units)) {
            // Assault is recomputed every second, so a unit that moves, routs or meets a defender
            // loses its target at once.
            u.assault = u.present ? pick(level, ledger, u, units).orElse(null) : null;
            if (u.assault != null && u.mass) strike(level, ledger, u, u.assault);
        }
    }

    /**
     * The core this army assaults, or empty when it has no troops, is routed or retreating, or a
     * hostile army stands in its cell. Otherwise the nearest overworld core of an owner at war with
     * the army's sect, within reach, neither garrisoned nor defended.
     */
    static Optional<BlockPos> pick(
            ServerLevel level, WarLedger ledger, WarCampaign.Unit u, List<WarCampaign.Unit> units) {
        if (u.troops() <= 0 || u.routed || u.order == WarCampaign.OrderKind.RETREAT) return Optional.empty();
        WarState state = ledger.state();
        // A hostile army in the same cell holds the army to open battle.
        if (WarSim.hostileArmyAt(state, units, u.sect, u.cellX, u.cellZ)) {
            return Optional.empty();
        }
        Identifier sect = Identifier.tryParse(u.sect);
        if (sect == null) return Optional.empty();
        // The army's place is taken once and every holding is measured from that same point.
        double[] at = place(ledger, u);
        MinecraftServer server = level.getServer();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (Holding h : RealmLedger.get(server).holdings()) {
            if (!h.id.dimension().equals(Level.OVERWORLD.identifier())) continue;
            // Holdings farther than 512 blocks are out of reach.
            double far = Math.hypot(h.x - at[0], h.z - at[1]);
            // This is a cheap cut on the holding's own coordinates, made before the totem is
            // looked up.
            if (far > 512.0) continue;
            Identifier f = Identifier.tryParse(h.faction());
            // The war check is made against the side the army's sect resolves to, so a sect
            // fighting under another side still finds that side's enemies.
            if (f == null || !HoldingTotems.atWar(level, WarSides.resolve(state, sect, f), f)) continue;
            HoldingTotemBlockEntity totem = HoldingTotems.totemOf(level, h).orElse(null);
            if (totem == null) continue;
            BlockPos p = totem.getBlockPos();
            // Distance is measured from the block centre, so a totem at block (10, 20) counts from
            // (10.5, 20.5).
            double d = Math.hypot(p.getX() + 0.5 - at[0], p.getZ() + 0.5 - at[1]);
            // TERRITORY past the core's own radius; a garrisoned holding is not assaulted.
            if (d > totem.radius() + TERRITORY || d >= bestD || RealmGarrison.holds(server, h)) continue;
            // A core with its own defenders standing at it is not assaulted.
            if (defended(level, ledger, p, totem.radius(), f)) continue;
            // Only a strictly nearer core replaces the best one, so of two at equal distance the
            // first holding in ledger order is kept.
            best = p;
            bestD = d;
        }
        return Optional.ofNullable(best);
    }

    /**
     * Whether a fighter of {@code owner}'s sect stands within {@code radius} of the core (16 blocks
     * vertically), or, when the owner is the {@link MurimAlliance}, a fighter of a member sect.
     */
    static boolean defended(ServerLevel level, WarLedger ledger, BlockPos core, int radius, Identifier owner) {
        // The box spans radius blocks each way horizontally and 16 vertically, so a radius of 32
        // gives a box 65 blocks wide.
        AABB box = new AABB(core).inflate(radius, 16.0, radius);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, CoreAssault::fighter)) {
            Identifier s = WarCasualties.sectOf(e, level.getServer());
            // A fighter with no sect never defends anyone.
            if (s == null) continue; // sectless bystander
            if (s.equals(owner)) return true;
            if (MurimAlliance.ID.equals(owner) && MurimAlliance.member(s)) return true;
        }
        return false;
    }

    /** Can this body fight: a living war puppet always, a living villager only when a warrior. */
    private static boolean fighter(LivingEntity e) {
        if (!e.isAlive()) return false;
        if (e instanceof WarPuppet) return true;
        return e instanceof SectVillager v && v.isWarrior();
    }

    /** Where the army stands: its mass anchor if it has one, else its campaign position. */
    private static double[] place(WarLedger ledger, WarCampaign.Unit u) {
        // Only a mass has an anchor; when the mass has none yet, the campaign position is used
        // instead.
        double[] anchor = u.mass ? MassBattle.anchor(u) : null;
        if (anchor != null) return new double[] {anchor[0], anchor[1]};
        BlockPos post = WarCampaign.position(ledger, u, TERRITORY);
        // The block centre is used, matching how core distances are measured.
        return new double[] {post.getX() + 0.5, post.getZ() + 0.5};
    }

    /**
     * One wave of the assault. The nearest {@link #STRIKERS} puppets standing within {@link #REACH}
     * of the core swing at it, each blow rolled through {@link CombatDamage#blow}. With no puppet
     * there, but the mass anchored within {@link #ANCHOR_REACH}, up to {@link #STRIKERS} of its
     * troops strike as figures for {@link #FIGURE_BLOW}. The wave stops once a blow no longer damages
     * the core. Returns the number of blows dealt.
     */
    static int strike(ServerLevel level, WarLedger ledger, WarCampaign.Unit u, BlockPos core) {
        double cx = core.getX() + 0.5, cz = core.getZ() + 0.5;
        List<WarPuppet> near = new ArrayList<>();
        // Ids that no longer resolve to a living puppet are skipped, so dead or unloaded puppets
        // never strike.
        for (UUID id : u.spawned) {
            if (!(WarCampaign.resolve(ledger.campaign(), level, id) instanceof WarPuppet p)) continue;
            double dx = p.getX() - cx, dz = p.getZ() - cz;
            // Reach is compared squared to avoid a square root: 4.5 squared is 20.25 blocks
            // squared. The height gap must also be under 4 blocks.
            if (dx * dx + dz * dz <= REACH * REACH && Math.abs(p.getY() - core.getY()) < 4.0) near.add(p);
        }
        Identifier sect = Identifier.tryParse(u.sect);
        int dealt = 0;
        if (!near.isEmpty()) {
            // Puppets are ranked by horizontal distance only, since each puppet's own Y is passed
            // in.
            near.sort(Comparator.comparingDouble(p -> p.distanceToSqr(cx, p.getY(), cz)));
            for (WarPuppet p : near.subList(0, Math.min(STRIKERS, near.size()))) {
                p.swing(InteractionHand.MAIN_HAND, p.getMainHandItem().getAttackAnimation(), false); // the blow lands, reads as a blow
                // Every blow is counted, including the one that ends the wave.
                dealt++;
                // Any result other than DAMAGED ends the wave, so blows are not spent on a core
                // that no longer takes damage.
                if (HoldingTotems.hitFor(level, core, sect, CombatDamage.blow(level, p))
                        != HoldingTotems.Result.DAMAGED) break;
            }
            return dealt;
        }
        double[] anchor = MassBattle.anchor(u);
        // The check is written as not farther, so an anchor exactly 8 blocks away still strikes.
        if (anchor != null && !(Math.hypot(anchor[0] - cx, anchor[1] - cz) > ANCHOR_REACH)) {
            // Only bodiless figures strike here. A mass with 5 troops gives 5 blows, and one with
            // 30 troops is capped at 12.
            int figures = Math.min(STRIKERS, u.troops());
            for (int i = 0; i < figures; i++) {
                dealt++;
                if (HoldingTotems.hitFor(level, core, sect, FIGURE_BLOW) != HoldingTotems.Result.DAMAGED) break;
            }
            return dealt;
        }
        // A mass that is too far, or has no anchor, deals nothing this second.
        return 0;
    }

    // === Test seam =============================================================
    public static WarCampaign.Unit unitForTest(String warId, String sect, int x, int z, int pool) {
        WarCampaign.Unit u = new WarCampaign.Unit(warId, sect, false);
        // The unit is built as a non-mass unit, with its cell and target set to the same cell so
        // it starts at rest.
        u.pool = pool;
        u.cellX = u.targetX = WarSurface.cellOf(x);
        u.cellZ = u.targetZ = WarSurface.cellOf(z);
        u.present = true;
        return u;
    }

    /** One real second of the strike branch: the core the army lands on, or null. */
    public static BlockPos secondForTest(MinecraftServer server, WarCampaign.Unit u, List<WarCampaign.Unit> others) {
        WarLedger ledger = WarLedger.get(server);
        ServerLevel level = server.overworld();
        // Unlike second, this runs even if the unit is not present, and it takes the given list as
        // the whole set of units.
        u.assault = pick(level, ledger, u, others).orElse(null);
        if (u.assault != null && u.mass) strike(level, ledger, u, u.assault);
        return u.assault;
    }

    /** The unit's campaign goal. */
    public static BlockPos goalForTest(MinecraftServer server, WarCampaign.Unit u) {
        return WarCampaign.goal(WarLedger.get(server), u, TERRITORY);
    }

    public static void massForTest(WarCampaign.Unit u, List<UUID> puppets) {
        u.mass = true;
        u.spawned.clear();
        u.spawned.addAll(puppets);
        // The pool is zeroed, so the unit's troops come from its spawned puppets.
        u.pool = 0;
    }

    public static List<UUID> spawnedForTest(WarCampaign.Unit u) {
        return u.spawned;
    }
}
