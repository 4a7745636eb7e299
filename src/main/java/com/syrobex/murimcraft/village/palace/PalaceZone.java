package com.syrobex.murimcraft.village.palace;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.hierarchy.CultHierarchy;
import com.syrobex.murimcraft.hierarchy.SectRanks;
import com.syrobex.murimcraft.identity.SectTokens;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;
import com.syrobex.murimcraft.village.DivineCult;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.MobRealm;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Where the Divine Mountain palace stands in this world, kept as saved data on the overworld.
 *
 * <p>Tracks the palace centre, rotation and floor, which of the {@link #GUARDS} posts have been manned, and
 * warns players who stand on the palace grounds without the required rank in the cult.
 */
public final class PalaceZone extends SavedData {

    /** Largest {@link CultHierarchy} rank index allowed on the outer palace ground. */
    public static final int OUTER_RANK = 4;

    /** Largest rank index allowed inside the inner palace. */
    public static final int INNER_RANK = 3;

    /** Guard posts: grid x, grid z, level (0 ground, 1 raised hall floor), and the guard's rank and realm index. */
    static final int[][] GUARDS = {
            {62, 126, 0, 6}, {76, 126, 0, 6},
            {62, 100, 0, 6}, {76, 100, 0, 6},
            {62, 80, 0, 6}, {76, 80, 0, 6},
            {63, 61, 1, 7}, {75, 61, 1, 7},
            {40, 60, 1, 7}, {98, 60, 1, 7},
            {22, 108, 0, 6}, {116, 108, 0, 6},
            {18, 31, 0, 6}, {120, 31, 0, 6},
    };

    /** {@link #posted} once every post has been manned. */
    private static final int ALL_POSTED = (1 << GUARDS.length) - 1;

    /**
     * A save that carries guarded=true is read back with every post manned, whatever its posted
     * field holds; on writing, guarded is true only when all fourteen bits are set.
     */
    public static final Codec<PalaceZone> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.fieldOf("defined").forGetter(z -> z.defined),
            Codec.INT.fieldOf("cx").forGetter(z -> z.cx),
            Codec.INT.fieldOf("cz").forGetter(z -> z.cz),
            Codec.INT.fieldOf("rotation").forGetter(z -> z.rotation),
            Codec.INT.fieldOf("floor").forGetter(z -> z.floor),
            // Older saves stored one flag for all posts.
            Codec.BOOL.optionalFieldOf("guarded", false).forGetter(z -> z.posted == ALL_POSTED),
            Codec.INT.optionalFieldOf("posted", 0).forGetter(z -> z.posted))
            .apply(i, (d, x, z, r, f, g, p) -> new PalaceZone(d, x, z, r, f, g, p)));
    public static final SavedDataType<PalaceZone> TYPE =
            new SavedDataType<>(Identifier.fromNamespaceAndPath("murimcraft", "palace_zone"),
                    PalaceZone::new, CODEC);

    /**
     * False until a palace piece has been recorded; zoneOf treats an undefined palace as outside
     * everywhere, so nothing is guarded before then.
     */
    private boolean defined;
    /** One bit per guard post that already has its guard. */
    private int posted;
    private int cx, cz, rotation, floor;

    public PalaceZone() {
    }

    /**
     * Used only by CODEC; the guarded flag wins over posted, so a save with guarded=true and
     * posted=0 still loads as ALL_POSTED.
     */
    PalaceZone(boolean defined, int cx, int cz, int rotation, int floor, boolean guarded, int posted) {
        this.defined = defined;
        this.cx = cx;
        this.cz = cz;
        this.rotation = rotation;
        this.floor = floor;
        // The old single flag counts as every post manned.
        this.posted = guarded ? ALL_POSTED : posted;
    }

    /**
     * Always the overworld's storage, whichever level is passed, so every dimension shares one
     * palace record.
     */
    public static PalaceZone get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(TYPE);
    }

    /** Hooks the trespass watch into player ticks and clears per-player state on logout. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            var entity = e.getEntity();
            if (!(entity instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel)) return;
            // Spreads the check to one tick in ten; offset 2 rather than 0 means this does not
            // share a tick with other work keyed to tickCount % 10 == 0.
            if (p.tickCount % 10 != 2) return;                      // every ten ticks
            long t = TickTimings.open();
            watch(p);
            TickTimings.close(Section.MERIT, t);
        });
        // A player who logs back in is warned again if they trespass.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // Dropping both sets lets the next check treat a returning trespasser as newly
            // entering and warn at once.
            WARNED.remove(e.getEntity().getUUID());
            INSIDE.remove(e.getEntity().getUUID());
        });
    }

    /** Remembers the palace from a generated structure, and mans any guard posts still empty. */
    public static void record(ServerLevel level, StructureStart start) {
        PalaceZone zone = get(level);
        // Only the first palace seen is kept; later structure starts leave the centre unchanged
        // but can still man missing posts.
        if (!zone.defined) {
            for (StructurePiece piece : start.getPieces())
                if (piece instanceof PalaceGround g && g.kind() == 1) {
                    zone.set(g.centreX(), g.centreZ(), g.rotation(), g.floor());
                    break;
                }
        }
        // Runs on every call until all posts are set, since posts in chunks that are not
        // entity-ticking are skipped and must be retried.
        if (zone.defined && zone.posted != ALL_POSTED) postGuards(level, zone);
    }

    public void set(int cx, int cz, int rotation, int floor) {
        defined = true;
        this.cx = cx;
        this.cz = cz;
        this.rotation = rotation;
        this.floor = floor;
        setDirty();
    }

    /** Forgets the palace and its manned posts. */
    public void clear() {
        defined = false;
        posted = 0;
        setDirty();
    }

    /** A world point relative to the palace centre, rotated into the palace's own frame. */
    int[] local(int x, int z) {
        int ex = x - cx, ez = z - cz;
        // Masking with 3 keeps any rotation, including negative values, within four quarter turns;
        // for example rotation 1 maps an offset (5, 2) to (2, -5).
        return switch (rotation & 3) {
            case 1 -> new int[]{ez, -ex};
            case 2 -> new int[]{-ex, -ez};
            case 3 -> new int[]{-ez, ex};
            default -> new int[]{ex, ez};
        };
    }

    /** Which zone a position is in: 0 outside the palace, 1 the palace grounds, 2 the inner palace. */
    public int zoneOf(double x, double y, double z) {
        // The palace reaches 48 blocks above and below its floor; outside that band a position
        // counts as outside even when over the grounds.
        if (!defined || Math.abs(y - floor) > 48) return 0;
        int[] l = local((int) Math.floor(x), (int) Math.floor(z));
        // A square 69 blocks out from the centre on each local axis, which matches the grid offset
        // of 69 that postGuards subtracts from guard posts.
        if (Math.abs(l[0]) > 69 || Math.abs(l[1]) > 69) return 0;
        // The inner rectangle, extended 7 blocks past its far edge.
        int[] r = PalaceLayout.INNER;
        // INNER is read as {minX, minZ, maxX, maxZ} in local coordinates; the upper z bound is
        // maxZ + 6, so the 7 extra rows include the edge row itself.
        boolean inner = l[0] >= r[0] && l[0] <= r[2] && l[1] >= r[1] && l[1] <= r[3] + 7 - 1;
        return inner ? 2 : 1;
    }

    /** Whether the player stands in a palace zone their cult rank (or held token) does not allow. */
    public static boolean trespasser(ServerLevel level, Player player) {
        if (level.dimension() != Level.OVERWORLD) return false;
        int where = get(level).zoneOf(player.getX(), player.getY(), player.getZ());
        if (where == 0) return false;
        // The better of membership rank and held token is used, since a lower index is a higher
        // rank and MAX_VALUE means none.
        int rank = Math.min(rankOf(player), SectTokens.heldRank(player, DivineCult.SECT));
        // A rank index above the zone's limit trespasses, so rank 4 may walk the grounds but not
        // the inner palace.
        return rank > (where == 2 ? PalaceZone.INNER_RANK : PalaceZone.OUTER_RANK);
    }

    /** Game time of each player's last trespass warning. */
    private static final Map<UUID, Long> WARNED = new ConcurrentHashMap<>();
    /**
     * Players currently trespassing, so the warning is sent on entering rather than on every check; a player is
     * removed once they stop trespassing.
     */
    private static final Set<UUID> INSIDE = ConcurrentHashMap.newKeySet();

    /**
     * Warns a player who has just started trespassing, at most once per 200 ticks. Returns the line sent, or
     * null.
     */
    public static Component watch(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return null;
        UUID id = player.getUUID();
        // The dead are dropped from INSIDE so that respawning back into the palace warns again.
        if (!player.isAlive()) { INSIDE.remove(id); return null; }
        // Creative and spectator players keep their INSIDE state, neither added nor cleared.
        if (player.isCreative() || player.isSpectator()) return null;
        if (!trespasser(level, player)) { INSIDE.remove(id); return null; }
        // add returns false when the player was already inside, so only the first check after
        // entering goes on.
        if (!INSIDE.add(id)) return null;                             // already warned on entering
        long now = level.getGameTime();
        Long last = WARNED.get(id);
        // The now >= last test ignores a stored time in the future, such as after the game time
        // goes back, instead of muting the warning.
        if (last != null && now - last < 200 && now >= last) return null;   // warned recently
        WARNED.put(id, now);
        // Players with no cult rank who do not belong to the cult get the outsider message.
        String key = rankOf(player) == Integer.MAX_VALUE
                && MurimAttachments.get(player).sect().filter(DivineCult.SECT::equals).isEmpty()
                ? "murimcraft.palace.trespass.outsider" : "murimcraft.palace.trespass";
        Component line = Component.translatable(key)
                .withStyle(ChatFormatting.DARK_RED);
        player.sendSystemMessage(line);
        return line;
    }

    /** The player's rank index in the cult's {@link CultHierarchy}, or {@link Integer#MAX_VALUE} if none. */
    private static int rankOf(Player player) {
        return player instanceof ServerPlayer sp
                ? SectRanks.membership(sp).filter(m -> m.hierarchy().sect().equals(DivineCult.SECT))
                        .map(SectRanks.Membership::rank).orElse(Integer.MAX_VALUE)
                : Integer.MAX_VALUE;
    }

    /**
     * Mans every post not yet marked in {@link #posted}. A marked post is never manned again, even if its guard
     * dies. Each guard is homed to its post.
     */
    private static void postGuards(ServerLevel level, PalaceZone zone) {
        int posted = 0;
        for (int i = 0; i < GUARDS.length; i++) {
            // Each set bit means a guard was added at least once; a guard that dies is not
            // replaced.
            if ((zone.posted & 1 << i) != 0) continue;      // manned already
            var g = GUARDS[i];
            // Guard grid coordinates are stored from the palace corner; subtracting 69 moves them
            // to centre-relative local coordinates.
            int lx = g[0] - 69;
            int lz = g[1] - 69;
            // Raised posts stand 7 blocks above the palace floor.
            int y = zone.floor + 1 + (g[2] == 1 ? 7 : 0);
            BlockPos pos = new BlockPos(zone.cx + PalaceLayout.dx(lx, lz, zone.rotation), y,
                    zone.cz + PalaceLayout.dz(lx, lz, zone.rotation));
            // Only post into entity-ticking chunks; the post is tried again on a later call.
            if (!level.isPositionEntityTicking(pos)) continue;
            SectVillager v = MurimVillages.WARRIOR.get().create(level, EntitySpawnReason.EVENT);
            if (v == null) continue;
            v.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
            v.setSect(DivineCult.SECT);
            v.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.EVENT, null);
            v.setRank(CultHierarchy.title(g[3]));
            v.setPersistenceRequired();
            v.setHomeTo(pos, 10);
            MobCultivation.apply(v, new MobRealm(g[3], false));
            // The bit is set only when the world accepts the entity, so a refused spawn is tried
            // again on a later call.
            if (level.addFreshEntity(v)) {
                zone.posted |= 1 << i;
                zone.setDirty();
                posted++;
            }
        }
        if (posted > 0)
            Murimcraft.LOGGER.info("Divine Mountain palace: {} guards posted ({} of {} posts manned)",
                    posted, Integer.bitCount(zone.posted), GUARDS.length);
    }
}
