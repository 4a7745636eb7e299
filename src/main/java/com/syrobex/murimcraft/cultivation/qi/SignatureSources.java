package com.syrobex.murimcraft.cultivation.qi;

import com.syrobex.murimcraft.alchemy.HerbCrops;
import com.syrobex.murimcraft.alchemy.Poisons;
import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.combat.DamagePipeline;
import com.syrobex.murimcraft.config.MurimServerConfig;
import com.syrobex.murimcraft.cultivation.CultivationLoop;
import com.syrobex.murimcraft.cultivation.CultivationEvents;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.QiGain;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.QiFamily;
import com.syrobex.murimcraft.entity.PoisonBeast;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import org.jspecify.annotations.Nullable;

/**
 * Signature qi sources: the sect-specific ways to gain stored qi — from events
 * such as lightning and explosions, from seated conditions checked once a
 * second, from poison taken or eaten, and from food. Every grant goes through
 * {@link #grant}, capped by the realm's signature share.
 */
public final class SignatureSources {
    private SignatureSources() {}

    private static final TagKey<Biome> PLUM_BIOMES = TagKey.create(Registries.BIOME,
            Identifier.fromNamespaceAndPath("murimcraft", "qi/plum_blossom"));
    static final long NEAR_TICKS = 200;
    static final long DAY = 24000;
    /** How long a recorded technique cast counts for the returned art, in ticks. */
    static final long CAST_TICKS = 40;

    /** Items looked up by id. */
    static final Identifier THUNDER_TOUCHED =
            Identifier.fromNamespaceAndPath("murimcraft", "thunder_touched_stone_milk");
    static final Identifier STONE_MILK =
            Identifier.fromNamespaceAndPath("murimcraft", "stone_milk");
    static final Identifier CULTIVATION_TEA =
            Identifier.fromNamespaceAndPath("murimcraft", "cultivation_tea");
    static final Identifier QINGCHENG = QiTypes.id("qingcheng");

    /** Cooked foods that count toward the victory feast. */
    private static final class Feast {
        static final Set<Item> ITEMS = Set.of(
                Items.COOKED_BEEF, Items.COOKED_PORKCHOP, Items.COOKED_MUTTON,
                Items.COOKED_CHICKEN, Items.COOKED_RABBIT, Items.RABBIT_STEW);
    }

    /** Test seam: when set, replaces the random roll. */
    public static volatile @Nullable Float fixedRoll;

    // --- per-player state ---------------------------------------------------
    /** Last game time per player and kind, for cooldowns and the feast's win marker. */
    private static final Map<UUID, Map<String, Long>> LAST = new ConcurrentHashMap<>();
    /** Seconds the heaven call stance has been held. */
    private static final Map<UUID, Integer> STANCE = new ConcurrentHashMap<>();
    private static final Map<UUID, long[]> CAST = new ConcurrentHashMap<>();
    /** {@code minute, grantedThisMinute} per player, for the poison intake cap. */
    private static final Map<UUID, float[]> TAKEN = new ConcurrentHashMap<>();
    /** The overworld day each beast was last milked. */
    private static final Map<UUID, Long> MILKED = new ConcurrentHashMap<>();

    public static void register() {
        NeoForge.EVENT_BUS.addListener(SignatureSources::onStruck);
        NeoForge.EVENT_BUS.addListener(SignatureSources::onLightningDamage);
        // the tribulation bolt pays unless it was evaded
        NeoForge.EVENT_BUS.addListener((CultivationEvents.TribulationStrike e) -> {
            // Any outcome other than an evade pays, so blocked or parried rod strikes still count
            // as a strike.
            if (e.defense != DamagePipeline.Defense.EVADE) event(e.player, "tribulation_bolt");
        });
        NeoForge.EVENT_BUS.addListener(SignatureSources::onExplosion);
        NeoForge.EVENT_BUS.addListener(SignatureSources::onHit);
        NeoForge.EVENT_BUS.addListener(SignatureSources::onEffect);
        NeoForge.EVENT_BUS.addListener(SignatureSources::onEat);
        NeoForge.EVENT_BUS.addListener(SignatureSources::onInteract);
        // a kill opens the victory feast's window
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
            Entity src = e.getSource().getEntity();
            // The killer's own death does not count. The "won" tick shares the cooldown map but is
            // never checked by ready, only by feast.
            if (src instanceof ServerPlayer p && p != e.getEntity()) mark(p, "won", p.level().getGameTime());
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> forget(e.getEntity().getUUID()));
    }

    /**
     * This clears per-player caches on logout. MILKED is keyed by beast, not player, so it stays.
     */
    public static void forget(UUID id) {
        LAST.remove(id);
        STANCE.remove(id);
        NEAR.remove(id);
        CAST.remove(id);
        TAKEN.remove(id);
    }

    // --- shared gates ------------------------------------------------------

    /** The entity's declared sect, if it has a cultivation method. */
    static Optional<Identifier> sect(LivingEntity e) {
        return CultivationMethods.has(e) ? CultivationMethods.of(e).sect() : Optional.empty();
    }

    /** The row, when {@code kind}'s trigger belongs to {@code p}'s sect. */
    static Optional<QiRules.Signature> row(ServerPlayer p, String kind) {
        Optional<Identifier> sect = sect(p);
        if (sect.isEmpty()) return Optional.empty();
        return QiRules.of(p.registryAccess()).signature(kind).filter(r -> r.of(sect.get()));
    }

    /** The span of the player's stored-qi context. */
    static float span(ServerPlayer p) {
        return StoredQiLoop.ctx(p).span();
    }

    /** What is left of this realm's signature share. */
    public static float room(ServerPlayer p) {
        QiRules rules = QiRules.of(p.registryAccess());
        int realm = MurimAttachments.get(p).realm();
        return Math.max(0f, rules.signatureShare() * span(p)
                - StoredQiLoop.get(p).counter(realm, "signature"));
    }

    /** Stores a signature grant, capped by {@link #room}, and counts it for the
     *  realm in total and per kind. Returns the years stored. */
    public static float grant(ServerPlayer p, String kind, Identifier type, float years, float impurity) {
        // The grant is clipped to the realm's remaining share. For example, share 0.1 × span 100
        // with 7 already counted leaves 3, so a 5-year request stores 3.
        float in = Math.min(years, room(p));
        // Below this threshold the share counts as spent, so nothing is stored and no counter
        // moves.
        if (in <= 1e-6f) return 0f;
        float stored = StoredQiLoop.store(p, type, in, impurity, StoredQi.Origin.SIGNATURE, null);
        // Counters grow by what store actually kept, not by the clipped request, so a refused
        // store leaves the share untouched.
        if (stored > 0f) {
            int realm = MurimAttachments.get(p).realm();
            StoredQiLoop.set(p, StoredQiLoop.get(p)
                    .addCounter(realm, "signature", stored)
                    .addCounter(realm, "signature/" + kind, stored));
        }
        return stored;
    }

    /** The row's type; without one, the sect's type, then the method's own type. */
    static Identifier typeOf(ServerPlayer p, QiRules.Signature r) {
        // The fallback order is the row's type, then the sect's mapped type, then the method type.
        // A sect with no entry in sectTypes falls through to the method type.
        if (r.type().isPresent()) return r.type().get();
        Optional<Identifier> sect = sect(p); // the player's OWN declared sect
        Identifier sig = sect.map(s -> QiRules.of(p.registryAccess()).sectTypes().get(s)).orElse(null);
        return sig != null ? sig : QiTypes.methodType(p);
    }

    /** {@code cs} seconds of cultivation, in years. */
    static float csYears(ServerPlayer p, float cs) {
        if (cs <= 0f) return 0f;
        Progression prog = CultivationLoop.progression(p.level());
        // the player's cultivation band, as the cultivation loop reads it
        float band = CultivationLoop.band(p, CultivationMethods.of(p));
        // Seconds are scaled by the player's band before conversion, so the same cs yields more
        // years for a higher band.
        return QiGain.years(prog, MurimAttachments.get(p).realm(), cs * band,
                MurimServerConfig.CLIMB_LENGTH_MULTIPLIER.get());
    }

    // --- THE EVENT FUNNEL --------------------------------------------------

    /** One event grant: the sect's row, its cooldown, its share of the span.
     *  Returns the real years stored. */
    static float event(ServerPlayer p, String kind) {
        Optional<QiRules.Signature> r = row(p, kind);
        if (r.isEmpty()) return 0f;
        long now = p.level().getGameTime();
        // If on cooldown, nothing is granted and the mark is not refreshed.
        if (!ready(p, kind, r.get().cooldown(), now)) return 0f;
        float got = grant(p, kind, typeOf(p, r.get()), r.get().share() * span(p), r.get().impurity());
        // The cooldown starts only when something was stored. A full share leaves the trigger free
        // to pay later.
        if (got > 0f) mark(p, kind, now);
        return got;
    }

    static boolean ready(ServerPlayer p, String kind, int cooldownSeconds, long now) {
        if (cooldownSeconds <= 0) return true;
        Long last = LAST.getOrDefault(p.getUUID(), Map.of()).get(kind);
        // Cooldowns are in seconds; ×20 gives ticks. A game time earlier than the mark, as after a
        // clock reset, counts as ready so the cooldown cannot stall.
        return last == null || now - last >= cooldownSeconds * 20L || now < last;
    }

    static void mark(ServerPlayer p, String kind, long now) {
        LAST.computeIfAbsent(p.getUUID(), u -> new ConcurrentHashMap<>()).put(kind, now);
    }

    static float roll(ServerPlayer p) {
        return fixedRoll != null ? fixedRoll : p.getRandom().nextFloat();
    }

    /** Scales {@code base} by {@code diminish} for each earlier use of the same
     *  key within the current overworld day. */
    static float diminished(ServerPlayer p, String key, float base, float diminish) {
        int realm = MurimAttachments.get(p).realm();
        // Overworld day index. Counters are floats, so the day is held as a float too.
        float today = Math.floorDiv(p.level().getOverworldClockTime(), DAY);
        StoredQi s = StoredQiLoop.get(p);
        // The first use on a new day wipes every "eat/" counter for the realm. Adding the
        // difference moves "eat_day" to today, since the counter only supports add.
        if (s.counter(realm, "eat_day") != today)
            s = s.clearCounters(realm, "eat/").addCounter(realm, "eat_day", today - s.counter(realm, "eat_day"));
        // The count of earlier uses today is read before this use is recorded, so the first use
        // pays the full base.
        float n = s.counter(realm, "eat/" + key);
        StoredQiLoop.set(p, s.addCounter(realm, "eat/" + key, 1));
        // With diminish 0.5, the first, second and third uses pay base, base/2 and base/4.
        return base * (float) Math.pow(diminish, n);
    }

    // --- the per-second driver ----------------------------------------------

    /**
     * Once a second: storm air and the heaven call always, the seated
     * signatures only while seated.
     */
    public static void second(ServerPlayer p, boolean seated) {
        Optional<Identifier> sect = sect(p);
        // Without a sect, a held heaven-call stance is dropped so it cannot resume later.
        if (sect.isEmpty()) { STANCE.remove(p.getUUID()); return; }
        // any row for this sect at all
        QiRules rules = QiRules.of(p.registryAccess());
        Identifier s = sect.get();
        boolean any = false;
        for (QiRules.Signature r : rules.signatures().values()) if (r.of(s)) { any = true; }
        // A sect with no rows at all skips the sky check and the per-row work.
        if (!any) return;

        ServerLevel level = p.level();
        long time = Math.floorMod(level.getOverworldClockTime(), DAY);
        BlockPos pos = p.blockPosition();
        // The block above the feet is checked, so standing in a one-block gap under a roof fails.
        boolean sky = level.canSeeSky(pos.above());

        // not seated: air in a storm, and the heaven call
        rules.signature("storm_air").filter(r -> r.of(s)).ifPresent(r -> {
            if (level.isThundering() && sky && pos.getY() >= r.param("min_y", 80f)) {
                seconds(p, "storm_air", r, 1f);
            }
        });
        heavenCall(p, rules, s, sky);
        // Storm air and the heaven call run whether seated or not; everything below needs the
        // seat.
        if (!seated) return;

        for (var e : rules.signatures().entrySet()) {
            QiRules.Signature r = e.getValue();
            // Rows with no cs seconds are event-only and never pay per second.
            if (!r.of(s) || r.cs() <= 0f) continue;
            float f = seatedFactor(p, e.getKey(), r, rules, level, time, sky);
            // The factor scales cs. Moonlight can pass 1, and pack_sit counts whole animals.
            if (f > 0f) seconds(p, e.getKey(), r, f);
        }
    }

    /** Grants {@code factor} times the row's {@code cs} seconds of cultivation. */
    private static void seconds(ServerPlayer p, String kind, QiRules.Signature r, float factor) {
        grant(p, kind, typeOf(p, r), csYears(p, r.cs() * factor), r.impurity());
    }

    /** 0 = the gate failed; 1 = full; other values scale the grant. */
    static float seatedFactor(ServerPlayer p, String kind, QiRules.Signature r, QiRules rules,
            ServerLevel level, long time, boolean sky) {
        BlockPos pos = p.blockPosition();
        return switch (kind) {
            case "dawn_east" -> dawnEast(p, r, time) ? 1f : 0f;
            case "moonlight" -> {
                if (!sky || !level.isDarkOutside()) yield 0f;
                // base plus 0 at the new moon up to 1 at the full moon
                int phase = Math.floorMod(Math.floorDiv(level.getOverworldClockTime(), DAY), 8);
                // Phase 0 gives 1, phases 2 and 6 give 0.5, and phase 4 gives 0. With the default
                // base this gives a factor between 0.5 and 1.5.
                float fullness = 1f - Math.min(phase, 8 - phase) / 4f;
                yield r.param("base", 0.5f) + fullness;
            }
            case "spring_tide" -> {
                // conduit power under water counts on its own
                if (p.isUnderWater() && p.hasEffect(MobEffects.CONDUIT_POWER)) yield 1f;
                int phase = Math.floorMod(Math.floorDiv(level.getOverworldClockTime(), DAY), 8);
                // Only the two phase extremes count, and only in an ocean biome.
                yield level.getBiome(pos).is(BiomeTags.IS_OCEAN) && (phase == 0 || phase == 4) ? 1f : 0f;
            }
            // Midnight-wrapping windows around tick 0 and tick 12000. With window 1000, time 23500
            // is near 0.
            case "balance_hour" -> near(time, 0, r.param("window", 1000f)) || near(time, 12000, r.param("window", 1000f))
                    ? 1f : 0f;
            case "ice_seat" -> {
                BlockState under = level.getBlockState(pos.below());
                boolean ice = under.is(Blocks.BLUE_ICE) || under.is(Blocks.PACKED_ICE);
                yield ice && level.getBiome(pos).value().coldEnoughToSnow(pos, level.getSeaLevel()) ? 1f : 0f;
            }
            case "snow_peak" -> {
                BlockState under = level.getBlockState(pos.below());
                boolean snowSeat = under.is(Blocks.SNOW_BLOCK) || under.is(Blocks.POWDER_SNOW)
                        || level.getBlockState(pos).is(Blocks.POWDER_SNOW) || level.getBlockState(pos).is(Blocks.SNOW);
                boolean peak = pos.getY() >= r.param("min_y", 140f)
                        && level.getBiome(pos).value().coldEnoughToSnow(pos, level.getSeaLevel());
                // Either the seat or the cold peak passes on its own.
                yield snowSeat || peak ? 1f : 0f;
            }
            case "old_forest" -> {
                Holder<Biome> b = level.getBiome(pos);
                yield b.is(Biomes.DARK_FOREST) || b.is(Biomes.PALE_GARDEN)
                        || b.is(Biomes.OLD_GROWTH_BIRCH_FOREST)
                        || b.is(Biomes.OLD_GROWTH_PINE_TAIGA) || b.is(Biomes.OLD_GROWTH_SPRUCE_TAIGA) ? 1f : 0f;
            }
            case "bell" -> {
                // at the hour near a bell, or on the sect's own ground; fasting multiplies
                boolean hour = near(time, 0, r.param("window", 1000f)) || near(time, 12000, r.param("window", 1000f));
                // Sect ground passes even without a bell or the hour.
                boolean hall = AmbientQi.ownerAt(p).filter(sect(p).orElse(null)::equals).isPresent();
                if (!((hour && near(p).bell) || hall)) yield 0f;
                float fast = rules.signature("fasting")
                        .filter(f -> f.of(sect(p).orElseThrow()) && p.getFoodData().getFoodLevel() <= f.param("food", 6f))
                        .map(f -> f.param("mult", 2f)).orElse(1f);
                yield fast;
            }
            case "pine_rain" -> {
                boolean rain = level.isRainingAt(pos.above()) || (level.isRaining() && sky);
                yield rain && near(p).spruce ? 1f : 0f;
            }
            // One factor per tamed animal nearby, capped at max. With no animals the factor is 0,
            // so nothing is paid.
            case "pack_sit" -> Math.min(r.param("max", 3f), near(p).pack);
            default -> 0f; // an unknown kind grants nothing
        };
    }

    /** Whether {@code time} lies within {@code window} ticks of {@code at},
     *  wrapping around the day. */
    static boolean near(long time, long at, float window) {
        long d = Math.floorMod(time - at, DAY);
        // The distance is taken both ways around the day. For time 100 and at 23900, d is 200.
        return Math.min(d, DAY - d) <= window;
    }

    /** In the dawn window, facing east, and either high up or on the sect's own ground. */
    static boolean dawnEast(ServerPlayer p, QiRules.Signature r, long time) {
        long from = (long) r.param("from", 23000f), to = (long) r.param("to", 1500f);
        // When from > to the window crosses midnight. For example, 23000 to 1500 accepts 23500 and
        // 800 but not 5000.
        boolean dawn = from > to ? time >= from || time <= to : time >= from && time <= to;
        if (!dawn) return false;
        float yaw = Mth.wrapDegrees(p.getYRot()); // east is -90
        // Adding 90 turns east into 0. A yaw of -60 is 30 away, so it passes the default 45.
        boolean east = Math.abs(Mth.wrapDegrees(yaw + 90f)) <= r.param("yaw", 45f);
        boolean high = p.getY() >= r.param("min_y", 100f)
                || AmbientQi.ownerAt(p).filter(sect(p).orElse(null)::equals).isPresent();
        return east && high;
    }

    /** The refinement multiplier while the dawn east condition holds. */
    public static float refineFactor(ServerPlayer p) {
        Optional<QiRules.Signature> r = row(p, "dawn_east");
        if (r.isEmpty()) return 1f;
        long time = Math.floorMod(p.level().getOverworldClockTime(), DAY);
        // Outside the condition, or for another sect, refinement is unchanged.
        return dawnEast(p, r.get(), time) ? r.get().param("refine", 1.25f) : 1f;
    }

    /** The balance hour's clash scale, for players of that sect. */
    public static float clashScale(LivingEntity e) {
        if (e instanceof ServerPlayer p)
            return row(p, "balance_hour").map(r -> r.param("clash_scale", 1f)).orElse(1f);
        return 1f;
    }

    /** Nearby blocks and tamed animals the seated signatures ask about, cached
     *  per position for {@link #NEAR_TICKS}. */
    record Near(long at, BlockPos pos, boolean bell, boolean spruce, boolean plum, int pack) {}
    private static final Map<UUID, Near> NEAR = new ConcurrentHashMap<>();

    static Near near(ServerPlayer p) {
        ServerLevel level = p.level();
        long now = level.getGameTime();
        BlockPos pos = p.blockPosition();
        Near n = NEAR.get(p.getUUID());
        // The cached scan is reused only at the same block, for under NEAR_TICKS, and when the
        // clock has not gone back. Moving one block rescans.
        if (n != null && n.pos.equals(pos) && now - n.at < NEAR_TICKS && now >= n.at) return n;
        Near fresh = look(level, p, pos, now);
        NEAR.put(p.getUUID(), fresh);
        return fresh;
    }

    private static Near look(ServerLevel level, ServerPlayer p, BlockPos pos, long now) {
        // scan only for what this sect's own rows count
        QiRules rules = QiRules.of(p.registryAccess());
        Optional<Identifier> sect = sect(p);
        // Each flag is scanned only when this sect has that row, so other sects pay nothing for
        // the search.
        boolean wantBell = sect.flatMap(s -> rules.signature("bell").filter(r -> r.of(s))).isPresent();
        boolean wantSpruce = sect.flatMap(s -> rules.signature("pine_rain").filter(r -> r.of(s))).isPresent();
        boolean wantPlum = sect.flatMap(s -> rules.signature("plum_drill").filter(r -> r.of(s))).isPresent();
        boolean wantPack = sect.flatMap(s -> rules.signature("pack_sit").filter(r -> r.of(s))).isPresent();
        int radius = 0;
        if (wantBell) radius = Math.max(radius, (int) rules.signature("bell").get().param("radius", 6f));
        if (wantSpruce) radius = Math.max(radius, (int) rules.signature("pine_rain").get().param("radius", 6f));
        // One cube with the largest wanted radius serves every flag. pack_sit uses its own entity
        // box below.
        if (wantPlum) radius = Math.max(radius, (int) rules.signature("plum_drill").get().param("radius", 8f));

        boolean bell = false, spruce = false, plum = false;
        // a plum blossom biome counts on its own
        plum = wantPlum && level.getBiome(pos).is(PLUM_BIOMES);
        if (radius > 0) {
            Set<Block> plumBlocks = plumBlocks();
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            outer:
            for (int dx = -radius; dx <= radius; dx++)
                for (int dy = -radius; dy <= radius; dy++)
                    for (int dz = -radius; dz <= radius; dz++) {
                        m.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
                        // Unloaded blocks are skipped so the scan never loads chunks.
                        if (!level.isLoaded(m)) continue;
                        BlockState st = level.getBlockState(m);
                        if (st.isAir()) continue;
                        // A single block sets at most one flag.
                        if (wantBell && !bell && st.is(Blocks.BELL)) { bell = true; }
                        else if (wantSpruce && !spruce && st.is(Blocks.SPRUCE_LOG)) { spruce = true; }
                        else if (wantPlum && !plum && plumBlocks.contains(st.getBlock())) { plum = true; }
                        // The scan stops once every wanted flag is found. Unwanted flags stay
                        // false and already match.
                        if (bell == wantBell && spruce == wantSpruce && plum == wantPlum) break outer;
                    }
        }
        int pack = 0;
        if (wantPack) {
            float r = rules.signature("pack_sit").get().param("radius", 4f);
            for (Entity a : level.getEntities(p, p.getBoundingBox().inflate(r),
                    e -> e instanceof LivingEntity)) {
                boolean mine = a instanceof TamableAnimal t
                        && t.isTame() && p.getUUID().equals(t.getOwnerReference() == null ? null : t.getOwnerReference().getUUID())
                        || a instanceof AbstractHorse h && h.isTamed();
                if (mine) pack++;
            }
        }
        // The position is stored immutable because the cache compares it on later ticks.
        return new Near(now, pos.immutable(), bell, spruce, plum, pack);
    }

    /** Cherry leaves and the plum blossom herb crop. */
    private static Set<Block> plumBlocks() {
        Set<Block> s = new HashSet<>();
        s.add(Blocks.CHERRY_LEAVES);
        for (HerbCrops.Crop c : HerbCrops.CROPS)
            if (c.id().equals("plum_blossom")) s.add(c.block().get());
        return s;
    }

    // --- the heaven call: hold the stance, then call the bolt ---------------

    /** Crouched, looking up, in a thunderstorm under open sky, holding a sword.
     *  Once the hold is full, each second has a chance to call a bolt. */
    static void heavenCall(ServerPlayer p, QiRules rules, Identifier sect, boolean sky) {
        Optional<QiRules.Signature> row = rules.signature("heaven_call").filter(r -> r.of(sect));
        ServerLevel level = p.level();
        if (row.isEmpty() || !level.isThundering() || !sky
                || !p.isShiftKeyDown() || -p.getXRot() < row.get().param("pitch", 60f)
                || !p.getMainHandItem().is(ItemTags.SWORDS)) {
            // Breaking any condition resets the hold to zero.
            STANCE.remove(p.getUUID());
            return;
        }
        QiRules.Signature r = row.get();
        int held = STANCE.merge(p.getUUID(), 1, Integer::sum);
        // The message shows only on the first held second.
        if (held == 1) p.sendSystemMessage(Component.translatable("murimcraft.qi.signature.heaven_call"), true);
        // With hold 3, the first chance to call a bolt comes on the fourth held second.
        if (held <= r.param("hold", 3f)) return; // still holding
        float chance = p.getY() >= r.param("high_y", 120f) ? r.param("high_chance", 0.08f) : r.param("chance", 0.04f);
        // Each second after the hold rolls once; the stance keeps counting until a bolt resets it.
        if (roll(p) >= chance) return;
        callBolt(p);
    }

    /**
     * A visual-only bolt at the player: the struck grant runs first, then the
     * strike itself is applied through {@code thunderHit}.
     */
    public static void callBolt(ServerPlayer p) {
        ServerLevel level = p.level();
        LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.TRIGGERED);
        // The stance resets even when the bolt cannot be created.
        STANCE.remove(p.getUUID());
        if (bolt == null) return;
        bolt.setVisualOnly(true); // the bolt itself does nothing; thunderHit below applies the strike
        bolt.snapTo(p.getX(), p.getY(), p.getZ());
        level.addFreshEntity(bolt);
        // The grant comes before thunderHit, so the struck grant is paid even if the strike kills.
        struck(p);
        p.thunderHit(level, bolt);
    }

    // --- lightning -----------------------------------------------------------

    /** A struck player gets the struck grant; struck stone milk, dropped or
     *  framed, becomes thunder-touched stone milk. */
    private static void onStruck(EntityStruckByLightningEvent e) {
        Entity hit = e.getEntity();
        if (!(hit.level() instanceof ServerLevel)) return;
        // Players return here, so the item conversion below applies only to non-players.
        if (hit instanceof ServerPlayer p) { struck(p); return; }
        Item touched = BuiltInRegistries.ITEM.getValue(THUNDER_TOUCHED);
        // When the thunder-touched item is not registered, struck items are left alone.
        if (touched == Items.AIR) return;
        if (hit instanceof ItemEntity item && isStoneMilk(item.getItem())) {
            int count = item.getItem().getCount();
            item.setItem(new ItemStack(touched, count)); // replace the stack in place
            // Cancelling stops the strike's usual effect on the entity, so the new stack is not
            // burnt.
            e.setCanceled(true);
        } else if (hit instanceof ItemFrame frame && isStoneMilk(frame.getItem())) {
            int count = frame.getItem().getCount();
            frame.setItem(new ItemStack(touched, count), true);
            e.setCanceled(true);
        }
    }

    static boolean isStoneMilk(ItemStack s) {
        return !s.isEmpty() && BuiltInRegistries.ITEM.getKey(s.getItem()).equals(STONE_MILK);
    }

    /** The struck grant, with its cooldown kept as {@code struckAt} in the
     *  stored qi. Returns the years granted. */
    public static float struck(ServerPlayer p) {
        Optional<QiRules.Signature> r = row(p, "struck");
        if (r.isEmpty()) return 0f;
        long now = p.level().getGameTime();
        StoredQi s = StoredQiLoop.get(p);
        // A zero struckAt means never struck. A struckAt in the future counts as expired, as in
        // ready.
        if (s.struckAt() > 0 && now - s.struckAt() < r.get().cooldown() * 20L && now >= s.struckAt()) return 0f;
        float got = grant(p, "struck", typeOf(p, r.get()), r.get().share() * span(p), r.get().impurity());
        if (got > 0f) {
            // The stored qi is read again so the counters written by grant are kept.
            StoredQiLoop.set(p, StoredQiLoop.get(p).withStruckAt(now));
            p.sendSystemMessage(Component.translatable("murimcraft.qi.signature.struck"), true);
        }
        return got;
    }

    // --- THE DAMAGE STEPS ----------------------------------------------------

    /** Lightning damage times {@code 1 − damage_per_realm × realm}, floored at
     *  {@code damage_min}, for the struck sect. */
    private static void onLightningDamage(LivingIncomingDamageEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !e.getSource().is(DamageTypes.LIGHTNING_BOLT)) return;
        row(p, "struck").ifPresent(r -> e.setAmount(e.getAmount() * lightningFactor(r, MurimAttachments.get(p).realm())));
    }

    public static float lightningFactor(QiRules.Signature r, int realm) {
        // Realm 5 with 0.1 gives 0.5. Realm 8 gives 0.2, which is floored to 0.3.
        return Math.max(r.param("damage_min", 0.3f), 1f - r.param("damage_per_realm", 0.1f) * realm);
    }

    /** Explosions within the row's radius of the player. */
    private static void onExplosion(ExplosionEvent.Detonate e) {
        if (!(e.getLevel() instanceof ServerLevel)) return;
        Vec3 centre = e.getExplosion().center();
        for (Entity en : e.getAffectedEntities()) {
            if (!(en instanceof ServerPlayer p)) continue;
            Optional<QiRules.Signature> r = row(p, "explosion");
            // Only players of a sect with the explosion row, within its radius of the centre, are
            // paid. The cooldown comes from event.
            if (r.isEmpty() || p.position().distanceTo(centre) > r.get().param("radius", 8f)) continue;
            if (event(p, "explosion") > 0f) StoredQiLoop.tell(p, "signature_blast");
        }
    }

    /** Remembers a caster's technique cost, for the returned art. */
    public static void cast(LivingEntity caster, float cost) {
        // The cost float is kept as its raw bits in the long array beside the tick; returned reads
        // it back with intBitsToFloat.
        if (cost > 0f) CAST.put(caster.getUUID(), new long[]{caster.level().getGameTime(), Float.floatToIntBits(cost)});
    }

    /** Technique hits: drills for the attacker, the returned art for the victim. */
    private static void onHit(LivingDamageEvent.Post e) {
        if (e.getHealthDamage() <= 0f || !e.getSource().is(CombatDamage.TECHNIQUE)) return;
        // Self-hits never count toward drills or the returned art.
        if (e.getSource().getEntity() instanceof ServerPlayer a && a != e.getEntity()) drill(a);
        if (e.getEntity() instanceof ServerPlayer v && e.getSource().getEntity() instanceof LivingEntity att && att != v)
            returned(v, att);
    }

    /** The plum drill near plum blossoms and the spear drill at dawn, each on
     *  its own cooldown. */
    static void drill(ServerPlayer a) {
        Optional<Identifier> sect = sect(a);
        if (sect.isEmpty()) return;
        long now = a.level().getGameTime();
        row(a, "plum_drill").ifPresent(r -> {
            // Both the cooldown check and the mark come before the grant, so a full share still
            // uses up the cooldown.
            if (ready(a, "plum_drill", r.cooldown(), now) && near(a).plum) {
                mark(a, "plum_drill", now);
                seconds(a, "plum_drill", r, 1f);
            }
        });
        row(a, "spear_drill").ifPresent(r -> {
            long time = Math.floorMod(a.level().getOverworldClockTime(), DAY);
            long from = (long) r.param("from", 23000f), to = (long) r.param("to", 3000f);
            // Same midnight-wrapping window as dawnEast, with a later default end.
            boolean dawn = from > to ? time >= from || time <= to : time >= from && time <= to;
            if (dawn && ready(a, "spear_drill", r.cooldown(), now)) {
                mark(a, "spear_drill", now);
                seconds(a, "spear_drill", r, 1f);
            }
        });
    }

    /** The returned art: a technique of a foreign type, cast within
     *  {@link #CAST_TICKS}, returns part of its cost to the victim. */
    public static float returned(ServerPlayer v, LivingEntity attacker) {
        Optional<QiRules.Signature> r = row(v, "returned_art");
        if (r.isEmpty()) return 0f;
        Identifier type = QiTypes.victimType(attacker);
        // Attacks of the victim's own method type return nothing.
        if (type.equals(QiTypes.methodType(v))) return 0f;
        long now = v.level().getGameTime();
        long[] c = CAST.get(attacker.getUUID());
        // The cast must be within CAST_TICKS of the hit. An attacker who has never cast returns
        // nothing.
        if (c == null || now - c[0] > CAST_TICKS || !ready(v, "returned_art", r.get().cooldown(), now)) return 0f;
        float cost = Float.intBitsToFloat((int) c[1]);
        float got = grant(v, "returned_art", type,
                Math.min(r.get().param("cost_share", 0.2f) * cost,
                         r.get().share() * span(v)), r.get().impurity());
        if (got > 0f) {
            mark(v, "returned_art", now);
            StoredQiLoop.tell(v, "signature_returned", QiTypes.name(type));
        }
        return got;
    }

    // --- poison ----------------------------------------------------------------

    /** A poison-family method, or at least poison rung one. */
    public static boolean poisonEater(LivingEntity e) {
        if (e instanceof ServerPlayer p && CultivationMethods.has(p)) {
            QiMath.Refiner r = QiTypes.refiner(p);
            return r.type().family() == QiFamily.POISON || r.poisonRung() >= 1;
        }
        return false;
    }

    /** POISON canonicalizes to the player's own poison method kind. */
    static Identifier poisonType(ServerPlayer p, Identifier type) {
        Identifier own = QiTypes.methodType(p);
        // Only the generic POISON id is remapped, and only for a poison-family method. Other types
        // pass through unchanged.
        return type.equals(QiTypes.POISON) && QiTypes.get(p.registryAccess(), own).family() == QiFamily.POISON
                ? own : type;
    }

    /** A player's poison rung. */
    static int rung(ServerPlayer p) {
        return QiTypes.refiner(p).poisonRung();
    }

    /** Whether the carried poison qi exceeds {@code overdose} times the capacity. */
    public static boolean overdosed(ServerPlayer p) {
        Optional<QiRules.Signature> r = QiRules.of(p.registryAccess()).signature("poison_taken");
        if (r.isEmpty()) return false;
        StoredQiLoop.Ctx c = StoredQiLoop.ctx(p);
        float poison = 0;
        for (StoredQi.Lot l : StoredQiLoop.aged(c, StoredQiLoop.get(p)).lots())
            if (c.types().apply(l.type()).family() == QiFamily.POISON) poison += l.years();
        // Lots are aged before summing, so the total reflects current years.
        return poison > r.get().param("overdose", 0.5f) * c.capacity();
    }

    /** The poison damage cut: raised with realm for poison methods, zero when
     *  overdosed. */
    public static float poisonTolerance(LivingEntity e, float cut) {
        if (e instanceof ServerPlayer p && CultivationMethods.has(p)) {
            Optional<QiRules.Signature> r = QiRules.of(p.registryAccess()).signature("poison_taken");
            if (r.isEmpty()) return cut;
            // Overdose removes all tolerance, even the base cut.
            if (overdosed(p)) return 0f;
            if (QiTypes.get(p.registryAccess(), QiTypes.methodType(p)).family() != QiFamily.POISON) return cut;
            return Math.min(r.get().param("max_tolerance", 0.95f),
                    cut + r.get().param("realm_tolerance", 0.05f) * MurimAttachments.get(p).realm());
        }
        return cut;
    }

    /** New or lengthened timed poison and wither effects feed {@link #poisonTaken}. */
    private static void onEffect(MobEffectEvent.Added e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (e.getOldEffectInstance() != null
                && e.getOldEffectInstance().getDuration() >= e.getEffectInstance().getDuration()) return;
        MobEffectInstance inst = e.getEffectInstance();
        // Infinite effects are skipped because their duration has no meaningful seconds.
        if (inst.isInfiniteDuration()) return;
        if (inst.getEffect().is(Poisons.POISONS) || inst.is(MobEffects.WITHER)) {
            poisonTaken(p, inst.getDuration() / 20f, inst.getAmplifier());
        }
    }

    /** Poison taken: seconds × (amplifier + 1) shares, capped per world-minute
     *  at {@code per_minute × span}. */
    public static float poisonTaken(ServerPlayer p, float seconds, int amplifier) {
        Optional<QiRules.Signature> row = QiRules.of(p.registryAccess()).signature("poison_taken");
        if (row.isEmpty() || !poisonEater(p)) return 0f;
        QiRules.Signature r = row.get();
        float span = span(p);
        float want = r.share() * seconds * (amplifier + 1) * span;
        // Minutes of game time, at 1200 ticks each. The stored minute is a float but stays exact
        // for comparison.
        long minute = p.level().getGameTime() / 1200;
        float[] w = TAKEN.computeIfAbsent(p.getUUID(), u -> new float[]{minute, 0f});
        // A new minute resets the budget.
        if (w[0] != minute) { w[0] = minute; w[1] = 0f; }
        // For example, share 0.001 × 10 s × amplifier 1 → 0.02 span, but at most what is left of
        // 0.03 span this minute.
        float in = Math.min(want, Math.max(0f, r.param("per_minute", 0.03f) * span - w[1]));
        float got = grant(p, "poison_taken", poisonType(p, QiTypes.POISON), in, r.impurity());
        // Only what was actually stored uses up the minute budget.
        w[1] += got;
        return got;
    }

    // --- eating -----------------------------------------------------------------

    private static void onEat(LivingEntityUseItemEvent.Finish e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !CultivationMethods.has(p)) return;
        ate(p, e.getItem());
    }

    /**
     * Everything an eaten or drunk item grants: its qi nature, cultivation tea,
     * and the victory feast.
     */
    public static float ate(ServerPlayer p, ItemStack stack) {
        Item item = stack.getItem();
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        float got = 0f;

        Optional<QiNature> n = QiNature.of(item);
        // Items whose nature has a zero share grant nothing here but can still count as tea or
        // feast.
        if (n.isPresent() && n.get().share() > 0f) got += shareItem(p, id, n.get());

        if (id.equals(CULTIVATION_TEA)) got += tea(p);
        if (Feast.ITEMS.contains(item)) got += feast(p);
        return got;
    }

    /** An item's qi nature: poison items only for poison eaters, diminishing
     *  per day; the rest stored as pill qi. */
    static float shareItem(ServerPlayer p, Identifier id, QiNature n) {
        float span = span(p);
        if (n.eaters() == QiNature.Eaters.POISON) {
            Optional<QiRules.Signature> row = QiRules.of(p.registryAccess()).signature("poison_eat");
            if (row.isEmpty()) return 0f;
            if (!poisonEater(p)) return 0f;
            QiRules.Signature r = row.get();
            // The rung param scales by poison rung. Rungs without an entry use 1.
            float base = n.share() * span * r.param("rung_" + rung(p), 1f);
            float years = diminished(p, id.toString(), base, r.param("diminish", 0.5f));
            return grant(p, "poison_eat", poisonType(p, n.type()), years, n.impurity(0, r.impurity()));
        }
        // Non-poison natures skip the signature share and store as pill qi.
        return StoredQiLoop.store(p, n.type(), n.share() * span,
                n.impurity(0, QiRules.of(p.registryAccess()).intake().grade(1)),
                StoredQi.Origin.PILL, null);
    }

    /** Cultivation tea counts only on Qingcheng ground. */
    static float tea(ServerPlayer p) {
        if (AmbientQi.ownerAt(p).filter(QINGCHENG::equals).isEmpty()) return 0f;
        return event(p, "tea");
    }

    /** The victory feast: cooked food within the window after a kill,
     *  diminishing per day. */
    static float feast(ServerPlayer p) {
        Optional<QiRules.Signature> r = row(p, "victory_feast");
        if (r.isEmpty()) return 0f;
        Long won = LAST.getOrDefault(p.getUUID(), Map.of()).get("won");
        long now = p.level().getGameTime();
        // The default window is 60 s, or 1200 ticks, after the last kill.
        if (won == null || now - won > r.get().param("window", 60f) * 20) return 0f;
        float years = diminished(p, "victory_feast", r.get().share() * span(p), r.get().param("diminish", 0.5f));
        return grant(p, "victory_feast", typeOf(p, r.get()), years, r.get().impurity());
    }

    // --- venom milk: a glass bottle on a poison beast -------------------------

    private static void onInteract(PlayerInteractEvent.EntityInteract e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (!(e.getTarget() instanceof PoisonBeast beast)) return;
        if (!p.getItemInHand(e.getHand()).is(Items.GLASS_BOTTLE) || !beast.isAlive()) return;
        if (milk(p, beast) > 0f) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** The venom milk grant, once per beast per overworld day. */
    public static float milk(ServerPlayer p, LivingEntity beast) {
        Optional<QiRules.Signature> r = row(p, "venom_milk");
        if (r.isEmpty()) return 0f;
        long day = Math.floorDiv(p.level().getOverworldClockTime(), DAY);
        Long last = MILKED.get(beast.getUUID());
        // Beasts are limited to once per overworld day across all players.
        if (last != null && last == day) return 0f;
        float got = grant(p, "venom_milk", typeOf(p, r.get()), r.get().share() * span(p), r.get().impurity());
        if (got > 0f) {
            // The day is recorded only when something was stored.
            MILKED.put(beast.getUUID(), day);
            // After a clear, every beast can be milked again the same day.
            if (MILKED.size() > 4096) MILKED.clear(); // bound the map
        }
        return got;
    }

    // --- read side -----------------------------------------------------------

    /** Seconds the heaven call stance has been held. */
    public static int stance(ServerPlayer p) {
        return STANCE.getOrDefault(p.getUUID(), 0);
    }

    public static void forgetNear(ServerPlayer p) {
        NEAR.remove(p.getUUID());
    }

    static boolean inOverworld(ServerLevel level) {
        return level.dimension() == Level.OVERWORLD;
    }
}
