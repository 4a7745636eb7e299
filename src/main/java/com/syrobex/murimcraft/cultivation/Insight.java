package com.syrobex.murimcraft.cultivation;

import com.syrobex.murimcraft.Murimcraft;
import com.syrobex.murimcraft.alchemy.MurimEffects;
import com.syrobex.murimcraft.cine.Cinematics;
import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.config.MurimServerConfig;
import com.syrobex.murimcraft.data.ComprehensionRules;
import com.syrobex.murimcraft.data.Cutscene;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.faction.Renown;
import com.syrobex.murimcraft.item.ReadManualEvent;
import com.syrobex.murimcraft.net.CultivationMoment;
import com.syrobex.murimcraft.npc.NpcTiers;
import com.syrobex.murimcraft.world.FengShui;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Charging {@link Comprehension}: where raw points come from, and the cutscene of reaching a stage.
 * The amounts live in the {@code comprehension} datapack ({@link
 * com.syrobex.murimcraft.data.ComprehensionRules});
 * this class only knows the order. Every source goes through one award method, so the scale and the
 * novelty bookkeeping are applied the same way everywhere.
 */
public final class Insight {

    // ---- sources ----
    public static final String TECHNIQUE        = "technique";        // a technique landing
    public static final String MASTERY          = "mastery";          // a move reaching full mastery
    public static final String LEARN            = "learn";            // learning a move
    public static final String MANUAL           = "manual";           // reading a manual
    public static final String KILL             = "kill";             // a kill
    public static final String HIGHER_REALM     = "higher_realm";     // … of a higher-realm cultivator
    public static final String DEFENSE          = "perfect_defense";  // a perfect defense
    public static final String DUEL             = "duel";             // a duel won
    public static final String WATCH            = "watch";            // watching a higher cultivator's technique
    public static final String TRIBULATION      = "tribulation";      // surviving a tribulation
    public static final String MEDITATION       = "meditation_rich";  // sitting in rich ground
    public static final String HEART_DEMON      = "heart_demon";      // a heart demon resisted
    public static final String SITE             = "site";             // a site advancement
    public static final String BREW             = "brew";             // a successful brew
    public static final String HERB             = "herb";             // harvesting a herb
    public static final String NEAR_DEATH       = "near_death";       // surviving near death
    // ---- stage ids ----
    public static final String THREE_FLOWERS    = "three_flowers";
    public static final String FIVE_QI          = "five_qi";
    public static final String SUMMIT           = "summit";

    /** Range, blocks, for learning from a technique you were only watching. */
    public static final double WATCH_RADIUS = 16.0;

    /** Struck below this share of health counts as near-death. */
    static final float NEAR_DEATH_SHARE = 0.10f;
    /** Walking out this long after the brush counts as surviving it. */
    static final int NEAR_DEATH_SURVIVE = 200;     // 10s

    /** Gain at or above which an award is recorded as a moment even without novelty. */
    static final float GLYPH_GAIN = 10f;

    /** Epiphany length, in ticks, when the stage has no cutscene. */
    static final int EPIPHANY_FALLBACK = 120;

    /** Ticks between a stage stirring and its cutscene starting. */
    public static final int STIR_TICKS = 40;

    private Insight() {
    }

    // ---- lifecycle + producers ----

    static void register() {
        // Re-bake the scale whenever the player may have changed.
        NeoForge.EVENT_BUS.addListener((final PlayerEvent.Clone e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                refresh(p);
            }
        });
        NeoForge.EVENT_BUS.addListener((final PlayerEvent.PlayerRespawnEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                refresh(p);
            }
        });
        NeoForge.EVENT_BUS.addListener((final CultivationEvents.BreakthroughSuccess e) -> refresh(e.player));   // re-derive scale; grandfather re-applies
        NeoForge.EVENT_BUS.addListener((final CultivationEvents.BreakthroughSuccess e) -> {
            if (e.player.isAlive()) {
                award(e.player, TRIBULATION, 0f, null);
            }
        });
        // While an epiphany is running, drive it every tick.
        NeoForge.EVENT_BUS.addListener((final PlayerTickEvent.Post e) -> {
            if (e.getEntity() instanceof ServerPlayer p && Session.of(p).epiphany != null) {
                tick(p);
            }
        });
        // A handled manual counts. The source carries which manual, so re-reading one adds no novelty.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (final ReadManualEvent e) -> {
            if (e.handled()) {
                award(e.player(), MANUAL, 0f, "manual:" + e.manual());
            }
        });
        // Each site advancement (except the root) is its own novelty key, so each site counts once.
        NeoForge.EVENT_BUS.addListener((final AdvancementEvent.AdvancementEarnEvent e) -> {
            final Identifier id = e.getAdvancement().id();
            if (e.getEntity() instanceof ServerPlayer p
                    && id.getNamespace().equals("murimcraft")
                    && id.getPath().startsWith("sites/") && !id.getPath().equals("sites/root")) {
                award(p, SITE, 0f, "site:" + id.getPath());
            }
        });
    }

    // ---- rules and configuration ----

    public static ComprehensionRules rules(final Level level) {
        final ComprehensionRules r = level.registryAccess()
                .lookupOrThrow(MurimRegistries.COMPREHENSION).getValue(MurimRegistries.DEFAULT_COMPREHENSION);
        return r == null ? ComprehensionRules.NONE : r;
    }

    /** The server's breakthrough difficulty applied to raw points — every producer asks here. */
    public static float scale(final ServerLevel level) {
        return rules(level).scale(MurimServerConfig.BREAKTHROUGH_DIFFICULTY.get());
    }

    /** Re-bake the scale and the grandfathered stages; idempotent. */
    public static void refresh(final ServerPlayer p) {
        final ComprehensionRules rules = rules(p.level());
        final float scale = scale(p.level());
        final int realm = MurimAttachments.get(p).realm();
        MurimAttachments.updateComprehension(p, c -> c.withScale(scale).grandfathered(rules, realm));
    }

    // ---- the one door ----

    /**
     * One award; the amount for a source comes from the rules, scaled by the caller's {@code x}
     * (the kill ratio, say). Spectators and non-players earn nothing. Records a moment when the
     * award was novel or large.
     */
    public static float award(final LivingEntity who, final String source, final float x, @Nullable final String novelty) {
        if (!(who instanceof ServerPlayer p) || p.isSpectator()) {
            return 0f;
        }
        final ComprehensionRules rules = rules(p.level());
        final ComprehensionRules.Source s = rules.sources().get(source);
        if (s == null) {
            return 0f;
        }
        // A source whose points and scale are both zero or less earns 0 raw; it is still recorded,
        // so its novelty key can count. Clear Insight multiplies the raw amount through
        // MurimEffects.factor with 0.25.
        final float raw = (s.points() > 0f || s.scale() > 0f ? s.raw(x) : 0f)
                * MurimEffects.factor(p, MurimEffects.CLEAR_INSIGHT, 0.25f);
        final long now = p.level().getGameTime();
        // The update callback must return the new Comprehension, so the gain is passed out through
        // this one-slot array and read back once the update has run.
        final Comprehension.Gain[] out = new Comprehension.Gain[1];
        MurimAttachments.updateComprehension(p,
                c -> (out[0] = c.withScale(scale(p.level())).gain(rules, source, raw, novelty, now)).next());
        final Comprehension.Gain g = out[0];
        // A moment is recorded for any novelty, or for a plain gain of GLYPH_GAIN (10) or more.
        // For example, a repeat kill adding 12 points records one; one adding 9 does not.
        if (g.novelty() > 0f || g.added() >= GLYPH_GAIN) {
            Breakthrough.moment(p, CultivationMoment.Kind.INSIGHT, 0, STIR_TICKS, g.added(), now);
        }
        return g.added();
    }

    // ---- producers: the game's own numbers ----

    /** A technique landed; crossing into full mastery awards once more. */
    static void techniqueLanded(final LivingEntity caster, final Identifier technique, final float weight,
                                final float masteryBefore, final float masteryAfter) {
        award(caster, TECHNIQUE, weight, "technique:" + technique);
        if (masteryBefore < 1f && masteryAfter >= 1f) {
            award(caster, MASTERY, 0, "mastery:" + technique);
        }
    }

    /** Techniques arrived by any means; only a player's learning charges. */
    static void learned(final LivingEntity who, final List<Identifier> ids) {
        final LivingEntity lp = who;
        if (!(lp instanceof ServerPlayer)) {
            return;
        }
        for (final Identifier id : ids) {
            award(lp, LEARN, 0, "learn:" + id);
        }
    }

    /** A kill. Ratio is realm against realm for cultivators, max health against max health otherwise. */
    static void kill(final ServerPlayer killer, final LivingEntity victim) {
        // Players, entities carrying cultivation data and mobs with an NPC standing all count as
        // cultivators. A non-cultivator gets theirs = -1, which only feeds the ratio branch not
        // taken.
        final boolean murim = victim instanceof Player || victim.hasData(MurimAttachments.CULTIVATION)
                || victim instanceof Mob mob && NpcTiers.standing(mob) != null;
        final int mine = MurimAttachments.get(killer).realm();
        final int theirs = murim ? Cultivators.realm(victim) : -1;
        // Realms are shifted by one so a realm-0 side never divides by zero. For example, a
        // realm-1 killer and a realm-3 victim give (3+1)/(1+1) = 2. Other victims compare max
        // health, with the killer's counted as at least 1.
        final float ratio = murim
                ? (theirs + 1f) / (mine + 1f)
                : victim.getMaxHealth() / Math.max(1f, killer.getMaxHealth());
        final String kind = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString();
        // The novelty key carries the victim's realm, so killing the same entity type at a new
        // realm counts as new.
        award(killer, KILL, ratio, "kill:" + kind + (murim ? "#" + theirs : ""));
        if (murim && theirs > mine) {
            // The bonus is passed the realm gap, for example 2 when a realm-1 killer beats a
            // realm-3 victim.
            award(killer, HIGHER_REALM, theirs - mine, null);
        }
        // The weapon path reads the same kill, with the ratio capped.
        WeaponPaths.kill(killer, kind, Math.min(ratio, 5f), murim ? theirs - mine : 0);
    }

    /** A perfect defense. The call site decides whether it was earned. */
    public static void perfectDefense(final LivingEntity defender) {
        award(defender, DEFENSE, 0, null);
    }

    /** A duel won. */
    public static void duelWon(@Nullable final ServerPlayer winner) {
        if (winner != null) {
            award(winner, DUEL, 0, null);
            WeaponPaths.duelWon(winner);
        }
    }

    /** A successful brew; each recipe is its own novelty key. */
    public static void brewed(final ServerPlayer owner, final Identifier recipe) {
        award(owner, BREW, 0, "brew:" + recipe);
    }

    /** A herb harvested. No novelty key. */
    public static void harvested(final ServerPlayer p) {
        award(p, HERB, 0, null);
    }

    // ---- Observing ----

    /** A move was cast: lower-realm players in range and in sight of the caster learn from it. */
    public static void watched(final ServerLevel level, final LivingEntity caster, final Identifier castId) {
        // The novelty key uses the technique the cast teaches, not the cast variant, so every
        // variant of one technique counts once.
        final Identifier technique = Moves.learnId(castId);     // the cast variant → the technique it teaches
        final int realm = Cultivators.realm(caster);
        if (realm <= 0) {
            return;     // mortals have nothing to teach
        }
        for (final ServerPlayer p : level.players()) {
            // The range test compares squared distances against WATCH_RADIUS squared (256).
            // Written as !(… > …), a player exactly at 16 blocks still watches.
            if (p != caster && p.isAlive() && !p.isSpectator()
                    && !(p.distanceToSqr(caster) > WATCH_RADIUS * WATCH_RADIUS)
                    && MurimAttachments.get(p).realm() < realm
                    && p.hasLineOfSight(caster)) {
                award(p, WATCH, 0, "watch:" + technique);
                WeaponPaths.watched(p, caster, technique);     // watching also trains the weapon path
            }
        }
    }

    // ---- near-death ----

    static void hurt(final ServerPlayer victim) {
        if (!victim.isAlive() || victim.getHealth() >= victim.getMaxHealth() * NEAR_DEATH_SHARE) {
            return;
        }
        final Session s = Session.of(victim);
        // Only the first brush is timed. Further hits below the share leave the start alone, so
        // the survival clock never restarts while it is pending.
        if (s.nearDeathAt <= 0) {
            s.nearDeathAt = victim.level().getGameTime();
        }
    }

    /** Called once a second. */
    static void second(final ServerPlayer p, final long now) {
        final Session s = Session.of(p);
        // After NEAR_DEATH_SURVIVE (200) ticks the pending brush pays once and clears. A zero
        // start means none is pending.
        if (s.nearDeathAt > 0 && now - s.nearDeathAt >= NEAR_DEATH_SURVIVE) {
            s.nearDeathAt = 0;
            award(p, NEAR_DEATH, 0, null);
        }
        // Re-bake the scale and grandfathered stages about every 30 seconds.
        if (p.tickCount % 600 < 20) {
            refresh(p);
        }
    }

    static void heartDemonResisted(final ServerPlayer p) {
        award(p, HEART_DEMON, 0, null);
    }

    // ---- sitting still is sometimes a lesson ----

    /**
     * One second of meditation: rich ground pays once a minute, and a ready stage begins an epiphany.
     */
    static void meditationSecond(final ServerPlayer p, final Session s, final long now) {
        final ComprehensionRules rules = rules(p.level());
        final long sat = now - s.meditatingSince;
        // The window of 20 ticks in every 1200 lines up with the once-a-second call, so rich
        // ground pays about once a minute. With sat = 0 there is no payment at the very start of
        // sitting.
        if (sat > 0 && sat % 1200L < 20
                && FengShui.read(p.level(), p.blockPosition()).total() >= rules.richEnergy()) { // once a minute
            award(p, MEDITATION, 0, null);
        }
        // Only one epiphany runs at a time. A ready stage waits until the current one clears.
        if (s.epiphany != null) {
            return;       // a stage is already turning
        }
        final Comprehension c = MurimAttachments.comprehension(p).withScale(scale(p.level()));
        final ComprehensionRules.Stage ready = c.ready(rules, MurimAttachments.get(p).realm(), mainStage(p));
        if (ready != null) {
            epiphany(p, rules, ready, now);
        }
    }

    // ---- realization: the cutscene ----

    static ResourceKey<Cutscene> cutscene(final String stage) {
        return ResourceKey.create(MurimRegistries.CUTSCENE,
                Identifier.fromNamespaceAndPath("murimcraft", "epiphany_" + stage));
    }

    /**
     * The stage is granted immediately; the cutscene and the text wait for {@link #tick}.
     */
    static void epiphany(final ServerPlayer p, final ComprehensionRules rules, final ComprehensionRules.Stage stage, final long now) {
        // The stage is written before the session fields are set, so it is held even if the
        // cutscene never plays.
        MurimAttachments.updateComprehension(p, c -> c.withScale(scale(p.level())).withStage(stage.id()));
        final Session s = Session.of(p);
        final ResourceKey<Cutscene> key = cutscene(stage.id());
        final Cutscene scene = p.level().registryAccess()
                .lookupOrThrow(MurimRegistries.CUTSCENE).getValue(key);
        final int length = scene == null ? EPIPHANY_FALLBACK : scene.length();
        s.epiphany = stage.id();
        // The cutscene starts STIR_TICKS (40) after the stir. With a 120-tick fallback the
        // epiphany lasts from now+40 to now+160.
        s.epiphanyAt = now + Insight.STIR_TICKS;
        s.epiphanyEnd = s.epiphanyAt + length;
        p.sendSystemMessage(Component.translatable("murimcraft.comprehension.stirs"), true);
        Murimcraft.LOGGER.info("{} reached {}", p.getName().getString(), stage.id());
    }

    /** Called every player tick while an epiphany is set. */
    public static void tick(final ServerPlayer p) {
        final Session s = Session.of(p);
        if (s.epiphany == null) {
            return;
        }
        final long now = p.level().getGameTime();
        // Clearing epiphanyAt makes the start, the cutscene and the witness call run once, even
        // though tick keeps running until the end.
        if (s.epiphanyAt > 0 && now >= s.epiphanyAt) {
            s.epiphanyAt = 0;
            final ResourceKey<Cutscene> key = cutscene(s.epiphany);
            // With no cutscene registered, nothing plays but the timing and witness still run,
            // using the fallback length.
            if (p.level().registryAccess().lookupOrThrow(MurimRegistries.CUTSCENE).containsKey(key)) {
                Cinematics.start(p, key, null);
            }
            Proclamation.witness(p);
        }
        if (now < s.epiphanyEnd) {
            return;
        }
        // The stage id is kept before the session is cleared, because the messages and the moment
        // below still need it.
        final String stage = s.epiphany;
        s.epiphany = null;
        s.epiphanyEnd = 0;
        s.epiphanyAt = 0;
        HeartDemonFeeds.epiphany(p);
        final ComprehensionRules rules = rules(p.level());
        final ComprehensionRules.Stage reached = rules.stage(stage);
        // If the stage is gone from the rules, the moment reports realm 0. The index is then
        // indexOf(null), which is -1 unless the list holds a null.
        Breakthrough.moment(p, CultivationMoment.Kind.EPIPHANY, reached == null ? 0 : reached.realm(), 0,
                rules.stages().indexOf(reached), now);
        p.sendSystemMessage(Component.translatable("murimcraft.comprehension.reached." + stage)
                .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
        // The last stages are proclaimed to every other player.
        if ("five_qi".equals(stage) || "summit".equals(stage)) {
            final Component epithet = Renown.name(p);
            final Component who = epithet == null ? p.getDisplayName()
                    : Component.translatable("murimcraft.renown.named", p.getDisplayName(), epithet);
            final Component line =
                    Component.translatable("murimcraft.comprehension.proclaim." + stage, who)
                            .withStyle(ChatFormatting.GOLD);
            // Every online player except the one reaching the stage receives the line, whichever
            // level they are in.
            for (final ServerPlayer other : p.level().getServer().getPlayerList().getPlayers()) {
                if (other != p) {
                    other.sendSystemMessage(line);
                }
            }
        }
    }

    public static boolean inEpiphany(final ServerPlayer p) {
        return Session.of(p).epiphany != null;
    }

    // ---- foils and gates ----

    /** The main weapon path's stage, or 0 with no main path. */
    public static int mainStage(final LivingEntity e) {
        final String main = MurimAttachments.comprehension(e).paths().main();
        // An empty or unparsable main path reads as stage 0.
        final Identifier id = main.isEmpty() ? null : Identifier.tryParse(main);
        return id == null ? 0 : WeaponPaths.stage(e, id);
    }

    /** Whether comprehension opens the given realm for this player. */
    public static boolean opens(final ServerPlayer p, final int realm) {
        return MurimAttachments.comprehension(p).opens(rules(p.level()), realm);
    }

    /** Why this player cannot break through now, or {@code null} when they can. */
    public static @Nullable Component refusal(final ServerPlayer p) {
        // While an epiphany is settling, breakthrough is refused before any point check.
        if (Session.of(p).epiphany != null) {
            return Component.translatable("murimcraft.comprehension.settling");
        }
        final ComprehensionRules rules = rules(p.level());
        final int realm = MurimAttachments.get(p).realm();
        final Comprehension c = MurimAttachments.comprehension(p).withScale(scale(p.level()));
        if (c.opens(rules, realm)) {
            return null;
        }
        final ComprehensionRules.Stage gate = rules.gate(realm);
        final Comprehension.Missing missing = c.missing(rules, realm, Insight.mainStage(p));
        final Component stage = Component.translatable("murimcraft.comprehension.stage." + gate.id());
        // The path message is only used when points are enough and only the path falls short.
        // Every other shortfall reports points against the threshold.
        if (missing != null && !missing.points() && missing.path()) {
            // Enough points, but the main path is short of the gate's stage.
            return Component.translatable("murimcraft.comprehension.path_not_ready",
                    mainPathLine(p, gate.pathStage()), stage);
        }
        return Component.translatable("murimcraft.comprehension.not_ready",
                number(c.points()), number(c.threshold(gate)), stage);
    }

    /** The main path's current stage against the stage {@code need}ed; an untrained path reads as
     *  {@code path_untrained}. */
    public static MutableComponent mainPathLine(final LivingEntity e, final int need) {
        final String main = MurimAttachments.comprehension(e).paths().main();
        final Identifier id = main.isEmpty() ? null : Identifier.tryParse(main);
        if (id == null) {
            return Component.translatable("murimcraft.comprehension.no_main_path",
                    Component.translatable("murimcraft.path.stage." + need,
                            Component.translatable("murimcraft.path.generic")));
        }
        final int have = WeaponPaths.stage(e, id);
        final Component now = have <= 0
                ? Component.translatable("murimcraft.comprehension.path_untrained", WeaponPaths.pathName(id))
                : WeaponPaths.stageName(e.level().registryAccess(), id, have);
        return Component.translatable("murimcraft.comprehension.path_needs", now,
                WeaponPaths.stageName(e.level().registryAccess(), id, need));
    }

    public static String number(final float points) {
        // Points are floored and shown with grouping, for example 12345.7 becomes "12,345". The
        // cast to int caps values beyond its range.
        return String.format(Locale.ROOT, "%,d", (int) Math.floor(points));
    }

    // ---- consequences ----

    /** Damage factor for a player attacker — 1 when nothing is earned. */
    public static float techniqueFactor(final LivingEntity attacker) {
        // Only players on the server side get the factor. Everything else, including client-side
        // calls, gets 1.
        if (!(attacker instanceof Player) || !(attacker.level() instanceof ServerLevel level)) {
            return 1f;
        }
        final ComprehensionRules rules = rules(level);
        return 1f + MurimAttachments.comprehension(attacker).effect(rules, "technique_damage");
    }

    /** Qi regeneration factor from comprehension — 1 when nothing is earned. */
    public static float regenFactor(final ServerPlayer p) {
        final ComprehensionRules rules = rules(p.level());
        final Comprehension c = MurimAttachments.comprehension(p);
        final float base = c.effect(rules, "qi_regen");
        if (base <= 0) {
            return 1f;
        }
        final float rich = c.effect(rules, "qi_regen_rich");
        // Rich ground multiplies rather than adds. For example, base 0.2 with rich 2 gives 1.4,
        // against 1.2 elsewhere.
        if (rich > 0 && FengShui.read(p.level(), p.blockPosition()).total() >= rules.richEnergy()) {
            return 1f + base * rich;       // multiplied where the ground is rich
        }
        return 1f + base;
    }

    /** Whether the five-qi stage has been reached. */
    static boolean drawsFromSurroundings(final ServerPlayer p) {
        return MurimAttachments.comprehension(p).reached("five_qi");
    }

}
