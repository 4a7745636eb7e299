package com.syrobex.murimcraft.cultivation;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;

/** Handlers for the side effects cultivation methods declare. */
public final class MethodEffects {

    /** Side effect that may throw the practitioner into qi deviation; the chance grows with the
     *  heart demon's meter. */
    public static final Identifier DEMONIC_BACKLASH = Identifier.fromNamespaceAndPath("murimcraft", "demonic_backlash");

    /** The shortest deviation a backlash causes, in seconds. */
    private static final float MIN_BACKLASH_SECONDS = 5f;

    private MethodEffects() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(MethodEffects::onSideEffect);
    }

    static void onSideEffect(CultivationEvents.MethodSideEffect e) {
        if (DEMONIC_BACKLASH.equals(e.effect) && e.entity instanceof ServerPlayer p) {
            long now = p.level().getGameTime();
            float chance = HeartDemon.backlashChance(
                    CultivationMethods.of(p), MurimAttachments.heartDemon(p).meter(), e.amount);
            // An ongoing deviation is never extended by another backlash; the roll succeeds with
            // probability chance.
            if (MurimAttachments.get(p).deviating(now) || p.getRandom().nextFloat() >= chance) return;
            // The method's backlash_seconds, 8 by default, is floored at 5 seconds.
            float seconds = Math.max(MIN_BACKLASH_SECONDS,
                    CultivationMethods.of(p).param("backlash_seconds", 8f));
            // 20 ticks per second: 8 seconds ends deviation 160 ticks from now.
            MurimAttachments.update(p, c -> c.withDeviationUntil(now + (long) (seconds * 20f)));
            p.sendSystemMessage(Component.translatable("murimcraft.method.backlash"), true);
        }
    }
}
