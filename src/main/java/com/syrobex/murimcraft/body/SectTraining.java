package com.syrobex.murimcraft.body;

import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.qi.AmbientQi;
import com.syrobex.murimcraft.tang.MechanismShot;
import com.syrobex.murimcraft.tang.TangTraps;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

/**
 * Sect training acts: iron-sand strikes, the wooden lane, plum stakes, trap blows and thrown
 * weapons. Each credits {@link BodyTraining} with its kind's gains from {@link BodyRules}.
 */
public final class SectTraining {

    private SectTraining() {
    }

    /** On the sect's own ground: where the ambient qi belongs to the player's sect. */
    public static boolean atHome(ServerPlayer p) {
        Optional<Identifier> sect = MurimAttachments.get(p).sect();
        if (sect.isEmpty()) return false;
        // A player without a sect is never at home, even where ambient qi has no owner.
        return AmbientQi.ownerAt(p).filter(sect.get()::equals).isPresent();
    }

    /** A bare-handed strike, charged full and not too soon after the last one. */
    public static boolean ironSand(ServerPlayer p, float strength) {
        BodyRules rules = Bodies.rules(p);
        BodyRules.Training t = rules.training();
        BodyTraining.Acc a = BodyTraining.acc(p);
        long now = p.level().getGameTime();
        boolean charged = strength >= t.strikeStrength();
        // Reset before the checks so a refused strike still restarts the charge, keeping spam from
        // ever counting.
        p.resetAttackStrengthTicker(); // the interval this strike used starts now, tool or none
        // Uncharged, armed or too-soon strikes give nothing and leave lastStrike untouched, so the
        // cooldown runs from the last counted strike.
        if (!charged || !p.getMainHandItem().isEmpty() || now - a.lastStrike < t.strikeTicks()) {
            return false;
        }
        a.lastStrike = now;
        BodyRules.Kind k = rules.kind("iron_sand");
        BodyTraining.add(p, "iron_sand", k.external(), k.internal(), k.strain());
        return true;
    }

    /**
     * A visit to a lane post. Once enough distinct posts were visited within the lane's time
     * window, the lap counts.
     */
    public static void lane(ServerPlayer p, BlockPos post) {
        BodyRules rules = Bodies.rules(p);
        BodyRules.Place pl = rules.training().place();
        BodyTraining.Acc a = BodyTraining.acc(p);
        long now = p.level().getGameTime();
        Iterator<Map.Entry<BlockPos, Long>> it = a.lane.entrySet().iterator();
        while (it.hasNext()) {
            // Visits older than the window drop out first, so only posts seen within laneSeconds ×
            // 20 ticks count toward the lap.
            if (now - it.next().getValue() > pl.laneSeconds() * 20L) it.remove();
        }
        // Removing before putting renews the post's time; revisiting one post never adds a second
        // entry.
        a.lane.remove(post);
        // Stored immutable because the given position may be a mutable one that the caller changes
        // later.
        a.lane.put(post.immutable(), now);
        if (a.lane.size() < pl.lanePosts()) return;
        // The lap is walked: start over.
        a.lane.clear();
        BodyRules.Kind k = rules.kind("wooden_lane");
        BodyTraining.add(p, "wooden_lane", k.external(), k.internal(), k.strain());
        p.sendSystemMessage(Component.translatable("murimcraft.body.lane.done"), true);
    }

    /**
     * Standing on a plum stake: a step from another stake at least the stake gap away, within
     * three seconds of the last one, counts.
     */
    static void stakes(ServerPlayer p, BodyRules rules) {
        if (!p.onGround()) return;
        // Checks just under the feet so standing on top of a stake finds the stake block itself.
        BlockPos below = BlockPos.containing(p.getX(), p.getY() - 0.2, p.getZ());
        if (!(p.level().getBlockState(below).getBlock() instanceof PlumStakeBlock)) return;
        BodyTraining.Acc a = BodyTraining.acc(p);
        long now = p.level().getGameTime();
        BodyRules.Place pl = rules.training().place();
        // 60 ticks is three seconds; the 0.001 slack lets a gap exactly equal to stakeGap pass
        // despite square-root rounding.
        if (a.stake != null && !a.stake.equals(below) && now - a.stakeAt <= 60
                && Math.sqrt(a.stake.distSqr(below)) >= pl.stakeGap() - 0.001) {
            BodyRules.Kind k = rules.kind("stake_step");
            BodyTraining.add(p, "stake_step", k.external(), k.internal(), k.strain());
        }
        // Every landing on a stake becomes the new origin, counted or not.
        a.stake = below.immutable();
        a.stakeAt = now;
    }

    /** Damage from Tang traps: a blast in progress or a mechanism shot. */
    public static boolean trap(DamageSource source) {
        return TangTraps.blasting() || source.getDirectEntity() instanceof MechanismShot;
    }

    /** Health lost to a trap trains in proportion, unless it started below the health floor. */
    public static void trapBlow(ServerPlayer p, float hp) {
        BodyRules rules = Bodies.rules(p);
        BodyRules.Training t = rules.training();
        // health plus hp is the health before the blow; below hpFloor of max health nothing
        // trains. Gains scale with hp, so 4 health lost gives four times the per-point gain.
        if (p.getHealth() + hp < t.hpFloor() * p.getMaxHealth()) return;
        BodyRules.Kind k = rules.kind("trap_forest");
        BodyTraining.add(p, "trap_forest", k.external() * hp, k.internal() * hp, k.strain() * hp);
    }

    /** A thrown weapon that landed. */
    static void thrownLanded(ServerPlayer p) {
        BodyRules.Kind k = Bodies.rules(p).kind("thrown_landed");
        BodyTraining.add(p, "thrown_landed", k.external(), k.internal(), k.strain());
    }
}
