package com.syrobex.murimcraft.offscreen;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Shared helpers for systems that keep actors either as real entities or as plain data.
 *
 * <p>Two radii:
 * <ul>
 *   <li><b>{@link #R_IN} — embody</b>: inside this, real entities exist.</li>
 *   <li><b>{@link #out(int) exit radius}</b> — fold: wider than embody by {@link #HYSTERESIS},
 *       so a player moving around the edge does not flip an actor between modes.</li>
 * </ul>
 */
public final class Offscreen {
    private Offscreen() {}

    private static final java.util.List<OffscreenSystem> SYSTEMS = new java.util.ArrayList<>();
    private static boolean installed;

    /**
     * Track a system; a second system with the same id is ignored. The first call installs the
     * shared listeners for server stopping, entity leave and entity join.
     */
    public static synchronized void register(OffscreenSystem system) {
        // Ids are compared linearly; the list stays small, and the first registrant of an id wins,
        // so a later duplicate never replaces it.
        for (var s : SYSTEMS) if (s.id().equals(system.id())) return;
        SYSTEMS.add(system);
        // Listeners are added once per process, not per system; each one iterates the live list,
        // so systems registered later still receive events.
        if (installed) return;
        installed = true;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.event.server.ServerStoppingEvent e) -> {
                    // Iterates a snapshot so a system that registers another while folding cannot
                    // trigger a concurrent modification.
                    for (var s : java.util.List.copyOf(SYSTEMS)) s.foldAll(e.getServer());
                });
        // Entities that leave without being destroyed (e.g. their chunk unloaded) are handed to
        // every system.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent e) -> {
                    // Only server levels with a live server reach the systems; client copies of
                    // entities are never handed over.
                    if (e.getLevel().isClientSide() || e.getLevel().getServer() == null) return;
                    // Killed or discarded entities are skipped; only removals that keep the
                    // entity, such as chunk unload, count.
                    if (!unloaded(e.getEntity())) return;
                    for (var s : java.util.List.copyOf(SYSTEMS)) s.onUnloaded(e.getLevel().getServer(), e.getEntity());
                });

        // The first system that calls a joining entity an orphan cancels its join.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.event.entity.EntityJoinLevelEvent e) -> {
                    if (e.getLevel().isClientSide() || e.getLevel().getServer() == null) return;
                    // Order of registration decides which system gets to claim an orphan first;
                    // later systems are not asked once one cancels.
                    for (var s : java.util.List.copyOf(SYSTEMS)) {
                        if (s.orphan(e.getLevel().getServer(), e.getEntity(), e.loadedFromDisk())) {
                            e.setCanceled(true);
                            return;
                        }
                    }
                });
    }

    /**
     * A snapshot, so callers cannot add or remove systems past register.
     */
    public static java.util.List<OffscreenSystem> systems() {
        return java.util.List.copyOf(SYSTEMS);
    }

    /** Catch every system up on minutes that passed while the server was down. */
    public static void catchUp(net.minecraft.server.MinecraftServer server, int missedMinutes) {
        // Zero or negative gaps, such as a clock that went backwards, are ignored rather than
        // replayed.
        if (missedMinutes <= 0) return;
        for (var s : java.util.List.copyOf(SYSTEMS)) s.catchUp(server, missedMinutes);
    }

    /** Embody radius, in blocks. */
    public static final int R_IN = 64;

    /** How far past {@link #R_IN} a record may stay embodied before it folds. */
    public static final int HYSTERESIS = 16;

    /**
     * Chunk count with no shown use here; keep it apart from the block radii above.
     */
    public static final int TRACKING_CHUNKS = 10;

    /** The exit (fold) radius for an embodiment entered at {@code rIn}. */
    public static int out(int rIn) {
        // With R_IN 64 and HYSTERESIS 16 the exit radius is 80 blocks.
        return rIn + HYSTERESIS;
    }

    /** Is any player within {@code radius} blocks of this point, measured horizontally? */
    public static boolean near(ServerLevel level, net.minecraft.core.BlockPos pos, int radius) {
        // Squared in double so a large radius cannot overflow int before the comparison.
        double r2 = (double) radius * radius;
        for (var p : level.players()) {
            // Height is ignored, so a player far above or below in a cave still counts as near.
            double dx = p.getX() - pos.getX(), dz = p.getZ() - pos.getZ();
            if (dx * dx + dz * dz <= r2) return true;
        }
        return false;
    }

    /** Hysteresis in one place: a record already embodied may stay so out to {@link #out(int)}. */
    public static boolean near(ServerLevel level, net.minecraft.core.BlockPos pos, int rIn, boolean embodied) {
        // An already embodied record uses the wider exit radius; a folded one must come within rIn
        // to embody.
        return near(level, pos, embodied ? out(rIn) : rIn);
    }

    /**
     * The sight line, in blocks: the server view distance, clamped to 2..10 chunks, plus one
     * chunk of slack.
     */
    public static int sightRadius(net.minecraft.server.MinecraftServer server) {
        // With no player list yet, the upper clamp of 10 is assumed. Example: view distance 12
        // gives (10 + 1) * 16 = 176 blocks; view 1 gives (2 + 1) * 16 = 48.
        int view = server.getPlayerList() == null ? 10 : server.getPlayerList().getViewDistance();
        return (Math.max(2, Math.min(view, 10)) + 1) * 16;
    }

    /** Is the chunk held, without asking for it to be loaded? */
    public static boolean loaded(ServerLevel level, int x, int z) {
        // getChunkNow only reads what is already held, so this never forces a load or generation.
        return level.getChunkSource().getChunkNow(x >> 4, z >> 4) != null;
    }

    /** Is the chunk held and are its entities loaded too? */
    public static boolean embodiable(ServerLevel level, int x, int z) {
        // A chunk can be held while its entity section is not yet loaded; spawning then would risk
        // duplicates when entities arrive.
        return level.getChunkSource().getChunkNow(x >> 4, z >> 4) != null
                && level.areEntitiesLoaded(ChunkPos.pack(x >> 4, z >> 4));
    }

    /** The motion-blocking surface of a column, or {@code fallback} when its chunk is not loaded. */
    public static int surface(ServerLevel level, int x, int z, int fallback) {
        return settle(level, x, z, fallback, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING);
    }

    /** Like {@link #surface}, but ignoring leaves. */
    public static int ground(ServerLevel level, int x, int z, int fallback) {
        return settle(level, x, z, fallback, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
    }

    /**
     * Block coordinates are shifted to chunk coordinates and masked to the in-chunk column, which
     * also works for negative x and z.
     */
    private static int settle(ServerLevel level, int x, int z, int fallback,
                              net.minecraft.world.level.levelgen.Heightmap.Types heightmap) {
        var chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        if (chunk == null) return fallback;
        // Clamped to one above the chunk floor so an empty column still yields a standable height.
        return Math.max(chunk.getMinY() + 1, chunk.getHeight(heightmap, x & 15, z & 15));
    }

    /** Was the entity removed for a reason that does not destroy it, such as a chunk unload? */
    public static boolean unloaded(net.minecraft.world.entity.Entity entity) {
        var reason = entity.getRemovalReason();
        // A null reason means the entity is still in the world, so it is not unloaded.
        return reason != null && !reason.shouldDestroy();
    }

    /** Is the body still there and alive? */
    public static boolean alive(net.minecraft.world.entity.Entity entity) {
        if (entity == null) return false;
        if (unloaded(entity)) {
            // An unloaded body still counts as alive unless it had no health left.
            return !(entity instanceof net.minecraft.world.entity.LivingEntity living) || living.getHealth() > 0;
        }
        // isRemoved is checked alongside isAlive so removed entities are treated as gone.
        return entity.isAlive() && !entity.isRemoved();
    }

    /** Does the entity carry this bookkeeping tag while no actor lists it as one of its bodies? */
    public static boolean unlisted(net.minecraft.world.entity.Entity entity, String tag,
                                   Iterable<? extends OffscreenActor> actors) {
        // Entities without the tag are never called unlisted, whatever the actor lists hold.
        if (!entity.getPersistentData().getBooleanOr(tag, false)) return false;
        java.util.UUID id = entity.getUUID();
        // Linear in actors times bodies; returns false as soon as any actor claims the UUID.
        for (var actor : actors) if (actor.bodies().contains(id)) return false;
        return true;
    }
}
