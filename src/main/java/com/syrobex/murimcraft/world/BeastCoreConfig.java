/*
 * Tunable numbers for beast cores, kept in one record so BeastCore.config can be swapped whole.
 * dropChance rises linearly, e.g. 0.03 at tier 2 and 0.06 at tier 5 by default.
 */
package com.syrobex.murimcraft.world;

public record BeastCoreConfig(
        int timerTicks,
        int drainTicks,
        int fuseTicks,
        float explosionPower,
        /** 有兽核可掉的最低层。 */
        int firstQuality,
        /** {@link #firstQuality} 那层的掉率。 */
        float baseChance,
        /** 每高一层增加的掉率。 */
        float chancePerRealm,
        float rewardFactor) {
    public static final BeastCoreConfig DEFAULT = new BeastCoreConfig(
            6000,
            2700, 200, 4.0F, 2, 0.03F, 0.01F, 2.0F);

    /** 纯公式，不碰游戏类型。 */
    public float dropChance(int realm) {
        return realm < firstQuality ? 0 : baseChance + chancePerRealm * (realm - firstQuality);
    }
}
