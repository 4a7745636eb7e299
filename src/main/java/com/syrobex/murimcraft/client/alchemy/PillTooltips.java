/*
 * Adds qi lines to an elixir's tooltip for the viewing player on the client. The handler returns
 * early if there is no player, the item is not an ElixirItem, it has no elixir data or positive qi
 * years, or the default progression is missing. A player without a cultivation method gets one red
 * notice instead. Otherwise the elixir's qi years are scaled by grade and method and passed, with
 * qi type and impurity, to QiTooltips.lines, and the player's own impurity is appended as a
 * percentage.
 */
package com.syrobex.murimcraft.client.alchemy;

import com.syrobex.murimcraft.alchemy.ElixirEffects;
import com.syrobex.murimcraft.alchemy.ElixirItem;
import com.syrobex.murimcraft.alchemy.PillGrade;
import com.syrobex.murimcraft.cultivation.CultivationMethods;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.cultivation.qi.QiNature;
import com.syrobex.murimcraft.cultivation.qi.QiRules;
import com.syrobex.murimcraft.cultivation.qi.QiTooltips;
import com.syrobex.murimcraft.cultivation.qi.QiTypes;
import com.syrobex.murimcraft.data.CultivationMethod;
import com.syrobex.murimcraft.data.MurimRegistries;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "murimcraft", value = Dist.CLIENT)
public final class PillTooltips {

    private PillTooltips() {}

    @SubscribeEvent
    static void onTooltip(ItemTooltipEvent event) {
        var player = event.getEntity();
        // The instanceof test runs before the cast below, so other items leave before any registry
        // lookup.
        if (player == null || !(event.getItemStack().getItem() instanceof ElixirItem)) return;
        var item = (ElixirItem) event.getItemStack().getItem();
        var elixir = ElixirEffects.of(player.registryAccess(), item).orElse(null);
        // Elixirs with zero or negative qi years add nothing, not even the missing-method notice.
        if (elixir == null || elixir.qiYears() <= 0) return;

        var out = event.getToolTip();
        // With no method, only the red notice is added and the multiplier, qi and impurity lines
        // are all skipped.
        if (!CultivationMethods.has(player)) {
            out.add(Component.translatable("murimcraft.elixir.qi_no_method").withStyle(ChatFormatting.RED));
            return;
        }

        // The method's elixir multiplier, to 1 dp, shown only when it is not 1
        float mult = CultivationMethods.of(player).multiplier(CultivationMethod.Source.ELIXIR);
        if (mult != 1F)
            out.add(Component.translatable("murimcraft.elixir.qi_method", fmt(mult)).withStyle(ChatFormatting.GRAY));

        var prog = player.registryAccess().lookup(MurimRegistries.PROGRESSION)
                .flatMap(l -> l.get(MurimRegistries.DEFAULT_PROGRESSION));
        // If the default progression cannot be found, the qi and impurity lines are skipped.
        if (prog.isEmpty()) return;
        int grade = PillGrade.of(event.getItemStack());
        var rules = QiRules.of(player.registryAccess());
        var nature = QiNature.of(item);
        var type = nature.map(QiNature::type).orElse(QiTypes.NEUTRAL);
        // Base impurity for this grade: the pill's qi nature decides it, else the intake rules.
        float impurity = nature.map(n -> n.impurity(grade, rules.intake().grade(grade)))
                .orElse(rules.intake().grade(grade));
        // For example, 10 qi years at a grade multiplier of 1.5 and a method multiplier of 2 give
        // 30 years.
        float years = elixir.qiYears() * PillGrade.qiMultiplier(grade) * mult;
        QiTooltips.lines(type, years, impurity, out::add);

        // The player's own impurity, grey while low and gold above that.
        var state = MurimAttachments.progress(player);
        float purity = state.impurity();
        // Rounded to a whole percent, so 0.254 shows as 25%.
        int pct = Math.round(purity * 100.0F);
        // 0.4F is above this bound, so an impurity of 0.4 already shows in gold.
        boolean dirty = purity > 0.39999998F;
        out.add(Component.translatable("murimcraft.elixir.qi_purity", pct + "%")
                .withStyle(dirty ? ChatFormatting.GOLD : ChatFormatting.GRAY));
    }

    private static String fmt(float v) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the client locale is; 2F
        // becomes "2.0".
        return String.format(java.util.Locale.ROOT, "%.1f", v);
    }
}
