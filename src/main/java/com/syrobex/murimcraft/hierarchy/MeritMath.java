package com.syrobex.murimcraft.hierarchy;

import java.util.List;

/** Merit arithmetic, no Minecraft type involved. */
public final class MeritMath {
    private MeritMath() {
    }

    /**
     * One-time breakthrough merit for realm N: granted only while bit N of the persistent mask is
     * unset. Realms outside the table or the mask grant nothing.
     */
    public static int realmGrant(List<Integer> table, int realm, int grantedMask) {
        // Realms at or above 31 are refused so that 1 << realm never reaches the sign bit.
        if (realm < 0 || realm >= Integer.SIZE - 1 || realm >= table.size()) return 0;
        if ((grantedMask & (1 << realm)) != 0) return 0;
        // A negative table entry grants 0.
        return Math.max(0, table.get(realm));
    }

    /** The mask with this realm's bit set. */
    public static int maskWith(int mask, int realm) {
        // An out-of-range realm leaves the mask unchanged, matching realmGrant.
        return realm < 0 || realm >= Integer.SIZE - 1 ? mask : mask | (1 << realm);
    }

    /** Kill merit from the victim's realm and the realm gap to the killer, never below the minimum. */
    public static int killMerit(Hierarchy.KillRules rules, int killerRealm, int victimRealm) {
        int gap = victimRealm - killerRealm;
        // Example with the default rules: killer at realm 3, victim at 5, so the gap is 2: 10 +
        // 5*8 + 2*12 = 74. Killer at 5, victim at 2, gap -3: 10 + 16 - 3*4 = 14. Killer at 8,
        // victim at 0: 10 - 32 = -22, which is raised to the minimum of 1.
        int merit = rules.base() + victimRealm * rules.perVictimRealm()
                + gap * (gap > 0 ? rules.strongerPerRealm() : rules.weakerPerRealm());
        return Math.max(rules.minimum(), merit);
    }

    public static boolean onCooldown(Long last, long now, int cooldownTicks) {
        // A null last means no earlier kill; a cooldown of 0 turns the cooldown off. A last time
        // later than now counts as off cooldown.
        return last != null && cooldownTicks > 0 && now >= last && now - last < cooldownTicks;
    }

    /**
     * Whether a kill tallies merit at all: only for a member, not on self or the own sect, only
     * when the alliance condition holds and the cooldown has run out.
     */
    public static boolean killPays(boolean member, boolean self, boolean ownSect, boolean alliance,
                                   Long last, long now, int cooldownTicks) {
        return member && !self && !ownSect && alliance && !onCooldown(last, now, cooldownTicks);
    }

    /**
     * Flat kill merit: an enemy commoner pays unless on cooldown, a monster always pays,
     * anything else pays nothing.
     * @return the payout, 0 for nothing.
     */
    public static int flatKillMerit(Hierarchy.KillRules rules, boolean member,
                                    boolean self, boolean commonerOfEnemy, boolean monster,
                                    Long last, long now) {
        if (!member || self) return 0;
        // Only the commoner payout checks the cooldown; a monster kill pays every time.
        if (commonerOfEnemy) return onCooldown(last, now, rules.cooldownTicks()) ? 0 : rules.commoner();
        if (monster) return rules.monster();
        return 0;
    }
}
