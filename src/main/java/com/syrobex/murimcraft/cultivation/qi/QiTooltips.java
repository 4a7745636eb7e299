package com.syrobex.murimcraft.cultivation.qi;

import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.data.QiType;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Tooltip lines for qi: its type, amount and impurity, and for a cultivating viewer the affinity and
 * whether the amount still fits.
 */
public final class QiTooltips {
    private QiTooltips() {}

    /** Resolves the player whose affinity annotates qi lines. */
    private static Supplier<@Nullable Player> viewer = () -> null;
    public static void viewer(Supplier<@Nullable Player> v) { viewer = v; }

    /**
     * Append the qi lines for {@code type} at {@code years}: a gray line with name, amount and impurity
     * (only the name when {@code years} is negative). For a cultivating viewer, an AFFINITY line, plus an
     * over-capacity warning when the amount won't fit — red when it would burn, gold otherwise.
     * Without a viewer, nothing.
     */
    public static void lines(Identifier type, float years, float impurity, Consumer<Component> out) {
        Player p = viewer.get();
        // With no viewer, not even the gray type line is shown.
        if (p == null) return;
        RegistryAccess reg = p.registryAccess();
        Component name = QiTypes.describe(reg, type);
        out.accept((years >= 0f
                        ? Component.translatable("murimcraft.qi.tooltip.full", name, fmt(years), pct(impurity))
                        : Component.translatable("murimcraft.qi.tooltip.type", name))   // no amount: type only
                .withStyle(ChatFormatting.GRAY));
        if (!CultivationMethods.has(p)) return;                   // no method: no affinity
        var rules = QiRules.of(reg);
        QiType t = QiTypes.get(reg, type);
        float a = QiMath.affinity(rules, QiTypes.refiner(p), type, t, QiTypes.table(reg)).value();
        out.accept(Component.translatable("murimcraft.qi.tooltip.affinity", Math.round(100f * a) + "%")
                .withStyle(a >= 1f ? ChatFormatting.GREEN : a >= 0.6f ? ChatFormatting.GOLD : ChatFormatting.RED));
        if (years < 0f) return;                                   // no amount to overflow
        var s = StoredQiLoop.view(p);
        // Room is never negative, even when stored qi already exceeds capacity.
        float cap = StoredQiLoop.capacity(p), room = Math.max(0f, cap - s.total());
        if (years > room) {
            // Whether it burns is judged on the total after adding the whole amount.
            boolean burns = QiMath.burning(rules, s.total() + years, cap);
            out.accept(Component.translatable(
                    burns ? "murimcraft.qi.tooltip.burns" : "murimcraft.qi.tooltip.room",
                    fmt(room), fmt(cap)).withStyle(burns ? ChatFormatting.RED : ChatFormatting.GOLD));
        }
    }

    /** Same lines with zero impurity. */
    public static void lines(Identifier type, float years, Consumer<Component> out) {
        lines(type, years, 0f, out);
    }

    static String fmt(float years) { return String.format(Locale.ROOT, "%.1f", years); }

    /** A fraction as a whole percentage. */
    static String pct(float v) { return Math.round(100f * v) + "%"; }
}
