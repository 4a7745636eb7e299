package com.syrobex.murimcraft.npc;

import com.syrobex.murimcraft.combat.DamagePipeline;
import com.syrobex.murimcraft.combat.style.MartialStyle;
import com.syrobex.murimcraft.data.Progression;

/**
 * A simulated duel between an NPC and a player of given realms, worked out from stat sheets.
 *
 * Each blow is scaled by {@link DamagePipeline#realmFactor} and then reduced by the defender's
 * armor, using the bodies {@link NpcBody} describes. Martial styles can reshape the blows: each
 * side's rate scales with its style's offense and is reduced by the foe's guard.
 *
 * Pure: nothing here touches the world.
 */
public final class NpcDuel {
    /**
     * A winner left with this fraction of its health or less counts as an even outcome.
     *
     * @see #finish
     */
    public static final float PYRRHIC = 0.35f;

    /** Upper bound on the number of exchanged rounds. */
    public static final int MAX_ROUNDS = 64;

    /** How the duel ended. */
    public enum Outcome {
        /** The NPC stands and the player is down. */
        NPC_WINS,

        /** The player stands and the NPC is down. */
        PLAYER_WINS,

        /** Both stand, both fall, or the winner is left too weak. */
        EVEN
    }

    /**
     * The result of a duel.
     *
     * @param rounds the number of exchanges fought
     */
    public record Result(
            Outcome outcome,
            float npcHealth,
            float playerHealth,
            int rounds) {
    }

    private NpcDuel() {}

    /**
     * What a blow leaves after armor. Non-positive or non-finite damage gives zero; non-positive or
     * non-finite armor leaves the blow unchanged.
     */
    public static float afterArmor(float damage, float armor) {
        if (damage <= 0f || !Float.isFinite(damage)) return 0f;
        if (armor <= 0f || !Float.isFinite(armor)) return damage;
        // The armor share stays between a fifth of the armor and 20. For example, damage 10
        // against armor 10 gives a share of 5, so the blow is cut by 20% to 8.
        float amount = Math.clamp(armor - damage / 2f, armor * 0.2f, 20f);
        // Since the share is at most 20, armor removes no more than 80% of a blow.
        return damage * (1f - amount / 25f);
    }

    /** The damage each side deals the other in one exchange. */
    public record Exchange(float npcToPlayer, float playerToNpc) {}

    /**
     * The blows of one exchange: each side's attack damage scaled by the realm factor against the
     * other, then reduced by the other's armor.
     */
    public static Exchange exchange(Progression progression, int npcRealm, int playerRealm) {
        NpcBody npc = NpcBody.of(progression, npcRealm);
        NpcBody player = NpcBody.player(progression, playerRealm);
        float npcBlow = afterArmor(
                DamagePipeline.realmFactor(npcRealm, playerRealm) * npc.attackDamage(),
                player.armor());
        float playerBlow = afterArmor(
                DamagePipeline.realmFactor(playerRealm, npcRealm) * player.attackDamage(),
                npc.armor());
        return new Exchange(npcBlow, playerBlow);
    }

    /**
     * Fight exchanges until one side is down or {@link #MAX_ROUNDS} is reached, then settle the
     * outcome through {@link #finish}.
     */
    public static Result fight(Progression progression, int npcRealm, int playerRealm) {
        NpcBody npc = NpcBody.of(progression, npcRealm);
        NpcBody player = NpcBody.player(progression, playerRealm);
        // Both blows are fixed for the whole duel, since every round repeats the same exchange.
        Exchange blow = exchange(progression, npcRealm, playerRealm);

        float npcHp = npc.maxHealth();
        float playerHp = player.maxHealth();
        int rounds = 0;
        // If both blows are zero, the loop runs all MAX_ROUNDS and ends even with both standing.
        while (rounds < MAX_ROUNDS && npcHp > 0f && playerHp > 0f) {
            rounds++;
            // Both sides strike simultaneously.
            npcHp -= blow.playerToNpc();
            // Because both blows land in the same round, both sides can fall together, and finish
            // calls that even.
            playerHp -= blow.npcToPlayer();
        }
        return finish(npc.maxHealth(), player.maxHealth(), npcHp, playerHp, rounds);
    }

    /**
     * Settle the outcome from the remaining health. Both standing or both down is even; a lone
     * survivor at or below {@link #PYRRHIC} of its health is also even.
     */
    static Result finish(float npcMax, float playerMax, float npcHp, float playerHp, int rounds) {
        boolean npcUp = npcHp > 0f;
        boolean playerUp = playerHp > 0f;
        if (npcUp == playerUp) {
            return new Result(Outcome.EVEN, Math.max(0f, npcHp), Math.max(0f, playerHp), rounds);
        }
        // Only the survivor's share of its health is used. For example, 30 left of 100 is 0.3,
        // which is at most PYRRHIC, so the result is even.
        float left = npcUp ? npcHp / npcMax : playerHp / playerMax;
        if (left <= PYRRHIC) return new Result(Outcome.EVEN, Math.max(0f, npcHp), Math.max(0f, playerHp), rounds);
        return new Result(
                npcUp ? Outcome.NPC_WINS : Outcome.PLAYER_WINS,
                Math.max(0f, npcHp),
                Math.max(0f, playerHp),
                rounds);
    }

    /**
     * {@link #exchange(Progression, int, int)} reshaped by both sides' styles: each blow scales by
     * the attacker's {@link #styleRate} and is reduced by the defender's {@link #guardShare}.
     */
    public static Exchange exchange(
            Progression progression, int npcRealm, int playerRealm, MartialStyle npcStyle, MartialStyle playerStyle) {
        Exchange plain = exchange(progression, npcRealm, playerRealm);
        return new Exchange(
                plain.npcToPlayer() * styleRate(npcStyle) * (1f - guardShare(playerStyle)),
                plain.playerToNpc() * styleRate(playerStyle) * (1f - guardShare(npcStyle)));
    }

    /** A style's offense multiplier: its power, raised by a fifth of its momentum above one. */
    public static float styleRate(MartialStyle s) {
        // For example, power 1.2 and momentum 2 give 1.2 × 1.2 = 1.44. A momentum below 1 lowers
        // the rate.
        return s.moves().power() * (1f + 0.2f * (s.moves().momentum() - 1f));
    }

    /**
     * The share of an incoming blow a style's guard removes, from its guard bias, guard reduction
     * and parry skill, clamped to at most 0.6.
     */
    public static float guardShare(MartialStyle s) {
        return Math.clamp(
                s.ai().guardBias() * (0.55f + s.guard().reduction()) * (0.6f + s.ai().parrySkill() * 0.4f),
                0f,
                0.6f);
    }

    /**
     * Style {@code a}'s damage rate over style {@code b}'s at equal realm, clamped to 0.25..4.
     * When {@code b} deals nothing the answer is 4, or 1 when neither deals anything.
     */
    public static float styleEdge(Progression progression, int realm, MartialStyle a, MartialStyle b) {
        Exchange x = exchange(progression, realm, realm, a, b);
        // The NPC side of the exchange plays a and the player side plays b, so the ratio is a's
        // damage over b's.
        if (x.playerToNpc() > 0f) return Math.clamp(x.npcToPlayer() / x.playerToNpc(), 0.25f, 4f);
        return x.npcToPlayer() > 0f ? 4f : 1f;
    }
}
