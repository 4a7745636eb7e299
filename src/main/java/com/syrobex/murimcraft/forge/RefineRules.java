/*
 * Pure refining rules with no world access: whether a refine may proceed and why not, whether the
 * item ascends from treasure to famous grade, and conversions for durability and cost. check tests
 * its conditions in a fixed order, so the first failing one is the reason reported.
 */
package com.syrobex.murimcraft.forge;

import java.util.List;
import java.util.Locale;

/**
 * 重铸裁定的纯逻辑:是否放行、拒绝原因、升品判定,以及耐久与费用的换算。
 */
public final class RefineRules {
    private RefineRules() {}

    /** {@link #check} 的裁定:OK 放行,其余各对应一条拒绝原因。 */
    public enum Refusal {
        OK, GRADE, RANK, CORE, REALM, ELEMENT, QI;
        public String key() { return "murimcraft.smithy.refine.refuse." + name().toLowerCase(Locale.ROOT); }
    }

    /**
     * @param grade    器品
     * @param rank     锻造段位
     * @param coreRealm 枢段(无枢为负)
     * @param element  枢与器是否同属
     * @param qi       此刻灵力
     * @param pourCost {@link ForgeRules.Refining#pourCost()}
     */
    public static Refusal check(ForgeGrade.Grade grade, int rank, int coreRealm,
                                boolean element, float qi, float pourCost, ForgeRules.Refining rules) {
        // This relies on Grade ordinals rising with rank: TREASURE and everything above it pass,
        // except DIVINE.
        if (grade.ordinal() < ForgeGrade.Grade.TREASURE.ordinal() || grade == ForgeGrade.Grade.DIVINE) {
            return Refusal.GRADE;
        }
        // Because of the order, a player with rank 3 and no core gets RANK, not CORE.
        if (rank < 4) return Refusal.RANK;
        // A negative realm means there is no core. It is tested before minRealm, so a coreless
        // player is never told REALM.
        if (coreRealm < 0) return Refusal.CORE;
        if (coreRealm < rules.minRealm()) return Refusal.REALM;
        if (!element) return Refusal.ELEMENT;
        if (qi < pourCost) return Refusal.QI;
        return Refusal.OK;
    }

    /**
     * 宝→名的升品裁定:须为宝器、段位至少 5、底料含名品、有灵火,
     * 且枢品达到 {@link ForgeRules.Refining#famousCore()}。
     */
    public static boolean ascends(ForgeGrade.Grade grade, int rank, List<ForgeGrade.Grade> metalGrades,
                                  boolean spiritFire, int coreQuality, ForgeRules.Refining rules) {
        // All five conditions must hold; any one failing keeps the grade.
        return grade == ForgeGrade.Grade.TREASURE && rank >= 5
                && metalGrades.contains(ForgeGrade.Grade.FAMOUS) && spiritFire
                && coreQuality >= rules.famousCore();
    }

    /**
     * 名器的品质:自身品质不得高于 {@link ForgeRules.Refining#famousQuality()},超出即取该上限。
     */
    public static ForgeGrade.Quality famousQuality(ForgeGrade.Quality own, ForgeRules.Refining rules) {
        // Compares by ordinal, so a quality later in the enum than the cap is replaced by the cap.
        return own.ordinal() > rules.famousQuality().ordinal() ? rules.famousQuality() : own;
    }

    /**
     * 按前后比值缩放耐久上限,至少为 1;任一值不为正时原样返回。
     */
    public static int rescaledDurability(int max, float before, float after) {
        if (before <= 0 || after <= 0) return max;
        // Example: max 100, before 2.0, after 3.0 gives 150. Max 1 with after/before of 0.1 rounds
        // to 0 and is raised to 1.
        return Math.max(1, Math.round(max * after / before));
    }

    /**
     * 改刻费:原价乘以比例后向上取整,至少 1 两;原价不为正时为 0。
     */
    public static int reforgeTaels(int taels, float share) {
        if (taels <= 0) return 0;
        // Example: 10 taels at share 0.25 gives 2.5, rounded up to 3. 1 tael at 0.1 gives 0.1,
        // rounded up to 1.
        return Math.max(1, (int) Math.ceil(taels * share));
    }
}
