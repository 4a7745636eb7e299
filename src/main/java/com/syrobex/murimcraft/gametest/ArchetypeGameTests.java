/*
 * Runs game tests that check skill archetypes on a live server level: a toggled buff, timed
 * multiplier buffs, a radial burst, falling projectiles, a dash, and the domain data loaded into
 * the registries. register hands each test body to CoreGameTests.test under a name with numeric
 * settings. Most bodies build a caster through CombatGameTests, cast through TechniqueCaster, then
 * queue checks with runAfterDelay at tick offsets that bracket each technique's windup and effect,
 * and end with CombatGameTests.done. tickArea forces chunks around the test origin so entities
 * spawned there keep ticking, and fireproof keeps test zombies from burning.
 */
package com.syrobex.murimcraft.gametest;

import com.syrobex.murimcraft.buff.BuffManager;
import com.syrobex.murimcraft.buff.Buffs;
import com.syrobex.murimcraft.combat.CombatDamage;
import com.syrobex.murimcraft.combat.DamagePipeline;
import com.syrobex.murimcraft.combat.Defenses;
import com.syrobex.murimcraft.combat.TechniqueCaster;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.Domain;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.SwordTier;
import com.syrobex.murimcraft.domain.DomainArchetype;
import com.syrobex.murimcraft.entity.QiProjectile;
import com.syrobex.murimcraft.fx.DomainState;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 스킬 아키타입 게임테스트 — 버프·폭발기·반격기·투사기·이동기와 도메인 데이터.
 */
final class ArchetypeGameTests {
    /**
     * Holds only static members and is never instantiated.
     */
    private ArchetypeGameTests() {
    }

    /**
     * Every test but domain_data goes through the overload with the extra 72 argument.
     */
    static void register() {
        CoreGameTests.test("buff_purple_mist", 60, 72, ArchetypeGameTests::purpleMist);
        CoreGameTests.test("buff_stage4_speed_avatar", 40, 72, ArchetypeGameTests::stage4);
        CoreGameTests.test("burst_tempest", 100, 72, ArchetypeGameTests::tempest);
        CoreGameTests.test("projectile_falling_petals", 60, 72, ArchetypeGameTests::fallingPetals);
        CoreGameTests.test("dash_fragrance_step", 40, 72, ArchetypeGameTests::dash);
        CoreGameTests.test("domain_data", 20, ArchetypeGameTests::domainData);
    }

    /**
     * 토글 버프 — 올리는 도중엔 안 걸린다. 걸린 동안 보는 검 단계 +1, 기술의 기 소모 ×0.7.
     * 끄는 데는 기가 들지 않고, 기가 바닥나면 꺼진다.
     */
    private static void purpleMist(GameTestHelper h) {
        ServerLevel L = h.getLevel();
        Identifier mist = CoreGameTests.id("purple_mist");
        Identifier cleave = CoreGameTests.id("plum_cleave");
        // The caster is built already knowing the mist technique; cleave is learned next so it can
        // be cast later to measure the discounted qi cost.
        ServerPlayer p = CombatGameTests.caster(h, 5, mist);
        MurimAttachments.update(p, c -> c.learn(cleave));
        h.assertTrue(TechniqueCaster.cast(L, p, mist) == TechniqueCaster.Result.OK, "cast");
        // Checked right after the cast, while the windup is still running.
        h.assertFalse(BuffManager.active(p, mist), "not on during the windup");
        // Twelve ticks is taken to be past the windup, so the buff must be on here.
        h.runAfterDelay(12, () -> {
            h.assertTrue(BuffManager.active(p, mist), "on after the windup");
            // 보는 검 단계가 한 단계 오른다. 검기 아래(null)는 그대로
            h.assertTrue(BuffManager.lookTier(p, SwordTier.SWORD_QI) == SwordTier.SWORD_THREAD, "look +1 tier");
            h.assertTrue(BuffManager.lookTier(p, null) == null, "below sword qi stays below");
            // Cost is measured as the qi drop across one cast, with the expected value 5.8 × 0.7 =
            // 4.06 and a tolerance of 0.001.
            float before = MurimAttachments.get(p).qi();
            h.assertTrue(TechniqueCaster.cast(L, p, cleave) == TechniqueCaster.Result.OK, "cleave");
            float spent = before - MurimAttachments.get(p).qi();
            h.assertTrue(Math.abs(spent - 5.8f * 0.7f) < 1e-3, "5.8 years \u00d7 0.7, spent " + spent);
        });
        // At tick 35 a second cast of the same toggle must switch it off rather than restart it.
        h.runAfterDelay(23 + 12, () -> {
            // 끄는 데는 기가 들지 않는다
            float before = MurimAttachments.get(p).qi();
            h.assertTrue(TechniqueCaster.cast(L, p, mist) == TechniqueCaster.Result.OK, "toggle off");
            h.assertFalse(BuffManager.active(p, mist), "off");
            // Exact float equality is intended: a free toggle must leave qi untouched to the bit.
            h.assertTrue(MurimAttachments.get(p).qi() == before, "switching off is free");
            // 기를 소모하는 버프를 다시 걸고 기를 바닥 직전까지 비운다
            BuffManager.update(p, b -> b.with(new Buffs.Buff(mist, CoreGameTests.id("mount_hua"),
                0L, 0.7f, 1.15f, 0.5f, 1, 1, 1, 1)));
            // With only 0.1 qi left, the draining buff set just above should empty the meter well
            // before the check at tick 58.
            MurimAttachments.update(p, c -> c.withQi(0.1f));
        });
        // Tick 58 gives the drain 23 ticks to run the meter dry and switch the buff off.
        h.runAfterDelay(23 + 35, () -> {
            h.assertFalse(BuffManager.active(p, mist), "an empty meter ends a draining buff");
            CombatGameTests.done(h, p);
        });
    }

    /**
     * 버프 배율 — 주는 피해 ×2, 받는 피해 ×0.5, 이속 ×1.5, 화신. 시간이 다 되면 풀린다.
     */
    private static void stage4(GameTestHelper h) {
        ServerLevel L = h.getLevel();
        // Buff and avatar expiries are absolute game times, so they are built from this tick.
        long now = L.getGameTime();
        ServerPlayer p = CombatGameTests.caster(h, 5, CoreGameTests.id("purple_mist"));
        Zombie a = CombatGameTests.zombie(h, 0, 2);
        Zombie b = CombatGameTests.zombie(h, 2, 2);
        // The player's buff expires at now + 10 and carries the outgoing ×2 and speed ×1.5 that
        // the checks below expect.
        BuffManager.update(p, x -> x.with(new Buffs.Buff(CoreGameTests.id("test_rage"),
            CoreGameTests.id("mount_hua"), now + 10, 1, 1, 0, 0, 2, 1, 1.5f)));
        // Zombie b's guard lasts until now + 100, so it must outlive the player's buffs and still
        // be on at tick 15.
        BuffManager.update(b, x -> x.with(new Buffs.Buff(CoreGameTests.id("test_guard"),
            CoreGameTests.id("shaolin"), now + 100, 1, 1, 0, 0, 1, 0.5f, 1)));
        // Base 5 against zombie a, which has no buff: 5 × 2 = 10.
        h.assertTrue(CombatDamage.technique(L, p, a, 5, Optional.empty()).amount() == 10, "outgoing \u00d72");
        // Against zombie b both buffs apply: 5 × 2 × 0.5 = 5.
        h.assertTrue(CombatDamage.technique(L, p, b, 5, Optional.empty()).amount() == 5, "\u00d72 then incoming \u00d70.5");
        // The base value excludes modifiers, so the full attribute value should be base × 1.5
        // while the buff lasts.
        double base = p.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue();
        h.assertTrue(Math.abs(p.getAttributeValue(Attributes.MOVEMENT_SPEED) - base * 1.5) < 1e-6, "speed \u00d71.5");
        // The avatar ends at now + 10, the same tick as the timed buff.
        BuffManager.update(p, x -> x.withAvatar(Optional.of(new Buffs.Avatar(
            CoreGameTests.id("test_avatar"), now + 10, 3))));
        h.assertTrue(BuffManager.get(p).avatar().isPresent(), "avatar manifested");
        // Tick 15 is past both expiries at now + 10, so both must have cleared.
        h.runAfterDelay(15, () -> {
            h.assertFalse(BuffManager.active(p, CoreGameTests.id("test_rage")), "timed buff expired");
            h.assertTrue(Math.abs(p.getAttributeValue(Attributes.MOVEMENT_SPEED) - base) < 1e-6, "speed back to base");
            h.assertTrue(BuffManager.get(p).avatar().isEmpty(), "avatar ended");
            h.assertTrue(BuffManager.active(b, CoreGameTests.id("test_guard")), "the other buff runs on");
            CombatGameTests.done(h, p);
        });
    }

    /**
     * 폭발기 — 선딜 뒤 반경 안을 사방으로 벤다. 뒤도 베고, 반경 밖은 안전하다.
     */
    private static void tempest(GameTestHelper h) {
        ServerLevel L = h.getLevel();
        Identifier tempest = CoreGameTests.id("plum_tempest");
        ServerPlayer p = CombatGameTests.caster(h, 7, tempest);
        // Qi pools, learned techniques and mastery are set before the cast so the cast runs
        // against this exact state.
        MurimAttachments.update(p, c -> c.withInnerQi(180).withQi(180)
            .learn(CoreGameTests.id("plum_cleave")).learn(CoreGameTests.id("plum_scattering"))
            .withMastery(tempest, 0.7f));
        // Offsets are relative to the test origin; near is 4 blocks in front, behind is 6 blocks
        // the other way, and out sits 23 blocks ahead.
        Zombie near = fireproof(CombatGameTests.zombie(h, 0, 4));    // 정면, 사거리 안
        Zombie behind = fireproof(CombatGameTests.zombie(h, -3, -6)); // 뒤쪽, 사거리 안
        Zombie out = fireproof(CombatGameTests.zombie(h, 0, 23));    // 사거리 밖
        h.assertTrue(TechniqueCaster.cast(L, p, tempest) == TechniqueCaster.Result.OK, "cast");
        // At tick 55 the burst has not landed yet.
        h.runAfterDelay(9 + 46, () -> h.assertFalse(CombatGameTests.cut(near), "nothing during the windup"));
        h.runAfterDelay(9 + 59, () -> {
            // A kill also counts as a hit, because a dead zombie may no longer report being cut.
            h.assertTrue(CombatGameTests.cut(near) || !near.isAlive(), "in front, inside the radius: cut");
            h.assertTrue(CombatGameTests.cut(behind) || !behind.isAlive(), "a burst has no front");
            h.assertFalse(CombatGameTests.cut(out), "23 blocks out is safe");
            CombatGameTests.done(h, p);
        });
    }

    /**
     * 투사기 — 조준한 낙하점 둘레 지름 7의 원 안으로 니들이 떨어진다.
     * 적이나 지형에 맞으면 그 자리에서 사라진다.
     */
    private static void fallingPetals(GameTestHelper h) {
        // Projectiles fly away from the structure, so surrounding chunks must tick for them to
        // move and despawn.
        tickArea(h);
        ServerLevel L = h.getLevel();
        Identifier id = CoreGameTests.id("plum_falling_petals");
        ServerPlayer p = CombatGameTests.caster(h, 6, id);
        // Pitch 0 aims level, straight at the stone pillar built next.
        p.setXRot(0);
        // A four-block stone column at x 1, z 9 gives the aim ray something to hit.
        for (int y = 1; y <= 4; y++) h.setBlock(new BlockPos(1, y, 9), Blocks.STONE);
        // The aim point is the pillar's centre column at eye height above the floor, where a level
        // look from the caster meets it.
        Vec3 target = h.absoluteVec(new Vec3(1.5, 1f + p.getEyeHeight(), 9));
        // The box reaches 8 blocks out and 20 up and down, enough to catch needles spawned above
        // the circle.
        AABB around = new AABB(target, target).inflate(8, 20, 8);

        h.assertTrue(TechniqueCaster.cast(L, p, id) == TechniqueCaster.Result.OK, "cast");
        // 낙하점 둘레의 원 안으로 니들이 떨어진다
        h.runAfterDelay(20, () -> {
            List<QiProjectile> needles = L.getEntitiesOfClass(QiProjectile.class, around);
            h.assertTrue(!needles.isEmpty(), "needles are falling");
            for (QiProjectile n : needles) {
                // A diameter of 7 means every needle must lie within 3.5 blocks horizontally of
                // the aim point, plus 0.001 slack.
                h.assertTrue(Math.hypot(n.getX() - target.x, n.getZ() - target.z) <= 3.5 + 1e-3,
                    "inside the circle: " + n.position());
                h.assertTrue(n.getDeltaMovement().y < 0 && n.getOwner() == p, "falling, the caster's");
            }
            // 좀비 바로 위에서 내리꽂는 니들
            Zombie under = fireproof(CombatGameTests.zombie(h, -4, 0));
            // Spawned 4 blocks above the zombie and moving down 1.5 per tick, the needle reaches
            // it in about 3 ticks.
            Vec3 above = under.position().add(0, 4, 0);
            QiProjectile one = QiProjectile.of(L, p, id, null, 3, Optional.empty(), above,
                new Vec3(0, -1.5, 0), 20);
            L.addFreshEntity(one);
            // 돌벽을 향해 옆으로 날린 니들
            QiProjectile wall = QiProjectile.of(L, p, id, null, 3, Optional.empty(),
                h.absoluteVec(new Vec3(1.5, 2.5, 7)), new Vec3(0, 0, 1.5), 20);
            L.addFreshEntity(wall);
            // Six ticks leaves both test needles time to hit; the message prints their state if
            // they did not.
            h.runAfterDelay(6, () -> {
                h.assertTrue(CombatGameTests.cut(under), "the needle cut the zombie under it");
                h.assertTrue(one.isRemoved() && wall.isRemoved(), "spent on the zombie and on the stone: "
                    + one.isRemoved() + one.position() + one.tickCount
                    + " / " + wall.isRemoved() + wall.position() + wall.tickCount
                    + " zombie " + under.position());
            });
        });
        // 시간이 지나면 니들은 모두 사라진다
        h.runAfterDelay(55, () -> {
            // By tick 55 every needle in the box must have hit something or timed out.
            List<QiProjectile> left = L.getEntitiesOfClass(QiProjectile.class, around);
            h.assertTrue(left.isEmpty(), "every needle is gone: " + left.stream()
                .map(n -> n.position() + " v" + n.getDeltaMovement() + " age" + n.tickCount).toList());
            CombatGameTests.done(h, p);
        });
    }

    /**
     * 이동기 — 대시 중엔 회피 판정. 막힘이 없으면 16블록 전진하고, 벽에 막히면 그 앞에서 멈춘다.
     */
    private static void dash(GameTestHelper h) {
        tickArea(h);
        ServerLevel L = h.getLevel();
        Identifier id = CoreGameTests.id("plum_fragrance_step");
        // Two dashing zombies in separate lanes: only the one at x 3 has a wall ahead of it.
        Zombie free = dasher(h, -3, id);
        Zombie blocked = dasher(h, 3, id);
        // The wall stands 5 blocks ahead in the x 4 column, three blocks tall.
        for (int y = 1; y <= 3; y++) h.setBlock(new BlockPos(4, y, 5), Blocks.STONE);
        ServerPlayer p = CombatGameTests.caster(h, 5, id);
        Vec3 freeStart = free.position();
        Vec3 blockedStart = blocked.position();
        // The player casts the same dash, to check the velocity push used for players.
        for (LivingEntity e : List.of(free, blocked, p)) {
            h.assertTrue(TechniqueCaster.cast(L, e, id) == TechniqueCaster.Result.OK, "cast");
        }
        // Tick 4 falls inside the dash, when the evade state should hold.
        h.runAfterDelay(1 + 3, () -> {
            // 대시 중에는 무적 프레임 — DODGE
            h.assertTrue(Defenses.defense(free, L.getGameTime()) == DamagePipeline.Defense.EVADE,
                "i-frames");
            // 플레이어는 속도를 줘서 앞으로 보낸다
            h.assertTrue(Math.abs(p.getDeltaMovement().z - 1.5) < 1e-6,
                "the player is sent 1.5 b/tick forward: " + p.getDeltaMovement());
        });
        // By tick 20 the dash is over and final positions are compared with the starting ones.
        h.runAfterDelay(5 + 15, () -> {
            double moved = free.position().z - freeStart.z;
            // The free zombie must gain 16 ± 0.3 blocks along z with no sideways drift.
            h.assertTrue(Math.abs(moved - 16) < 0.3 && Math.abs(free.getX() - freeStart.x) < 1e-6,
                "16 blocks forward, moved " + moved);
            double stopped = blocked.position().z - blockedStart.z;
            // The blocked zombie must have moved at least 1.5 blocks yet have its box end at or
            // before z 5, the near face of the wall.
            h.assertTrue(stopped > 1.5 && blocked.getBoundingBox().maxZ
                <= h.absoluteVec(new Vec3(0, 0, 5)).z + 1e-6, "stopped at the wall after " + stopped);
            CombatGameTests.done(h, p);
        });
    }

    private static Zombie dasher(GameTestHelper h, double x, Identifier technique) {
        Zombie z = CombatGameTests.zombie(h, x, 0);
        // Yaw and pitch 0 point the zombie along +z, the direction the distance checks measure.
        z.setYRot(0);
        z.setYHeadRot(0);
        z.setXRot(0);
        // Realm, qi and the learned technique are set so that TechniqueCaster accepts the cast
        // from a mob.
        MurimAttachments.update(z, c -> c.withRealm(5).withInnerQi(60).withQi(60).learn(technique));
        return z;
    }

    /** 테스트 원점 주위 72블록 안의 청크를 강제 로드 */
    static void tickArea(GameTestHelper h) {
        Vec3 o = h.absoluteVec(Vec3.ZERO);
        // Shifting right by 4 turns a block coordinate into a chunk coordinate and floors
        // negatives correctly; origin x 100 gives chunks 1 through 10.
        int x0 = ((int) Math.floor(o.x) - 72) >> 4;
        int x1 = ((int) Math.floor(o.x) + 72) >> 4;
        int z0 = ((int) Math.floor(o.z) - 72) >> 4;
        int z1 = ((int) Math.floor(o.z) + 72) >> 4;
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) h.getLevel().setChunkForced(x, z, true);
    }

    // ---- 도메인 ----------------------------------------------------------------

    private static void domainData(GameTestHelper h) {
        // Checks only registry contents, with no entities or ticks involved.
        RegistryAccess access = h.getLevel().registryAccess();
        var domains = access.lookupOrThrow(MurimRegistries.DOMAIN);
        for (String name : new String[]{
            "wood", "fire", "earth", "metal", "water",
            "eternal_blossom_domain", "monochrome", "blood", "green_forest_domain"}) {
            h.assertTrue(domains.containsKey(CoreGameTests.id(name)), "domain " + name + " loaded");
        }

        // 기술이 자신의 도메인을 가리킨다
        var tiered = access.lookupOrThrow(MurimRegistries.TECHNIQUE)
            .getValue(CoreGameTests.id("eternal_blossom_domain"));
        // Resolving the technique's domain must return the very instance held in the registry, not
        // an equal copy.
        Domain blossom = MurimRegistries.domain(access, CoreGameTests.id("eternal_blossom_domain"),
            tiered.base(), ElementTable.Element.WOOD);
        h.assertTrue(blossom == domains.getValue(CoreGameTests.id("eternal_blossom_domain")),
            "the technique names its domain");
        h.assertTrue(blossom.variant().orElseThrow() == ElementTable.Variant.WIND && blossom.push() > 0,
            "wood + wind");

        // 바닥 규칙
        h.assertTrue(blossom.rule(Blocks.DIRT.defaultBlockState()).pick(0.5f).is(Blocks.GRASS_BLOCK),
            "dirt becomes grass");
        // A null rule means the block is left unchanged.
        h.assertTrue(blossom.rule(Blocks.GRASS_BLOCK.defaultBlockState()) == null,
            "grass stays grass (no podzol)");
        BlockState log = blossom.rule(Blocks.OAK_LOG.defaultBlockState()).pick(0.1f);
        h.assertTrue(log.is(Blocks.CHERRY_LOG) && blossom.rule(Blocks.OAK_LOG.defaultBlockState()).keepProps(),
            "logs turn cherry, axis kept");
        // With a roll of 0.9 the stone rule yields null, so that stone stays.
        h.assertTrue(blossom.rule(Blocks.STONE.defaultBlockState()).pick(0.9f) == null,
            "45 % of stone stays");

        // 경지에 따른 등급
        h.assertTrue(DomainArchetype.tier(tiered.base(), 6) == 1
            && DomainArchetype.tier(tiered.base(), 7) == 2
            && DomainArchetype.tier(tiered.base(), 8) == 3,
            "tier 1 at realm 6 / 2 at 7 / 3 at 8");

        // 다른 도메인들의 연출 양식과 바닥 규칙
        Domain blood = domains.getValue(CoreGameTests.id("blood"));
        // The blood domain must have the blood style and also have a rule for grass.
        h.assertTrue(blood.style() == DomainState.Style.BLOOD
            && blood.rule(Blocks.GRASS_BLOCK.defaultBlockState()) != null, "blood grade + crimson");
        h.assertTrue(domains.getValue(CoreGameTests.id("monochrome")).style() == DomainState.Style.BW,
            "black and white");
        // For fire, water is turned into air at roll 0.5.
        h.assertTrue(domains.getValue(CoreGameTests.id("fire")).rule(Blocks.WATER.defaultBlockState())
            .pick(0.5f).isAir(), "fire evaporates water");

        // 녹색 숲 도메인 — 나무 속성, 흙에서 뿌리가 돋는다
        Domain thicket = domains.getValue(CoreGameTests.id("green_forest_domain"));
        // Roll 0 on dirt must give rooted dirt, and snare must be exactly 1.
        h.assertTrue(thicket.style() == DomainState.Style.GREEN_FOREST
            && thicket.element() == ElementTable.Element.WOOD && thicket.snare() == 1
            && thicket.rule(Blocks.DIRT.defaultBlockState()).pick(0f)
                .is(Blocks.ROOTED_DIRT),
            "green forest: wood thicket, roots from dirt");
        // Reaching here means every domain check passed, so the test ends at once.
        h.succeed();
    }

    /**
     * Gives 2400 ticks of fire resistance, so sunlight or fire cannot muddy the cut and alive
     * checks.
     */
    static Zombie fireproof(Zombie z) {
        z.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 2400));
        return z;
    }

}
