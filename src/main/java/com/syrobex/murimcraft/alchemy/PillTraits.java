package com.syrobex.murimcraft.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.item.MurimItems;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The natures a pill keeps from the adjunct herbs of its brewing.
 *
 * <p>A trait is a {@link HerbNature} reference plus a frozen strength — never
 * an effect copy. Effects are resolved against the registry when the pill is
 * eaten, so a resource reload re-balances every pill already brewed.
 *
 * <p>The kept traits travel on the pill as a data component; the client only
 * renders {@link #tooltip} through {@link Viewer}.
 */
public final class PillTraits {

    /**
     * Upper bound on traits a pill holds; the save codec rejects longer lists and the wire codec
     * caps its list at the same number.
     */
    public static final int MAX = 3;

    private PillTraits() {
    }

    // ══ The data — what a pill carries ══

    /**
     * One kept trait. {@code strength} is the multiplier frozen from the
     * adjunct's bracket at brewing.
     */
    public record Trait(Identifier nature, float strength) {

        /**
         * A missing strength decodes as 1; a saved strength outside 0.5 to 4 fails decoding
         * instead of being clamped.
         */
        public static final Codec<Trait> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("nature").forGetter(Trait::nature),
                // range-checked at decode
                Codec.floatRange(0.5F, 4.0F).optionalFieldOf("strength", 1.0F).forGetter(Trait::strength))
                .apply(i, Trait::new));

        /**
         * The wire form does not range-check strength, so any float sent is taken as is.
         */
        public static final StreamCodec<ByteBuf, Trait> STREAM_CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, Trait::nature,
                ByteBufCodecs.FLOAT, Trait::strength,
                Trait::new);
    }

    /** At most {@link #MAX} traits per pill. */
    public static final Codec<List<Trait>> CODEC = Trait.CODEC.listOf(0, MAX);
    /**
     * Decoding a list longer than MAX fails rather than truncating.
     */
    public static final StreamCodec<ByteBuf, List<Trait>> STREAM_CODEC =
            Trait.STREAM_CODEC.apply(ByteBufCodecs.list(MAX));

    // ══ Decanting ══

    /**
     * One adjunct herb: its nature, the bracket it landed in, and whether it
     * was caught.
     */
    public record Adjunct(Identifier nature, int bracket, boolean caught) {
    }

    /**
     * The natures carried by at least {@code sets} caught adjuncts (never
     * fewer than one), each at the scaled strength of its weakest bracket, in
     * first-seen order.
     */
    public static Map<Identifier, Float> carried(List<Adjunct> adjuncts, int sets,
                                                 AlchemyRules.Adjuncts rules) {
        // Linked maps keep first-seen order, which kept() relies on when earlier entries win.
        Map<Identifier, Integer> count = new LinkedHashMap<>();
        Map<Identifier, Float> weakest = new LinkedHashMap<>();
        for (Adjunct a : adjuncts) {
            // Uncaught adjuncts neither count toward sets nor weaken a nature.
            if (!a.caught()) {
                continue;
            }
            count.merge(a.nature(), 1, Integer::sum);
            // a nature is as strong as its weakest adjunct
            weakest.merge(a.nature(), rules.scale(a.bracket()), Math::min);
        }
        Map<Identifier, Float> out = new LinkedHashMap<>();
        for (var e : weakest.entrySet()) {
            // A sets of zero or less still needs one caught adjunct; with sets 2, a nature caught
            // once is dropped.
            if (count.get(e.getKey()) >= Math.max(1, sets)) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    /**
     * What a pill keeps out of what was carried: brew-only natures are
     * skipped, and the grade's kept slots, capped at {@link #MAX}, limit the
     * count. Earlier entries win.
     */
    public static List<Trait> kept(Map<Identifier, Float> carried,
                                   Predicate<Identifier> brewOnly,
                                   int grade, AlchemyRules.Adjuncts rules) {
        // A grade whose rules allow five slots still keeps three; zero or negative slots keep
        // nothing.
        int slots = Math.min(MAX, rules.kept(grade));
        List<Trait> out = new ArrayList<>();
        for (var e : carried.entrySet()) {
            // Checked before the brew-only test, so skipped natures never use up a slot.
            if (out.size() >= slots) {
                break;
            }
            if (brewOnly.test(e.getKey())) {
                continue;
            }
            out.add(new Trait(e.getKey(), e.getValue()));
        }
        // Returns an immutable list so callers cannot change what gets stored.
        return List.copyOf(out);
    }

    // ══ The component ══

    public static List<Trait> of(ItemStack stack) {
        // A pill without the component reads as having no traits.
        return stack.getOrDefault(MurimItems.PILL_TRAITS.get(), List.of());
    }

    /** Empty removes the component — a traitless pill carries nothing. */
    public static void with(ItemStack stack, List<Trait> traits) {
        // Stores nothing rather than an empty list, so traitless pills match stacks that never had
        // traits.
        if (traits.isEmpty()) {
            stack.remove(MurimItems.PILL_TRAITS.get());
        } else {
            stack.set(MurimItems.PILL_TRAITS.get(), List.copyOf(traits));
        }
    }

    // ══ Application — run against the live registry, at eating ══

    /**
     * One kept trait resolved against the registry: the live nature plus the
     * strength it acts at. {@code s} is the trait's frozen strength on natures
     * that scale by bracket, and 1 on the rest.
     */
    public record Active(HerbNature nature, float s) {
    }

    // ══ The render view ══

    /**
     * What the client may know when rendering a pill's traits.
     */
    public interface Viewer {
        boolean knows(Identifier nature);

        /**
         * Whether the effect lines are shown; the header line names or masks
         * the trait either way.
         */
        boolean shift();
    }

    /** Default view: every nature is known and the effect lines stay hidden. */
    private static Viewer viewer = new Viewer() {
        @Override
        public boolean knows(Identifier nature) {
            return true;
        }

        @Override
        public boolean shift() {
            return false;
        }
    };

    /** Replaces the view the tooltip renders through. */
    public static void viewer(Viewer v) {
        viewer = v;
    }

    public static Viewer viewer() {
        return viewer;
    }

    /**
     * The pill's tooltip section: each trait by name and flavor, or as the
     * unknown placeholder. Known traits add their effect lines while shift is
     * held; otherwise a shift hint follows.
     */
    public static void tooltip(HolderLookup.Provider registries, List<Trait> traits,
                               Consumer<Component> out) {
        // Set only for known traits, so pills whose traits are all unknown get no shift hint.
        boolean any = false;
        for (Trait t : traits) {
            boolean known = viewer.knows(t.nature());
            Component name = Component.translatable(
                    known ? HerbNature.nameKey(t.nature()) : "murimcraft.nature.unknown");
            Component flavor = Component.translatable(
                    known ? HerbNature.flavorKey(t.nature()) : "murimcraft.nature.unknown.flavor");
            out.accept(Component.translatable("murimcraft.nature.trait", name, flavor)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));

            // Unknown traits show only the masked header line, never effect lines.
            if (!known) {
                continue;
            }
            any = true;
            if (viewer.shift()) {
                // A nature missing from the registry after a reload shows its header but no effect
                // lines.
                HerbNature.lookup(registries, t.nature()).ifPresent(n -> {
                    // Same strength rule as resolve(), so the tooltip shows what eating would
                    // apply.
                    details(n, n.scalesByBracket() ? t.strength() : 1.0F, out);
                });
            }
        }
        if (any && !viewer.shift()) {
            out.accept(Component.translatable("murimcraft.nature.shift")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /** A multiplier as a signed percent change. */
    private static String pct(float mult) {
        // 1.25 gives "+25 %", 0.8 gives "-20 %", 1.0 gives "+0 %".
        int p = Math.round((mult - 1.0F) * 100.0F);
        return (p >= 0 ? "+" : "") + p + " %";
    }

    /** Whole numbers without decimals, others to one decimal. */
    private static String num(float v) {
        // 2.0 gives "2", 1.25 gives "1.3" (unaffected by locale).
        return v == Math.floor(v) ? String.valueOf((int) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    /**
     * The effect lines of a nature at strength {@code s}: the strength itself
     * when it is not 1, a brew-only note, then one line per effect.
     */
    public static void details(HerbNature n, float s, Consumer<Component> out) {
        if (s != 1.0F) {
            out.accept(indent(Component.translatable("murimcraft.nature.strength", num(s))));
        }
        if (n.brewOnly()) {
            out.accept(indent(Component.translatable("murimcraft.nature.brew_only")));
        }
        for (HerbNature.Effect e : n.effects()) {
            String key = "murimcraft.nature.effect." + e.type().name().toLowerCase(Locale.ROOT);
            MutableComponent line = switch (e.type()) {
                // The type name, lowercased, picks the translation key, so a new type needs both a
                // key and a case here.
                case HEART_DEMON, PURITY, FORGIVE_LINE -> Component.translatable(key, num(e.amount(s)));
                case IMPURE_ADD -> Component.translatable(key,
                        (e.amount(s) > 0.0F ? "+" : "") + num(e.amount(s)));
                case MOB_EFFECT -> Component.translatable(key,
                        e.id().flatMap(BuiltInRegistries.MOB_EFFECT::get)
                                .map(h -> h.value().getDisplayName())
                                .orElse(Component.literal("?")),
                        ElixirItem.time(Math.round(e.seconds() * 20 * s)));
                case CURE_ILLNESS -> Component.translatable(key,
                        ComponentUtils.formatList(e.ids().stream()
                                .map(id -> Component.translatable("illness." + id.getNamespace() + "." + id.getPath()))
                                .toList(), Component.literal(", ")));
                case ANTIDOTE -> Component.translatable(key);
                case RESTORE_QI -> Component.translatable(key,
                        num(Math.round(Math.min(1.0F, e.value() * s) * 100.0F)));
                case IMPURE_MULT, QI_MULT, SATURATION_MULT, DURATION_MULT ->
                        Component.translatable(key, pct(e.mult(s)));
                case HEAL -> Component.translatable(key, pct(e.mult(s)), num(e.amount(s)));
            };
            out.accept(indent(line));
        }
    }

    private static Component indent(Component c) {
        return Component.literal("  ").append(c).withStyle(ChatFormatting.DARK_PURPLE);
    }

    public static List<Active> active(HolderLookup.Provider registries, ItemStack stack) {
        List<Trait> traits = of(stack);
        // Skips the registry lookups when the pill has no traits.
        return traits.isEmpty() ? List.of() : resolve(registries, traits);
    }

    static List<Active> resolve(HolderLookup.Provider registries, List<Trait> traits) {
        List<Active> out = new ArrayList<>();
        for (Trait t : traits) {
            // Traits whose nature is no longer registered are dropped silently.
            HerbNature.lookup(registries, t.nature())
                    // brew-only natures never act from a pill
                    .filter(n -> !n.brewOnly())
                    .ifPresent(n -> out.add(new Active(n, n.scalesByBracket() ? t.strength() : 1f)));
        }
        return out;
    }

    /**
     * Product over every matching effect of every trait; no match gives 1, so two ×1.2 traits give
     * 1.44.
     */
    static float mult(List<Active> traits, HerbNature.Type type) {
        float m = 1f;
        for (Active a : traits) {
            for (HerbNature.Effect e : a.nature().effects()) {
                if (e.type() == type) {
                    m *= e.mult(a.s());
                }
            }
        }
        return m;
    }

    /**
     * Scale a built elixir by its traits. The rolled numbers scale
     * multiplicatively; what the traits add on top is applied at eating by
     * {@link #afterEat}.
     */
    public static Elixir modify(Elixir e, List<Active> traits) {
        // A traitless pill keeps its elixir as it is.
        if (traits.isEmpty()) {
            return e;
        }

        // Each multiplier is 1 when no trait carries that type.
        float impure = mult(traits, HerbNature.Type.IMPURE_MULT);
        float qi = mult(traits, HerbNature.Type.QI_MULT);
        float saturation = mult(traits, HerbNature.Type.SATURATION_MULT);
        float duration = mult(traits, HerbNature.Type.DURATION_MULT);

        float heal = e.heal();
        for (Active a : traits) {
            for (HerbNature.Effect x : a.nature().effects()) {
                if (x.type() != HerbNature.Type.HEAL) {
                    continue;
                }
                // a healing pill scales its heal; one that heals nothing gains the flat amount
                heal = heal > 0f ? heal * x.mult(a.s()) : x.amount(a.s());
            }
        }

        List<Float> toxicity = e.toxicity().stream().map(t -> t * impure).toList();

        // When duration is exactly 1 the effect list is reused without rebuilding instances.
        List<MobEffectInstance> effects = duration == 1f ? e.effects() : e.effects().stream()
                .map(m -> new MobEffectInstance(m.getEffect(), Math.round(m.getDuration() * duration),
                        m.getAmplifier(), m.isAmbient(), m.isVisible(), m.showIcon()))
                .toList();

        // Regen and damage boost are scaled only while active; a zero-second one stays zero.
        Elixir.Regen regen = e.regen().seconds() > 0
                ? new Elixir.Regen(e.regen().mult(),
                Math.round(e.regen().seconds() * duration)) : e.regen();
        Elixir.DamageBoost damage = e.damage().seconds() > 0
                ? new Elixir.DamageBoost(e.damage().mult(),
                Math.round(e.damage().seconds() * duration)) : e.damage();

        // only a pill that already saturates keeps saturation, at least one second of it
        int sat = e.saturationSeconds() > 0
                ? Math.max(1, Math.round(e.saturationSeconds() * saturation)) : 0;

        // Only qi, heal, effects, saturation, regen, damage and toxicity change; every other field
        // passes through.
        return new Elixir(
                e.qiYears() * qi, heal, effects,
                e.cures(), e.endsDeviation(), sat, e.qiRestore(),
                regen, e.cooldownSeconds(), e.heartDemon(), e.qiCost(),
                toxicity, e.detox(), e.treasureGrade(), damage, e.extra());
    }

    public static void afterEat(ServerLevel level, LivingEntity entity, List<Active> traits) {
        // Trait-added mob effects also stretch with the duration multiplier, like the elixir's own
        // effects.
        float duration = mult(traits, HerbNature.Type.DURATION_MULT);
        for (Active a : traits) {
            for (HerbNature.Effect x : a.nature().effects()) {
                switch (x.type()) {
                    // Only players carry a heart-demon meter; other entities skip this effect.
                    case HEART_DEMON -> {
                        if (entity instanceof ServerPlayer p) {
                            MurimAttachments.updateHeartDemon(p, h ->
                                    h.withMeter(h.meter() - x.amount(a.s())));
                        }
                    }
                    case IMPURE_ADD -> ElixirEffects.addToxicity(entity, x.amount(a.s()));
                    case CURE_ILLNESS -> ElixirEffects.cureIllness(entity, x.ids());
                    case MOB_EFFECT -> x.id().flatMap(BuiltInRegistries.MOB_EFFECT::get).ifPresent(h ->
                            entity.addEffect(new MobEffectInstance(h,
                                    Math.round(x.seconds() * 20 * a.s() * duration), x.amplifier())));
                    case ANTIDOTE -> Poisons.antidoteTaken(level, entity);
                    case RESTORE_QI -> ElixirEffects.restoreQi(level, entity,
                            // capped at a full restore
                            Math.min(1f, x.value() * a.s()));
                    // Multipliers, heal and the remaining types act through modify() or elsewhere,
                    // so nothing applies here.
                    case IMPURE_MULT, PURITY, QI_MULT, HEAL, SATURATION_MULT, FORGIVE_LINE, DURATION_MULT -> {
                    }
                }
            }
        }
    }

    static Optional<Identifier> natureOf(HolderLookup.Provider registries, Item item) {
        return Herbs.of(registries, item).map(Herb::nature);
    }

}
