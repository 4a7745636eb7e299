package com.syrobex.murimcraft.cultivation.qi;

import com.syrobex.murimcraft.alchemy.ElixirEffects;
import com.syrobex.murimcraft.alchemy.MurimEffects;
import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.CultivationEvents;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.Dantian;
import com.syrobex.murimcraft.cultivation.Deviation;
import com.syrobex.murimcraft.cultivation.HeartDemonFeeds;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.QiGain;
import com.syrobex.murimcraft.cultivation.QiPurity;
import com.syrobex.murimcraft.cultivation.Session;
import com.syrobex.murimcraft.cultivation.Walls;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.QiFamily;
import com.syrobex.murimcraft.data.QiType;
import com.syrobex.murimcraft.data.RealmWall;
import com.syrobex.murimcraft.data.Technique;
import com.syrobex.murimcraft.healer.InjuryRules;
import com.syrobex.murimcraft.healer.InternalInjury;
import com.syrobex.murimcraft.net.StoredQiAction;
import com.syrobex.murimcraft.village.nether.DemonicMeditationCushionBlock;
import com.syrobex.murimcraft.world.BeastCore;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/**
 * The per-second tick and the mutation gateway of the stored qi reserve:
 * storing, aging, clashing, turbulence, refinement into inner qi and the fuse.
 */
public final class StoredQiLoop {
    private StoredQiLoop() {}

    // ── transient state (never saved) ──
    /** Remaining fuse ticks of each burning holder. */
    private static final Map<UUID, Integer> FUSE = new ConcurrentHashMap<>();
    /** Last game-tick the holder dealt or took damage. */
    private static final Map<UUID, Long> LAST_FIGHT = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> TICKS = new ConcurrentHashMap<>();
    /** Holders already told about their first stored qi. */
    private static final Set<UUID> TOLD = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Set<String>> TOLD_KINDS = new ConcurrentHashMap<>();
    /** Last game-tick an InternalInjury was inflicted (rate limit). */
    private static final Map<UUID, Long> LAST_INJURY = new ConcurrentHashMap<>();

    /** The walking trickle refine runs once every N calls of {@link #second};
     *  its rate is scaled by the same N. */
    static final int TRICKLE_EVERY = 10;

    /** Test hook: pin the deviation roll (null = random). */
    public static volatile @Nullable Float fixedRoll = null;

    public static void register(IEventBus modBus) {
        Devour.register();
        SignatureSources.register();
        modBus.addListener((RegisterPayloadHandlersEvent e) ->
                e.registrar("1").playToServer(StoredQiAction.TYPE, StoredQiAction.STREAM_CODEC,
                        (p, ctx) -> {
                            Player sender = ctx.player();
                            if (sender instanceof ServerPlayer sp && sp.isAlive())
                                StoredQiLoop.action(sp, p);
                        }));
        // While the fuse burns, it counts down every player tick.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            if (e.getEntity() instanceof ServerPlayer p && FUSE.containsKey(p.getUUID()))
                burnTick(p);
        });
        // Any damage dealt or taken marks the fight.
        NeoForge.EVENT_BUS.addListener((LivingDamageEvent.Post e) -> {
            // Zero or negative damage does not count as a fight.
            if (e.getInflictedDamage() <= 0f) return;
            long now = e.getEntity().level().getGameTime();
            // Only players are tracked, as victims and as attackers.
            if (e.getEntity() instanceof ServerPlayer p)
                LAST_FIGHT.put(p.getUUID(), now);
            if (e.getSource().getEntity() instanceof ServerPlayer a)
                LAST_FIGHT.put(a.getUUID(), now);
        });
        // Death puts out the fuse.
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent d) -> {
            if (d.getEntity() instanceof ServerPlayer p) extinguish(p);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            UUID id = e.getEntity().getUUID();
            FUSE.remove(id); LAST_FIGHT.remove(id); TICKS.remove(id);
            TOLD.remove(id); TOLD_KINDS.remove(id); LAST_INJURY.remove(id);
            AmbientQi.forget(id); SignatureSources.forget(id);
        });
    }

    public static StoredQi get(LivingEntity e) {
        return e.getData(MurimAttachments.STORED_QI);
    }

    /** Write-through for callers that build the next value themselves. */
    public static StoredQi set(LivingEntity e, StoredQi next) {
        if (!next.equals(get(e))) e.setData(MurimAttachments.STORED_QI, next);
        return next;
    }

    /** One realm's quantities, resolved once per operation. */
    record Ctx(QiRules rules, Progression prog, java.util.function.Function<Identifier, QiType> types,
               float span, float capacity, long now) {}

    static Ctx ctx(Player p) {
        QiRules rules = QiRules.of(p.registryAccess());
        Progression prog = p.registryAccess()
                .lookupOrThrow(MurimRegistries.PROGRESSION)
                .getValue(MurimRegistries.DEFAULT_PROGRESSION);
        float span = span(prog, MurimAttachments.get(p).realm());
        // The method's "stored_capacity" param scales the stored ceiling.
        float method = CultivationMethods.has(p)
                ? CultivationMethods.of(p).param("stored_capacity", 1f) : 1f;
        return new Ctx(rules, prog, QiTypes.resolver(p.registryAccess()), span,
                QiMath.capacity(rules, span, method), p.level().getGameTime());
    }

    /** The current realm's inner-qi span. */
    public static float span(Player p) { return ctx(p).span(); }

    /** A realm's inner-qi span, with the realm capped at 7. */
    static float span(Progression prog, int realm) {
        // Realms past 7 use the realm-7 span.
        return QiGain.span(prog, Math.min(realm, 7));
    }

    /** The stored ceiling of the current realm. */
    public static float capacity(Player p) { return ctx(p).capacity(); }

    // ── lot queries and storage ──

    static StoredQi aged(Ctx c, StoredQi s) {
        if (s.lots().isEmpty()) {
            // No lots to age: the clock only has to advance, not a new StoredQi every tick.
            return s.updated() == c.now() ? s : s.withLots(List.of(), c.now());
        }
        // A clock at or behind the last update means no time passed; aging backwards would be
        // wrong, so the reserve is returned untouched.
        if (c.now() <= s.updated()) return s;
        return s.withLots(QiMath.ageAll(c.rules(), c.types(), s.lots(), s.updated(),
                c.now(), QiTypes.RESENTFUL), c.now());
    }

    /** The reserve, aged to now. */
    public static StoredQi view(Player p) {
        return aged(ctx(p), get(p));
    }

    /** Does a source write the stored reserve? */
    public static boolean stores(CultivationMethod.Source s) {
        return switch (s) {
            case ELIXIR, BEAST_CORE, KILL, BLOOD_DRAIN, SOUL, PLUNDER,
                 ENVIRONMENT, ACTIVE -> true;
            default -> false;
        };
    }

    /** Provenance for a configured source. */
    public static StoredQi.Origin origin(CultivationMethod.Source s) {
        return switch (s) {
            case BEAST_CORE -> StoredQi.Origin.CORE;
            case KILL, BLOOD_DRAIN, SOUL, PLUNDER -> StoredQi.Origin.KILL;
            case ENVIRONMENT, ACTIVE -> StoredQi.Origin.AMBIENT;
            default -> StoredQi.Origin.PILL;
        };
    }

    /** Intake impurity of a source. */
    public static float impurity(QiRules rules, CultivationMethod.Source s) {
        return switch (s) {
            case BEAST_CORE -> rules.intake().source("core");
            case KILL -> rules.intake().source("kill");
            case BLOOD_DRAIN -> rules.intake().source("blood");
            case SOUL -> rules.intake().source("soul");
            case PLUNDER -> rules.intake().source("plunder");
            case ENVIRONMENT, ACTIVE -> rules.intake().source("ambient");
            default -> rules.intake().grade(1); // a grade-1 pill
        };
    }

    /** Room left before overflow. */
    public static float room(ServerPlayer p) {
        Ctx c = ctx(p);
        return Math.max(0f, c.capacity() - aged(c, get(p)).total());
    }

    /**
     * Store a yield as a lot merged into the reserve and post
     * {@link CultivationEvents.QiStored}. Nothing is stored without a method,
     * while deviating or with a crippled dantian. Overflow is not clipped here;
     * the per-second tick leaks it.
     *
     * @return years written
     */
    public static float store(ServerPlayer p, Identifier type, float years,
                              float impurity, StoredQi.Origin origin,
                              CultivationMethod.@Nullable Source source) {
        if (years <= 0f || !CultivationMethods.has(p)) return 0f;
        if (MurimAttachments.get(p).deviating(p.level().getGameTime())
                || Dantian.crippled(p)) return 0f;
        // An unknown type falls back to its family's base type.
        if (!QiTypes.known(p.registryAccess(), type))
            type = QiMath.baseOf(type, QiTypes.get(p.registryAccess(), type).family());

        Ctx c = ctx(p);

        // A devouring demonic body converts foreign core/ambient intake into its
        // own type, at the devour or demonic yield.
        if ((origin == StoredQi.Origin.CORE || origin == StoredQi.Origin.AMBIENT) && Devour.devours(p) && demonicBody(p)) {
            Identifier own = QiTypes.methodType(p);
            // Intake already of the method's own type keeps its yield.
            if (!type.equals(own)) {
                QiFamily f = c.types().apply(type).family();
                years *= origin == StoredQi.Origin.CORE
                        ? c.rules().devour().coreYield()
                        : c.rules().demonic().yield(QiMath.kind(f));
                type = own;
            }
        }

        StoredQi s = aged(c, get(p));
        StoredQi.Lot portion = new StoredQi.Lot(type, years, Math.clamp(impurity, 0f, 1f),
                c.now(), origin);
        set(p, s.withLots(QiMath.merge(c.rules(), c.types(), s.lots(), portion), c.now()));
        NeoForge.EVENT_BUS.post(new CultivationEvents.QiStored(p, type, years, impurity, source));

        // First taste: one quiet line the first time the body holds stored qi.
        if (origin != StoredQi.Origin.AMBIENT && TOLD.add(p.getUUID()))
            p.sendSystemMessage(Component.translatable("murimcraft.qi.first_stored"), true);
        return years;
    }

    // ── the per-second tick ──

    /**
     * One second of the holder: impurity filter (or corruption for a demonic
     * body), clash, overflow leak, the fuse, staleness, turbulence and, when
     * not seated and out of a fight, the trickle refine.
     */
    public static void second(ServerPlayer p, boolean seated) {
        // A holder with a method but no recorded internal type gets the method's type written
        // first, before the idle check, so it is set even for an untouched reserve.
        StoredQi raw = get(p);
        if (raw.internal().isEmpty() && CultivationMethods.has(p))
            raw = set(p, raw.withInternal(Optional.of(QiTypes.methodType(p))));
        // An idle reserve skips all work; a fuse still burning for it is put out, since there is
        // nothing left to burn.
        if (raw.idle()) {
            if (FUSE.containsKey(p.getUUID())) extinguish(p);
            return; // the hot path for an untouched holder
        }
        Ctx c = ctx(p);
        QiRules.Clash cl = c.rules().clash();
        StoredQi s = aged(c, raw);
        boolean write = false;

        float stir = 0f;
        float foul = 0f;      // clashing impurity: lifts a green band
        int realm = MurimAttachments.get(p).realm();
        boolean demonic = demonicBody(p);
        if (s.lots().size() > 0) {
            // Impurity check: a normal body filters foreign lots out, a demonic
            // body corrupts them into its own type instead.
            if (demonic) {
                float rate = c.rules().demonic().corruptRate() * c.span()
                        * (CultivationMethods.has(p)
                        ? CultivationMethods.of(p).param("corrupt", 1f) : 1f)
                        * (seated ? c.rules().demonic().seated() : 1f);
                QiMath.Corrupted r =
                        QiMath.corrupt(c.rules(), c.types(), s.lots(), QiTypes.methodType(p), rate,
                                Devour.streakBonus(p, c.now()));
                // Write only when corruption produced qi or consumed lots, so a quiet second stays
                // a read.
                if (r.made() > 0f || !r.taken().isEmpty()) {
                    s = s.withLots(r.lots(), c.now());
                    // Elemental qi taken in counts as refined for that element.
                    for (var e : r.taken().entrySet())
                        if (e.getKey().elemental())
                            s = s.addCounter(realm, "refined/" + e.getKey().id(), e.getValue());
                    write = true;
                    if (r.taken().containsKey(QiFamily.PURE)) tell(p, "corrupt_pure");
                }
            } else {
                QiMath.Filtered f =
                        QiMath.filter(c.rules(), c.types(), s.lots(), c.span(), c.now());
                if (f.burnt() > 0f) {
                    s = s.withLots(f.lots(), c.now());
                    write = true;
                    filterFeel(p, c);
                }
            }

            // Family clash between the stored lots.
            QiMath.Second sec =
                    QiMath.clash(c.rules(), c.types(), QiTypes.table(p.registryAccess()),
                            s.lots(), c.capacity(), demonic, poisonBody(p), seated,
                            SignatureSources.clashScale(p));
            // Clash output is compared by value so an unchanged set of lots causes no write.
            if (!sec.lots().equals(s.lots())) {
                s = s.withLots(sec.lots(), c.now());
                write = true;
            }
            // Foul qi is moved from the stir into its own capped channel so it cannot push the
            // band without bound.
            stir += sec.turbulence() - sec.foul(); // clashes push up
            foul = sec.foul();                     // foul qi lifts the band up to a cap
            if (sec.toxin() > 0f) ElixirEffects.addToxicity(p, sec.toxin());
            if (sec.fought()) {
                var ft = sec.clash();
                tell(p, "clash", QiTypes.name(ft[0].type()), QiTypes.name(ft[1].type()));
            }
            if (sec.insult()) tell(p, "insult");
        }

        // Overfull: the excess leaks and stirs turbulence; past the burning
        // mark the fuse is lit.
        float total = s.total();
        float leak = QiMath.overflowLeak(c.rules(), total, c.capacity());
        if (leak > 0f) {
            stir += QiMath.overflowTurbulence(c.rules(), total, c.capacity());
            s = s.withLots(QiMath.shrink(s.lots(), leak), c.now());
            write = true;
            tell(p, "overfull");
        }
        // The fuse is lit and put out by the total after the leak, so leaking back under the mark
        // stops the burn the same second.
        if (QiMath.burning(c.rules(), s.total(), c.capacity())) ignite(p, c);
        else if (FUSE.containsKey(p.getUUID())) extinguish(p);

        // Staleness: a stale core lot stirs turbulence.
        boolean staleCore = s.lots().stream()
                .anyMatch(l -> l.core() && QiMath.stale(c.rules(),
                        c.types().apply(l.type()), l, c.now()));
        if (staleCore) stir += cl.staleCore();

        // Breathe: turbulence rises with stir and foul qi and falls when calm or seated.
        float t = s.turbulence();
        // Deviation skips turbulence effects, so a deviating holder cannot be injured, hurt or
        // re-deviated by the band.
        if (MurimAttachments.get(p).deviating(c.now())) {
            // While deviating the band only falls, and no turbulence effects apply.
            t = Math.clamp(t - cl.seatedFall(), 0f, 100f);
        } else {
            // The foul contribution is clipped to the headroom below the foul cap: at a cap of 40
            // and a band of 35, foul 10 adds only 5, and above the cap it adds nothing.
            float foulAdd = Math.max(0f, Math.min(foul, cl.foulCap() - t));
            if (!seated && stir <= 0f && foul > 0f) {
                // Walking with foul qi: the band rises up to the foul cap and,
                // when above it, falls back only as far as the cap.
                t = t > cl.foulCap()
                        ? Math.max(cl.foulCap(), t - cl.calmFall())
                        : t + foulAdd;
            } else {
                // While a conversion is in progress sitting does not calm the band, so only stir
                // and foul qi move it.
                float seatedFall = s.conversion().isPresent() ? 0f : cl.seatedFall();
                // Seated, the band falls by the seated rate; walking, it falls by the calm rate
                // only when nothing stirred it this second.
                t = t + stir + foulAdd - (seated ? seatedFall
                        : stir > 0f ? 0f : cl.calmFall());
            }
            t = Math.clamp(t, 0f, 100f);
            t = turbulenceEffects(p, c, t, seated);
        }
        if (t != s.turbulence()) {
            s = s.withTurbulence(t);
            write = true;
        }
        if (write) set(p, s);

        // Trickle refine while not seated and out of a fight.
        if (seated || s.lots().isEmpty()) return;
        if (!calm(p, c)) return;
        // The counter advances only on calm, unseated seconds with lots, so a fight or a sitting
        // pauses the count rather than resetting it; with TRICKLE_EVERY 10 the refine fires on
        // every tenth such second.
        if (TICKS.merge(p.getUUID(), 1, Integer::sum) % TRICKLE_EVERY != 0) return;
        // The amount scales with the interval so the pace stays per second.
        float rate = refineRate(p, c, 1f) * c.rules().refine().trickle() * TRICKLE_EVERY;
        refine(p, c, rate);
    }

    /** Turbulence is not decorative: escalate from warnings to real loss. */
    static float turbulenceEffects(ServerPlayer p, Ctx c, float t, boolean seated) {
        QiRules.Turbulence r = c.rules().turbulence();
        // The deviation mark is checked first and returns early, so injury and damage never stack
        // on a deviation second.
        if (t >= r.deviationAt()) {
            // Past the deviation mark the holder deviates and the band resets.
            Deviation.clash(p);
            return r.after();
        }
        if (t >= r.injuryAt()) {
            long now = c.now();
            Long last = LAST_INJURY.get(p.getUUID());
            // The injury cooldown is in seconds and the clock in ticks, hence the factor of 20.
            if (last == null || now - last >= r.injuryCooldown() * 20L) {
                LAST_INJURY.put(p.getUUID(), now);
                InternalInjury.inflict(p, r.injurySeverity(), System.currentTimeMillis(),
                        InjuryRules.get(p.registryAccess()));
                tell(p, "injury");
            }
        }
        // Damage stops at one health point, so turbulence alone never kills and a holder at 1
        // takes nothing.
        if (t >= r.damageAt() && !seated && p.getHealth() > 1f) {
            float hurt = Math.min(r.damage(), p.getHealth() - 1f);
            if (hurt > 0f) p.hurtServer(p.level(), new net.minecraft.world.damagesource.DamageSource(
                    p.level().registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                            .getOrThrow(com.syrobex.murimcraft.cultivation.Deviation.DAMAGE)), hurt);
        }
        if (t >= r.warn()) tell(p, "turbulence");
        return t;
    }

    /**
     * Cost multiplier from the holder's turbulence: 1 when calm, raised at the
     * warn and damage marks.
     */
    public static float costFactor(LivingEntity e) {
        if (!(e instanceof Player) || !e.hasData(MurimAttachments.STORED_QI)) return 1f;
        float t = get(e).turbulence();
        if (t <= 0f) return 1f;
        QiRules.Turbulence r = QiRules.of(e.registryAccess()).turbulence();
        if (t >= r.damageAt()) return 1f + r.damageCost();
        if (t >= r.warn()) return 1f + r.warnCost();
        return 1f;
    }

    /**
     * The lot an art may draw on: the sect's signature lot if held, else the
     * largest lot of the art's element family.
     */
    public static Optional<StoredQi.Lot> fuel(LivingEntity e, Optional<Identifier> sect,
                                              Optional<ElementTable.Element> element) {
        if (!(e instanceof Player p) || !e.hasData(MurimAttachments.STORED_QI)) return Optional.empty();
        StoredQi raw = get(e);
        // An empty reserve returns before the rules lookup and aging, keeping art cost checks
        // cheap.
        if (raw.lots().isEmpty()) return Optional.empty();
        Ctx c = ctx(p);
        StoredQi s = aged(c, raw);
        // A sect without a signature type maps to null, falling through to the element search.
        Identifier sig = sect.map(x -> c.rules().sectTypes().get(x)).orElse(null);
        if (sig != null) {
            Optional<StoredQi.Lot> own = s.lot(sig);
            if (own.isPresent()) return own;
        }
        if (element.isEmpty()) return Optional.empty();
        // A general technique may absorb the densest lot in its element family.
        QiFamily fam = QiFamily.of(element.get());
        // Ties keep the first lot met, since only a strictly larger lot replaces the best.
        StoredQi.Lot best = null;
        for (StoredQi.Lot l : s.lots()) {
            if (c.types().apply(l.type()).family() != fam) continue;
            if (best == null || l.years() > best.years()) best = l;
        }
        return Optional.ofNullable(best);
    }

    /** A matching fuel lot discounts the art's cost. */
    public static float artCostFactor(LivingEntity e, Technique t) {
        if (fuel(e, Optional.of(t.sect()), t.element()).isEmpty()) return 1f;
        return 1f - QiRules.of(e.registryAccess()).signature("art_fuel")
                .map(r -> r.param("discount", 0.1f)).orElse(0f);
    }

    /** The fuel lot's years, valued by one worth. */
    public static float fuelAvailable(LivingEntity e, Optional<Identifier> sect,
                                      Optional<ElementTable.Element> element, float worth) {
        return fuel(e, sect, element).map(l -> l.years() * worth).orElse(0f);
    }

    /** Pay a cost from the fuel lot; returns the amount actually paid. */
    public static float payFromFuel(LivingEntity e, Optional<Identifier> sect,
                                    Optional<ElementTable.Element> element, float cost, float worth) {
        if (cost <= 0f || worth <= 0f || !(e instanceof ServerPlayer p)) return 0f;
        Optional<StoredQi.Lot> f = fuel(e, sect, element);
        if (f.isEmpty()) return 0f;
        Ctx c = ctx(p);
        StoredQi s = aged(c, get(p));
        Identifier type = f.get().type();
        // At most the fuel lot's years are spent, so the returned amount may fall short of the
        // cost; it is the caller's job to cover the rest.
        float years = Math.min(f.get().years(), cost / worth);
        set(p, s.withLots(s.lots().stream().map(l -> l.type().equals(type)
                ? l.withYears(l.years() - years) : l).toList(), c.now()));
        return years * worth;
    }

    /** What stored qi is worth inside a domain (the art_fuel rule). */
    public static float domainWorth(LivingEntity e) {
        return QiRules.of(e.registryAccess()).signature("art_fuel")
                .map(r -> r.param("domain_worth", 1.5f)).orElse(1f);
    }

    /** Feedback of the impurity filter: exhaustion, recurring nausea and a message. */
    private static void filterFeel(ServerPlayer p, Ctx c) {
        QiRules.Demonic d = c.rules().demonic();
        p.causeFoodExhaustion(d.exhaustion());
        MobEffectInstance n = p.getEffect(net.minecraft.world.effect.MobEffects.NAUSEA);
        // Nausea is reapplied when absent, or in the first second of each nausea period, so it
        // recurs without stacking every tick.
        if (d.nausea() > 0 && (n == null
                || c.now() % (d.nauseaEvery() * 20L) < 20L))
            p.addEffect(new MobEffectInstance(net.minecraft.world.effect.MobEffects.NAUSEA,
                    d.nausea() * 20, 0, true, false, true));
        // The first filter message goes through tell; later ones are repeated only once per nausea
        // period.
        if (tell(p, "filter")) return;
        if (c.now() % (d.nauseaEvery() * 20L) < 20L)
            p.sendSystemMessage(Component.translatable("murimcraft.qi.filter"), true);
    }

    /** One line for one kind of moment, the first time the holder meets it.
     *  Returns whether a line went out. */
    static boolean tell(ServerPlayer p, String kind, Object... args) {
        // A kind already told returns false and sends nothing; the set is cleared on logout and
        // reset, so lines repeat per session.
        if (!TOLD_KINDS.computeIfAbsent(p.getUUID(), u -> ConcurrentHashMap.newKeySet())
                .add(kind)) return false;
        p.sendSystemMessage(Component.translatable("murimcraft.qi.first." + kind, args), true);
        return true;
    }

    // ── helpers the loop and tests share ──

    /** Demonic body: the method's qi type is of the demonic family. */
    public static boolean demonicBody(LivingEntity p) {
        return QiTypes.get(p.registryAccess(), QiTypes.methodType(p)).family() == QiFamily.DEMONIC;
    }

    /** Poison body: a poison-type refiner or one with a poison rung. */
    static boolean poisonBody(ServerPlayer p) {
        QiMath.Refiner r = QiTypes.refiner(p);
        return r.type().family() == QiFamily.POISON || r.poisonRung() > 0;
    }

    /** The holder's turbulence, and the breakthrough penalty it implies
     *  (the same penalty {@link #atAttempt} applies). */
    public static float turbulence(Player p) { return get(p).turbulence(); }
    public static float breakthroughPenalty(Player p) {
        return QiMath.turbulencePenalty(QiRules.of(p.registryAccess()), get(p).turbulence());
    }

    /**
     * Breakthrough toll: returns the turbulence penalty shift. If a lot of the
     * method's type or family holds at least the push share, that share is spent
     * and the shift lowered by the push bonus; a clash among the remaining lots
     * adds turbulence.
     */
    public static float atAttempt(ServerPlayer p) {
        Ctx c = ctx(p);
        QiRules.Breakthrough b = c.rules().breakthrough();
        StoredQi s = aged(c, get(p));
        float shift = QiMath.turbulencePenalty(c.rules(), s.turbulence());
        if (s.lots().isEmpty()) return shift;

        Identifier own = QiTypes.methodType(p);
        QiFamily fam = c.types().apply(own).family();
        // The push requires a lot holding at least the push depth; smaller lots stay whole.
        float need = b.pushShare() * c.span();
        StoredQi.Lot push = null;
        for (StoredQi.Lot l : s.lots()) {
            boolean mine = l.type().equals(own) || c.types().apply(l.type()).family() == fam;
            if (!mine || l.years() < need) continue;
            // The exact own type wins; otherwise any lot of the family may pay.
            if (push == null || l.type().equals(own)) push = l;
        }

        List<StoredQi.Lot> lots = s.lots();
        // A zero push depth would spend nothing, so it also grants no bonus.
        if (push != null && need > 0f) {
            Identifier t = push.type();
            lots = lots.stream()
                    .map(l -> l.type().equals(t) ? l.withYears(l.years() - need) : l).toList();
            shift -= b.pushBonus();
        }

        // The clash is run as seated and only its fought flag is used; its resulting lots are
        // discarded.
        QiMath.Second sec = QiMath.clash(c.rules(), c.types(),
                QiTypes.table(p.registryAccess()), lots, c.capacity(),
                demonicBody(p), poisonBody(p), true);
        float turb = s.turbulence()
                + (sec.fought() ? b.clashTurbulence() : 0f);
        set(p, s.withLots(lots, c.now()).withTurbulence(turb));
        return shift;
    }

    private static boolean calm(ServerPlayer p, Ctx c) {
        Long last = LAST_FIGHT.get(p.getUUID());
        return last == null || c.now() - last
                >= c.rules().refine().quietSeconds() * 20L;
    }

    /** Refine rate for the seat, scaled by the method's "refine" param
     *  (1 when absent). */
    static float refineRate(ServerPlayer p, Ctx c, float seat) {
        float method = CultivationMethods.has(p)
                ? CultivationMethods.of(p).param("refine", 1f) : 1f;
        return QiMath.refineRate(c.rules(), c.span(), 90, seat, method);
    }

    /** The seat factor of a sitting: the place times the signature sources. */
    public static float seat(ServerPlayer p, Session s) {
        return place(p, s) * SignatureSources.refineFactor(p);
    }

    /** The place's seat: seclusion, a blood pool, the own sect's hall, or 1. */
    private static float place(ServerPlayer p, Session s) {
        QiRules rules = QiRules.of(p.registryAccess());
        if (s.secluding()) return rules.refine().seat("seclusion");
        if (DemonicMeditationCushionBlock.meditationFactor(p) > 1.0f)
            return rules.refine().seat("blood_pool");
        Optional<Identifier> sect = MurimAttachments.get(p).sect();
        if (sect.isPresent() && AmbientQi.ownerAt(p).filter(sect.get()::equals).isPresent())
            return rules.refine().seat("sect_hall");
        return 1f;
    }

    /** Meditation's per-second step: refine stored qi into inner growth, or
     *  expel the focused lot while expelling. */
    public static void meditateSecond(ServerPlayer p, Session session) {
        StoredQi raw = get(p);
        // A pending conversion advances every meditation second, even when no lots are stored.
        if (raw.conversion().isPresent()) QiCompat.meditateSecond(p);
        if (raw.lots().isEmpty()) return;
        Ctx c = ctx(p);
        float rate = refineRate(p, c, seat(p, session));

        StoredQi s = aged(c, get(p));
        // While expelling, meditation erodes the focused lot instead of refining.
        if (s.expelling() && s.focus().isPresent()) {
            Identifier f = s.focus().get();
            float purge = rate * c.rules().refine().expel();
            List<StoredQi.Lot> lots = s.lots().stream()
                    .map(l -> l.type().equals(f)
                            ? l.withYears(Math.max(0f, l.years() - purge)) : l).toList();
            StoredQi next = s.withLots(lots, c.now());
            set(p, next);
            // The focus empties once the focused lot is used up, which is how the expulsion is
            // told it finished.
            if (next.focus().isEmpty())
                p.sendSystemMessage(Component.translatable("murimcraft.qi.expelled",
                        QiTypes.name(f)), true);
            return;
        }
        refine(p, c, rate);
    }

    /** Spending qi refines a share of it from the reserve; skipped when
     *  nothing is stored. */
    public static void spend(LivingEntity caster, float qi) {
        if (!(caster instanceof ServerPlayer p) || qi <= 0f
                || get(p).lots().isEmpty()) return;
        Ctx c = ctx(p);
        refine(p, c, qi * c.rules().refine().spendShare());
    }

    // ── refinement: displace stored years into inner growth ──

    /**
     * Draw stored lots into inner qi at the given rate, bounded by the room
     * left in the realm; leftover rate tempers elemental lots toward the next
     * wall. Returns inner qi actually gained.
     */
    static float refine(ServerPlayer p, Ctx c, float rate) {
        if (rate <= 0f || !CultivationMethods.has(p)) return 0f;
        // A deviating or crippled body refines nothing.
        Cultivation before = MurimAttachments.get(p);
        if (before.deviating(c.now())
                || Dantian.crippled(p)) return 0f;

        StoredQi s = aged(c, get(p));
        if (s.lots().isEmpty()) return 0f;
        QiMath.Refiner r = QiTypes.refiner(p);
        ElementTable table = QiTypes.table(p.registryAccess());
        java.util.function.Function<StoredQi.Lot, QiMath.Affinity> aff = l ->
                QiMath.affinity(c.rules(), r, l.type(), c.types().apply(l.type()), table);
        // One read-only sample: QiGain owns the actual settlement and leveling.
        float room = Math.max(0f, QiGain.cap(c.prog(), before.realm()) - before.innerQi());
        boolean demonic = r.type().family() == QiFamily.DEMONIC;
        // A demonic refiner draws only demonic lots; other families stay in the reserve for
        // corruption.
        List<StoredQi.Lot> drawable = demonic
                ? s.lots().stream().filter(l ->
                c.types().apply(l.type()).family() == QiFamily.DEMONIC).toList()
                : s.lots();
        List<QiMath.Drawn> drawn = QiMath.draw(
                QiMath.order(drawable, s.focus(), l -> aff.apply(l).value()), rate,
                room, aff, QiCompat.gainFactor(p));

        // Tempering: rate left over after the draw goes into elemental lots whose
        // refined counter is still short of the next wall's five-qi requirement.
        int realm = before.realm();
        float left = rate;
        for (QiMath.Drawn d : drawn) left -= d.drawn();
        List<QiMath.Drawn> tempered = List.of();
        Optional<RealmWall> wall = Walls.next(c.prog(), realm);
        // Tempering runs only for non-demonic bodies, only when rate remains beyond a tiny
        // epsilon, and only toward a wall that requires five-qi refinement.
        if (!demonic
                && left > 1e-6f && wall.isPresent()
                && wall.get().fiveQiRefined() > 0f) {
            float need = wall.get().fiveQiRefined() * c.span();
            List<StoredQi.Lot> after = QiMath.remove(s.lots(), drawn);
            List<StoredQi.Lot> open = after.stream().filter(l -> {
                QiFamily f = c.types().apply(l.type()).family();
                return f.elemental() && l.years() > 1e-6f
                        && s.counter(realm, "refined/" + f.id()) < need - 1e-5f;
            }).toList();
            if (!open.isEmpty())
                tempered = QiMath.draw(QiMath.order(open, s.focus(), l -> aff.apply(l).value()),
                        left, Float.MAX_VALUE, aff, QiCompat.gainFactor(p));
        }
        // Nothing drawn and nothing tempered leaves the reserve and cultivation untouched.
        if (drawn.isEmpty() && tempered.isEmpty()) return 0f;

        StoredQi next = s.withLots(QiMath.remove(QiMath.remove(s.lots(), drawn), tempered),
                c.now());
        for (QiMath.Drawn d : tempered)
            next = next.addCounter(realm, "refined/" + c.types().apply(
                    d.from().type()).family().id(), d.gained());
        if (!tempered.isEmpty()) tell(p, "temper");

        // Settlement and realm entry go through the one cultivation writer.
        float gainedTotal = 0f;
        for (QiMath.Drawn d : drawn) gainedTotal += d.gained();
        // The loop variable is reassigned, so a final copy is needed for the lambda below.
        float add = gainedTotal; // lambda capture
        // Inner qi is read back after the update so the gain reflects what QiGain actually kept,
        // including realm entry.
        float gained = MurimAttachments.update(p,
                x -> QiGain.grow(x, c.prog(), add)).innerQi() - before.innerQi();
        // QiGain may settle less than was drawn near a realm cap; this ratio shrinks every
        // counter, resentful feed and event to what was really gained, e.g. 8 drawn-gained and 6
        // settled gives 0.75.
        float scale = gainedTotal > 0f ? gained / gainedTotal : 0f;
        // Count only the inner qi that was actually gained.
        for (QiMath.Drawn d : drawn) {
            QiType t = c.types().apply(d.from().type());
            next = next.addCounter(realm, "refined/" + t.family().id(),
                    d.gained() * scale);
        }
        set(p, next);

        // Demonic qi refined by a non-demonic body may cause a deviation;
        // refined resentful qi feeds the heart demon.
        float foul = 0f;
        float resentful = 0f;
        for (QiMath.Drawn d : drawn) {
            QiType t = c.types().apply(d.from().type());
            if (!demonic && t.family() == QiFamily.DEMONIC) foul += d.drawn() * t.clashScale();
            if (d.from().type().equals(QiTypes.RESENTFUL))
                resentful += d.gained() * scale;
        }
        if (foul > 0f && c.capacity() > 0f) {
            // Chance scales with the share of capacity the demonic draw represents, and an
            // unorthodox method halves it; e.g. rate 0.2, foul 5 of capacity 100 gives 0.01, or
            // 0.005 unorthodox.
            float chance = c.rules().turbulence().demonicDeviation() * foul / c.capacity()
                    * (r.alignment() == CultivationMethod.Alignment.UNORTHODOX ? 0.5f : 1f);
            // The test hook pins the roll so a deviation can be forced or ruled out.
            float roll = fixedRoll != null ? fixedRoll : p.getRandom().nextFloat();
            if (roll < chance) Deviation.clash(p);
        }
        if (resentful > 0f && c.span() > 0f)
            HeartDemonFeeds.feed(p, "resentful", 100f * resentful / c.span());

        // Every settled amount carries its projected impurity in the event.
        for (QiMath.Drawn d : drawn) {
            float g = d.gained() * scale;
            if (g <= 0f) continue;
            float carried = QiMath.carriedImpurity(
                    c.rules(), d.from().impurity(), d.affinity().relation());
            NeoForge.EVENT_BUS.post(new CultivationEvents.QiRefined(
                    p, d.from().type(), d.drawn(), g, carried));
            // Refined pure qi washes the body's purity.
            if (c.types().apply(d.from().type()).family() == QiFamily.PURE)
                QiPurity.pureWash(p, c.rules().refine().pureWash() * g);
        }
        return gained;
    }

    // ── network gateway ──

    /** Player input: focus a lot, or expel it. Expelling requires meditating
     *  without deviation; a named type the reserve does not hold is ignored. */
    static void action(ServerPlayer p, StoredQiAction a) {
        StoredQi s = get(p);
        // A named type must be held; a focus with no type clears the focus.
        if (a.qiType().isPresent() && s.lot(a.qiType().get()).isEmpty()) return;
        switch (a.kind()) {
            case FOCUS -> set(p, s.withFocus(a.qiType(), false));
            case EXPEL -> {
                // Expelling needs a named lot, an active meditation and no deviation; any failing
                // check only sends the notice.
                if (a.qiType().isEmpty() || !Session.of(p).meditating()
                        || MurimAttachments.get(p).deviating(p.level().getGameTime())) {
                    p.sendSystemMessage(Component.translatable("murimcraft.qi.expel_seated"), true);
                    return;
                }
                set(p, s.withFocus(a.qiType(), true));
                p.sendSystemMessage(Component.translatable("murimcraft.qi.expelling",
                        QiTypes.name(a.qiType().get())), true);
            }
        }
    }

    /** Ending the sitting ends any expulsion; the focus survives. */
    public static void sittingEnded(ServerPlayer p) {
        StoredQi s = get(p);
        if (s.expelling()) set(p, s.withFocus(s.focus(), false));
    }

    // ── the fuse ──

    public static boolean burning(Player p) { return FUSE.containsKey(p.getUUID()); }

    private static void ignite(ServerPlayer p, Ctx c) {
        // putIfAbsent lights the fuse once; later burning seconds do not restart the countdown.
        if (FUSE.putIfAbsent(p.getUUID(), c.rules().store().fuseSeconds() * 20) == null) {
            p.sendSystemMessage(Component.translatable("murimcraft.beast_core.burning"), true);
            // The absorption effect marks the burning body.
            p.addEffect(new MobEffectInstance(MurimEffects.BEAST_CORE_ABSORPTION, -1, 1, false, false, true));
        }
    }

    static void extinguish(ServerPlayer p) {
        if (FUSE.remove(p.getUUID()) != null)
            p.removeEffect(MurimEffects.BEAST_CORE_ABSORPTION);
    }

    /** One tick of the fuse: counts down and explodes when it runs out. */
    public static void burnTick(ServerPlayer p) {
        Integer left = FUSE.get(p.getUUID());
        if (left == null) return;
        // The fuse detonates on its last tick rather than stepping to zero.
        if (left <= 1) { explode(p); return; } // runs out = detonation
        FUSE.put(p.getUUID(), left - 1);
        // Keep the holder visibly on fire.
        p.setRemainingFireTicks(Math.max(p.getRemainingFireTicks(), 40));
        // Restore the effect if it was removed or changed.
        MobEffectInstance now = p.getEffect(MurimEffects.BEAST_CORE_ABSORPTION);
        // The effect is restored whenever it was removed or replaced by another amplifier.
        if (now == null || now.getAmplifier() != 1)
            p.addEffect(new MobEffectInstance(MurimEffects.BEAST_CORE_ABSORPTION, -1, 1, false, false, true));
    }

    static void explode(ServerPlayer p) {
        ServerLevel level = p.level();
        // The fuse is removed before the blast so the death it may cause does not find a fuse to
        // put out again.
        extinguish(p);
        set(p, get(p).withLots(List.of(), level.getGameTime()));
        p.clearFire();
        // The explosion breaks no blocks and is centred at half the player's height.
        level.explode(null, p.getX(), p.getY() + p.getBbHeight() / 2, p.getZ(),
                BeastCore.config.explosionPower(), Level.ExplosionInteraction.NONE);
    }

    /** Transient only: persistent storage and cultivation already cleared by caller. */
    public static void resetTransient(ServerPlayer p) {
        FUSE.remove(p.getUUID());
        LAST_FIGHT.remove(p.getUUID()); TICKS.remove(p.getUUID());
        TOLD.remove(p.getUUID()); TOLD_KINDS.remove(p.getUUID());
        LAST_INJURY.remove(p.getUUID());
        Devour.forget(p.getUUID()); AmbientQi.forget(p.getUUID());
    }

    /** Remaining fuse in ticks, -1 when not burning. */
    public static int fuse(ServerPlayer p) { return FUSE.getOrDefault(p.getUUID(), -1); }

    // ── death ──

    /** Applies death to a non-empty reserve. */
    public static void onDeath(Player p, boolean wipe) {
        StoredQi s = get(p);
        // An already empty reserve is skipped so death writes nothing.
        if (!s.equals(StoredQi.EMPTY)) set(p, s.afterDeath(wipe));
    }

    /**
     * The qi type a source yields: kill sources with a victim take the victim's
     * type, environment and active sources the ambient type at the player, and
     * everything else the neutral type.
     */
    public static Identifier sourceType(ServerPlayer p, CultivationMethod.Source s,
                                        @Nullable LivingEntity victim) {
        // A kill-type source without a victim falls through to the neutral type.
        if (victim != null && origin(s) == StoredQi.Origin.KILL)
            return QiTypes.victimType(victim);
        if (s == CultivationMethod.Source.ENVIRONMENT || s == CultivationMethod.Source.ACTIVE)
            return AmbientQi.typeAt(p);
        return QiTypes.NEUTRAL;
    }
}
