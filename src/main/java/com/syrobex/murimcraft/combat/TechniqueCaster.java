package com.syrobex.murimcraft.combat;

import com.syrobex.murimcraft.admin.AdminFlags;
import com.syrobex.murimcraft.buff.BuffManager;
import com.syrobex.murimcraft.buff.Buffs;
import com.syrobex.murimcraft.combat.chain.AttackChains;
import com.syrobex.murimcraft.combat.motion.Layers;
import com.syrobex.murimcraft.combat.motion.MotionLook;
import com.syrobex.murimcraft.combat.motion.MotionRunner;
import com.syrobex.murimcraft.compose.Moves;
import com.syrobex.murimcraft.cultivation.ArtManuals;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.Dantian;
import com.syrobex.murimcraft.cultivation.HeartDemon;
import com.syrobex.murimcraft.cultivation.HeartDemonFeeds;
import com.syrobex.murimcraft.cultivation.LearningRisk;
import com.syrobex.murimcraft.cultivation.MethodTechniques;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.Pressure;
import com.syrobex.murimcraft.cultivation.QiPurity;
import com.syrobex.murimcraft.cultivation.QiScale;
import com.syrobex.murimcraft.cultivation.TurtleBreathing;
import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.cultivation.qi.SignatureSources;
import com.syrobex.murimcraft.cultivation.qi.StoredQiLoop;
import com.syrobex.murimcraft.data.Feel;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.SoundSet;
import com.syrobex.murimcraft.data.SwordTier;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.data.TechniqueRules;
import com.syrobex.murimcraft.data.Tiered;
import com.syrobex.murimcraft.domain.DomainManager;
import com.syrobex.murimcraft.forge.ForgeArts;
import com.syrobex.murimcraft.forge.ForgeGrades;
import com.syrobex.murimcraft.forge.WeaponSpirits;
import com.syrobex.murimcraft.fx.MurimFx;
import com.syrobex.murimcraft.healer.InternalInjury;
import com.syrobex.murimcraft.qinggong.FlightServer;
import com.syrobex.murimcraft.realm.quest.Cargo;
import com.syrobex.murimcraft.tang.TangArts;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/** Shared server-side cast gate. */
public final class TechniqueCaster {

    /**
     * Every refusal a cast can return; only OK means a cast started or a toggle was switched off.
     */
    public enum Result {
        OK,
        UNKNOWN,
        UNSUPPORTED,
        BUSY,
        NOT_LEARNED,
        REQUIREMENT,
        NO_QI,
        PARALYSED,
        HEART_DEMON,
        MUTED,
        SLEEPING,
        LOCKED,
        CRIPPLED,
        TURTLE,
        WRONG_WEAPON,
        SHALLOW_PATH,
        INACTIVE_ART,
        MISFIT,
        HANDS_FULL,
        AIRBORNE,
        STILL;

        public boolean ok() {
            return this == OK;
        }
    }

    /**
     * @param free skip the cost gate
     * @param anyTechnique skip knowledge + requirement gates too
     * @param visualsOnly a preview cast: skips the cargo, turtle, circulation and motion checks and the
     *     post-cast hooks, and marks the cast as visuals-only
     * @param forceTier skip the weapon-path cast tier and cast exactly {@link #tier} instead
     */
    public record Options(
            boolean free, boolean anyTechnique, boolean visualsOnly, boolean forceTier, @Nullable SwordTier tier) {

        /**
         * An ordinary cast: pays qi, checks knowledge and requirements, asks the weapon path for
         * the tier.
         */
        public static final Options NORMAL = new Options(false, false, false, false, null);
        /**
         * Free and any technique, but still subject to the paralysis, sleep, mute, cargo, turtle
         * and busy gates.
         */
        public static final Options ADMIN = new Options(true, true, false, false, null);

        /** The same options, pinned to the given tier instead of asking the weapon path. */
        public Options atTier(@Nullable SwordTier tier) {
            // Sets forceTier, so a null tier here casts the untiered technique rather than falling
            // back to the weapon path.
            return new Options(free, anyTechnique, visualsOnly, true, tier);
        }

        public Options visuals() {
            return new Options(free, anyTechnique, true, forceTier, tier);
        }
    }

    private TechniqueCaster() {}

    public static Result cast(ServerLevel level, LivingEntity caster, Identifier id) {
        return cast(level, caster, id, Options.NORMAL);
    }

    /**
     * Gates run in a fixed order and the first refusal wins, so a paralysed caster reports
     * PARALYSED even for an unknown id. Nothing is spent before the qi step, and every refusal
     * above it leaves state untouched except the turtle stop and the circulation press.
     */
    public static Result cast(ServerLevel level, LivingEntity caster, Identifier id, Options options) {
        if (Pressure.paralysed(caster)) {
            return Result.PARALYSED;
        }
        if (MeridianTouch.sleeping(caster)) {
            return Result.SLEEPING;
        }
        if (MeridianTouch.muted(caster)) {
            return Result.MUTED;
        }
        // Checked before resolving, so a preview never reports HANDS_FULL but a normal cast with
        // an unknown id does.
        if (!options.visualsOnly && Cargo.heavy(caster)) { // both hands carrying cargo
            return Result.HANDS_FULL;
        }
        // Resolve the id first, so every gate below applies to the resolved move.
        var resolved = Moves.forCast(caster, id);
        if (resolved == null) {
            return Result.UNKNOWN;
        }
        // Casting while in turtle breathing ends it instead; previews bypass this.
        if (!options.visualsOnly
                && caster instanceof ServerPlayer breather
                && TurtleBreathing.active(breather)) {
            // Stopping is the whole effect of this cast; the technique itself does not start.
            TurtleBreathing.stop(breather);
            return Result.TURTLE;
        }
        Tiered<Technique> tiered = resolved.technique();
        Identifier castId = resolved.castId();
        // The id as asked is kept for the motion runner, because id is reassigned to the learn id
        // below and every later knowledge, mastery and buff lookup uses that learn id.
        Identifier asked = id;
        id = resolved.learnId();
        if (!Archetypes.supported(tiered.base().archetype())) {
            return Result.UNSUPPORTED;
        }
        // A crippled dantian allows only martial forms; a locked one allows nothing but the technique
        // being forced.
        if (caster instanceof ServerPlayer reader && !options.anyTechnique) {
            // Crippled takes precedence: a crippled dantian is never also tested for lock.
            boolean crippled = Dantian.crippled(reader);
            if (crippled && tiered.base().kind() != Technique.Kind.MARTIAL_FORM) {
                return Result.CRIPPLED;
            }
            if (!crippled && Dantian.locked(reader, level.getGameTime()) && !LearningRisk.forcing(reader, id)) {
                return Result.LOCKED;
            }
        }
        // Touch arts go straight to MeridianTouch; a toggled buff or a live domain is switched off by a
        // second cast.
        if (tiered.base().archetype() == Technique.Archetype.TOUCH) {
            // Godmode is applied here as well as below because touch arts return before the
            // general godmode upgrade.
            if (AdminFlags.godmode(caster)) {
                options = new Options(true, true, options.visualsOnly(), options.forceTier(), options.tier());
            }
            return MeridianTouch.perform(level, caster, id, options);
        }
        if (tiered.base().archetype() == Technique.Archetype.BUFF
                && BuffManager.get(caster).get(id).filter(Buffs.Buff::toggle).isPresent()) {
            Identifier buff = id;
            BuffManager.update(caster, b -> b.without(buff));
            return Result.OK;
        }
        if (tiered.base().archetype() == Technique.Archetype.DOMAIN
                && DomainManager.toggleOff(level, caster, id)) {
            return Result.OK;
        }
        // When true, the cast proceeds with no qi demanded and skips the cost step through noQi.
        boolean stillBody = false; // a martial form with a motion under circulation: performed bodily, qi-free
        if (!options.anyTechnique && !options.visualsOnly && !AdminFlags.godmode(caster)
                && Circulation.gated(caster)) {
            if (tiered.base().kind() == Technique.Kind.MARTIAL_FORM
                    && bodyMotion(level, caster, tiered.base())) {
                stillBody = true;
            } else {
                // A refused circulation cast is still reported to Circulation before returning
                // STILL.
                Circulation.pressed(caster);
                return Result.STILL;
            }
        }
        Cultivation c = MurimAttachments.get(caster);
        Progression progression = progression(level);
        // A cast during another may only chain inside the chain window.
        boolean chained = ActiveCasts.busy(level, caster);
        // The chain window is capped at 1, e.g. a window of 0.8 with an artifact factor of 1.5
        // gives 1.0, not 1.2.
        if (chained && !ActiveCasts.chainAllowed(level, caster, tiered.base(),
                Math.min(1f, progression.chainWindow(c.realm()) * com.syrobex.murimcraft.forge.artifact.ArtifactLegends.chainFactor(caster)))) {
            return Result.BUSY;
        }
        // Godmode lifts cost and knowledge gates only from here on; the circulation gate above
        // already exempted it separately.
        if (AdminFlags.godmode(caster)) {
            options = new Options(true, true, options.visualsOnly, options.forceTier, options.tier);
        }
        // An understood or adapted book lends its study mastery.
        float mastery = c.mastery(id);
        if (caster instanceof ServerPlayer reader) {
            com.syrobex.murimcraft.cultivation.BookStudies studies = MurimAttachments.books(reader);
            var state = studies.state(id);
            if (state == com.syrobex.murimcraft.cultivation.BookStudies.State.UNDERSTOOD
                    || state == com.syrobex.murimcraft.cultivation.BookStudies.State.ADAPTED) {
                // Book mastery is on a 0..100 scale, so 75 becomes 0.75; the higher of learned and
                // book mastery is used.
                mastery = Math.max(mastery, studies.mastery(id) / 100f);
            }
        }
        // With forceTier the given tier is used even when null.
        SwordTier tier = options.forceTier ? options.tier : WeaponPaths.castTier(caster, progression, c.realm(), mastery);
        Technique t = tiered.at(tier);
        // A studied but unknown technique can be cast from the book.
        boolean fromBook = false;
        boolean adapted = false;
        if (caster instanceof ServerPlayer reader && !c.knows(id) && LearningRisk.studied(reader, id)) {
            fromBook = true;
            adapted = MurimAttachments.books(reader).state(id)
                    == com.syrobex.murimcraft.cultivation.BookStudies.State.ADAPTED;
        }
        if (!options.anyTechnique) {
            if (!c.knows(id) && !fromBook) {
                return Result.NOT_LEARNED;
            }
            // Book casts skip the requirement bar.
            if (!fromBook && (!meets(c, t.requirement(), mastery) || !MethodTechniques.open(caster, t))) {
                return Result.REQUIREMENT;
            }
            // The weapon gate comes before the art refusals; a book cast only fails it for the wrong
            // weapon, and an adapted one never does.
            WeaponGate.Refusal hand = WeaponGate.check(caster, t);
            // Refusal rules: an adapted book always passes, a plain book cast fails only on
            // WRONG_WEAPON, a learned cast fails on any refusal.
            if (hand != null && !adapted && (!fromBook || hand.result() == Result.WRONG_WEAPON)) {
                return hand.result();
            }
            if (!fromBook) {
                // Arts the active manuals refuse: a misfit or an inactive art.
                String art = com.syrobex.murimcraft.cultivation.ArtManuals.refusal(caster, id);
                if (art != null) {
                    // Any refusal string other than "misfit" counts as an inactive art.
                    return art.equals("misfit") ? Result.MISFIT : Result.INACTIVE_ART;
                }
            }
            if (HeartDemon.blocksArt(caster, t.sect())) {
                return Result.HEART_DEMON;
            }
        }
        // Dashes have a limited air-cast allowance, refused before anything is spent.
        boolean airDash = t.archetype() == Technique.Archetype.DASH && !options.visualsOnly;
        // Checked before any qi is spent so an airborne refusal costs nothing; the allowance is
        // consumed only after the cast starts.
        if (airDash && !FlightServer.airCastAllowed(caster)) {
            return Result.AIRBORNE;
        }

        // Adapted books scale power and cost by the Baihui gap and may recolour the cast.
        float adaptPower = 1f, adaptCost = 1f;
        java.util.Optional<com.syrobex.murimcraft.data.ElementTable.Element> element =
                t.element();
        if (adapted && caster instanceof ServerPlayer adaptedReader) {
            var book = LearningRisk.bookFor(adaptedReader, id);
            if (book != null) {
                int gap = com.syrobex.murimcraft.cultivation.Baihui.gap(adaptedReader, book);
                com.syrobex.murimcraft.cultivation.Baihui.Factors row =
                        com.syrobex.murimcraft.cultivation.Baihui.factors(gap);
                if (row != null) {
                    adaptPower = row.power();
                    adaptCost = row.cost();
                }
                // The reader's colour overrides the technique element; without one the technique
                // element stays.
                element = com.syrobex.murimcraft.cultivation.Baihui.colour(adaptedReader)
                        .or(() -> t.element());
            }
        }
        // Motion arts price every opened layer into one cast.
        boolean moves = t.motion().isPresent() && !MotionRunner.exempted(caster)
                && com.syrobex.murimcraft.combat.motion.Motion.resolve(level.registryAccess(), t.motion().get()) != null;
        float layerPrice = moves ? Layers.priceShare(progression.techniqueRules().layerShare(), c.realm()) : 1f;
        // A chained cast gets the chain discount, e.g. a discount of 0.25 makes the cost 0.75 of
        // the unchained price.
        float cost = t.qiCost() * costFactor(level, caster, t) * (chained ? 1f - progression.chainQiDiscount() : 1f)
                * ArtManuals.castCost(caster, id) * adaptCost * layerPrice;
        // Stored fuel counts toward the cost; a motion art short on qi still runs without spending any.
        boolean noQi = stillBody; // a bodily motion art draws no qi, so nothing to demand
        float spent = 0f;
        // Internal injury caps usable qi at a ceiling derived from inner qi, never above current
        // qi.
        float usable = InternalInjury.active(caster, System.currentTimeMillis())
                ? Math.min(c.qi(), InternalInjury.ceiling(caster, c.innerQi()))
                : c.qi();
        boolean desperate = fromBook && c.deviating(level.getGameTime()); // desperate blasts spend no qi
        boolean crippledForm = caster instanceof ServerPlayer fighter
                && t.kind() == Technique.Kind.MARTIAL_FORM && Dantian.crippled(fighter); // spends no qi
        if (!options.free && !desperate && !crippledForm) {
            var fuelSect = java.util.Optional.of(t.sect());
            float fuel = StoredQiLoop.fuelAvailable(caster, fuelSect, t.element(), 1f);
            // A zero-cost technique never fails here. A motion art without enough qi still runs
            // with noQi instead of refusing.
            if (t.qiCost() > 0f && cost > 0f && usable + fuel < cost) {
                if (!moves) return Result.NO_QI;
                noQi = true;
            }
        }
        if (!options.free && !desperate && !crippledForm && !noQi) {
            // Stored fuel pays first; the meter pays the rest.
            var fuelSect = java.util.Optional.of(t.sect());
            // spent records the full cost even when stored fuel paid part of it, so body training
            // and the cast see the whole price.
            spent = cost;
            float fromLot = StoredQiLoop.payFromFuel(caster, fuelSect, t.element(), cost, 1f);
            // Only the part fuel did not cover comes off the qi meter, e.g. a cost of 10 with 4
            // from fuel takes 6.
            float meter = cost - fromLot;
            MurimAttachments.update(caster, x -> x.withQi(x.qi() - meter));
            StoredQiLoop.spend(caster, meter);
            SignatureSources.cast(caster, cost);
        }
        float leech = !options.free && !options.visualsOnly
                ? HealthPrice.apply(caster, t.param("hp_cost", 0f)) : 0f;
        // Spent qi counts toward body training.
        if (spent > 0f && caster instanceof ServerPlayer bodyOwner) {
            com.syrobex.murimcraft.body.BodyTraining.qiSpent(bodyOwner, spent);
        }

        // A null tier gives no reach bonus.
        float reach = tier == null ? 0f : progression.swordTiers().get(tier).reachBonus();
        // Damage factors: move bonus, weapon, forge grade, forge art, manual and adaptation.
        float factors = (1f + WeaponPaths.moveBonus(caster, "move_damage"))
                * WeaponGate.damage(caster) * ForgeGrades.damage(caster)
                * ForgeArts.damageFactor(level, caster, t) * ArtManuals.castPower(caster, id) * adaptPower;
        float base = DamagePipeline.techniqueBase(progression, c.realm(), mastery,
                        t.param("damage_scale", 1f)) * factors;
        MotionRunner.Run motion = moves && !options.visualsOnly
                ? MotionRunner.prepare(level, caster, t, progression, c.realm(), noQi, asked, id) : null;
        // A running motion carries the technique band without the damage scale.
        if (motion != null) motion.band = DamagePipeline.techniqueBase(
                progression, c.realm(), mastery, 1f) * factors;
        Feel.Timeline timeline = t.feel().value().at(tier).timeline();
        if (motion != null) {
            timeline = MotionRunner.timeline(motion, t, timeline, 1.0);
        }
        @Nullable SoundSet sound = t.sound().map(h -> h.value().at(tier)).orElse(null);
        ActiveCast cast = new ActiveCast(
                level, caster, castId, t, tier, timeline, sound, base, element, reach, level.getRandom().nextLong(), spent);
        cast.motion = motion;
        if (noQi && !stillBody && caster instanceof ServerPlayer drained) {
            drained.sendOverlayMessage(Component.translatable("murimcraft.motion.no_qi"));
        }
        // Must run after the ActiveCast exists and before the pierce step, which builds on the
        // reach it sets.
        reach(level, caster, castId, t, c.realm(), reach, progression, cast);
        cast.resolved = resolved.resolved();
        // Pierce riders stretch the cast's reach, capped at 512 blocks.
        float pierce = com.syrobex.murimcraft.compose.Riders.pierceLength(cast.riders(), caster);
        if (pierce > 1f) {
            double whole = Math.max(cast.reach, t.param(
                    t.archetype() == Technique.Archetype.WAVE ? "length" : "range", 0f) + reach);
            // Pierce stretches the larger of the current reach and the data reach plus bonus;
            // nothing is stretched when both are zero.
            if (whole > 0) cast.reach = Math.min(whole * pierce, 512.0);
        }
        cast.leechLeft = leech;
        cast.masteryWeight = QiScale.masteryWeight(progression, t);
        cast.visualsOnly = options.visualsOnly;

        // The buff look tier is computed first and the weapon spirit may then override it.
        @Nullable SwordTier look = WeaponSpirits.lookTier(caster, com.syrobex.murimcraft.buff.BuffManager.lookTier(caster, tier));
        // Hero effects play unless a body-only motion, or one that neither releases nor forms qi, owns the look.
        boolean heroFx = motion == null || t.archetype() == Technique.Archetype.DASH
                || !motion.bodyOnly && (motion.releases(t.archetype()) || motion.qiForm);
        if (heroFx) {
            Moves.fxKey(castId, t).ifPresent(fx -> {
                MurimFx.play(level, fx, cast.seed, cast.origin, cast.direction, caster, look,
                        (float) cast.reach);
                if (Archetypes.aimsAtRelease(t.archetype())) {
                    cast.pendingFx = () -> MurimFx.aim(
                            level, fx, cast.seed, // waves aim from the body, the rest from the cast origin
                            t.archetype() == Technique.Archetype.WAVE ? cast.bodyOrigin() : cast.origin,
                            cast.direction);
                }
            });
        }
        cast.sound(SoundSet.Layer.WINDUP, caster.position());
        // The cast must be started before MotionLook and QiGaze, which read the running cast and
        // its ticks left.
        ActiveCasts.of(level).start(cast);
        if (motion != null) {
            MotionLook.send(cast, heroFx);
        }
        if (airDash) FlightServer.airCastUsed(caster);
        // The forge grade's held charge is spent on this cast.
        if (!options.visualsOnly) ForgeGrades.release(caster);
        if (!options.free && !options.visualsOnly) {
            // Load is the cost as a percentage of inner qi, e.g. 30 of 200 gives 15; zero inner qi
            // or a noQi cast reports 0, avoiding a division by zero.
            InternalInjury.onHeavyCast(level, caster, c.innerQi() > 0 && !noQi ? cost / c.innerQi() * 100f : 0f);
        }
        if (!options.visualsOnly) com.syrobex.murimcraft.faction.ManyStyles.cast(caster, id);
        if (!options.visualsOnly) com.syrobex.murimcraft.cultivation.Insight.watched(level, caster, id);
        if (!options.visualsOnly) com.syrobex.murimcraft.cultivation.QiGaze.begin(
                level, caster, id, ActiveCasts.ticksLeft(level, caster));
        if (!options.visualsOnly) HeartDemonFeeds.cast(caster, t.sect());
        // Admin or any-technique casts never feed learning risk or qi sense.
        if (!options.visualsOnly && !options.anyTechnique && caster instanceof ServerPlayer reader) {
            LearningRisk.onCast(reader, id);
            com.syrobex.murimcraft.cultivation.QiSense.notice(level, reader);
        }
        if (!options.visualsOnly) TangArts.onCast(level, caster, id, t);
        if (!options.visualsOnly) AttackChains.reset(caster); // any deliberate cast breaks the strike chain
        // A cutscene plays on top of the cast; if it is interrupted, the cast is cancelled.
        if (caster instanceof ServerPlayer player) {
            t.cutscene().flatMap(h -> h.unwrapKey())
                    .ifPresent(k -> com.syrobex.murimcraft.cine.Cinematics.start(player, k, outcome -> {
                        if (outcome == com.syrobex.murimcraft.cine.Cinematics.Outcome.INTERRUPTED) {
                            // The cast is already running; cancellation is only flagged for the
                            // active cast to act on.
                            cast.cancelled = true;
                        }
                    }));
        }
        return Result.OK;
    }

    /** Grows the cast's reach and shape by the technique-band rules. */
    static void reach(
            ServerLevel level, LivingEntity caster, Identifier id, Technique t, int realm,
            float bonus, Progression progression, ActiveCast cast) {
        // Waves measure `length`, everything else `range`.
        String key = t.archetype() == Technique.Archetype.WAVE ? "length" : "range";
        float data = t.param(key, 0f);
        if (data <= 0f) {
            return;
        }
        var rules = progression.techniqueRules();
        TechniqueRules.Growth growth = TechniqueReach.growth(rules, id, t);
        if (growth == TechniqueRules.Growth.NONE) {
            return;
        }
        if (TechniqueReach.shapeGrows(growth)) cast.shapeScale = rules.scale(growth, realm);
        double whole = TechniqueReach.reach(rules, growth, realm, data, TechniqueReach.viewLimit(level, caster)) + bonus;
        // Reach is only raised when growth adds more than 0.01 blocks beyond data plus bonus, and
        // only where far reach is enabled; it is capped at 512 blocks.
        if (whole > data + bonus + 0.01 && TechniqueReach.carriesFar(level)) {
            cast.reach = Math.min(whole, 512.0);
        }
    }

    /** Whether the technique has a motion that resolves for this caster. */
    static boolean bodyMotion(ServerLevel level, LivingEntity caster, Technique t) {
        // Must match the moves test in cast and layerPrice so circulation, pricing and motion
        // agree.
        return t.motion().isPresent() && !MotionRunner.exempted(caster)
                && com.syrobex.murimcraft.combat.motion.Motion.resolve(level.registryAccess(), t.motion().get()) != null;
    }

    /** The layer price share for a technique whose motion resolves for this caster, otherwise 1. */
    public static float layerPrice(ServerLevel level, LivingEntity caster, Technique t) {
        boolean moves = t.motion().isPresent() && !MotionRunner.exempted(caster)
                && com.syrobex.murimcraft.combat.motion.Motion.resolve(level.registryAccess(), t.motion().get()) != null;
        // Reads the realm through Cultivators instead of an attachment passed in, so it can be
        // priced outside a cast.
        return moves ? Layers.priceShare(
                progression(level).techniqueRules().layerShare(),
                com.syrobex.murimcraft.cultivation.Cultivators.realm(caster)) : 1f;
    }

    /**
     * The combined qi-cost factor: sect buffs, domain, the {@code qi_cost} weapon move-point, weapon,
     * forge art, qi purity, qi compatibility, stored qi and footwork.
     */
    public static float costFactor(ServerLevel level, LivingEntity caster, Technique t) {
        // Each factor multiplies, so any one factor of zero makes the cast free; a qi_cost move
        // bonus of 0.2 cuts the cost by 20%.
        return com.syrobex.murimcraft.buff.BuffManager.get(caster).cost(t.sect())
                * DomainManager.costFactor(level, caster)
                * (1f - WeaponPaths.moveBonus(caster, "qi_cost"))
                * WeaponGate.cost(caster) * ForgeArts.costFactor(level, caster, t)
                * QiPurity.costFactor(caster) * com.syrobex.murimcraft.cultivation.qi.QiCompat.costFactor(caster)
                * StoredQiLoop.costFactor(caster) * StoredQiLoop.artCostFactor(caster, t)
                * com.syrobex.murimcraft.combat.footwork.FootworkSlot.costFactor(caster, t);
    }

    static boolean meets(Cultivation c, Technique.Requirement r, float mastery) {
        // Written as not-less-than so a NaN mastery passes the mastery bar.
        return c.realm() >= r.realm() && !(mastery < r.mastery())
                && r.learned().stream().allMatch(c::knows);
    }

    /** The default progression table. */
    static Progression progression(ServerLevel level) {
        // Throws if the progression registry is missing; the default entry may still be absent.
        return level.registryAccess()
                .lookupOrThrow(MurimRegistries.PROGRESSION)
                .getValue(MurimRegistries.DEFAULT_PROGRESSION);
    }
}
