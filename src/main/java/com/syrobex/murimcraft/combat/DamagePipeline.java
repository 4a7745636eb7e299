package com.syrobex.murimcraft.combat;

import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.ElementTable.Element;
import com.syrobex.murimcraft.data.ElementTable.Relation;
import com.syrobex.murimcraft.data.Progression;

import java.util.Optional;

/**
 * 傷害管線（純函式）。
 *
 * <pre>   最終傷害 = 基額 × 五行係數 × 境界係數 × 增傷 buff × 減傷 buff</pre>
 *
 * <p>五行克制取自 {@link ElementTable}；招式基額由 {@link #techniqueBase} 依熟度內插而出。
 * 守方閃避則傷害歸零。buff 缺省為 1.0，即不增不減。
 */
public final class DamagePipeline {

    /** 境界每差一級，傷害增減之比例。 */
    public static final float REALM_STEP = 0.10f;

    /** 境界係數之下限與上限。 */
    public static final float REALM_MIN = 0.5f;
    public static final float REALM_MAX = 1.5f;

    /** 守方之防禦狀態。 */
    public enum Defense {
        /** 無防禦。 */
        NONE,
        /** 閃避：傷害歸零。 */
        EVADE
    }

    /**
     * 一擊之入參。未知之項其係數為中性。
     *
     * @param base             基額
     * @param attackerElement  攻方五行，或無
     * @param defenderElement  守方五行，或無
     * @param attackerRealm    攻方境界，未知 -1
     * @param defenderRealm    守方境界，未知 -1
     * @param outgoing         攻方增傷乘數，無=1
     * @param incoming         守方減傷乘數，無=1
     * @param defense          守方防禦狀態。{@link Defense#EVADE} 則傷害歸零。
     */
    public record Hit(float base,
                      Optional<Element> attackerElement,
                      Optional<Element> defenderElement,
                      int attackerRealm,
                      int defenderRealm,
                      float outgoing,
                      float incoming,
                      Defense defense) {
        public static Hit plain(float base) {
            return new Hit(base, Optional.empty(), Optional.empty(), -1, -1, 1f, 1f, Defense.NONE);
        }

        public Hit withElements(Optional<Element> atk, Optional<Element> def) {
            return new Hit(base, atk, def, attackerRealm, defenderRealm, outgoing, incoming, defense);
        }

        public Hit withRealms(int atk, int def) {
            return new Hit(base, attackerElement, defenderElement, atk, def, outgoing, incoming, defense);
        }

        public Hit withBuffs(float out, float in) {
            return new Hit(base, attackerElement, defenderElement, attackerRealm, defenderRealm, out, in, defense);
        }

        public Hit withDefense(Defense d) {
            return new Hit(base, attackerElement, defenderElement, attackerRealm, defenderRealm, outgoing, incoming, d);
        }
    }

    /** 結算結果，附五行關係與各係數。 */
    public record Result(float amount,
                         Optional<Relation> relation,
                         float elementFactor,
                         float tierFactor,
                         float buffFactor,
                         Defense defense) {
        public boolean landed() {
            return amount > 0f;
        }
    }

    private DamagePipeline() {}

    /**
     * 招式基額：依熟度在該境界之 {@code damage_min → damage_max} 間線性內插，再乘 {@code damageScale}。
     *
     * @param realm   施法者之境界（0–9），越界則夾入
     * @param mastery 熟度 0–1，越界則夾入
     */
    public static float techniqueBase(Progression progression, int realm, float mastery, float damageScale) {
        // The realm is clamped to 0–9, which assumes the progression list holds at least 10
        // entries.
        var r = progression.realms().get(Math.clamp(realm, 0, 9));
        float m = Math.clamp(mastery, 0f, 1f);
        return (r.damageMin() + (r.damageMax() - r.damageMin()) * m) * damageScale;
    }

    /**
     * 近戰加成：此境界之 {@code damage_min} 較第 0 境多出之量，不小於 0。
     * 無進境資料或境界 ≤ 0 則為 0。
     */
    public static float meleeBonus(Progression progression, int realm) {
        if (progression == null || realm <= 0) return 0f;
        var realms = progression.realms();
        // The bonus is measured against realm 0. For example, damageMin values of 2 and 7 give a
        // bonus of 5. Realms above the end of the list are clamped to the last entry.
        return Math.max(0f, realms.get(Math.clamp(realm, 0, realms.size() - 1)).damageMin()
                - realms.get(0).damageMin());
    }

    /**
     * 境界係數：每差一境 ±{@link #REALM_STEP}，夾於 {@link #REALM_MIN} 與 {@link #REALM_MAX} 之間；
     * 任一方境界未知則為 1。
     */
    public static float realmFactor(int attackerRealm, int defenderRealm) {
        if (attackerRealm < 0 || defenderRealm < 0) return 1f;
        // Each realm of difference adds or removes 10%, clamped to the range 0.5 to 1.5. A
        // difference of +3 gives 1.3, and +7 is capped at 1.5.
        return Math.clamp(1f + REALM_STEP * (attackerRealm - defenderRealm), REALM_MIN, REALM_MAX);
    }

    /**
     * 算一擊之傷害。基額非有限數則視為 0。
     *
     * @param table 五行克制表
     * @param hit   入參
     */
    public static Result apply(ElementTable table, Hit hit) {
        // NaN, infinite and negative bases all become 0, so the result is never negative.
        float amount = Math.max(0f, Float.isFinite(hit.base) ? hit.base : 0f);

        // ① 五行生剋（雙方五行皆知時才計）
        Optional<Relation> relation = Optional.empty();
        float element = 1f;
        if (hit.attackerElement.isPresent() && hit.defenderElement.isPresent()) {
            relation = Optional.of(table.relation(hit.attackerElement.get(), hit.defenderElement.get()));
            element = table.damageFactor(hit.attackerElement.get(), hit.defenderElement.get());
        }
        amount *= element;

        // ② 境界差
        float tier = realmFactor(hit.attackerRealm, hit.defenderRealm);
        amount *= tier;

        // ③④ Buff
        float buffs = Math.max(0f, hit.outgoing) * Math.max(0f, hit.incoming);
        amount *= buffs;

        // ⑤ 閃避：各係數照算，唯傷害歸零。
        if (hit.defense == Defense.EVADE) amount = 0f;

        // The factors are returned even on an evade, so callers can still inspect the relation and
        // the multipliers.
        return new Result(amount, relation, element, tier, buffs, hit.defense);
    }
}
