package com.syrobex.murimcraft.combat.style;

import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.combat.guard.GuardItems;
import com.syrobex.murimcraft.combat.guard.GuardRules;
import com.syrobex.murimcraft.combat.heavy.HeavyAttack;
import com.syrobex.murimcraft.combat.motion.BodyHooks;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.SchoolStyle;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * Martial-style lookup, the per-entity style state, and the style hooks for guard, parry, counter
 * window and movement.
 *
 * <p>{@link #of} resolves an entity's style from its cultivation method's combat style, falling back
 * to its sect's style and then to {@link MartialStyle#DEFAULT}.</p>
 *
 * <ul>
 *   <li><b>The counter window.</b> A parry by a countering style opens a short window against the
 *       attacker. The first direct melee hit answered inside it comes off at full attack strength and
 *       is scaled by momentum, including a borrowed share of the parried blow; the window is spent by
 *       that one hit.</li>
 *   <li><b>Signature extras.</b> Posture stability on the guard, knockback immunity while rooted,
 *       frost on parry, lunge and step carries, blinding heavies and the pounce strike.</li>
 * </ul>
 */
public final class Styles {

    /** Per-entity style state: the last motion hit, the counter window, and the lunge and step carries. */
    public static final class State {
        public long lastMotionHit = NEVER;
        public @Nullable Vec3 hitVelocity;
        public long counterUntil = NEVER;
        public @Nullable LivingEntity counterFoe;
        public float borrowed;
        public boolean lightUsed;
        public int side = 1;
        public long lastLunge = NEVER;
        public @Nullable Vec3 lungeKick;
        public long lastStep = NEVER;
        public @Nullable Vec3 stepVelocity;
    }

    /**
     * Sits far below any real game time, so "now - NEVER" style checks read as long ago, yet
     * subtracting it from a game time still fits in a long without overflow.
     */
    static final long NEVER = Long.MIN_VALUE / 4;

    private Styles() {}

    /** Per-entity style state, lazily created. */
    public static State state(LivingEntity e) {
        return e.getData(STATE);
    }

    /**
     * The martial style of {@code player}: the combat style of their cultivation method when it names
     * one in the registry, otherwise their sect's style, otherwise {@link MartialStyle#DEFAULT}.
     * Read fresh on every call.
     */
    public static MartialStyle of(LivingEntity player) {
        Registry<SchoolStyle> styles =
                player.level().registryAccess().lookup(MurimRegistries.SCHOOL_STYLE).orElse(null);
        // Without the school-style registry no style can resolve, so every body reads as unstyled.
        if (styles == null) return MartialStyle.DEFAULT;
        // The cultivation method's own style comes first.
        if (player.hasData(MurimAttachments.CULTIVATION) && CultivationMethods.has(player)) {
            java.util.Optional<Identifier> own = CultivationMethods.of(player).combatStyle();
            if (own.isPresent()) {
                MartialStyle s = combat(styles, own.get());
                // A method naming a style id missing from the registry, or one without a combat
                // block, falls through to the sect's style.
                if (s != null) return s;
            }
        }
        // No method style: the sect's style.
        Identifier sect = GuardItems.sect(player);
        MartialStyle s = sect == null ? null : combat(styles, sect);
        return s == null ? MartialStyle.DEFAULT : s;
    }

    /** Whether {@code player} fights with an authored style, as opposed to the plain {@link MartialStyle#DEFAULT}. */
    public static boolean styled(LivingEntity player) {
        return of(player) != MartialStyle.DEFAULT;
    }

    /**
     * The guard of {@code player}. An unstyled body keeps the rules' sect guard; a styled one uses its
     * style's guard, with any stability its posture adds (see {@link #extraStability}).
     */
    public static GuardRules.SectGuard sectGuard(LivingEntity player, GuardRules rules) {
        MartialStyle s = of(player);
        if (s == MartialStyle.DEFAULT) return rules.sect(GuardItems.sect(player));
        GuardRules.SectGuard g = s.sectGuard();
        // Only the posture moves the stability.
        float extra = extraStability(player, s.signature());
        // Keeps the style's own guard object when the posture adds nothing; otherwise only
        // stability changes and the other fields carry over.
        return extra == 0f ? g
                : new GuardRules.SectGuard(g.reduction(), g.parryTicks(), g.stability() + extra, g.speed(),
                g.guardBias());
    }

    /**
     * The stability a posture adds to the guard: {@link StyleSignature#UNMOVING_ROOT} while rooted, by
     * the body's external strength; {@link StyleSignature#FORMATION_LINE} by 0.1 per guarding ally
     * within two blocks, up to 0.3. Zero off the server and for every other signature.
     */
    static float extraStability(LivingEntity e, StyleSignature sig) {
        // Server-side only.
        if (!(e.level() instanceof net.minecraft.server.level.ServerLevel)) return 0f;
        if (sig == StyleSignature.UNMOVING_ROOT) {
            // Example: an external strength of 4 adds 0.05 * 4 = 0.2 stability while rooted.
            return rooted(e) ? 0.05f * BodyHooks.external(e) : 0f;
        }
        if (sig == StyleSignature.FORMATION_LINE) {
            // The box is inflated by two blocks on every side around the body's bounding box, so
            // reach is measured from its edges, not its center.
            int n = e.level().getEntitiesOfClass(LivingEntity.class, e.getBoundingBox().inflate(2.0), o ->
                    o != e && o.isAlive() && e.isAlliedTo(o)
                            && com.syrobex.murimcraft.combat.guard.GuardItems.guarding(o)).size();
            // Example: four guarding allies within reach give 0.4, capped at 0.3.
            return Math.min(0.30f, n * 0.10f);
        }
        return 0f;
    }

    /**
     * Whether a body is planted: it is guarding, or it has an active cast with a motion that is not
     * recovering and is either still in its lead-in or of a rooted kind ({@code ROOTED_PALM},
     * {@code STOMP}, {@code ROOTED_SHOUT}, {@code BREATH_STANCE}, {@code GUARD}).
     */
    public static boolean rooted(LivingEntity e) {
        if (GuardItems.guarding(e)) return true;
        if (e.level() instanceof net.minecraft.server.level.ServerLevel level) {
            com.syrobex.murimcraft.combat.ActiveCast cast =
                    com.syrobex.murimcraft.combat.ActiveCasts.current(level, e);
            if (cast != null && cast.motion != null && !cast.recovering) {
                // Still in the lead-in before the active part.
                if (cast.activeTick() < 0) return true;
                return switch (cast.motion.kind()) {
                    case ROOTED_PALM, STOMP, ROOTED_SHOUT, BREATH_STANCE, GUARD -> true;
                    default -> false;
                };
            }
        }
        return false;
    }

    /** A rooted {@link StyleSignature#UNMOVING_ROOT} body takes no knockback (server side). */
    private static void root(net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent e) {
        LivingEntity t = e.getEntity();
        // Knockback is only cancelled on the server, which keeps client prediction from deciding
        // the root on its own.
        if (t.level().isClientSide()) return;
        if (!(t.level() instanceof net.minecraft.server.level.ServerLevel)) return;
        if (of(t).signature() == StyleSignature.UNMOVING_ROOT && rooted(t)) e.setCanceled(true);
    }

    /**
     * The add-on a style's parries grow: {@link StyleSignature#FROST_PARRY} slows a living attacker
     * (Slowness II for two seconds).
     */
    public static void parryResult(LivingEntity defender, @Nullable LivingEntity attacker) {
        if (attacker == null || !attacker.isAlive()) return;
        if (of(defender).signature() == StyleSignature.FROST_PARRY)
            attacker.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1), defender);
    }

    /**
     * Records the horizontal part of a {@link StyleSignature#STRAIGHT_SHAFT} caster's lunge kick,
     * read back by {@link #heavyKick}. Other signatures record nothing.
     */
    public static void lunged(LivingEntity caster, Vec3 kick) {
        if (of(caster).signature() != StyleSignature.STRAIGHT_SHAFT) return;
        State s = state(caster);
        s.lastLunge = caster.level().getGameTime();
        // Only the horizontal part is stored, so a heavy swung while airborne gains no vertical
        // kick from the lunge.
        s.lungeKick = new Vec3(kick.x, 0.0, kick.z);
    }

    /**
     * Records a {@link StyleSignature#SLEEVE_STEP} caster's step velocity, read back by
     * {@link #throwVelocity}. Other signatures record nothing.
     */
    public static void stepped(LivingEntity caster, Vec3 velocity) {
        if (of(caster).signature() != StyleSignature.SLEEVE_STEP) return;
        State s = state(caster);
        s.lastStep = caster.level().getGameTime();
        s.stepVelocity = velocity;
    }

    /**
     * The velocity a throw carries: for {@link StyleSignature#SLEEVE_STEP} within 8 ticks of a step,
     * the step velocity when it outruns the body's; otherwise the body velocity.
     */
    public static Vec3 throwVelocity(LivingEntity caster, Vec3 body) {
        // Without the attachment no step was ever recorded, so this check returns early without
        // creating state.
        if (!caster.hasData(STATE) || of(caster).signature() != StyleSignature.SLEEVE_STEP) return body;
        State s = state(caster);
        // Example: a step at tick 100 carries through tick 108 and is ignored from tick 109.
        if (s.stepVelocity == null || caster.level().getGameTime() - s.lastStep > 8) return body;
        // Compared by squared length, so the faster of the two velocities wins whatever their
        // direction.
        return s.stepVelocity.lengthSqr() > body.lengthSqr() ? s.stepVelocity : body;
    }

    /**
     * A style's own heavy kick: the {@link StyleSignature#STRAIGHT_SHAFT} lunge kick within 10 ticks
     * of the lunge, otherwise zero.
     */
    public static Vec3 heavyKick(LivingEntity e) {
        if (!e.hasData(STATE)) return Vec3.ZERO;
        if (of(e).signature() != StyleSignature.STRAIGHT_SHAFT) return Vec3.ZERO;
        State s = state(e);
        // Example: a lunge at tick 200 still kicks at tick 210 and stops at tick 211.
        return s.lungeKick != null && e.level().getGameTime() - s.lastLunge <= 10L ? s.lungeKick : Vec3.ZERO;
    }

    /**
     * {@link StyleSignature#DIRTY}: a landed heavy blinds the target for a second, one time in four.
     */
    public static void heavyLanded(LivingEntity attacker, LivingEntity target) {
        if (of(attacker).signature() != StyleSignature.DIRTY) return;
        // Lets through draws below 0.25, so about one landed heavy in four blinds.
        if (attacker.getRandom().nextFloat() >= 0.25f) return;
        target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 20, 0), attacker);
    }

    /** Whether the attacker swings an axe with the {@link StyleSignature#DIRTY} signature. */
    public static boolean axeBreaks(LivingEntity attacker) {
        return attacker.getMainHandItem().is(ItemTags.AXES)
                && of(attacker).signature() == StyleSignature.DIRTY;
    }

    /**
     * The pounce's landing strike: {@link StyleSignature#POUNCE} strikes the nearest living, non-allied
     * mob or player within two blocks. A player swings at full attack strength; a mob uses its own
     * melee hit. No foe in reach, no strike.
     */
    public static void leapLanded(LivingEntity e) {
        if (!(e.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        if (of(e).signature() != StyleSignature.POUNCE) return;
        LivingEntity foe = null;
        double best = Double.MAX_VALUE;
        // Ties keep the first body found, since only a strictly shorter distance replaces the
        // current foe.
        for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, e.getBoundingBox().inflate(2.0),
                o -> o != e && o.isAlive() && !o.isSpectator() && !e.isAlliedTo(o)
                        && (o instanceof net.minecraft.world.entity.Mob || o instanceof Player))) {
            double d = t.distanceToSqr(e);
            if (d < best) {
                best = d;
                foe = t;
            }
        }
        if (foe == null) return;
        if (e instanceof Player p) {
            ((com.syrobex.murimcraft.mixin.AttackStrengthAccessor) p).murimcraft$setAttackStrengthTicker(1000);
            p.attack(foe);
        } else if (e instanceof net.minecraft.world.entity.Mob mob) {
            // A mob that is neither a Player nor a Mob is not covered here, so such bodies strike
            // nothing on landing.
            mob.doHurtTarget(level, foe);
        }
    }

    /** A school's style by id, without an entity in hand; {@link MartialStyle#DEFAULT} when it has none. */
    public static MartialStyle ofSect(net.minecraft.core.RegistryAccess registries, Identifier id) {
        Registry<SchoolStyle> styles = registries.lookup(MurimRegistries.SCHOOL_STYLE).orElse(null);
        MartialStyle s = styles == null ? null : combat(styles, id);
        return s == null ? MartialStyle.DEFAULT : s;
    }

    /** The datapack combat block behind one school formation id, or null when it brings none. */
    private static @Nullable MartialStyle combat(Registry<SchoolStyle> styles, Identifier formationId) {
        SchoolStyle sect = styles.getValue(formationId);
        return sect == null ? null : sect.combat().orElse(null);
    }

    /** Records when {@code caster} last landed a motion hit, and at what velocity. */
    public static void motionHit(LivingEntity caster, Vec3 velocity) {
        State s = state(caster);
        s.lastMotionHit = caster.level().getGameTime();
        s.hitVelocity = velocity;
    }

    // ---- the counter window ----

    /**
     * The parry's hook: a style that counters ({@link StyleSignature#counters}) and has a window opens
     * its counter window on the defender against {@code attacker}, borrowing its share of
     * {@code closing}. A style with a redirect guard also throws a living attacker aside. Anything else
     * leaves the parry as it was.
     */
    public static void parried(LivingEntity defender, @Nullable LivingEntity attacker, float closing) {
        MartialStyle style = of(defender);
        if (attacker == null || !style.signature().counters()) return;
        if (style.counter().window() <= 0) return;
        State s = state(defender);
        // The window closes at the tick counterUntil itself is still included, since countering
        // compares with "<=".
        s.counterUntil = defender.level().getGameTime() + style.counter().window();
        s.counterFoe = attacker;
        // The style's share of the parried blow.
        s.borrowed = closing * style.counter().borrow();
        // A fresh parry reopens the answer even if the last window was spent, and it overwrites
        // any earlier foe and borrowed share.
        s.lightUsed = false;
        // Redirect: push the attacker past the defender and off to one side.
        if (style.guard().redirect() > 0f && attacker.isAlive()) {
            Vec3 past = new Vec3(defender.getX() - attacker.getX(), 0.0,
                    defender.getZ() - attacker.getZ());
            // Skipped when the two bodies share almost the same horizontal spot, where normalizing
            // the zero vector would give no usable direction.
            if (past.lengthSqr() > 1.0e-6) {
                // The perpendicular of the push direction; adding it to the unit "past" vector
                // sends the attacker at 45 degrees past the defender.
                Vec3 side = new Vec3(-past.z, 0.0, past.x).normalize();
                double k = com.syrobex.murimcraft.combat.motion.MotionMath.kickFor(style.guard().redirect(),
                        0.546);
                com.syrobex.murimcraft.combat.motion.Impulses.set(attacker,
                        past.normalize().add(side).normalize().scale(k).add(0.0, 0.05, 0.0));
            }
        }
        // Runs for every countering style with a window, whether or not a redirect pushed the
        // attacker.
        com.syrobex.murimcraft.npc.NpcStyleCombat.parried(defender, attacker);
    }

    /** Whether {@code e}'s counter window is open against {@code foe}. */
    public static boolean countering(LivingEntity e, @Nullable LivingEntity foe) {
        // Avoids creating the state attachment just to answer a query.
        if (!e.hasData(STATE)) return false;
        State s = state(e);
        return foe != null && s.counterFoe == foe && e.level().getGameTime() <= s.counterUntil;
    }

    /** The borrowed share while {@code e} is countering {@code foe}, or zero when the window is not open against them. */
    public static float borrowed(LivingEntity e, @Nullable LivingEntity foe) {
        return countering(e, foe) ? state(e).borrowed : 0f;
    }

    /**
     * A player's attack comes off at full attack strength when it is the first answer inside an open
     * counter window against that target, or when the style's signature grants a full light strike.
     */
    private static void attack(AttackEntityEvent e) {
        Player p = e.getEntity();
        if (p.level().isClientSide()) return;
        if (!(e.getTarget() instanceof LivingEntity target)) return;
        long now = p.level().getGameTime();
        // The reversal: a light answer to a parried blow comes off full-weight at once.
        boolean full = countering(p, target) && !state(p).lightUsed
                // Or the signature grants a full light strike.
                || (p.hasData(STATE) && of(p).signature().fullLight(state(p), now));
        if (full) {
            ((com.syrobex.murimcraft.mixin.AttackStrengthAccessor) p).murimcraft$setAttackStrengthTicker(1000);
        }
    }

    /**
     * The reversal itself: the first direct player, mob or spear hit inside the counter window is
     * scaled by momentum (including the borrowed share) and the signature's ramp, and spends the
     * window. Technique and martial damage pass untouched.
     */
    private static void counterBlow(LivingIncomingDamageEvent e) {
        DamageSource src = e.getSource();
        if (!(src.getEntity() instanceof LivingEntity a)) return;
        // Only a hit whose direct entity is the attacker itself counts, so arrows and other
        // projectiles fired by the countering body never spend or use the window.
        if (src.getDirectEntity() != a || !(a.level() instanceof net.minecraft.server.level.ServerLevel)) return;
        if (src.is(CombatDamage.TECHNIQUE) || src.is(CombatDamage.MARTIAL)) return;
        // The window is keyed on the exact foe recorded at the parry; hitting any other target
        // neither scales the blow nor spends the window.
        if (!countering(a, e.getEntity())) return;
        if (state(a).lightUsed) return;
        // Only plain melee damage types answer the window.
        if (!src.is(DamageTypes.PLAYER_ATTACK) && !src.is(DamageTypes.MOB_ATTACK) && !src.is(DamageTypes.SPEAR))
            return;
        MartialStyle style = of(a);
        State s = state(a);
        var weight = HeavyAttack.combat(a, a.getMainHandItem());
        float m = com.syrobex.murimcraft.combat.motion.MotionMath.momentum(
                weight.momentum(), style.moves().momentum(), s.borrowed);
        // Example: base 6 damage with momentum 1.5 and ramp 1.2 lands as 6 * 1.5 * 1.2 = 10.8.
        e.setAmount(e.getAmount() * m * style.signature().ramp(style, e.getEntity()));
        // Spends the window after one answered hit; later hits inside the same window pass at
        // their plain amount, and the attack listener stops granting full strength.
        s.lightUsed = true;
    }

    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");
    static final DeferredHolder<AttachmentType<?>, AttachmentType<State>> STATE =
            TYPES.register("style_state", () -> AttachmentType.builder(State::new).build());

    /** Registers the style state attachment and the style event listeners; call once at mod construction. */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        // The attack listener raises strength before the swing, and counterBlow scales the
        // resulting damage; both are needed for a full answer.
        NeoForge.EVENT_BUS.addListener(Styles::attack);
        NeoForge.EVENT_BUS.addListener(Styles::counterBlow);
        NeoForge.EVENT_BUS.addListener(Styles::root);
    }
}
