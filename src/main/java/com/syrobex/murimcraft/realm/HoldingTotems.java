package com.syrobex.murimcraft.realm;

import com.mojang.logging.LogUtils;
import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.perf.PerfLog;
import com.syrobex.murimcraft.realm.vassal.Vassals;
import com.syrobex.murimcraft.village.seat.SeatHoldings;
import com.syrobex.murimcraft.war.WarAnnounce;
import com.syrobex.murimcraft.war.WarCasualties;
import com.syrobex.murimcraft.war.WarHooks;
import com.syrobex.murimcraft.war.WarLedger;
import com.syrobex.murimcraft.war.WarSides;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/** A holding's totem: the block that stands for a holding in the world. It is never broken;
 *  a faction at war with the owner wears it down and captures the holding when it falls.
 *  Loaded holding chunks get their totem placed (or re-synced) on the next server tick. */
public final class HoldingTotems {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Health fraction below which the totem sounds its low warning once. */
    static final float LOW = 0.25F;

    private HoldingTotems() {
    }

    public enum Result { NOT_A_TOTEM, INVULNERABLE, DAMAGED, CAPTURED }

    /** Overworld chunks loaded since the last tick, checked for their totem on the next server tick. */
    private static final List<ChunkPos> PENDING = new ArrayList<>();

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            if (PENDING.isEmpty()) {
                return;
            }
            // Snapshot and clear before working. Placing a totem or quest giver can load a chunk
            // and append to PENDING while we iterate, and such chunks are picked up next tick.
            List<ChunkPos> now = List.copyOf(PENDING);
            PENDING.clear();
            ServerLevel level = e.getServer().overworld();
            RealmLedger ledger = RealmLedger.get(e.getServer());
            for (ChunkPos pos : now) {
                // Only chunks that are still loaded; never force-load one here.
                LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x(), pos.z());
                if (chunk == null) {
                    continue;
                }
                Optional<BlockPos> totem = ensure(level, ledger, chunk);
                // Quest givers are ensured only when a totem stands or was just placed here.
                Holding h = totem.isEmpty() ? null
                        : ledger.holding(new HoldingId(level.dimension().identifier(), pos.x(), pos.z())).orElse(null);
                if (h != null) {
                    QuestGivers.ensure(level, h, totem.get());
                }
            }
        });
        NeoForge.EVENT_BUS.addListener(HoldingTotems::onLeftClick);
        NeoForge.EVENT_BUS.addListener(HoldingTotems::onBreak);
        NeoForge.EVENT_BUS.addListener(HoldingTotems::onSpawn);
    }

    private static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.getBlockState(event.getPos()).is(HoldingTotemBlock.BLOCK.get())) {
            return;
        }
        // The click is cancelled before the START check, so held or aborted clicks never make
        // break progress either.
        event.setCanceled(true);                   // no break progress, ever
        if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) {
            return;                                 // the blow lands once per click
        }
        // A swing, charged by the attack cooldown the same way a melee attack is:
        // a flick chips, a full power swing is the real blow.
        Player player = event.getEntity();
        // Read the charge before resetting the ticker. Swapping these two lines would always read
        // an empty charge.
        float strength = player.getAttackStrengthScale(0.5F);
        player.resetAttackStrengthTicker();
        player.swing(event.getHand(), player.getItemInHand(event.getHand()).getAttackAnimation(), false);
        // Damage scale grows with the square of the charge: strength 0 gives 0.2, 0.5 gives 0.4,
        // 1.0 gives the full 1.0. So a flick still lands a fifth of a blow.
        float scale = 0.2F + strength * strength * 0.8F;
        hit(level, event.getPos(), player, CombatDamage.blow(level, player) * scale);
    }

    private static void onBreak(BreakBlockEvent event) {
        // Totems are never broken.
        if (event.getState().is(HoldingTotemBlock.BLOCK.get())) {
            event.setCanceled(true);
        }
    }

    /** True when {@code attacker} is a different faction in an active war with {@code owner}. */
    public static boolean atWar(ServerLevel level, Identifier attacker, Identifier owner) {
        return attacker != null && !attacker.equals(owner)
                && WarLedger.get(level.getServer()).state().activeBetween(attacker, owner).isPresent();
    }

    /** The attacker's faction, or null when they have none. */
    static Identifier factionOf(ServerLevel level, LivingEntity attacker) {
        return WarCasualties.sectOf(attacker, level.getServer());
    }

    /** The side someone fights on against {@code owner}'s holding, as resolved by {@link WarSides};
     *  just the faction when either is unknown. */
    public static Identifier sideOf(ServerLevel level, LivingEntity attacker, Identifier owner) {
        Identifier sect = factionOf(level, attacker);
        return sect == null || owner == null
                ? sect
                : WarSides.resolve(WarLedger.get(level.getServer()).state(), sect, owner);
    }

    /** Hit a totem for {@code amount} on behalf of the attacker's faction. */
    public static Result hit(ServerLevel level, BlockPos pos, LivingEntity attacker, float amount) {
        Identifier sect = factionOf(level, attacker);
        return hitFor(level, pos, sect, amount);
    }

    /** Hit a totem on behalf of a faction. Only a side at war with the owner can damage it;
     *  at zero health the holding is captured. */
    public static Result hitFor(ServerLevel level, BlockPos pos, Identifier sect, float amount) {
        if (!(level.getBlockEntity(pos) instanceof HoldingTotemBlockEntity totem) || !totem.bound()) {
            return Result.NOT_A_TOTEM;
        }
        RealmLedger ledger = RealmLedger.get(level.getServer());
        Holding h = ledger.holding(totem.holdingId(level)).orElse(null);
        Identifier owner = h == null ? null : Identifier.tryParse(h.faction());
        // The taker is the side the faction fights on against this owner, not the raw faction. The
        // war check and the capture both use that side.
        Identifier taker = sect == null || owner == null
                ? sect
                : WarSides.resolve(WarLedger.get(level.getServer()).state(), sect, owner);
        // Any holding whose owner is missing, or whose faction string doesn't parse, is
        // invulnerable to everyone. The clang plays either way so the swing is still heard.
        if (h == null || owner == null || !atWar(level, taker, owner)) {
            level.playSound(null, pos, SoundEvents.ANVIL_PLACE, SoundSource.BLOCKS, 0.4f, 1.9f);
            return Result.INVULNERABLE;
        }
        // Keep the totem's faction in step with the ledger.
        if (!h.faction().equals(totem.faction)) {
            totem.faction = h.faction();
        }
        // Every accepted hit removes at least 1 hp, so even a 0.2-scaled flick wears the totem
        // down. For example, 0.4 rounds to 0 and is raised to 1.
        int dealt = Math.max(1, Math.round(amount));
        long now = level.getGameTime();
        totem.hp = Math.max(0, totem.hp - dealt);
        totem.lastHit = now;
        totem.damaged = true;
        // The fraction is taken after the hp drop, so the pitch and the low warning reflect the
        // health this blow leaves.
        float fraction = totem.fraction();
        // Hp is clamped at zero above, so this is the falling blow. Capture returns before the
        // strike sound or sync, and transfer does its own sync.
        if (totem.hp <= 0) {
            return capture(level, pos, totem, ledger, h, taker, owner);
        }
        // Each strike rings; the pitch falls as the totem wears down.
        float pitch = 0.5f + 0.5f * fraction + level.getRandom().nextFloat() * 0.15f;
        level.playSound(null, pos, SoundEvents.AMETHYST_CLUSTER_HIT, SoundSource.BLOCKS, 1.4f, pitch);
        level.sendParticles(ParticleTypes.CRIT,
                pos.getX() + 0.5, pos.getY() + 1.6, pos.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0.2);
        // The low warning fires once per binding. Only transfer clears the flag, so a totem that
        // heals back above LOW does not warn again.
        if (fraction < LOW && !totem.lowWarned()) {
            totem.lowWarned(true);
            level.playSound(null, pos, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1.6f, 0.6f);
        }
        totem.sync();                  // the nameplate's number drops
        return Result.DAMAGED;
    }

    /** Consequences of a capture: war score (when {@code score}), the announcement, and a
     *  {@link HoldingCapturedEvent} for everything else that reacts to it. */
    public static void captured(ServerLevel level, BlockPos pos, Holding h, Identifier taker,
            Identifier loser, boolean score) {
        if (score) {
            WarHooks.siteCaptured(level.getServer(), taker, loser,
                    5 + h.tier.ordinal());
        }
        WarAnnounce.captured(level.getServer(), h.name, taker, loser);
        NeoForge.EVENT_BUS.post(new HoldingCapturedEvent(level, pos, h, taker, loser));
    }

    /** Move one holding to a new faction in the ledger and, if its totem is loaded (or given),
     *  re-bind the totem to the taker at full health. Does not announce or post the event — the
     *  caller owns those. Returns the old faction, or empty if nothing changed. */
    public static Optional<String> transfer(ServerLevel level, RealmLedger ledger, Holding h,
                                            Identifier taker, HoldingTotemBlockEntity known) {
        // The ledger capture runs first. When it reports no change, the totem and vassals are left
        // as they are.
        Optional<String> old = ledger.capture(h.id, taker.toString());
        if (old.isEmpty()) {
            return old;
        }
        Vassals.lost(level.getServer(), old.get());
        // Capture passes the struck totem itself. Conquer passes null and falls back to a lookup
        // in the loaded chunk.
        HoldingTotemBlockEntity totem = known != null ? known
                : totemOf(level, h).orElse(null);
        if (totem == null) {
            return old;
        }
        long now = level.getGameTime();
        // Hp, damage and warning state all reset so the new owner starts at full health. Capture
        // time and last hit are both set to now.
        totem.previousFaction = old.get();
        totem.faction = taker.toString();
        totem.capturedAt = now;
        totem.lastHit = now;
        totem.hp = totem.maxHp;
        totem.damaged = false;
        totem.lowWarned(false);
        totem.clearBar();
        totem.sync();                  // the nameplate changes hands
        QuestGivers.ensure(level, h, totem.getBlockPos());
        return old;
    }

    /** The holding's bound totem, if its chunk is loaded. Never loads a chunk. */
    public static Optional<HoldingTotemBlockEntity> totemOf(ServerLevel level, Holding h) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(h.id.chunkX(), h.id.chunkZ());
        if (chunk == null) {
            return Optional.empty();
        }
        for (BlockEntity be : chunk.getBlockEntities().values()) {
            if (be instanceof HoldingTotemBlockEntity t && t.bound()
                    && t.chunkX == h.id.chunkX() && t.chunkZ == h.id.chunkZ()) {
                return Optional.of(t);
            }
        }
        return Optional.empty();
    }

    /** The falling blow: transfer the holding, play the capture effects and score it. */
    private static Result capture(ServerLevel level, BlockPos pos, HoldingTotemBlockEntity totem,
                                  RealmLedger ledger, Holding h, Identifier taker, Identifier loser) {
        // The return value is not checked here. The totem was just struck and found bound, with
        // the owner at war, so the ledger is expected to change.
        transfer(level, ledger, h, taker, totem);
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 1.6;
        double z = pos.getZ() + 0.5;
        level.sendParticles(ParticleTypes.END_ROD,
                x, y, z, 60, 0.6, 0.6, 0.6, 0.25);
        level.sendParticles(ParticleTypes.CRIT,
                x, y, z, 40, 0.5, 0.5, 0.5, 0.6);
        level.playSound(null, pos, SoundEvents.GLASS_BREAK,
                SoundSource.BLOCKS, 2.0f, 0.5f);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_BREAK,
                SoundSource.BLOCKS, 2.0f, 0.6f);
        level.playSound(null, pos, SoundEvents.BEACON_ACTIVATE,
                SoundSource.BLOCKS, 2.0f, 1.3f);
        // Capture by blow always scores, unlike conquer, where the caller decides.
        captured(level, pos, h, taker, loser, true);
        return Result.CAPTURED;
    }

    /** Capture a holding straight in the ledger, without a fight at the totem. Re-binds the totem
     *  if its chunk is loaded and fires the capture consequences. Returns the old faction, or empty
     *  when nothing changed. */
    public static Optional<String> conquer(ServerLevel level, RealmLedger ledger, Holding h,
                                           Identifier taker, boolean score) {
        // The loser is parsed before transfer, because transfer rewrites the holding's faction.
        Identifier loser = Identifier.tryParse(h.faction());
        Optional<String> old = transfer(level, ledger, h, taker, null);
        // An unparsable old faction still transfers, but nothing is announced or scored.
        if (old.isEmpty() || loser == null) {
            return old; // nothing changed, nothing announces
        }
        // Without a loaded totem, the capture is placed at the holding's center at sea level.
        BlockPos pos = totemOf(level, h).map(HoldingTotemBlockEntity::getBlockPos)
                .orElseGet(() -> new BlockPos(h.x, level.getSeaLevel(), h.z));
        captured(level, pos, h, taker, loser, score);
        return old;
    }

    /** Queue a loaded overworld chunk for totem work on the next server tick. */
    static void onLoaded(ServerLevel level, LevelChunk chunk) {
        // Only overworld chunks are queued. The tick handler works in the overworld alone.
        if (level.dimension() == Level.OVERWORLD) {
            PENDING.add(chunk.getPos());
        }
    }

    /** Totem work for a loaded chunk: syncs an existing bound totem, or places one for a confirmed
     *  holding. Returns the totem's position when one stands here. */
    public static Optional<BlockPos> ensure(ServerLevel level, RealmLedger ledger, LevelChunk chunk) {
        Holding h = ledger.holding(
                new HoldingId(level.dimension().identifier(), chunk.getPos().x(), chunk.getPos().z()))
                .orElse(null);
        // Only a confirmed holding gets a totem.
        if (h == null || !h.confirmed()) {
            return Optional.empty();
        }
        // Already placed: sync its faction and name.
        for (BlockEntity be : chunk.getBlockEntities().values()) {
            if (be instanceof HoldingTotemBlockEntity t && t.bound()
                    && t.chunkX == h.id.chunkX() && t.chunkZ == h.id.chunkZ()) {
                // The ledger is the source of truth. The totem's faction and name are overwritten
                // from it on every load.
                if (!t.faction().equals(h.faction())) {
                    t.faction = h.faction();
                }
                t.holdingName = h.name;
                t.sync();
                return Optional.of(t.getBlockPos());
            }
        }
        // The seat's own spot first, then open ground or the hall, and as a last resort the
        // surface at the center, climbing up to 8 blocks for a replaceable one.
        BlockPos pos = SeatHoldings.totem(level, h).or(() ->
                groundOrHall(level, h.x, h.z)).orElseGet(() -> {
            // Last resort: start at the heightmap surface and climb at most 8 blocks. The spot may
            // still be solid, which the check below catches.
            BlockPos at = new BlockPos(h.x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, h.x, h.z), h.z);
            int i = 0;
            while (i < 8 && !level.getBlockState(at).canBeReplaced()) {
                at = at.above();
                i++;
            }
            return at;
        });
        // Every candidate source can yield a non-replaceable spot, so all of them are checked once
        // here.
        if (!level.getBlockState(pos).canBeReplaced()) {
            LOGGER.warn("Holding totem: no place for {} ({} of {}) near {},{}",
                    h.name, h.tier.getSerializedName(), h.faction(), h.x, h.z);
            return Optional.empty();
        }
        level.setBlock(pos, HoldingTotemBlock.BLOCK.get().defaultBlockState(), Block.UPDATE_ALL);
        // If the block entity isn't there after setBlock, the placed block stays unbound and empty
        // is returned.
        if (level.getBlockEntity(pos) instanceof HoldingTotemBlockEntity totem) {
            totem.bind(h);
            PerfLog.log(
                    "Holding totem: {} ({} of {}) at {} on {}",
                    h.name, h.tier.getSerializedName(), h.faction(), pos.toShortString(),
                    level.getBlockState(pos.below()).getBlock().getDescriptionId());
            return Optional.of(pos);
        }
        return Optional.empty();
    }

    // ===== Wards: the protected area around each standing totem =====

    /** Live wards, by dimension: totem position → guarded radius. Entries whose totem is
     *  unloaded or gone are dropped lazily when read. */
    private static final Map<ResourceKey<Level>, Map<BlockPos, Integer>> WARDS = new ConcurrentHashMap<>();

    /** Search radius around a column's center for open ground. */
    static final int SEARCH = 16;
    /** Blocks under the floor that must be sturdy for it to count as ground. */
    static final int SUPPORT = 3;
    /** How far above the lowest open spot a candidate may stand. */
    static final int GROUND_SLACK = 2;

    static void warded(ServerLevel level, BlockPos pos, int radius) {
        WARDS.computeIfAbsent(level.dimension(), k -> new ConcurrentHashMap<>()).put(pos.immutable(), radius);
    }

    static void unwarded(ServerLevel level, BlockPos pos) {
        Map<BlockPos, Integer> m = WARDS.get(level.dimension());
        if (m != null) {
            m.remove(pos);
        }
    }

    /** Wards whose totem stands within {@code range} of {@code at}, dropping dead entries on the way. */
    public static List<BlockPos> near(ServerLevel level, Vec3 at, double range) {
        List<BlockPos> out = new ArrayList<>();
        Map<BlockPos, Integer> m = WARDS.get(level.dimension());
        if (m == null) {
            return out;
        }
        for (Iterator<Map.Entry<BlockPos, Integer>> it = m.entrySet().iterator(); it.hasNext(); ) {
            BlockPos p = it.next().getKey();
            // Entries are pruned lazily. An unloaded or replaced totem drops its ward the first
            // time anyone reads the map.
            if (!level.isLoaded(p) || !level.getBlockState(p).is(HoldingTotemBlock.BLOCK.get())) {
                it.remove();
                continue;
            }
            if (Vec3.atCenterOf(p).distanceToSqr(at) <= range * range) {
                out.add(p);
            }
        }
        return out;
    }

    /** A nearby totem whose ward the attacker stands in and whose owner their side is at war with. */
    public static Optional<BlockPos> assaultTarget(ServerLevel level, LivingEntity attacker) {
        if (factionOf(level, attacker) == null) {
            return Optional.empty();
        }
        RealmLedger ledger = RealmLedger.get(level.getServer());
        // The outer query is a 160-block sphere from the totem's center. Within it, each ward's
        // own radius is checked on the horizontal plane only.
        for (BlockPos p : near(level, attacker.position(), 160.0)) {
            if (level.getBlockEntity(p) instanceof HoldingTotemBlockEntity t && t.bound()) {
                double dx = attacker.getX() - (p.getX() + 0.5);
                double dz = attacker.getZ() - (p.getZ() + 0.5);
                if (dx * dx + dz * dz > (double) t.radius() * t.radius()) {
                    continue;
                }
                Identifier owner = ledger.holding(t.holdingId(level))
                        .map(h -> Identifier.tryParse(h.faction())).orElse(null);
                // Attackers with no faction were turned away above, so sideOf never resolves a
                // null faction here.
                if (owner != null && atWar(level, sideOf(level, attacker, owner), owner)) {
                    return Optional.of(p);
                }
            }
        }
        return Optional.empty();
    }

    /** True when a ward's bubble reaches this point. */
    public static boolean inArea(ServerLevel level, double x, double y, double z) {
        Map<BlockPos, Integer> m = WARDS.get(level.dimension());
        if (m == null) {
            return false;
        }
        boolean hit = false;
        // Blocks are read and dead entries pruned only on the server thread.
        boolean live = level.getServer().isSameThread();
        // The loop runs to the end even after a hit, so every dead entry is pruned in one pass.
        for (Iterator<Map.Entry<BlockPos, Integer>> it = m.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<BlockPos, Integer> e = it.next();
            if (live && (!level.isLoaded(e.getKey()) || !level.getBlockState(e.getKey()).is(HoldingTotemBlock.BLOCK.get()))) {
                it.remove();
                continue;
            }
            double r = e.getValue();
            double dx = x - (e.getKey().getX() + 0.5);
            double dz = z - (e.getKey().getZ() + 0.5);
            // The ward is a cylinder: a horizontal radius r, plus a vertical reach of r measured
            // from the totem's block Y.
            if (dx * dx + dz * dz <= r * r && Math.abs(y - e.getKey().getY()) <= r) {
                hit = true;
            }
        }
        return hit;
    }

    /** Cancels world spawns of hostile mobs inside a ward. */
    private static void onSpawn(FinalizeSpawnEvent event) {
        if (!(event.getEntity() instanceof Enemy)) {
            return;
        }
        // Only world spawns; summoned or spawner mobs are left alone.
        EntitySpawnReason why = event.getSpawnType();
        // Only these spawn reasons are blocked. Spawners, spawn eggs, commands and other
        // deliberate spawns are left alone.
        if (why != EntitySpawnReason.NATURAL
                && why != EntitySpawnReason.CHUNK_GENERATION
                && why != EntitySpawnReason.PATROL
                && why != EntitySpawnReason.REINFORCEMENT
                && why != EntitySpawnReason.JOCKEY) {
            return;
        }
        if (inArea(event.getLevel().getLevel(), event.getX(), event.getY(), event.getZ())) {
            event.setSpawnCancelled(true);
        }
    }

    // ===== Placement =====

    /** Natural terrain blocks that count as a floor even without a sturdy top face. */
    static boolean natural(BlockState s) {
        return s.is(BlockTags.DIRT) || s.is(BlockTags.SAND)
                || s.is(BlockTags.BASE_STONE_OVERWORLD)
                || s.is(Blocks.DIRT_PATH)
                || s.is(Blocks.GRAVEL)
                || s.is(Blocks.SNOW_BLOCK)
                || s.is(Blocks.TERRACOTTA);
    }

    /** Open ground in the center's chunk: a solid floor with a replaceable spot and two blocks of
     *  air above it. */
    public static Optional<BlockPos> openGround(ServerLevel level, int cx, int cz) {
        // Among the open spots, keep those near the lowest one, then take the closest to center.
        List<BlockPos> spots = new ArrayList<>();
        int low = Integer.MAX_VALUE;
        for (int dx = -SEARCH; dx <= SEARCH; dx++) {
            for (int dz = -SEARCH; dz <= SEARCH; dz++) {
                int x = cx + dx, z = cz + dz;
                // Columns are limited to the center's own chunk, and to loaded chunks, so no chunk
                // is loaded. A 33×33 search is clipped to at most 16×16.
                if (x >> 4 != cx >> 4 || z >> 4 != cz >> 4 || !level.hasChunk(x >> 4, z >> 4)) {
                    continue;
                }
                BlockPos pos = new BlockPos(x, level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
                if (!ground(level, pos.below())) {
                    continue;
                }
                if (!level.getBlockState(pos).canBeReplaced()
                        || !level.getBlockState(pos.above()).isAir()
                        || !level.getBlockState(pos.above(2)).isAir()) {
                    continue;
                }
                spots.add(pos);
                low = Math.min(low, pos.getY());
            }
        }
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos pos : spots) {
            // Spots more than GROUND_SLACK above the lowest open spot are dropped. For example,
            // with a lowest of 64, only Y 64 to 66 remain, which keeps the totem off roofs and
            // treetops.
            if (pos.getY() > low + GROUND_SLACK) {
                continue;
            }
            double dx = pos.getX() - cx;
            double dz = pos.getZ() - cz;
            double d = dx * dx + dz * dz;
            // A strict less-than keeps the first spot found on distance ties, so the scan order, x
            // then z from the low side, breaks ties.
            if (d < bestD) {
                bestD = d;
                best = pos;
            }
        }
        return Optional.ofNullable(best);
    }

    /** Open ground, unless a holding hall sits lower than it (or there is no open ground) and has
     *  a spot for the totem inside. */
    static Optional<BlockPos> groundOrHall(ServerLevel level, int cx, int cz) {
        Optional<BlockPos> open = openGround(level, cx, cz);
        Optional<HoldingHall.Hall> hall = HoldingHall.of(level, cx, cz);
        // The hall wins when there is no open ground, or when the ground sits more than
        // GROUND_SLACK above the hall floor. If the hall has no inside spot, open ground is used
        // after all.
        if (hall.isPresent() && (open.isEmpty() || open.get().getY() > hall.get().y() + GROUND_SLACK)) {
            Optional<BlockPos> inside = hall.get().totem(level);
            if (inside.isPresent()) {
                return inside;
            }
        }
        return open;
    }

    /** A floor that is natural or sturdy on top, with {@link #SUPPORT} sturdy blocks beneath it. */
    static boolean ground(ServerLevel level, BlockPos floor) {
        BlockState f = level.getBlockState(floor);
        // The floor itself may be natural terrain without a sturdy top. The blocks beneath it must
        // all be sturdy on top.
        if (!natural(f) && !f.isFaceSturdy(level, floor, Direction.UP)) {
            return false;
        }
        // With SUPPORT 3, the floor plus three sturdy blocks under it are needed, so thin crusts
        // over caves are refused.
        for (int i = 1; i <= SUPPORT; i++) {
            BlockPos under = floor.below(i);
            if (!level.getBlockState(under).isFaceSturdy(level, under, Direction.UP)) {
                return false;
            }
        }
        return true;
    }

    /** Resolve a clicked position to the totem's block entity, if it is one. */
    public static Optional<HoldingTotemBlockEntity> at(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof HoldingTotemBlockEntity t ? Optional.of(t) : Optional.empty();
    }
}
