package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.cultivation.qi.QiNature;
import com.syrobex.murimcraft.cultivation.qi.QiTooltips;
import com.syrobex.murimcraft.cultivation.qi.QiTypes;
import com.syrobex.murimcraft.data.ElementTable;
import com.syrobex.murimcraft.data.QiFamily;
import com.syrobex.murimcraft.world.BeastCore;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * A herb item carrying an age bracket. Herbs of bracket 2 and up can be
 * consumed raw to refine qi into the beast core. The tooltip shows the
 * bracket line, element, preparation and nature.
 */
public class HerbItem extends Item {
    public HerbItem(Properties properties) {
        super(properties);
    }

    /** Raw years per unit of bracket potency. */
    public static final float RAW_YEARS_PER_POTENCY = 2.0f;

    /** Raw years one herb carries at {@code bracket}. Brackets below 2 yield none. */
    public static float rawYears(int bracket) {
        // Brackets 0 and 1 always give 0, which makes use() pass and the herb impossible to eat
        // raw.
        return bracket < 2 ? 0f : HerbAge.potency(bracket) * RAW_YEARS_PER_POTENCY;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only herbs that carry raw years can be consumed.
        return rawYears(HerbAge.of(player.getItemInHand(hand))) > 0f
                ? super.use(level, player, hand)
                : InteractionResult.PASS;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        // Read from the stack before super.finishUsingItem consumes it.
        float years = rawYears(HerbAge.of(stack));
        if (user instanceof ServerPlayer player && years > 0) {
            // Refinement into the beast core; a full core refuses the herb.
            if (!BeastCore.canHold(player)) {
                player.sendSystemMessage(Component.translatable("murimcraft.beast_core.full"), true);
                // Returns the stack unchanged, so a full core leaves the herb unused and skips the
                // super call that would consume it.
                return stack;
            }
            BeastCore.beginRaw(player, years, qiType(level.registryAccess()));
        }
        return super.finishUsingItem(stack, level, user);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Mushroom herbs can be planted.
        return HerbCrops.mushroomOf(this)
                .map(crop -> HerbCrops.plantMushroom(context, crop))
                .orElse(InteractionResult.PASS);
    }

    @Override
    public Component getName(ItemStack stack) {
        // Prepared herbs wear their preparation's name.
        int prep = HerbPrep.of(stack);
        // Preparation 0 means unprepared; any other value wraps the base name in the preparation's
        // name key.
        if (prep == 0) return super.getName(stack);
        return Component.translatable(HerbPrep.nameKey(prep), super.getName(stack));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        int bracket = HerbAge.of(stack);
        Component bracketLine = Component.translatable(
                "murimcraft.herb.tooltip",
                Component.translatable(HerbAge.nameKey(bracket)),
                Component.translatable(HerbAge.ringsKey(bracket)));
        var element = element(context.registries());
        if (element != null) {
            // copy() is taken before append so the translatable component is built up as a new
            // mutable component.
            bracketLine = bracketLine.copy()
                    .append(Component.literal(" · "))
                    .append(Component.translatable("murimcraft.herb.element."
                            + element.name().toLowerCase(Locale.ROOT)));
        }
        // A prepared herb notes its preparation.
        if (HerbPrep.of(stack) != 0) {
            bracketLine = bracketLine.copy().append(Component.literal(" · "))
                    .append(Component.translatable(HerbPrep.noteKey(HerbPrep.of(stack))));
        }
        // Gold marks brackets 2 and up, the same range that rawYears makes edible.
        lines.accept(bracketLine.copy().withStyle(bracket >= 2 ? ChatFormatting.GOLD : ChatFormatting.GRAY));

        if (rawYears(bracket) > 0f) {
            lines.accept(Component.translatable("murimcraft.herb.raw_hint").withStyle(ChatFormatting.DARK_GRAY));
            // The -1 argument is passed as given to QiTooltips.lines.
            QiTooltips.lines(qiType(context.registries()), -1, lines);
        }

        // The nature, its real name hidden until the viewer knows it.
        Herbs.of(context.registries(), this).map(Herb::nature).ifPresent(nature -> {
            boolean known = PillTraits.viewer().knows(nature);
            var name = Component.translatable(
                    known ? HerbNature.nameKey(nature) : "murimcraft.nature.unknown");
            var flavor = Component.translatable(
                    known ? HerbNature.flavorKey(nature) : "murimcraft.nature.unknown.flavor");
            lines.accept(Component.translatable("murimcraft.nature.herb",
                    Component.translatable("murimcraft.nature.trait", name, flavor))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            // Trait details appear only for known natures while the viewer holds shift; the
            // strength scales by bracket only when the trait asks for it.
            if (known && PillTraits.viewer().shift()) {
                HerbNature.lookup(context.registries(), nature).ifPresent(trait ->
                        PillTraits.details(trait,
                                trait.scalesByBracket()
                                        ? AlchemyRules.of(context.registries()).adjuncts().scale(bracket)
                                        : 1f,
                                lines));
                lines.accept(Component.translatable("murimcraft.nature.herb_hint").withStyle(ChatFormatting.DARK_GRAY));
            }
        });
    }


    /**
     * The {@code qi_type} id this herb yields when refined. A registered
     * {@link QiNature} names it outright; otherwise the element's family does.
     * <p>
     * Callers without a registry context may pass {@code registries == null},
     * dropping the element read and yielding neutral. A registered nature
     * still wins in that case.
     */
    public Identifier qiType(HolderLookup.Provider registries) {
        Optional<QiNature> nature = QiNature.of(this);
        // A registered QiNature wins over the element, even when registries is null.
        if (nature.isPresent()) return nature.get().type();

        ElementTable.Element e = registries == null ? null : element(registries);
        // Without an element, the qi type is neutral; otherwise it is the murimcraft id of the
        // element's family.
        return e == null ? QiTypes.NEUTRAL : Identifier.fromNamespaceAndPath("murimcraft", QiFamily.of(e).id());
    }

    /** The herb's element, drawn from the registry — null when none is known. */
    private ElementTable.Element element(HolderLookup.Provider registries) {
        return Herbs.of(registries, this).map(Herb::element).orElse(null);
    }

}
