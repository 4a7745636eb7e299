package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.admin.AdminFlags;
import com.syrobex.murimcraft.fx.MurimParticles;
import com.syrobex.murimcraft.net.CultivationMoment;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;
import com.syrobex.murimcraft.safety.RespawnGrace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Realm pressure: an entity whose realm is far enough below a tracked source
 *  nearby, in its line of sight, is paralysed. A paralysed entity cannot move,
 *  jump, attack, set a target, fire projectiles, use items or interact, and is
 *  held at the spot where it was caught. After a binding ends the entity stays
 *  immune for a while, so the pressure cannot re-freeze it straight away.
 *
 *  All of it is server-side: players are held by teleporting them back to
 *  their anchor, mobs by zeroed movement attributes and a stopped navigation. */
public final class Overwhelm {

    /** The smallest realm lead that crushes. */
    public static final int MIN_GAP = 3;

    /**
     * Multiplier on some cost; it is not read anywhere in this class.
     */
    public static final float COST_FACTOR = 3.0F;

    /** How far the crush reaches from a superior, by how far it towers,
     *  capped at 48 blocks. */
    public static double radius(int gap) {
        // Reach grows six blocks per realm step: a gap of 3 reaches 12 blocks, 5 reaches 24, and 9
        // or more hits the 48-block cap.
        return gap < MIN_GAP ? 0 : Math.min(48.0, 6.0 * (gap - 1));
    }

    /** Paralysis ticks for a gap: three seconds at the smallest crushing gap,
     *  two more seconds per further step, capped at {@link #MAX_TICKS}. */
    public static int duration(int gap) {
        // Gap 3 gives 60 ticks, gap 5 gives 140, and gap 11 or more hits the 400-tick cap.
        return gap < MIN_GAP ? 0 : Math.min(MAX_TICKS, 60 + 40 * (gap - MIN_GAP));
    }

    /** Ticks of immunity after a binding of this length ends. */
    public static int immunity(int duration) {
        // A full 400-tick binding leaves 300 ticks of immunity; a 60-tick one leaves 130.
        return 100 + duration / 2;
    }

    /** Whether this gap, at this range, crushes the inferior. */
    public static boolean overwhelms(int gap, double distance) {
        // The distance test is inclusive, so a target exactly at the radius is still crushed.
        return gap >= MIN_GAP && distance <= radius(gap);
    }

    /** Whether this entity is currently crushed. */
    public static boolean paralysed(LivingEntity e) {
        // Only the FROZEN map counts here; the session clock is not consulted, so a released
        // entity reads as free at once.
        return FROZEN.containsKey(e);
    }

    static Collection<LivingEntity> sources() {
        // A read-only view; sources are added only through track and dropped by the sweep or
        // reset.
        return Collections.unmodifiableSet(SOURCES);
    }

    /** Register an entity whose aura is swept for inferiors in reach. */
    static void track(LivingEntity source) {
        SOURCES.add(source);
    }

    // --- session state, cleared when the server stops ---------------------------
    private static final Identifier MODIFIER =
            Identifier.fromNamespaceAndPath("murimcraft", "paralysed");

    /** Entities whose aura is swept while their intent lasts. */
    private static final Set<LivingEntity> SOURCES = new HashSet<>();

    /** Frozen entities, and the spot they are held to. */
    private static final Map<LivingEntity, Vec3> FROZEN = new HashMap<>();

    /** How often the tracked auras are re-swept, in ticks. */
    private static final int SWEEP_EVERY = 10;

    /** The longest paralysis, in ticks. */
    private static final int MAX_TICKS = 400;

    private Overwhelm() {}

    /** Crush a target for this many ticks, from now: movement attributes drop
     *  to zero, the entity is anchored where it stands, and a player is shown
     *  a title and told through cultivation moments. Nothing happens if the
     *  target is already frozen, still immune, a spectator, in godmode or in
     *  respawn grace. Returns whether it froze. */
    public static boolean paralyse(LivingEntity e, int ticks) {
        // Already frozen entities are refused, so a second source cannot stretch or restart a
        // running binding.
        if (ticks <= 0 || !e.isAlive() || FROZEN.containsKey(e)) return false;
        long now = e.level().getGameTime();
        Session s = Session.of(e);
        // Immunity runs from the end of the binding, not its start, so it also covers a binding
        // released early.
        if (s.immuneUntil > now) return false;
        // Checked before any state or feedback is spent on the crush.
        if (e instanceof ServerPlayer p && (p.isSpectator() || AdminFlags.godmode(p))) return false;
        if (e instanceof ServerPlayer p && RespawnGrace.inGrace(p, now)) return false;
        // Both clocks are set before the entity is anchored, so the tick loop sees a consistent
        // end time.
        s.paralysedUntil = now + ticks;
        s.immuneUntil = s.paralysedUntil + immunity(ticks);
        // The anchor is the position at the moment of capture; players are pulled back to it.
        FROZEN.put(e, e.position());
        apply(e, true);
        if (e instanceof ServerPlayer p) feel(p, ticks, now);
        e.level().playSound(null, e.blockPosition(), SoundEvents.WARDEN_HEARTBEAT,
                SoundSource.HOSTILE, 2f, 0.6f);
        return true;
    }

    /** Let a binding end early. Clears the clock but keeps the post-release
     *  immunity. */
    public static void release(LivingEntity e) {
        if (FROZEN.remove(e) == null) return;
        // Zeroing the clock leaves immuneUntil untouched, which keeps the post-release immunity.
        Session.of(e).paralysedUntil = 0L;
        apply(e, false);
    }

    /** Add or remove the stillness modifiers, and stop the entity when adding. */
    private static void apply(LivingEntity e, boolean on) {
        modify(e, Attributes.MOVEMENT_SPEED, on);
        modify(e, Attributes.FLYING_SPEED, on);
        modify(e, Attributes.JUMP_STRENGTH, on);
        if (!on) return;
        e.setJumping(false);
        e.setSprinting(false);
        // Horizontal motion stops, but downward velocity is kept so a caught entity still falls
        // instead of hanging in the air.
        e.setDeltaMovement(0, Math.min(0, e.getDeltaMovement().y), 0);
        if (e instanceof Mob m) stopMob(m);
    }

    private static void modify(LivingEntity e, Holder<Attribute> attribute, boolean on) {
        AttributeInstance instance = e.getAttribute(attribute);
        if (instance == null) return;
        // Removed first so the modifier is never applied twice.
        instance.removeModifier(MODIFIER);
        // Multiplying the total by (1 - 1) makes the final value zero, whatever other modifiers
        // add.
        if (on) instance.addTransientModifier(new AttributeModifier(MODIFIER, -1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /** Drops the target, halts pathing and clears aggression, so a paralysed
     *  mob stops moving and attacking. */
    private static void stopMob(Mob m) {
        m.setTarget(null);
        m.getNavigation().stop();
        m.setAggressive(false);
    }

    /** Tells a frozen player: a title for the length of the binding, plus the
     *  heartbeat and pressure moments. */
    private static void feel(ServerPlayer p, int ticks, long now) {
        // The title stays up for the binding minus the fade times, and at least 10 ticks for short
        // bindings.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(5, Math.max(10, ticks - 15), 10));
        p.connection.send(new ClientboundSetTitleTextPacket(Component.translatable("murimcraft.intent.frozen.title")));
        p.connection.send(new ClientboundSetSubtitleTextPacket(Component.translatable("murimcraft.intent.frozen.subtitle")));
        Breakthrough.moment(p, CultivationMoment.Kind.HEARTBEAT, 0, ticks, 1.0F, now);
        Breakthrough.moment(p, CultivationMoment.Kind.PRESSURE, 0, ticks, 1.0F, p.getId());
    }

    // --- events, registered once ------------------------------------------------

    static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            long t0 = TickTimings.open();
            // Sweep timing runs on the overworld clock; each entity's own level clock decides
            // expiry.
            tick(e.getServer().overworld().getGameTime());
            TickTimings.close(Section.AURAS, t0);
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> reset());
        // Damage dealt by a paralysed attacker is cancelled, and so is any new target.
        NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent e) -> {
            Entity source = e.getSource().getEntity();
            // Only damage attributed to a living attacker is cancelled; sourceless damage passes
            // through.
            if (source instanceof LivingEntity attacker && paralysed(attacker)) e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((LivingChangeTargetEvent e) -> {
            // Clearing a target (a null new target) is still allowed, so stopMob can drop it.
            if (paralysed(e.getEntity()) && e.getNewAboutToBeSetTarget() != null) e.setCanceled(true);
        });
        // A projectile whose owner is paralysed never enters the world.
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            Entity entity = e.getEntity();
            // Cancelling the join event stops arrows and similar shots that do not go through the
            // attack event.
            if (entity instanceof Projectile p
                    && p.getOwner() instanceof LivingEntity o && paralysed(o)) e.setCanceled(true);
        });
        // A paralysed entity cannot attack, use items or interact.
        NeoForge.EVENT_BUS.addListener((AttackEntityEvent e) ->
                cancelIfFrozen(e.getEntity(), e));
        NeoForge.EVENT_BUS.addListener((LivingEntityUseItemEvent.Start e) ->
                cancelIfFrozen(e.getEntity(), e));
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickItem e) ->
                cancelIfFrozen(e.getEntity(), e));
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock e) ->
                cancelIfFrozen(e.getEntity(), e));
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.LeftClickBlock e) ->
                cancelIfFrozen(e.getEntity(), e));
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.EntityInteract e) ->
                cancelIfFrozen(e.getEntity(), e));
    }

    private static void cancelIfFrozen(LivingEntity who, net.neoforged.bus.api.ICancellableEvent event) {
        if (paralysed(who)) event.setCanceled(true);
    }

    /** Release the bound whose time is up, hold the rest, and every
     *  {@link #SWEEP_EVERY} ticks sweep each tracked source whose intent is
     *  still active, dropping sources that died, unloaded or stood down. */
    static void tick(long heartbeat) {
        if (!FROZEN.isEmpty())
            for (var entry : new java.util.ArrayList<>(FROZEN.entrySet())) {
                LivingEntity e = entry.getKey();
                // Each entity's own level time is used, so expiry follows the dimension it is in.
                long now = e.level().getGameTime();
                // Dead or removed entities are released here as well.
                if (!e.isAlive() || e.isRemoved() || Session.of(e).paralysedUntil <= now)
                    release(e);
                else hold(e, entry.getValue(), now);
            }
        // Frozen entities are held every tick; sources are swept only on every tenth tick.
        if (heartbeat % SWEEP_EVERY != 0 || SOURCES.isEmpty()) return;
        for (LivingEntity src : new java.util.ArrayList<>(SOURCES)) {
            // Sources on the client side, or in any non-server level, are dropped without a sweep.
            if (!(src.level() instanceof net.minecraft.server.level.ServerLevel level)) {
                SOURCES.remove(src);
                continue;
            }
            long now = level.getGameTime();
            if (!src.isAlive() || src.isRemoved() || Session.of(src).intentUntil <= now)
                SOURCES.remove(src); // died, unloaded, or intent ended
            else if (!paralysed(src)) sweep(level, src, now);
        }
    }

    private static void hold(LivingEntity e, Vec3 anchor, long now) {
        e.setJumping(false);
        e.setSprinting(false);
        // Stopping is repeated every tick, because the AI and the input keep setting new motion.
        e.setDeltaMovement(0, Math.min(0, e.getDeltaMovement().y), 0);
        if (e instanceof Mob m) stopMob(m);
        // Players are pulled back to the anchor; a mob moved far is re-anchored instead.
        if (e instanceof ServerPlayer p) {
            // Players snap back every fifth tick once they drift more than 0.5 blocks (0.25
            // squared).
            if (p.tickCount % 5 == 0 && p.position().distanceToSqr(anchor) > 0.25)
                p.connection.teleport(anchor.x, anchor.y, anchor.z, p.getYRot(), p.getXRot());
        } else if (e.position().distanceToSqr(anchor) > 4.0)
            FROZEN.put(e, e.position());
        // Particles every fourth tick.
        if (now % 4 == 0 && e.level() instanceof net.minecraft.server.level.ServerLevel level) {
            // Particles are spread over 40% of the width and 30% of the height, around the middle
            // of the body.
            double hw = e.getBbWidth() * 0.4;
            MurimParticles.cue(level, net.minecraft.core.particles.ParticleTypes.SOUL,
                    e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(),
                    2, hw, e.getBbHeight() * 0.3, hw, 0.01, e);
            MurimParticles.cue(level, net.minecraft.core.particles.ParticleTypes.SNOWFLAKE,
                    e.getX(), e.getY() + e.getBbHeight(), e.getZ(),
                    1, 0.2, 0.1, 0.2, 0.02, e);
        }
    }

    /** Paralyse every non-allied entity in a source's reach that its realm
     *  overwhelms, and mark the source as crushing for a second when anyone in
     *  reach is held. */
    private static void sweep(net.minecraft.server.level.ServerLevel level,
                              LivingEntity src, long now) {
        int realm = MurimAttachments.get(src).realm();
        // The source's own realm bounds the largest possible gap, so realm stands in for the gap
        // when sizing the scan.
        if (realm < MIN_GAP) return; // cannot crush anyone: no scan at all
        // The scan box uses the largest possible reach, and each target is then checked against
        // radius(gap) for its own gap.
        double reach = radius(realm);
        boolean crushing = false;
        for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class,
                src.getBoundingBox().inflate(reach))) {
            // Alliance is checked both ways, because isAlliedTo need not be symmetric.
            if (t == src || !t.isAlive() || t.isAlliedTo(src) || src.isAlliedTo(t)) continue;
            int gap = realm - MurimAttachments.get(t).realm();
            if (overwhelms(gap, src.distanceTo(t)) && t.hasLineOfSight(src)
                    // A player may only crush players it is allowed to harm.
                    && !(src instanceof ServerPlayer sp && t instanceof ServerPlayer tp
                        && !sp.canHarmPlayer(tp))
                    && (FROZEN.containsKey(t) || paralyse(t, duration(gap)))) {
                crushing = true;
            }
        }
        // Twenty ticks outlasts the ten-tick sweep interval, so the flag holds steady between
        // sweeps.
        if (crushing) Session.of(src).crushingUntil = now + 20;
    }

    /** Release everything and forget every source. */
    public static void reset() {
        // Copied first, because release removes entries from FROZEN.
        for (LivingEntity e : new ArrayList<>(FROZEN.keySet())) {
            release(e);
        }
        SOURCES.clear();
    }

}
