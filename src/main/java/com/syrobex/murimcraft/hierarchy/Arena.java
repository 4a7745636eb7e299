package com.syrobex.murimcraft.hierarchy;

import com.syrobex.murimcraft.challenge.ChallengeBook;
import com.syrobex.murimcraft.challenge.ChallengeClock;
import com.syrobex.murimcraft.cultivation.Insight;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.stats.Stats;
import com.syrobex.murimcraft.village.MurimVillages;
import com.syrobex.murimcraft.village.SectVillager;
import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.MobRealm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Title duels, fought in a separate arena dimension with one walled ring per bout.
 *
 * <p>Each bout gets its own slot, {@value #SLOT_SPACING} blocks from the next. A fatal blow or death
 * inside a bout is cancelled and loses the bout instead.
 */
public final class Arena {
    /** The arena dimension. */
    public static final ResourceKey<Level> LEVEL =
            ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("murimcraft", "arena"));

    /** Y of every ring's floor. */
    public static final int FLOOR_Y = 100;

    /** Horizontal distance between slot centres. */
    public static final int SLOT_SPACING = 1024;

    /** Half width of the walkable arena. */
    public static final int RING = 12;

    /** Half width of the floor-and-wall shell (the ring plus the wall). */
    public static final int WALL = 14;

    /** Wall and roof height above the floor. */
    public static final int WALL_HEIGHT = 12;

    /** A bout never outlives this many ticks -- past it the holder keeps the seat. */
    public static final int TIME_LIMIT = 3600;

    /** Tag on arena NPCs; tagged ones that belong to no live bout are kept out of the arena. */
    public static final String TAG = "murimcraft_arena_holder";

    /** How long after a hit from someone else a player counts as in combat, in ticks. */
    public static final long COMBAT_TICKS = 200;

    public enum Outcome { WON, LOST, DRAW }

    /**
     * One live bout: the hierarchy and title fought over, both sides, the NPC if one side is a
     * villager, and the ring slot. Bouts compare by identity.
     */
    private static final class Bout {
        final Hierarchy book;
        final int title;
        SeatRoll.Holder challenger;
        SeatRoll.Holder defender;
        @Nullable SectVillager npc;
        final int slot;
        /** Overworld game time when the bout opened. */
        long started;

        Bout(Hierarchy book, int title, SeatRoll.Holder challenger, SeatRoll.Holder defender, int slot) {
            this.book = book;
            this.title = title;
            this.challenger = challenger;
            this.defender = defender;
            this.slot = slot;
        }

        /** The other side of the ring from {@code id}. */
        SeatRoll.Holder other(UUID id) {
            return challenger.id().equals(id) ? defender : challenger;
        }

        /** The sides that are players, challenger first. */
        List<UUID> players() {
            List<UUID> out = new ArrayList<>(2);
            if (!challenger.npc()) out.add(challenger.id());
            if (!defender.npc()) out.add(defender.id());
            return out;
        }

        /** The side that is a villager, or null when both sides are players. */
        SeatRoll.@Nullable Holder npcSide() {
            return challenger.npc() ? challenger : defender.npc() ? defender : null;
        }
    }

    /** Live bouts by each player fighting in them. */
    private static final Map<UUID, Bout> LIVE = new HashMap<>();

    /** Bouts whose losing side fell inside a damage or death event, settled on the next tick. */
    private static final Map<Bout, UUID> PENDING = new LinkedHashMap<>();

    /** Overworld game time of each player's last hit from someone else. */
    private static final Map<UUID, Long> LAST_HURT = new HashMap<>();

    private Arena() {}

    public static void register() {
        // Lowest priority: the fatal-blow check sees the damage after other listeners.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, Arena::onDamage);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, Arena::onDeath);
        // Records hits from another entity as combat.
        NeoForge.EVENT_BUS.addListener((LivingDamageEvent.Post e) -> {
            if (e.getEntity() instanceof ServerPlayer p && e.getOriginalDamage() > 0
                    && e.getSource().getEntity() != null
                    && !p.getUUID().equals(e.getSource().getEntity().getUUID())) {
                // Only hits from another entity are recorded; self-inflicted and sourceless damage
                // never counts as combat.
                LAST_HURT.put(p.getUUID(), p.level().getServer().overworld().getGameTime());
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Pre e) -> tick(e.getServer()));
        // A player changing dimension outside a live bout who still has a duel record is sent home;
        // one who lands in the arena without a duel goes to the overworld spawn.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> {
            if (!(e.getEntity() instanceof ServerPlayer p)) return;
            // During a live bout, dimension changes, including the one into the ring, are left
            // alone; the tick loop treats leaving the arena as losing.
            if (LIVE.containsKey(p.getUUID())) return;
            if (duel(p).isPresent()) {
                // A leftover duel record with no live bout sends the player home; end returns DRAW
                // in that case.
                end(p, Outcome.DRAW);
            } else if (p.level().dimension() == LEVEL) {
                ServerLevel level = p.level().getServer().overworld();
                BlockPos spawn = level.getRespawnData().pos();
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX(), spawn.getZ());
                p.teleportTo(level, spawn.getX() + 0.5, y, spawn.getZ() + 0.5, Set.of(), 0, 0, true);
            }
        });
        // A fighter who really dies loses the bout and is left where they are.
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
            UUID id = e.getEntity().getUUID();
            Bout bout = LIVE.get(id);
            // A real death, one that onDeath did not cancel, finishes the bout on the spot. The
            // dead fighter stays, so they are not teleported while dead.
            if (bout != null) finish(e.getEntity().level().getServer(), bout, id, id);
            LAST_HURT.remove(id);
        });
        // Tagged arena NPCs that belong to no live bout may not join the arena.
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            if (!(e.getLevel() instanceof ServerLevel level)) return;
            if (level.dimension() == LEVEL
                    && e.getEntity().entityTags().contains(TAG)
                    && LIVE.values().stream().noneMatch(b -> b.npc == e.getEntity())) {
                e.setCanceled(true);
            }
        });
        // Bouts live only in memory; forget them when the server stops.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            LIVE.clear();
            PENDING.clear();
            LAST_HURT.clear();
        });
    }

    public static @Nullable ServerLevel arena(MinecraftServer server) {
        return server.getLevel(LEVEL);
    }

    public static boolean dueling(ServerPlayer player) {
        return LIVE.containsKey(player.getUUID());
    }

    /** The player's active duel record, kept in an attachment. */
    public static Optional<ArenaDuel> duel(ServerPlayer player) {
        return player.getExistingData(MurimAttachments.ARENA_DUEL).filter(ArenaDuel::active);
    }

    /** Hurt by someone else within the last {@link #COMBAT_TICKS} ticks. */
    public static boolean inCombat(ServerPlayer player) {
        Long at = LAST_HURT.get(player.getUUID());
        // Game time comes from the overworld, so the window runs the same in every dimension.
        return at != null && player.level().getServer().overworld().getGameTime() - at < COMBAT_TICKS;
    }

    public static Optional<SectVillager> holder(ServerPlayer player) {
        Bout bout = LIVE.get(player.getUUID());
        return bout == null || bout.npc == null || bout.npc.isRemoved() ? Optional.empty() : Optional.of(bout.npc);
    }

    /** The ring slot of the player's bout, or -1. */
    public static int slot(ServerPlayer player) {
        Bout bout = LIVE.get(player.getUUID());
        return bout == null ? -1 : bout.slot;
    }

    /** Moves the start of the player's bout back by {@code ticks}, so it counts as that much older. */
    public static void age(ServerPlayer player, long ticks) {
        Bout bout = LIVE.get(player.getUUID());
        if (bout != null) bout.started -= ticks;
    }

    /** The refusal key that keeps the player from a duel, or null when they may go. */
    static @Nullable String unready(ServerPlayer player) {
        // A player already in an arena duel, in the arena dimension, dead, or in another kind of
        // duel may not start one.
        if (dueling(player) || duel(player).isPresent() || player.level().dimension() == LEVEL
                || !player.isAlive() || ChallengeClock.inDuel(player.getUUID())) {
            return "in_duel";
        }
        if (inCombat(player)) return "in_combat";
        return arena(player.level().getServer()) == null ? "no_arena" : null;
    }

    /**
     * Challenges the holder of a title in the player's hierarchy. A player holder is sent a challenge;
     * against an NPC holder the bout opens at once.
     *
     * @return whether the challenge went out
     */
    public static boolean challenge(ServerPlayer player, @Nullable String titleId) {
        MinecraftServer server = player.level().getServer();
        Optional<Hierarchy> found = CultMerit.hierarchy(player);
        if (found.isEmpty() || found.get().titles().isEmpty()) return refuse(player, "no_book");
        Hierarchy h = found.get();

        String why = unready(player);
        if (why != null) return refuse(player, why);

        TitleSeats.Challenge c = TitleSeats.check(player, h, titleId);
        if (c.refusal() != TitleSeats.Refusal.NONE) {
            Component title = c.title() >= 0 ? titleName(h, c.title())
                    : Component.literal(titleId == null ? "" : titleId);
            Component below = c.title() >= 0 && c.title() < h.titles().size() - 1
                    ? titleName(h, c.title() + 1) : Component.empty();
            Hierarchy.Rank t = c.title() >= 0 ? h.titles().get(c.title()) : null;
            player.sendSystemMessage(Component.translatable(
                    "murimcraft.title.refuse." + c.refusal().name().toLowerCase(Locale.ROOT),
                    title, below,
                    t == null ? 0 : t.merit(),
                    t == null ? Component.empty() : SectSeats.realmName(server, t.realm()))
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        SeatRoll.Holder foe = c.foe().orElseThrow();

        if (!foe.npc()) {
            // A player holder gets a challenge to answer.
            return TitleChallenges.send(player, h, c.title(), foe);
        }

        return open(server, h, c.title(), TitleSeats.snapshot(player), foe, player, null);
    }

    /**
     * Opens a ring for a bout and brings the players in, spawning the NPC side if there is one.
     *
     * @param challenger the side challenging for the title
     * @param defender   the side holding it
     * @param who        the challenger's player, or null when the challenger is an NPC
     * @param whoFights  the defender's player, or null when the defender is an NPC
     * @return whether the bout opened
     */
    static boolean open(MinecraftServer server, Hierarchy h, int title,
                        SeatRoll.Holder challenger, SeatRoll.Holder defender,
                        @Nullable ServerPlayer who, @Nullable ServerPlayer whoFights) {
        ServerLevel arena = arena(server);
        ServerPlayer anyone = who != null ? who : whoFights;
        // With no player on either side there is no one to tell, so this returns false quietly;
        // refuse itself always returns false.
        if (arena == null || anyone == null) return anyone != null && refuse(anyone, "no_arena");

        int slot = freeSlot();
        BlockPos centre = centre(slot);
        Bout bout = new Bout(h, title, challenger, defender, slot);

        // The chunks are forced before building so that the blocks and the NPC land in loaded
        // chunks.
        force(arena, slot, true);
        build(arena, centre);
        SeatRoll.Holder npcSide = bout.npcSide();
        if (npcSide != null) {
            boolean npcChallenges = npcSide == challenger;
            // foe is the player facing the NPC; when the NPC is one side, the other side is a
            // player, so this is not null for bouts opened through open.
            ServerPlayer foe = npcChallenges ? whoFights : who;
            bout.npc = spawnNpc(arena, centre.offset(0, 1, npcChallenges ? 8 : -8), h, title,
                    npcSide, foe.getUUID(), bout);
            if (bout.npc == null) {
                // force with false is a no-op while a live bout holds this slot; the new bout is
                // not in LIVE yet unless spawnNpc put it there and then rolled it back.
                force(arena, slot, false);
                return refuse(anyone, "no_arena");
            }
        }

        // started is set after the spawn, so a failed spawn never leaves a timed bout behind.
        bout.started = server.overworld().getGameTime();
        Component titleName = titleName(h, title);
        if (who != null) enter(who, bout, defender, arena, centre, true, titleName);
        if (whoFights != null) enter(whoFights, bout, challenger, arena, centre, false, titleName);
        // The NPC goes for the challenger's player, else the defender's.
        if (bout.npc != null) bout.npc.setTarget(who != null ? who : whoFights);
        arena.playSound(null, centre, SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 2, 1);
        return true;
    }

    private static void enter(ServerPlayer player, Bout bout, SeatRoll.Holder foe, ServerLevel arena,
                              BlockPos centre, boolean challenger, Component title) {
        player.setData(MurimAttachments.ARENA_DUEL, new ArenaDuel(
                bout.book.sect(), bout.book.titles().get(bout.title).id(),
                foe.id(), foe.name(), foe.realm(), bout.slot,
                player.level().dimension(), player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot()));
        // LIVE is filled only when a player enters, after the duel record is set, so sendHome can
        // always find the saved spot.
        LIVE.put(player.getUUID(), bout);

        // The challenger starts on the south side facing north, the defender on the north side.
        player.teleportTo(arena, centre.getX() + 0.5, centre.getY() + 1,
                centre.getZ() + (challenger ? 8.5 : -7.5), Set.of(),
                challenger ? 180 : 0, 0, true);
        Stats.apply(player);
        player.setHealth(player.getMaxHealth());
        player.resetFallDistance();

        String key = challenger
                ? foe.npc() ? "murimcraft.title.duel.start" : "murimcraft.title.duel.start_player"
                : "murimcraft.title.duel.defend";
        player.sendSystemMessage(Component.translatable(key, foe.name(), title).withStyle(ChatFormatting.GOLD));
        player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 50, 15));
        player.connection.send(new ClientboundSetTitleTextPacket(
                Component.literal(foe.name()).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)));
        player.connection.send(new ClientboundSetSubtitleTextPacket(title.copy().withStyle(ChatFormatting.RED)));
    }

    // The stadium.

    public static BlockPos centre(int slot) {
        return new BlockPos(slot * SLOT_SPACING, FLOOR_Y, 0);
    }

    private static void force(ServerLevel arena, int slot, boolean on) {
        // A slot stays forced while any live bout still uses it, and is released only by the last
        // one.
        if (!on && LIVE.values().stream().anyMatch(l -> l.slot == slot)) return;
        BlockPos c = centre(slot);
        // Chunk coordinates come from shifting by 4, which is a floor division that also holds for
        // negative x, for example (-14) >> 4 = -1.
        for (int cx = (c.getX() - WALL) >> 4; cx <= (c.getX() + WALL) >> 4; cx++) {
            for (int cz = (c.getZ() - WALL) >> 4; cz <= (c.getZ() + WALL) >> 4; cz++) {
                arena.setChunkForced(cx, cz, on);
            }
        }
    }

    /** The lowest slot no live bout uses. */
    private static int freeSlot() {
        // Slots are reused from 0 upward; with slots 0 and 2 in use the result is 1.
        for (int slot = 0; ; slot++) {
            int s = slot;
            if (LIVE.values().stream().noneMatch(l -> l.slot == s)) return slot;
        }
    }

    /** Builds the ring around {@code centre}, setting only blocks that differ from the design. */
    static void build(ServerLevel level, BlockPos centre) {
        BlockState floor = Blocks.POLISHED_ANDESITE.defaultBlockState();
        BlockState border = Blocks.DYED_TERRACOTTA.red().defaultBlockState();
        BlockState under = Blocks.DEEPSLATE_BRICKS.defaultBlockState();
        BlockState barrier = Blocks.BARRIER.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState lamp = Blocks.SEA_LANTERN.defaultBlockState();
        BlockState rim = Blocks.CRYING_OBSIDIAN.defaultBlockState();

        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int dx = -WALL; dx <= WALL; dx++) {
            for (int dz = -WALL; dz <= WALL; dz++) {
                double r = Math.sqrt(dx * dx + dz * dz);
                // Round: the corners outside the wall are left alone.
                if (r > WALL + 0.5) continue;
                boolean wall = r > WALL - 0.5;

                set(level, at.set(centre.getX() + dx, centre.getY() - 1, centre.getZ() + dz), under);

                // Floor inside r 10.5, a red border out to 12.5, and deep slate under the wall.
                // Lamps fall where dx+dz is a multiple of 8, between r 3 and 9.
                BlockState top = r <= RING - 1.5 ? (((dx + dz) & 7) == 0 && r > 3 && r < RING - 3
                        ? lamp : floor)
                        : r <= RING + 0.5 ? border : under;
                set(level, at.set(centre.getX() + dx, centre.getY(), centre.getZ() + dz), top);

                for (int dy = 1; dy <= WALL_HEIGHT; dy++) {
                    boolean band = dy == 1 || dy == WALL_HEIGHT
                            || (((dx + dz) & 7) == 0 && dy % 3 == 1);
                    set(level, at.set(centre.getX() + dx, centre.getY() + dy, centre.getZ() + dz),
                            wall ? (band ? rim : barrier) : air);
                }
                // Roof: crying obsidian over the wall, barrier over the ring.
                set(level, at.set(centre.getX() + dx, centre.getY() + WALL_HEIGHT + 1, centre.getZ() + dz),
                        wall ? rim : barrier);
            }
        }
    }

    private static void set(ServerLevel level, BlockPos pos, BlockState state) {
        // Blocks that already match are skipped, so rebuilding a reused slot costs little.
        if (level.getBlockState(pos) != state) level.setBlock(pos, state, Block.UPDATE_CLIENTS);
    }

    // The NPC.

    /**
     * Spawns the sect warrior fighting for the NPC side at that side's realm and ties it to the bout.
     * Null when it could not be spawned.
     */
    private static @Nullable SectVillager spawnNpc(ServerLevel arena, BlockPos at, Hierarchy h, int title,
                                                   SeatRoll.Holder side, UUID opponent, Bout bout) {
        SectVillager v = MurimVillages.WARRIOR.get().create(arena, EntitySpawnReason.EVENT);
        if (v == null) return null;
        // Facing comes from the sign of z: the NPC on the +8 side faces 180, the one on -8 faces
        // 0, turning each towards the centre.
        v.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, at.getZ() > 0 ? 180 : 0, 0);
        v.setSect(h.sect());
        v.finalizeSpawn(arena, arena.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
        v.setHomeTo(at, 12);
        v.setDropChance(EquipmentSlot.MAINHAND, 0);
        MobCultivation.apply(v, new MobRealm(side.realm(), false));

        // An NPC challenger is named with the title just below the one fought for.
        int shown = side == bout.challenger ? Math.min(h.titles().size() - 1, title + 1) : title;
        v.setCustomName(Component.literal(side.name())
                .append(Component.literal(" \u00b7 ")).append(titleName(h, shown))
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        v.setCustomNameVisible(true);
        v.setPersistenceRequired();
        v.addTag(TAG);
        v.setArenaFoe(opponent);
        // Tied to the bout before it is added, so the join check lets it in.
        bout.npc = v;
        // The NPC's opponent is put into LIVE before the entity is added, so the arena join check
        // and boutOf both find the bout at once. Any failure undoes it.
        LIVE.put(opponent, bout);
        // When the add is refused, the entry and the link are rolled back, and open then reports
        // no_arena.
        if (!arena.addFreshEntity(v)) { LIVE.remove(opponent); bout.npc = null; return null; }
        v.setHealth(v.getMaxHealth());
        return v;
    }

    private static @Nullable Bout boutOf(Entity entity) {
        // Players by id, the NPC by identity.
        Bout bout = LIVE.get(entity.getUUID());
        if (bout != null) return bout;
        // The NPC is never a key in LIVE, so it is found by identity among the bouts.
        for (Bout b : LIVE.values()) if (b.npc == entity) return b;
        return null;
    }

    /** The id of the side this entity fights for. */
    private static UUID sideOf(Bout bout, Entity entity) {
        // npcSide is not null here, since the entity equals bout.npc only in bouts that have an
        // NPC side.
        return entity == bout.npc ? bout.npcSide().id() : entity.getUUID();
    }

    /** A fatal blow to a fighter deals nothing and loses the bout instead. */
    private static void onDamage(LivingDamageEvent.Pre e) {
        if (!(e.getEntity().level() instanceof ServerLevel level) || level.dimension() != LEVEL) return;
        // Only a blow that would take health to zero or below is stopped, so ordinary hits still
        // land in full.
        if (e.getNewDamage() < e.getEntity().getHealth()) return;
        Bout bout = boutOf(e.getEntity());
        if (bout == null) return;
        // The damage is cancelled here and the bout settled next tick, so the fighter is never
        // left dead or half-dead mid-event.
        e.setNewDamage(0);
        // putIfAbsent keeps the first side to fall; a second fatal blow on the same tick, even to
        // the other side, cannot flip the result.
        PENDING.putIfAbsent(bout, sideOf(bout, e.getEntity()));
    }

    private static void onDeath(LivingDeathEvent e) {
        if (!(e.getEntity().level() instanceof ServerLevel level) || level.dimension() != LEVEL) return;
        Bout bout = boutOf(e.getEntity());
        if (bout == null) return;
        // Setting health to 1 leaves a cancelled death with a living body that the next tick can
        // send home.
        e.setCanceled(true);
        e.getEntity().setHealth(1);
        PENDING.putIfAbsent(bout, sideOf(bout, e.getEntity()));
    }

    private static void tick(MinecraftServer server) {
        if (!PENDING.isEmpty()) {
            // The entries are copied first because finish, reached from here, also removes from
            // PENDING.
            for (Map.Entry<Bout, UUID> fall : List.copyOf(PENDING.entrySet())) {
                PENDING.remove(fall.getKey());
                // A bout settled in the meantime, for example by a real death or by end, is no
                // longer a value in LIVE and is skipped so it is not finished twice.
                if (LIVE.containsValue(fall.getKey())) {
                    finish(server, fall.getKey(), fall.getValue(), null);
                }
            }
        }
        if (LIVE.isEmpty()) return;

        // Red dust along the walls every 8 ticks.
        if (server.getTickCount() % 8 == 0) shimmer(server);

        // The rest once a second.
        if (server.getTickCount() % 20 != 0) return;
        long now = server.overworld().getGameTime();

        // The bouts are copied to a set because finish changes LIVE, and a bout with two players
        // would otherwise be visited twice.
        for (Bout bout : new LinkedHashSet<>(LIVE.values())) {
            // A bout settled earlier in this loop is no longer in LIVE.
            if (!LIVE.containsValue(bout)) continue;

            // A player offline, outside the arena or spectating has left and loses.
            UUID leaver = null;
            ServerPlayer target = null;
            for (UUID id : bout.players()) {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                // Any player side that is offline, outside the arena or spectating is the leaver;
                // if both qualify, the last one checked is used.
                if (p == null || p.level().dimension() != LEVEL || p.isSpectator()) {
                    leaver = id;
                } else {
                    target = p;
                }
            }
            SectVillager v = bout.npc;

            if (leaver != null) {
                finish(server, bout, leaver, null);
            } else if (bout.npcSide() != null && (v == null || !v.isAlive() || v.isRemoved())) {
                // The NPC is gone: a draw.
                finish(server, bout, null, null);
            } else if (now - bout.started >= TIME_LIMIT) {
                // When time runs out the challenger loses, and the holder keeps the seat.
                finish(server, bout, bout.challenger.id(), null);
            } else if (v != null && target != null && v.getTarget() != target) {
                v.setTarget(target);
            }
        }
    }

    private static void shimmer(MinecraftServer server) {
        ServerLevel arena = arena(server);
        if (arena == null) return;
        DustParticleOptions dust = new DustParticleOptions(0xFF3030, 1.6F);
        RandomSource rng = arena.getRandom();
        for (Bout bout : new LinkedHashSet<>(LIVE.values())) {
            BlockPos c = centre(bout.slot);
            for (int i = 0; i < 10; i++) {
                double a = rng.nextDouble() * Math.PI * 2;
                double r = RING + 1.4;
                arena.sendParticles(dust, c.getX() + 0.5 + Math.cos(a) * r,
                        c.getY() + 1 + rng.nextDouble() * (WALL_HEIGHT - 1), c.getZ() + 0.5 + Math.sin(a) * r,
                        1, 0.1, 0.4, 0.1, 0);
            }
        }
    }

    /**
     * Ends the player's bout with the given outcome from their side. Without a live bout, a leftover
     * duel record only sends them home.
     *
     * @return the outcome, where a challenger's win that did not seat them counts as a draw
     */
    public static Outcome end(ServerPlayer player, Outcome outcome) {
        MinecraftServer server = player.level().getServer();
        Bout bout = LIVE.get(player.getUUID());
        if (bout == null) {
            // A duel record without a live bout: just send them home.
            if (duel(player).isPresent()) {
                sendHome(player);
                player.sendSystemMessage(Component.translatable("murimcraft.title.duel.returned")
                        .withStyle(ChatFormatting.GRAY));
            }
            return Outcome.DRAW;
        }
        UUID me = player.getUUID();
        // WON makes the other side the loser, LOST makes this player the loser, and DRAW leaves no
        // loser.
        UUID loser = outcome == Outcome.WON ? bout.other(me).id()
                : outcome == Outcome.LOST ? me : null;
        boolean seated = finish(server, bout, loser, null);

        // A challenger's win that did not take the seat is reported to the caller as a draw.
        return (outcome == Outcome.WON && bout.challenger.id().equals(me) && !seated) ? Outcome.DRAW : outcome;
    }

    /**
     * Closes a bout: seats the challenger if they beat the defender, scores it, and sends the players
     * home with the result.
     *
     * @param loser the losing side, or null for a draw
     * @param stays a player who is not sent home
     * @return whether the challenger now holds the seat fought over
     */
    private static boolean finish(MinecraftServer server, Bout bout, @Nullable UUID loser, @Nullable UUID stays) {
        List<UUID> players = bout.players();
        // Removing with the bout as the value leaves alone any entry that already points at a
        // different bout.
        for (UUID id : players) LIVE.remove(id, bout);
        PENDING.remove(bout);
        // The NPC is discarded before any seat change, so the join check will not let it back in.
        if (bout.npc != null) bout.npc.discard();

        ServerLevel arena = arena(server);
        if (arena != null) force(arena, bout.slot, false);

        Hierarchy h = bout.book;
        Component title = titleName(h, bout.title);

        SeatRoll roll = TitleSeats.roll(server, h);
        // The challenger's held title is read before the seat changes; it names the title a
        // displaced defender drops to.
        int before = TitleSeats.heldBy(roll, h, bout.challenger.id());
        boolean challengerWon = loser != null && loser.equals(bout.defender.id());
        boolean seated = false;
        if (challengerWon) {
            // An online challenger is seated as they stand now.
            SeatRoll.Holder winner = bout.challenger;
            ServerPlayer wp = winner.npc() ? null
                    : server.getPlayerList().getPlayer(winner.id());
            // An online challenger is seated as a fresh snapshot, which picks up changes since the
            // bout opened.
            if (wp != null) winner = TitleSeats.snapshot(wp);
            seated = TitleSeats.take(roll, h, bout.title, winner, bout.defender.id());
        }
        // Only picks the challenger's message.
        boolean timeUp = loser != null && loser.equals(bout.challenger.id())
                && server.overworld().getGameTime() - bout.started >= TIME_LIMIT;

        if (loser != null && loser.equals(bout.challenger.id()) && !bout.challenger.npc()) {
            TitleSeats.lost(server, loser);
        }

        // Only bouts between two players are scored.
        if (loser != null && players.size() == 2) {
            ChallengeBook.get(server).score(bout.other(loser).id(), loser);
        }
        if (loser != null) {
            // The winner is looked up by id; when the winner is the NPC side or offline, the
            // lookup gives null.
            Insight.duelWon(server.getPlayerList().getPlayer(bout.other(loser).id()));
        }

        for (UUID id : players) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            // The player in stays, a real death, is left where they fell.
            if (p == null || id.equals(stays)) continue;
            sendHome(p);
            boolean challenger = id.equals(bout.challenger.id());
            String foe = bout.other(id).name();
            Component line;
            if (loser == null) {
                line = Component.translatable("murimcraft.title.duel.draw", foe, title);
            } else if (challenger && challengerWon) {
                line = Component.translatable(seated ? "murimcraft.title.duel.won"
                        : "murimcraft.title.duel.no_seat", foe, title);
            } else if (challenger) {
                line = Component.translatable(timeUp ? "murimcraft.title.duel.timeout"
                        : "murimcraft.title.duel.lost", foe, title);
            } else if (challengerWon && seated) {
                // A higher index than the bout's title means the displaced defender dropped to
                // that other title; otherwise they lost their place.
                line = before > bout.title
                        ? Component.translatable("murimcraft.title.duel.dropped", foe, title, titleName(h, before))
                        : Component.translatable("murimcraft.title.duel.displaced", foe, title);
            } else {
                line = Component.translatable("murimcraft.title.duel.held", foe, title);
            }
            // Gold and a fanfare for whoever came out ahead, grey for the rest.
            boolean good = challenger ? challengerWon && seated : !challengerWon && loser != null;
            p.sendSystemMessage(line.copy().withStyle(good ? ChatFormatting.GOLD : ChatFormatting.GRAY));
            if (good) {
                p.level().playSound(null, p.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                        SoundSource.PLAYERS, 1, 1);
            }
            p.refreshTabListName();
        }
        return challengerWon && seated;
    }

    /** Returns the player to where they entered the duel and clears the duel record. */
    private static void sendHome(ServerPlayer player) {
        Optional<ArenaDuel> saved = duel(player);
        if (saved.isEmpty()) return;
        ArenaDuel duel = saved.get();
        // The record is removed first, so the dimension-change listener that the teleport may fire
        // sees no duel and does not recurse.
        player.removeData(MurimAttachments.ARENA_DUEL);

        // The ring's chunks are released wherever the player is.
        MinecraftServer server = player.level().getServer();
        ServerLevel arena = arena(server);
        // Releasing by the saved slot also frees a ring whose bout is gone, and it stays a no-op
        // while a live bout still holds that slot.
        if (arena != null) force(arena, duel.slot(), false);
        ServerLevel home = server.getLevel(duel.from());
        // If the saved dimension no longer exists, the player is sent to the overworld.
        if (home == null) home = server.overworld();

        // Teleported unless already standing at the saved spot.
        if (player.level().dimension() == LEVEL || player.level() != home
                || player.distanceToSqr(duel.x(), duel.y(), duel.z()) > 1) {
            player.teleportTo(home, duel.x(), duel.y(), duel.z(), Set.of(), duel.yaw(), duel.pitch(), true);
        }
        player.resetFallDistance();
        player.clearFire();
        // A dead player is not healed; the respawn takes care of it.
        if (player.isAlive()) player.setHealth(player.getMaxHealth());
    }

    /** The translatable name of a hierarchy's title, by index. */
    public static Component titleName(Hierarchy h, int title) {
        return Component.translatable("hierarchy." + h.sect().getNamespace() + "." + h.titles().get(title).id());
    }

    /** Always false, so it reads {@code return refuse(player, "no_book");} at the call site. */
    static boolean refuse(ServerPlayer player, String key) {
        player.sendSystemMessage(Component.translatable("murimcraft.title.refuse." + key)
                .withStyle(ChatFormatting.RED));
        return false;
    }
}
