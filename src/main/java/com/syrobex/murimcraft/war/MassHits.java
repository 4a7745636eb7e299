package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.combat.DamagePipeline;
import com.syrobex.murimcraft.combat.HitShape;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.war.mass.FigureLayout;
import com.syrobex.murimcraft.war.mass.SquadLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.ToDoubleFunction;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jspecify.annotations.Nullable;

/**
 * Hits on the figures of a mass battle: the soldiers a mass unit shows without a body. A
 * technique, a hero's swing, a blast or a burning block strikes the figures inside its shape;
 * each figure keeps the damage it took, and one that has taken a soldier's health falls, taking
 * a man from its unit's headcount.
 */
public final class MassHits {

    private MassHits() {}

    /** Health of one figure; elites stand twice as much. */
    static final float FIGURE_HP = 20f;
    /** Half the width and the height of a figure's box. */
    static final double HALF = 0.3, TALL = 1.8;
    /** Knockback displacement kept per tick. */
    static final double DRAG = 0.8;

    /** The figures of the current tick, listed once per tick. */
    private static long listedAt = Long.MIN_VALUE;
    private static List<Fig> listed = List.of();

    /** One figure: a soldier without a body, at its slot on the ground. */
    public static final class Fig {
        public final WarCampaign.Unit unit;
        public final MassBattle.MUnit mu;
        public final int key;
        public final int k;
        public final double x;
        public final double y;
        public final double z;

        Fig(WarCampaign.Unit unit, MassBattle.MUnit mu, int key, int k, double x, double y, double z) {
            this.unit = unit;
            this.mu = mu;
            this.key = key;
            this.k = k;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public WarCampaign.Unit unit() {
            return unit;
        }

        public String sect() {
            return unit.sect;
        }

        /** The squad key, {@link FigureLayout#key}. */
        public int key() {
            return key;
        }

        /** The figure's id within its unit, {@link #fig}. */
        public int id() {
            return fig(key, k);
        }

        public Vec3 feet() {
            return new Vec3(x, y, z);
        }

        public AABB box() {
            return new AABB(x - HALF, y, z - HALF, x + HALF, y + TALL, z + HALF);
        }

        int type() {
            return FigureLayout.keyType(key);
        }
    }

    /**
     * What strikes: who (or nothing), from where, for how much, and how the figure's
     * defences answer it.
     */
    public static final class Blow {
        final @Nullable LivingEntity owner;
        final Vec3 from;
        final float amount;
        final Optional<ElementTable.Element> element;
        final boolean nonlethal;
        final float demonic;
        /** Share of the figure's armour the blow passes; 1 for blows armour does not stop. */
        final float pierce;
        final boolean technique;

        private Blow(@Nullable LivingEntity owner, Vec3 from, float amount, Optional<ElementTable.Element> element,
                     boolean nonlethal, float demonic, float pierce, boolean technique) {
            this.owner = owner;
            this.from = from;
            this.amount = amount;
            this.element = element;
            this.nonlethal = nonlethal;
            this.demonic = demonic;
            this.pierce = pierce;
            this.technique = technique;
        }

        /** Plain damage that no armour stops: fire, hazards, standing zones. */
        public static Blow flat(@Nullable LivingEntity owner, Vec3 from, float amount) {
            return new Blow(owner, from, amount, Optional.empty(), false, 1f, 1f, false);
        }

        /** A technique: elements and realms answer it as they answer any technique. */
        public static Blow technique(LivingEntity caster, Vec3 from, float amount, Optional<ElementTable.Element> element,
                                     boolean nonlethal, float demonicMult) {
            return new Blow(caster, from, amount, element, nonlethal, demonicMult, 1f, true);
        }

        /** A weapon's blow, which the figure's armour turns but for {@code pierce}. */
        public static Blow armored(LivingEntity attacker, Vec3 from, float amount, float pierce) {
            return new Blow(attacker, from, amount, Optional.empty(), false, 1f, pierce, false);
        }
    }

    /** What an apply did: figures struck for the first time, blows landed, figures felled, damage, first hit. */
    public record Result(int fresh, int landed, int killed, float amount, @Nullable Vec3 first) {
        static final Result NONE = new Result(0, 0, 0, 0f, null);
    }

    public static void register() {
        // The static list would otherwise survive into the next server started in the same
        // process.
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, e -> idle());
    }

    /** Whether a mass battle is fought in this level. */
    public static boolean active(ServerLevel level) {
        // Mass battles are fought only in the overworld.
        if (level.dimension() != Level.OVERWORLD) return false;
        for (WarCampaign.Unit u : WarLedger.get(level.getServer()).campaign().units()) {
            if (u.massUnit instanceof MassBattle.MUnit) return true;
        }
        return false;
    }

    /** Nothing is fought: forget the listed figures. */
    public static void idle() {
        listed = List.of();
        listedAt = Long.MIN_VALUE;
    }

    /** A figure's id within its unit: the squad key and the index in the squad. */
    public static int fig(int key, int k) {
        // Packs the squad key above six bits of index: key 5, index 3 gives 5 << 6 | 3 = 323. An
        // index of 64 or more keeps only its low six bits and would share an id with a lower
        // index.
        return (key << 6) | (k & 63);
    }

    /** The ground under a point, or NaN where the chunk is not loaded. */
    public static double ground(ServerLevel level, double x, double z) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // getChunkNow only looks at loaded chunks, so listing never loads one. Math.floor keeps
        // negative coordinates in the right block.
        if (level.getChunkSource().getChunkNow(bx >> 4, bz >> 4) == null) return Double.NaN;
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
    }

    /** The figures of every mass unit, inside {@code box} when one is given. */
    public static List<Fig> figures(ServerLevel level, @Nullable AABB box) {
        long now = level.getGameTime();
        // The list is built at most once per game tick and shared by every call in that tick. It
        // is an unmodifiable copy, so callers cannot change it.
        if (listedAt != now) {
            listed = list(level);
            listedAt = now;
        }
        if (box == null) return listed;
        List<Fig> out = new ArrayList<>();
        for (Fig f : listed) {
            // A figure counts when the point half a block above its feet is inside the box, or
            // when its own box touches it.
            if (box.contains(f.x, f.y + 0.5, f.z) || box.intersects(f.box())) out.add(f);
        }
        return out;
    }

    private static List<Fig> list(ServerLevel level) {
        List<Fig> out = new ArrayList<>();
        for (WarCampaign.Unit u : WarLedger.get(level.getServer()).campaign().units()) {
            // Units whose mass state is not yet set up show no figures.
            if (!(u.massUnit instanceof MassBattle.MUnit mu) || !mu.init) continue;
            for (int t = 0; t < UnitType.COUNT; t++) {
                for (int j = 0, n = FigureLayout.squads(mu.count[t]); j < n; j++) {
                    int key = FigureLayout.key(t, j);
                    MassBattle.Squad sq = mu.squads.get(key);
                    // Live puppets stand in the first places; the rest are figures.
                    int from = sq == null ? 0 : sq.bodies.size();
                    int size = FigureLayout.size(mu.count[t], j);
                    for (int k = from; k < size; k++) {
                        double[] at = MassBattle.slot(u, mu, t, j, k);
                        double[] moved = mu.displace.get(fig(key, k));
                        double x = at[0] + (moved == null ? 0 : moved[0]);
                        double z = at[1] + (moved == null ? 0 : moved[1]);
                        double y = ground(level, x, z);
                        // Figures standing over unloaded chunks are left out of the list.
                        if (Double.isNaN(y)) continue;
                        out.add(new Fig(u, mu, key, k, x, y, z));
                    }
                }
            }
        }
        return List.copyOf(out);
    }

    /** The side a blow's owner fights for, whose figures it spares; empty for none. */
    private static String sideOf(@Nullable LivingEntity owner) {
        if (owner == null) return "";
        // The war tag on the entity takes precedence over a player's own sect.
        String war = owner.getPersistentData().getStringOr("MurimWarSect", "");
        if (!war.isEmpty()) return war;
        if (owner instanceof Player p) return MurimAttachments.get(p).sect().map(Object::toString).orElse("");
        return "";
    }

    /**
     * Strikes the figures inside {@code shape}: each at most {@code perFigure} times (counted in
     * {@code hits} across calls), at most {@code capacity} fresh figures (0 for no cap), with the
     * blow scaled per figure box by {@code fraction}.
     */
    public static Result apply(ServerLevel level, HitShape shape, Blow blow, Map<Long, Integer> hits,
                               int perFigure, int capacity, ToDoubleFunction<AABB> fraction) {
        if (!active(level)) return Result.NONE;
        String spare = sideOf(blow.owner);
        int fresh = 0, landed = 0, killed = 0;
        float total = 0f;
        Vec3 first = null;
        for (Fig f : figures(level, shape.bounds())) {
            // An empty side spares nobody. Otherwise, figures of the owner's own sect are passed
            // over.
            if (!spare.isEmpty() && spare.equals(f.sect())) continue;
            AABB box = f.box();
            if (!shape.hits(box)) continue;
            // The hits map may span several units, so the unit's net goes in the high half. The
            // mask keeps a negative figure id from sign-extending over it.
            long id = ((long) f.mu.net << 32) | (f.id() & 0xffffffffL);
            int count = hits.getOrDefault(id, 0);
            if (count >= perFigure) continue;
            // The capacity limits only figures struck for the first time. A figure already in hits
            // may be struck again after the cap is reached.
            if (count == 0 && capacity > 0 && fresh >= capacity) continue;
            double share = fraction.applyAsDouble(box);
            if (share <= 0) continue;
            // A figure is counted in hits before it is struck, even when its defences take all the
            // damage. A share of zero or less is neither counted nor struck.
            hits.put(id, count + 1);
            if (count == 0) fresh++;
            float amount = (float) (blow.amount * share);
            float before = f.mu.hurt.getOrDefault(f.id(), 0f);
            boolean fell = strike(level, f, amount, blow, 0.4f);
            if (fell) killed++;
            // A felled figure has its damage removed, so it counts as reaching full health. With
            // 15 of 20 taken before, the total grows by 5. A blow that dealt nothing adds 0 but
            // still counts as landed.
            float after = fell ? figureHp(f.type()) : f.mu.hurt.getOrDefault(f.id(), 0f);
            total += Math.max(0f, after - before);
            landed++;
            if (first == null) first = f.feet();
        }
        return new Result(fresh, landed, killed, total, first);
    }

    /** The damage a blow deals to a figure after its defences. */
    private static float resolve(ServerLevel level, Fig f, float amount, Blow blow) {
        if (blow.technique) {
            ElementTable table = CombatDamage.elements(level);
            int type = f.type();
            DamagePipeline.Hit hit = DamagePipeline.Hit.plain(amount * blow.demonic)
                    .withElements(blow.element, element(table, f.mu, f.unit))
                    .withRealms(blow.owner == null ? 0 : CombatDamage.realm(blow.owner),
                            realm(level.getServer(), f.mu, f.unit, type));
            return DamagePipeline.apply(table, hit).amount();
        }
        // Elites 0.4, cavalry 0.3, every other kind 0.2.
        float armour = f.type() == UnitType.ELITES.ordinal() ? 0.4f
                : f.type() == UnitType.CAVALRY.ordinal() ? 0.3f : 0.2f;
        // Armour turns only the part the blow does not pierce. An elite (0.4) hit for 10 with
        // pierce 0.25 takes 10 × (1 − 0.4 × 0.75) = 7. With pierce 1 it takes the full amount.
        return amount * (1f - armour * (1f - blow.pierce));
    }

    /** A soldier's health for a figure of the unit type: elites have twice a soldier's. */
    static float figureHp(int type) {
        return type == UnitType.ELITES.ordinal() ? FIGURE_HP * 2 : FIGURE_HP;
    }

    /**
     * One blow on one figure: its damage is kept on the figure, which is pushed away from the
     * blow by {@code knock}; a figure whose damage reaches a soldier's health falls, unless the
     * blow is nonlethal. Answers whether it fell.
     */
    public static boolean strike(ServerLevel level, Fig f, float amount, Blow blow, float knock) {
        float dealt = resolve(level, f, amount, blow);
        if (dealt <= 0f) return false;
        float hp = figureHp(f.type());
        float hurt = f.mu.hurt.getOrDefault(f.id(), 0f) + dealt;
        // Keeping damage one below a soldier's health means a nonlethal blow never fells.
        if (blow.nonlethal) hurt = Math.min(hurt, hp - 1f);
        if (knock > 0f) {
            double dx = f.x - blow.from.x, dz = f.z - blow.from.z;
            double d = Math.hypot(dx, dz);
            // A blow from the figure's own spot has no direction, which would divide by zero, so
            // the figure is not pushed.
            if (d > 1e-6) {
                double[] moved = f.mu.displace.computeIfAbsent(f.id(), k -> new double[2]);
                moved[0] += dx / d * knock;
                moved[1] += dz / d * knock;
            }
        }
        if (hurt < hp) {
            f.mu.hurt.put(f.id(), hurt);
            return false;
        }
        f.mu.hurt.remove(f.id());
        MassBattle.roadLoss(level.getServer(), f.unit, 1);
        // The headcount changed, so the next figures() call must list again rather than reuse this
        // tick's list.
        listedAt = Long.MIN_VALUE;
        return true;
    }

    /** A blast: every figure within {@code radius} of the centre, falling off linearly. */
    public static void blast(ServerLevel level, Vec3 centre, double radius, float maxDamage) {
        if (!active(level) || radius <= 0) return;
        for (Fig f : figures(level, new AABB(centre, centre).inflate(radius))) {
            double d = f.feet().distanceTo(centre);
            // Damage falls off from the feet. With radius 4, distance 1 and 10 at most, the figure
            // takes 7.5; at the radius it takes nothing.
            if (d >= radius) continue;
            float dmg = (float) (maxDamage * (1 - d / radius));
            // The owner is null, so a blast spares no side.
            if (dmg > 0.01f) strike(level, f, dmg, Blow.flat(null, centre, dmg), 0.8f);
        }
    }

    /** A domain technique: every figure within {@code reach} of the centre takes the blow. */
    public static Result domain(ServerLevel level, LivingEntity caster, Optional<ElementTable.Element> element,
                                Vec3 centre, double reach, float scale, boolean nonlethal) {
        // A full 360° arc reaches every direction. The fresh map with a limit of 1 and no cap
        // strikes each figure once at full share.
        HitShape shape = new HitShape.Arc(centre, caster.getEyeHeight(), new Vec3(1, 0, 0), reach, 360.0);
        return apply(level, shape, Blow.technique(caster, centre, scale, element, nonlethal, 1f),
                new HashMap<>(), 1, 0, box -> 1.0);
    }

    /** Per tick: knocked figures settle back into their slots. */
    public static void tick(MinecraftServer server, ServerLevel level, List<WarCampaign.Unit> mass, long now) {
        for (WarCampaign.Unit u : mass) {
            if (!(u.massUnit instanceof MassBattle.MUnit mu) || mu.displace.isEmpty()) continue;
            Iterator<Map.Entry<Integer, double[]>> it = mu.displace.entrySet().iterator();
            while (it.hasNext()) {
                double[] d = it.next().getValue();
                d[0] *= DRAG;
                d[1] *= DRAG;
                // A push shrinks by 0.8 each tick. A 0.4 push falls under 0.02 on the 14th tick
                // and its entry is removed.
                if (Math.abs(d[0]) + Math.abs(d[1]) < 0.02) it.remove();
            }
        }
    }

    /** When a unit leaves the mass battle, the damage its figures carry becomes wounds. */
    public static void bookWounds(WarCampaign.Unit u, MassBattle.MUnit mu) {
        for (Map.Entry<Integer, Float> e : mu.hurt.entrySet()) {
            // Shifting the figure id right by six undoes fig() and gives back the squad key.
            int type = FigureLayout.keyType(e.getKey() >> 6);
            // Ids whose key does not decode to a known kind are dropped. They are still cleared
            // below.
            if (type < 0 || type >= UnitType.COUNT) continue;
            float hp = figureHp(type);
            // Wounds are kept in hundredths of a soldier's health.
            u.wounds[type] += Math.round(e.getValue() / hp * 100f);
        }
        mu.hurt.clear();
    }

    /**
     * A figure fell at {@code (t, j, k)} of a squad of {@code n}: the figures behind it close up
     * in the map, and the kind's last figure, at {@code (lastJ, lastK)}, steps into the gap at
     * the squad's end when it stood in a later squad.
     */
    public static <V> void closeUp(Map<Integer, V> map, int t, int j, int k, int n, int lastJ, int lastK) {
        if (map.isEmpty() || n <= 0) return;
        int key = FigureLayout.key(t, j);
        List<V> old = new ArrayList<>(n);
        // All n places are taken out first. Only values that closeRanks maps to a new slot are put
        // back, so any unmapped value is dropped.
        for (int i = 0; i < n; i++) old.add(map.remove(fig(key, i)));
        int[] from = SquadLayout.closeRanks(n, k);
        for (int i = 0; i < from.length; i++) {
            V v = old.get(from[i]);
            if (v != null) map.put(fig(key, i), v);
        }
        // The kind's last figure moves only when it stood in a later squad. It takes the first
        // slot past the closed-up ones.
        if (lastJ > j) {
            V v = map.remove(fig(FigureLayout.key(t, lastJ), lastK));
            if (v != null) map.put(fig(key, from.length), v);
        }
    }

    /** The element a unit's figures fight with: none, they are plain soldiers. */
    public static Optional<ElementTable.Element> element(ElementTable table, MassBattle.MUnit mu, WarCampaign.Unit u) {
        return Optional.empty();
    }

    /** The realm a unit's figures of a kind fight at: the kind's, raised by the doctrine. */
    public static int realm(MinecraftServer server, MassBattle.MUnit mu, WarCampaign.Unit u, int type) {
        // A kind outside the known types fights at realm 0.
        if (type < 0 || type >= UnitType.COUNT) return 0;
        return WarCampaign.doctrine(server, u.sect).realm(UnitType.values()[type]);
    }
}
