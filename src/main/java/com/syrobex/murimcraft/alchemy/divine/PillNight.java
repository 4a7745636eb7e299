package com.syrobex.murimcraft.alchemy.divine;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.alchemy.AlchemistAttachments;
import com.syrobex.murimcraft.alchemy.AlchemistMastery;
import com.syrobex.murimcraft.alchemy.AlchemyRecipes;
import com.syrobex.murimcraft.alchemy.AlchemyRules;
import com.syrobex.murimcraft.alchemy.BrewEvents;
import com.syrobex.murimcraft.alchemy.FurnaceBrew;
import com.syrobex.murimcraft.alchemy.PillFurnaceBlockEntity;
import com.syrobex.murimcraft.alchemy.PillGrade;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.Tribulations;
import com.syrobex.murimcraft.data.DataCodecs;
import com.syrobex.murimcraft.encounter.EncounterRules;
import com.syrobex.murimcraft.forge.convergence.ConvergenceCondition;
import com.syrobex.murimcraft.forge.convergence.ConvergenceState;
import com.syrobex.murimcraft.forge.convergence.Offering;
import com.syrobex.murimcraft.forge.divine.NightResult;
import com.syrobex.murimcraft.forge.divine.NightSky;
import com.syrobex.murimcraft.world.MobCultivation;
import com.syrobex.murimcraft.world.MobRealm;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A divine pill's night at a furnace: the turns, the tribulation of bolts, and the pill's birth or loss.
 * The instance holds the night's state; the statics act on the world.
 */
public final class PillNight {

    /** The sky event id sent for the tribulation. */
    public static final Identifier SKY = Identifier.fromNamespaceAndPath("murimcraft", "pill_tribulation");

    /** Tag on every beast the fragrance draws, so they can be counted and cleared. */
    public static final String BEAST_TAG = "murimcraft.pill_fragrance";

    /**
     * Sent every 40 ticks, which is two seconds at twenty ticks per second.
     */
    static final int SKY_EVERY = 40; // resend cadence for the sky
    static final int TELEGRAPH = 30; // 1.5s between the mark and the fall

    public final Identifier pill;
    public final UUID alchemist;
    public final String name;
    public final List<String> lit; // condition ids latched at begin
    public final List<Offering.Kind> offerings;
    public final long started;
    public final int tint;
    public final int bolts; // fixed at begin from the ladder

    Phase phase;
    long ticks; // age in gameplay ticks
    long phaseStart; // ticks when the turn or the tribulation began
    long lastWave; // ticks at the last fragrance wave
    long skyStart; // game time when the tribulation began: the fall anchors to this
    int landed; // bolts already fallen
    int patterns; // survived: the merged pill's crown-point count
    float score; // condense score

    PillNight(
        Identifier pill, UUID alchemist, String name, List<String> lit, List<Offering.Kind> offerings,
        long started, int tint, int bolts, Phase phase, long ticks, long phaseStart, long lastWave, int landed,
        int patterns, float score
    ) {
        this.pill = pill;
        this.alchemist = alchemist;
        this.name = name;
        this.lit = List.copyOf(lit);
        this.offerings = List.copyOf(offerings);
        this.started = started;
        this.tint = tint;
        this.bolts = bolts;

        this.phase = phase;
        this.ticks = ticks;
        this.phaseStart = phaseStart;
        this.lastWave = lastWave;
        this.landed = landed;
        this.patterns = patterns;
        this.score = score;
    }

    /** A loaded night's fall is anchored to the instant the tribulation began. */
    private PillNight withSky(long start) {
        skyStart = start;
        return this;
    }

    public Phase phase() {
        return phase;
    }

    public int patterns() {
        return patterns;
    }

    public int landed() {
        return landed;
    }

    public float score() {
        return score;
    }

    static AlchemyRules.Night rules(ServerLevel level) {
        return AlchemyRules.of(level.registryAccess()).night();
    }

    // ---------------------------------------------------------------------------------- begin

    /**
     * Open the night from a ready convergence: checks circulation and the pill, {@link #start}s, then
     * commits the offerings and takes the rootless water when the stars are lit.
     *
     * @return null on success, else the translation key for why it was refused.
     */
    public static @Nullable String begin(ServerLevel level, ServerPlayer p, PillFurnaceBlockEntity furnace, ConvergenceState state) {
        // Each refusal returns before anything is taken, so a refused begin costs the player
        // nothing. The offerings are committed only after the furnace has taken the night.
        if (!state.ready()) return state.verdict().reason();
        if (!p.isCreative() && !Circulation.require(p, Circulation.Use.CONVERGENCE))
            return "murimcraft.circulate.craft";
        DivinePill.Known pill = DivinePill.get(level.registryAccess(), state.targetId());
        if (pill == null) return "murimcraft.pill_mirror.refuse.no_pill";
        List<String> lit = new ArrayList<>();
        // The conditions are latched by id now, so later checks, such as through litSet, use the
        // begin-time set rather than the live world.
        for (ConvergenceCondition c : ConvergenceCondition.values()) if (state.lit(c)) lit.add(c.id());
        List<Offering.Kind> kinds = state.offerings().stream().map(o -> o.kind()).toList();
        String refused = start(level, p, furnace, pill, lit, kinds);
        if (refused != null) return refused;
        com.syrobex.murimcraft.forge.convergence.Convergence.commitOfferings(p, state);
        // Creative players keep their rootless water. If none is found, the loop simply takes
        // nothing.
        if (state.lit(ConvergenceCondition.STARS) && !p.isCreative()) takeRootlessWater(p);
        return null;
    }

    /**
     * Arm the furnace with a new night, play the opening and send the sky.
     *
     * @return null on success, else the translation key for why the arm refused
     */
    public static @Nullable String start(ServerLevel level, ServerPlayer p, PillFurnaceBlockEntity furnace,
                                         DivinePill.Known pill, List<String> lit, List<Offering.Kind> offerings) {
        AlchemyRules rules = AlchemyRules.of(level.registryAccess());
        long now = level.getGameTime();
        // The bolt count is fixed now from how many pills the ledger has brewed, and it stays
        // fixed for this night even if the ledger grows.
        int bolts = rules.night().boltsFor(PillLedger.get(level.getServer()).brewed());
        PillNight n = new PillNight(pill.id(), p.getUUID(), p.getName().getString(), lit, offerings, now,
            pill.pill().tint(), bolts, Phase.TURNS, 0, 0, 0, 0, 0, 0f);
        // The furnace may refuse, for example when it already holds a night. Nothing is played or
        // sent before that check.
        String refused = furnace.beginNight(level, p, n);
        if (refused != null) return refused;

        BlockPos at = furnace.getBlockPos();
        level.playSound(null, at, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 2.5f, 0.8f);
        level.playSound(null, at, SoundEvents.BELL_RESONATE, SoundSource.BLOCKS, 1.6f, 0.7f);

        Vec3 c = Vec3.atCenterOf(at);
        level.sendParticles(ParticleTypes.END_ROD, c.x, c.y + 0.8, c.z, 50, 0.3, 1.5, 0.3, 0.08);
        p.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
            "murimcraft.pill_night.begun", name(pill.id())).withStyle(net.minecraft.ChatFormatting.GOLD));

        sky(level, furnace, n, now);
        Murimcraft.LOGGER.info("MURIM_PILL_NIGHT begin {} at {} pill={} lit={} bolts={}",
            p.getName().getString(), at.toShortString(), pill.id(), lit, bolts);
        return null;
    }

    /** Take one rootless water from the alchemist, handing back the empty bottle. */
    private static void takeRootlessWater(ServerPlayer p) {
        inventory:
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack s = p.getInventory().getItem(i);
            if (!s.is(com.syrobex.murimcraft.alchemy.AlchemyItems.ROOTLESS_WATER.get())) continue;
            s.shrink(1);
            // If the inventory is full, the empty bottle is dropped rather than lost.
            if (!p.getInventory().add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GLASS_BOTTLE)))
                p.drop(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GLASS_BOTTLE), false, net.minecraft.util.Prediction.PREDICTED);
            break inventory;
        }
    }

    // ------------------------------------------------------------------------------- the clock

    /** One block entity tick of the night. */
    public static void tick(ServerLevel level, PillFurnaceBlockEntity furnace, PillNight n, long now) {
        AlchemyRules.Night r = rules(level);
        // The age counts up from 1 on the first tick, so the modulo checks below never fire at age
        // zero.
        long age = ++n.ticks;

        // Resend the sky now and then so late or missed packets catch up.
        if (age % SKY_EVERY == 0) {
            sky(level, furnace, n, now);
            // During the tribulation the START event is resent with the current landed count, so a
            // late client can catch up to the bolts already fallen.
            if (n.phase == Phase.TRIBULATION)
                tribulation(level, furnace, n, com.syrobex.murimcraft.net.TribulationSky.Event.START, n.landed);
        }
        // Periodically check that the alchemist is still present, in range and in the dark.
        if (age > 0 && age % r.recheck() == 0) {
            String broken = broken(level, furnace, n);
            if (broken != null) { fail(level, furnace, n, broken); return; }
        }
        // Every minute the companion offering must give its years again, or the night fails.
        if (age > 0 && age % 1200 == 0 && n.offerings.contains(Offering.Kind.COMPANION)) {
            ServerPlayer a = level.getServer().getPlayerList().getPlayer(n.alchemist);
            float years = a == null ? 0f : PillConvergence.evaluate(a, level, furnace.getBlockPos(), n.pill, List.of()).price().companionYears();
            if (a == null || !com.syrobex.murimcraft.forge.convergence.Convergence.companionGives(a, level, furnace.getBlockPos(), years)) {
                fail(level, furnace, n, "murimcraft.pill_night.fail.companion");
                return;
            }
        }

        FurnaceBrew b = furnace.brew();
        if (n.phase == Phase.TURNS && b != null) {
            // From the configured turn on, fragrance waves are spaced by time, not by turns.
            int turn = b.phaseIndex() + 1;
            // Waves are spaced by every seconds times 20 ticks. lastWave starts at 0, so the first
            // wave can come as soon as the turn threshold is met.
            if (turn >= r.fragrance().fromTurn() && age - n.lastWave >= r.fragrance().every() * 20L && !quietForTest) {
                n.lastWave = age;
                fragrance(level, furnace, n, r.fragrance());
                // lastWave changed, so the save must see it.
                furnace.setChanged(); // lastWave changed: the save must see it
            }
            // A faint gold wisp circles the furnace.
            if (now % 3 == 0) {
                Vec3 c = Vec3.atCenterOf(furnace.getBlockPos());
                // At 0.21 radians per game tick, the wisp makes a full circle in about 30 ticks.
                double a = now * 0.21;
                level.sendParticles(new DustParticleOptions(0xFFE9A8, 1.0f), c.x + Math.cos(a) * 0.7, c.y + 0.7, c.z + Math.sin(a) * 0.7, 1, 0, 0.02, 0, 0);
            }
        } else if (n.phase == Phase.TRIBULATION) {
            boltTick(level, furnace, n, now);
        }

        // Mark dirty once a second while the turns run.
        if (n.phase == Phase.TURNS && age % 20 == 0) furnace.setChanged();
    }

    // --------------------------------------------------------------------------- the turning

    /** Condense — the alchemist committed the settled brew. The score must clear the night's own floor. */
    public static void condense(ServerLevel level, PillFurnaceBlockEntity furnace, PillNight n, long now) {
        if (n.phase != Phase.TURNS) return;
        FurnaceBrew b = furnace.brew();
        BrewEvents ev = furnace.events();
        // Brew events add to the purity and to its ceiling.
        float bonus = ev == null ? 0f : ev.purityAll(), max = ev == null ? 0f : ev.purityMax();
        // With no brew the score is zero, so the night fails at the floor check unless minScore is
        // zero or less.
        n.score = b == null ? 0f : FurnaceBrew.score(1f, b.purity + bonus, b.impurity, b.maxPurity(0) + max);
        // If the score falls below the configured floor, the night fails and never reaches the
        // tribulation.
        if (n.score < rules(level).minScore()) {
            fail(level, furnace, n, "murimcraft.pill_night.fail.condense");
            return;
        }
        n.phase = Phase.TRIBULATION;
        // The bolt clock starts at the next tick, which increments ticks before boltTick runs.
        // Without it the first telegraph, which needs age zero exactly, would never fire.
        n.phaseStart = n.ticks + 1;
        // The client's fall anchors to game time, while boltTick counts night ticks. Both are
        // taken here so server and sky agree on when the tribulation began.
        n.skyStart = now; // the fall keys on game time
        n.landed = 0;
        // The patterns count again from zero for this tribulation.
        n.patterns = 0;
        furnace.setChanged(); // the phase change must be saved

        ServerPlayer a = level.getServer().getPlayerList().getPlayer(n.alchemist);
        if (a != null)
            a.sendSystemMessage(Component.translatable("murimcraft.pill_night.tribulation", n.bolts)
                .withStyle(net.minecraft.ChatFormatting.GOLD));
        level.playSound(null, furnace.getBlockPos(), SoundEvents.WITHER_SPAWN, SoundSource.WEATHER, 1.2f, 1.8f);
        tribulation(level, furnace, n, com.syrobex.murimcraft.net.TribulationSky.Event.START, 0);
        sky(level, furnace, n, now);
    }

    /**
     * One tick of the tribulation: each bolt is telegraphed, then falls TELEGRAPH ticks later; the heat is
     * judged before every later bolt and once more after the last, then the pill is born.
     */
    static void boltTick(ServerLevel level, PillFurnaceBlockEntity furnace, PillNight n, long now) {
        AlchemyRules.Night r = rules(level);
        // Age is counted from phaseStart in night ticks, not game time, so a reload resumes the
        // bolt schedule from the saved ticks.
        long age = n.ticks - n.phaseStart;
        int k = n.landed;

        if (k < n.bolts) {
            // The telegraph for bolt k goes out exactly once, on the tick the age reaches k times
            // boltEvery. Bolts fall at k*boltEvery+TELEGRAPH, so if boltEvery were under TELEGRAPH
            // the next telegraph would come before the last fall.
            if (age == k * (long) r.boltEvery())
                tribulation(level, furnace, n, com.syrobex.murimcraft.net.TribulationSky.Event.TELEGRAPH, k);
            // Bolts fall on the tick the telegraph expires (>=, not >).
            if (age >= k * (long) r.boltEvery() + TELEGRAPH) {
                // The heat held since the previous bolt is judged before the next one falls.
                if (k > 0) judge(level, furnace, n);
                // Strike advances landed, so the fall check above is true again only once age
                // reaches the next bolt's slot.
                strike(level, furnace, n, k, r);
            }
        } else if (age >= (n.bolts - 1) * (long) r.boltEvery() + TELEGRAPH + r.boltEvery()) {
            // After the last bolt: settle the final read, then be born.
            judge(level, furnace, n);
            born(level, furnace, n, now);
        }
    }

    /** Counts a pattern when the furnace heat sits within the brew's band. */
    static void judge(ServerLevel level, PillFurnaceBlockEntity furnace, PillNight n) {
        FurnaceBrew b = furnace.brew();
        if (b == null) return;
        float heat = furnace.model().heat;
        // The band is inclusive at both ends.
        boolean held = heat >= b.lo() && heat <= b.hi();
        if (held) n.patterns++;
        ServerPlayer a = level.getServer().getPlayerList().getPlayer(n.alchemist);
        if (a != null) a.sendOverlayMessage(Component.translatable(
            held ? "murimcraft.pill_night.weathered" : "murimcraft.pill_night.unweathered", n.patterns)
            .withStyle(held ? net.minecraft.ChatFormatting.GOLD : net.minecraft.ChatFormatting.RED));
        if (held) {
            Vec3 c = Vec3.atCenterOf(furnace.getBlockPos());
            level.sendParticles(new DustParticleOptions(0xB07CFF, 1.4f), c.x, c.y + 0.9, c.z, 24, 0.35, 0.25, 0.35, 0.04);
            // The pitch rises with each held pattern, for example 0.7 at the first and 1.5 at the
            // ninth.
            level.playSound(null, furnace.getBlockPos(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1.5f, 0.6f + 0.1f * n.patterns);
        }
        furnace.setChanged();
    }

    // ------------------------------------------------------------------------- tribulations

    static void strike(ServerLevel level, PillFurnaceBlockEntity furnace, PillNight n, int k, AlchemyRules.Night r) {
        BlockPos at = furnace.getBlockPos();
        tribulation(level, furnace, n, com.syrobex.murimcraft.net.TribulationSky.Event.STRIKE, k);
        // Visual only: the bolt deals no damage; its effect is the heat it adds to the furnace.
        LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.TRIGGERED);
        if (bolt != null) {
            bolt.setVisualOnly(true);
            bolt.snapTo(at.getX() + 0.5, at.getY() + 1, at.getZ() + 0.5);
            level.addFreshEntity(bolt);
        }
        // The only effect of a bolt is this heat. It can push the furnace out of the band before
        // the next judge.
        furnace.model().heat += r.boltHeat();
        n.landed = k + 1;
        // The strike flashes for everyone close enough to see it.
        Vec3 c = Vec3.atCenterOf(at);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y + 0.6, c.z, 50, 0.4, 0.4, 0.4, 0.8);
        level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFE8C8FF), c.x, c.y + 0.6, c.z, 1, 0, 0, 0, 0);
        ServerPlayer a = level.getServer().getPlayerList().getPlayer(n.alchemist);
        if (a != null) a.sendOverlayMessage(Component.translatable("murimcraft.pill_night.bolt", k + 1, n.bolts)
            .withStyle(net.minecraft.ChatFormatting.YELLOW));
        furnace.setChanged();
    }

    static void born(ServerLevel level, PillFurnaceBlockEntity furnace, PillNight n, long now) {
        // A tribulation with no pattern held is a failure, even with every bolt landed.
        if (n.patterns <= 0) {
            fail(level, furnace, n, "murimcraft.pill_night.fail.no_pattern");
            return;
        }
        DivinePill.Known pill = DivinePill.get(level.registryAccess(), n.pill);
        ItemStack out = pill == null ? ItemStack.EMPTY : divine(pill, n.patterns);
        BlockPos at = furnace.getBlockPos();
        // Read before endNight, which may clear the furnace's recipe.
        Identifier base = furnace.recipeId(); // the base recipe, read before endNight

        tribulation(level, furnace, n, com.syrobex.murimcraft.net.TribulationSky.Event.SUCCESS, n.landed);
        sendSky(level, at, 3, now, n);
        PillNightSky.send(level, new PillNightSky(at, 2, now, 9, n.patterns, n.tint), rules(level).pillar());
        clearBeasts(level, at);
        // The divine pill goes to the furnace. If the pill id no longer resolves, this is
        // ItemStack.EMPTY.
        furnace.endNight(level, out);

        Vec3 c = Vec3.atCenterOf(at).add(0, 0.8, 0);
        level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 80, 0.4, 0.6, 0.4, 0.25);
        level.sendParticles(new DustParticleOptions(0xFFD24A, 1.8f), c.x, c.y, c.z, 60, 0.8, 0.6, 0.8, 0.12);
        level.sendParticles(new DustParticleOptions(0xA060FF, 1.8f), c.x, c.y, c.z, 60, 0.8, 0.6, 0.8, 0.12);
        level.playSound(null, at, SoundEvents.TOTEM_USE, SoundSource.BLOCKS, 1.4f, 1.2f);
        level.playSound(null, at, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 2.0f, 1.4f);

        // Record the birth and credit the alchemist's mastery.
        ServerPlayer a = level.getServer().getPlayerList().getPlayer(n.alchemist);
        // The birth is recorded whether the alchemist is online or not; mastery is credited only
        // when they are online and a base recipe is known.
        PillLedger.get(level.getServer()).record(new PillLedger.Birth(n.pill, n.alchemist, n.name, n.patterns, now));
        if (a != null && base != null) {
            int before = AlchemistAttachments.mastery(a).rank();
            // Mastery is read before and after the update, so the rank-up message is sent only
            // when the rank actually rose.
            AlchemistAttachments.update(a, m -> m.afterBrew(base.getPath(), 3, 4));
            if (AlchemistAttachments.mastery(a).rank() > before)
                a.sendSystemMessage(Component.translatable("murimcraft.alchemist.rank_up",
                    Component.translatable(AlchemistMastery.rankKey(AlchemistAttachments.mastery(a).rank()))));
        }

        Component who = a != null ? a.getDisplayName() : Component.literal(n.name);
        Component line = Component.translatable("murimcraft.pill_night.announce",
            name(n.pill), patternsWord(n.patterns), NightResult.region(level, at), who)
            .withStyle(net.minecraft.ChatFormatting.GOLD);
        level.getServer().getPlayerList().broadcastSystemMessage(line, false);
        Murimcraft.LOGGER.info("MURIM_PILL_NIGHT born {} by {} patterns={} score={}", n.pill, n.name, n.patterns, n.score);
    }

    /**
     * The divine pill item: the pill's result at grade 5, with the patterns (1..9) and turns kept as data,
     * the enchantment glint, and the pattern count as custom model data for the client model.
     */
    public static ItemStack divine(DivinePill.Known pill, int patterns) {
        // The patterns are clamped to 1..9 for both the component and the model, so out-of-range
        // counts still map to a valid model.
        ItemStack out = new ItemStack(BuiltInRegistries.ITEM.getValue(pill.pill().result()));
        PillGrade.with(out, 5);
        out.set(com.syrobex.murimcraft.item.MurimItems.PILL_PATTERNS.get(), Math.clamp(patterns, 1, 9));
        out.set(com.syrobex.murimcraft.item.MurimItems.PILL_TURNS.get(), 9);
        out.set(net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        out.set(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA, new net.minecraft.world.item.component.CustomModelData(
            List.of((float) Math.clamp(patterns, 1, 9)), List.of(), List.of(), List.of()));
        return out;
    }

    // --------------------------------------------------------------------------- the failures

    /** Ends the night in failure with the given reason key. */
    public static void fail(ServerLevel level, PillFurnaceBlockEntity furnace, PillNight n, String reason) {
        BlockPos at = furnace.getBlockPos();
        // Read before endNight for the same reason as in born.
        Identifier base = furnace.recipeId(); // the base recipe, read before endNight
        // A failed night still leaves the base recipe's pill at grade 4.
        ItemStack left = net.minecraft.world.item.ItemStack.EMPTY;
        if (base != null) {
            AlchemyRecipes.Known known = AlchemyRecipes.all(level.registryAccess()).stream()
                .filter(k -> k.id().equals(base))
                .findFirst().orElse(null);
            if (known != null)
                left = PillGrade.with(new net.minecraft.world.item.ItemStack(
                    BuiltInRegistries.ITEM.getValue(known.recipe().result())), 4);
        }
        // Only a night in the tribulation has a tribulation sky to end.
        if (n.phase == Phase.TRIBULATION)
            tribulation(level, furnace, n, com.syrobex.murimcraft.net.TribulationSky.Event.FAIL, n.landed);
        sendSky(level, at, 4, level.getGameTime(), n);
        PillNightSky.send(level, new PillNightSky(at, 3, level.getGameTime(), 0, 0, n.tint), rules(level).pillar());
        clearBeasts(level, at);
        furnace.endNight(level, left);
        lost(level, at, n, reason);
    }

    /** The furnace burst mid-night: end the sky and announce the loss. */
    public static void exploded(ServerLevel level, BlockPos at, PillNight n) {
        if (n.phase == Phase.TRIBULATION)
            Tribulations.send(level, skyEntity(at), SKY, Vec3.atCenterOf(at).add(0, 0.5, 0),
                n.skyStart, n.bolts, com.syrobex.murimcraft.net.TribulationSky.Event.FAIL, n.landed);
        sendSky(level, at, 4, level.getGameTime(), n);
        PillNightSky.send(level, new PillNightSky(at, 3, level.getGameTime(), 0, 0, n.tint), rules(level).pillar());
        clearBeasts(level, at);
        lost(level, at, n, "murimcraft.pill_night.fail.burst");
    }

    private static void lost(ServerLevel level, BlockPos at, PillNight n, String reason) {
        Vec3 c = Vec3.atCenterOf(at).add(0, 1, 0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y, c.z, 30, 0.4, 0.6, 0.4, 0.03);
        level.playSound(null, at, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 2.5f, 0.6f);
        net.minecraft.network.chat.Component line = Component.translatable(reason)
            .withStyle(net.minecraft.ChatFormatting.DARK_RED);
        // Everyone within 48 blocks hears the loss, and the alchemist wherever they are.
        ServerPlayer a = level.getServer().getPlayerList().getPlayer(n.alchemist);
        for (ServerPlayer p : level.players())
            if (p.distanceToSqr(c) < 48 * 48) p.sendSystemMessage(line);
        // This covers an alchemist who was not already told by the loop above, whether in another
        // dimension or out of range.
        if (a != null && (a.level() != level || a.distanceToSqr(c) >= 48 * 48)) a.sendSystemMessage(line);
        Murimcraft.LOGGER.info("MURIM_PILL_NIGHT fail {} at {}: {}", n.name, at.toShortString(), reason);
    }

    /** Why the night's conditions broke (alchemist gone, out of range, or no longer dark), or null if they hold. */
    static @Nullable String broken(ServerLevel level, PillFurnaceBlockEntity furnace, PillNight n) {
        ServerPlayer a = level.getServer().getPlayerList().getPlayer(n.alchemist);
        if (a == null || !a.isAlive()) return "murimcraft.pill_night.fail.alchemist";
        int stay = rules(level).stay();
        // The distance is compared squared, to avoid a square root.
        if (a.level() != level || a.distanceToSqr(Vec3.atCenterOf(furnace.getBlockPos())) > (double) stay * stay)
            return "murimcraft.pill_night.fail.left";
        if (!PillConvergence.wentDark(n, a, level, furnace.getBlockPos()).isEmpty()) return "murimcraft.pill_night.fail.dark";
        return null;
    }

    /** Whether the spot lies outside any settlement and, in the overworld, outside every holding's totem radius. */
    public static boolean wild(ServerLevel level, BlockPos at) {
        if (com.syrobex.murimcraft.village.SettlementSpawns.inside(level, at)) return false;
        // The totem ledger is the overworld's.
        if (level.dimension() != Level.OVERWORLD) return true; // the totem ledger is the overworld's
        for (com.syrobex.murimcraft.realm.Holding h : com.syrobex.murimcraft.realm.RealmLedger.get(level.getServer()).holdings()) {
            // Totems are counted only for overworld holdings.
            if (!h.id.dimension().equals(Level.OVERWORLD.identifier())) continue;
            long dx = h.x - at.getX(), dz = h.z - at.getZ();
            long r = h.tier.defaultTotemRadius();
            // Done in long, so squaring large coordinate gaps cannot overflow int.
            if (dx * dx + dz * dz <= r * r) return false;
        }
        return true;
    }

    // --------------------------------------------------------------------------- the fragrance

    /** One fragrance wave: spawns beasts in a ring around the furnace, up to the live cap, in the wild only. */
    static void fragrance(ServerLevel level, PillFurnaceBlockEntity furnace, PillNight n, AlchemyRules.Fragrance f) {
        BlockPos at = furnace.getBlockPos();
        if (f.perWave() <= 0 || f.beasts().isEmpty() || !wild(level, at)) return;

        ServerPlayer a = level.getServer().getPlayerList().getPlayer(n.alchemist);
        // Cap by the fragrance beasts still alive nearby.
        int alive = level.getEntitiesOfClass(Mob.class, new AABB(at).inflate(48),
            m -> m.isAlive() && m.entityTags().contains(BEAST_TAG)).size();
        // If more fragrance beasts are already alive than the cap allows, this goes negative and
        // no wave is spawned.
        int spawn = Math.min(f.perWave(), f.alive() - alive);
        if (spawn <= 0) return;

        RandomSource random = level.getRandom();
        // Beasts match the alchemist's realm (3 when absent), shifted by the offset.
        int realm = a != null ? com.syrobex.murimcraft.cultivation.MurimAttachments.get(a).realm() : 3;
        int made = 0;
        // Each wave gets at most three tries per beast, so unloaded chunks or cliffs can leave a
        // wave short without looping forever.
        for (int i = 0; i < spawn * 3 && made < spawn; i++) {
            double ang = random.nextDouble() * Math.PI * 2;
            int x = at.getX() + (int) Math.round(Math.cos(ang) * f.distance());
            int z = at.getZ() + (int) Math.round(Math.sin(ang) * f.distance());
            // Unloaded chunks are skipped rather than loaded, since x>>4 is the chunk coordinate.
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (Math.abs(y - at.getY()) > 12) continue; // no ring away through a cliff

            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(f.beasts().get(random.nextInt(f.beasts().size())));
            // Types that are not Mobs, or that fail to create, use up a try and are skipped.
            if (!(type.create(level, EntitySpawnReason.EVENT) instanceof Mob mob)) continue;
            mob.snapTo(x + 0.5, y, z + 0.5, random.nextFloat() * 360f, 0);
            MobCultivation.apply(mob, new MobRealm(EncounterRules.actorRealm(realm, f.realmOffset()), false));
            mob.addTag(BEAST_TAG); // the cap and the clearing key on this
            // Beasts are kept persistent so they don't despawn before clearBeasts removes them,
            // and so they go on counting toward the cap.
            mob.setPersistenceRequired();
            // Only an alchemist who is neither creative nor spectating is hunted.
            if (a != null && !a.isCreative() && !a.isSpectator()) mob.setTarget(a);
            level.addFreshEntity(mob);
            level.sendParticles(new DustParticleOptions(0xFFE9A8, 1.2f), x + 0.5, y + 1, z + 0.5, 12, 0.4, 0.5, 0.4, 0.02);
            made++;
        }
        if (made > 0 && a != null)
            a.sendSystemMessage(Component.translatable("murimcraft.pill_night.fragrance").withStyle(net.minecraft.ChatFormatting.YELLOW));
    }

    /** Raises a fragrance wave at a furnace holding a night, for a capture. */
    public static void fragranceForCapture(ServerLevel level, PillFurnaceBlockEntity furnace) {
        if (furnace.night() != null) fragrance(level, furnace, furnace.night(), rules(level).fragrance());
    }

    /** Removes the fragrance beasts around the furnace, with a puff at each. */
    static void clearBeasts(ServerLevel level, BlockPos at) {
        // The clear reaches 64 blocks while the cap counts within 48, so beasts that wandered a
        // little way out are still removed.
        for (Mob m : level.getEntitiesOfClass(Mob.class, new AABB(at).inflate(64),
                mob -> mob.isAlive() && mob.entityTags().contains(BEAST_TAG))) {
            level.sendParticles(ParticleTypes.POOF, m.getX(), m.getY() + 0.5, m.getZ(), 8, 0.3, 0.3, 0.3, 0.02);
            m.discard();
        }
    }

    /** Test switch: suppresses the fragrance waves. */
    public static boolean quietForTest;

    // ---------------------------------------------------------------------------------- sky

    static void tribulation(ServerLevel level, PillFurnaceBlockEntity furnace, PillNight n,
                            com.syrobex.murimcraft.net.TribulationSky.Event event, int k) {
        Tribulations.send(level, skyEntity(furnace.getBlockPos()), SKY,
            Vec3.atCenterOf(furnace.getBlockPos()).add(0, 0.5, 0), n.skyStart, n.bolts, event, k);
    }

    static void sky(ServerLevel level, PillFurnaceBlockEntity furnace, PillNight n, long since) {
        BlockPos at = furnace.getBlockPos();
        // The sky states are 0 for the turns, 1 for the tribulation, 3 for a birth and 4 for a
        // loss.
        sendSky(level, at, n.phase == Phase.TRIBULATION ? 1 : 0, since, n);
        // In the tribulation the turn count reads full.
        FurnaceBrew b = furnace.brew();
        int turns = n.phase == Phase.TRIBULATION ? 9 : b == null ? 0 : b.phaseIndex();
        PillNightSky.send(level, new PillNightSky(at, n.phase == Phase.TRIBULATION ? 1 : 0, since,
            turns, n.patterns, n.tint), rules(level).pillar());
    }

    static void sendSky(ServerLevel level, BlockPos at, int state, long since, PillNight n) {
        NightSky.send(level, new NightSky(at, state, since, state == 1 ? 5 : 3, n.tint), rules(level).pillar());
    }

    /** A stable negative entity id for the tribulation sky at this position. */
    static int skyEntity(BlockPos at) {
        // Keeps the id at -2 or below: floorMod gives 0..999999, so ids span -2 down to -1000001.
        // It is negative to stay apart from real entity ids, and the same position always gives
        // the same id, so resends update one sky and don't stack new ones.
        return -2 - java.lang.Math.floorMod(at.asLong() * 37 + 11, 1_000_000);
    }

    // --------------------------------------------------------------------------------- helpers

    /** The translated name of a divine pill. */
    public static Component name(Identifier pill) {
        return Component.translatable("divine_pill." + pill.getNamespace() + "." + pill.getPath());
    }

    /** 1..9: the spoken measure of a perfected brew. */
    public static Component patternsWord(int patterns) {
        return Component.translatable("murimcraft.pill_patterns." + Math.clamp(patterns, 1, 9));
    }

    /** The conditions latched at begin, not the live world's. */
    static EnumSet<ConvergenceCondition> litSet(PillNight n) {
        EnumSet<ConvergenceCondition> out = EnumSet.noneOf(ConvergenceCondition.class);
        for (ConvergenceCondition c : ConvergenceCondition.values())
            if (n.lit.contains(c.id())) out.add(c);
        return out;
    }

    public enum Phase {
        /** The brew's turns under the alchemist's hand. */
        TURNS,
        /** Condensed; the bolts are falling. */
        TRIBULATION;

        static final Codec<Phase> CODEC = DataCodecs.enumCodec(Phase.class);
    }

    // ---------------------------------------------------------------------------------- codec

    /** The night's clock, saved so a reload resumes where it was. */
    private record Clock(long started, long ticks, long phaseStart, long lastWave, long skyStart) {
        /**
         * Optional fields default to 0 when a saved night lacks them.
         */
        static final Codec<Clock> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.fieldOf("started").forGetter(Clock::started),
            Codec.LONG.optionalFieldOf("ticks", 0L).forGetter(Clock::ticks),
            Codec.LONG.fieldOf("phase_start").forGetter(Clock::phaseStart),
            Codec.LONG.optionalFieldOf("last_wave", 0L).forGetter(Clock::lastWave),
            Codec.LONG.optionalFieldOf("sky_start", 0L).forGetter(Clock::skyStart)
        ).apply(i, Clock::new));
    }

    public static final Codec<PillNight> CODEC = RecordCodecBuilder.create(i -> i.group(
        Identifier.CODEC.fieldOf("pill").forGetter(n -> n.pill),
        UUIDUtil.CODEC.fieldOf("alchemist").forGetter(n -> n.alchemist),
        Codec.STRING.optionalFieldOf("name", "").forGetter(n -> n.name),
        Codec.STRING.listOf().optionalFieldOf("lit", List.of()).forGetter(n -> n.lit),
        Offering.Kind.CODEC.listOf().optionalFieldOf("offerings", List.of()).forGetter(n -> n.offerings),
        Clock.CODEC.fieldOf("clock").forGetter(n -> new Clock(n.started, n.ticks, n.phaseStart, n.lastWave, n.skyStart)),
        Codec.INT.optionalFieldOf("tint", 0xFFF2C94C).forGetter(n -> n.tint),
        Codec.intRange(1, 9).optionalFieldOf("bolts", 3).forGetter(n -> n.bolts),
        Phase.CODEC.optionalFieldOf("phase", Phase.TURNS).forGetter(n -> n.phase),
        Codec.INT.optionalFieldOf("landed", 0).forGetter(n -> n.landed),
        Codec.INT.optionalFieldOf("patterns", 0).forGetter(n -> n.patterns),
        Codec.FLOAT.optionalFieldOf("score", 0f).forGetter(n -> n.score)
    ).apply(i, (pill, alchemist, name, lit, offerings, clock, tint, bolts,
                phase, landed, patterns, score) ->
        new PillNight(pill, alchemist, name, lit, offerings, clock.started(), tint, bolts,
            phase, clock.ticks(), clock.phaseStart(), clock.lastWave(), landed, patterns, score)
            .withSky(clock.skyStart())));

}
