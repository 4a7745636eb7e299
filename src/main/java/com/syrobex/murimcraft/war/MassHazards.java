package com.syrobex.murimcraft.war;

import com.syrobex.murimcraft.combat.HitShape;
import com.syrobex.murimcraft.war.mass.MassHazard;

import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/**
 * Environmental hazards for mass-battle figures.
 *
 * <ul>
 *   <li><b>Contact</b> — every ten ticks half of the figures check the blocks under, at and above
 *       their feet; hazard blocks deal damage and may set the figure alight.</li>
 *   <li><b>Burning</b> — a burning figure keeps an expiry stamp in its unit's side map; it takes a
 *       flame hit every second until the stamp runs out or it stands in water.</li>
 *   <li><b>Zones</b> — tagged shapes that deal damage every second until they expire, to mass
 *       figures and to living puppets inside them.</li>
 * </ul>
 */
public final class MassHazards {

    /** A standing zone: its shape, damage per pulse, tag, optional owner and expiry game time. */
    public record Zone(HitShape shape, float dps, Identifier tag, @Nullable UUID owner, long until) {
    }

    private static final java.util.List<Zone> ZONES = new java.util.ArrayList<>();

    private MassHazards() {
    }

    /** Per-tick entry point: contact hazards, burns and zones. */
    static void tick(ServerLevel level, java.util.List<WarCampaign.Unit> mass, long now) {
        // While mass hits are inactive, only expired zones are pruned.
        if (!MassHits.active(level)) {
            // Zones keep their expiry in game time, so they age while mass hits are inactive and
            // are pruned here even though they deal no damage.
            ZONES.removeIf(z -> z.until < now);
            return;
        }
        // The three phases 7, 13 and 11 keep sampling, burning and zone damage off the same tick
        // within each second.
        if (now % 10L == 7L) {
            sample(level, now);  // half of the figures every ten ticks
        }
        if (now % 20L == 13L) {
            burn(level, now);    // a flame hit per second
        }
        if (now % 20L == 11L) {
            zones(level, now);   // standing zones deal their damage
        }
    }

    /**
     * Contact with hazard blocks under, at and above a figure's feet.
     */
    private static void sample(ServerLevel level, long now) {
        // Bit 0 of now / 10 flips every ten ticks, so figures with even k are checked on one
        // sample and odd k on the next; each figure is checked every twenty ticks.
        int half = (int) ((now / 10L) & 1L);                       // alternate halves by index parity
        for (MassHits.Fig f : MassHits.figures(level, null)) {
            if ((f.k & 1) != half) continue;
            net.minecraft.core.BlockPos feet =
                    net.minecraft.core.BlockPos.containing(f.x, f.y + 0.01, f.z);
            net.minecraft.world.level.block.state.BlockState under = level.getBlockState(feet.below());
            net.minecraft.world.level.block.state.BlockState in = level.getBlockState(feet);
            net.minecraft.world.level.block.state.BlockState body = level.getBlockState(feet.above());
            // Standing in water puts the fire out and spares the figure from hazards this pass.
            if ((!in.getFluidState().isEmpty() && in.getFluidState().is(net.minecraft.tags.FluidTags
                    .WATER)) || body.getFluidState().is(net.minecraft.tags.FluidTags.WATER)) {
                f.mu.burning.remove(f.id());
                continue;
            }
            MassHazard u = MassHazard.of(under);
            MassHazard i = MassHazard.of(in);
            MassHazard b = MassHazard.of(body);
            // Only the strongest of the three blocks counts, so standing on one hazard under
            // another does not stack damage.
            float dps = Math.max(u.dps(), Math.max(i.dps(), b.dps()));
            int burn = Math.max(u.burn(), Math.max(i.burn(), b.burn()));
            if (dps <= 0f && burn <= 0) continue;                // harmless ground
            // Burn from the block is in seconds; at 20 ticks each, a burn of 3 sets the stamp to
            // now + 60.
            if (burn > 0) ignite(f, now + burn * 20L, now);
            if (dps > 0f) MassHits.strike(level, f, dps,
                        MassHits.Blow.flat(null, f.feet(), dps), 0f);
        }
    }

    /** Sets a figure burning until {@code until}; never shortens an existing burn. */
    static void ignite(MassHits.Fig f, long until, long now) {
        Long was = f.mu.burning.get(f.id());
        // Equal or later expiry wins, which keeps repeated contact with a weaker block from
        // cutting a longer burn short.
        if (was != null && was >= until) return;                  // already burning at least as long
        f.mu.burning.put(f.id(), until);
        // Notify viewers only for a new flame or one that was close to running out.
        if (was == null || was - now < 60L)
            MassSync.event(f.mu, f.key(), f.k, 2, 0, (int) Math.min(255L, until - now));
    }

    /** Burn damage once a second; expired burns are dropped. */
    private static void burn(ServerLevel level, long now) {
        for (MassHits.Fig f : MassHits.figures(level, null)) {
            Long until = f.mu.burning.get(f.id());
            if (until == null) continue;
            if (until < now) {
                f.mu.burning.remove(f.id());
                continue;
            }
            MassHits.strike(level, f, 1f, MassHits.Blow.flat(null, f.feet(), 1f), 0f);
        }
        // Drop expired stamps left behind by figures that are no longer listed.
        for (WarCampaign.Unit u : WarLedger.get(level.getServer()).campaign().units()) {
            if (u.massUnit instanceof MassBattle.MUnit mu && !mu.burning.isEmpty())
                mu.burning.values().removeIf(t -> t < now);
        }
    }

    /** Whether a figure is burning at this instant. */
    public static boolean burning(MassHits.Fig f, long now) {
        Long until = f.mu.burning.get(f.id());
        // The expiry tick itself still counts as burning, matching burn(), which drops a stamp
        // only once until < now.
        return until != null && until >= now;
    }

    /** Plant a zone lasting at least one tick. Puppets allied with {@code owner} are spared. */
    public static Zone zone(ServerLevel level, HitShape shape, float dps, Identifier tag,
                            int ttl, @Nullable LivingEntity owner) {
        Zone z = new Zone(shape, dps, tag, owner == null ? null : owner.getUUID(),
                level.getGameTime() + Math.max(1, ttl));
        ZONES.add(z);
        return z;
    }

    /** Clear every zone carrying this tag; returns how many were removed. */
    public static int clear(Identifier tag) {
        int before = ZONES.size();
        ZONES.removeIf(z -> z.tag.equals(tag));
        // The difference in size is the number removed, including 0 when no zone has this tag.
        return before - ZONES.size();
    }

    /** Copy of every standing zone. */
    public static java.util.List<Zone> zones() {
        // Callers get a copy that does not change as zones are added or removed.
        return java.util.List.copyOf(ZONES);
    }

    private static void zones(ServerLevel level, long now) {
        java.util.Iterator<Zone> it = ZONES.iterator();
        while (it.hasNext()) {
            Zone z = it.next();
            // A zone is removed only once now has passed until, so a zone planted with ttl 1 at
            // tick 100 still pulses at tick 101.
            if (z.until < now) {
                it.remove();
                continue;
            }
            // The owner is resolved anew each pulse; if it is gone or not living, the zone keeps
            // working with no owner, so nobody is spared and plain magic damage is used.
            net.minecraft.world.entity.LivingEntity owner = z.owner == null ? null
                    : level.getEntity(z.owner) instanceof net.minecraft.world.entity.LivingEntity l ? l : null;
            // Puppets are first gathered by the shape's bounding box and then tested against the
            // exact shape.
            net.minecraft.world.phys.AABB b = z.shape.bounds();
            net.minecraft.world.phys.Vec3 c = b.getCenter();
            // Damage the mass figures inside the zone.
            MassHits.apply(level, z.shape, MassHits.Blow.flat(owner, c, z.dps),
                    new java.util.HashMap<>(), 1, 0, box -> 1.0);
            // Then living puppets inside the shape, sparing the owner's allies.
            for (com.syrobex.murimcraft.war.mass.WarPuppet puppet : level.getEntitiesOfClass(
                    com.syrobex.murimcraft.war.mass.WarPuppet.class, b,
                    p -> p.isAlive() && z.shape.hits(p.getBoundingBox()))) {
                // Allies are skipped only when the owner could be resolved; an ownerless zone hits
                // every puppet inside it.
                if (owner != null && (puppet.isAlliedTo(owner) || sameSide(level, owner, puppet)))
                    continue;
                puppet.hurtServer(level, owner == null ? level.damageSources().magic()
                        : level.damageSources().indirectMagic(owner, owner), z.dps);
            }
        }
    }

    /** Whether the puppet belongs to the owner's sect. */
    private static boolean sameSide(ServerLevel level, net.minecraft.world.entity.LivingEntity owner,
            net.minecraft.world.entity.Entity puppet) {
        Identifier sect = WarCasualties.sectOf(owner, level.getServer());
        return sect != null && puppet instanceof com.syrobex.murimcraft.war.mass.WarPuppet wp
                && sect.equals(wp.sect());
    }

    /** Wipe every standing zone. */
    public static void reset() {
        ZONES.clear();
    }

    /** How many figures of this unit are burning right now. */
    public static int burningCount(WarCampaign.Unit u, long now) {
        if (!(u.massUnit instanceof MassBattle.MUnit mu)) return 0;
        int n = 0;
        for (long t : mu.burning.values()) if (t >= now) n++;
        return n;
    }

    /** Which figures of this unit are burning right now. Each entry is {key type, key index,
     *  low six bits of the figure id}. */
    public static java.util.List<int[]> burningFigures(WarCampaign.Unit u, long now) {
        java.util.List<int[]> out = new java.util.ArrayList<>();
        if (!(u.massUnit instanceof MassBattle.MUnit mu)) return out;
        for (java.util.Map.Entry<Integer, Long> e : mu.burning.entrySet())
            if (e.getValue() >= now) out.add(new int[] {
                    com.syrobex.murimcraft.war.mass.FigureLayout.keyType(e.getKey() >> 6),
                    com.syrobex.murimcraft.war.mass.FigureLayout.keyIndex(e.getKey() >> 6),
                    e.getKey() & 63 });
        return out;
    }
}
