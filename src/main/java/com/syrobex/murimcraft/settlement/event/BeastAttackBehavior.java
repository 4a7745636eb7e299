/*
 * Runs a settlement attack by one large beast, chosen by seed parity: a ravager, or a magma-cube
 * head trailed by invulnerable magma-cube segments. begin seeds counters and notes in the shared
 * EventState, and tickPhysical spawns the boss once. After that, each pass finds the head, derives
 * a phase from its health fraction, steers and bites, tramples blocks, and counts occupation
 * passes. outcome reads the beastDown flag, the living counter and hold written there, while
 * resolveBackground settles the fight from defender numbers alone. The bar, announcement, rewards
 * and settled methods read the same counters and the "form" note.
 */
package com.syrobex.murimcraft.settlement.event;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * 짐승의 습격 — 호랑이(라바저) 또는 서펀트(마그마 큐브 머리와 몸통 마디).
 *
 * <p>페이즈는 머리의 체력 구간으로 올라가고, 페이즈 2부터 정착지 안의 약한 블록을 뭉갠다
 * (서버의 파괴 cap이 PERMANENT일 때만). 머리가 쓰러지면 승리, 수비대 없이 머리가 정착지 안에
 * {@link #HOLD_TO_FALL}번 머물면 패배.
 */
public final class BeastAttackBehavior implements SettlementEventBehavior {

    /**
     * Namespaced key for this event type; FILE names the tuning file read by spec().
     */
    public static final Identifier ID = Identifier.fromNamespaceAndPath("murimcraft", "beast_attack");
    private static final String FILE = "beast_attack.json";

    /** 수비대 없이 머리가 정착지 안에 이만큼 연속으로 머물면 패배. */
    public static final int HOLD_TO_FALL = 12;

    /**
     * Each call goes through EventTuning.load; every number read from it carries a fallback at its
     * call site.
     */
    private static EventTuning.Spec spec() { return EventTuning.load(FILE); }

    /** 이 사건에서 나오는 짐승: true면 서펀트 (홀수 시드). */
    public static boolean serpent(EventState e) { return Math.floorMod(e.seed, 2L) == 1L; }

    /**
     * Builds the type from three phases, announce, objective and resolve, plus the trigger from
     * tuning.
     */
    @Override public SettlementEventType type() {
        EventTuning.Spec t = spec();
        return new SettlementEventType(ID, ObjectiveKind.CLEAR_HOSTILES, List.of(
                new EventPhase("announce", PhaseKind.ANNOUNCE, 0),
                new EventPhase("beast", PhaseKind.OBJECTIVE, 1),
                new EventPhase("resolve", PhaseKind.RESOLVE, 0)),
                Set.of(ParticipantSide.ATTACKER, ParticipantSide.DEFENDER, ParticipantSide.CIVILIAN),
                Optional.of("beast"),
                Optional.empty(), t.trigger());
    }

    /**
     * Spawn weight for a settlement kind comes from tuning.
     */
    @Override public int weightFor(SettlementKind kind) { return spec().weightFor(kind); }

    /**
     * Setting unspawned to 1 and leaving "spawned" unset makes the first physical pass spawn the
     * boss. Defenders start at the larger of the kind's background count and the living count,
     * e.g. 3 background and 5 alive gives 5.
     */
    @Override public void begin(EventState e, ServerLevel level) {
        e.unspawned = 1;
        e.counters.put("living", 1);
        e.counters.put("phase", 1);
        e.notes.put("form", serpent(e) ? "serpent" : "tiger");
        e.defenders = Math.max(e.site.kind().backgroundDefenders,
                com.syrobex.murimcraft.settlement.event.DefenseOrders.livingDefenders(level, e));
        e.civilians = e.site.kind().backgroundCivilians;
        e.notes.put("moment", "start");
    }

    @Override public void tickPhysical(EventState e, ServerLevel level) {
        // Stops when the event is not running or a script owns the actors, so nothing below fights
        // the script.
        if (!e.running() || EventActors.scripted(e)) return;

        // ── 소환 ──────────────────────────────────────────────────────────────
        if (e.unspawned > 0 && e.counter("spawned") == 0) {
            BlockPos at = EventActors.ring(level, e, 0, 10);
            // The flags change only when spawnBoss returns a head, so a failed spawn is retried on
            // the next pass.
            if (spawnBoss(level, e, at) != null) {
                e.unspawned = 0;
                e.counters.put("spawned", 1);
            }
        }

        Mob head = head(level, e);

        // ── 머리가 쓰러졌다 = 공방이 끝이다 ───────────────────────────────────
        if (e.counter("spawned") == 1 && (head == null || !head.isAlive())) {
            // head() returns null unless a living head is found, so a head that is dead or can no
            // longer be located also counts as down. The beastDown flag is what outcome turns into
            // VICTORY.
            e.counters.put("beastDown", 1);
            e.counters.put("living", 0);
            EventActors.dismiss(level, e);
            return;
        }
        // Before any successful spawn there is no head and nothing else runs.
        if (head == null) return;

        // ── 페이즈: 체력 구간 ─────────────────────────────────────────────────
        int phase = phaseOf(head);
        // Phase, health and maxHealth are rewritten every pass so the boss bar tracks the live
        // head.
        e.counters.put("phase", phase);
        e.counters.put("living", 1);
        e.counters.put("health", Math.round(head.getHealth()));
        e.counters.put("maxHealth", Math.round(head.getMaxHealth()));
        // Speed and attack are reset here every pass, so the values set in dress last only until
        // the first pass.
        applyPhase(head, phase);

        // ── 추격 ──────────────────────────────────────────────────────────────
        LivingEntity prey = head.getTarget();
        // A missing or dead target is replaced by the nearest valid prey within 40 blocks.
        if (prey == null || !prey.isAlive()) {
            prey = nearest(head, 40);
            if (prey != null) head.setTarget(prey);
        }
        BlockPos c = e.site.center();
        if (prey != null) {
            // The chase speed factor is 1.25 in phase 3 and 1.05 otherwise. With no prey the head
            // walks to the settlement centre at 0.9; the +0.5 aims at the middle of the centre
            // block.
            EventActors.march(head, prey.position(), phase >= 3 ? 1.25 : 1.05);
        } else {
            EventActors.march(head, new net.minecraft.world.phys.Vec3(c.getX() + 0.5, c.getY(), c.getZ() + 0.5), 0.9);
        }
        trail(level, e, head);
        // Trampling needs phase 2 or higher and runs only on every other pulse of the game clock.
        if (phase >= 2 && PulseClock.everyOtherPulse(level.getGameTime())) trample(level, e, head);

        // 가까이 붙은 먹잇감은 페이즈에 따른 피해로 직접 문다.
        if (prey != null && head.distanceToSqr(prey) < 16.0) {
            // Bite damage is 7, 10 or 14 for phases 1 to 3. It is dealt on every pass while prey
            // stands within 4 blocks, because the distance squared must be under 16.
            float bite = phase >= 3 ? 14.0f : (phase == 2 ? 10.0f : 7.0f);
            prey.hurtServer(level, level.damageSources().mobAttack(head), bite);
        }

        // ── 점령: 수비대가 없을 때 머리가 정착지 안에 머문 횟수를 센다 ──────────
        boolean in = EventActors.inside(e.site, head.blockPosition());
        int alive = com.syrobex.murimcraft.settlement.event.DefenseOrders.livingDefenders(level, e);
        e.defenders = alive;
        if (in && alive == 0) e.hold++; else e.hold = 0;
        com.syrobex.murimcraft.settlement.event.DefenseOrders.rally(level, e);
    }

    @Override public EventOutcome resolveBackground(EventState e, ServerLevel level) {
        // Live actors are removed before the abstract fight is scored.
        EventActors.dismiss(level, e);
        // 추상 전투 — 수비대의 힘이 짐승의 힘 이상이면 승리.
        boolean serpent = "serpent".equals(e.notes.get("form")) || serpent(e);
        // With the fallbacks the beast power is 48 for a serpent and 36 for a tiger, and each
        // defender is worth 5. Ten defenders (50) beat a serpent and nine (45) do not; eight (40)
        // beat a tiger and seven (35) do not.
        int bossPower = spec().number(serpent ? "serpentPower" : "tigerPower", serpent ? 48 : 36);
        int hunters = e.defenders * spec().number("hunterPower", 5);
        if (hunters >= bossPower) {
            e.counters.put("beastDown", 1);
            e.counters.put("living", 0);
            e.unspawned = 0;
            return EventOutcome.VICTORY;
        }
        e.counters.put("living", 1);
        // On defeat, 2 defenders and 1 civilian are lost, clamped at zero, and the rampage stock
        // is recorded.
        e.defenders = Math.max(0, e.defenders - 2);
        e.civilians = Math.max(0, e.civilians - 1);
        e.counters.put("rampage", spec().number("rampageStock", 8));
        return EventOutcome.DEFEAT;
    }

    @Override public Optional<EventOutcome> outcome(EventState e) {
        // A downed beast wins even if the occupation count has already reached its limit.
        if (e.counter("beastDown") == 1) return Optional.of(EventOutcome.VICTORY);
        // 점령 — 짐승이 살아 있고, 수비대는 단 한 명도 남지 않았다.
        if (e.hold >= HOLD_TO_FALL && e.counter("living") > 0 && e.defenders <= 0) {
            return Optional.of(EventOutcome.DEFEAT);
        }
        return Optional.empty();
    }

    @Override public void settled(EventState e, ServerLevel level, EventOutcome o) {
        if (o == EventOutcome.VICTORY) {
            // Victory and defeat pass different fixed numbers to the standing. The stock value
            // comes from tuning, and defeat uses the same rampageStock key as resolveBackground.
            SettlementStanding.get(level).apply(e.site, 0, 8, -spec().number("victoryStock",2));
        } else if (o == EventOutcome.DEFEAT) {
            SettlementStanding.get(level).apply(e.site, -2, -22, -spec().number("rampageStock", 8));
        }
    }

    // ── 프레젠테이션 ─────────────────────────────────────────────────────────

    @Override public Component barTitle(EventState e) {
        // Any form other than "serpent", including a missing note, is shown as a tiger.
        String form = "serpent".equals(e.notes.get("form")) ? "serpent" : "tiger";
        int p = Math.max(1, e.counter("phase"));
        int hp = e.counter("health"), max = Math.max(1, e.counter("maxHealth"));
        // A health counter of zero or less is shown as full. Otherwise, for example, 110 of 220
        // shows 50 percent.
        if (hp <= 0) hp = max;
        return Component.translatable("murimcraft.event.beast.bar." + form,
                phaseName(p), Math.round(100f * hp / max));
    }

    @Override public float barProgress(EventState e) {
        int max = Math.max(1, e.counter("maxHealth"));
        int hp = e.counter("health");
        // This matches barTitle: zero or negative health reads as a full bar, and other values are
        // clamped to 0 through 1.
        if (hp <= 0) return 1f;
        return Mth.clamp((float) hp / max, 0f, 1f);
    }

    @Override public Component announcement(EventState e, String m) {
        String name = e.site.display();
        String form = "serpent".equals(e.notes.get("form")) ? "serpent" : "tiger";
        if ("start".equals(m)) return Component.translatable("murimcraft.event.beast.start." + form, name);
        if ("victory".equals(m)) return Component.translatable("murimcraft.event.beast.victory", name);
        if ("defeat".equals(m)) return Component.translatable("murimcraft.event.beast.defeat", name);
        // Moments other than start, victory and defeat produce no announcement.
        return null;
    }

    @Override public List<ItemStack> rewards(EventState e, EventOutcome o) {
        // Only a victory pays out: a beast core, bones, and magma cream for a serpent or leather
        // for a tiger.
        if (o != EventOutcome.VICTORY) return List.of();
        ItemStack extra = "serpent".equals(e.notes.get("form"))
                ? new ItemStack(Items.MAGMA_CREAM, spec().number("magma", 3))
                : new ItemStack(Items.LEATHER, spec().number("leather", 3));
        return List.of(com.syrobex.murimcraft.world.BeastCore.stack(spec().number("core_quality", 2)), new ItemStack(Items.BONE, spec().number("bones", 4)), extra);
    }

    // ── 소환 ─────────────────────────────────────────────────────────────────

    /** 머리를 소환한다(서펀트면 몸통 마디도). */
    public static Mob spawnBoss(ServerLevel level, EventState e, BlockPos at) {
        boolean serpent = serpent(e);
        // The same seed test as serpent() decides the entity type, so the form note and the
        // spawned body agree.
        EntityType<?> type = serpent ? EntityTypes.MAGMA_CUBE : EntityTypes.RAVAGER;
        Mob head = com.syrobex.murimcraft.settlement.event.EventActors.spawn(level, e,
                type, at, true, m -> dress(m, serpent, spec()));
        // A null head is returned as is, which leaves tickPhysical retrying the spawn.
        if (head == null) return null;
        // This tag lets head() find the head by a tag search when the UUID lookup fails.
        head.addTag("murimcraft.beast_head");
        e.counters.put("maxHealth", Math.round(head.getMaxHealth()));
        e.counters.put("health", Math.round(head.getHealth()));
        e.notes.put("head", head.getStringUUID());
        if (serpent) {
            // By fallback 4 segments are placed one block apart along +z from the spawn point;
            // trail() soon moves them behind the head.
            for (int i = 1; i <= spec().number("coils", 4); i++) {
                BlockPos seg = at.offset(0, 0, i);
                Mob body = com.syrobex.murimcraft.settlement.event.EventActors.spawn(level, e,
                        EntityTypes.MAGMA_CUBE, seg, true, m -> {
                    m.addTag("murimcraft.event_body");
                    // Segments are size-2 cubes that cannot be hurt and show no name.
                    size(m, 2);in중립(m);
                });
                if (body != null) body.addTag("murimcraft.event_body");
            }
        }

        return head;
    }

    /** 몸통 마디: 무적으로 만들고 이름표를 숨긴다. */
    private static void in중립(Mob m) {
        m.setPermanentlyInvulnerable(true);
        m.setCustomNameVisible(false);
    }

    /** 체력·속도·공격력·넉백 저항·크기·이름을 입힌다. */
    private static void dress(Mob mob, boolean serpent, EventTuning.Spec t) {
        // Size comes first, since resizing a magma cube resets its max health, speed and attack.
        if (serpent) size(mob, t.number("serpentSize", 6));
        // The tuning value, 180 for a serpent and 220 for a tiger by fallback, becomes both the
        // max health and the current health.
        int hearts = t.number(serpent ? "serpentHealth" : "tigerHealth", serpent ? 180 : 220);
        AttributeInstance max = mob.getAttribute(Attributes.MAX_HEALTH);
        if (max != null) { max.setBaseValue(hearts); mob.setHealth(hearts); }
        AttributeInstance speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.setBaseValue(serpent ? 0.35 : 0.28);
        AttributeInstance atk = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null) atk.setBaseValue(serpent ? 8.0 : 10.0);
        // 넉백을 완전히 견딘다.
        AttributeInstance yield = mob.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (yield != null) yield.setBaseValue(1.0);
        // The scale is applied only where the mob has the SCALE attribute.
        scale(mob, serpent ? 1.6 : 1.45);
        mob.setCustomName(Component.translatable(serpent ? "murimcraft.event.beast.serpent" : "murimcraft.event.beast.tiger"));
        mob.setCustomNameVisible(true);
    }

    /** SCALE 속성이 있으면 기본값을 바꾼다. */
    static void scale(Mob mob, double value) {
        AttributeInstance a = mob.getAttribute(Attributes.SCALE);
        if (a != null) a.setBaseValue(value);
    }

    /** 마그마 큐브일 때만 크기를 바꾼다. */
    static void size(Mob mob, int size) {
        // Calls on anything but a magma cube change nothing.
        if (mob instanceof net.minecraft.world.entity.monster.cubemob.MagmaCube cube)
            cube.setSize(size, true);
    }

    // ── 추격 ─────────────────────────────────────────────────────────────────

    private static int phaseOf(Mob head) {
        // Phases use the health fraction. At 220 max health, 150 (0.68) is phase 1, 100 (0.45) is
        // phase 2 and 70 (0.32) is phase 3. A zero max health counts as full.
        float frac = head.getMaxHealth() <= 0 ? 1f : head.getHealth() / head.getMaxHealth();
        if (frac > 0.66f) return 1;
        if (frac > 0.33f) return 2;
        return 3;
    }

    private static String phaseName(int p) {
        // Any phase number other than 2 or 3 is shown as "prowl".
        return switch (p) {
            case 2 -> "rampage";
            case 3 -> "frenzy";
            default -> "prowl";
        };
    }

    /** 페이즈에 맞춰 속도·공격력·발광·힘 효과를 매번 다시 적용한다. */
    private static void applyPhase(Mob head, int phase) {
        AttributeInstance speed = head.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.setBaseValue(phase >= 3 ? 0.42 : (phase == 2 ? 0.34 : 0.28));
        AttributeInstance atk = head.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null) atk.setBaseValue(phase >= 3 ? 16.0 : (phase == 2 ? 12.0 : 8.0));
        if (phase >= 3) head.setGlowingTag(true);
        // Strength lasts 40 ticks and is renewed every pass. Its amplifier is 1 (Strength II) in
        // phase 3 and 0 in phase 2.
        if (phase >= 2) head.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 40, phase >= 3 ? 1 : 0, false, false));
    }

    /**
     * 몸통 마디들을 AI 없이 머리 뒤쪽으로 일렬로 옮겨 붙인다.
     */
    private static void trail(ServerLevel level, EventState e, Mob head) {
        String tag = HordeOrders.eventTag(e.id);
        // Segments are found by this event's tag plus the body tag, and only inside the approach
        // area.
        List<Mob> segments = level.getEntitiesOfClass(Mob.class, e.site.approach(),
                m -> m.isAlive() && m.entityTags().contains(tag) && m.entityTags().contains("murimcraft.event_body"));
        // 머리가 바라보는 방향의 반대쪽으로 늘어세운다.
        Vec3 look = head.getLookAngle();
        // A look vector with almost no horizontal part, as when looking straight up or down, falls
        // back to +z so normalize has a direction.
        if (look.horizontalDistanceSqr() < 0.0001) look = new Vec3(0, 0, 1);
        // Segment i sits 1.3 times i blocks behind the head; for example, the third is 3.9 blocks
        // back.
        Vec3 trailing = look.normalize().scale(-1.3);
        int i = 1;
        for (Mob seg : segments) {
            Vec3 to = head.position().add(trailing.scale(i++));
            // With AI off, segments do not wander between passes. Each is snapped to the head's
            // height and yaw.
            seg.setNoAi(true);
            seg.snapTo(to.x, head.getY(), to.z, head.getYRot(), 0f);
        }
    }

    /**
     * 페이즈 2부터의 파괴 — 서버가 PERMANENT를 쓸 때만, 정착지 안의 약한 블록만 머리 앞에서 부순다.
     */
    public static boolean trample(ServerLevel level, EventState e, Mob head) {
        // Blocks break only when the server's damage cap is PERMANENT.
        if (com.syrobex.murimcraft.aftermath.BlockModes.adminCap(level)
                != com.syrobex.murimcraft.aftermath.BlockDamageMode.PERMANENT) return false;
        BlockPos ahead = head.blockPosition().relative(head.getDirection());
        // Only the block in the facing direction counts, and only if it is inside the settlement
        // and its chunk is loaded.
        if (!EventActors.inside(e.site, ahead) || !level.hasChunkAt(ahead)) return false;
        BlockState state = level.getBlockState(ahead);
        if (!com.syrobex.murimcraft.settlement.event.HordeOrders.weak(level, ahead, state)) return false;
        // 스폰 보호 칸은 건너뛰고, 블록 파괴 이벤트가 취소되면 부수지 않는다.
        net.neoforged.neoforge.common.util.FakePlayer agent =
                net.neoforged.neoforge.common.util.FakePlayerFactory.getMinecraft(level);
        // A fake player stands in for the breaker, so spawn protection and cancelled break events
        // both stop the trample.
        if (agent instanceof net.minecraft.server.level.ServerPlayer sp
                && level.getServer().isUnderSpawnProtection(level, ahead, sp)) return false;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.level.block.BreakBlockEvent(
                        level, ahead, state, agent)).isCanceled()) return false;
        // destroyBlock is called with drops off and the head as breaker. Its result tells the
        // caller whether anything broke.
        return level.destroyBlock(ahead, false, head);
    }

    /** 머리 엔티티 — 기록된 UUID를 먼저, 없으면 접근 구역에서 머리 태그로 찾는다. */
    static Mob head(ServerLevel level, EventState e) {
        String id = e.notes.get("head");
        // The recorded UUID is tried first and must resolve to a living Mob.
        if (id != null && level.getEntity(UUID.fromString(id)) instanceof Mob mob && mob.isAlive()) return mob;
        String tag = HordeOrders.eventTag(e.id);
        // The fallback returns the first living mob carrying both tags. If several match, which
        // one comes first is up to the entity query.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, e.site.approach(),
                m -> m.isAlive() && m.entityTags().contains(tag) && m.entityTags().contains("murimcraft.beast_head"))) {
            return mob;
        }
        return null;
    }

    private static LivingEntity nearest(Mob head, double range) {
        LivingEntity best = null;
        // Starting bestD at range squared limits the box search to a 40-block sphere; the box
        // itself reaches only 8 blocks up and down.
        double bestD = range * range;
        for (LivingEntity l : head.level().getEntitiesOfClass(LivingEntity.class, head.getBoundingBox().inflate(range, 8, range))) {
            if (!l.isAlive() || l.entityTags().contains("murimcraft.event_foe")
                    || l.entityTags().contains("murimcraft.event_body")) continue;
            if (l instanceof Player p && p.isSpectator()) continue;
            // 플레이어, 주민, 철골렘만 노린다.
            if (!(l instanceof Player || l instanceof AbstractVillager || l.getType() == EntityTypes.IRON_GOLEM)) continue;
            double d = head.distanceToSqr(l);
            if (d < bestD) { bestD = d; best = l; }
        }
        return best;
    }
}
