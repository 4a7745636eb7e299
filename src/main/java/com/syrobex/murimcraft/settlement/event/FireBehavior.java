/*
 * Runs a settlement fire event in one of two modes, chosen on every tick by griefAllowed. With
 * block edits allowed it places, spreads, ages and removes real fire blocks inside the site;
 * otherwise it only moves the 'alight' counter up or down. Tracked fires are kept as a string in
 * state.notes under 'fires', so each helper reads a fresh list through fires() and must call
 * write() for its changes to stick. tickPhysical drives each tick in a fixed order and keeps
 * 'alight' equal to the tracked count, and outcome() compares that counter with 'collapse'.
 * Villagers get a BucketGoal and arsonists an ArsonGoal; both hold the EventState and call back
 * into the same static helpers.
 */
package com.syrobex.murimcraft.settlement.event;

import com.syrobex.murimcraft.MurimGameRules;
import com.syrobex.murimcraft.config.MurimServerConfig;
import com.syrobex.murimcraft.settlement.event.pub.PublicEvents;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.item.HoneycombItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * 화재 이벤트. 장소 안 가연 블록 위에 실제 불 블록을 붙이고, 주민과 플레이어가 그 불을 꺼 나간다.
 * 불 블록 편집이 허용되지 않으면({@link #griefAllowed}) 불의 수를 수치로만 진행한다.
 * 원인은 시드로 정해지며, 번개는 시각 효과 볼트를 내리고 방화는 방화범을 세운다.
 * 불의 자리는 {@code state.notes}의 "fires"에 기록된다.
 */
public final class FireBehavior implements SettlementEventBehavior {

    /**
     * Namespaced id placed into the SettlementEventType built by type().
     */
    public static final Identifier ID = Identifier.fromNamespaceAndPath("murimcraft", "fire");
    /**
     * Tuning file name handed to EventTuning.load; every number and tier read below comes through
     * it.
     */
    private static final String FILE = "fire.json";
    /** 방화범 표식 태그. */
    public static final String ARSONIST = "murimcraft.event_arsonist";

    /**
     * No copy of the spec is held in this class; each use calls EventTuning.load again with FILE.
     */
    private static EventTuning.Spec spec() {
        return EventTuning.load(FILE);
    }

    @Override
    public SettlementEventType type() {
        // Three phases in order: announce and resolve with 0, and a burning objective phase given
        // the 'collapse' number, with 18 passed alongside the key.
        var spec = spec();
        return new SettlementEventType(ID, ObjectiveKind.EXTINGUISH,
                List.of(
                        new EventPhase("announce", PhaseKind.ANNOUNCE, 0),
                        new EventPhase("burning", PhaseKind.OBJECTIVE,
                                spec.number("collapse", 18)),
                        new EventPhase("resolve", PhaseKind.RESOLVE, 0)),
                Set.of(ParticipantSide.CIVILIAN, ParticipantSide.DEFENDER, ParticipantSide.ATTACKER),
                Optional.of("bandit"),
                Optional.empty(),
                spec.trigger());
    }

    @Override
    public int weightFor(SettlementKind kind) {
        return spec().weightFor(kind);
    }

    @Override
    public void begin(EventState state, ServerLevel level) {
        // Seeds the counters the rest of the class reads: 'alight' starts at 0 and is filled by
        // the first tick or by resolveBackground, and 'collapse' is the per-kind tier that
        // outcome() and barProgress() measure against.
        state.counters.put("alight", 0);
        state.counters.put("collapse", spec().tier(state.site.kind(), "collapse", 18));
        state.counters.put("scorched", 0);
        // Takes the larger of the kind's background defenders and those DefenseOrders counts
        // alive, so a site with no living guards still keeps its background number.
        state.defenders = Math.max(state.site.kind().backgroundDefenders,
                DefenseOrders.livingDefenders(level, state));
        state.civilians = state.site.kind().backgroundCivilians;
        // The cause is fixed from the seed here, so announcement() and the first tickPhysical pass
        // read the same value.
        state.notes.put("cause", cause(state.seed));
        state.notes.put("bucket", "1");
        state.notes.put("moment", "start");
    }

    /**
     * 시드로 정하는 화재 원인.
     * 번개는 볼트를 내리고, 방화는 방화범을 세운다.
     */
    public static String cause(long seed) {
        // floorMod keeps the roll in 0..2 even for negative seeds: seed 7 gives 1 (arson), seed -1
        // gives 2 (lightning), seed 9 gives 0 (accident).
        int roll = Math.floorMod(seed, 3);
        return switch (roll) {
            case 1 -> "arson";
            case 2 -> "lightning";
            default -> "accident";
        };
    }

    @Override
    public void tickPhysical(EventState state, ServerLevel level) {
        // Nothing here runs while EventActors reports the state as scripted or the event is not
        // running.
        if (!state.running() || EventActors.scripted(state)) {
            return;
        }
        // 'looked' is also the flag outcome() waits for, so until this block runs (or ignite sets
        // it) the event cannot be judged won.
        if (!"1".equals(state.notes.get("looked"))) {
            // 시작 처리는 한 번 — 번개면 볼트를 내리고, 방화면 방화범을 세운다.
            state.notes.put("looked", "1");
            if ("lightning".equals(state.notes.get("cause"))) {
                strike(level, state);
            }
            // The 'arson' counter records that arsonists were spawned, so this branch spawns them
            // at most once per state.
            if ("arson".equals(state.notes.get("cause")) && state.counter("arson") == 0) {
                spawnArson(level, state);
                state.counters.put("arson", 1);
            }
        }
        // 블록 편집이 허용될 때만 실제 불을 다루고, 아니면 수치로만 진행한다.
        if (griefAllowed(level)) {
            // lightStart runs whenever the record is empty at the start of a tick, which on the
            // first tick places the starting fires.
            if (fires(state).isEmpty()) {
                lightStart(level, state);
            }
            // Fires added by spread are aged and can be put out in this same tick, and
            // sweepOutside only looks around spots still tracked after aging.
            spread(level, state);
            buckets(level, state);
            players(level, state);
            age(level, state);
            sweepOutside(level, state);
            // Keeps 'alight' equal to the tracked count so outcome() and the bar reflect this
            // tick's fires.
            state.counters.put("alight", fires(state).size());
        } else {
            // On this branch no fire block is placed or removed; the counter is the whole fire.
            abstractPulse(level, state);
        }
        // These orders run in both modes, so villagers get buckets and arsonists their goal even
        // when ArsonGoal.canUse later refuses to act.
        DefenseOrders.rally(level, state);
        orderBuckets(level, state);
        orderArsonists(level, state);
    }

    /**
     * 장소 바닥에 시각 효과 전용 번개를 내린다. 바닥 아래 블록이 구리류나 피뢰침이거나
     * 볼트를 만들거나 추가하지 못하면 천둥 소리만 내고 null을 돌려준다.
     */
    public static LightningBolt strike(ServerLevel level, EventState state) {
        // Ground comes from EventActors.ground on the centre column; a null result falls back to
        // the centre itself.
        BlockPos center = state.site.center();
        BlockPos ground = EventActors.ground(level, center.getX(), center.getZ());
        if (ground == null) {
            ground = center;
        }
        // A bolt is only created when the chunk is loaded and the block it would land on passes
        // boltSafe; otherwise bolt stays null and control falls through to the thunder sound.
        LightningBolt bolt = level.hasChunkAt(ground)
                && boltSafe(level.getBlockState(ground.below()))
                ? EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.EVENT) : null;
        if (bolt != null) {
            // Placed on the block's horizontal centre and marked visual-only, so it shows as
            // lightning without a real strike's effects.
            bolt.snapTo(ground.getX() + 0.5, ground.getY(), ground.getZ() + 0.5);
            bolt.setVisualOnly(true);
            if (level.addFreshEntity(bolt)) {
                return bolt;
            }
        }
        // Thunder at volume 4 covers every failed path: unloaded chunk, unsafe block, a null
        // create, or addFreshEntity refusing the bolt.
        level.playSound(null, center, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 4f, 1f);
        return null;
    }

    public static boolean boltSafe(BlockState struck) {
        // Rejects blocks a real strike would alter: any weathering copper, any lightning rod, and
        // any block listed in HoneycombItem's wax-off map.
        return !(struck.getBlock() instanceof WeatheringCopper)
                && !(struck.getBlock() instanceof LightningRodBlock)
                && HoneycombItem.WAX_OFF_BY_BLOCK.get().get(struck.getBlock()) == null;
    }

    @Override
    public EventOutcome resolveBackground(EventState state, ServerLevel level) {
        // The 'alight' value is read before dismiss and quench so the settlement starts from the
        // last counted fire.
        int alight = state.counter("alight");
        // 남은 행위자와 불을 정리하고 수치로 정산한다.
        EventActors.dismiss(level, state);
        quench(level, state);
        if (!"1".equals(state.notes.get("looked"))) {
            // If the event never reached its first physical tick, at least the 'start' tier of
            // fires is assumed burning (6 passed alongside).
            alight = Math.max(alight, spec().tier(state.site.kind(), "start", 6));
        }
        // Collapse is at least 4, and the tier is used when the counter is 0 or less.
        int collapse = Math.max(4, state.counter("collapse") > 0
                ? state.counter("collapse") : spec().tier(state.site.kind(), "collapse", 18));
        int buckets = state.civilians;
        int resilience = 0;
        // Each round civilians remove a third of their count (at least one) and the fire grows by
        // one, or by three when nobody fights it; at most 16 rounds. Example: alight 6, collapse
        // 18, 7 civilians gives put 2, spread 1, so 6→5→4→3→2→1→0 and VICTORY. With 0 civilians:
        // 6→9→12→15→18 and the loop stops at collapse. With 3 civilians put and spread are both 1,
        // alight never moves, and the loop ends after 16 rounds.
        while (alight > 0 && alight < collapse && resilience < 16) {
            int put = buckets > 0 ? Math.max(1, buckets / 3) : 0;
            int spread = put > 0 ? 1 : 3;
            alight = Math.max(0, alight - put + spread);
            resilience++;
        }
        state.counters.put("alight", alight);
        if (alight <= 0) {
            return EventOutcome.VICTORY;
        }
        // On defeat the scorch is at least the fire left, capped at collapse: 18 left with
        // collapse 18 gives 18.
        state.counters.put("scorched", Math.max(state.counter("scorched"), Math.min(alight, collapse)));
        // Only an unfought fire costs a civilian, and the count never goes below zero.
        if (buckets <= 0) {
            state.civilians = Math.max(0, state.civilians - 1);
        }
        return EventOutcome.DEFEAT;
    }

    @Override
    public Optional<EventOutcome> outcome(EventState state) {
        // No verdict before the event has started burning, unless it is scripted.
        if (!"1".equals(state.notes.get("looked")) && !EventActors.scripted(state)) {
            return Optional.empty();
        }
        // Victory also needs 'looked', because 'alight' is 0 before the first tick.
        if (state.counter("alight") <= 0 && "1".equals(state.notes.get("looked"))) {
            return Optional.of(EventOutcome.VICTORY);
        }
        // max(1, …) keeps a zero 'collapse' from declaring defeat with no fire burning.
        int collapse = Math.max(1, state.counter("collapse"));
        if (state.counter("alight") >= collapse) {
            return Optional.of(EventOutcome.DEFEAT);
        }
        return Optional.empty();
    }

    @Override
    public void cleanup(EventState state, ServerLevel level) {
        quench(level, state);
    }

    @Override
    public void settled(EventState state, ServerLevel level, EventOutcome outcome) {
        // Quench runs first so no tracked fire outlives settlement; 'scorched' is read afterwards
        // because quench leaves counters alone.
        quench(level, state);
        int scar = state.counter("scorched");
        if (outcome == EventOutcome.DEFEAT) {
            // Defeat example: scorched 20 gives apply(site, -2, -20, -20); scorched 3 gives (-1,
            // -20, -4).
            SettlementStanding.get(level).apply(state.site, -Math.max(1, scar / 8),
                    -20, -Math.max(4, scar));
        } else if (outcome == EventOutcome.VICTORY) {
            // Victory with no scorch gives (0, 3, 0); any scorch makes the second value -4 and the
            // third minus the scorch, e.g. scorched 5 gives (0, -4, -5). Other outcomes apply
            // nothing.
            SettlementStanding.get(level).apply(state.site, 0, scar > 0 ? -4 : 3, -scar);
        }
    }

    @Override
    public Component barTitle(EventState state) {
        return Component.translatable("murimcraft.event.fire.bar",
                state.site.display(), state.counter("alight"));
    }

    @Override
    public float barProgress(EventState state) {
        // Fraction of the way to collapse, e.g. 9 alight of 18 gives 0.5; the clamp keeps more
        // fires than collapse at a full bar.
        int collapse = Math.max(1, state.counter("collapse"));
        return Mth.clamp((float) state.counter("alight") / collapse, 0f, 1f);
    }

    @Override
    public Component announcement(EventState state, String moment) {
        String place = state.site.display();
        // The cause picks the start message key, and a missing cause reads as 'accident'. Moments
        // other than start, victory and defeat return null.
        String cause = state.notes.getOrDefault("cause", "accident");
        if ("start".equals(moment)) {
            return Component.translatable("murimcraft.event.fire.start." + cause, place);
        }
        if ("victory".equals(moment)) {
            return Component.translatable("murimcraft.event.fire.victory", place);
        }
        if ("defeat".equals(moment)) {
            return Component.translatable("murimcraft.event.fire.defeat", place);
        }
        return null;
    }

    @Override
    public List<ItemStack> rewards(EventState state, EventOutcome outcome) {
        // Only a victory pays: emeralds in the 'bounty' amount plus six bread.
        if (outcome != EventOutcome.VICTORY) {
            return List.of();
        }
        return List.of(new ItemStack(Items.EMERALD, spec().number("bounty", 4)),
                new ItemStack(Items.BREAD, 6));
    }

    // ── 불 블록 ─────────────────────────────────────────────────────────────

    /** 게임 규칙과 서버 설정이 모두 켜져야 불 블록을 편집한다(설정이 로드되지 않았으면 규칙만 본다). */
    public static boolean griefAllowed(ServerLevel level) {
        // The game rule alone can veto edits; the server config is consulted only once its spec is
        // loaded, so before loading the rule decides.
        if (!level.getGameRules().get(MurimGameRules.SETTLEMENT_FIRE.get())) {
            return false;
        }
        return !MurimServerConfig.SPEC.isLoaded() || MurimServerConfig.SETTLEMENT_FIRE.get();
    }

    /**
     * 가연 블록({@link #flammable}) 위 빈 칸에 불을 붙이고 추적 목록에 더한다. 연료와 불 자리 모두
     * 장소 안이어야 하고, 블록 편집은 {@link #edit}을 거친다.
     */
    public static boolean ignite(ServerLevel level, EventState state, BlockPos fuel) {
        // Fuel must be inside the site and its chunk loaded before any block state is read.
        if (!griefAllowed(level) || fuel == null || !EventActors.inside(state.site, fuel)) {
            return false;
        }
        if (!level.hasChunkAt(fuel)) {
            return false;
        }
        BlockState was = level.getBlockState(fuel);
        // Blocks with a block entity are never used as fuel.
        if (!flammable(was) || was.hasBlockEntity()) {
            return false;
        }
        // The flame goes directly above the fuel, and that cell must itself be inside the site and
        // air.
        BlockPos flame = fuel.above();
        if (!EventActors.inside(state.site, flame)) {
            return false;
        }
        // Placing the flame goes through edit, so a protected or event-cancelled cell stays unlit.
        if (!level.getBlockState(flame).isAir() || !edit(level, flame, Blocks.FIRE.defaultBlockState())) {
            return false;
        }
        List<Spot> spots = fires(state);
        // The cap is checked after placing, against the count tracked before this fire: with cap
        // 24 and 24 tracked, the new flame is placed and immediately set back to air.
        if (spots.size() >= spec().tier(state.site.kind(), "cap", 24)) {
            // 상한 초과 — 방금 붙인 불을 되돌린다.
            level.setBlock(flame, Blocks.AIR.defaultBlockState(), 3);
            return false;
        }
        // Stored as an immutable copy at age 0. Setting 'looked' lets outcome() judge the event
        // from here on, whoever lit the fire.
        spots.add(new Spot(flame.immutable(), 0));
        write(state, spots);
        state.counters.put("alight", spots.size());
        state.notes.put("looked", "1");
        return true;
    }

    // ── 진압 명령 ────────────────────────────────────────────────────────────

    /**
     * 방어자가 아닌 주민을 양동이 담당으로 돌린다. 손이 비어 있으면 물 양동이를 쥐여 주고
     * {@link BucketGoal}을 하나만 건다.
     */
    public static void orderBuckets(ServerLevel level, EventState state) {
        // Only villagers inside the site area are ordered, and defenders are skipped so they keep
        // their own orders.
        for (SectVillager villager : level.getEntitiesOfClass(SectVillager.class, state.site.area())) {
            if (!villager.isAlive() || DefenseOrders.isDefender(villager)) {
                continue;
            }
            // A villager already holding something keeps it; only an empty main hand is given a
            // water bucket.
            if (villager.getMainHandItem().isEmpty()) {
                villager.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.WATER_BUCKET));
            }
            // BucketGoals tied to other event states are dropped first, so the check below finds
            // at most this state's goal and a second one is not added.
            villager.goalSelector.removeAllGoals(g -> g instanceof BucketGoal bucket && bucket.state != state);
            boolean lined = false;
            for (WrappedGoal wrapped : villager.goalSelector.getAvailableGoals()) {
                if (wrapped.getGoal() instanceof BucketGoal) {
                    lined = true;
                }
            }
            if (!lined) {
                // Priority 0 ranks firefighting ahead of the villager's goals with larger priority
                // numbers.
                villager.goalSelector.addGoal(0, new BucketGoal(villager, state));
            }
        }
    }

    // ── 시작 발화 ────────────────────────────────────────────────────────────

    private static void lightStart(ServerLevel level, EventState state) {
        // Starting fire count comes from the per-kind 'start' tier; the search radius is the
        // smaller of the site radius and 'search'.
        int want = spec().tier(state.site.kind(), "start", 4);
        int radius = Math.min(state.site.radius(), spec().number("search", 16));
        BlockPos center = state.site.center();
        // Walks square rings outward from the centre: r=0 is the centre column, r=1 the 8 columns
        // around it, r=2 the next 16. The outer loops stop once enough fires are tracked.
        for (int r = 0; r <= radius && fires(state).size() < want; r++) {
            for (int dx = -r; dx <= r && fires(state).size() < want; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Skips interior cells so each ring visits only columns whose larger axis
                    // offset equals r.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    BlockPos column = center.offset(dx, 0, dz);
                    if (!level.hasChunkAt(column)) {
                        continue;
                    }
                    // Tries heights from two below to four above the centre's y and stops at the
                    // first successful ignite, so a column gets at most one fire.
                    for (int dy = -2; dy <= 4; dy++) {
                        BlockPos fuel = column.offset(0, dy, 0);
                        if (ignite(level, state, fuel)) {
                            break;
                        }
                    }
                }
            }
        }
    }

    // ── 번짐 ─────────────────────────────────────────────────────────────────

    private static void spread(ServerLevel level, EventState state) {
        // 'spread' caps how many new fires all spots together may add per tick.
        int budget = spec().number("spread", 2);
        // Iterates a copy taken before spreading, so fires lit this tick do not spread again in
        // the same tick.
        List<Spot> snapshot = List.copyOf(fires(state));
        for (Spot spot : snapshot) {
            if (budget <= 0) {
                break;
            }
            // Only spots that are still fire blocks in loaded chunks spread.
            if (!level.hasChunkAt(spot.pos()) || !level.getBlockState(spot.pos()).is(Blocks.FIRE)) {
                continue;
            }
            for (BlockPos near : List.of(spot.pos().north(), spot.pos().south(),
                    spot.pos().east(), spot.pos().west(), spot.pos().above(), spot.pos().below())) {
                if (budget <= 0) {
                    break;
                }
                if (!level.hasChunkAt(near)) {
                    continue;
                }
                // 공기 칸이면 그 아래 블록을 연료로 본다.
                BlockPos fuel = level.getBlockState(near).isAir() ? near.below() : near;
                if (!level.hasChunkAt(fuel)) {
                    continue;
                }
                if (ignite(level, state, fuel)) {
                    budget--;
                }
            }
        }
    }

    /**
     * 장소 근처의 방어자가 아닌 주민 둘마다 장소 중심 가까운 불 하나를 끈다.
     */
    private static void buckets(ServerLevel level, EventState state) {
        // Counts living non-defender villagers within the site area grown by 2 blocks.
        int hands = 0;
        for (SectVillager villager : level.getEntitiesOfClass(SectVillager.class,
                state.site.area().inflate(2.0))) {
            if (villager.isAlive() && !DefenseOrders.isDefender(villager)) {
                hands++;
            }
        }
        // Two villagers put out one fire per tick, e.g. 5 villagers give 2 attempts; each only
        // reaches fires within 6 blocks of the centre because 'any' is false.
        int rate = Math.max(0, hands / 2);
        for (int i = 0; i < rate; i++) {
            extinguishNearest(level, state, state.site.center(), false);
        }
    }

    /**
     * 장소 근처 플레이어가 물 양동이를 들었거나 불 가까이 서 있으면 가장 가까운 불을 끈다.
     * 양동이로 껐으면 그 양동이는 빈 양동이가 된다.
     */
    private static void players(ServerLevel level, EventState state) {
        // A living, non-spectator player counts when inside the site or within radius+4 blocks of
        // its centre.
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || !player.isAlive()) {
                continue;
            }
            if (!EventActors.inside(state.site, player.blockPosition())
                    && player.distanceToSqr(Vec3.atCenterOf(state.site.center()))
                    > (state.site.radius() + 4) * (double) (state.site.radius() + 4)) {
                continue;
            }
            boolean bucket = player.getMainHandItem().is(Items.WATER_BUCKET)
                    || player.getOffhandItem().is(Items.WATER_BUCKET);
            // nearestFlame returns a squared distance, so 'flame < 16' means a tracked fire within
            // 4 blocks; with none tracked it is MAX_VALUE.
            double flame = nearestFlame(state, player.blockPosition());
            if (bucket || flame < 16) {
                // With any=true the nearest tracked fire within 64 blocks of the player is
                // removed, and a success is credited to the player.
                boolean put = extinguishNearest(level, state, player.blockPosition(), true);
                if (put) {
                    PublicEvents.credit(state, player, "extinguish", 1);
                }
                // Only a fire put out while holding a water bucket empties it, main hand first;
                // being near a fire without one still counts.
                if (put && bucket) {
                    if (player.getMainHandItem().is(Items.WATER_BUCKET)) {
                        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BUCKET));
                    } else {
                        player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.BUCKET));
                    }
                }
            }
        }
        // 로드된 자리에서 더는 불이 아닌 것은 목록에서 뺀다.
        List<Spot> left = new ArrayList<>();
        // Spots in unloaded chunks are kept as they are, since their block cannot be checked;
        // loaded spots that are no longer fire are dropped.
        for (Spot spot : fires(state)) {
            if (!level.hasChunkAt(spot.pos()) || level.getBlockState(spot.pos()).is(Blocks.FIRE)) {
                left.add(spot);
            }
        }
        write(state, left);
    }

    // ── 수명 ─────────────────────────────────────────────────────────────────

    /**
     * 수명이 찬 불은 아래의 장소 안 가연 블록({@link #flammable})을 블랙스톤으로 태우고 사라진다.
     * 청크가 로드되지 않은 불은 그대로 둔다.
     */
    private static void age(ServerLevel level, EventState state) {
        // 'burnTicks' counts calls to age(), one per physical tick: with 8, a new spot reaches age
        // 8 and burns out on its eighth call.
        int burn = spec().number("burnTicks", 8);
        List<Spot> next = new ArrayList<>();
        for (Spot spot : fires(state)) {
            // Spots whose fire or fuel chunk is unloaded are kept with their age unchanged.
            if (!level.hasChunkAt(spot.pos()) || !level.hasChunkAt(spot.pos().below())) {
                next.add(spot);
                continue;
            }
            int age = spot.age() + 1;
            if (age < burn) {
                next.add(new Spot(spot.pos(), age));
                continue;
            }
            BlockPos fuel = spot.pos().below();
            // Fuel becomes blackstone only when still inside the site, flammable and editable;
            // each success adds one to 'scorched'.
            if (EventActors.inside(state.site, fuel) && flammable(level.getBlockState(fuel))
                    && edit(level, fuel, Blocks.BLACKSTONE.defaultBlockState())) {
                state.counters.merge("scorched", 1, Integer::sum);
            }
            // The spot leaves the record either way, and its fire block is cleared if still
            // present.
            if (level.hasChunkAt(spot.pos()) && level.getBlockState(spot.pos()).is(Blocks.FIRE)) {
                level.setBlock(spot.pos(), Blocks.AIR.defaultBlockState(), 3);
            }
        }
        write(state, next);
    }

    /**
     * 추적 중인 불 주변(반경 2)에서 장소 밖에 생긴 불 블록을 끈다.
     */
    private static void sweepOutside(ServerLevel level, EventState state) {
        // Scans a 5×5×5 cube around each tracked fire and sets any fire block outside the site to
        // air; fires inside the site are left alone.
        for (Spot spot : fires(state)) {
            BlockPos origin = spot.pos();
            for (int dx = -2; dx <= 2; dx++) {
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        BlockPos pos = origin.offset(dx, dy, dz);
                        if (!EventActors.inside(state.site, pos) && level.hasChunkAt(pos)
                                && level.getBlockState(pos).is(Blocks.FIRE)) {
                            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                        }
                    }
                }
            }
        }
    }

    // ── 수치 박동 (불 블록 편집이 막혔을 때) ─────────────────────────────────

    /**
     * 불 블록을 편집할 수 없을 때, 주민과 플레이어의 진압 인원으로 불의 수를 수치로만 진행한다.
     */
    private static void abstractPulse(ServerLevel level, EventState state) {
        // An empty counter is reseeded with the 'start' tier before this tick's work is applied.
        int alight = state.counter("alight");
        if (alight <= 0) {
            alight = spec().tier(state.site.kind(), "start", 4);
        }
        int hands = 0;
        // Living non-defender villagers inside the site area are counted; two of them make one
        // unit of work.
        for (SectVillager villager : level.getEntitiesOfClass(SectVillager.class, state.site.area())) {
            if (villager.isAlive() && !DefenseOrders.isDefender(villager)) {
                hands++;
            }
        }
        int help = 0;
        for (ServerPlayer player : level.players()) {
            double away = player.distanceToSqr(Vec3.atCenterOf(state.site.center()));
            // A player helps when near the site with a water bucket in the main hand, or within 6
            // blocks of the centre (squared 36) with or without one; spectators never count.
            boolean near = EventActors.inside(state.site, player.blockPosition())
                    || away <= (state.site.radius() + 4) * (double) (state.site.radius() + 4);
            if (!player.isSpectator() && ((near && player.getMainHandItem().is(Items.WATER_BUCKET))
                    || away < 36)) {
                help++;
            }
        }
        // Example: 4 villagers and 1 helping player give put = 4/2 + 1 = 3.
        pulseNumbers(state, alight, hands / 2 + help);
    }

    /**
     * {@link #abstractPulse}의 수치만 — 진압이 있으면 번지지 않고, 없으면 하나 번진다.
     * 늘어난 만큼 그을림에 더한다.
     */
    static void pulseNumbers(EventState state, int alight, int put) {
        // Any work stops growth for the tick, while no work adds one, and the result is clamped to
        // 0..collapse. Example: alight 4, put 3 gives 1; alight 4, put 0 gives 5 and adds 1 to
        // 'scorched'; at 18 with collapse 18 and no work it stays 18 and nothing is added.
        int spread = put > 0 ? 0 : 1;
        int collapse = Math.max(1, state.counter("collapse"));
        int next = Mth.clamp(alight - put + spread, 0, collapse);
        state.counters.put("alight", next);
        int burned = Math.max(0, next - alight);
        if (burned > 0) {
            state.counters.merge("scorched", burned, Integer::sum);
        }
    }

    // ── 도움 ─────────────────────────────────────────────────────────────────

    private static boolean extinguishNearest(ServerLevel level, EventState state, BlockPos from, boolean any) {
        List<Spot> spots = fires(state);
        Spot best = null;
        // Radius is 64 blocks when any is true, otherwise 6; distances are squared and the
        // comparison is strict, so the first of equally near spots wins.
        double bestDist = any ? 64 * 64 : 6 * 6;
        for (Spot spot : spots) {
            double dist = spot.pos().distSqr(from);
            if (dist < bestDist) {
                bestDist = dist;
                best = spot;
            }
        }
        if (best == null) {
            return false;
        }
        // The block is cleared only if it is still fire in a loaded chunk, but the spot leaves the
        // record in every case and the call reports success.
        if (level.hasChunkAt(best.pos()) && level.getBlockState(best.pos()).is(Blocks.FIRE)) {
            level.setBlock(best.pos(), Blocks.AIR.defaultBlockState(), 3);
        }
        spots.remove(best);
        write(state, spots);
        return true;
    }

    private static double nearestFlame(EventState state, BlockPos from) {
        // MAX_VALUE when nothing is tracked, which players() reads as no fire nearby.
        double best = Double.MAX_VALUE;
        for (Spot spot : fires(state)) {
            best = Math.min(best, spot.pos().distSqr(from));
        }
        return best;
    }

    // ── 방화범 ───────────────────────────────────────────────────────────────

    /** 설정된 수만큼 방화범을 장소 둘레에 세운다. */
    private static void spawnArson(ServerLevel level, EventState state) {
        // Spawns the 'arsonists' count, each at EventActors.ring with index i+3 and 8.
        int n = spec().number("arsonists", 2);
        for (int i = 0; i < n; i++) {
            spawnArsonist(level, state, EventActors.ring(level, state, i + 3, 8));
        }
    }

    public static Mob spawnArsonist(ServerLevel level, EventState state, BlockPos at) {
        // Spawns a pillager through EventActors that is named, holds flint and steel and is tagged
        // ARSONIST, so orderArsonists can find it again.
        Mob arsonist = EventActors.spawn(level, state, EntityTypes.PILLAGER, at, true,
                mob -> {
                    mob.setCustomName(Component.translatable("murimcraft.event.fire.arsonist"));
                    mob.setCustomNameVisible(true);
                    mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.FLINT_AND_STEEL));
                    mob.addTag(ARSONIST);
                });
        // A null spawn gets no goal and is returned as null.
        if (arsonist != null) {
            arm(arsonist, state);
        }
        return arsonist;
    }

    static void orderArsonists(ServerLevel level, EventState state) {
        // Only mobs in the approach area carrying both this event's tag and ARSONIST are armed.
        String tag = HordeOrders.eventTag(state.id);
        for (Mob mob : level.getEntitiesOfClass(Mob.class, state.site.approach(),
                m -> m.isAlive() && m.entityTags().contains(tag) && m.entityTags().contains(ARSONIST))) {
            arm(mob, state);
        }
    }

    private static void arm(Mob mob, EventState state) {
        // Same pattern as orderBuckets: ArsonGoals of other states are removed, then one is added
        // at priority 1 only if none is left.
        mob.goalSelector.removeAllGoals(g -> g instanceof ArsonGoal arson && arson.state != state);
        for (WrappedGoal wrapped : mob.goalSelector.getAvailableGoals()) {
            if (wrapped.getGoal() instanceof ArsonGoal) {
                return;
            }
        }
        mob.goalSelector.addGoal(1, new ArsonGoal(mob, state));
    }

    /**
     * 장소 안에서 위가 비어 있는 가장 가까운 가연 블록({@link #flammable})을 찾는다. 없으면 null.
     */
    static BlockPos fuelNear(ServerLevel level, EventState state, BlockPos from, int reach) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scans (2·reach+1)² columns, e.g. 21×21 for reach 10, each at seven heights from three
        // below to three above; the inside-site test uses the starting height only.
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                pos.set(from.getX() + dx, from.getY(), from.getZ() + dz);
                if (!EventActors.inside(state.site, pos) || !level.hasChunkAt(pos)) {
                    continue;
                }
                for (int dy = -3; dy <= 3; dy++) {
                    pos.setY(from.getY() + dy);
                    double dist = pos.distSqr(from);
                    // Positions no closer than the best so far are skipped before any block state
                    // is read, so the first of equal distances wins.
                    if (dist >= bestDist) {
                        continue;
                    }
                    // Fuel needs air directly above, where ignite would place the flame.
                    if (flammable(level.getBlockState(pos)) && level.getBlockState(pos.above()).isAir()) {
                        // Copied because pos is reused by the loop.
                        best = pos.immutable();
                        bestDist = dist;
                    }
                }
            }
        }
        return best;
    }

    /** 추적 중인 불을 모두 끄고 기록을 지운다. */
    public static void quench(ServerLevel level, EventState state) {
        // Only tracked spots are touched; a spot in an unloaded chunk is dropped from the record
        // without its block being changed.
        for (Spot spot : fires(state)) {
            if (level.hasChunkAt(spot.pos()) && level.getBlockState(spot.pos()).is(Blocks.FIRE)) {
                level.setBlock(spot.pos(), Blocks.AIR.defaultBlockState(), 3);
            }
        }
        state.notes.remove("fires");
    }

    // ── 불 자리 추적 (state.notes "fires") ───────────────────────────────────

    private record Spot(BlockPos pos, int age) {}

    /**
     * Parses 'x,y,z,age;x,y,z,age' into a new mutable list; changes to it have no effect until
     * passed to write().
     */
    private static List<Spot> fires(EventState state) {
        String raw = state.notes.get("fires");
        List<Spot> out = new ArrayList<>();
        if (raw == null || raw.isBlank()) {
            return out;
        }
        for (String part : raw.split(";")) {
            String[] bits = part.split(",");
            // Entries without exactly four fields are skipped, as are entries whose numbers fail
            // to parse.
            if (bits.length != 4) {
                continue;
            }
            try {
                out.add(new Spot(new BlockPos(Integer.parseInt(bits[0]),
                        Integer.parseInt(bits[1]), Integer.parseInt(bits[2])),
                        Integer.parseInt(bits[3])));
            } catch (NumberFormatException ignored) {
                // 한 항목이 망가져도 나머지를 버리지 않는다.
            }
        }
        return out;
    }

    private static void write(EventState state, List<Spot> spots) {
        StringBuilder sb = new StringBuilder();
        for (Spot spot : spots) {
            if (!sb.isEmpty()) {
                sb.append(';');
            }
            // Writes the same x,y,z,age order that fires() parses.
            sb.append(spot.pos().getX()).append(',').append(spot.pos().getY()).append(',')
                    .append(spot.pos().getZ()).append(',').append(spot.age());
        }
        // An empty list removes the key, so fires() then sees null and returns an empty list.
        if (sb.isEmpty()) {
            state.notes.remove("fires");
        } else {
            state.notes.put("fires", sb.toString());
        }
    }

    /** 불이 붙는 가연재료 — 목재류, 양털, 잎, 건초, 책장. */
    static boolean flammable(BlockState state) {
        // Tags cover every log, plank, wool, leaf and wooden fence, door, slab and stair; hay and
        // bookshelves are matched by block.
        return state.is(BlockTags.LOGS) || state.is(BlockTags.PLANKS)
                || state.is(BlockTags.WOOL) || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.WOODEN_FENCES) || state.is(BlockTags.WOODEN_DOORS)
                || state.is(BlockTags.WOODEN_SLABS) || state.is(BlockTags.WOODEN_STAIRS)
                || state.is(Blocks.HAY_BLOCK) || state.is(Blocks.BOOKSHELF);
    }

    /**
     * 블록 엔티티가 없고, 스폰 보호 밖이며, 가짜 플레이어 이름의 블록 파괴 이벤트가 취소되지 않을 때만 블록을 바꾼다.
     */
    private static boolean edit(ServerLevel level, BlockPos pos, BlockState next) {
        BlockState was = level.getBlockState(pos);
        // Blocks with a block entity are never replaced.
        if (was.hasBlockEntity()) {
            return false;
        }
        // Spawn protection is tested as the Minecraft fake player when that is a ServerPlayer.
        FakePlayer minecraft = FakePlayerFactory.getMinecraft(level);
        if (minecraft instanceof ServerPlayer sp && level.getServer()
                .isUnderSpawnProtection(level, pos, sp)) {
            return false;
        }
        // Posts a break event as that fake player so listeners can cancel the change; a cancelled
        // event leaves the block as it was.
        if (NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, was, minecraft)).isCanceled()) {
            return false;
        }
        // Flag 3 updates neighbours and sends the change to clients; the result reports whether
        // the block actually changed.
        return level.setBlock(pos, next, 3);
    }

    // ── 목표 ─────────────────────────────────────────────────────────────────

    /**
     * 주민이 가장 가까운 불로 걸어가 가까워지면 끄는 목표. 15틱마다 판단한다.
     */
    public static final class BucketGoal extends Goal {
        private final Mob mob;
        private final EventState state;

        public BucketGoal(Mob mob, EventState state) {
            this.mob = mob;
            this.state = state;
            // Claims only MOVE, so the villager can still look around while walking to a fire.
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Active while the event runs and 'alight' is positive; Goal's default continue check
            // reuses this test.
            return mob.isAlive() && state.running() && state.counter("alight") > 0;
        }

        @Override
        public void tick() {
            // Acts only on ticks where tickCount is a multiple of 15.
            if (!(mob.level() instanceof ServerLevel level) || mob.tickCount % 15 != 0) {
                return;
            }
            Spot best = null;
            double bestDist = Double.MAX_VALUE;
            for (Spot spot : fires(state)) {
                double dist = mob.distanceToSqr(spot.pos().getX() + 0.5, spot.pos().getY(),
                        spot.pos().getZ() + 0.5);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = spot;
                }
            }
            if (best == null) {
                return;
            }
            // Within about 2.4 blocks (squared 6) the spot is removed through extinguishNearest,
            // which finds it at distance 0; otherwise the villager walks there at speed 1.05.
            if (bestDist < 6.0) {
                extinguishNearest(level, state, best.pos(), true);
            } else {
                EventActors.march(mob, Vec3.atCenterOf(best.pos()), 1.05);
            }
        }
    }

    /**
     * 방화범이 가까운 가연 블록으로 가서 불을 붙이고, 붙인 뒤에는 정해진 틱만큼 기다리는 목표.
     * 붙일 곳이 없으면 장소 중심으로 향한다.
     */
    public static final class ArsonGoal extends Goal {
        private final Mob mob;
        /**
         * Package-visible so arm() can match goals to their event state.
         */
        final EventState state;
        /**
         * Ticks left to wait after an ignition attempt.
         */
        private int wait;
        /**
         * Current target fuel block, or null to pick again.
         */
        private BlockPos fuel;

        public ArsonGoal(Mob mob, EventState state) {
            this.mob = mob;
            this.state = state;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Only active while block edits are allowed, so in the numeric mode arsonists hold
            // this goal without using it.
            return mob.isAlive() && state.running() && mob.level() instanceof ServerLevel level
                    && FireBehavior.griefAllowed(level);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Runs tick() every game tick so the wait countdown and the modulo-10 checks count
            // real ticks.
            return true;
        }

        @Override
        public void tick() {
            if (!(mob.level() instanceof ServerLevel level)) {
                return;
            }
            if (wait > 0) {
                wait--;
                return;
            }
            // 연료가 없거나 10틱마다 다시 고른다.
            if (fuel == null || mob.tickCount % 10 == 0) {
                // Reach is at least 1 whatever 'arsonReach' holds.
                fuel = FireBehavior.fuelNear(level, state, mob.blockPosition(),
                        Math.max(1, spec().number("arsonReach", 10)));
            }
            if (fuel == null) {
                // 붙일 곳이 없으면 멈춰 있을 때 장소 중심으로 향한다.
                if (mob.getNavigation().isDone()) {
                    EventActors.march(mob, Vec3.atCenterOf(state.site.center()), 1.0);
                }
                return;
            }
            mob.getLookControl().setLookAt(Vec3.atCenterOf(fuel));
            // Squared 9 means it keeps approaching until within 3 blocks of the fuel's centre.
            if (mob.distanceToSqr(Vec3.atCenterOf(fuel)) > 9) {
                // 멀면 다가간다 — 10틱마다, 또는 이동이 끝났을 때 경로를 다시 잡는다.
                if (mob.tickCount % 10 == 0 || mob.getNavigation().isDone()) {
                    EventActors.march(mob, Vec3.atCenterOf(fuel), 1.0);
                }
            } else {
                mob.getNavigation().stop();
                mob.swingForAttack(InteractionHand.MAIN_HAND);
                // One swing and one attempt; the sound plays only when ignite succeeds.
                if (ignite(level, state, fuel)) {
                    level.playSound(null, fuel, SoundEvents.FLINTANDSTEEL_USE,
                            SoundSource.HOSTILE, 1f, 1f);
                }
                // Target cleared and wait set either way, so a failed ignite also costs the full
                // 'arsonEvery' delay, at least 1 tick.
                fuel = null;
                wait = Math.max(1, spec().number("arsonEvery", 100));
            }
        }
    }
}
