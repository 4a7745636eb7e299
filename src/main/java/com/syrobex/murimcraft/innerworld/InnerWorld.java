package com.syrobex.murimcraft.innerworld;

import com.syrobex.murimcraft.cultivation.CultivationEvents;
import com.syrobex.murimcraft.cultivation.CultivationLoop;
import com.syrobex.murimcraft.cultivation.DantianColour;
import com.syrobex.murimcraft.cultivation.DantianColours;
import com.syrobex.murimcraft.cultivation.HeartDemonTrial;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.Session;
import com.syrobex.murimcraft.hierarchy.Arena;
import com.syrobex.murimcraft.mixin.MannequinAccessor;
import com.syrobex.murimcraft.net.InnerWorldSky;
import com.syrobex.murimcraft.qinggong.FlightServer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jspecify.annotations.Nullable;

/**
 * The Inner World — one plot-world every cultivator shares, each standing on their own plot.
 *
 * <p>Entering leaves the cultivator's body behind as a sitting {@link Mannequin}. Harm to that body
 * sends them home, and leaving always returns them to where they sat, or to world spawn if that
 * dimension is gone.
 *
 * <p>It is bound by the {@link FlightServer qinggong ruleset}: no flight of any kind inside.
 */
public final class InnerWorld {

    public static final ResourceKey<Level> LEVEL = ResourceKey.create(
            Registries.DIMENSION, Identifier.fromNamespaceAndPath("murimcraft", "inner_world"));

    /** Tag on every body the mod seats, so it can be recognised, protected and cleared. */
    public static final String BODY_TAG = "murimcraft_inner_body";

    /** Queued returns: player → the hit that asked for it, applied at the next tick's end. */
    private static final Map<UUID, Pending> PENDING = new LinkedHashMap<>();

    private record Pending(@Nullable DamageSource source, float amount) {}

    /** Hits to land on a player once they are home; {@code until} is the game time to give up at. */
    private static final Map<UUID, Hurt> HURT = new LinkedHashMap<>();

    private record Hurt(DamageSource source, float amount, long until) {}

    /** What colour sky each player was last sent, so the packet is only resent when it changes. */
    private static final Map<UUID, Integer> SENT_SKY = new HashMap<>();

    /** Set while {@link #move} teleports, so {@link #onTravel} lets our own moves through. */
    private static boolean moving;

    /** The realm at which the Inner World opens. */
    public static final int OPEN_REALM = 8;

    private InnerWorld() {}

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar("1")
                .playToClient(InnerWorldSky.TYPE, InnerWorldSky.STREAM_CODEC));
        modBus.addListener((RegisterEvent e) -> e.register(Registries.CHUNK_GENERATOR,
                Identifier.fromNamespaceAndPath("murimcraft", "inner_world"),
                () -> InnerWorldGenerator.CODEC));
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            if (e.getEntity() instanceof ServerPlayer p
                    && p.level().dimension() == LEVEL)
                step(p);
        });
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> drain(e.getServer()));
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW,
                (PlayerEvent.PlayerLoggedInEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) login(p); });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // A leaving player does not carry a return into nothing.
            PENDING.remove(e.getEntity().getUUID());
            HURT.remove(e.getEntity().getUUID());
            // Forgetting the last sky on logout or on a dimension change makes the next check
            // resend it.
            SENT_SKY.remove(e.getEntity().getUUID());
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> SENT_SKY.remove(e.getEntity().getUUID()));

        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, InnerWorld::onJoin);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, InnerWorld::onIncoming);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, InnerWorld::onDeath);
        NeoForge.EVENT_BUS.addListener(InnerWorld::onTravel);
        // Pearls across the boundary and portals would be ways out that bypass the body.
        NeoForge.EVENT_BUS.addListener((EntityTeleportEvent.EnderPearl e) -> {
            ResourceKey<Level> to = e.getPearlEntity().level().dimension();
            ResourceKey<Level> from = e.getPlayer().level().dimension();
            // Only pearls that cross into or out of the Inner World are refused; pearls within one
            // dimension pass.
            if (to != from && (to == LEVEL || from == LEVEL)) e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((BlockEvent.PortalSpawnEvent e) -> {
            if (e.getLevel() instanceof ServerLevel l && l.dimension() == LEVEL) e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((BlockEvent.EntityPlaceEvent e) -> {
            Entity p = e.getEntity();
            // A bound cultivator only builds on the plot they stand in.
            if (p instanceof ServerPlayer sp && inside(sp) && bound(sp)
                    && !insidePlot(sp, e.getPos().getX(), e.getPos().getZ()))
                e.setCanceled(true);
        });

        // Announce the opening when a breakthrough reaches the opening realm.
        NeoForge.EVENT_BUS.addListener((CultivationEvents.BreakthroughSuccess e) -> {
            // Fires only on reaching exactly the opening realm, not on later breakthroughs.
            if (e.target == OPEN_REALM)
                e.player.sendSystemMessage(Component.translatable("murimcraft.inner_world.opened"));
        });

        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            PENDING.clear();
            HURT.clear();
            SENT_SKY.clear();
            moving = false;
        });
    }

    /** The Inner World, or {@code null} if the datapack does not provide it. */
    public static @Nullable ServerLevel level(MinecraftServer server) {
        return server.getLevel(LEVEL);
    }

    public static boolean inside(Entity e) {
        return e.level().dimension() == LEVEL;
    }

    static boolean bound(Player p) {
        return FlightServer.qinggongRules(p);
    }

    /** Whether flight is refused to {@code e}: a player bound by the qinggong rules, inside. */
    public static boolean noFlight(Entity e) {
        return e instanceof Player p && inside(e) && bound(p);
    }

    public static InnerWorlds data(MinecraftServer server) {
        return InnerWorlds.get(server);
    }

    public static InnerWorlds.@Nullable Trip trip(ServerPlayer player) {
        return data(player.level().getServer()).trip(player.getUUID());
    }

    /** The arrival point on {@code plot}: its centre block, at height 65. */
    public static Vec3 spawn(InnerWorlds.Plot plot) {
        return new Vec3(plot.centreX() + 0.5, 65, plot.centreZ() + 0.5);
    }

    /** The plot the player is standing in — their own, or their host's when visiting. */
    static InnerWorlds.Plot plotOf(ServerPlayer p) {
        InnerWorlds d = data(p.level().getServer());
        InnerWorlds.Trip t = d.trip(p.getUUID());
        return d.plot(t != null ? t.plotOwner() : p.getUUID());
    }

    static boolean insidePlot(ServerPlayer p, int x, int z) {
        InnerWorlds.Plot plot = plotOf(p);
        return Plots.inside(plot.centreX(), plot.centreZ(), x, z);
    }

    /**
     * May {@code viewer} see {@code shown}? Inside the Inner World every cultivator shares one
     * dimension, so without this a meditator could see every other meditator there. Outside it,
     * everyone is shown.
     */
    public static boolean mayShow(ServerPlayer shown, ServerPlayer viewer) {
        if (shown.level().dimension() != LEVEL) return true;
        InnerWorlds.Trip t = data(shown.level().getServer()).trip(viewer.getUUID());
        // Only a visitor sees the owner of the plot they are visiting.
        return t != null && t.visit(viewer.getUUID()) && t.plotOwner().equals(shown.getUUID());
    }

    /** May this cultivator enter at all. */
    public static boolean open(ServerPlayer p) {
        // Players outside the qinggong rules may enter at any realm.
        return !bound(p) || MurimAttachments.get(p).realm() >= OPEN_REALM;
    }

    /**
     * Shift-pressing the cultivation key leaves the Inner World from inside, or enters it while
     * meditating outside. Returns whether the press was used.
     */
    public static boolean cultivateKey(ServerPlayer p) {
        if (!p.isShiftKeyDown()) return false;
        if (inside(p)) {
            if (trip(p) == null) return false;
            // Not mid-breakthrough: an unresolved attempt keeps the cultivator here.
            Session s = Session.of(p);
            // A finished attempt still attached does not block leaving; only one unresolved does.
            if (s.attempt() != null && !s.attempt().resolved()) return false;
            leave(p);
            return true;
        }
        if (open(p) && Session.of(p).meditating()) {
            String refusal = unready(p);
            if (refusal != null) {
                p.sendSystemMessage(Component.translatable(refusal), true);
                // A refusal still counts as using the press, so the key does nothing else.
                return true;
            }
            enter(p, false);
            return true;
        }
        return false;
    }

    /**
     * Why a cultivator may not step into the Inner World right now, or {@code null} if they may.
     *
     * <p>Returns a translation <i>key</i> rather than sending from here, so callers choose how to
     * show it.
     */
    public static @Nullable String unready(ServerPlayer p) {
        Session s = Session.of(p);
        if (level(p.level().getServer()) == null) return "murimcraft.inner_world.missing";
        if (!p.isAlive() || p.isSleeping() || p.isPassenger()) return "murimcraft.inner_world.unsteady";
        if (p.level().dimension() == Arena.LEVEL || Arena.dueling(p))
            return "murimcraft.inner_world.duel";
        if (s.attempt() != null) return "murimcraft.inner_world.breakthrough";
        if (Arena.inCombat(p)) return "murimcraft.inner_world.combat";
        return null;
    }

    /**
     * Enter the Inner World, sending the cultivator to their own plot and seating their body where
     * they were.
     *
     * @param trial whether this entry is for a heart-demon trial
     */
    public static boolean enter(ServerPlayer p, boolean trial) {
        MinecraftServer server = p.level().getServer();
        ServerLevel inner = level(server);
        if (inner == null || inside(p)) return false;
        InnerWorlds d = data(server);
        InnerWorlds.Plot plot = d.plot(p.getUUID());
        d.sky(p.getUUID(), colour(p));

        ServerLevel here = p.level();
        Mannequin body = body(p, here);
        // The trip is recorded before the body is added, so onJoin finds the body's trip open and
        // lets it in.
        d.open(p.getUUID(), new InnerWorlds.Trip(p.getUUID(), here.dimension(),
                p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot(),
                Optional.ofNullable(body).map(Entity::getUUID), trial));
        // With no body the trip still opens; the cultivator can leave, but nothing left behind can
        // send them home.
        if (body != null) here.addFreshEntity(body);

        if (Session.of(p).meditating()) {
            CultivationLoop.stopMeditation(p, "murimcraft.inner_world.enter");
        } else {
            p.sendSystemMessage(Component.translatable(trial
                    ? "murimcraft.inner_world.trial" : "murimcraft.inner_world.enter"), true);
        }

        Vec3 at = spawn(plot);
        // Loaded before the move so the player does not land in an unloaded chunk.
        arrive(inner, at);
        move(p, inner, at.x, at.y, at.z, p.getYRot(), 0);
        sendSky(p, plot.sky());
        return true;
    }

    /** Load the arrival chunk before the player lands in it. */
    private static void arrive(ServerLevel inner, Vec3 at) {
        // Block coordinates shifted right by 4 give chunk coordinates: x = 37.5 floors to 37,
        // which lands in chunk 2.
        inner.getChunk(Mth.floor(at.x) >> 4, Mth.floor(at.z) >> 4);
    }

    /**
     * The body left behind: an immovable, sitting Mannequin wearing the cultivator's own name and
     * skin, or {@code null} if one could not be created.
     */
    static @Nullable Mannequin body(ServerPlayer p, ServerLevel level) {
        Mannequin body = Mannequin.create(EntityTypes.MANNEQUIN, level);
        if (body == null) return null;
        ((MannequinAccessor) body).murimcraft$setProfile(ResolvableProfile.createResolved(p.getGameProfile()));
        ((MannequinAccessor) body).murimcraft$setImmovable(true);
        ((MannequinAccessor) body).murimcraft$setDescription(
                Component.translatable("murimcraft.inner_world.body"));
        body.setCustomName(p.getName());
        body.setCustomNameVisible(true);
        body.setNoGravity(true);
        body.snapTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), 0);
        body.setYHeadRot(p.getYRot());
        body.setYBodyRot(p.getYRot());
        body.setPose(Pose.SITTING);
        body.addTag(BODY_TAG);
        return body;
    }

    /**
     * Seat a body for {@code p} at {@code at}, facing {@code yaw}, and record a trip returning there.
     */
    public static @Nullable Mannequin stageBody(ServerPlayer p, ServerLevel level, Vec3 at, float yaw) {
        Mannequin body = body(p, level);
        if (body == null) {
            return null;
        }
        body.snapTo(at.x, at.y, at.z, yaw, 0.0f);
        body.setYHeadRot(yaw);
        body.setYBodyRot(yaw);
        data(level.getServer()).open(p.getUUID(), new InnerWorlds.Trip(p.getUUID(), level.dimension(),
                at.x, at.y, at.z, yaw, 0.0f, java.util.Optional.of(body.getUUID()), false));
        level.addFreshEntity(body);
        return body;
    }

    /** An administrator's aid: visiting another cultivator's plot without meditating. */
    public static boolean visit(ServerPlayer admin, UUID owner) {
        MinecraftServer server = admin.level().getServer();
        ServerLevel inner = level(server);
        if (inner == null || inside(admin)) return false;
        // A visit leaves a trip behind like any other, so it must not overwrite an open one.
        if (data(server).trip(admin.getUUID()) != null) return false;
        InnerWorlds d = data(server);
        d.plot(owner);
        ServerPlayer host = server.getPlayerList().getPlayer(owner);
        if (host != null) d.sky(owner, colour(host));
        // The trip's first field is the plot owner, so visit records the host rather than the
        // admin; plotOf and mayShow rely on that.
        d.open(admin.getUUID(), new InnerWorlds.Trip(owner, admin.level().dimension(),
                admin.getX(), admin.getY(), admin.getZ(), admin.getYRot(), admin.getXRot(),
                Optional.empty(), false));
        Vec3 at = spawn(d.plot(owner));
        // Step beside the arrival point rather than onto it.
        arrive(inner, at);
        // One block along x and z from the arrival point, so a visitor does not arrive on top of a
        // host standing there.
        move(admin, inner, at.x + 1, at.y, at.z + 1, admin.getYRot(), 0);
        sendSky(admin, d.plot(owner).sky());
        return true;
    }

    /** Return from the Inner World to where the trip began, removing the body left there. */
    public static boolean leave(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        // Closing the trip first means a second call for the same player finds nothing and returns
        // false, so one return can never run twice.
        InnerWorlds.Trip t = data(server).close(p.getUUID());
        // Dropped even when there is no trip, so a stale queued return cannot fire later.
        PENDING.remove(p.getUUID());
        if (t == null) return false;
        ServerLevel home = server.getLevel(t.from());
        // The body is removed before the move, while the trip still names its dimension;
        // removeBody does nothing if that dimension is gone.
        removeBody(server, t);
        if (home == null) {
            // The dimension they came from is gone: send them to world spawn instead.
            home = server.overworld();
            BlockPos spawn = home.getRespawnData().pos();
            int y = home.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX(), spawn.getZ());
            move(p, home, spawn.getX() + 0.5, y, spawn.getZ() + 0.5, 0, 0);
        } else {
            move(p, home, t.x(), t.y(), t.z(), t.yaw(), t.pitch());
        }
        SENT_SKY.remove(p.getUUID());
        p.sendSystemMessage(Component.translatable("murimcraft.inner_world.leave"), true);
        HeartDemonTrial.afterReturn(p);
        return true;
    }

    private static void removeBody(MinecraftServer server, InnerWorlds.Trip t) {
        if (t.body().isEmpty()) return;
        ServerLevel home = server.getLevel(t.from());
        if (home == null) return;
        Entity body = home.getEntity(t.body().get());
        if (body != null) body.discard();
    }

    /**
     * Queue a return home, carrying the hit (if any) to land on the player once they are back.
     * Queued returns for the same player merge: the first source wins and the amounts add up.
     */
    public static void queueReturn(ServerPlayer p, @Nullable DamageSource source, float amount) {
        // Per player, the first non-null source wins and the amounts add up: 4 then 6 gives one
        // return carrying 10.
        PENDING.merge(p.getUUID(), new Pending(source, amount),
                (a, b) -> new Pending(a.source != null ? a.source : b.source, a.amount + b.amount));
    }

    /** End a heart-demon trial by queueing the cultivator's return home. */
    public static void endTrial(ServerPlayer p) {
        InnerWorlds.Trip t = trip(p);
        if (t == null || !t.trial() || !inside(p)) return;
        // Amount 0 means no deferred hit is queued; drain only schedules hits with a source and an
        // amount above zero.
        queueReturn(p, null, 0);
    }

    private static void drain(MinecraftServer server) {
        // Land deferred hits once the player has arrived home; give up after the deadline.
        if (!HURT.isEmpty()) {
            long now = server.overworld().getGameTime();
            HURT.entrySet().removeIf(entry -> {
                ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
                if (p == null || now > entry.getValue().until) return true;
                // Keep waiting while the player is still between dimensions or the client has not
                // finished loading; only the deadline removes the entry then.
                if (p.isChangingDimension() || !p.connection.hasClientLoaded()) return false;
                // Clear the cooldown so the hit is not eaten by an earlier one's immunity.
                p.damageCooldownTime = 0;
                p.hurtServer(p.level(), entry.getValue().source, entry.getValue().amount);
                return true;
            });
        }
        if (PENDING.isEmpty()) return;
        // Copy and clear before looping: leave() removes from PENDING and a return may queue
        // another, which would otherwise modify the map mid-iteration. Anything queued during this
        // loop waits for the next tick.
        Map<UUID, Pending> due = new LinkedHashMap<>(PENDING);
        PENDING.clear();
        due.forEach((id, pending) -> {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            // A player already out, offline, or whose trip is gone drops the queued hit along with
            // the return.
            if (p == null || !inside(p) || !leave(p)) return;
            // The hit that sent them home lands once they have arrived.
            if (pending.source != null && pending.amount > 0) {
                // The hit is held for 100 ticks of overworld game time, five seconds at 20 ticks a
                // second, for the arrival to finish before it is given up.
                HURT.put(id, new Hurt(pending.source, pending.amount,
                        server.overworld().getGameTime() + 100));
            }
        });
    }

    /** Teleport a player, marked as our own move so {@link #onTravel} lets it through. */
    private static void move(ServerPlayer p, ServerLevel to, double x, double y, double z, float yaw, float pitch) {
        moving = true;
        try {
            p.stopRiding();
            // The last argument asks the teleport to fire the travel event, so moving must already
            // be true here or onTravel would cancel our own cross-dimension move; the finally
            // clears it even if the teleport throws.
            p.teleportTo(to, x, y, z, java.util.Set.of(), yaw, pitch, true);
        } finally {
            moving = false;
        }
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
    }

    // ---------------------------------------------------------------------
    // Ticking and the plot bounds
    // ---------------------------------------------------------------------

    /**
     * Each tick inside: keep a bound player grounded and on their plot, and once a second keep the
     * sky up to date.
     */
    public static void step(ServerPlayer p) {
        InnerWorlds d = data(p.level().getServer());
        InnerWorlds.Trip t = d.trip(p.getUUID());
        if (t == null) {
            // Inside without a trip: send a bound player back to world spawn.
            if (bound(p) && p.tickCount % 20 == 0) strayOut(p);
            return;
        }
        InnerWorlds.Plot plot = d.plot(t.plotOwner());

        // Spectators below y 0 are left alone; everyone else under the floor counts as fallen.
        boolean fell = p.getY() < 0 && p.gameMode.getGameModeForPlayer() != GameType.SPECTATOR;
        boolean out = bound(p)
                && !Plots.inside(plot.centreX(), plot.centreZ(), p.getBlockX(), p.getBlockZ());
        if (bound(p)) {
            if (p.getAbilities().flying) {
                p.getAbilities().flying = false;
                p.onUpdateAbilities();
            }
            if (p.isFallFlying()) p.stopFallFlying();
        }
        // Not a death, and nothing is charged: falling into the void or leaving the plot just puts
        // them back at its arrival point.
        if (fell || out) {
            Vec3 at = spawn(plot);
            // Stays in the same level and skips the move flag; this teleport is not a departure.
            p.teleportTo(p.level(), at.x, at.y, at.z, java.util.Set.of(),
                    p.getYRot(), 0, false);
            p.setDeltaMovement(Vec3.ZERO);
            p.resetFallDistance();
            p.sendSystemMessage(Component.translatable(fell
                    ? "murimcraft.inner_world.void" : "murimcraft.inner_world.edge"), true);
        }

        // Once every 20 ticks, about a second, rather than every tick.
        if (p.tickCount % 20 == 0) {
            // Refresh the plot's colour from its owner while they are online; otherwise keep the
            // stored one.
            ServerPlayer host = p.level().getServer().getPlayerList().getPlayer(t.plotOwner());
            if (host != null) d.sky(t.plotOwner(), colour(host));
            InnerWorlds.Plot shown = d.existingPlot(t.plotOwner());
            if (shown != null
                    && SENT_SKY.getOrDefault(p.getUUID(), Integer.valueOf(-2)) != shown.sky())
                sendSky(p, shown.sky());
        }
    }

    /** Send a player to the overworld's spawn, on top of the ground there. */
    private static void strayOut(ServerPlayer p) {
        ServerLevel home = p.level().getServer().overworld();
        BlockPos spawn = home.getRespawnData().pos();
        int y = home.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX(), spawn.getZ());
        move(p, home, spawn.getX() + 0.5, y, spawn.getZ() + 0.5, 0, 0);
    }

    /** A player logging in inside the Inner World is sent home rather than left there. */
    private static void login(ServerPlayer p) {
        InnerWorlds.Trip t = trip(p);
        if (t != null) {
            // A player with a trip who is somehow outside keeps the trip untouched.
            if (inside(p)) leave(p);
            return;
        }
        if (inside(p) && bound(p)) strayOut(p);
    }

    // ---------------------------------------------------------------------
    // Sky and body
    // ---------------------------------------------------------------------

    /** The sky tint for a cultivator: their dantian's primary colour, or a pale blue by default. */
    static int colour(ServerPlayer p) {
        // Masked to 24 bits so any alpha in the primary colour is dropped and the value compares
        // equal to what is stored.
        return DantianColours.of(p).map(DantianColour::primary).orElse(0xBFD8FF) & 0xFFFFFF;
    }

    /** Tell the client what colour the sky wears, and remember that it was told. */
    static void sendSky(ServerPlayer p, int rgb) {
        // Recorded even when the packet cannot be sent, so an unsupported client is not retried
        // every second.
        SENT_SKY.put(p.getUUID(), rgb);
        if (p.connection == null || !p.connection.hasChannel(InnerWorldSky.TYPE)) return;
        PacketDistributor.sendToPlayer(p, new InnerWorldSky(rgb));
    }

    private static void onJoin(EntityJoinLevelEvent e) {
        if (!(e.getEntity() instanceof Mannequin m) || !m.entityTags().contains(BODY_TAG)) return;
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        // A body whose trip is no longer open is not let back in.
        if (!data(level.getServer()).bodyOpen(m.getUUID())) e.setCanceled(true);
        else m.setPose(Pose.SITTING);
    }

    /** The cultivator whose body this is, or {@code null} if no open trip holds it. */
    private static @Nullable UUID ownerOf(MinecraftServer server, Entity body) {
        // Linear search over all open trips; null means the body belongs to no open trip.
        for (Map.Entry<UUID, InnerWorlds.Trip> e : data(server).trips().entrySet())
            if (e.getValue().body().isPresent() && e.getValue().body().get().equals(body.getUUID()))
                return e.getKey();
        return null;
    }

    /**
     * Damage to a body is cancelled; instead, if its owner is inside, they are told and sent home
     * with the hit queued to land on them there.
     */
    private static void onIncoming(LivingIncomingDamageEvent e) {
        if (!(e.getEntity() instanceof Mannequin m) || !m.entityTags().contains(BODY_TAG)) return;
        if (!(m.level() instanceof ServerLevel level)) return;
        // A kill command still removes the body.
        if (e.getSource().is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL)) return;
        e.setCanceled(true);
        UUID id = ownerOf(level.getServer(), m);
        ServerPlayer p = id == null ? null : level.getServer().getPlayerList().getPlayer(id);
        if (p == null || !inside(p)) return;
        p.sendSystemMessage(Component.translatable("murimcraft.inner_world.body_hurt"));
        queueReturn(p, e.getSource(), e.getAmount());
    }

    private static void onDeath(LivingDeathEvent e) {
        if (!(e.getEntity().level() instanceof ServerLevel level)) return;
        MinecraftServer server = level.getServer();

        // A dying body sends its owner home.
        if (e.getEntity() instanceof Mannequin m && m.entityTags().contains(BODY_TAG)) {
            UUID id = ownerOf(server, m);
            if (id == null) return;
            // Unlink the body from the trip first, so the return does not try to remove it again.
            InnerWorlds.Trip tt = data(server).trip(id);
            // Reopened with no body so the later leave() does not look up a body already dying.
            data(server).open(id, new InnerWorlds.Trip(tt.plotOwner(), tt.from(), tt.x(), tt.y(), tt.z(),
                    tt.yaw(), tt.pitch(), java.util.Optional.empty(), tt.trial()));
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null && inside(p)) queueReturn(p, null, 0);
            return;
        }

        if (!(e.getEntity() instanceof ServerPlayer p) || level.dimension() != LEVEL) return;
        // A kill command goes through: the trip closes without a return and the body is removed.
        if (e.getSource().is(DamageTypes.GENERIC_KILL)) {
            // A kill command is a real death: close the trip and remove the body left behind.
            InnerWorlds.Trip t = data(server).close(p.getUUID());
            if (t != null) removeBody(server, t);
            return;
        }
        // Any other death in here is refused and sends them home instead.
        e.setCanceled(true);
        // Death is cancelled and health set to 2 so the player survives to be sent home.
        p.setHealth(2);
        if (trip(p) != null) {
            p.sendSystemMessage(Component.translatable("murimcraft.inner_world.death"));
            queueReturn(p, null, 0);
        }
    }

    /**
     * Nobody leaves the Inner World by travelling except to the arena; the way home is
     * {@link #leave}.
     */
    private static void onTravel(EntityTravelToDimensionEvent e) {
        // Our own moves are not departures.
        if (moving || !(e.getEntity() instanceof ServerPlayer p) || p.level().dimension() != LEVEL) return;
        // Travel into the Inner World itself or into the arena is not stopped.
        if (e.getDimension() == LEVEL || e.getDimension() == Arena.LEVEL) return;
        e.setCanceled(true);
        p.sendSystemMessage(Component.translatable("murimcraft.inner_world.no_exit"), true);
    }
}
