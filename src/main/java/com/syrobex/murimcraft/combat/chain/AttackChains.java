package com.syrobex.murimcraft.combat.chain;

import com.syrobex.murimcraft.alchemy.MurimEffects;
import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.combat.DamagePipeline;
import com.syrobex.murimcraft.combat.MeridianTouch;
import com.syrobex.murimcraft.combat.guard.GuardItems;
import com.syrobex.murimcraft.combat.heavy.HeavyAttack;
import com.syrobex.murimcraft.combat.motion.BodyHooks;
import com.syrobex.murimcraft.combat.motion.Impulses;
import com.syrobex.murimcraft.combat.motion.MotionCues;
import com.syrobex.murimcraft.combat.motion.MotionLook;
import com.syrobex.murimcraft.combat.motion.WeaponSweep;
import com.syrobex.murimcraft.combat.style.Styles;
import com.syrobex.murimcraft.compat.combat.CombatModCompat;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.Overwhelm;
import com.syrobex.murimcraft.cultivation.Pressure;
import com.syrobex.murimcraft.cultivation.WeaponPaths;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.WeaponPath;
import com.syrobex.murimcraft.faction.FactionWarrior;
import com.syrobex.murimcraft.forge.Smithing;
import com.syrobex.murimcraft.net.ChainCue;
import com.syrobex.murimcraft.npc.NpcTiers;
import com.syrobex.murimcraft.perf.Section;
import com.syrobex.murimcraft.perf.TickTimings;
import com.syrobex.murimcraft.qinggong.FlightAttachments;
import com.syrobex.murimcraft.qinggong.FlightMode;
import com.syrobex.murimcraft.realm.quest.Cargo;
import com.syrobex.murimcraft.site.SectMaster;
import com.syrobex.murimcraft.stats.Stats;
import com.syrobex.murimcraft.village.SectVillager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwingAnimationType;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.SweepAttackEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/**
 * Attack chains: a weapon path with an attack style turns successive swings into a combo,
 * each swing with its own shape, damage, knockback, tempo, recovery slow and sound.
 *
 * <p>While a swing's blow is being delivered it is held as the {@link #current live}
 * stroke, and {@link #scaleHit} and {@link #scaleKnockback} scale the landing blow by
 * the swing's factors. Full-strength swings also sweep extra bodies along their shape.
 */
public final class AttackChains {

    /** Above this attack strength a swing counts as fully charged. */
    public static final float FULL_STRENGTH = 0.9F;

    /** Most bodies a sweep strikes beside its target; one more when there is no target. */
    public static final int MAX_EXTRA = 4;

    /** Cap on a palm sweep's reach, before the hitbox margin and shape scaling. */
    public static final double PALM_REACH = 1.8;

    /** Extra step speed per rung of external body training. */
    public static final float BODY_STEP = 0.05F;

    /** Extra knockback per rung of external body training. */
    public static final float BODY_KNOCKBACK = 0.06F;

    /** Extra finisher damage per rung of external body training. */
    public static final float BODY_LAST = 0.02F;

    /** Realm from which a circulating attacker's swing trail takes their qi colour. */
    public static final int TRAIL_EDGE_REALM = 3;

    /** Items that never chain. */
    public static final TagKey<Item> UNCHAINED = TagKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath("murimcraft", "combat/unchained"));

    private static final Identifier MOVE_ID = Identifier.fromNamespaceAndPath("murimcraft", "chain_swing_move");
    private static final Identifier COOLDOWN_ID =
            Identifier.fromNamespaceAndPath("murimcraft", "chain_swing_cooldown");
    private static final String PROTOCOL = "1";

    /**
     * The stroke whose blow is being delivered, if any. While it is set,
     * {@link #scaleHit} and {@link #scaleKnockback} scale the landing blow.
     */
    private static @Nullable Live current;

    /**
     * Whether the attack the current stroke was opened for got through
     * {@code AttackEntityEvent} uncancelled. Reset at {@link #beforeAttack} and
     * read at {@link #afterAttack}.
     */
    private static boolean attackPassed;

    /** The game time the current stroke was opened. */
    private static long currentAt;

    private AttackChains() {}

    /** One live swing of a chain. */
    public record Live(LivingEntity attacker,
                       Identifier path,
                       Identifier key,
                       AttackStyle style,
                       int index,
                       AttackStyle.Swing swing,
                       float strength,
                       boolean sprint,
                       /** The entity the blow is aimed at, when the swing targets one. */
                       @Nullable Entity target,
                       /** Look at the press. */
                       float yaw,
                       float pitch) {

        /** Whether the swing was fully charged. */
        public boolean full() {
            return strength > FULL_STRENGTH;
        }
    }

    /** Bodies currently slowed by a swing's recovery. */
    private static final List<LivingEntity> SLOWED = new ArrayList<>();

    public static void register(IEventBus modBus) {
        ChainState.register(modBus);
        modBus.addListener((RegisterPayloadHandlersEvent e) ->
                e.registrar(PROTOCOL).playToClient(ChainCue.TYPE, ChainCue.STREAM_CODEC));
        NeoForge.EVENT_BUS.addListener(AttackChains::noVanillaSweep);
        // Runs last and skips cancelled events, so it marks only attacks that went through.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, AttackEntityEvent.class,
                e -> { if (current != null && current.attacker == e.getEntity()) attackPassed = true; });
        // LOW priority lets normal-priority damage listeners adjust the amount before the swing
        // factor multiplies it.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOW, AttackChains::scaleHit);
        NeoForge.EVENT_BUS.addListener(AttackChains::scaleKnockback);
        // Remember block clicks so punch() does not chain a swing aimed at a block.
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.LeftClickBlock e) -> {
            if (!e.getLevel().isClientSide()
                    && e.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
                ChainState.of(e.getEntity()).blockClickAt = e.getLevel().getGameTime();
            }
        });
        // Switching the main-hand weapon drops the chain.
        NeoForge.EVENT_BUS.addListener((LivingEquipmentChangeEvent e) -> {
            // Only a change to a different item drops the chain. A stack of the same item, for
            // example after durability use, keeps it.
            if (e.getSlot() == EquipmentSlot.MAINHAND
                    && !e.getEntity().level().isClientSide()
                    && e.getEntity().hasData(ChainState.TYPE)
                    && !ItemStack.isSameItem(e.getFrom(), e.getTo())) {
                reset(e.getEntity());
            }
        });
        // Raising a guard drops the chain.
        NeoForge.EVENT_BUS.addListener((LivingEntityUseItemEvent.Start e) -> {
            if (!e.getEntity().level().isClientSide() && GuardItems.guards(e.getItem())) reset(e.getEntity());
        });
        // A stagger breaks the chain.
        NeoForge.EVENT_BUS.addListener((MobEffectEvent.Added e) -> {
            if (!e.getEntity().level().isClientSide()
                    && e.getEffectInstance().is(MurimEffects.STAGGERED)) {
                reset(e.getEntity());
            }
        });
        // Lift recovery slows once they have run out, only while any are pending.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Pre e) -> {
            // When nothing is slowed, the tick does no work and takes no timing.
            if (SLOWED.isEmpty()) return;
            long t0 = TickTimings.open();
            unslow();
            TickTimings.close(Section.OTHER, t0);
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            // These are static and survive between server sessions. They are cleared here so no
            // entity from a stopped world stays referenced.
            current = null;
            SLOWED.clear();
        });
    }

    // ---- lookups --------------------------------------------------------

    /** The wielded path, if it has an attack style. Kinetic weapons and unchained items never chain. */
    public static @Nullable Identifier chainPath(RegistryAccess access, ItemStack stack) {
        if (CombatModCompat.chainsOff()) return null;
        // The check is skipped for an empty stack, which then goes on to the path lookup.
        if (!stack.isEmpty() && (stack.has(DataComponents.KINETIC_WEAPON) || stack.is(UNCHAINED))) {
            return null;
        }
        Identifier path = WeaponPaths.pathOf(access, stack);
        if (path == null) return null;
        return access.lookupOrThrow(MurimRegistries.ATTACK_STYLE).containsKey(path) ? path : null;
    }

    /**
     * The chain key the wielder will actually play: the key their attack flavour gives the
     * path, falling back to the path itself when that key has no attack style of its own.
     */
    public static @Nullable Identifier chainKey(LivingEntity e, @Nullable Identifier path) {
        if (path == null) return null;
        Identifier key = Styles.of(e).attack().key(path);
        // A flavour key that has no registered attack style falls back to the path. A key equal to
        // the path is returned as is.
        return !key.equals(path)
                && !e.level().registryAccess().lookupOrThrow(MurimRegistries.ATTACK_STYLE).containsKey(key)
                ? path : key;
    }

    /** The flavour that voices {@code e}'s swings — see {@link Styles}. */
    public static AttackFlavour flavour(LivingEntity e) {
        return Styles.of(e).attack();
    }

    /** The attack style registered under {@code path}, if any. */
    public static @Nullable AttackStyle style(RegistryAccess access, @Nullable Identifier path) {
        return path == null ? null : access.lookupOrThrow(MurimRegistries.ATTACK_STYLE).getValue(path);
    }

    /** The wielder's actual swing window, in ticks. */
    public static float cooldownTicks(LivingEntity e) {
        // Non-players use a fixed 20-tick window. A player's window is never below 1 tick.
        return e instanceof Player p ? Math.max(1.0F, p.getCurrentItemAttackStrengthDelay()) : 20.0F;
    }

    /** The animation a swing shows. */
    public static SwingAnimation animation(AttackStyle.Swing s) {
        return new SwingAnimation(s.swing(), s.duration());
    }

    /** Drop the chain back to its first swing. */
    public static void reset(LivingEntity e) {
        if (!e.hasData(ChainState.TYPE)) return;
        // The cooldown modifier is removed along with the index, so a reset takes effect on the
        // very next swing.
        ChainState.of(e).index.reset();
        // Also lift the swing's cooldown edit at once.
        AttributeInstance speed = e.getAttribute(Attributes.ATTACK_SPEED);
        if (speed != null) speed.removeModifier(COOLDOWN_ID);
    }

    /** The share of {@code e}'s circulation that goes into a melee strike. */
    public static float strikeShare(LivingEntity e) {
        return Circulation.meleeShare(e);
    }

    // ---- the press ------------------------------------------------------

    /** Advance and open the swing, or null when the press should stand. */
    private static @Nullable Live press(LivingEntity e, ItemStack stack, float strength,
                                       @Nullable Entity target) {
        if (!(e.level() instanceof ServerLevel level)) return null;
        // No chain swing while a heavy attack is striking.
        if (HeavyAttack.striking(e) >= 0.0F) return null;

        // Only one press per tick opens a stroke; an older stroke is dropped.
        if (current != null) {
            // A second press in the same tick while a stroke is open returns null, so one attack
            // cannot advance the chain twice. A stroke left over from an earlier tick was never
            // closed, and it is discarded here.
            if (currentAt == level.getGameTime()) return null;
            current = null;
        }

        Identifier path = chainPath(level.registryAccess(), stack);
        Identifier key = chainKey(e, path);
        AttackStyle style = style(level.registryAccess(), key);
        if (style == null) return null;

        long now = level.getGameTime();
        ChainState st = ChainState.of(e);
        // A counter restarts the chain at full strength.
        if (counterLight(e, target)) {
            st.index.reset();
            strength = 1.0F;
        }
        // The chain length and the reset window go into press(), so the index can wrap or restart
        // when the key changes or too much time has passed. The window is derived from the style's
        // reset and the wielder's actual cooldown.
        int index = st.index.press(now, key, style.swings().size(), ChainIndex.resetTicks(style.reset(),
                cooldownTicks(e)));
        // The flavour can reshape the swing. The last-swing flag is taken from the style's own
        // index, not from the flavoured swing.
        AttackStyle.Swing swing = flavour(e).apply(path, style.swing(index), style.last(index));

        // swungAt and swungAs let punch() replay the same animation if it is called again in this
        // tick.
        st.swungAt = now;
        st.swungAs = animation(swing);
        return new Live(e, path, key, style, index, swing, strength, e.isSprinting(),
                target, e.getYHeadRot(), e.getXRot());
    }

    /** Whether this hit counters {@code target} with a light strike not yet used. */
    static boolean counterLight(LivingEntity e, @Nullable Entity target) {
        return target instanceof LivingEntity foe
                && Styles.countering(e, foe) && !Styles.state(e).lightUsed;
    }

    /** The press, before a player's attack on {@code target}. */
    public static void beforeAttack(Player p, Entity target) {
        if (p instanceof ServerPlayer sp) {
            // The flag is cleared before the stroke opens. The LOWEST-priority listener can then
            // set it only for this attack, if the attack is not cancelled.
            attackPassed = false;
            Live live = press(sp, sp.getMainHandItem(), sp.getAttackStrengthScale(0.5F), target);
            if (live != null) begin(live);
        }
    }

    /** Open the stroke. */
    private static void begin(Live live) {
        current = live;
        currentAt = live.attacker.level().getGameTime();
    }

    /** The press, released. A cancelled attack does not carry the chain on. */
    public static void afterAttack(Player p, Entity target) {
        // Only the attacker that opened the stroke may close it. Another player's afterAttack
        // leaves it alone.
        if (current == null || current.attacker != p) return;
        Live live = current;
        // The stroke is cleared before swung() runs. The sweep's own damage events therefore see
        // no live stroke, and scaleHit does not scale them a second time.
        current = null;
        // A cancelled attack still consumes the stroke, but it gets no step, slow, sweep, sound or
        // cue.
        if (!attackPassed) return;
        swung((ServerLevel) p.level(), live);
    }

    /**
     * The swing animation for a player's punch. A chained weapon presses the chain and shows
     * the swing's animation; otherwise the stack's own animation plays.
     */
    public static SwingAnimation punch(ServerPlayer p, ItemStack stack) {
        SwingAnimation vanilla = stack.getAttackAnimation();
        // Players who have never chained and hold no chain weapon keep vanilla behaviour, and no
        // ChainState is attached to them.
        if (!p.hasData(ChainState.TYPE) && chainPath(p.level().registryAccess(), stack) == null) {
            return vanilla;
        }
        long now = p.level().getGameTime();
        ChainState st = ChainState.of(p);
        // Already swung this tick: show that swing again.
        if (st.swungAt == now) return st.swungAs != null ? st.swungAs : vanilla;
        // A block click this tick, a spectator or refused hands: no chain.
        if (st.blockClickAt == now || p.isSpectator() || handsRefused(p)) {
            return vanilla;
        }
        Live live = press(p, stack, p.getAttackStrengthScale(0.5F), null);
        if (live == null) return vanilla;
        swung(p.level(), live);
        return animation(live.swing);
    }

    /** Whether the player's hands cannot chain right now. */
    static boolean handsRefused(ServerPlayer p) {
        return MeridianTouch.sleeping(p) || MeridianTouch.blocksHands(p) || Overwhelm.paralysed(p)
                || Cargo.heavy(p)
                || Smithing.isRough(p.getMainHandItem());
    }

    /**
     * A main-hand piercing attack. Thrusts open the stroke and leave the blow to the
     * piercing attack; other swings sweep here themselves and return true.
     */
    public static boolean pierce(LivingEntity e, EquipmentSlot hand) {
        if (hand != EquipmentSlot.MAINHAND || !(e.level() instanceof ServerLevel level)) return false;
        // Players are refused by handsRefused(). Any entity that is neither a player nor a
        // chaining mob is refused outright.
        if (e instanceof ServerPlayer sp
                ? handsRefused(sp)
                : !(e instanceof Mob m) || !chainsFor(m)) return false;
        float strength = e instanceof Player p ? p.getAttackStrengthScale(0.5F) : 1.0F;
        Live live = press(e, e.getMainHandItem(), strength, null);
        if (live == null) return false;
        // A thrust keeps the stroke open, so the piercing attack's own hits are scaled by scaleHit
        // and scaleKnockback. afterPierce must close it.
        if (live.swing.shape().sweep() == AttackStyle.Sweep.THRUST) {
            begin(live);
            return false;
        }

        // A non-thrust pierce sweeps at full share. With no target, this lets it strike up to
        // MAX_EXTRA + 1 bodies.
        sweep(level, live, 1.0F);
        e.onAttack();
        e.postPiercingAttack();
        e.swing(InteractionHand.MAIN_HAND, animation(live.swing), false);
        if (e instanceof Player p) p.resetAttackStrengthTicker();
        // Already swept above, so no second arc.
        swung(level, live, false);
        return true;
    }

    /** Close a thrust opened by {@link #pierce}. */
    public static void afterPierce(LivingEntity e) {
        if (current == null || current.attacker != e) return;
        Live live = current;
        current = null;
        swung((ServerLevel) e.level(), live, false);
    }

    /** A swing at nothing still walks the chain. */
    public static boolean airSwing(LivingEntity e) {
        if (!(e.level() instanceof ServerLevel level)) return false;
        // An air swing always presses at strength 1, so it always counts as full and gets the
        // step, sweep and sound.
        Live live = press(e, e.getMainHandItem(), 1.0F, null);
        if (live == null) return false;
        e.swing(InteractionHand.MAIN_HAND, animation(live.swing), true);
        swung(level, live);
        return true;
    }

    /** Which mobs fight in chains: sect and faction fighters and NPCs with a standing. */
    public static boolean chainsFor(Mob mob) {
        return mob instanceof SectVillager || mob instanceof FactionWarrior
                || mob instanceof SectMaster
                || NpcTiers.standing(mob) != null;
    }

    /** The press, before a mob's hit on {@code target}. */
    public static void beforeMobHit(Mob mob, Entity target) {
        if (mob.level().isClientSide() || !chainsFor(mob)) return;
        Live live = press(mob, mob.getMainHandItem(), 1.0F, target);
        if (live != null) begin(live);
    }

    /** Close a mob's stroke and show its swing. */
    public static void afterMobHit(Mob mob) {
        // current is cleared before the swing animation and swung(), for the same reason as in
        // afterAttack.
        Live live = current;
        if (live != null && live.attacker == mob) {
            current = null;
            mob.swing(InteractionHand.MAIN_HAND, animation(live.swing), true);
            swung((ServerLevel) mob.level(), live);
        }
    }

    /** The game time of {@code e}'s last chain swing, or a far-past time if none. */
    public static long lastSwing(LivingEntity e) {
        return e.hasData(ChainState.TYPE) ? ChainState.of(e).swungAt : -2305843009213693952L;
    }

    // ---- the swing ------------------------------------------------------

    /** The live stroke, while its blow is being delivered. */
    public static @Nullable Live current() {
        return current;
    }

    private static void swung(ServerLevel level, Live live) {
        swung(level, live, true);
    }

    private static void swung(ServerLevel level, Live live, boolean arc) {
        LivingEntity e = live.attacker;
        AttackStyle.Swing s = live.swing;
        long now = level.getGameTime();

        // Only a swing above FULL_STRENGTH (0.9) steps the body. A weak swing still slows, still
        // sets the cooldown and still sends its cue.
        if (live.full()) step(e, live);
        slow(e, s, now);

        if (e instanceof Player p) {
            AttributeInstance speed = p.getAttribute(Attributes.ATTACK_SPEED);
            if (speed != null) {
                speed.removeModifier(COOLDOWN_ID);
                // Removed first, so the edit never compounds across swings.
                if (s.cooldown() != 1.0F) {
                    speed.addTransientModifier(new AttributeModifier(COOLDOWN_ID,
                            1.0 / s.cooldown() - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
            }
        }

        if (live.full()) {
            // arc is false when the caller has already swept, as pierce() and afterPierce() do, so
            // no body is struck twice by one swing.
            if (arc && s.share() > 0.0F) sweep(level, live, s.share());

            SoundEvent sound = s.sound()
                    .flatMap(BuiltInRegistries.SOUND_EVENT::getOptional)
                    .orElse(s.swing() == SwingAnimationType.STAB
                            ? SoundEvents.SPEAR_ATTACK.value() : SoundEvents.PLAYER_ATTACK_SWEEP);
            boolean last = live.style.last(live.index);
            // The finisher is louder and lower. Other swings rise in pitch with the index: index 2
            // gives 1.05 + 0.10 = 1.15.
            level.playSound(null, e.getX(), e.getY(), e.getZ(), sound, e.getSoundSource(),
                    last ? 0.7F : 0.45F, last ? 0.85F : 1.05F + 0.05F * live.index);
        }
        cue(level, live, now);
    }

    /** A charged swing steps the body along its aim, when there is floor ahead. */
    static void step(LivingEntity e, Live live) {
        double v = stepSpeed(live.swing.step(), BodyHooks.external(e));
        // A sprinting, crouching, riding, swimming, airborne or pinned body does not step. A step
        // of 0 or less never moves anything.
        if (v <= 0.0 || live.sprint || !e.onGround() || e.isShiftKeyDown() || e.isPassenger() || e.isInWater()
                || pinned(e)) return;
        Vec3 d = WeaponSweep.direction(live.yaw + live.swing.shape().aim(), 0.0F);
        if (!floorAhead(e, d)) return;
        // For a server player, the last movement the client reported is used. The server's own
        // delta can lag behind it.
        Vec3 m = e instanceof ServerPlayer sp ? sp.getKnownMovement() : e.getDeltaMovement();
        // Only horizontal motion is added. Vertical motion is kept. Example: step 0.3 at body rung
        // 4 gives 0.3 × 1.2 = 0.36 along the aim.
        Impulses.set(e, new Vec3(m.x + d.x * v, m.y, m.z + d.z * v));
    }

    /** Whether the body is held in place. */
    static boolean pinned(LivingEntity e) {
        return FlightAttachments.get(e).mode() == FlightMode.CRUSH || Pressure.paralysed(e);
    }

    /** The swing's step speed, raised by {@link #BODY_STEP} per body rung. */
    public static double stepSpeed(float step, int rung) {
        // Negative rungs count as 0. Example: step 0.3 at rung 4 gives 0.3 × (1 + 0.05 × 4) =
        // 0.36.
        return step * (1.0 + BODY_STEP * Math.max(0, rung));
    }

    /** Whether there is something to stand on one step along {@code flatLook}. */
    static boolean floorAhead(LivingEntity e, Vec3 flatLook) {
        // The box is moved one block down and one step along the look, then shrunk by 0.05
        // sideways. A block only touching the body's edge then does not count as floor.
        AABB box = e.getBoundingBox().move(flatLook.x, -1.0, flatLook.z).deflate(0.05, 0.0, 0.05);
        return !e.level().noCollision(e, box);
    }

    /** Slow the body for the swing's duration, when the swing asks for it. */
    private static void slow(LivingEntity e, AttackStyle.Swing s, long now) {
        AttributeInstance a = e.getAttribute(Attributes.MOVEMENT_SPEED);
        if (a == null) return;
        // Any earlier slow is removed first, because re-adding a modifier under an id that is
        // still present is refused. This also keeps a new swing's slow from stacking on the old
        // one.
        a.removeModifier(MOVE_ID);
        if (s.move() >= 1.0F) return;
        // The same operation scales movement speed by s.move(). Example: move 0.6 gives -0.4,
        // leaving 60% speed for the swing's duration. Values of 1 or more never reach this line,
        // so a swing never speeds the body up.
        a.addTransientModifier(new AttributeModifier(MOVE_ID, s.move() - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        // The expiry is overwritten, not extended, so the latest swing's duration decides when the
        // slow lifts.
        ChainState.of(e).moveUntil = now + s.duration();
        // The contains check keeps one entry per body. This lets unslow() remove it exactly once.
        if (!SLOWED.contains(e)) SLOWED.add(e);
    }

    /** Lift the slows that have run out or whose bodies are gone. */
    private static void unslow() {
        // Iterates backwards so SLOWED.remove(i) does not shift entries that are still to be
        // visited.
        for (int i = SLOWED.size() - 1; i >= 0; i--) {
            LivingEntity e = SLOWED.get(i);
            // Removed bodies are dropped even before their time runs out, so the list does not
            // hold dead entities between ticks.
            if (e.isRemoved() || e.level().getGameTime() >= ChainState.of(e).moveUntil) {
                AttributeInstance a = e.getAttribute(Attributes.MOVEMENT_SPEED);
                if (a != null) a.removeModifier(MOVE_ID);
                SLOWED.remove(i);
            }
        }
    }

    /**
     * Sweep the swing's shape and strike the bodies it reaches beside the target,
     * nearest first, with {@code share} of the swing's blow.
     */
    static void sweep(ServerLevel level, Live live, float share) {
        LivingEntity e = live.attacker;
        AttackStyle.Swing s = live.swing;
        ItemStack weapon = e.getMainHandItem();
        AttackRange range = e.getAttackRangeWith(weapon);
        // Reach is the weapon's range plus the hitbox margin, scaled by the shape. Example: range
        // 3 plus margin 0.5, at shape reach 1.2, gives 4.2.
        double reach = (range.effectiveMaxRange(e) + range.hitboxMargin()) * s.shape().reach();
        // The shape's own minimum reach wins over the weapon's.
        double min = s.shape().minReach() > 0.0F
                ? s.shape().minReach()
                : Math.max(0.0, range.effectiveMinRange(e) - range.hitboxMargin());
        WeaponSweep.Kind kind = s.shape().sweep().kind;
        // A palm never reaches past PALM_REACH.
        if (kind == WeaponSweep.Kind.PALM)
            reach = Math.min(reach, (PALM_REACH + range.hitboxMargin()) * s.shape().reach());
        boolean line = kind == WeaponSweep.Kind.THRUST || kind == WeaponSweep.Kind.PALM;
        float yaw = live.yaw + s.shape().aim();
        // Line blows start from just below the eyes; arcs from the weapon shoulder.
        Vec3 pivot = line
                ? e.getEyePosition().add(0.0, -0.35, 0.0)
                : WeaponSweep.pivot(e.getEyePosition(), yaw, e.getMainArm() == HumanoidArm.LEFT);
        // Tilt is subtracted from the look pitch and the result is clamped to ±90, so a steep look
        // plus tilt cannot flip the sweep past vertical.
        float pitch = Math.clamp(live.pitch - s.shape().tilt(), -90.0F, 90.0F);
        List<WeaponSweep.Segment> segs =
                segments(kind, pivot, yaw, pitch, reach, min, s.shape().arcFrom(), s.shape().arcTo());
        if (segs.isEmpty()) return;

        double radius = s.shape().width() > 0.0F
                ? s.shape().width()
                : combat(e, weapon).capsule();
        AABB box = WeaponSweep.bounds(segs, radius);
        // The attacker, the aimed-at target (which takes the direct blow), dead or spectating
        // bodies, allies and armor stands are never swept.
        List<LivingEntity> bodies = level.getEntitiesOfClass(LivingEntity.class, box,
                t -> t != e && t != live.target && t.isAlive() && !t.isSpectator() && !e.isAlliedTo(t)
                        && !(t instanceof ArmorStand));
        // Bodies are sorted nearest first, so the MAX_EXTRA cap keeps the closest bodies.
        bodies.sort(Comparator.comparingDouble(t -> t.distanceToSqr(e)));
        float base = blowBase(level, e, live) * share;
        int n = 0;
        for (LivingEntity t : bodies) {
            // The cap is MAX_EXTRA + 1 = 5 only when there is no target and the share is full.
            // Otherwise it is 4.
            if (n >= (live.target == null && share >= 1.0F ? MAX_EXTRA + 1 : MAX_EXTRA)) break;
            // The box is only a coarse filter. Each body must also touch a segment within the
            // radius.
            if (!WeaponSweep.hits(t.getBoundingBox(), radius, segs)) continue;
            Vec3 at = WeaponSweep.contact(t.getBoundingBox(), segs);
            // No hits through blocks.
            if (level.clip(new ClipContext(pivot, at, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, e)).getType() != HitResult.Type.MISS) continue;
            // The count rises only for bodies actually struck. Misses and bodies behind walls do
            // not use up the cap.
            n++;
            CombatDamage.martial(level, e, t, base, Optional.empty(), Optional.empty());
        }
    }

    // ---- geometry -------------------------------------------------------

    /**
     * The sweep's segments. Thrusts keep their minimum reach in the sweep itself; arcs
     * have the part of each segment inside the minimum cut off, and palms ignore it.
     */
    public static List<WeaponSweep.Segment> segments(WeaponSweep.Kind kind, Vec3 pivot, float yaw,
                                                      float pitch, double reach, double min,
                                                      double arcFrom, double arcTo) {
        // Only thrusts pass the minimum on to WeaponSweep. Arcs are trimmed below, and palms use
        // 0.
        double minUsed = kind == WeaponSweep.Kind.THRUST ? min : 0.0;
        List<WeaponSweep.Segment> segs =
                WeaponSweep.segments(kind, pivot, yaw, pitch, reach, minUsed, arcFrom, arcTo, 0.0, 1.0);
        if (min <= 0.0 || kind == WeaponSweep.Kind.THRUST || kind == WeaponSweep.Kind.PALM) {
            return segs;
        }
        // Start each arc segment at the minimum reach; drop segments shorter than it.
        List<WeaponSweep.Segment> out = new ArrayList<>(segs.size());
        for (WeaponSweep.Segment s : segs) {
            Vec3 d = s.b().subtract(s.a());
            double len = d.length();
            // Each segment is trimmed so it starts at the minimum reach. Example: a 3-long segment
            // with min 1 starts a third of the way along. A segment no longer than min is dropped,
            // which also avoids dividing by a zero length.
            if (len > min) out.add(new WeaponSweep.Segment(s.a().add(d.scale(min / len)), s.b()));
        }
        return out;
    }

    /** The swing's blow: attack damage plus the realm's strike bonus, times {@link #damageFactor}. */
    static float blowBase(ServerLevel level, LivingEntity e, Live live) {
        AttributeInstance attack = e.getAttribute(Attributes.ATTACK_DAMAGE);
        // An entity with no attack-damage attribute swings for 1.
        float base = attack == null ? 1.0F : (float) attack.getValue();
        int realm = CombatDamage.realm(e);
        if (realm > 0) {
            Progression progression = level.registryAccess()
                    .lookupOrThrow(MurimRegistries.PROGRESSION)
                    .getValue(MurimRegistries.DEFAULT_PROGRESSION);
            if (progression != null) {
                // The realm bonus is added only at realm 1 and up, and only when the default
                // progression exists. It is weighted by the circulation share put into melee.
                base += Stats.strikeBonus(e, DamagePipeline.meleeBonus(progression, realm)
                        * strikeShare(e));
            }
        }
        return base * damageFactor(live, BodyHooks.external(e));
    }

    /**
     * The swing's damage multiplier; the last swing of a chain adds {@link #BODY_LAST}
     * per body rung.
     */
    public static float damageFactor(Live live, int rung) {
        float f = live.swing.damage();
        // Only the finisher gains from body training. Example: damage 1.5 at rung 5 gives 1.5 ×
        // 1.1 = 1.65.
        if (live.style.last(live.index)) f *= 1.0F + BODY_LAST * Math.max(0, rung);
        return f;
    }

    /** The wielded weapon's combat handling. */
    private static WeaponPath.Combat combat(LivingEntity e, ItemStack stack) {
        return HeavyAttack.combat(e, stack);
    }

    /** Scale the live stroke's direct melee blow by its damage factor. */
    private static void scaleHit(LivingIncomingDamageEvent event) {
        Live live = current;
        if (live == null) return;
        // With a target, only that entity's damage is scaled. With no target, any entity this
        // attacker hits directly is scaled.
        if (live.target != null && event.getEntity() != live.target) return;
        // Both the source and the direct entity must be the attacker, so projectiles or indirect
        // damage during a stroke are never scaled.
        if (event.getSource().getEntity() != live.attacker
                || event.getSource().getDirectEntity() != live.attacker) {
            return;
        }
        float f = damageFactor(live, BodyHooks.external(live.attacker));
        if (f != 1.0F) event.setAmount(event.getAmount() * f);
    }

    /** Scale the live stroke's knockback by its own factor. */
    private static void scaleKnockback(LivingKnockBackEvent event) {
        Live live = current;
        // The attacker's own knockback during its stroke is never scaled.
        if (live == null || event.getEntity() == live.attacker) return;
        if (live.target != null && event.getEntity() != live.target) return;
        // Body training adds BODY_KNOCKBACK per rung.
        float f = live.swing.knockback() * (1.0F + BODY_KNOCKBACK * Math.max(0, BodyHooks.external(live.attacker)));
        if (f != 1.0F) event.setStrength(event.getStrength() * f);
    }

    /** The chain does its own sweeping, so vanilla's sweep is turned off during a stroke. */
    private static void noVanillaSweep(SweepAttackEvent e) {
        // The attacker check means other entities' sweeps are not affected by this stroke.
        if (current != null && current.attacker == e.getEntity()) e.setSweeping(false);
    }

    /**
     * The swing trail's edge colour: the attacker's qi colour from {@link #TRAIL_EDGE_REALM}
     * while circulating, else -1.
     */
    public static int trailEdge(LivingEntity e) {
        // -1 means no qi colour. It applies below realm 3 or when not circulating.
        return CombatDamage.realm(e) >= TRAIL_EDGE_REALM && Circulation.active(e)
                ? MotionLook.qiColour(e) : -1;
    }

    /** Light the stroke and tell the watchers. */
    private static void cue(ServerLevel level, Live live, long now) {
        LivingEntity e = live.attacker;
        // The stroke is lit on the server side even when no one receives a cue.
        MotionCues.light(e.getId(), live.key, live.index, now, live.swing.duration());

        ChainCue cue = new ChainCue(e.getId(), now, live.key, live.index, live.full(), trailEdge(e));
        // Only watchers whose connection has the ChainCue channel are sent the cue, so clients
        // without it get no unknown packet.
        for (ServerPlayer p : level.getChunkSource().chunkMap.getPlayersWatching(e)) {
            // The attacker gets its cue below.
            if (p != e && p.connection != null && p.connection.hasChannel(ChainCue.TYPE)) {
                PacketDistributor.sendToPlayer(p, cue);
            }
        }
        // A player attacker sees its own cue too.
        if (e instanceof ServerPlayer self && self.connection != null
                && self.connection.hasChannel(ChainCue.TYPE)) {
            PacketDistributor.sendToPlayer(self, cue);
        }
    }
}
