/*
 * Lets an elixir item be eaten, or used on a blade held in the other hand, and builds its tooltip.
 * use() first checks for a blade: if the other-hand stack can be coated, the elixir coats it;
 * otherwise, if Poisons.lights accepts that stack, the elixir is lit as smoke. Failing both, use()
 * runs the eating checks: physique cure, qi saturation, cooldown and heart-demon qi cost.
 * finishUsingItem repeats those checks on the server with the stack's traits applied, then applies
 * the effects. appendHoverText reads the stack's grade, patterns, turns, traits and core quality
 * together with the registry elixir, and formats numbers through fmt and time.
 */
package com.syrobex.murimcraft.alchemy;

import com.syrobex.murimcraft.alchemy.divine.DivinePill;
import com.syrobex.murimcraft.alchemy.divine.DivinePills;
import com.syrobex.murimcraft.alchemy.divine.PillNight;
import com.syrobex.murimcraft.item.MurimItems;
import com.syrobex.murimcraft.physique.Physiques;
import com.syrobex.murimcraft.world.BeastCore;

import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** Item that applies its {@link Elixir} when eaten, or coats or lights a blade held in the other hand. */
public class ElixirItem extends Item {
    public ElixirItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The elixir comes from the level's registries for this item. With none, PASS leaves the
        // click to other handling.
        var elixir = ElixirEffects.of(level.registryAccess(), this);
        if (elixir.isEmpty()) return InteractionResult.PASS;
        var other = hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        // The blade checks come before any eating check, so a blade elixir next to a coatable item
        // is never eaten. The client also returns SUCCESS while only the server coats.
        if (elixir.get().extra().blade().isPresent() && Poisons.coatable(player.getItemInHand(other))) {
            // coating a blade is not consumption; it is applied on the server
            if (player instanceof ServerPlayer sp)
                Poisons.coat(sp, hand, player.getItemInHand(hand), elixir.get());
            return InteractionResult.SUCCESS;
        }
        // Coating takes precedence: lighting is reached only when the other-hand stack is not
        // coatable.
        if (elixir.get().extra().blade().isPresent() && Poisons.lights(player.getItemInHand(other))) {
            if (player instanceof ServerPlayer sp)
                Poisons.smoke(sp, hand, player.getItemInHand(hand), elixir.get());
            return InteractionResult.SUCCESS;
        }
        // refusesCure returns true on both sides, so the client fails as well. The message is sent
        // only from the server.
        if (refusesCure(player)) return InteractionResult.FAIL;
        var left = ElixirEffects.saturationLeft(player);
        // Saturation blocks only elixirs that grant qi. left is in ticks: 1250 ticks rounds up to
        // 63 s and shows as "1:03".
        if (elixir.get().grantsQi() && left > 0) {
            if (!level.isClientSide())
                player.sendOverlayMessage(Component.translatable("murimcraft.elixir.saturated", time(left)));
            return InteractionResult.FAIL;
        }
        // The cooldown is looked up on a fresh stack of this item rather than on the held stack.
        if (elixir.get().cooldownSeconds() > 0 && player.getCooldowns().isOnCooldown(new ItemStack(this)))
            return InteractionResult.FAIL;
        // An elixir that calms this player's heart demon costs qi, so it is refused when the
        // player cannot pay.
        if (ElixirEffects.calmsHeartOf(player, elixir.get())
                && !ElixirEffects.canAfford(player, elixir.get())) {
            if (!level.isClientSide())
                player.sendOverlayMessage(Component.translatable("murimcraft.elixir.qi_short"));
            return InteractionResult.FAIL;
        }
        // Only after every check passes does the default use run.
        return super.use(level, player, hand);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Effects run only on the server. The client goes straight to the default finish.
        if (level instanceof ServerLevel server) {
            var found = ElixirEffects.of(server.registryAccess(), this);
            if (found.isPresent()) {
                var traits = PillTraits.active(server.registryAccess(), stack);
                // Traits modify the elixir before the checks below, so these use the modified
                // cooldown, qi grant and cost, unlike use(), which checks the base elixir.
                var e = PillTraits.modify(found.get(), traits);
                // Each early return skips super.finishUsingItem, so the stack is not consumed when
                // conditions changed while eating.
                if (entity instanceof Player player
                        && e.cooldownSeconds() > 0
                        && player.getCooldowns().isOnCooldown(stack)) return stack;
                if (entity instanceof Player player && refusesCure(player)) return stack;
                if (ElixirEffects.calmsHeartOf(entity, e)
                        && !ElixirEffects.canAfford(entity, e)) return stack;
                // A qi elixir eaten while still saturated falls through to super: the stack is
                // consumed but nothing is applied.
                if (!e.grantsQi() || ElixirEffects.saturationLeft(entity) <= 0) {
                    if (e.cooldownSeconds() > 0 && entity instanceof Player player)
                        player.getCooldowns().addCooldown(stack, e.cooldownSeconds() * 20);
                    ElixirEffects.apply(server, entity, e,
                            BuiltInRegistries.ITEM.getKey(this), PillGrade.of(stack),
                            coreQuality(stack));
                    PillTraits.afterEat(server, entity, traits);
                    // Grade 5 and above also hand the stack to DivinePills.eaten, after the normal
                    // effects and traits.
                    if (PillGrade.of(stack) >= 5) DivinePills.eaten(server, entity, stack);
                }
            }
        }
        // The default finish consumes the stack whenever none of the early returns above was
        // taken.
        return super.finishUsingItem(stack, level, entity);
    }

    /** True, with an overlay message, when the player's physique refuses this cure or already has it. */
    private boolean refusesCure(Player player) {
        var fit = Physiques.cureFit(player, BuiltInRegistries.ITEM.getKey(this));
        // Only NOT_YOURS and ALREADY refuse. Every other fit lets the item be used.
        if (fit != Physiques.CureFit.NOT_YOURS && fit != Physiques.CureFit.ALREADY) return false;
        if (!player.level().isClientSide())
            player.sendOverlayMessage(Component.translatable(fit == Physiques.CureFit.ALREADY
                    ? "murimcraft.physique.cure_already"
                    : "murimcraft.physique.cure_not_yours"));
        return true;
    }

    /**
     * Lines are added in a fixed order: grade, then patterns or turns, then traits, then one line
     * for each elixir property present.
     */
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> out, TooltipFlag flag) {
        if (stack.has(MurimItems.PILL_GRADE.get())) {
            out.accept(Component.translatable("murimcraft.pill_grade.tooltip",
                            Component.translatable(PillGrade.nameKey(PillGrade.of(stack))))
                    .withStyle(net.minecraft.ChatFormatting.GOLD));
        }
        // When the stack has patterns, the turns line is skipped even if turns is above 0.
        int turns = stack.getOrDefault(MurimItems.PILL_TURNS.get(), 0);
        if (stack.has(MurimItems.PILL_PATTERNS.get())) {
            int patterns = stack.getOrDefault(MurimItems.PILL_PATTERNS.get(), 1);
            out.accept(Component.translatable("murimcraft.pill_patterns.tooltip",
                    PillNight.patternsWord(patterns)).withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
            // known is the divine pill whose result is this item. When it is null, only the
            // patterns word is shown.
            var known = DivinePill.byResult(context.registries(), BuiltInRegistries.ITEM.getKey(this));
            if (known != null) {
                var p = known.pill();
                // Each per-pattern value falls back to a default and is multiplied by patterns.
                // With 3 patterns and the defaults this gives 30 minutes, 3 days and 2×3/2 = 3
                // hearts.
                out.accept(Component.translatable(p.nameKey(known.id()) + ".desc",
                                patterns,
                                Math.round(p.effect().get("minutes_per_pattern", 10f) * patterns),
                                Math.round(p.effect().get("days_per_pattern", 1f) * patterns),
                                Math.round(p.effect().get("hearts_per_pattern", 2f) * patterns / 2f))
                        .withStyle(net.minecraft.ChatFormatting.GOLD));
            }
        } else if (turns > 0) {
            // Counts above 2 share the key for 2, so 5 turns reads "murimcraft.pill_turns.2".
            out.accept(Component.translatable("murimcraft.pill_turns." + Math.min(turns, 2))
                    .withStyle(net.minecraft.ChatFormatting.GOLD));
        }
        var traits = PillTraits.of(stack);
        if (!traits.isEmpty()) PillTraits.tooltip(context.registries(), traits, out);
        ElixirEffects.of(context.registries(), this).ifPresent(e -> {
            // qiRestore is a fraction shown as a percent: 0.25 shows "25".
            if (e.qiRestore() > 0) out.accept(line("murimcraft.elixir.restore",
                    fmt(Math.round(e.qiRestore() * 100f))));
            if (e.boostsRegen()) out.accept(line("murimcraft.elixir.regen",
                    fmt(e.regenMult()), time(e.regenSeconds() * 20L)));
            if (e.boostsDamage()) out.accept(line("murimcraft.elixir.damage",
                    fmt(Math.round((e.damageMult() - 1) * 100f)), time(e.damageSeconds() * 20L)));
            if (e.qiYears() > 0) {
                // qi years scaled by the stack's grade
                out.accept(line("murimcraft.elixir.qi",
                        fmt(e.qiYears() * PillGrade.qiMultiplier(PillGrade.of(stack)))));
            }
            var x = e.extra();
            if (x.coreShare() > 0) {
                // A quality of 0 means no core is stored, which gives the core_none line instead
                // of a realm name.
                int q = coreQuality(stack);
                // the core quality reads as the realm's name
                out.accept(q > 0
                        ? line("murimcraft.elixir.core", Component.translatable(
                        "realm.murimcraft." + BeastCore.realmId(q)))
                        : line("murimcraft.elixir.core_none"));
            }
            x.breakthroughBand().ifPresent(b -> out.accept(line("murimcraft.elixir.band",
                    Component.translatable("realm.murimcraft." + BeastCore.realmId(b.min())),
                    Component.translatable("realm.murimcraft." + BeastCore.realmId(b.max())))));
            x.coating().ifPresent(base -> {
                // The coating is graded by the stack. The amplifier is shown one higher, so
                // amplifier 0 reads as level 1.
                var c = Poisons.coatingFor(base, PillGrade.of(stack));
                out.accept(line("murimcraft.elixir.coating",
                        c.effect().value().getDisplayName(),
                        c.amplifier() + 1, time(c.duration()), c.hits()));
                out.accept(Component.translatable("murimcraft.elixir.coating_how")
                        .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
            });
            x.venom().ifPresent(base -> {
                // the venom the pill carries, graded like a coating
                var c = Poisons.coatingFor(base, PillGrade.of(stack));
                out.accept(Component.translatable("murimcraft.elixir.face.venom",
                        c.effect().value().getDisplayName(), c.amplifier() + 1,
                        time(c.duration()), c.hits())
                        .withStyle(net.minecraft.ChatFormatting.DARK_RED));
            });
            if (x.blade().isPresent()) {
                // blade elixirs can also be lit as smoke
                out.accept(Component.translatable("murimcraft.elixir.face.smoke")
                        .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
            }
            x.remedy().ifPresent(r -> remedyLines(r, PillGrade.qiMultiplier(PillGrade.of(stack)), out));
            if (x.detoxAll()) out.accept(Component.translatable("murimcraft.elixir.detox_all")
                    .withStyle(net.minecraft.ChatFormatting.DARK_PURPLE));
            if (x.purify() > 0) out.accept(Component.translatable("murimcraft.elixir.purify",
                    Math.round(x.purify() * 100f) + "%").withStyle(net.minecraft.ChatFormatting.DARK_PURPLE));
            if (x.temper() > 0) out.accept(line("murimcraft.elixir.temper",
                    fmt(x.temper()), 2));
            if (!x.illnessCures().isEmpty()) {
                out.accept(line("murimcraft.elixir.illness",
                        ComponentUtils.formatList(x.illnessCures().stream()
                                .map(id -> Component.translatable("illness." + id.getNamespace() + "." + id.getPath()))
                                .toList(), Component.literal(", "))));
            }
            if (e.toxicity().size() > 0) {
                // Toxicity is looked up for the stack's grade, so the same item can show a
                // different impurity at each grade.
                out.accept(Component.translatable("murimcraft.elixir.impure", fmt(e.toxicityFor(PillGrade.of(stack)))).withStyle(net.minecraft.ChatFormatting.DARK_PURPLE));
                out.accept(Component.translatable("murimcraft.elixir.face.pill_venom").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
            }
            if (e.detox() > 0) out.accept(Component.translatable("murimcraft.elixir.detox", fmt(e.detox())).withStyle(net.minecraft.ChatFormatting.DARK_PURPLE));
            // heal is in half-hearts, so 7 shows "3.5".
            if (e.heal() > 0) out.accept(line("murimcraft.elixir.heal", fmt(e.heal() / 2f)));
            if (e.cures().size() > 0) out.accept(line("murimcraft.elixir.cures"));
            if (e.endsDeviation()) out.accept(line("murimcraft.elixir.ends_deviation"));
            if (e.calmsHeart()) out.accept(line(x.demonicOnly()
                            ? "murimcraft.elixir.heart_demon_demonic"
                            : "murimcraft.elixir.heart_demon",
                    fmt(e.heartDemon())));
            // qiCost is a fraction shown as a whole percent: 0.15 shows "15".
            if (e.qiCost() > 0) out.accept(line("murimcraft.elixir.qi_cost",
                    String.valueOf(Math.round(e.qiCost() * 100f))));
            if (e.cooldownSeconds() > 0) out.accept(Component.translatable("murimcraft.elixir.cooldown",
                    time(e.cooldownSeconds() * 20L)).withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
            for (var eff : e.effects()) {
                out.accept(Component.translatable("murimcraft.elixir.effect",
                        eff.getEffect().value().getDisplayName(), time(eff.getDuration()))
                        .withStyle(net.minecraft.ChatFormatting.BLUE));
            }
            if (e.saturationSeconds() > 0) {
                out.accept(Component.translatable("murimcraft.elixir.saturates",
                                time(e.saturationSeconds() * 20L))
                        .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
            }
        });
    }

    /**
     * Blue is the shared style for ordinary elixir property lines.
     */
    private static Component line(String key, Object... args) {
        return Component.translatable(key, args).withStyle(net.minecraft.ChatFormatting.BLUE);
    }

    /** Tooltip lines for a remedy, with heal and qi scaled by {@code scale}. */
    static void remedyLines(Elixir.Remedy r, float scale, Consumer<Component> out) {
        var gold = net.minecraft.ChatFormatting.GOLD;
        out.accept(Component.translatable("murimcraft.elixir.face.remedy",
                Component.translatable("murimcraft.intro.stats.poison." + r.rung().path)).withStyle(gold));
        if (r.heal() > 0) out.accept(Component.translatable("murimcraft.elixir.face.heal",
                fmt(r.heal() * scale / 2f)).withStyle(gold));
        if (r.qiYears() > 0) out.accept(Component.translatable("murimcraft.elixir.face.qi",
                fmt(r.qiYears() * scale)).withStyle(gold));
        if (r.detox() > 0) out.accept(Component.translatable("murimcraft.elixir.face.detox",
                fmt(r.detox())).withStyle(gold));
        for (var eff : r.effects()) out.accept(Component.translatable("murimcraft.elixir.face.effect",
                eff.getEffect().value().getDisplayName(), time(eff.getDuration())).withStyle(gold));
        out.accept(Component.translatable("murimcraft.elixir.face.overdose",
                time(r.doseSeconds() * 20L)).withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
    }

    /** The beast core quality stored on the stack, 0 when absent. */
    static int coreQuality(ItemStack stack) {
        return stack.getOrDefault(MurimItems.BEAST_CORE_QUALITY.get(), 0);
    }

    private static String fmt(float v) {
        // Whole values print with no decimals. Others print with one decimal in the root locale,
        // so the separator is always a point: 3.0 gives "3", 1.25 gives "1.3".
        return v == Math.floor(v) ? String.valueOf((int) v) : String.format(java.util.Locale.ROOT, "%.1f", v);
    }

    /** Ticks as "m:ss", rounded up to whole seconds. */
    static String time(long ticks) {
        // Adding 19 before dividing rounds partial seconds up: 21 ticks gives 2 s, "0:02", and 0
        // ticks gives "0:00".
        long s = (ticks + 19) / 20;
        return String.format(java.util.Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }
}
