/*
 * Runs a server-side charged ground jump as a tick-driven state machine. The jump event records
 * when and where each jump started. The LEAP charge handler then calls canStart, started (arms the
 * charge, and makes non-players jump) and release, which drops taps and otherwise calls launch to
 * spend years, set the velocity and record a fall allowance. Launched entities join the shared
 * ACTIVE list, which the server tick walks to detect landing, stop flying kicks and drop entities
 * once the chain window ends. A jump held inside that window chains another launch at a share of
 * the last charge.
 */
package com.syrobex.murimcraft.qinggong;

import com.syrobex.murimcraft.combat.MeridianTouch;
import com.syrobex.murimcraft.combat.charge.ChargeModel;
import com.syrobex.murimcraft.combat.charge.ChargeServer;
import com.syrobex.murimcraft.combat.motion.BodyHooks;
import com.syrobex.murimcraft.combat.motion.Impulses;
import com.syrobex.murimcraft.combat.style.Styles;
import com.syrobex.murimcraft.compat.combat.CombatModCompat;
import com.syrobex.murimcraft.cultivation.Circulation;
import com.syrobex.murimcraft.cultivation.Pressure;
import com.syrobex.murimcraft.mixin.FlightKickAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * 地面蓄力跳（轻功）。
 *
 * <p>起跳后按住蓄力、松手时按蓄力程度扣年并推出；落地后在链窗口（{@link ChargedMoves.Leap#chainWindow}）
 * 内按住跳键再跳，可按上一跳蓄力的一部分连跳，次数有上限。起跳高度内的摔落距离免除。
 */
public final class QinggongLeap {

    private QinggongLeap() {}

    /** 起跳后可开始蓄力的窗口（tick）。 */
    static final int START_TICKS = 3;
    /** 蓄力抓拍的有效期（tick），超时作废。 */
    static final int RELEASE_TICKS = 16;
    /** "从未发生"的时间戳；远小于任何游戏时间，又不会在相减时溢出。 */
    static final long NEVER = -2305843009213693952L;

    // ---- 附加数据 ----

    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "murimcraft");
    /**
     * The type is built without a serializer, so getData creates a fresh State through State::new
     * and nothing is saved.
     */
    static final DeferredHolder<AttachmentType<?>, AttachmentType<State>> STATE =
            TYPES.register("leap_state", () -> AttachmentType.<State>builder(State::new).build());

    /** 纯临场，不进存档。 */
    static final class State {
        /** 最近一跳起始的游戏 tick。 */
        long jumpTick = NEVER;
        /** 最近一跳起始的 y。 */
        double jumpY;
        /** 已开始蓄力、等待松手。 */
        boolean armed;
        /** 开始蓄力的 tick。 */
        long armedAt = NEVER;
        /** 起跳点的 y，松手时按它算已升高度。 */
        double startY;
        /** 这一跳在空中、尚未落地。 */
        boolean leaping;
        /** 最近一次推出的 tick。 */
        long launchTick = NEVER;
        /** 最近一次落地的 tick，链窗口从此算。 */
        long landTick = NEVER;
        /** 这一跳免除的摔落距离（起跳目标高 + 0.5）。 */
        double safeFall;
        /** 最近一跳的蓄力，连跳按它的一部分推出。 */
        float lastCharge;
        /** 连跳计数：达 {@code chains} 后不再接跳。 */
        int chain;
        /** 非玩家实体的跳键状态。 */
        boolean holdJump;
    }

    // ---- 扳机：tick 驱动的状态机 ----

    /** 在跳或仍在链窗口内的实体。 */
    private static final List<LivingEntity> ACTIVE = new ArrayList<>();

    /**
     * Must be called with the mod bus. The tick listener does no work while ACTIVE is empty.
     */
    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        ChargeServer.handler(ChargeModel.Kind.LEAP, new ChargeServer.Handler() {
            @Override public boolean canStart(LivingEntity e) { return QinggongLeap.canStart(e); }
            @Override public float rate(LivingEntity e) {
                return leap(e).rate(DomainFlight.realm(e));
            }
            @Override public void started(LivingEntity e) { QinggongLeap.started(e); }
            @Override public void release(LivingEntity e, float charge) { QinggongLeap.release(e, charge); }
        });
        NeoForge.EVENT_BUS.addListener(QinggongLeap::jumped);
        NeoForge.EVENT_BUS.addListener(QinggongLeap::fall);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            if (!ACTIVE.isEmpty()) tick();
        });
        // Clearing the list drops entity references, so a later server in the same process starts
        // empty.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> ACTIVE.clear());
    }

    /**
     * The tuning is read from the level's profile on every call rather than cached.
     */
    static ChargedMoves.Leap leap(LivingEntity e) {
        return FlightRules.profile(e.level()).moves().leap();
    }

    private static State state(LivingEntity e) {
        return e.getData(STATE);
    }

    /** 此刻能否蓄力跳：活着、境界够、未被封住，且不在骑乘、滑翔、水中、攀爬或潜行。 */
    public static boolean able(LivingEntity e) {
        if (!e.isAlive() || CombatModCompat.movementOff()) return false;
        // 不守轻功规则、创造飞行或旁观的玩家不参与
        if (e instanceof Player p && (!FlightServer.qinggongRules(p)
                || p.getAbilities().flying || p.isSpectator())) return false;
        if (DomainFlight.realm(e) < leap(e).minRealm()) return false;
        if (Circulation.gated(e)) return false;
        if (e.isPassenger() || e.isFallFlying() || e.isInWater() || e.isSwimming()
                || e.onClimbable() || e.isShiftKeyDown()) return false;
        if (FlightAttachments.get(e).mode() == FlightMode.CRUSH) return false;
        return !Pressure.paralysed(e) && !MeridianTouch.sleeping(e);
    }

    static boolean canStart(LivingEntity e) {
        if (!able(e)) return false;
        State s = state(e);
        long now = e.level().getGameTime();
        // A charge armed within RELEASE_TICKS still counts as startable. With armedAt 100, the
        // check passes at 116 and falls through at 117.
        if (s.armed && now - s.armedAt <= RELEASE_TICKS) return true;
        // Non-players must stand on the ground because started makes them jump. Players must have
        // jumped within START_TICKS: with jumpTick 200 this passes at 203 and fails at 204, and
        // NEVER always fails.
        if (!(e instanceof ServerPlayer)) return e.onGround();
        return now - s.jumpTick <= START_TICKS;
    }

    /** 开始蓄力：记下起跳点；非玩家实体在此自行起跳。 */
    static void started(LivingEntity e) {
        State s = state(e);
        // A repeated start within the validity window is ignored, so startY is not overwritten in
        // the middle of a charge.
        if (s.armed && e.level().getGameTime() - s.armedAt <= RELEASE_TICKS) return;
        s.armed = true;
        s.armedAt = e.level().getGameTime();
        // A player has already jumped, so the start is the y recorded by jumped. Other entities
        // use their current y and jump here.
        if (e instanceof ServerPlayer) s.startY = s.jumpY;
        else {
            s.startY = e.getY();
            e.jumpFromGround();
        }
    }

    /** 松手：短按作废，否则开新链并推出。 */
    static void release(LivingEntity e, float charge) {
        State s = state(e);
        // Clearing armed before any check means the charge is used up even when it is a tap or the
        // launch fails.
        if (!s.armed) return;
        s.armed = false;
        if (ChargedMoves.tap(charge, leap(e).rate(DomainFlight.realm(e)))) return;
        s.chain = 0;   // 新链从零计
        // risen is the height gained since the start and is never negative. For example, startY 64
        // and y 65.2 give 1.2.
        launch(e, s, charge, Math.max(0.0, e.getY() - s.startY));
    }

    /** 扣年 → 推速 → 记录落地免伤。年不够时返回 {@code false}。 */
    static boolean launch(LivingEntity e, State s, float k, double risen) {
        ChargedMoves.Leap l = leap(e);
        int realm = DomainFlight.realm(e);
        if (e instanceof Player p) {
            float years = l.qi(k, realm) * FlightQuality.of(e);
            // Creative instabuild players and a zero cost skip payment. A failed spend returns
            // before any training or velocity change.
            if (years > 0F && !p.getAbilities().instabuild && !FlightServer.spend(p, years)) return false;
            p.causeFoodExhaustion(l.exhaustion(k));
        }
        BodyHooks.train(e, "footwork", 0.1F + 0.2F * k);
        // 纵速：补足到目标高度所需，且不低于当前上升速度，都不超过 maxUp
        double target = l.height(k, realm);
        Vec3 known = e instanceof ServerPlayer sp ? sp.getKnownMovement() : e.getDeltaMovement();
        // If the entity is already rising faster than the release speed, it keeps that speed,
        // capped at maxUp.
        double up = Math.max(ChargedMoves.releaseSpeed(target, risen, l.maxUp()), Math.min(known.y, l.maxUp()));

        Vec3 look = e.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking straight up or down gives an almost zero flat vector, so it adds no push instead
        // of normalizing a zero vector.
        flat = flat.lengthSqr() < 1.0e-6 ? Vec3.ZERO : flat.normalize().scale(l.flat(k, realm));
        // The push adds to the existing horizontal motion. For example, 0.3 plus 0.8 gives 1.1,
        // which a maxFlat of 1.0 scales down to 1.0. A negative maxFlat acts as 0.
        Vec3 h = new Vec3(known.x, 0, known.z).add(flat);
        // 水平速度上限 maxFlat
        double cap = Math.max(l.maxFlat(), 0.0);
        if (h.length() > cap) h = h.normalize().scale(cap);
        Impulses.set(e, new Vec3(h.x, up, h.z));
        // Fall distance built up before the launch is cleared; safeFall then covers the height of
        // the leap.
        e.resetFallDistance();
        s.leaping = true;
        s.launchTick = e.level().getGameTime();
        // For example, a target of 4 removes 4.5 blocks from the next fall.
        s.safeFall = target + 0.5;
        s.lastCharge = k;
        if (!ACTIVE.contains(e)) ACTIVE.add(e);
        // The pang effect plays only when the charge is at least half.
        if (k >= 0.5F) FlightFx.pang(e);
        return true;
    }

    /** 记下起跳点；落地后链窗口内按住跳键则接跳。 */
    private static void jumped(LivingEvent.LivingJumpEvent event) {
        LivingEntity e = event.getEntity();
        // Players are always tracked; other entities only once they already hold State.
        if (e.level().isClientSide() || (!(e instanceof Player) && !e.hasData(STATE))) return;
        State s = state(e);
        long now = e.level().getGameTime();
        s.jumpTick = now;
        s.jumpY = e.getY();
        // A chain needs all of these: not mid-leap, landed at least once, within the window since
        // landing, jump held, under the realm's chain limit, and still able. The counter rises
        // before launch, so a launch that fails for lack of years still uses one chain.
        if (!s.leaping && s.landTick != NEVER
                && now - s.landTick <= leap(e).chainWindow() && held(e)
                && s.chain < leap(e).chains(DomainFlight.realm(e)) && able(e)) {
            s.chain++;
            s.startY = e.getY();
            // With lastCharge 0.8 and a share of 0.5 the chained charge is 0.4. Because launch
            // stores that as lastCharge, the next chain would use 0.2.
            launch(e, s, s.lastCharge * leap(e).chainShare(), 0.0);
        }
    }

    /** 玩家：服务端记录的跳键或最近的客户端输入；其他实体：{@link #holdJump} 设的状态。 */
    static boolean held(LivingEntity e) {
        if (e instanceof ServerPlayer p) return FlightServer.jumpHeld(p) || p.getLastClientInput().jump();
        return e.hasData(STATE) && state(e).holdJump;
    }

    public static void holdJump(LivingEntity e, boolean held) {
        // getData creates State if it is missing, which also lets jumped and fall start handling
        // this entity.
        state(e).holdJump = held;
    }

    /** 摔落时扣掉这一跳的免伤距离，只用一次。 */
    private static void fall(LivingFallEvent event) {
        LivingEntity e = event.getEntity();
        if (e.level().isClientSide() || !e.hasData(STATE)) return;
        State s = state(e);
        // The tick clears safeFall on landing, so the allowance applies only to a fall handled
        // before the tick sees the landing.
        if (s.safeFall <= 0) return;
        // For example, a 7-block fall with safeFall 4.5 becomes 2.5, and a 3-block fall becomes 0.
        event.setDistance(Math.max(0, event.getDistance() - s.safeFall));
        s.safeFall = 0;
    }

    private static void tick() {
        // Walking backwards lets remove(i) work without skipping the next entry.
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            LivingEntity e = ACTIVE.get(i);
            if (e.isRemoved() || !e.isAlive() || !(e.level() instanceof ServerLevel level)) {
                ACTIVE.remove(i);
                continue;
            }
            State s = state(e);
            long now = level.getGameTime();
            if (s.leaping) {
                // The check waits more than 2 ticks after launch, so being on the ground at the
                // launch tick does not count as landing.
                if (now - s.launchTick > 2 && FlightServer.grounded(e)) {
                    s.leaping = false;
                    s.landTick = now;
                    s.safeFall = 0;
                    Styles.leapLanded(e);
                    // 非玩家实体按住跳键时落地即再跳
                    if (!(e instanceof Player) && held(e) && e.onGround()) e.jumpFromGround();
                } else if (e instanceof ServerPlayer p && p.connection != null) {
                    // 空中期间不让服务端按飞行踢人
                    p.connection.resetFlyingTicks();
                    // When the connection exposes the accessor, its above-ground counter is reset
                    // as well.
                    if (p.connection instanceof FlightKickAccessor access) {
                        access.murimcraft$setAboveGroundTickCount(0);
                    }
                }
            } else if (now - s.landTick > leap(e).chainWindow()) {
                s.chain = 0;
                ACTIVE.remove(i);
            }
        }
    }

    // ---- 对外 ----

    /** 是否正处于蓄力跳的空中阶段。 */
    public static boolean leaping(LivingEntity e) {
        // The hasData check answers without creating a State just for a query.
        return e.hasData(STATE) && state(e).leaping;
    }

    /** 当前连跳数。 */
    public static int chain(LivingEntity e) {
        return e.hasData(STATE) ? state(e).chain : 0;
    }
}
