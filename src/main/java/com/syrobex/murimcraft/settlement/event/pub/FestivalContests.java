package com.syrobex.murimcraft.settlement.event.pub;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.settlement.event.EventState;
import com.syrobex.murimcraft.settlement.event.MartialFestivalBehavior;
import com.syrobex.murimcraft.settlement.event.SettlementEvents;
import com.syrobex.murimcraft.settlement.event.StageActors;
import com.syrobex.murimcraft.talk.TalkOption;
import com.syrobex.murimcraft.talk.TalkOptions;
import com.syrobex.murimcraft.village.city.life.DistrictLife;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * The contests the Herald runs during a festival: archery at the lane's targets and lighting the
 * roof lanterns in order. One run at a time per square; each player's best score per contest is
 * kept, and when the window closes the standings are read out to nearby players and the top three
 * players are paid.
 */
public final class FestivalContests {
    /** Entity tag marking the Herald. */
    public static final String HERALD = "murimcraft.cast.herald";
    /**
     * Keys into the event's notes and counters. Per-player bests are stored as BEST + contest name
     * + ":" + uuid, so every key with that prefix is one player's result.
     */
    static final String ARCH = "ct.arch", LAN = "ct.lan", RUN = "ct.run", WINDOW = "ct.window",
            CLOSED = "ct.closed", BEST = "ct.best.";
    /**
     * Run limits in pulses, where a pulse is 20 game ticks. The archery run lasts 40 pulses (800
     * ticks), and the lantern run lasts 60 pulses (1200 ticks).
     */
    public static final int ARCHERY_PULSES = 40, LANTERN_PULSES = 60;
    public static final int WINDOW_PULSES = 240;
    /** Prize per board slot: first, second, third. */
    static final int[] PRIZES = {40, 20, 10};
    /** Rival names for the generated boards. */
    static final List<String> RIVALS = List.of("Hawk-Eye Huang", "Swallow Sister Ji", "Lame Bai of the Ferry",
            "Young Master Qin", "Old Archer Tuo", "Cloud-Step Lu", "Ninth Brother Fang", "Willow Seo");

    /** Runner uuid to the id of the event they are running in. */
    private static final Map<UUID, UUID> RUNNERS = new ConcurrentHashMap<>();

    private FestivalContests() {}

    /**
     * Both listeners work from RUNNERS, so only players with a live run reach the per-event
     * lookups.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener(FestivalContests::onImpact);
        NeoForge.EVENT_BUS.addListener(FestivalContests::onPlayerTick);
        // A stopped server takes every runner with it — a reload must not carry ghosts.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> RUNNERS.clear());
        // The Herald's parley: enter a contest if the square runs that contest, or read the boards.
        TalkOptions.register(TalkOption.of("festival_archery", 30,
                (h, p) -> {
                    EventState s = heraldEvent(h);
                    return s != null && laid(s, ContestRules.Contest.ARCHERY);
                },
                (h, p) -> TalkOption.Reply.say(enter(p, heraldEvent(h), ContestRules.Contest.ARCHERY))));
        TalkOptions.register(TalkOption.of("festival_lanterns", 31,
                (h, p) -> {
                    EventState s = heraldEvent(h);
                    return s != null && laid(s, ContestRules.Contest.LANTERNS);
                },
                (h, p) -> TalkOption.Reply.say(enter(p, heraldEvent(h), ContestRules.Contest.LANTERNS))));
        TalkOptions.register(TalkOption.of("festival_standings", 32,
                (h, p) -> heraldEvent(h) != null,
                (h, p) -> TalkOption.Reply.say(standings((ServerLevel) h.level(), heraldEvent(h)))));
    }

    /** The running event this Herald belongs to while it has a contest window, else null. */
    static @Nullable EventState heraldEvent(Mob npc) {
        // Only a tagged Herald in a server level can answer. Anything else gets no contest
        // options.
        if (!npc.entityTags().contains(HERALD) || !(npc.level() instanceof ServerLevel level)) return null;
        EventState s = PublicEvents.owner(level, npc);
        // A non-running event, or one whose window was never opened by layAt, yields null. Every
        // Herald option then hides itself.
        return s != null && s.running() && s.counters.containsKey(WINDOW) ? s : null;
    }

    // ---- laying out the contests --------------------------------------------------------------

    /**
     * Stage the contests this square's layout has room for. Nothing is laid outside a city with a
     * festival square.
     */
    public static void lay(ServerLevel level, EventState state) {
        BlockPos c = state.site.center();
        // Positions in the square's layout are relative to the city origin, so nothing can be
        // placed without the city.
        DistrictLife.City city = DistrictLife.city(level, c.getX(), c.getZ());
        if (city == null) return;
        FestivalSquare sq = FestivalSquare.of(city.layout());
        if (sq == null) return;
        int ox = city.originX(), oz = city.originZ();
        // The targets lie along the lane's (dx,dz) direction from the shooting line.
        BlockPos line = null;
        // A zero direction means no archery lane. The Herald offset and pose below then fall back
        // to their dz branches.
        int dx = 0, dz = 0;
        List<BlockPos> targets = new ArrayList<>();
        if (sq.lane() != null) {
            FestivalSquare.Lane l = sq.lane();
            dx = l.dx(); dz = l.dz();
            line = StageActors.ground(level, ox + l.x(), oz + l.z());
            for (int d : l.targets())
                targets.add(StageActors.ground(level, ox + l.x() + dx * d, oz + l.z() + dz * d));
        }
        List<BlockPos> roofs = new ArrayList<>();
        for (int[] r : sq.roofs()) {
            int x = ox + r[0], z = oz + r[1];
            BlockPos at = new BlockPos(x, 0, z);
            // Roofs in unloaded chunks are skipped, not loaded. A square may therefore end up with
            // fewer than the four roofs the lantern contest needs.
            if (!level.hasChunkAt(at)) continue;
            roofs.add(new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    x, z), z));
        }
        // The Herald's post sits four blocks beside the bell, across the lane's direction.
        BlockPos herald = StageActors.ground(level, ox + sq.bellX() + (dz != 0 ? 4 : 0),
                oz + sq.bellZ() + (dx != 0 ? 4 : 0));
        layAt(level, state, line, dx, dz, targets, roofs, herald);
    }

    /** The ring spot for this layout, or null when there is none or its chunk is not loaded. */
    public static @Nullable BlockPos ringSpot(ServerLevel level, EventState state) {
        BlockPos c = state.site.center();
        DistrictLife.City city = DistrictLife.city(level, c.getX(), c.getZ());
        if (city == null) return null;
        FestivalSquare sq = FestivalSquare.of(city.layout());
        if (sq == null || sq.ring() == null) return null;
        // The ring offset is relative to the city origin, like every other layout coordinate.
        int x = city.originX() + sq.ring()[0], z = city.originZ() + sq.ring()[1];
        // Only name a spot whose chunk is already loaded.
        return level.hasChunkAt(new BlockPos(x, 0, z)) ? StageActors.ground(level, x, z) : null;
    }

    /**
     * Lay the props at exactly these spots and record the layout in the event's notes. The Herald
     * is cast and the window opened only if at least one contest was laid.
     */
    public static void layAt(ServerLevel level, EventState state, @Nullable BlockPos line,
                             int dx, int dz, List<BlockPos> targets, List<BlockPos> roofs,
                             @Nullable BlockPos herald) {
        // Archery is laid only with a line and exactly three non-null targets. A partial lane lays
        // nothing for archery.
        if (line != null && targets.size() == 3 && targets.stream().allMatch(Objects::nonNull)) {
            // The first ';' field holds x,y,z,dx,dz of the line. line() parses it, and
            // positions(..., 1) skips it.
            StringBuilder b = new StringBuilder(line.getX() + "," + line.getY() + "," + line.getZ()
                    + "," + dx + "," + dz);
            for (BlockPos t : targets) {
                b.append(';').append(t.getX()).append(',').append(t.getY()).append(',').append(t.getZ());
                MartialFestivalBehavior.prop(level, state, t, Blocks.DARK_OAK_FENCE);              // post
                MartialFestivalBehavior.prop(level, state, t.above(), Blocks.TARGET);              // the board
                MartialFestivalBehavior.prop(level, state, t.above(2), Blocks.LANTERN);            // lantern on top
            }
            // Three carpets across the lane. For an axis-aligned lane, (dz*s, 0, dx*s) is
            // perpendicular to (dx, dz).
            for (int s = -1; s <= 1; s++)
                MartialFestivalBehavior.prop(level, state, line.offset(dz * s, 0, dx * s),
                        (Block) Blocks.CARPET.red());
            state.notes.put(ARCH, b.toString());
        }
        // Fewer than four reachable roofs means no lantern contest. The lanterns are laid unlit
        // (soul lanterns) and lit by runners.
        if (roofs.size() >= 4) {
            StringBuilder b = new StringBuilder();
            for (BlockPos r : roofs) {
                if (b.length() > 0) b.append(';');
                b.append(r.getX()).append(',').append(r.getY()).append(',').append(r.getZ());
                MartialFestivalBehavior.prop(level, state, r, Blocks.SOUL_LANTERN);
            }
            state.notes.put(LAN, b.toString());
        }
        // With neither contest laid, no Herald is cast and WINDOW stays absent. heraldEvent and
        // open() then treat the square as having no contests.
        if (!state.notes.containsKey(ARCH) && !state.notes.containsKey(LAN)) return;
        if (herald != null) {
            Identifier sect = Identifier.tryParse(state.notes
                    .getOrDefault("defenderSect", "murimcraft:mount_hua"));
            Mob h = StageActors.villager(level, state, herald, sect, false, "Herald Bao",
                    "murimcraft.cast.bystander", "murimcraft.cast.mortal", HERALD);
            // Face along the lane's direction.
            StageActors.pose(h, herald, dx != 0 ? (dx > 0 ? -90f : 90f) : (dz > 0 ? 0f : 180f), true);
        }
        // This is the same count as WINDOW_PULSES. tick() lowers it by one per call.
        state.counters.put(WINDOW, WINDOW_PULSES);  // the Herald opens when the contests are actually laid
    }

    /** Does this square have the named contest laid? */
    public static boolean laid(EventState state, ContestRules.Contest c) {
        return state.notes.containsKey(c == ContestRules.Contest.ARCHERY ? ARCH : LAN);
    }

    /** The window the Herald opened, still not closed. */
    public static boolean open(EventState state) {
        // A missing WINDOW means never opened, and CLOSED set means already read out. Both count
        // as not open.
        return state.counters.containsKey(WINDOW) && state.counter(CLOSED) == 0;
    }

    /** "x,y,z;x,y,z;…" skipping the first {@code skip} fields — null-safe. */
    static List<BlockPos> positions(String raw, int skip) {
        // A null raw string gives an empty list.
        List<BlockPos> out = new ArrayList<>();
        if (raw == null) return out;
        String[] p = raw.split(";");
        for (int i = skip; i < p.length; i++) {
            // Malformed entries are dropped one by one, so the list can be shorter than the stored
            // count.
            String[] n = p[i].split(",");
            try {
                out.add(new BlockPos(Integer.parseInt(n[0]), Integer.parseInt(n[1]),
                        Integer.parseInt(n[2])));
            } catch (RuntimeException ignored) {}
        }
        return out;
    }

    /** The archery line's meta: x,y,z,dx,dz. */
    static int @Nullable [] line(EventState state) {
        String raw = state.notes.get(ARCH);
        if (raw == null) return null;
        // Only the first ';' field is the line's meta. Fewer than five numbers makes the parse
        // throw, and the result is null.
        String[] n = raw.split(";")[0].split(",");
        try {
            return new int[]{Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2]),
                    Integer.parseInt(n[3]), Integer.parseInt(n[4])};
        } catch (RuntimeException e) { return null; }
    }

    /** Horizontal distance from the line to the last target, passed on to the rivals' board. */
    static int far(EventState state) {
        int[] l = line(state);
        List<BlockPos> t = targets(state);
        // With no parsable line or targets, the rivals' board is built as if the last target stood
        // 24 blocks away.
        if (l == null || t.isEmpty()) return 24;
        // Example: line at x=0,z=0 and last target at x=20,z=10 gives round(22.36), which is 22.
        return (int) Math.round(Math.hypot(
                t.getLast().getX() - l[0], t.getLast().getZ() - l[2]));
    }

    public static List<BlockPos> targets(EventState state) {
        // Skip 1 drops the line's meta field, so index i here is the i-th target post.
        return positions(state.notes.get(ARCH), 1);   // skip the line's meta
    }

    public static List<BlockPos> lanterns(EventState state) {
        return positions(state.notes.get(LAN), 0);
    }

    // ---- the parley: who enters, who reads the boards ----------------------------------------

    /** The Herald answers: start the named contest for the player, or say why not. */
    public static Component enter(ServerPlayer player, @Nullable EventState state,
                                   ContestRules.Contest c) {
        if (state == null || !(player.level() instanceof ServerLevel level)) {
            return Component.translatable("murimcraft.festival.herald.closed");
        }
        String key = c.name().toLowerCase(Locale.ROOT);
        // The window must still have pulses left and not have been closed.
        if (state.counter(CLOSED) > 0 || state.counter(WINDOW) <= 0)
            return Component.translatable("murimcraft.festival.herald.closed");
        // Each player enters each contest once. The presence of a best score, even 0, blocks a
        // second entry.
        if (state.counters.containsKey(BEST + c.name() + ":" + player.getUUID()))
            return Component.translatable("murimcraft.festival.herald.once", tr(c));
        // Only one run per square at a time. RUN holds "CONTEST:uuid" until finish or cleanup
        // removes it.
        if (state.notes.get(RUN) != null)
            return Component.translatable("murimcraft.festival.herald.wait");
        state.notes.put(RUN, c.name() + ":" + player.getUUID());
        state.notes.put(RUN + ".start", Long.toString(level.getGameTime()));
        state.counters.put(RUN + ".score", 0);
        state.counters.put(RUN + ".n", 0);
        // This map is what lets the arrow and tick listeners find this event from the player
        // alone.
        RUNNERS.put(player.getUUID(), state.id);
        if (c == ContestRules.Contest.ARCHERY) {
            // Hand out a bow if the player carries neither bow nor crossbow, and eight arrows.
            boolean bow = player.getInventory().contains(s ->
                    s.is(Items.BOW) || s.is(Items.CROSSBOW));
            if (!bow) SettlementEvents.grant(player, List.of(new ItemStack(Items.BOW)));
            // Eight arrows match the eight-shot cap that tick() applies to an archery run.
            SettlementEvents.grant(player, List.of(new ItemStack(Items.ARROW, 8)));
        } else {
            guide(level, state, player, 0);  // first lantern to light
        }
        SettlementEvents.data(level).setDirty();
        return Component.translatable("murimcraft.festival.herald.go." + key);
    }

    private static Component tr(ContestRules.Contest c) {
        return Component.translatable("murimcraft.festival.contest."
                + c.name().toLowerCase(Locale.ROOT));
    }

    /** The contest being run right now, if any — one at a time per square. */
    static ContestRules.@Nullable Contest running(EventState state) {
        String run = state.notes.get(RUN);
        if (run == null) return null;
        // A RUN value without ':' makes indexOf return -1, substring throws, and the result is
        // null.
        try { return ContestRules.Contest.valueOf(run.substring(0, run.indexOf(':'))); }
        catch (RuntimeException e) { return null; }
    }

    static @Nullable UUID runner(EventState state) {
        String run = state.notes.get(RUN);
        if (run == null) return null;
        // Without ':', indexOf + 1 is 0, so the whole string is tried as a uuid.
        try { return UUID.fromString(run.substring(run.indexOf(':') + 1)); }
        catch (RuntimeException e) { return null; }
    }

    // ---- the contests' clock ------------------------------------------------------------------

    public static void tick(ServerLevel level, EventState state) {
        if (!open(state)) return;
        ContestRules.Contest c = running(state);
        UUID who = runner(state);
        if (c != null && who != null) {
            ServerPlayer p = level.getPlayerByUUID(who) instanceof ServerPlayer sp ? sp : null;
            // RUNNERS is memory-only and cleared on server stop. Re-adding the runner each tick
            // restores it after a reload while the saved RUN note survives.
            RUNNERS.put(who, state.id);  // re-register across a reload for as long as the run lives
            long start = Long.parseLong(state.notes.getOrDefault(RUN + ".start", "0"));
            // Elapsed pulses come from the game clock: 800 ticks since start is 40 pulses.
            int pulses = (int) ((level.getGameTime() - start) / 20);
            boolean away = p == null || !p.isAlive()
                    || p.distanceToSqr(Vec3.atCenterOf(state.site.center())) > 96d * 96d;
            int limit = c == ContestRules.Contest.ARCHERY ? ARCHERY_PULSES : LANTERN_PULSES;
            boolean spent = c == ContestRules.Contest.ARCHERY
                    ? state.counter(RUN + ".n") >= 8
                    : state.counter(RUN + ".n") >= lanterns(state).size();
            if (away || spent || pulses >= limit) {
                finish(level, state, p, who, c);
            } else if (c == ContestRules.Contest.LANTERNS) {
                // The guide flare is re-sent each tick so a runner who lost it gets it back.
                guide(level, state, p, state.counter(RUN + ".n"));  // re-point until lit
            }
        }
        int window = state.counter(WINDOW) - 1;
        state.counters.put(WINDOW, window);
        // The boards close once the contest does — never under a runner mid-try.
        if (window <= 0 && state.notes.get(RUN) == null) closeWindow(level, state);
    }

    static void finish(ServerLevel level, EventState state, @Nullable ServerPlayer p,
                        UUID who, ContestRules.Contest c) {
        // Lantern scores are recomputed from lanterns lit, total lanterns, elapsed ticks and the
        // 1200-tick limit. Archery uses the running sum of arrow points.
        int score = c == ContestRules.Contest.LANTERNS
                ? ContestRules.lanterns(state.counter(RUN + ".n"), lanterns(state).size(),
                        (int) (level.getGameTime() - Long.parseLong(
                                state.notes.getOrDefault(RUN + ".start", "0"))),
                        LANTERN_PULSES * 20)
                : state.counter(RUN + ".score");
        if (c == ContestRules.Contest.LANTERNS) {
            for (BlockPos l : lanterns(state))
                if (level.hasChunkAt(l) && level.getBlockState(l).is(Blocks.LANTERN))
                    level.setBlock(l, Blocks.SOUL_LANTERN.defaultBlockState(), 3);  // put the lit ones out
        }
        // Merging with max keeps the higher of an earlier best and this run. The key's presence
        // also blocks re-entry.
        state.counters.merge(BEST + c.name() + ":" + who, score, Math::max);  // a personal best keeps
        state.notes.remove(RUN);
        state.notes.remove(RUN + ".start");
        state.counters.remove(RUN + ".score");
        state.counters.remove(RUN + ".n");
        // Removing the runner before the payout means later arrows or steps by this player no
        // longer count.
        RUNNERS.remove(who);
        if (p != null) {
            // Every finished run earns at least 1 credit, even with a score of 0.
            PublicEvents.credit(state, p, "contest", Math.max(1, score / 2));
            // The place is where the player would rank among the generated rivals alone, not among
            // other players.
            int place = ContestRules.place(score,
                    ContestRules.rivals(state.seed, c, RIVALS, far(state)));
            p.sendSystemMessage(Component.translatable("murimcraft.festival.run_done",
                    tr(c), score, place).withStyle(ChatFormatting.GOLD));
        }
        SettlementEvents.data(level).setDirty();
    }

    /** Close a square's boards: announce the top three to nearby players and pay the players among them. */
    static void closeWindow(ServerLevel level, EventState state) {
        // Setting CLOSED first makes open() false, so tick() never reaches this method twice.
        state.counters.put(CLOSED, 1);
        List<ServerPlayer> hear = SettlementEvents.nearby(level, state.site.center(), 96);
        for (ContestRules.Contest c : ContestRules.Contest.values()) {
            if (!laid(state, c)) continue;
            record Row(String name, int score, UUID player) {}
            List<Row> rows = new ArrayList<>();
            for (ContestRules.Rival r : ContestRules.rivals(state.seed, c, RIVALS, far(state)))
                rows.add(new Row(r.name(), r.score(), null));
            String prefix = BEST + c.name() + ":";
            for (var e : state.counters.entrySet()) {
                if (!e.getKey().startsWith(prefix)) continue;
                UUID id = UUID.fromString(e.getKey().substring(prefix.length()));
                Player p = level.getPlayerByUUID(id);
                // A player who has left the level is listed as "?" but keeps their board slot.
                rows.add(new Row(p == null ? "?" : p.getGameProfile().name(),
                        e.getValue(), id));
            }
            rows.sort(Comparator.comparingInt(Row::score).reversed()
                    .thenComparing(row -> row.player() == null));  // a tie goes to the player over a rival
            Component line = Component.translatable("murimcraft.festival.standings", tr(c));
            for (int i = 0; i < Math.min(3, rows.size()); i++) {
                Row r = rows.get(i);
                line = line.copy().append(Component.translatable("murimcraft.festival.standings.row",
                        i + 1, r.name(), r.score()));
                // Only players present in this level at closing are paid. An absent player's prize
                // slot is not passed down.
                if (r.player() != null && level.getPlayerByUUID(r.player()) instanceof ServerPlayer w) {
                    SettlementEvents.grant(w, List.of(new ItemStack(MurimItems.TAEL.get(), PRIZES[i])));
                    w.sendSystemMessage(Component.translatable("murimcraft.festival.prize",
                            i + 1, tr(c), PRIZES[i]).withStyle(ChatFormatting.GOLD));
                }
            }
            // The read-out goes to players within 96 blocks of the centre, whether or not they
            // entered.
            for (ServerPlayer p : hear) p.sendSystemMessage(line.copy().withStyle(ChatFormatting.YELLOW));
        }
        Murimcraft.LOGGER.debug("festival contests closed at {}", state.site.key());
    }

    /** The Herald's live boards: the current leader of each laid contest. */
    public static Component standings(ServerLevel level, @Nullable EventState state) {
        if (state == null) return Component.translatable("murimcraft.festival.herald.closed");
        Component out = Component.translatable("murimcraft.festival.herald.standings");
        for (ContestRules.Contest c : ContestRules.Contest.values()) {
            if (!laid(state, c)) continue;
            // The board starts from the top generated rival, which is taken as the leader to beat.
            ContestRules.Rival top = ContestRules.rivals(state.seed, c, RIVALS, far(state)).getFirst();
            int best = top.score();
            String who = top.name();
            for (var e : state.counters.entrySet()) {
                if (!e.getKey().startsWith(BEST + c.name() + ":")) continue;
                // Because of >=, a player who ties the rival takes the lead. Among tied players,
                // the last one iterated is shown.
                if (e.getValue() >= best) {
                    best = e.getValue();
                    Player p = level.getPlayerByUUID(UUID.fromString(
                            e.getKey().substring((BEST + c.name() + ":").length())));
                    // If the player is not found in the level, the previous leader's name stays
                    // next to the new score.
                    who = p == null ? who : p.getGameProfile().name();
                }
            }
            out = out.copy().append(" ").append(Component.translatable(
                    "murimcraft.festival.herald.leader", tr(c), who, best));
        }
        return out;
    }

    // ---- the rounds themselves ----------------------------------------------------------------

    /** An arrow lands: score it when its owner is running the archery contest. */
    static void onImpact(ProjectileImpactEvent e) {
        Projectile proj = e.getProjectile();
        if (!(proj instanceof AbstractArrow) || !(proj.level() instanceof ServerLevel level)) return;
        if (!(proj.getOwner() instanceof ServerPlayer p)) return;
        UUID eventId = RUNNERS.get(p.getUUID());
        if (eventId == null) return;
        EventState state = null;
        // The event is matched by id among active running events. A stale entry in RUNNERS finds
        // nothing and the arrow is ignored.
        for (EventState s : SettlementEvents.data(level).active)
            if (s.id.equals(eventId) && s.running()) state = s;
        // The shooter must be the recorded runner of a live archery run. Arrows fired before or
        // after the run are not scored.
        if (state == null || running(state) != ContestRules.Contest.ARCHERY
                || !p.getUUID().equals(runner(state))) return;
        if (e.getRayTraceResult() instanceof BlockHitResult hit) {
            // The arrow is removed only when it counted as a shot at a board. Other block hits let
            // it land normally.
            if (shot(level, state, p, hit.getBlockPos(), hit.getLocation(), hit.getDirection())) proj.discard();
        } else {
            // An arrow that hit an entity or nothing still uses up one of the eight shots.
            state.counters.merge(RUN + ".n", 1, Integer::sum);  // an arrow that hit no block is still a shot
        }
    }

    /**
     * Score one arrow that struck a block. Returns false when the block is not one of the target
     * boards.
     */
    public static boolean shot(ServerLevel level, EventState state, ServerPlayer p, BlockPos block,
                                Vec3 at, Direction face) {
        // The shot is counted before checking the block, so hitting a wall still uses one of the
        // eight.
        state.counters.merge(RUN + ".n", 1, Integer::sum);
        List<BlockPos> targets = targets(state);
        int index = -1;
        // The board is the block above each post, matching the TARGET placed at t.above() in
        // layAt.
        for (int i = 0; i < targets.size(); i++) if (targets.get(i).above().equals(block)) index = i;
        if (index < 0) return false;
        int[] line = line(state);
        if (line != null) {
            // This projects the player's offset from the line's block centre onto the lane
            // direction, so positive means toward the targets. Standing 2 blocks forward along
            // dx=1 gives 2.0, which voids the shot.
            double over = (p.getX() - line[0] - 0.5) * line[3] + (p.getZ() - line[2] - 0.5) * line[4];
            if (over > 1.5) {  // past the line: the shot is void and the runner told
                p.sendOverlayMessage(Component.translatable("murimcraft.festival.archery.over_line")
                        .withStyle(ChatFormatting.RED));
                // True so the arrow is discarded. The shot counted, but no points are added.
                return true;
            }
        }
        // The heart is the centre of the struck face, half a block out from the block centre along
        // that face.
        Vec3 heart = Vec3.atCenterOf(block).add(face.getStepX() * 0.5,
                face.getStepY() * 0.5, face.getStepZ() * 0.5);
        // Farther targets pass a larger distance to the arrow score. With no line parsed, 12 is
        // assumed.
        int dist = line == null ? 12 : (int) Math.round(Math.hypot(
                targets.get(index).getX() - line[0], targets.get(index).getZ() - line[2]));
        int pts = ContestRules.arrow(at.distanceTo(heart), dist);
        state.counters.merge(RUN + ".score", pts, Integer::sum);
        level.sendParticles(pts >= 10 ? ParticleTypes.FIREWORK : ParticleTypes.CRIT,
                at.x, at.y, at.z, pts >= 10 ? 14 : 6, 0.15, 0.15, 0.15, 0.08);
        level.playSound(null, block, pts >= 14 ? SoundEvents.ARROW_HIT_PLAYER : SoundEvents.ARROW_HIT,
                SoundSource.PLAYERS, 1f, 0.9f + 0.04f * pts / 2f);
        String ring = ContestRules.ring(at.distanceTo(heart)) == 10 ? "heart" : "ring";
        p.sendOverlayMessage(Component.translatable("murimcraft.festival.archery." + ring,
                pts, state.counter(RUN + ".score")).withStyle(ChatFormatting.GOLD));
        SettlementEvents.data(level).setDirty();
        return true;
    }

    /** Every other tick, let a lantern runner light the lantern they are standing at. */
    static void onPlayerTick(PlayerTickEvent.Post e) {
        if (RUNNERS.isEmpty() || !(e.getEntity() instanceof ServerPlayer p)
                || !(p.level() instanceof ServerLevel level)) return;
        UUID eventId = RUNNERS.get(p.getUUID());
        // Adding the entity id spreads runners over even and odd ticks, so they are not all
        // checked on the same tick.
        if (eventId == null || (level.getGameTime() + p.getId()) % 2 != 0) return;  // every other tick is plenty
        for (EventState s : SettlementEvents.data(level).active)
            if (s.id.equals(eventId) && s.running()) step(level, s, p);
    }

    /** Light the next lantern if the runner is standing at it. */
    public static boolean step(ServerLevel level, EventState state, ServerPlayer p) {
        // Only the runner of a live lantern run can light lanterns, and only in order.
        if (running(state) != ContestRules.Contest.LANTERNS
                || !p.getUUID().equals(runner(state))) return false;
        List<BlockPos> spots = lanterns(state);
        int next = state.counter(RUN + ".n");
        if (next >= spots.size()) return false;
        BlockPos l = spots.get(next);
        double dx = p.getX() - (l.getX() + 0.5), dz = p.getZ() - (l.getZ() + 0.5);
        double dy = p.getY() - l.getY();
        // Within 1.8 blocks horizontally and 2.5 vertically of the lantern.
        if (dx * dx + dz * dz > 3.24 || dy < -2.5 || dy > 2.5) return false;
        // The block is swapped only when a soul lantern is there. The step still counts if the
        // block was changed or its chunk is unloaded.
        if (level.hasChunkAt(l) && level.getBlockState(l).is(Blocks.SOUL_LANTERN))
            level.setBlock(l, Blocks.LANTERN.defaultBlockState(), 3);
        level.sendParticles(ParticleTypes.FLAME, l.getX() + 0.5, l.getY() + 0.5, l.getZ() + 0.5,
                18, 0.25, 0.3, 0.25, 0.03);
        level.sendParticles(ParticleTypes.END_ROD, l.getX() + 0.5, l.getY() + 0.8, l.getZ() + 0.5,
                8, 0.2, 0.6, 0.2, 0.05);
        level.playSound(null, l, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.6f, 1.5f);
        // The chime rises in pitch with each lantern lit.
        level.playSound(null, l, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS,
                1.2f, 0.8f + 0.12f * next);
        // Reusing the same id with these arguments replaces this lantern's guide flare on the
        // client.
        Flare.sendTo(p, new Flare(guideId(state, next), l,
                Flare.Family.LANTERN.ordinal(), 1000, 1, 0));                // this one is done
        state.counters.put(RUN + ".n", next + 1);
        p.sendOverlayMessage(Component.translatable("murimcraft.festival.lanterns.lit",
                next + 1, spots.size()).withStyle(ChatFormatting.GOLD));
        // No guide follows the last lantern. The next tick sees the run as spent and finishes it.
        if (next + 1 < spots.size()) guide(level, state, p, next + 1);       // point at the next
        SettlementEvents.data(level).setDirty();
        return true;
    }

    /** Point the guide flare at lantern {@code index} for a runner. */
    public static void guide(ServerLevel level, EventState state, @Nullable ServerPlayer p,
                              int index) {
        List<BlockPos> spots = lanterns(state);
        if (p == null || index >= spots.size()) return;
        Flare.sendTo(p, new Flare(guideId(state, index), spots.get(index),
                Flare.Family.LANTERN.ordinal(), 0, 0, 0));
    }

    /** The flare id of lantern {@code index}, derived from the event's flare id. */
    static long guideId(EventState state, int index) {
        // Each lantern index gets a distinct id derived from the event's. Using index + 1 keeps
        // lantern 0 from reusing the event's own flare id.
        return PublicEvents.flareId(state) ^ (index + 1L) * -7046029254386353131L;
    }

    /**
     * Put a lantern run in progress for the player, with the first {@code lit} lanterns already
     * burning.
     */
    public static void stageRun(ServerLevel level, EventState state, ServerPlayer player,
                                 int lit) {
        // This does not touch RUNNERS or reset the score. tick() re-registers the runner on its
        // next call.
        state.notes.put(RUN, ContestRules.Contest.LANTERNS.name() + ":" + player.getUUID());
        state.notes.put(RUN + ".start", Long.toString(level.getGameTime()));
        List<BlockPos> spots = lanterns(state);
        for (int i = 0; i < Math.min(lit, spots.size()); i++)
            if (level.getBlockState(spots.get(i)).is(Blocks.SOUL_LANTERN))
                level.setBlock(spots.get(i), Blocks.LANTERN.defaultBlockState(), 3);
        // The counter is clamped so that lit cannot claim more lanterns than were laid.
        state.counters.put(RUN + ".n", Math.min(lit, spots.size()));
    }

    /** Fold the contests back up: lit lanterns go out and any running contest is dropped. */
    public static void cleanup(ServerLevel level, EventState state) {
        // Only loaded chunks are reset. Lanterns in unloaded chunks keep whatever state they have.
        for (BlockPos l : lanterns(state))
            if (level.hasChunkAt(l) && level.getBlockState(l).is(Blocks.LANTERN))
                level.setBlock(l, Blocks.SOUL_LANTERN.defaultBlockState(), 3);
        UUID who = runner(state);
        // Dropping the runner here stops the listeners from routing to a folded event. The other
        // RUN.* entries are left as they are.
        if (who != null) RUNNERS.remove(who);
        state.notes.remove(RUN);
    }

    /** A bar line while a contest runs or the window stays open. */
    public static @Nullable Component bar(EventState state) {
        if (!open(state)) return null;
        ContestRules.Contest c = running(state);
        return c != null ? Component.translatable("murimcraft.festival.bar.run", tr(c))
                : Component.translatable("murimcraft.festival.bar.open",
                        Math.max(0, state.counter(WINDOW)));
    }
}
