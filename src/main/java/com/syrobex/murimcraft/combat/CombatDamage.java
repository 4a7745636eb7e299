/*
 * Works out martial combat damage on the server and applies it to the target. It reads each side's
 * five-element affinity and realm, multiplies in technique, insight, physique and buff factors,
 * and passes the result through DamagePipeline.apply. A hit that lands is dealt under one of two
 * custom damage types. technique and martial follow the same order: the spares check, a defense
 * lookup, the multipliers, the pipeline, then hurtServer. blow and techniqueBlow only compute a
 * number from plain hits with no target, so elements, realms and defender buffs stay neutral.
 * Pairs protected by WarBodies.spares get the shared zero result No, and the target is never
 * touched.
 */
package com.syrobex.murimcraft.combat;

import com.syrobex.murimcraft.buff.BuffManager;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.Cultivators;
import com.syrobex.murimcraft.cultivation.Insight;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.qi.QiTypes;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.MurimRegistries;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.healer.TechniqueClash;
import com.syrobex.murimcraft.physique.Physiques;
import com.syrobex.murimcraft.stats.Stats;
import com.syrobex.murimcraft.war.WarBodies;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.jspecify.annotations.Nullable;

/**
 * 武道戰鬥之傷害落地：讀攻守雙方之五行與境界，交 {@link DamagePipeline} 算定，
 * 再以自訂傷害型別落於目標。
 *
 * <p>{@link WarBodies#spares} 所護之雙方互不受傷。
 */
public final class CombatDamage {

    /** 招式傷害之自訂型別。 */
    public static final ResourceKey<DamageType> TECHNIQUE =
            ResourceKey.create(Registries.DAMAGE_TYPE,
                    Identifier.fromNamespaceAndPath("murimcraft", "technique"));

    /** 徒手/器物傷害之自訂型別，與招式傷害分型。 */
    public static final ResourceKey<DamageType> MARTIAL =
            ResourceKey.create(Registries.DAMAGE_TYPE,
                    Identifier.fromNamespaceAndPath("murimcraft", "martial"));

    private CombatDamage() {}

    /** 五行表（取自已載入之登錄）。 */
    public static ElementTable elements(ServerLevel level) {
        // Each damage path looks the table up again from the level's registry access rather than
        // caching it, and lookupOrThrow throws if the element table registry is absent.
        return level.registryAccess().lookupOrThrow(MurimRegistries.ELEMENT_TABLE)
                .getValue(MurimRegistries.WU_XING);
    }

    /**
     * 此身所屬之五行。
     *
     * <p>已習內功之玩家取其功法氣型之五行（{@link QiTypes#methodType}）；其餘取所屬門派之五行。
     * 無修為資料則無。
     */
    public static Optional<ElementTable.Element> element(ElementTable table, LivingEntity entity) {
        // An entity without the cultivation attachment has no element at all, and DamagePipeline
        // computes the element factor only when both sides have one.
        if (!entity.hasData(MurimAttachments.CULTIVATION)) return Optional.empty();
        // 已習內功之玩家：取功法氣型之五行。
        if (entity instanceof net.minecraft.world.entity.player.Player
                && CultivationMethods.has(entity)) {
            // Only players who know a cultivation method take their method's qi-type element; mobs
            // always fall through to the sect branch.
            var reg = entity.registryAccess();
            return QiTypes.get(reg, QiTypes.methodType(entity)).element();
        }
        // No sect gives empty, and so does a sect missing from table.sects(), because Optional.map
        // turns a null lookup into empty.
        return MurimAttachments.get(entity).sect()
                .map(table.sects()::get)
                .map(ElementTable.Affinity::element);
    }

    /** 此身之境界。有 NPC 位階之生物取其修者境界；其餘取修為資料之境界，無則 -1。 */
    public static int realm(LivingEntity entity) {
        // A mob with an NPC tier standing takes its realm from Cultivators and ignores any
        // attachment; -1 marks an unknown realm, which realmFactor treats as a neutral factor of
        // 1.
        if (entity instanceof net.minecraft.world.entity.Mob m
                && com.syrobex.murimcraft.npc.NpcTiers.standing(m) != null) {
            return Cultivators.realm(m);
        }
        return entity.hasData(MurimAttachments.CULTIVATION)
                ? MurimAttachments.get(entity).realm()
                : -1;
    }

    /**
     * 普通攻擊之傷害。
     *
     * <p>傷害 ＝ 原版攻擊力；有境界者再加內功近戰加成（{@link DamagePipeline#meleeBonus}，
     * 依運功之份經 {@link Stats#strikeBonus} 折算），最後乘攻方之增傷 buff。
     */
    public static float blow(ServerLevel level, LivingEntity attacker) {
        float base = (float) attacker.getAttributeValue(Attributes.ATTACK_DAMAGE);
        int realm = realm(attacker);
        // Realm 0 or unknown (-1) skips the bonus; meleeBonus would return 0 for these anyway.
        if (realm > 0) {
            Progression prog = Defenses.progression(level);
            // The realm bonus is scaled by the attacker's circulation melee share before
            // strikeBonus converts it; for example, a meleeBonus of 4 with a share of 0.5 passes
            // 2.
            float use = DamagePipeline.meleeBonus(prog, realm)
                    * com.syrobex.murimcraft.cultivation.Circulation.meleeShare(attacker);
            base += com.syrobex.murimcraft.stats.Stats.strikeBonus(attacker, use);
        }
        // A plain hit has no elements or realms and an incoming factor of 1, so only the
        // attacker's outgoing buff changes the amount; a negative or non-finite base comes out as
        // 0.
        return DamagePipeline.apply(elements(level),
                DamagePipeline.Hit.plain(base).withBuffs(
                        BuffManager.get(attacker).outgoing(), 1.0f)).amount();
    }

    /**
     * 招式之力：{@code base × 招式係數 × 攻方增傷 buff}。
     *
     * <p>不計五行克制、境界之差與守方減傷。
     */
    public static float techniqueBlow(ServerLevel level, LivingEntity caster, float base) {
        // Only the stat technique factor is applied here; the insight and physique multipliers
        // used by technique are not.
        base *= Stats.techniqueFactor(caster);
        return DamagePipeline.apply(elements(level),
                DamagePipeline.Hit.plain(base).withBuffs(
                        BuffManager.get(caster).outgoing(), 1.0f)).amount();
    }

    /**
     * 組一擊之入參：雙方五行（攻方未給則自取）、雙方境界與雙方 buff。
     */
    public static DamagePipeline.Hit hit(ElementTable table,
            LivingEntity attacker, LivingEntity target, float base,
            Optional<ElementTable.Element> attackerElement) {
        // The lambda computes the attacker's own element only when no element was supplied, so a
        // supplied element always wins over the affinity.
        return DamagePipeline.Hit.plain(base)
                .withElements(attackerElement.or(() -> element(table, attacker)), element(table, target))
                .withRealms(realm(attacker), realm(target))
                .withBuffs(BuffManager.get(attacker).outgoing(), BuffManager.get(target).incoming());
    }

    /** 以招式擊 {@code target}，無套路。 */
    public static DamagePipeline.Result technique(ServerLevel level,
            LivingEntity attacker, LivingEntity target, float base,
            Optional<ElementTable.Element> attackerElement) {
        return technique(level, attacker, target, base, attackerElement, Optional.empty());
    }

    /**
     * 以招式擊 {@code target}；{@code attackerVariant} 為攻方之套路，交 {@link Physiques} 計。
     * 命中則以 {@link #TECHNIQUE} 型別落傷。
     */
    public static DamagePipeline.Result technique(ServerLevel level,
            LivingEntity attacker, LivingEntity target, float base,
            Optional<ElementTable.Element> attackerElement,
            Optional<ElementTable.Variant> attackerVariant) {
        // The spares check comes first, so protected pairs skip TechniqueClash and all the
        // lookups.
        if (WarBodies.spares(attacker, target)) return No;
        ElementTable table = elements(level);
        long now = level.getGameTime();
        // The clash hook sees the raw base before any multiplier and before the pipeline, so it
        // runs even when the hit is later evaded.
        TechniqueClash.onHit(level, attacker, target, base);
        var def = Defenses.defense(target, now);
        // The five multipliers stack in sequence; for example, 10 × 1.2 × 1.0 × 1.1 × 0.9 × 1.0
        // gives 11.88 before the pipeline adds the element, realm, buff and evade factors.
        base *= Stats.techniqueFactor(attacker);
        base *= Insight.techniqueFactor(attacker);
        base *= Physiques.outgoing(attacker, attackerElement, attackerVariant);
        base *= Physiques.incoming(target, attackerElement, attackerVariant);
        base *= Physiques.versus(attacker, target);
        var result = DamagePipeline.apply(table,
                hit(table, attacker, target, base, attackerElement).withDefense(def));
        // A hit lands only when the amount is above 0, so an evaded hit or one reduced to zero
        // never calls hurtServer.
        if (result.landed()) {
            var dsrc = new DamageSource(
                    level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(TECHNIQUE),
                    attacker);
            // 清受擊冷卻，使連續之招皆可落傷。
            target.damageCooldownTime = 0;
            // The target is hurt with the pipeline amount, with the attacker as both the causing
            // and the direct entity.
            target.hurtServer(level, dsrc, result.amount());
        }
        return result;
    }

    /**
     * 徒手/器物擊敵，無直接來源。命中則以 {@link #MARTIAL} 型別落傷。
     *
     * @param attackerVariant 攻方之套路（{@code Optional.empty()} 則無）。
     */
    public static DamagePipeline.Result martial(ServerLevel level,
            LivingEntity attacker, LivingEntity target, float base,
            Optional<ElementTable.Element> attackerElement,
            Optional<ElementTable.Variant> attackerVariant) {
        // Passing null as direct gives a damage source with the attacker alone.
        return martial(level, attacker, null, target, base, attackerElement, attackerVariant);
    }

    /** 帶直接來源（如投射物）之一擊，無套路。{@code direct} 為 null 則來源只有攻者。 */
    public static DamagePipeline.Result martial(ServerLevel level,
            LivingEntity attacker, @Nullable Entity direct, LivingEntity target, float base,
            Optional<ElementTable.Element> attackerElement) {
        return martial(level, attacker, direct, target, base, attackerElement, Optional.empty());
    }

    private static DamagePipeline.Result martial(ServerLevel level,
            LivingEntity attacker, @Nullable Entity direct, LivingEntity target, float base,
            Optional<ElementTable.Element> attackerElement,
            Optional<ElementTable.Variant> attackerVariant) {
        // Martial hits skip TechniqueClash and the stat and insight technique factors; only the
        // physique multipliers scale the base.
        if (WarBodies.spares(attacker, target)) return No;
        ElementTable table = elements(level);
        var def = Defenses.defense(target, level.getGameTime());
        base *= Physiques.outgoing(attacker, attackerElement, attackerVariant);
        base *= Physiques.incoming(target, attackerElement, attackerVariant);
        base *= Physiques.versus(attacker, target);
        var result = DamagePipeline.apply(table,
                hit(table, attacker, target, base, attackerElement).withDefense(def));
        if (result.landed()) {
            var reg = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE);
            // With a direct entity such as a projectile, that entity becomes the direct source and
            // the attacker the causing one.
            var dsrc = direct != null
                    ? new DamageSource(reg.getOrThrow(MARTIAL), direct, attacker)
                    : new DamageSource(reg.getOrThrow(MARTIAL), attacker);
            // The receive cooldown is cleared for the same reason as in technique, so successive
            // martial hits are not swallowed.
            target.damageCooldownTime = 0;
            target.hurtServer(level, dsrc, result.amount());
        }
        return result;
    }

    /** 雙方受 {@link WarBodies#spares} 所護時之零傷結果。 */
    private static final DamagePipeline.Result No =
            new DamagePipeline.Result(0, Optional.empty(), 1, 1, 1, DamagePipeline.Defense.NONE);
}
