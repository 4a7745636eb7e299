/*
 * Keeps a per-level ledger of settlement events and advances it once a second from the level tick.
 * Each pulse clears ghost bodies, periodically turns due plans into events, counts down finished
 * boss bars, ticks every running event and delivers pending notices. An event whose behaviour
 * supports offscreen play alternates between embodied, with real mobs ticked by tickPhysical, and
 * folded, stepped abstractly in its saved state; other events resolve in one call once nobody is
 * near. The join and unload listeners use the event tag on entities and the gone list in each
 * event's notes, so reloaded bodies agree with the ledger. Per-event Live entries hold the boss
 * bar and its watchers, and close passes the result to behaviours, realm and public events, and to
 * saved notices.
 */
package com.syrobex.murimcraft.settlement.event;

import com.syrobex.murimcraft.config.MurimServerConfig;
import com.syrobex.murimcraft.offscreen.Offscreen;
import com.syrobex.murimcraft.offscreen.OffscreenSystem;
import com.syrobex.murimcraft.realm.RealmEvents;
import com.syrobex.murimcraft.settlement.event.pub.PublicEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Schedules settlement events, runs them in the world while players are
 * near and in the abstract while nobody is, and shows their boss bars.
 */
public final class SettlementEvents {

    /** Players within this many blocks are in the fight for real. */
    public static final int SIM_RADIUS = 96;

    /** Boss bar and announcement state of each running event, per level. */
    private static final Map<ServerLevel, Map<UUID, Live>> LIVE =
            new WeakHashMap<>();

    /**
     * Entity tag prefix; the rest of such a tag is the owning event's UUID string, compared
     * against state.id.toString().
     */
    private static final String EVENT_TAG = "murimcraft.event.";
    /**
     * Notes key holding semicolon-joined UUID strings of bodies that unloaded while their event
     * was embodied; forgetGone strikes them out when they load again.
     */
    static final String GONE = "gone";
    /**
     * Notes key holding semicolon-joined ids of the bodies found on the last physical tick,
     * written by remember and read back when the event is folded.
     */
    static final String IDS = "ids";
    /**
     * Lifetime in ticks of both a ghost entry and an undelivered notice: 24,000 ticks, or 20
     * minutes at 20 ticks per second.
     */
    static final long GHOST_TTL = 24_000L;

    /**
     * One per running or just-finished event, made lazily by live() and removed by dismiss().
     * watching holds the UUIDs the bar has been sent to, so syncWatchers only adds or removes the
     * differences.
     */
    private static final class Live {
        final EventState state;
        final ServerBossEvent bar;
        final Set<UUID> watching = new HashSet<>();
        /**
         * Last moment announced for this event; tickOne announces a moment only when it differs
         * from this, so each moment is told once.
         */
        String announced = "";
        /** Pulses left showing a finished fight before it is cleared away. */
        int farewell;

        Live(EventState state) {
            this.state = state;
            // The bar takes the event's UUID as its own id.
            this.bar = new ServerBossEvent(state.id, Component.empty(),
                    BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
            this.bar.setDarkenScreen(false);
            this.bar.setPlayBossMusic(false);
        }
    }

    private SettlementEvents() {
    }

    /**
     * Bootstraps the behaviour registry first, then the other systems, then hooks this class into
     * the level tick, entity joins, damage, offscreen folding and server shutdown.
     */
    public static void register() {
        SettlementEventRegistry.bootstrap();
        MartialFestivalBehavior.registerListeners();
        PublicEvents.register();
        EssentialResidents.register();
        // A tag reload calls LifeTuning.forget.
        NeoForge.EVENT_BUS.addListener((TagsUpdatedEvent event) ->
                LifeTuning.forget());
        // Client levels fail the instanceof check. Server levels pulse once every 20 ticks, on
        // game times 7, 27, 47 and so on.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post event) -> {
            if (event.getLevel() instanceof ServerLevel level
                    && level.getGameTime() % 20 == 7) {
                pulse(level);
            }
        });
        // An event's own entities only enter the world while that event is
        // running and embodied; stray horde members only while any event runs.
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent event) -> {
            if (event.getLevel().isClientSide()) return;
            if (!(event.getLevel() instanceof ServerLevel level)) return;
            Entity entity = event.getEntity();
            // Entities added while HordeSpawner.SPAWNING is set skip all the checks below.
            if (HordeSpawner.SPAWNING.get()) return;
            String owner = null;
            // The first tag with the prefix decides the owner; "murimcraft.event." followed by a
            // UUID yields that UUID string.
            for (String tag : entity.entityTags()) {
                if (tag.startsWith(EVENT_TAG)) {
                    owner = tag.substring(EVENT_TAG.length());
                    break;
                }
            }
            if (owner != null) {
                if (running(level, owner) && embodied(level, owner)) {
                    // A body reloaded from disk whose id is on the gone list was already reported
                    // to behaviour.unloaded when it left, so it is refused and struck from the
                    // list by forgetGone.
                    if (event.loadedFromDisk()
                            && forgetGone(level, owner, entity.getStringUUID())) {
                        event.setCanceled(true);
                    }
                } else {
                    // Owner event finished, missing or folded: the body does not enter.
                    event.setCanceled(true);
                }
                return;
            }
            // Untagged horde members are admitted only while the ledger reports some running
            // event.
            if (!entity.entityTags().contains("murimcraft.horde")) return;
            if (data(level).hasRunning()) return;
            event.setCanceled(true);
        });
        // Ownerless fire at a burning or infiltrated settlement hurts but never kills.
        NeoForge.EVENT_BUS.addListener((LivingDamageEvent.Pre event) -> {
            LivingEntity victim = event.getEntity();
            DamageSource source = event.getSource();
            Level world = victim.level();
            if (!(world instanceof ServerLevel level)) return;
            // Only fire, burning and campfire damage count, and only with no causing entity.
            if (!(source.is(DamageTypes.IN_FIRE) || source.is(DamageTypes.ON_FIRE)
                    || source.is(DamageTypes.CAMPFIRE))) return;
            if (event.getSource().getEntity() != null) return;
            EventState state = find(level, victim.blockPosition());
            if (state != null && (state.type.equals(FireBehavior.ID)
                    || state.type.equals(InfiltratorBehavior.ID))) {
                // Damage is capped at health minus one and floored at zero: health 3 with 5 damage
                // takes 2; health 0.5 takes 0. The clamp applies only where find locates a running
                // fire or infiltrator event.
                event.setNewDamage(Math.max(0.0F,
                        Math.min(event.getNewDamage(), victim.getHealth() - 1.0F)));
            }
        });
        // A challenger never lands a killing blow on a player.
        NeoForge.EVENT_BUS.addListener((LivingDamageEvent.Pre event) -> {
            if (!(event.getEntity() instanceof ServerPlayer victim)) return;
            Entity attacker = event.getSource().getEntity();
            if (attacker != null
                    && attacker.entityTags().contains("murimcraft.cast.challenger")) {
                // Same clamp for attackers tagged as challengers; a player at 1 health takes
                // nothing.
                event.setNewDamage(Math.max(0.0F,
                        Math.min(event.getNewDamage(), victim.getHealth() - 1.0F)));
            }
        });
        // Lets the offscreen system fold every embodied event at once and hear about unloading
        // bodies.
        Offscreen.register(new OffscreenSystem() {
            @Override
            public String id() {
                return "settlement_event";
            }

            @Override
            public void foldAll(MinecraftServer server) {
                // Every level is walked. Only running, embodied events with offscreen behaviours
                // are folded; unlike the fold in tickOne, this one records no ghosts and leaves
                // the IDS note in place.
                for (ServerLevel level : server.getAllLevels()) {
                    SettlementEventData saved = data(level);
                    for (EventState state : saved.active) {
                        if (!state.running() || !state.physical) continue;
                        SettlementEventBehavior behaviour =
                                SettlementEventRegistry.get(state.type).orElse(null);
                        if (behaviour == null || !behaviour.offscreen()) continue;
                        behaviour.fold(state, level);
                        state.physical = false;
                        saved.setDirty();
                    }
                }
            }

            @Override
            public void onUnloaded(MinecraftServer server, Entity entity) {
                // Entities outside server levels are ignored.
                if (!(entity.level() instanceof ServerLevel level)) return;
                // A dead body is not recorded as gone.
                if (entity instanceof LivingEntity living
                        && living.getHealth() <= 0.0F) return;
                // A body can carry several event tags; each matching running, embodied, offscreen
                // event gets its own unloaded call and gone entry.
                for (String tag : entity.entityTags()) {
                    if (!tag.startsWith(EVENT_TAG)) continue;
                    String owner = tag.substring(EVENT_TAG.length());
                    for (EventState state : data(level).active) {
                        if (!state.running() || !state.physical
                                || !state.id.toString().equals(owner)) continue;
                        SettlementEventBehavior behaviour =
                                SettlementEventRegistry.get(state.type).orElse(null);
                        if (behaviour == null || !behaviour.offscreen()) continue;
                        behaviour.unloaded(state, level, entity);
                        // Ids append with ';': a first body gives "a", a second "a;b".
                        String gone = state.notes.getOrDefault(GONE, "");
                        state.notes.put(GONE, gone.isEmpty()
                                ? entity.getStringUUID()
                                : gone + ";" + entity.getStringUUID());
                        data(level).setDirty();
                    }
                }
            }
        });
        // Bars are withdrawn from players and both static maps emptied, so no entries outlive the
        // server.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            for (Map<UUID, Live> lives : LIVE.values()) {
                for (Live live : lives.values()) live.bar.removeAllPlayers();
            }
            LIVE.clear();
            GHOSTS.clear();
        });
    }

    /**
     * Matches by UUID string because entity tags carry the id as text.
     */
    private static boolean running(ServerLevel level, String id) {
        for (EventState state : data(level).active) {
            if (state.running() && state.id.toString().equals(id)) return true;
        }
        return false;
    }

    /** Drops an id from the event's gone list; true if it was listed. */
    private static boolean forgetGone(ServerLevel level, String owner, String uuid) {
        // Only the first event with this id is consulted. Removing "b" from "a;b;c" stores "a;c";
        // removing the last id stores an empty string. An empty list or absent id returns false
        // and leaves notes unchanged.
        for (EventState state : data(level).active) {
            if (!state.id.toString().equals(owner)) continue;
            String gone = state.notes.getOrDefault(GONE, "");
            if (gone.isEmpty()) return false;
            List<String> ids = new ArrayList<>(List.of(gone.split(";")));
            if (!ids.remove(uuid)) return false;
            state.notes.put(GONE, String.join(";", ids));
            data(level).setDirty();
            return true;
        }
        return false;
    }

    /**
     * Returns the physical flag of the first event with this id, running or not; an unknown id
     * counts as not embodied.
     */
    private static boolean embodied(ServerLevel level, String id) {
        for (EventState state : data(level).active) {
            if (state.id.toString().equals(id)) return state.physical;
        }
        return false;
    }

    // --- the ledger ----------------------------------------------------

    public static SettlementEventData data(ServerLevel level) {
        // The saved data is fetched from the level's storage, created on first use, and shared by
        // every caller for that level.
        return level.getDataStorage()
                .computeIfAbsent(SettlementEventData.TYPE);
    }

    /** True when a running event's zone covers this position. */
    public static boolean protects(ServerLevel level, BlockPos pos) {
        // The zone reaches 48 blocks past the site radius and is compared squared: radius 32
        // covers 80 blocks, so distSqr up to 6,400.
        for (EventState state : data(level).active) {
            if (!state.running()) continue;
            if (state.site.center().distSqr(pos)
                    <= (state.site.radius() + 48.0) * (state.site.radius() + 48.0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates and embodies an event at a site. orElseThrow throws for an unregistered type, before
     * anything changes.
     */
    public static EventState start(ServerLevel level, SettlementSite site,
            Identifier type, long seed) {
        SettlementEventBehavior behaviour = SettlementEventRegistry.get(type)
                .orElseThrow();
        // One at a time per place.
        stopAt(level, site.center(), false);
        // Each event gets a fresh random id; entity tags and Live entries key on it.
        EventState state = new EventState(UUID.randomUUID(), type, site, seed);
        // begin runs before the state is marked physical and added to the ledger.
        behaviour.begin(state, level);
        state.physical = true;
        data(level).active.add(state);
        data(level).setDirty();
        Live live = live(level, state);
        refreshBar(level, live, behaviour);
        announce(level, live, behaviour, "start");
        return state;
    }

    /** Aborts whatever event stands at this place. */
    public static boolean stopAt(ServerLevel level, BlockPos pos, boolean announce) {
        // Aborts only the nearest running event whose zone covers pos. close is called with
        // ABORTED and tellPlayers false, so no settlement, result bar or notice follows; the
        // stopped message reaches players within syncRadius only when announce is true.
        EventState state = find(level, pos);
        if (state == null) return false;
        close(level, state, EventOutcome.ABORTED, false);
        if (announce) {
            for (ServerPlayer player : nearby(level, pos, syncRadius(level))) {
                player.sendSystemMessage(
                        Component.translatable("murimcraft.event.horde.stopped"));
            }
        }
        return true;
    }

    /** Puts wave N of a horde at this place, starting the horde if needed. */
    public static EventState wave(ServerLevel level, BlockPos pos, int wave) {
        // A nearest event of any other type is replaced: start first aborts it through stopAt,
        // then starts a horde seeded with the current game time.
        EventState state = find(level, pos);
        if (state == null || !state.type.equals(HordeBehavior.ID)) {
            state = start(level, SettlementLocator.at(level, pos),
                    HordeBehavior.ID, level.getGameTime());
        }
        // Clear the current horde before loading the new wave.
        for (Mob body : HordeSpawner.horde(level, state)) HordeOrders.cull(body);
        // Existing horde mobs are culled first so the loaded wave does not stack on the previous
        // one.
        HordeBehavior.loadWave(state, wave);
        // A moment such as "wave:3" differs from live.announced, so the next physical tick
        // announces it.
        state.notes.put("moment", "wave:" + wave);
        data(level).setDirty();
        return state;
    }

    /** Gives copies of the rewards to the player, dropping what does not fit. */
    public static void grant(ServerPlayer player, List<ItemStack> rewards) {
        // Each reward is copied, so the behaviour's list is not handed out; a copy the inventory
        // does not accept is dropped at the player.
        for (ItemStack reward : rewards) {
            ItemStack mine = reward.copy();
            if (!player.getInventory().add(mine)) {
                player.drop(mine, false, Prediction.PREDICTED);
            }
        }
    }

    // --- bodies of folded events ---------------------------------------

    /** Bodies missing at fold time, culled if they reappear before expiry. */
    private static final Map<ServerLevel, Map<UUID, Long>> GHOSTS = new WeakHashMap<>();

    /**
     * Finds live mobs carrying the event's tag inside the approach box grown by 32 blocks in every
     * direction; tagged mobs outside that box are not counted.
     */
    static List<Mob> bodies(ServerLevel level, EventState state) {
        String tag = HordeOrders.eventTag(state.id);
        return level.getEntitiesOfClass(Mob.class,
                state.site.approach().inflate(32.0),
                mob -> mob.entityTags().contains(tag) && !mob.isRemoved());
    }

    /**
     * Overwrites IDS with the current bodies; with none it stores an empty string.
     */
    private static void remember(ServerLevel level, EventState state) {
        StringBuilder out = new StringBuilder();
        for (Mob body : bodies(level, state)) {
            if (!out.isEmpty()) out.append(';');
            out.append(body.getUUID());
        }
        state.notes.put(IDS, out.toString());
    }

    /**
     * Inverse of remember: an empty or absent note gives an empty list, and malformed parts are
     * skipped.
     */
    private static List<UUID> ids(EventState state) {
        String raw = state.notes.getOrDefault(IDS, "");
        List<UUID> out = new ArrayList<>();
        if (raw.isEmpty()) return out;
        for (String part : raw.split(";")) {
            try {
                out.add(UUID.fromString(part));
            } catch (IllegalArgumentException ignored) {
                // a malformed id is skipped
            }
        }
        return out;
    }

    /**
     * Entries are per level and expire GHOST_TTL ticks from now; ghosting the same id again resets
     * its expiry.
     */
    private static void ghost(ServerLevel level, UUID id) {
        GHOSTS.computeIfAbsent(level, l -> new HashMap<>())
                .put(id, level.getGameTime() + GHOST_TTL);
    }

    /**
     * Each entry is checked: a body found loaded and not removed is culled and its entry dropped;
     * otherwise the entry waits until its expiry. An id ghosted at tick 1,000 is kept through tick
     * 24,999 unless it turns up.
     */
    private static void sweepGhosts(ServerLevel level) {
        Map<UUID, Long> ghosts = GHOSTS.get(level);
        if (ghosts == null || ghosts.isEmpty()) return;
        long now = level.getGameTime();
        ghosts.entrySet().removeIf(owed -> {
            var body = level.getEntity(owed.getKey());
            if (body != null && !body.isRemoved()) {
                HordeOrders.cull(body);
                return true;
            }
            return owed.getValue() <= now;
        });
    }

    /** Ghosts still tracked in this level. */
    public static int ghosts(ServerLevel level) {
        // Zero when the level has no ghost map yet.
        Map<UUID, Long> ghosts = GHOSTS.get(level);
        return ghosts == null ? 0 : ghosts.size();
    }

    /**
     * Order matters: ghosts are swept and garrisons settled before events tick, and notices are
     * delivered after closes have added theirs.
     */
    public static void pulse(ServerLevel level) {
        sweepGhosts(level);
        Garrisons.settleLoaded(level);
        SettlementEventData saved = data(level);
        // pulse runs only when time mod 20 is 7, so this picks times 7, 207, 407 and so on: every
        // tenth pulse, once per 200 ticks.
        if (level.getGameTime() % 200 == 7) {
            discover(level, saved);
        }
        Map<UUID, Live> lives = LIVE.get(level);
        if (lives != null) {
            // Iterates a copy because dismiss removes entries from the live map.
            for (Live live : new ArrayList<>(lives.values())) {
                if (live.farewell <= 0) continue;
                if (--live.farewell == 0) {
                    dismiss(level, live);
                } else {
                    // Keep showing the finished fight until the farewell runs out.
                    syncWatchers(level, live);
                }
            }
        }
        // A snapshot, because close removes events from saved.active while they tick.
        List<EventState> running = new ArrayList<>();
        for (EventState state : saved.active) {
            if (state.running()) running.add(state);
        }
        for (EventState state : running) tickOne(level, state);
        deliverNotices(level, saved);
        saved.sweepStranded(level);
        // Notices past their expiry are dropped whether or not anyone received them.
        saved.notices.removeIf(n -> n.expires() <= level.getGameTime());
    }

    /**
     * Moves one running event along one of three paths: folded and stepped abstractly, resolved in
     * the background, or ticked physically. An event whose type is no longer registered is removed
     * from the ledger with no close, announcement or notice.
     */
    private static void tickOne(ServerLevel level, EventState state) {
        SettlementEventBehavior behaviour =
                SettlementEventRegistry.get(state.type).orElse(null);
        if (behaviour == null) {
            savedRemove(level, state);
            return;
        }
        Live live = live(level, state);

        // A forceBackground note of "1" turns off offscreen play and nearness alike, sending the
        // event to background resolution.
        boolean forceBackground = "1".equals(state.notes.get("forceBackground"));
        boolean offscreen = behaviour.offscreen() && !forceBackground;
        // Pinned events count as near unless forced. Offscreen events ask Offscreen.near, which
        // also receives the physical flag; others need a non-spectator within SIM_RADIUS.
        boolean near = !forceBackground
                && (state.pinned
                || (offscreen
                ? Offscreen.near(level, state.site.center(), SIM_RADIUS,
                state.physical)
                : playerNear(level, state.site.center(), SIM_RADIUS)));
        // Only one offscreen-capable event is embodied at a time.
        if (near && offscreen
                && !state.physical
                && physicalCount(data(level)) >= 1) {
            // With two offscreen events near players and one already embodied, the folded one
            // stays folded until the other folds or closes.
            near = false;
        }
        if (!near && offscreen) {
            if (state.physical) {
                // Fold the bodies into the ledger; remembered ids no longer
                // found become ghosts.
                List<UUID> seen = ids(state);
                // Ids from the last physical tick that no tagged mob matches at fold time become
                // ghosts, to be culled if they turn up before expiry.
                Set<UUID> living = new HashSet<>();
                for (Mob body : bodies(level, state)) {
                    living.add(body.getUUID());
                }
                behaviour.fold(state, level);
                for (UUID lost : seen) {
                    if (!living.contains(lost)) ghost(level, lost);
                }
                // The remembered ids are cleared once folded; the next physical tick writes them
                // again.
                state.notes.remove(IDS);
                state.physical = false;
            }
            int before = state.defenders;
            behaviour.stepAbstract(state, level);
            // Defender losses are charged to the settlement's garrison.
            if (behaviour.garrison() && state.defenders < before) {
                // Negative defenders count as zero losses below that. With before 10 and after 7,
                // struck is 3; if Garrisons.lose returns 3 defenders stays 7, and if it returns 1
                // it becomes 9.
                int struck = before - Math.max(0, state.defenders);
                state.defenders += struck - Garrisons.lose(level, state.site, struck);
            }
            // Public events are pulsed only while the folded event is still undecided.
            Optional<EventOutcome> folded = behaviour.outcome(state);
            if (folded.isPresent()) {
                close(level, state, folded.get(), true);
            } else {
                PublicEvents.pulse(level, state);
            }
            data(level).setDirty();
            return;
        }
        // Returning to the world: materialise rebuilds the bodies, and any of them still held as
        // ghosts are released so sweepGhosts does not cull them.
        if (offscreen && !state.physical) {
            state.physical = true;
            behaviour.materialise(state, level);
            // Materialised bodies are no longer ghosts.
            Map<UUID, Long> ghosts = GHOSTS.get(level);
            if (ghosts != null) {
                for (Mob body : bodies(level, state)) ghosts.remove(body.getUUID());
            }
        }
        // Reached only by events that are not offscreen, or are forced into the background, with
        // nobody near.
        if (!near) {
            // An open public event keeps the threat running unresolved.
            if (!forceBackground && PublicEvents.holds(level, state)) {
                // The event stays unresolved in the ledger while a public event holds it.
                data(level).setDirty();
                return;
            }
            // Nobody is near: resolve the whole event in the background.
            int before = state.defenders;
            // Resolved in one call; defender losses are charged to the garrison the same way as
            // when folded.
            EventOutcome outcome = behaviour.resolveBackground(state, level);
            if (behaviour.garrison() && state.defenders < before) {
                int struck = before - Math.max(0, state.defenders);
                state.defenders += struck - Garrisons.lose(level, state.site, struck);
            }
            close(level, state, outcome, true);
            return;
        }
        // Physical path: marks the event embodied, ticks it, then records bodies, announces a new
        // moment and checks for an outcome.
        state.physical = true;
        behaviour.tickPhysical(state, level);
        PublicEvents.pulse(level, state);
        // Recorded after the tick so IDS matches the bodies as they stand at the end of this
        // pulse.
        if (offscreen) remember(level, state);
        String moment = state.notes.get("moment");
        if (moment != null && !moment.equals(live.announced)) {
            announce(level, live, behaviour, moment);
        }
        // A decided outcome closes now; otherwise the bar is refreshed.
        Optional<EventOutcome> outcome = behaviour.outcome(state);
        if (outcome.isPresent()) {
            close(level, state, outcome.get(), true);
        } else {
            refreshBar(level, live, behaviour);
        }
        data(level).setDirty();
    }

    private static void close(ServerLevel level, EventState state,
            EventOutcome outcome, boolean tellPlayers) {
        SettlementEventBehavior behaviour =
                SettlementEventRegistry.get(state.type).orElse(null);
        // Teardown order: behaviour cleanup, culling the horde, dismissing actors, dropping horde
        // memory, then recording the outcome.
        if (behaviour != null) behaviour.cleanup(state, level);
        // Whatever this event left in the world stands down with it.
        for (Mob body : HordeSpawner.horde(level, state)) HordeOrders.cull(body);
        EventActors.dismiss(level, state);
        HordeBehavior.forget(state.id);
        state.outcome = outcome;
        // The Live entry may be missing, for example for events that were never ticked.
        Live live = LIVE.getOrDefault(level, Map.of()).get(state.id);
        // Gathered once and shared by the announcement.
        List<ServerPlayer> nearby = nearby(level, state.site.center(), syncRadius(level));

        // Aborted events skip settlement, realm effects, the announcement and the result bar.
        if (behaviour != null && outcome != EventOutcome.ABORTED) {
            behaviour.settled(state, level, outcome);
            RealmEvents.settled(level, state, outcome);
            String moment =
                    outcome.name().toLowerCase(Locale.ROOT);
            behaviour.announceTo(state, level, moment, nearby);
            if (live != null) {
                // The bar shows the result for a few pulses before it is removed.
                live.bar.setName(behaviour.announcement(state, moment));
                live.bar.setColor(outcome == EventOutcome.VICTORY
                        ? BossEvent.BossBarColor.GREEN
                        : BossEvent.BossBarColor.RED);
                live.bar.setProgress(1.0F);
                // Each pulse counts this down and dismisses the bar when it reaches zero: six
                // pulses, 120 ticks, showing the result.
                live.farewell = 6;
                syncWatchers(level, live);
            }
        }

        // A public event that settles the outcome replaces the notice.
        boolean read = behaviour != null
                && PublicEvents.close(level, state, behaviour, outcome);

        // A notice is left only for a told, non-aborted outcome that the public event did not take
        // over.
        if (tellPlayers && outcome != EventOutcome.ABORTED && !read) {
            data(level).notices.add(SettlementEventData.Notice.of(state, outcome,
                    level.getGameTime() + GHOST_TTL));
        }

        // Removed from the ledger in every case, aborted or not.
        savedRemove(level, state);
        // Bars with no farewell running, as for aborted events, are withdrawn at once.
        if (live != null && live.farewell == 0) dismiss(level, live);
        data(level).setDirty();
    }

    private static void discover(ServerLevel level, SettlementEventData saved) {
        if (!enabled() || level.players().isEmpty()) return;
        // Plans are discovered around each player up to one interval ahead.
        long reach = level.getGameTime() + intervalTicks();
        for (ServerPlayer player : level.players()) {
            SettlementLocator.discoverAround(level, player, saved, reach);
        }
        // At most one started and one resolved per pass.
        int started = 0;
        // Loop runs while either quota is unused. A second near plan after a start fails the
        // physicalCount check, which is what holds starts to one.
        int resolved = 0;
        boolean dirty = false;
        // Walks plans in saved order, so earlier plans get the quotas first.
        for (int i = 0; i < saved.plans.size() && (started < 1 || resolved < 1); i++) {
            SettlementEventData.Plan plan = saved.plans.get(i);
            // Not yet due.
            if (plan.at() > level.getGameTime()) continue;
            // The constant XORed into the time makes the pick hash differ from the event seed
            // drawn for the same place and moment.
            SettlementEventBehavior behaviour =
                    pick(level, plan, seed(level.getSeed(), plan.center(),
                            level.getGameTime() ^ 0x5eedL));
            if (behaviour == null) continue;
            // Each behaviour sets its own trigger distance.
            boolean near = playerNear(level, plan.center(),
                    behaviour.type().trigger().nearBlocks());
            // Left unchanged, so the plan stays due and is tried on the next pass.
            if (near && physicalCount(saved) >= 1) {
                // Another event is already embodied; keep this plan waiting.
                continue;
            }
            // Rescheduled whether or not the roll below succeeds. With the default 40 minutes,
            // 48,000 ticks, and a multiplier of 2, the plan next falls due 96,000 ticks later.
            saved.plans.set(i, new SettlementEventData.Plan(
                    plan.dimension(), plan.center(), plan.kind(), plan.radius(),
                    plan.name(), level.getGameTime()
                            + intervalTicks() * behaviour.type().trigger().intervalMultiplier()));
            dirty = true;
            // rollsNow is told whether it is night; a failed roll still uses up the plan's turn.
            if (!behaviour.rollsNow(night(level))) continue;
            // A player is near: the event starts embodied, with a bar and a start announcement,
            // and is left unpinned.
            if (near) {
                EventState fresh = start(level, plan.site(),
                        behaviour.type().id(), seed(level.getSeed(), plan.center(),
                                level.getGameTime()));
                fresh.pinned = false;
                started++;
            } else if (resolved < 1 && behaviour.offscreen()) {
                // Nobody near: the event runs folded in the ledger.
                EventState seen = new EventState(UUID.randomUUID(),
                        behaviour.type().id(), plan.site(),
                        seed(level.getSeed(), plan.center(), level.getGameTime()));
                // Folded from birth: no Live entry and no announcement; tickOne steps it
                // abstractly from the next pulse.
                behaviour.begin(seen, level);
                seen.physical = false;
                saved.active.add(seen);
                resolved++;
            } else if (resolved < 1) {
                // Not offscreen-capable and nobody near.
                EventState seen = new EventState(UUID.randomUUID(),
                        behaviour.type().id(), plan.site(),
                        seed(level.getSeed(), plan.center(), level.getGameTime()));
                behaviour.begin(seen, level);
                // A public event watching it keeps it in the ledger, folded, instead of resolving
                // it now.
                if (PublicEvents.watched(level, seen)) {
                    seen.physical = false;
                    saved.active.add(seen);
                    resolved++;
                    continue;
                }
                // Resolved on the spot; decisive outcomes leave a notice.
                EventOutcome outcome = behaviour.resolveBackground(seen, level);
                // Never added to the ledger. Only victory or defeat settles, triggers realm
                // effects and leaves a notice.
                seen.outcome = outcome;
                if (outcome == EventOutcome.VICTORY
                        || outcome == EventOutcome.DEFEAT) {
                    behaviour.settled(seen, level, outcome);
                    RealmEvents.settled(level, seen, outcome);
                    saved.notices.add(SettlementEventData.Notice.of(seen,
                            outcome, level.getGameTime() + GHOST_TTL));
                }
                resolved++;
            }
        }
        if (started > 0 || resolved > 0 || dirty) saved.setDirty();
    }

    /** Stable per (world, place, moment): replays decide identically. */
    public static long seed(long worldSeed, BlockPos site, long gameTime) {
        // Multiplication binds before XOR, so position and time are each scaled by their own
        // constant before mixing. Then three rounds of shift-XOR and multiply spread the bits;
        // equal inputs always give equal seeds.
        long h = worldSeed ^ site.asLong() * -7046029254386353131L
                ^ gameTime * -4417276706812531889L;
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        return h ^ (h >>> 31);
    }

    /** Weighted pick among the behaviours eligible here; null when none are. */
    static SettlementEventBehavior pick(ServerLevel level,
            SettlementEventData.Plan plan, long hash) {
        // Weighted draw over the registry, in registry order.
        SettlementKind kind = plan.site().kind();
        List<SettlementEventBehavior> eligible = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        int total = 0;
        for (SettlementEventBehavior behaviour : SettlementEventRegistry.all()) {
            // RealmEvents.weight receives the behaviour's base weight for this settlement kind and
            // gives the weight used; zero or less drops the behaviour.
            int weight = RealmEvents.weight(level, plan.site(),
                    behaviour.type().id(), behaviour.weightFor(kind));
            if (weight <= 0) continue;
            eligible.add(behaviour);
            weights.add(weight);
            total += weight;
        }
        if (eligible.isEmpty() || total <= 0) return null;
        // floorMod keeps the roll within 0 to total minus 1 even for negative hashes. With weights
        // 3 and 1, rolls 0 to 2 pick the first and 3 picks the second.
        int roll = Math.floorMod(hash, total);
        for (int i = 0; i < eligible.size(); i++) {
            roll -= weights.get(i);
            if (roll < 0) return eligible.get(i);
        }
        // Returned only if the loop finishes without a pick.
        return eligible.getLast();
    }

    private static void deliverNotices(ServerLevel level,
            SettlementEventData saved) {
        // Notices wait in the ledger until players are present.
        if (level.players().isEmpty()) return;
        // Iterate a copy: delivered notices are removed from the list.
        List<SettlementEventData.Notice> pending =
                new ArrayList<>(saved.notices);
        // A notice goes to the players within syncRadius of its centre when it is delivered; with
        // nobody there it waits until it expires.
        for (SettlementEventData.Notice notice : pending) {
            List<ServerPlayer> nearby = nearby(level, notice.center(),
                    syncRadius(level));
            if (nearby.isEmpty()) continue;
            SettlementEventBehavior behaviour = SettlementEventRegistry
                    .get(Identifier.parse(notice.type())).orElse(null);
            EventState state = notice.state();
            EventOutcome outcome = state.outcome;
            if (behaviour != null) {
                behaviour.announceTo(state, level,
                        outcome.name().toLowerCase(Locale.ROOT),
                        nearby);
            }
            // Victory rewards go to each present player once, unless the notice is already marked
            // rewarded.
            if (!notice.rewarded() && outcome == EventOutcome.VICTORY
                    && behaviour != null) {
                // Rewards go to the players present when the notice is delivered.
                for (ServerPlayer player : nearby) {
                    grant(player, behaviour.rewards(state, outcome));
                }
            }
            // Removed by identity after delivery, so each notice is delivered once.
            saved.notices.remove(notice);
            saved.setDirty();
        }
    }

    // --- the world itself being told about it --------------------------

    private static void announce(ServerLevel level, Live live,
            SettlementEventBehavior behaviour, String moment) {
        // Recording the moment keeps tickOne from repeating it.
        behaviour.announceTo(live.state, level, moment,
                nearby(level, live.state.site.center(), syncRadius(level)));
        live.announced = moment;
    }

    /**
     * A null title keeps the bar's previous name; progress always comes from the behaviour.
     */
    private static void refreshBar(ServerLevel level, Live live,
            SettlementEventBehavior behaviour) {
        Component title = behaviour.barTitle(live.state);
        if (title != null) live.bar.setName(title);
        live.bar.setProgress(behaviour.barProgress(live.state));
        syncWatchers(level, live);
    }

    /** The bar is sent to whoever is near, and withdrawn from those who aren't. */
    private static void syncWatchers(ServerLevel level, Live live) {
        // Wanted viewers are non-spectators with a connection within syncRadius of the block
        // centre, compared squared.
        int radius = syncRadius(level);
        Set<UUID> want = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            if (player.connection == null || player.isSpectator()) continue;
            if (player.distanceToSqr(center(live.state)) <= (double) radius * radius) {
                want.add(player.getUUID());
            }
        }
        // Players who left range, left the level or went offline are removed; offline players are
        // just dropped from the set.
        for (UUID id : new ArrayList<>(live.watching)) {
            if (want.contains(id)) continue;
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            if (player != null) live.bar.removePlayer(player);
            live.watching.remove(id);
        }
        for (UUID id : want) {
            // Set.add returns false for players already watching, so each player receives the bar
            // once.
            if (!live.watching.add(id)) continue;
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            if (player != null) live.bar.addPlayer(player);
        }
    }

    /**
     * Creates the level map and the Live entry on first use; later calls return the same entry,
     * keyed by event id.
     */
    private static Live live(ServerLevel level, EventState state) {
        return LIVE.computeIfAbsent(level, l -> new HashMap<>())
                .computeIfAbsent(state.id, id -> new Live(state));
    }

    /**
     * Withdrawn from all players before the entry is forgotten.
     */
    private static void dismiss(ServerLevel level, Live live) {
        live.bar.removeAllPlayers();
        Map<UUID, Live> map = LIVE.get(level);
        if (map != null) map.remove(live.state.id);
    }

    /**
     * Removes by id, so any entry with that id goes.
     */
    private static void savedRemove(ServerLevel level, EventState state) {
        data(level).active.removeIf(other -> other.id.equals(state.id));
    }

    // --- lookups for behaviours and hint blocks ------------------------

    public static Optional<EventState> runningAt(ServerLevel level, BlockPos pos) {
        // Same nearest-zone rule as find, wrapped for callers outside this class.
        return Optional.ofNullable(find(level, pos));
    }

    /**
     * Nearest running event whose zone, site radius plus 48 blocks, covers pos. The strict
     * comparison means an equal distance keeps the earlier event in the list.
     */
    private static EventState find(ServerLevel level, BlockPos pos) {
        EventState best = null;
        double bestDist = Double.MAX_VALUE;
        for (EventState state : data(level).active) {
            if (!state.running()) continue;
            double dist = state.site.center().distSqr(pos);
            double zone = state.site.radius() + 48.0;
            if (dist > zone * zone || dist >= bestDist) continue;
            bestDist = dist;
            best = state;
        }
        return best;
    }

    /** Is any non-spectator player within the radius of the center? */
    static boolean playerNear(ServerLevel level, BlockPos center, int radius) {
        // Measured from the block centre on x and z and the block's own y; the squared limit
        // avoids a square root.
        double limit = (double) radius * radius;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            if (player.distanceToSqr(center.getX() + 0.5, center.getY(),
                    center.getZ() + 0.5) <= limit) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same geometry and spectator rule as playerNear, collecting every match.
     */
    public static List<ServerPlayer> nearby(ServerLevel level, BlockPos center, int radius) {
        List<ServerPlayer> out = new ArrayList<>();
        double limit = (double) radius * radius;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            if (player.distanceToSqr(center.getX() + 0.5, center.getY(),
                    center.getZ() + 0.5) <= limit) {
                out.add(player);
            }
        }
        return out;
    }

    /** View distance in blocks, clamped to 32..96. */
    private static int syncRadius(ServerLevel level) {
        // View distance in chunks times 16: 2 chunks gives 32, 4 gives 64, 10 gives 160, clamped
        // to 96.
        int chunks = level.getServer().getPlayerList().getViewDistance();
        return Math.max(32, Math.min(96, chunks * 16));
    }

    /**
     * Counts running events that are embodied; the one-embodied rule compares it to 1.
     */
    private static int physicalCount(SettlementEventData saved) {
        int n = 0;
        for (EventState state : saved.active) {
            if (state.running() && state.physical) n++;
        }
        return n;
    }

    /**
     * Time of day from the overworld clock: ticks 13,000 up to 22,999 of each 24,000 count as
     * night.
     */
    private static boolean night(ServerLevel level) {
        long day = Math.floorMod(level.getOverworldClockTime(), 24000);
        return day >= 13000 && day < 23000;
    }

    /**
     * Treated as enabled until the config has loaded.
     */
    private static boolean enabled() {
        return !MurimServerConfig.SPEC.isLoaded()
                || MurimServerConfig.SETTLEMENT_EVENTS.get();
    }

    /**
     * Configured minutes times 1,200 ticks, with 40 before the config loads: 40 minutes is 48,000
     * ticks.
     */
    static int intervalTicks() {
        int minutes = MurimServerConfig.SPEC.isLoaded()
                ? MurimServerConfig.SETTLEMENT_EVENT_MINUTES.get() : 40;
        return minutes * 60 * 20;
    }

    /**
     * Block centre on x and z for bar distance checks; y stays the block's own.
     */
    private static Vec3 center(EventState state) {
        BlockPos pos = state.site.center();
        return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }
}
