/*
 * Runs a staged forging ritual at one anvil: begin checks a heart-metal billet and the hour, marks
 * it and stores a Night in ForgeNights in the FOLDS phase. Hammer strikes count only while a
 * nearby lightning bolt has charged the metal. Reaching the configured fold count starts JEALOUSY,
 * where timed bolts hit the nearest player or cost integrity. Surviving leads to QUENCH (the
 * billet used on water in the quench hours), then POLISH at a grindstone in the dawn hours, whose
 * last strike calls NightResult.born. Most changes to a Night are followed by ForgeNights.put.
 * onTick drives each stored night, broken decides failure, fail tears the night down, and register
 * must run for any of the event handlers to fire.
 */
package com.syrobex.murimcraft.forge.divine;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.cultivation.Tribulations;
import com.syrobex.murimcraft.forge.ForgeGrade;
import com.syrobex.murimcraft.forge.ForgeMaterial;
import com.syrobex.murimcraft.forge.ForgeRules;
import com.syrobex.murimcraft.forge.ForgeSequence;
import com.syrobex.murimcraft.forge.ForgeWork;
import com.syrobex.murimcraft.forge.MurimAnvilBlockEntity;
import com.syrobex.murimcraft.forge.Smithing;
import com.syrobex.murimcraft.forge.SmithingHearthBlock;
import com.syrobex.murimcraft.forge.SmithyBlocks;
import com.syrobex.murimcraft.net.TribulationSky;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/** The divine forging night at one anvil: the folds under lightning, the
 *  heaven's jealousy, the quench, the polish. */
public final class ForgingNight {

    /**
     * Sky kind passed to Tribulations.send for every tribulation event of a night.
     */
    public static final Identifier SKY = Identifier.fromNamespaceAndPath("murimcraft", "divine_forging");
    private ForgingNight() {}

    /**
     * Custom-data key written on the billet by begin, holding the anvil position as a long;
     * nightBillet tests only that the key is present, not its value.
     */
    static final String MARK = "murim_night";
    /**
     * Farthest distance in blocks the forger may stand from the anvil during the folds and the
     * jealousy; broken compares it squared (48 * 48 = 2304).
     */
    static final double STAY = 48;
    /**
     * Period in ticks, counted from the night's start, at which tick resends the sky pillar and
     * any jealousy sky so clients keep showing them.
     */
    private static final int SKY_EVERY = 40;
    /**
     * Integrity given to nights built by forCapture, in place of the configured jealousy integrity
     * that begin uses; above 49, so broken skips most of its checks for them.
     */
    static final int CAPTURE_INTEGRITY = 99;

    /**
     * The right-click-block listener is registered at HIGH priority, so it runs before
     * NORMAL-priority listeners and can cancel the anvil or grindstone use first.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener(ForgingNight::onTick);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, ForgingNight::onUseBlock);
        NeoForge.EVENT_BUS.addListener(ForgingNight::onUseItem);
        NeoForge.EVENT_BUS.addListener(ForgingNight::onJoin);
    }

    /** The dimension id of a level. */
    public static String dim(ServerLevel level) {
        return level.dimension().identifier().toString();
    }

    /** The overworld clock's time of day, 0..23999. */
    static long dayTime(ServerLevel level) {
        // floorMod keeps the result in 0..23999 even for large or negative clock values; for
        // example 30000 gives 6000.
        return Math.floorMod(level.getOverworldClockTime(), 24000L);
    }

    /** Is day-time `t` inside [from, until] on the 24000 circle? */
    public static boolean within(long t, int from, int until) {
        long d = Math.floorMod(t, 24000L);
        // Bounds are inclusive. When from > until the window wraps past midnight: from 23000,
        // until 1000 accepts 500 and 23500 but rejects 12000.
        return from <= until ? d >= from && d <= until : d >= from || d <= until;
    }

    /** The night running at this anvil, if any. */
    public static ForgeNights.@Nullable Night at(ServerLevel level, BlockPos anvil) {
        // Nights are keyed by the dimension id string together with the anvil position.
        return ForgeNights.get(level.getServer()).at(dim(level), anvil);
    }
    /** A billet marked for a night. */
    static boolean nightBillet(ItemStack stack) {
        // Only billet items can carry the mark; any other item is refused before the custom data
        // is read.
        if (!stack.is(SmithyBlocks.BILLET.get())) return false;
        CustomData d = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        return d != null && d.copyTag().contains(MARK);
    }

    /** Why a begin was refused; checked in order, nothing is marked unless all pass. */
    public enum Refusal { OK, NO_BILLET, NOT_HEART, STARTED, COLD, HOUR, BUSY, PATH, NOT_READY, NOT_HELD;
        /**
         * Translation key from the lower-cased constant name, for example NOT_HELD gives
         * "murimcraft.forge_night.refuse.not_held".
         */
        public String key() { return "murimcraft.forge_night.refuse." + name().toLowerCase(java.util.Locale.ROOT); }
    }

    /**
     * Starts a night after the gates pass in a fixed order: billet, heart metal, unstarted
     * sequence, heat band, start hours, one night per anvil and per player, then path or held
     * target. The first failing gate is returned and nothing changes. On success the billet is
     * marked, the Night is stored and effects are played.
     */
    public static Refusal begin(ServerLevel level, ServerPlayer p, BlockPos anvil, ForgeNights.Plan plan,
                                long now, long dayTime) {
        // The anvil needs its block entity and a non-empty work stack; both cases share NO_BILLET
        // with a stack that has no ForgeWork.
        if (!(level.getBlockEntity(anvil) instanceof MurimAnvilBlockEntity a) || a.work().isEmpty())
            return Refusal.NO_BILLET;
        ItemStack billet = a.work();
        ForgeWork work = Smithing.work(billet);
        if (work == null) return Refusal.NO_BILLET;
        ForgeMaterial m = Smithing.material(level.registryAccess(), work.material());
        if (m == null || !m.heartMetal()) return Refusal.NOT_HEART;
        // A billet whose ordinary fold sequence has already started cannot begin a night.
        if (Smithing.sequence(level.registryAccess(), work).started()) return Refusal.STARTED;
        ForgeRules.Smithy s = Smithing.smithy(level.registryAccess());
        // Heat is worked out at `now` from the stored work and the smithy's cooling; both band
        // bounds are inclusive.
        float heat = work.heatAt(now, s.cooling());
        if (heat < m.band().lo() || heat > m.band().hi()) return Refusal.COLD;
        DivineForging f = DivineForging.get(level.registryAccess());
        if (!within(dayTime, f.hours().startFrom(), f.hours().startUntil())) return Refusal.HOUR;

        ForgeNights nights = ForgeNights.get(level.getServer());
        // An anvil already running a night and a player already forging elsewhere are both
        // refused, so each anvil and each player has at most one night.
        if (nights.at(dim(level), anvil) != null || nights.of(p.getUUID()) != null) return Refusal.BUSY;
        // Without a target the plan's path must be a key of Divines.BY_PATH; with a target the
        // player must hold its original, checked by NightResult.heldOriginal.
        if (plan.target().isEmpty() && !Divines.BY_PATH.containsKey(plan.path())) return Refusal.PATH;
        if (plan.target().isPresent()
                && !NightResult.heldOriginal(level.getServer(), plan.target().get(), p)) return Refusal.NOT_HELD;

        // Mark the billet only now that every gate has passed.
        CompoundTag tag = new CompoundTag();
        // The anvil position is packed into one long with BlockPos.asLong.
        tag.putLong(MARK, anvil.asLong());
        // This replaces the whole custom-data component, so any other custom keys on the billet
        // are dropped and only MARK remains.
        billet.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // Every night starts in FOLDS with a fresh fold snapshot, clocks set to `now`, and the
        // jealousy integrity taken from the DivineForging config.
        ForgeNights.Night n = new ForgeNights.Night(anvil, dim(level), p.getUUID(), p.getName().getString(),
            plan, now, ForgeNights.Phase.FOLDS, now, ForgeSequence.Snapshot.FRESH, 0, now, now,
            f.jealousy().integrity(), 0, 0);
        nights.put(n);
        // Marks the anvil block entity dirty so the billet's new mark is saved with it.
        a.setChanged();

        level.playSound(null, anvil, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 2.5f, 0.6f);
        level.playSound(null, anvil, SoundEvents.END_PORTAL_SPAWN, SoundSource.BLOCKS, 0.6f, 1.6f);
        Vec3 c = Vec3.atCenterOf(anvil);
        level.sendParticles(ParticleTypes.END_ROD, c.x, c.y + 0.6, c.z, 40, 0.3, 1.5, 0.3, 0.08);
        p.sendSystemMessage(Component.translatable("murimcraft.forge_night.begun").withStyle(ChatFormatting.GOLD));

        // changed = true starts the pillar from `now` instead of the stored phase start.
        sky(level, n, now, true);
        Murimcraft.LOGGER.info("MURIM_FORGE_NIGHT begin {} at {} {} path={} target={} lit={} jealousy={}",
            p.getName().getString(), n.dim, anvil.toShortString(), plan.path(),
            plan.target().map(Identifier::toString).orElse("-"), plan.lit(), plan.jealousy());
        return Refusal.OK;
    }

    /** Builds a night for a capture: `folds` folds already done, then moved
     *  on to the given phase. */
    public static ForgeNights.Night forCapture(ServerLevel level, ServerPlayer p, BlockPos anvil,
                                               ForgeNights.Phase phase, int folds, float jealousy) {
        // Builds the night straight from a fixed plan, skipping begin's gates and the billet mark.
        long now = level.getGameTime();
        // Fixed plan: path "sword", a four-name list, no target, the given jealousy, the nearest
        // hearth within 4 blocks, a fixed tint and a fixed material id.
        ForgeNights.Plan plan = new ForgeNights.Plan("sword", java.util.List.of("stream", "heaven", "stars", "heart"),
            false, java.util.Optional.empty(), jealousy, hearthNear(level, anvil, 4), 0xFFA8F0FF,
            Identifier.fromNamespaceAndPath("murimcraft", "myriad_cold_iron"));
        // A snapshot claiming `folds` folds done at HIGH quality, with the count also placed in
        // the other numeric slots shown.
        ForgeSequence.Snapshot done = new ForgeSequence.Snapshot(ForgeSequence.Stage.FOLD, folds, 0, 0, 0, 0, 0,
            folds, 0f, folds, ForgeGrade.Quality.HIGH, "", java.util.List.of(), java.util.List.of());
        ForgeNights.Night n = new ForgeNights.Night(anvil, dim(level), p.getUUID(), p.getName().getString(),
            plan, now, ForgeNights.Phase.FOLDS, now, done, 0, now, now, CAPTURE_INTEGRITY, 0, 0);
        ForgeNights.get(level.getServer()).put(n);
        // JEALOUSY goes through jealousy() so phaseStart, strikesDone and the tribulation START
        // are set. Other later phases only switch the phase and store again, keeping phaseStart at
        // `now`.
        if (phase == ForgeNights.Phase.JEALOUSY) jealousy(level, n, now);
        else if (phase != ForgeNights.Phase.FOLDS) { n.phase = phase; ForgeNights.get(level.getServer()).put(n); }
        // After a JEALOUSY capture the pillar is sent twice, once inside jealousy() and once here,
        // both starting at `now`.
        sky(level, n, now, true);
        return n;
    }

    /** The restored fold-sequence — a pure function of the stored numbers, the
     *  material, and the limits, built fresh per strike. */
    static ForgeSequence folds(ServerLevel level, ForgeNights.Night n) {
        // Rebuilds the sequence on each call rather than keeping one; a material that no longer
        // resolves falls back to a 70..85 band.
        ForgeMaterial m = Smithing.material(level.registryAccess(), n.plan.material());
        ForgeMaterial.Band band = m == null ? new ForgeMaterial.Band(70f, 85f) : m.band();
        int count = DivineForging.get(level.registryAccess()).folds().count();
        ForgeRules.Smithy s = Smithing.smithy(level.registryAccess());
        // The configured fold count is passed for both count arguments of the Metal. The state
        // comes from the stored snapshot, so callers must write seq.snapshot() back to keep any
        // progress.
        return ForgeSequence.restore(n.folds, new ForgeSequence.Metal(band, count, count), s.strikesPerFold(),
            DivineForging.get(level.registryAccess()).polish());
    }

    /** The beat: in-beat when `now` is within its window of zero OR the period. */
    public static boolean onBeat(ForgeRules.Smithy s, float share, long now, long origin) {
        // Example: beatWindow 4 and share 0.5 give window 2; with beatTicks 20, t = 1 and t = 19
        // are on the beat (19 because 20 - 19 = 1), while t = 10 is not.
        int window = Math.round(s.beatWindow() * share);
        long t = Math.floorMod(now - origin, s.beatTicks());
        return t <= window || s.beatTicks() - t <= window;
    }

    /** A hammer strike during the folds; it only works while the metal is charged. */
    public static ForgeSequence.Outcome strike(ServerLevel level, @Nullable ServerPlayer p, ForgeNights.Night n,
                                               long now, float crackRoll) {
        // Outside the folds a strike does nothing and is reported as NOT_NOW.
        if (n.phase != ForgeNights.Phase.FOLDS) return ForgeSequence.Outcome.NOT_NOW;
        // Without a live charge the snapshot is left untouched and only the forger is told to wait
        // for lightning.
        if (!n.charged(now)) {
            if (p != null) p.sendOverlayMessage(Component.translatable("murimcraft.forge_night.wait_lightning"));
            return ForgeSequence.Outcome.NOT_NOW;
        }
        DivineForging f = DivineForging.get(level.registryAccess());
        ForgeRules.Smithy s = Smithing.smithy(level.registryAccess());
        ForgeSequence seq = folds(level, n);
        ForgeMaterial.Band band = seq.metalBand();
        boolean beat = onBeat(s, f.folds().beat(), now, n.beatOrigin);
        // On the beat the strike lands mid-band; off it, just below the band.
        ForgeSequence.Outcome out = seq.strike(beat ? (band.lo() + band.hi()) / 2f : band.lo() - 1f, true,
            crackRoll);
        // The new snapshot is stored before any outcome handling, so cracks and folds persist even
        // when the night then fails.
        n.folds = seq.snapshot();
        ForgeNights.get(level.getServer()).put(n);
        Vec3 c = Vec3.atCenterOf(n.anvil).add(0, 0.45, 0);
        switch (out) {
            case FOLDED -> {
                // A fold uses up the charge, so the next fold needs a new bolt.
                n.chargedUntil = 0;
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 40, 0.3, 0.1, 0.3, 0.6);
                level.sendParticles(new DustParticleOptions(0xFFE9A8, 1.2f), c.x, c.y + 0.2, c.z, 24, 0.4, 0.3, 0.4, 0.05);
                level.playSound(null, n.anvil, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.9f, 1.9f);
                // The bell's pitch rises by 0.1 per completed fold.
                level.playSound(null, n.anvil, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 1.2f, 1.4f + 0.1f * seq.folds());
                if (p != null) p.sendOverlayMessage(Component.translatable("murimcraft.forge_night.folded",
                    seq.folds(), f.folds().count()).withStyle(ChatFormatting.GOLD));
                // The last fold moves straight into the jealousy; earlier folds restart the pillar
                // to show the new fold count.
                if (seq.folds() >= f.folds().count()) jealousy(level, n, now);
                else sky(level, n, now, true);
            }
            case CLEAN -> {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 14, 0.2, 0.05, 0.2, 0.4);
                level.playSound(null, n.anvil, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.6f, 1.7f);
            }
            // Cold and cracked strikes share the same effects; the message shows the crack count
            // out of a fixed 3.
            case COLD, CRACK -> {
                level.sendParticles(ParticleTypes.SMOKE, c.x, c.y, c.z, 6, 0.1, 0.05, 0.1, 0.01);
                level.playSound(null, n.anvil, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.5f, 0.6f);
                if (p != null) p.sendOverlayMessage(Component.translatable(out == ForgeSequence.Outcome.CRACK
                        ? "murimcraft.forge_night.crack" : "murimcraft.forge_night.off_beat",
                    seq.cracks(), 3).withStyle(ChatFormatting.RED));
            }
            // A ruined sequence ends the night at once through fail.
            case RUINED -> fail(level, n, "murimcraft.forge_night.fail.cracked");
            default -> {}
        }
        return out;
    }

    /** A bolt near a night's anvil during the folds charges it. */
    static void lightning(ServerLevel level, Vec3 at, long now) {
        // Returns early when no nights exist, since every spawned bolt reaches this method.
        ForgeNights nights = ForgeNights.get(level.getServer());
        if (nights.isEmpty()) return;
        String dim = dim(level);
        for (ForgeNights.Night n : nights.all()) {
            if (!n.dim.equals(dim) || n.phase != ForgeNights.Phase.FOLDS) continue;
            double r = DivineForging.get(level.registryAccess()).folds().radius();
            // Squared distance from the anvil's centre to the bolt against the configured radius
            // squared.
            if (Vec3.atCenterOf(n.anvil).distanceToSqr(at) > r * r) continue;
            // Every FOLDS night in range in this dimension is charged, not only the nearest.
            charge(level, n, now);
        }
    }

    /** Charge the metal: the beat restarts at this bolt and the billet is
     *  heated above its band. */
    public static void charge(ServerLevel level, ForgeNights.Night n, long now) {
        DivineForging f = DivineForging.get(level.registryAccess());
        // The charge lasts the configured number of ticks from this bolt.
        n.chargedUntil = now + f.folds().charge();
        n.lastBolt = now;
        // Moving the beat origin to the bolt makes onBeat and the auto-strike in tick count beats
        // from this moment.
        n.beatOrigin = now;
        if (level.getBlockEntity(n.anvil) instanceof MurimAnvilBlockEntity a && !a.work().isEmpty()) {
            ForgeWork w = Smithing.work(a.work());
            ForgeMaterial m = w == null ? null : Smithing.material(level.registryAccess(), w.material());
            if (w != null && m != null) {
                a.work().set(com.syrobex.murimcraft.item.MurimItems.FORGE_WORK.get(),
                    w.withHeat(m.band().hi() + 6f, now));
                a.setChanged();
                // Flag 3 updates neighbours and sends the change to clients, so the hotter billet
                // shows at once.
                level.sendBlockUpdated(n.anvil, a.getBlockState(), a.getBlockState(), 3);
            }
        }
        Vec3 c = Vec3.atCenterOf(n.anvil).add(0, 0.5, 0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 60, 0.4, 0.4, 0.4, 0.9);
        level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFE6A0),
            c.x, c.y, c.z, 1, 0, 0, 0, 0);
        ForgeNights.get(level.getServer()).put(n);
        ServerPlayer forger = level.getServer().getPlayerList().getPlayer(n.forger);
        if (forger != null) forger.sendOverlayMessage(Component.translatable("murimcraft.forge_night.charged")
            .withStyle(ChatFormatting.YELLOW));
    }

    /** Calls a visual-only bolt down onto the anvil. */
    static void call(ServerLevel level, ForgeNights.Night n) {
        // The bolt is visual-only, yet it still joins the level as a fresh entity, so onJoin picks
        // it up and charges this anvil; that is how called bolts charge the metal.
        LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.TRIGGERED);
        if (bolt == null) return;
        bolt.setVisualOnly(true);
        bolt.snapTo(n.anvil.getX() + 0.5, n.anvil.getY() + 1, n.anvil.getZ() + 0.5);
        level.addFreshEntity(bolt);
    }

    /** Number of jealousy strikes, scaled by the plan's jealousy. */
    public static int strikes(DivineForging f, float jealousy) {
        // At least one strike, and jealousy counts as at least 0.25. With strikesPer 4: jealousy
        // 0.1 gives ceil(1.0) = 1, jealousy 1.5 gives 6.
        return Math.max(1, (int) Math.ceil(f.jealousy().strikesPer() * Math.max(0.25f, jealousy)));
    }

    /** Enters the jealousy phase. */
    public static void jealousy(ServerLevel level, ForgeNights.Night n, long now) {
        // Resetting phaseStart and strikesDone restarts the strike schedule that tick times from
        // the phase start.
        n.phase = ForgeNights.Phase.JEALOUSY;
        n.phaseStart = now;
        n.strikesDone = 0;
        ForgeNights.get(level.getServer()).put(n);
        ServerPlayer forger = level.getServer().getPlayerList().getPlayer(n.forger);
        if (forger != null) forger.sendSystemMessage(Component.translatable("murimcraft.forge_night.jealousy")
            .withStyle(ChatFormatting.GOLD));
        level.playSound(null, n.anvil, SoundEvents.WITHER_SPAWN, SoundSource.WEATHER, 1.2f, 1.6f);
        tribulation(level, n, TribulationSky.Event.START, 0);
        sky(level, n, now, true);
    }

    /** A stable negative id per night for its tribulation sky. */
    private static int skyEntity(ForgeNights.Night n) {
        // floorMod gives 0..999999, so the id lies in -2..-1000001: always negative, never -1, and
        // the same for the same anvil and dimension every time.
        return -2 - Math.floorMod(n.anvil.asLong() * 31L + n.dim.hashCode(), 1_000_000);
    }

    /** Sends a tribulation sky event for this night. */
    static void tribulation(ServerLevel level, ForgeNights.Night n, TribulationSky.Event event, int k) {
        DivineForging f = DivineForging.get(level.registryAccess());
        Vec3 c = Vec3.atCenterOf(n.anvil).add(0, 0.5, 0);
        // Passes the phase start and the total strike count so the client can lay out the whole
        // sequence of strikes.
        Tribulations.send(level, skyEntity(n), SKY, c, n.phaseStart,
            strikes(f, n.plan.jealousy()), event, k);
    }

    /** One jealousy strike: the nearest player within hold range takes the
     *  bolt; if no one holds it, the night loses integrity. Returns false if
     *  the night failed. */
    public static boolean land(ServerLevel level, ForgeNights.Night n, int k) {
        DivineForging f = DivineForging.get(level.registryAccess());
        Vec3 c = Vec3.atCenterOf(n.anvil);
        ServerPlayer holder = null;
        // Only players in this level count; the search starts at the hold radius squared, and with
        // `<=` a later player at an equal distance takes the bolt.
        double best = f.jealousy().hold() * f.jealousy().hold();
        for (ServerPlayer p : level.players()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            double d = p.distanceToSqr(c);
            if (d <= best) { best = d; holder = p; }
        }
        LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.TRIGGERED);
        if (bolt != null) {
            bolt.setVisualOnly(true);
            // The visual bolt lands on the holder, or just above the anvil when no one holds it.
            var at = holder != null ? holder.position() : c.add(0, 0.5, 0);
            bolt.snapTo(at.x, at.y, at.z);
            level.addFreshEntity(bolt);
        }
        // Recording k + 1 moves tick's schedule on to the next strike even when the night then
        // fails.
        n.strikesDone = k + 1;
        if (holder != null) {
            // Damage is scaled by the plan's jealousy (at least 1x) and capped at the holder's
            // health minus 1. Example: damage 6, jealousy 1.5, health 5 gives min(9, 4) = 4.
            float hurt = Math.min(f.jealousy().damage() * Math.max(1f, n.plan.jealousy()),
                                  Math.max(0, holder.getHealth() - 1f)); // it battles, never kills
            // Creative players and zero damage skip the hurt call, but still get the particles and
            // the held message.
            if (hurt > 0 && !holder.isCreative()) holder.hurtServer(level, level.damageSources().lightningBolt(), hurt);
            level.sendParticles(new DustParticleOptions(0xFFD86A, 1.5f), holder.getX(), holder.getY() + 1.0, holder.getZ(), 30, 0.4, 0.8, 0.4, 0.05);
            holder.sendOverlayMessage(Component.translatable("murimcraft.forge_night.held").withStyle(ChatFormatting.GOLD));
        } else {
            // No one held it: the night loses integrity.
            n.integrity--;
            level.sendParticles(ParticleTypes.LAVA, c.x, c.y + 0.5, c.z, 12, 0.3, 0.1, 0.3, 0.0);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y + 0.6, c.z, 10, 0.3, 0.2, 0.3, 0.02);
            ServerPlayer forger = level.getServer().getPlayerList().getPlayer(n.forger);
            if (forger != null) forger.sendOverlayMessage(Component.translatable("murimcraft.forge_night.unheld",
                Math.max(0, n.integrity)).withStyle(ChatFormatting.RED));
        }
        ForgeNights.get(level.getServer()).put(n);
        // Checked after storing, so integrity reaching 0 from any earlier loss ends the night.
        if (n.integrity <= 0) {
            fail(level, n, "murimcraft.forge_night.fail.heaven");
            return false;
        }
        return true;
    }

    /** Quench in water near the anvil during the quench hours; moves on to the polish. */
    public static boolean quench(ServerLevel level, ServerPlayer p, ForgeNights.Night n, InteractionHand hand,
                                 BlockPos water, long dayTime) {
        DivineForging f = DivineForging.get(level.registryAccess());
        // Phase is tested first, so outside QUENCH nothing is shown to the player.
        if (n.phase != ForgeNights.Phase.QUENCH) return false;
        // Squared block distance from the water to the anvil against the configured quench range
        // squared.
        if (water.distSqr(n.anvil) > (double) f.quenchRange() * f.quenchRange()) {
            p.sendOverlayMessage(Component.translatable("murimcraft.forge_night.quench_far"));
            return false;
        }
        if (!within(dayTime, f.hours().quenchFrom(), f.hours().quenchUntil())) {
            p.sendOverlayMessage(Component.translatable("murimcraft.forge_night.quench_wait"));
            return false;
        }
        n.phase = ForgeNights.Phase.POLISH;
        // The polish phase is timed in game ticks from the quench.
        n.phaseStart = level.getGameTime();
        ForgeNights.get(level.getServer()).put(n);
        Vec3 c = Vec3.atCenterOf(water).add(0, 0.6, 0);
        level.sendParticles(ParticleTypes.CLOUD, c.x, c.y, c.z, 40, 0.5, 0.4, 0.5, 0.08);
        level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 30, 0.6, 0.6, 0.6, 0.1);
        level.playSound(null, water, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1.6f, 0.5f);
        level.playSound(null, water, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 2.0f, 0.6f);
        p.sendSystemMessage(Component.translatable("murimcraft.forge_night.quenched").withStyle(ChatFormatting.AQUA));
        sky(level, n, level.getGameTime(), true);
        return true;
    }

    /** Polish strikes during the dawn hours; the last one completes the blade. */
    public static boolean polish(ServerLevel level, ServerPlayer p, ForgeNights.Night n, InteractionHand hand,
                                 BlockPos stone, long now, long dayTime) {
        DivineForging f = DivineForging.get(level.registryAccess());
        if (n.phase != ForgeNights.Phase.POLISH) return false;
        if (!within(dayTime, f.hours().dawnFrom(), f.hours().dawnUntil())) {
            p.sendOverlayMessage(Component.translatable("murimcraft.forge_night.polish_wait"));
            return false;
        }
        // At most one polish per 8 ticks. Example: last 100, now 105 is refused and now 108
        // passes; the second test lets through a `now` earlier than the last polish.
        if (now - n.lastPolish < 8 && now >= n.lastPolish) return false; // at most one per 8 ticks
        n.lastPolish = now;
        n.polish++;
        Vec3 c = Vec3.atCenterOf(stone).add(0, 0.5, 0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 16, 0.2, 0.05, 0.2, 0.4);
        level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 4, 0.2, 0.1, 0.2, 0.05);
        level.playSound(null, stone, SoundEvents.GRINDSTONE_USE, SoundSource.BLOCKS, 0.8f, 1.3f);
        ForgeNights.get(level.getServer()).put(n);
        // Each polish is stored before the count is checked, so progress survives across calls
        // until it reaches the configured polish count.
        if (n.polish < f.polish()) {
            p.sendOverlayMessage(Component.translatable("murimcraft.forge_night.polish", n.polish, f.polish()));
            return true;
        }
        // Only the polish reaching the count hands off to NightResult.born.
        NightResult.born(level, p, n, hand, now); // the polish's final blow
        return true;
    }

    /** Ends the night in failure: the billet is destroyed, the famous blade
     *  (if any) drops at the anvil, and nearby players are told why.
     *  `reason` is the translation key. */
    public static void fail(ServerLevel level, ForgeNights.Night n, String reason) {
        // Removing the night and clearing the planner first means later ticks and events no longer
        // find it.
        ForgeNights.get(level.getServer()).remove(n);
        NightPlanner.forget(n.dim, n.anvil);
        // The famous blade comes from the night itself, before the billet is taken.
        ItemStack blade = NightResult.famous(level, n);
        // Destroy the billet: on the anvil if it is there, else in the forger's inventory.
        boolean took = false;
        // The anvil's work is taken only if it carries the night mark.
        if (level.getBlockEntity(n.anvil) instanceof MurimAnvilBlockEntity a && nightBillet(a.work())) { a.take(level); took = true; }
        ServerPlayer forger = level.getServer().getPlayerList().getPlayer(n.forger);
        // Falls back to the forger's inventory only when the anvil held no marked billet; the
        // first marked slot found is cleared, and no more.
        if (!took && forger != null) for (int i = 0; i < forger.getInventory().getContainerSize(); i++)
            if (nightBillet(forger.getInventory().getItem(i))) { forger.getInventory().setItem(i, ItemStack.EMPTY); break; }

        Vec3 c = Vec3.atCenterOf(n.anvil).add(0, 1.0, 0);
        if (!blade.isEmpty()) {
            ItemEntity drop = new ItemEntity(level, c.x, c.y, c.z, blade);
            drop.setDeltaMovement(Vec3.ZERO);
            level.addFreshEntity(drop);
        }
        level.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y, c.z, 30, 0.4, 0.6, 0.4, 0.03);
        level.playSound(null, n.anvil, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 2.5f, 0.5f);
        // The jealousy's tribulation sky is closed only when the night fails during that phase.
        if (n.phase == ForgeNights.Phase.JEALOUSY)
            tribulation(level, n, TribulationSky.Event.FAIL, n.strikesDone); // the sky closes
        // Pillar state 4 from now marks the failure.
        sendSky(level, n, 4, level.getGameTime());

        Component line = Component.translatable(reason).withStyle(ChatFormatting.DARK_RED);
        // Players in this level within 48 blocks of the anvil get the reason; a forger in another
        // level is told separately below.
        for (ServerPlayer p : level.players()) if (p.distanceToSqr(c) < 48 * 48) p.sendSystemMessage(line);
        if (forger != null && forger.level() != level) forger.sendSystemMessage(line);
        Murimcraft.LOGGER.info("MURIM_FORGE_NIGHT fail {} at {} {}: {}",
            n.forgerName, n.dim, n.anvil.toShortString(), reason);
    }

    /** The sky state of the phase: 0 folds, 1 jealousy, 2 otherwise. */
    static int skyState(ForgeNights.Night n) {
        // Maps the phase to the pillar state the client shows; QUENCH and POLISH share state 2.
        return switch (n.phase) { case FOLDS -> 0; case JEALOUSY -> 1; default -> 2; };
    }
    /** Sends the sky pillar; `changed` restarts it from now, otherwise it
     *  keeps the phase start. */
    static void sky(ServerLevel level, ForgeNights.Night n, long now, boolean changed) {
        // With changed = false the pillar keeps timing from the phase start, which is what the
        // keepalive in tick relies on.
        sendSky(level, n, skyState(n), changed ? now : n.phaseStart);
    }
    static void sendSky(ServerLevel level, ForgeNights.Night n, int state, long since) {
        // The configured pillar value goes to NightSky.send together with the anvil, state, start
        // time, fold count and tint.
        float r = DivineForging.get(level.registryAccess()).pillar();
        NightSky.send(level, new NightSky(n.anvil, state, since, n.folds.folds(), n.plan.tint()), r);
    }

    /**
     * Each server tick advances every stored night whose dimension exists and whose anvil is
     * loaded.
     */
    private static void onTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        ForgeNights nights = ForgeNights.get(server);
        if (nights.isEmpty()) return;
        for (ForgeNights.Night n : nights.all()) {
            // The stored dimension string is parsed back into a level key.
            ServerLevel level = server.getLevel(net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.DIMENSION, Identifier.parse(n.dim)));
            // A night in an unloaded area is skipped, not failed; its phase clocks keep running
            // against game time.
            if (level == null || !level.isLoaded(n.anvil)) continue;
            tick(level, n, level.getGameTime(), dayTime(level));
        }
    }

    /** Advances one night by one tick. */
    public static void tick(ServerLevel level, ForgeNights.Night n, long now, long dayTime) {
        DivineForging f = DivineForging.get(level.registryAccess());
        // Keepalives fall on multiples of SKY_EVERY ticks since the night started.
        if ((now - n.started) % SKY_EVERY == 0) {
            sendSky(level, n, skyState(n), n.phaseStart); // keepalive
            if (n.phase == ForgeNights.Phase.JEALOUSY)
                tribulation(level, n, TribulationSky.Event.START, n.strikesDone); // keepalive
        }
        // broken runs every `recheck` ticks from the start and never during POLISH; a failure ends
        // this tick's work.
        if ((now - n.started) % f.recheck() == 0 && n.phase != ForgeNights.Phase.POLISH) {
            String broken = broken(level, n);
            if (broken != null) { fail(level, n, broken); return; }
        }
        switch (n.phase) {
            case FOLDS -> {
                // When uncharged and callEvery ticks have passed since the last bolt, a bolt is
                // called; its spawn then charges the night through onJoin.
                if (now - n.lastBolt >= f.folds().callEvery() && !n.charged(now)) {
                    n.lastBolt = now;
                    ForgeNights.get(level.getServer()).put(n);
                    call(level, n);
                }
                // Small sparks every third tick while the charge lasts.
                if (n.charged(now) && now % 3 == 0) {
                    Vec3 c = Vec3.atCenterOf(n.anvil).add(0, 0.5, 0);
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 2, 0.25, 0.05, 0.25, 0.05);
                }
                // Ou Yezi: the forger's strikes land by themselves on the beat under a live charge.
                ForgeRules.Smithy s = Smithing.smithy(level.registryAccess());
                // An Ou Yezi plan strikes by itself on each exact beat while charged, with a fixed
                // crack roll of 0.99 and the forger, if online, as the player.
                if (n.plan.ouYezi() && n.charged(now) && Math.floorMod(now - n.beatOrigin, s.beatTicks()) == 0)
                    strike(level, forger(level, n), n, now, 0.99f);
            }
            case JEALOUSY -> {
                // Strike k is telegraphed at age 40k and lands at 40k + 30. With 3 strikes:
                // telegraphs at 0, 40, 80, strikes at 30, 70, 110, and endJealousy once age
                // reaches 150.
                int total = strikes(f, n.plan.jealousy());
                int k = n.strikesDone;
                long age = now - n.phaseStart;
                if (k < total) {
                    // The telegraph needs an exact tick match; if that tick is missed the strike
                    // still lands, because its test uses `>=`.
                    if (age == k * 40L) tribulation(level, n, TribulationSky.Event.TELEGRAPH, k); // the window opens
                    if (age >= k * 40L + 30) {   // the 1.5 s telegraph has ended
                        tribulation(level, n, TribulationSky.Event.STRIKE, k);
                        // land returns false after calling fail, so nothing more is done for this
                        // night this tick.
                        if (!land(level, n, k)) return;
                    }
                } else if (age >= total * 40L + 30) endJealousy(level, n, now);
            }
            case QUENCH -> {
                // Leaving the span from the start hour to the end of the quench hours fails the
                // night.
                if (!within(dayTime, f.hours().startFrom(), f.hours().quenchUntil())) {
                    fail(level, n, "murimcraft.forge_night.fail.hour");
                } else if (n.plan.ouYezi() && forger(level, n) != null
                        && within(dayTime, f.hours().quenchFrom(), f.hours().quenchUntil())) {
                    // The auto-quench takes the marked billet off the anvil and uses the anvil's
                    // own position as the water, so the range check always passes.
                    if (level.getBlockEntity(n.anvil) instanceof MurimAnvilBlockEntity a && nightBillet(a.work())) a.take(level);
                    quench(level, forger(level, n), n, net.minecraft.world.InteractionHand.MAIN_HAND, n.anvil, dayTime);
                }
            }
            case POLISH -> {
                // The auto-polish tries every 10 ticks in the dawn hours, which also keeps it
                // clear of the 8-tick polish limit.
                if (n.plan.ouYezi() && forger(level, n) != null && now % 10 == 0
                        && within(dayTime, f.hours().dawnFrom(), f.hours().dawnUntil()))
                    polish(level, forger(level, n), n, net.minecraft.world.InteractionHand.MAIN_HAND, n.anvil, now, dayTime);
            }
        }
    }

    /** Jealousy survived; on to the quench. */
    public static void endJealousy(ServerLevel level, ForgeNights.Night n, long now) {
        // SUCCESS is sent before the phase changes, while the night still has its jealousy timing.
        tribulation(level, n, TribulationSky.Event.SUCCESS, n.strikesDone);
        n.phase = ForgeNights.Phase.QUENCH;
        n.phaseStart = now;
        ForgeNights.get(level.getServer()).put(n);
        ServerPlayer forger = level.getServer().getPlayerList().getPlayer(n.forger);
        if (forger != null) forger.sendSystemMessage(Component.translatable("murimcraft.forge_night.to_quench")
            .withStyle(ChatFormatting.AQUA));
        level.playSound(null, n.anvil, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 2.0f, 0.8f);
        sky(level, n, now, true);
    }

    /** The forger, if online. */
    private static @Nullable ServerPlayer forger(ServerLevel level, ForgeNights.Night n) {
        return level.getServer().getPlayerList().getPlayer(n.forger);
    }

    /** The translation key of why the night must fail now, or null. */
    static @Nullable String broken(ServerLevel level, ForgeNights.Night n) {
        // Checks run in order and the first failing one names the reason; a missing anvil block
        // fails every night.
        if (!level.getBlockState(n.anvil).is(SmithyBlocks.ANVIL.get()))
            return "murimcraft.forge_night.fail.forge";
        // Nights with integrity above 49, such as forCapture's 99, get only the anvil check.
        if (n.integrity > 49) return null;
        // The darkness test runs only on exact multiples of 1200 ticks since the start, and never
        // in POLISH.
        if ((level.getGameTime() - n.started) % 1200L == 0
                && n.phase != ForgeNights.Phase.POLISH
                && !NightPlanner.minute(level, forger(level, n), n)) return "murimcraft.forge_night.fail.dark";
        // A hearth equal to the anvil means no hearth was found; a hearth in an unloaded area is
        // not checked.
        if (!n.plan.hearth().equals(n.anvil) && level.isLoaded(n.plan.hearth())
                && !(level.getBlockState(n.plan.hearth()).getBlock() instanceof SmithingHearthBlock))
            return "murimcraft.forge_night.fail.forge";
        ServerPlayer forger = level.getServer().getPlayerList().getPlayer(n.forger);
        // The forger must be online and alive in every phase this check runs in.
        if (forger == null || !forger.isAlive()) return "murimcraft.forge_night.fail.forger";
        // During the folds and the jealousy the forger must be in this level and within STAY
        // blocks of the anvil.
        if ((n.phase == ForgeNights.Phase.FOLDS || n.phase == ForgeNights.Phase.JEALOUSY)
            && (forger.level() != level || forger.distanceToSqr(Vec3.atCenterOf(n.anvil)) > STAY * STAY))
            return "murimcraft.forge_night.fail.left";
        if (n.phase != ForgeNights.Phase.POLISH && !NightPlanner.recheck(level, forger, n))
            return "murimcraft.forge_night.fail.dark";
        return null;
    }

    // events ---------------------------------------------------------------

    /** Any newly spawned lightning bolt may charge a nearby night. */
    private static void onJoin(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent e) {
        // Only newly spawned bolts count; bolts loaded with a chunk from disk are ignored.
        if (!(e.getEntity() instanceof LightningBolt bolt) || !(e.getLevel() instanceof ServerLevel level)
                || e.loadedFromDisk()) return;
        lightning(level, bolt.position(), level.getGameTime());
    }

    /** Anvil and grindstone use around a night: the anvil is held during the
     *  folds and the jealousy, the grindstone polishes. */
    private static void onUseBlock(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock e) {
        // Only server-side players are handled.
        if (!(e.getEntity() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel level)) return;
        BlockPos pos = e.getPos();
        ItemStack held = e.getItemStack();
        if (level.getBlockState(pos).is(SmithyBlocks.ANVIL.get())) {
            ForgeNights.Night n = at(level, pos);
            // Without a night, only a sneaking hammer use on an unstarted heart-metal billet is
            // taken over; every other use passes through untouched.
            if (n == null) {
                // Sneaking with the hammer at an unstarted heart-metal billet
                // opens the planner; a plain hammer use keeps working.
                if (p.isShiftKeyDown() && held.is(SmithyBlocks.SMITH_HAMMER.get())
                        && heartBillet(level, pos)) {
                    cancel(e);
                    NightPlanner.tryBegin(level, p, pos);
                }
                return;
            }
            // During the folds and the jealousy every use of a night's anvil is cancelled; only a
            // hammer in the folds strikes, with a random crack roll, and anything else only gets a
            // notice.
            if (n.phase == ForgeNights.Phase.FOLDS || n.phase == ForgeNights.Phase.JEALOUSY) {
                cancel(e);
                if (held.is(SmithyBlocks.SMITH_HAMMER.get()) && n.phase == ForgeNights.Phase.FOLDS)
                    strike(level, p, n, level.getGameTime(), level.getRandom().nextFloat());
                else p.sendOverlayMessage(Component.translatable("murimcraft.forge_night.stays"));
            }
        } else if (nightBillet(held) && level.getBlockState(pos).is(net.minecraft.world.level.block.Blocks.GRINDSTONE)) {
            // At a grindstone the night is found through the player rather than the block, and is
            // used only when the held item is a marked billet.
            ForgeNights.Night n = ForgeNights.get(level.getServer()).of(p.getUUID());
            if (n == null) return;
            cancel(e);
            // Before the polish phase the grindstone use is cancelled and the player is told to
            // quench first.
            if (n.phase == ForgeNights.Phase.POLISH) polish(level, p, n, e.getHand(), pos, level.getGameTime(), dayTime(level));
            else p.sendOverlayMessage(Component.translatable("murimcraft.forge_night.quench_first"));
        }
    }

    /** Quenching: the night billet used on water within reach. */
    private static void onUseItem(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel level)) return;
        if (!nightBillet(e.getItemStack())) return;
        ForgeNights.Night n = ForgeNights.get(level.getServer()).of(p.getUUID());
        if (n == null || n.phase != ForgeNights.Phase.QUENCH) return;
        // Picks up to 5 blocks ahead, with fluids included so water surfaces can be hit.
        net.minecraft.world.phys.HitResult hit = p.pick(5, 1f, true);
        if (!(hit instanceof net.minecraft.world.phys.BlockHitResult bh)
                || hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) return;
        // The hit block must hold water; anything else leaves the item use untouched.
        BlockPos water = level.getFluidState(bh.getBlockPos()).is(net.minecraft.world.level.material.Fluids.WATER)
            ? bh.getBlockPos() : null;
        if (water == null) return;
        // The use is cancelled before quench runs, so the item's normal use is blocked even when
        // quench refuses.
        e.setCanceled(true);
        e.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
        quench(level, p, n, e.getHand(), water, dayTime(level));
    }

    /**
     * Cancels the use and reports SUCCESS.
     */
    private static void cancel(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock e) {
        e.setCanceled(true);
        e.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
    }

    /** Heart metal on the anvil, its sequence not yet started. */
    private static boolean heartBillet(ServerLevel level, BlockPos anvil) {
        // Runs the same billet, heart-metal and unstarted-sequence tests that begin applies,
        // without the heat or hour gates.
        if (!(level.getBlockEntity(anvil) instanceof MurimAnvilBlockEntity a)) return false;
        ForgeWork w = Smithing.work(a.work());
        ForgeMaterial m = w == null ? null : Smithing.material(level.registryAccess(), w.material());
        return m != null && m.heartMetal() && !Smithing.sequence(level.registryAccess(), w).started();
    }

    /** The nearest smithing hearth within reach (±2 vertically), else the anvil itself. */
    public static BlockPos hearthNear(ServerLevel level, BlockPos anvil, int reach) {
        // Searches a box of ±reach horizontally and ±2 vertically, keeps the closest hearth, and
        // returns the anvil when none is found.
        BlockPos best = anvil;
        double bestSq = Double.MAX_VALUE;
        for (BlockPos q : BlockPos.betweenClosed(anvil.offset(-reach, -2, -reach), anvil.offset(reach, 2, reach))) {
            // Strict `<` keeps the first hearth found among equally close ones.
            if (level.getBlockState(q).getBlock() instanceof SmithingHearthBlock && q.distSqr(anvil) < bestSq) {
                bestSq = q.distSqr(anvil);
                // betweenClosed reuses one mutable position while it iterates, so the winner must
                // be copied with immutable().
                best = q.immutable();
            }
        }
        return best;
    }

    /** A famous grade of high quality. */
    static ForgeGrade famousHigh(String smith, String material, long now) {
        // Always a FAMOUS grade at HIGH quality, stamped with the given smith, material and time.
        return new ForgeGrade(ForgeGrade.Grade.FAMOUS, ForgeGrade.Quality.HIGH,
            smith, material, now);
    }

    /**
     * Hands the grade to ForgeGrades.apply with the level's registries and returns what it gives
     * back.
     */
    static ItemStack graded(ServerLevel level, ItemStack stack, ForgeGrade g) {
        return com.syrobex.murimcraft.forge.ForgeGrades.apply(level.registryAccess(), stack, g);
    }
}
