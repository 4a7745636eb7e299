package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.config.MurimServerConfig;
import com.syrobex.murimcraft.cultivation.Insight;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Careful harvesting of wild herbs.
 *
 * <p>A plain right click on a wild herb only shows a hint. Holding shift and
 * right-clicking with an empty hand or a herb spade starts a careful harvest,
 * tracked server-side per player. The work is lost if the player stops
 * sneaking, stops pressing, moves or gets hurt. When it completes, the plant
 * is broken and its drops granted:
 * <ul>
 *   <li>A mature rooted plant may <b>flee</b> instead, wasting the work.</li>
 *   <li>A living <b>guardian</b> startles the harvester.</li>
 *   <li>At mastery tier 3 a careful harvest may yield one <b>extra herb</b>.</li>
 * </ul>
 */
public final class HerbHarvest {

    private HerbHarvest() {}

    /** Ticks between interaction packets before a harvest counts as idle. */
    public static final int REFRESH_TICKS = 8;

    /** The spade shortens careful work. */
    public static final double SPADE_FACTOR = 2.0 / 3.0;

    /** Mastery tier 3: chance that a careful harvest yields one extra herb. */
    public static final float TIER3_EXTRA_HERB = 0.25f;

    /** Mastery tier 2: careful work is quicker by this factor. */
    public static final double TIER2_SPEED = 1.25;

    /**
     * Squared distance a harvester may drift before the harvest is abandoned.
     */
    private static final double MOVE_LIMIT_SQ = 0.25;

    /** Minimum ticks between two harvest hints to the same player. */
    private static final int HINT_GAP_TICKS = 60;

    /** Decides whether a rooted plant flees a careful harvest; replaceable. */
    public static volatile RootFlee ROOT_FLEE = HerbRootFlee::tryFlee;

    /** The root-flee hook {@code completeCareful} polls. */
    @FunctionalInterface
    public interface RootFlee {
        boolean tryFlee(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player);
    }

    private record Session(
            BlockPos pos,
            long start,
            long last,
            double x,
            double y,
            double z,
            float health,
            boolean spade
    ) {
        /**
         * Returns a copy with only the last-press tick moved; start, anchor position, health and
         * tool are kept, so progress keeps counting from the first press.
         */
        Session refreshed(long now) {
            return new Session(pos, start, now, x, y, z, health, spade);
        }
    }

    /**
     * Keyed by player UUID, so a player holds at most one harvest at a time; a press on another
     * position replaces it. Plain HashMap, so only touch it from the server thread.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /** The harvest message nags once per cooldown, not once per click. */
    private static final Map<UUID, Long> HINTED = new HashMap<>();

    /** The forager whose harvest is being resolved, if any. */
    private static ServerPlayer actor;
    /**
     * careful and startled are only meaningful while actor is set; they are saved and restored
     * around every drop call.
     */
    private static boolean careful;
    private static boolean startled;

    static void register() {
        NeoForge.EVENT_BUS.addListener(HerbHarvest::onUse);
        NeoForge.EVENT_BUS.addListener(HerbHarvest::onPlayerTick);
    }

    /**
     * The chance a rooted wild herb flees a careful harvest, read from the
     * server config.
     */
    public static double fleeChance() {
        return MurimServerConfig.HERB_ROOT_FLEE_CHANCE.get();
    }

    // ---- loot-table callbacks -----------------------------------------------------

    /** True while {@code entity} is the player whose harvest drops are being resolved. */
    public static boolean isHarvesting(Entity entity) {
        return entity != null && entity == actor;
    }

    /** True when the current harvest is a careful one. */
    public static boolean isCareful(Entity entity) {
        return isHarvesting(entity) && careful;
    }

    /** True when the current harvest found its guardian alive. */
    public static boolean isStartled(Entity entity) {
        return isHarvesting(entity) && startled;
    }

    /**
     * Drops a wild herb through its loot table, with {@code player} set as the
     * harvester so loot conditions can read the harvest state. Records the
     * plant for regrowth. The caller removes the block.
     *
     * <p>{@code carefulHarvest} enables the {@link #TIER3_EXTRA_HERB} roll.
     */
    public static void drop(ServerLevel level, BlockPos pos, BlockState state,
                            ServerPlayer player, BlockEntity blockEntity,
                            boolean carefulHarvest) {
        if (player instanceof FakePlayer) {
            return;
        }
        // Saves the previous harvest state so a nested drop, such as one started from inside a
        // loot callback, restores the outer harvest instead of clearing it.
        var prevActor = actor;
        var prevCareful = careful;
        var prevStartled = startled;
        actor = player;
        careful = carefulHarvest;
        // Read before the loot table runs so loot conditions can see isStartled during
        // Block.getDrops.
        startled = HerbGuardians.guardianAlive(level, blockEntity);
        if (startled) {
            player.sendSystemMessage(Component.translatable("murimcraft.herb.startled"), true);
        }
        try {
            WildHerbs.of(state.getBlock())
                    .ifPresent(sp -> HerbRegrowth.get(level).record(pos, sp.id(),
                            state.getValue(WildHerbBlock.BRACKET), level.getGameTime()));
            // The extra herb is rolled once per harvest, not per stack; at tier 3 with a 0.25
            // chance, about one careful harvest in four adds a single item.
            boolean extra = carefulHarvest && HerbalistAttachments.mastery(player).tier() >= 3
                            && level.getRandom().nextFloat() < TIER3_EXTRA_HERB;
            for (ItemStack stack : Block.getDrops(state, level, pos, blockEntity, player, player.getMainHandItem())) {
                // Only the first dropped stack grows by one, even when the loot table returns
                // several stacks.
                if (extra) {
                    stack.grow(1);
                    extra = false;
                }

                Block.popResource(level, pos, stack);
            }

        } finally {
            actor = prevActor;
            careful = prevCareful;
            startled = prevStartled;
        }
    }

    // ---- the careful harvest, resolved ---------------------------------------------

    /**
     * Brings a careful harvest to its end. A mature rooted plant may flee
     * instead; otherwise the plant is broken, its drops granted and the
     * harvest counted towards mastery.
     *
     * @return true if the harvest was completed (plant removed, drops granted)
     */
    public static boolean completeCareful(ServerLevel level, BlockPos pos, ServerPlayer player, boolean spade) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof WildHerbBlock block) || player instanceof FakePlayer) {
            return false;
        }
        // Honour protections that cancel ordinary block breaks.
        if (NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, state, player)).isCanceled()) {
            return false;
        }
        // Mature rooted plants may flee the harvest.
        if (block.form() == Herb.Form.ROOT
            && state.getValue(WildHerbBlock.BRACKET) >= 4
            && ROOT_FLEE.tryFlee(level, pos, state, player)) {
            return false;
        }
        // Read before destroyBlock removes it; the block entity carries the guardian checked in
        // drop.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // The false argument skips vanilla drops; drop() pops them through the loot table with the
        // harvest state set.
        level.destroyBlock(pos, false, player);
        drop(level, pos, state, player, blockEntity, true);
        learnFrom(level, pos, state, player);
        if (spade) {
            // Spade wear comes only after a completed harvest, never after a flee or a cancelled
            // break.
            player.getMainHandItem().hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
        }
        return true;
    }

    /**
     * Grants mastery points for the harvest (+10 for the first of a species),
     * counts insight for mature herbs, and drops seeds once per position when
     * the player's mastery covers the herb.
     */
    private static void learnFrom(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player) {
        var species = WildHerbs.of(state.getBlock());
        if (species.isEmpty()) return;

        var herb = Herbs.lookup(level.registryAccess(), species.get().herbId());
        if (herb.isEmpty()) return;

        String id = species.get().id();
        int bracket = state.getValue(WildHerbBlock.BRACKET);
        // Read before the update below adds the species, so the +10 bonus and the codex message
        // come once per species.
        boolean first = !HerbalistAttachments.mastery(player).knows(id);
        int gained = HerbalistMastery.harvestPoints(herb.get().tier(), bracket) + (first ? 10 : 0);
        var mastery = HerbalistAttachments.update(player, m -> (first ? m.withSpecies(id) : m).withPoints(gained));

        if (bracket >= 3) Insight.harvested(player);

        if (first) {
            player.sendSystemMessage(Component.translatable(
                    "murimcraft.herbalist.codex",
                    Component.translatable("item.murimcraft." + id),
                    gained));
        }

        // Uses the tier after the points just gained, so a harvest that raises the tier can
        // already drop seeds.
        if (!HerbalistMastery.coversSeeds(mastery.tier(), herb.get())) return;
        // markSeeded returns false on a repeat, so a position drops seeds at most once for the
        // life of the saved data.
        if (HerbLedger.get(level).markSeeded(pos)) {
            // Between one and two seeds, as nextInt(2) yields 0 or 1.
            ItemStack seed = herb.get().seed()
                    .map(item -> new ItemStack(BuiltInRegistries.ITEM.getValue(item), 1 + level.getRandom().nextInt(2)))
                    // Without a seed item, a young herb of the same kind drops instead.
                    .orElseGet(() -> HerbAge.with(new ItemStack(BuiltInRegistries.ITEM.getValue(herb.get().item())), 0));
            Block.popResource(level, pos, seed);
        }
    }

    // ---- careful ceremony --------------------------------------------------------

    /**
     * Total ticks of sustained work for one careful harvest: the herb's own
     * careful seconds (3 when unknown), shortened by the spade.
     */
    public static int carefulTicks(ServerLevel level, BlockState state, boolean spade) {
        return carefulTicks(level, state, spade, 0);
    }

    /**
     * {@code harvesterTier} is the harvester's mastery tier: from tier 2 on,
     * careful work is quicker by {@link #TIER2_SPEED}.
     */
    public static int carefulTicks(ServerLevel level, BlockState state, boolean spade, int harvesterTier) {
        double seconds = WildHerbs.of(state.getBlock())
                .flatMap(sp -> Herbs.lookup(level.registryAccess(), sp.herbId()))
                .map(h -> (double) h.harvest().carefulSeconds())
                .orElse(3.0);
        double factor = (spade ? SPADE_FACTOR : 1.0) / (harvesterTier >= 2 ? TIER2_SPEED : 1.0);
        // A 3-second herb at 20 ticks per second with the spade and tier 2 gives 3 × 20 × (2/3) /
        // 1.25 = 32 ticks. The floor of 1 prevents division by zero in press.
        return Math.max(1, (int) Math.round(seconds * 20.0 * factor));
    }

    /**
     * One interaction packet arrived from {@code player} aiming at {@code pos}.
     * Starts, refreshes, or completes the harvest.
     *
     * @return 0..1 progress after this press (0 = no wild crop targeted or the harvest failed)
     */
    public static float press(ServerLevel level, BlockPos pos, ServerPlayer player, boolean spade, long now) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof WildHerbBlock) || player instanceof FakePlayer) {
            return 0f;
        }

        Session s = SESSIONS.get(player.getUUID());
        // A new session starts on a first press, a different position, a gap longer than
        // REFRESH_TICKS, or a swapped tool, so switching to the spade midway cannot keep earlier
        // progress.
        if (s == null || !s.pos.equals(pos) || now - s.last > REFRESH_TICKS || s.spade != spade) {
            s = new Session(pos, now, now,
                    player.getX(), player.getY(), player.getZ(), player.getHealth(), spade);
        }
        s = s.refreshed(now);

        int need = carefulTicks(level, state, spade, HerbalistAttachments.mastery(player).tier());
        // The start tick is fixed at the first press, so progress follows elapsed game time, not
        // the number of packets.
        float progress = Math.min(1f, (float) (now - s.start) / need);
        if (progress >= 1f) {
            // Removed before completeCareful, so a failed or fled harvest also ends the session
            // and the next press starts again from zero.
            SESSIONS.remove(player.getUUID());
            return completeCareful(level, pos, player, spade) ? 1f : 0f;
        }
        SESSIONS.put(player.getUUID(), s);
        // The action bar is refreshed every fourth tick since the start to limit messages.
        if ((now - s.start) % 4 == 0) {
            player.sendSystemMessage(progressBar(progress), true);
        }
        return progress;
    }

    private static Component progressBar(float progress) {
        // Ten segments: 0.46 progress gives 5 bars, 5 dots and 46 percent.
        int n = Math.round(progress * 10);
        return Component.translatable("murimcraft.herb.harvest.progress",
                "|".repeat(n) + "·".repeat(10 - n),
                Math.round(progress * 100));
    }

    private static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide()) return;
        // The off hand must not double-fire.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)) return;
        if (!(level.getBlockState(event.getPos()).getBlock() instanceof WildHerbBlock)) return;

        ItemStack held = player.getMainHandItem();
        boolean spade = held.is(AlchemyItems.HERB_SPADE.get());
        // Harvests are barehand work, or with the spade. Anything else in
        // hand is probably a tool the owner meant for the block.
        if (!held.isEmpty() && !spade) return;

        // Cancelled before the permission and sneak checks, so even a hint-only click does not
        // reach the block's own use.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS_SERVER);

        // Fake players and players who may not build harvest nothing.
        if (player instanceof FakePlayer) {
            return;
        }

        if (!player.getAbilities().mayBuild) {
            return;
        }

        // Harvesting needs a held shift-press; a plain click only explains that.
        if (!player.isShiftKeyDown()) {
            long now = level.getGameTime();
            Long last = HINTED.get(player.getUUID());
            // Only a gap longer than 60 ticks sends another hint; the tick is recorded per player
            // until clearSessions.
            if (last == null || now - last > HINT_GAP_TICKS) {
                HINTED.put(player.getUUID(), now);
                player.sendSystemMessage(Component.translatable("murimcraft.herb.harvest.hint"), true);
            }
            return;
        }

        press(level, event.getPos(), player, spade, level.getGameTime());
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // Sessions are anchored at the position and health of their first press; drifting more
        // than 0.5 blocks or losing any health ends them.
        if (SESSIONS.isEmpty() || !(event.getEntity() instanceof ServerPlayer player)) return;
        Session s = SESSIONS.get(player.getUUID());
        if (s == null) return;

        long now = player.level().getGameTime();
        double dx = player.getX() - s.x, dy = player.getY() - s.y, dz = player.getZ() - s.z;
        boolean moved = dx * dx + dy * dy + dz * dz > MOVE_LIMIT_SQ;
        boolean hurt = player.getHealth() < s.health;

        // Stopping for any reason simply lets the session lapse.
        if (now - s.last > REFRESH_TICKS || moved || hurt || !player.isShiftKeyDown()) {
            SESSIONS.remove(player.getUUID());
            if (moved || hurt) {
                player.sendSystemMessage(Component.translatable("murimcraft.herb.harvest.interrupted"), true);
            }
        }
    }

    /** Drops every in-flight harvest and every pending hint. */
    public static void clearSessions() {
        SESSIONS.clear();
        HINTED.clear();
    }
}
