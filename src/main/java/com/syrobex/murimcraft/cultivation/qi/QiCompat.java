package com.syrobex.murimcraft.cultivation.qi;

import com.syrobex.murimcraft.cultivation.Cultivation;
import com.syrobex.murimcraft.cultivation.CultivationLoop;
import com.syrobex.murimcraft.cultivation.Deviation;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.Progression;
import com.syrobex.murimcraft.data.QiType;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Switching to a cultivation method whose qi type is incompatible with the held inner qi. Either a
 * FAST purge, which burns a share of inner qi and may drop realms, or a SLOW conversion, worked off
 * second by second during meditation while costs rise, gains shrink and turbulence builds.
 */
public final class QiCompat {
    private QiCompat() {}

    public static boolean incompatible(QiRules r, QiType a, QiType b) { return !QiMath.compatible(r, a, b); }

    /** True when the entity holds inner qi whose type clashes with the target method's. */
    public static boolean needsPurge(LivingEntity e, CultivationMethod target) {
        // With no inner qi, no type can clash.
        if (MurimAttachments.get(e).innerQi() <= 0f) return false;
        RegistryAccess reg = e.registryAccess();
        return incompatible(QiRules.of(reg), QiTypes.get(reg, QiTypes.internalType(e)),
                QiTypes.get(reg, QiTypes.derive(target)));
    }

    /** Sets the internal type to the target method's without touching inner qi. */
    public static void retune(ServerPlayer p, CultivationMethod target) {
        StoredQiLoop.set(p, StoredQiLoop.get(p).withInternal(Optional.of(QiTypes.derive(target))));
    }

    public record Purged(int realm, float innerQi) {}

    /**
     * Burns {@code share} of inner qi, then drops realms (at most {@code maxDrop}) while the remainder
     * is below the realm's qi floor; inner qi never ends below the final realm's floor.
     */
    public static Purged fastPurge(Progression prog, int realm, float innerQi, float share, int maxDrop) {
        // share is clamped to 0..1, so the burn never adds qi or goes negative.
        float next = innerQi * (1f - Math.clamp(share, 0f, 1f));
        // The lowest reachable realm is never below 0; a negative maxDrop counts as 0.
        int floor = Math.max(0, realm - Math.max(0, maxDrop));
        int r = realm;
        while (r > floor && next < prog.realms().get(r).qiYears()) r--;
        // Raises inner qi back to the final realm's floor. Example: floors 10,30, realm 1, qi 40,
        // share 0.5 → 20 < 30 so realm 0, qi stays 20.
        return new Purged(r, Math.max(next, prog.realms().get(r).qiYears()));
    }

    public static void fastPurge(ServerPlayer p, CultivationMethod target) {
        QiRules.Purge r = QiRules.of(p.registryAccess()).purge();
        var prog = CultivationLoop.progression(p.level());
        Cultivation before = MurimAttachments.get(p);
        Purged after = fastPurge(prog, before.realm(), before.innerQi(), r.fastShare(), r.maxRealmDrop());
        MurimAttachments.update(p, c -> c.withRealm(after.realm()).withInnerQi(after.innerQi())
                .withQi(Math.min(c.qi(), after.innerQi())));
        // Retune and drop any slow conversion in progress.
        StoredQiLoop.set(p, StoredQiLoop.get(p).withInternal(Optional.of(QiTypes.derive(target))).withConversion(Optional.empty()));
        p.sendSystemMessage(Component.translatable("murimcraft.qi.purge.fast_done",
                String.format(Locale.ROOT, "%.1f", before.innerQi() - after.innerQi())));
    }

    public static void beginSlowConversion(ServerPlayer p, CultivationMethod target) {
        Identifier from = QiTypes.internalType(p);
        float base = MurimAttachments.get(p).innerQi();
        // Conversion starts with left and total both equal to the current inner qi. With zero
        // inner qi, the first meditated second finishes it.
        StoredQiLoop.set(p, StoredQiLoop.get(p).withInternal(Optional.of(QiTypes.derive(target)))
                .withConversion(Optional.of(new StoredQi.Conversion(from, base, base))));
        p.sendSystemMessage(Component.translatable("murimcraft.qi.purge.slow_begin", QiTypes.name(from)));
    }

    /**
     * One second of meditation during a slow conversion: works off part of the remaining qi, raises
     * turbulence toward a cap that shrinks as the conversion progresses, and may cause a deviation.
     */
    static void meditateSecond(ServerPlayer p) {
        StoredQi s = StoredQiLoop.get(p);
        if (s.conversion().isEmpty()) return;
        QiRules.Purge r = QiRules.of(p.registryAccess()).purge();
        var prog = CultivationLoop.progression(p.level());
        float span = StoredQiLoop.span(prog, MurimAttachments.get(p).realm());
        var c = s.conversion().get();
        // Works off slowShare of the span over 90 seconds. Example: share 0.5, span 180 removes 1
        // per second.
        float left = c.left() - r.slowShare() * span / 90f;
        if (left <= 0f) {
            StoredQiLoop.set(p, s.withConversion(Optional.empty()));
            p.sendSystemMessage(Component.translatable("murimcraft.qi.purge.slow_done"));
            return;
        }
        var next = new StoredQi.Conversion(c.from(), left, c.total());
        float cap = r.slowTurbulenceCap() * (1f - next.progress());
        // Turbulence already above the shrinking cap is left as is, not lowered.
        float turb = s.turbulence() < cap ? Math.min(cap, s.turbulence() + r.slowTurbulence()) : s.turbulence();
        StoredQiLoop.set(p, s.withConversion(Optional.of(next)).withTurbulence(turb));
        // The deviation roll is skipped while a deviation is already running.
        if (!MurimAttachments.get(p).deviating(p.level().getGameTime()) && p.getRandom().nextFloat() < r.slowDeviation())
            Deviation.impureQi(p);
    }

    /** Cost multiplier during a slow conversion, easing back to 1 as it completes. */
    public static float costFactor(LivingEntity e) {
        Optional<StoredQi.Conversion> c = e.hasData(MurimAttachments.STORED_QI) ? StoredQiLoop.get(e).conversion() : Optional.empty();
        if (c.isEmpty()) return 1f;
        // Example: rise 0.5 at 40% progress gives 1.3; the factor reaches 1 at completion.
        return 1f + QiRules.of(e.registryAccess()).purge().slowCostRise() * (1f - c.get().progress());
    }

    /** Gain multiplier during a slow conversion, 1 otherwise. */
    public static float gainFactor(LivingEntity e) {
        // Entities without stored qi data never have conversion factors.
        if (!e.hasData(MurimAttachments.STORED_QI) || StoredQiLoop.get(e).conversion().isEmpty()) return 1f;
        return QiRules.of(e.registryAccess()).purge().slowGain();
    }
}
