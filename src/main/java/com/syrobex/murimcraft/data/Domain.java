/*
 * Describes a cultivation domain as data and decodes it with strict codecs: its element and
 * optional variant, a visual style, block-change rules, timed growth steps and optional tendril
 * and soul-gathering settings. A block in the field is matched against the rules in list order
 * with rule, and the matching rule's pick turns a random roll into an outcome state or null. Each
 * nested record carries its own codec and, where needed, a check that returns a message or null.
 * The top-level check keeps the growth steps in strictly rising time order.
 */
package com.syrobex.murimcraft.data;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.fx.DomainState;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.codec.RegistryCodecs;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public record Domain(
        ElementTable.Element element,
        Optional<ElementTable.Variant> variant,
        DomainState.Style style,
        List<Rule> rules,
        Optional<ResourceKey<Biome>> biome,
        List<Growth> growth,
        float push,
        int depth,
        Optional<Tendrils> tendrils,
        boolean evaporate,
        Optional<Souls> souls,
        int snare) {

    /** Wandering, branching tendrils drawn by the domain. */
    public record Tendrils(int tips, float spawnPerSecond, float step, float wander,
                           float branchChance, float branchAngle, float width) {
        /**
         * Every field is optional with a default, so an empty object decodes to 32 tips, 8 spawns
         * per second, step 0.5, wander 0.35, branch chance 0.03, branch angle 0.7 and width 1.5.
         */
        static final Codec<Tendrils> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(1, 256).optionalFieldOf("tips", 32).forGetter(Tendrils::tips),
                Codec.floatRange(0.1F, 200F).optionalFieldOf("spawn_per_second", 8F).forGetter(Tendrils::spawnPerSecond),
                Codec.floatRange(0.05F, 4F).optionalFieldOf("step", 0.5F).forGetter(Tendrils::step),
                Codec.floatRange(0F, 3.2F).optionalFieldOf("wander", 0.35F).forGetter(Tendrils::wander),
                DataCodecs.UNIT.optionalFieldOf("branch_chance", 0.03F).forGetter(Tendrils::branchChance),
                Codec.floatRange(0F, 3.2F).optionalFieldOf("branch_angle", 0.7F).forGetter(Tendrils::branchAngle),
                Codec.floatRange(0.5F, 6F).optionalFieldOf("width", 1.5F).forGetter(Tendrils::width)
        ).apply(i, Tendrils::new)));
    }

    /** Soul gathering: a range and the qi given per 20 health. */
    public record Souls(float range, float qiPer20hp) {
        /**
         * Both fields default, so an empty object gives a range of 50 and 2 qi per 20 health.
         */
        static final Codec<Souls> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.floatRange(1F, 128F).optionalFieldOf("range", 50F).forGetter(Souls::range),
                Codec.floatRange(0F, 100F).optionalFieldOf("qi_per_20hp", 2F).forGetter(Souls::qiPer20hp)
        ).apply(i, Souls::new)));
    }

    /**
     * Accepts either a bare block id, which becomes that block's default state, or a full
     * block-state object; encoding always writes the full block-state form.
     */
    static final Codec<BlockState> STATE =
            Codec.either(BuiltInRegistries.BLOCK.byNameCodec(), BlockState.CODEC)
                    .xmap(e -> e.map(Block::defaultBlockState, s -> s), Either::right);

    public enum Place {

        /** Replace the block itself. */
        REPLACE,
        /** Place the outcome above the block. */
        ABOVE;

        static final Codec<Place> CODEC = DataCodecs.enumCodec(Place.class);
    }

    /**
     * One way for a block to change. Several outcomes may share one rule;
     * {@link Rule#pick} rolls them against their chances in order.
     */
    public record Outcome(BlockState block, float chance) {
        /**
         * Chance defaults to 1, so an outcome with no chance listed first takes every roll below 1
         * and leaves nothing for the ones after it.
         */
        static final Codec<Outcome> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                STATE.fieldOf("block").forGetter(Outcome::block),
                DataCodecs.UNIT.optionalFieldOf("chance", 1F).forGetter(Outcome::chance)
        ).apply(i, Outcome::new)));
    }

    /**
     * A block change inside the field. The first rule whose {@code from} matches wins.
     * {@code to} holds the candidate outcomes; their chances must not add up to more than 1,
     * and whatever is left over keeps the block unchanged.
     */
    public record Rule(HolderSet<Block> from, List<Outcome> to, Place place, boolean exposed,
                       float edge, boolean keepProps) {
        /**
         * A rule needs 1 to 8 outcomes; the sum check allows 1e-4 of slack so float rounding, such
         * as 0.1 + 0.2 + 0.7, is not rejected.
         */
        static final Codec<Rule> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                RegistryCodecs.holderSet(Registries.BLOCK).fieldOf("from").forGetter(Rule::from),
                Outcome.CODEC.listOf(1, 8).fieldOf("to").forGetter(Rule::to),
                Place.CODEC.optionalFieldOf("place", Place.REPLACE).forGetter(Rule::place),
                Codec.BOOL.optionalFieldOf("exposed", false).forGetter(Rule::exposed),
                DataCodecs.UNIT.optionalFieldOf("edge", 0F).forGetter(Rule::edge),
                Codec.BOOL.optionalFieldOf("keep_props", false).forGetter(Rule::keepProps)
        ).apply(i, Rule::new)), r -> r.to().stream().mapToDouble(Outcome::chance).sum() > 1 + 1e-4
                ? "outcome chances add up to more than 1" : null);

        /** Which outcome this block rolls, or null for "stays as it is". */
        public BlockState pick(float roll) {
            // Walks the outcomes as cumulative bands. With chances 0.25 and 0.5, roll 0.6 fails
            // the first, drops to 0.35 and picks the second; roll 0.8 drops to 0.55, misses both
            // and returns null.
            for (var o : to) {
                if (roll < o.chance) return o.block;
                roll -= o.chance;
            }
            // The band above the summed chances, 0.25 wide in that example, keeps the block as it
            // is.
            return null;
        }
    }

    /** What a growth step does. */
    public enum Action {
        /** Place {@code block}. */
        PLANT,
        /** Make things grow. */
        GROW;

        static final Codec<Action> CODEC = DataCodecs.enumCodec(Action.class);
    }

    /** One timed growth step; steps must be listed in time order. */
    public record Growth(int after, Action action, Optional<BlockState> block, int cell) {
        /**
         * after runs from 1 to 144000 and must be given; cell defaults to 6 within 2 to 32; a
         * PLANT step without a block fails the check.
         */
        static final Codec<Growth> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(1, 20 * 60 * 120).fieldOf("after").forGetter(Growth::after),
                Action.CODEC.fieldOf("action").forGetter(Growth::action),
                STATE.optionalFieldOf("block").forGetter(Growth::block),
                Codec.intRange(2, 32).optionalFieldOf("cell", 6).forGetter(Growth::cell)
        ).apply(i, Growth::new)),
                g -> g.action == Action.PLANT && g.block.isEmpty() ? "plant needs a block" : null);
    }

    /**
     * Only element and style are required; rules and growth default to empty lists, push to 0,
     * depth to 2 and snare to 0, within the ranges shown.
     */
    public static final Codec<Domain> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            ElementTable.Element.CODEC.fieldOf("element").forGetter(Domain::element),
            ElementTable.Variant.CODEC.optionalFieldOf("variant").forGetter(Domain::variant),
            DataCodecs.enumCodec(DomainState.Style.class).fieldOf("style").forGetter(Domain::style),
            Rule.CODEC.listOf().optionalFieldOf("rules", List.of()).forGetter(Domain::rules),
            ResourceKey.codec(Registries.BIOME).optionalFieldOf("biome").forGetter(Domain::biome),
            Growth.CODEC.listOf().optionalFieldOf("growth", List.of()).forGetter(Domain::growth),
            Codec.floatRange(0F, 1F).optionalFieldOf("push", 0F).forGetter(Domain::push),
            Codec.intRange(1, 8).optionalFieldOf("depth", 2).forGetter(Domain::depth),
            Tendrils.CODEC.optionalFieldOf("tendrils").forGetter(Domain::tendrils),
            Codec.BOOL.optionalFieldOf("evaporate", false).forGetter(Domain::evaporate),
            Souls.CODEC.optionalFieldOf("souls").forGetter(Domain::souls),
            Codec.intRange(0, 3).optionalFieldOf("snare", 0).forGetter(Domain::snare)
    ).apply(i, Domain::new)), Domain::problem);

    /**
     * Requires each step's after to be strictly greater than the one before, so 20 followed by 20
     * is rejected; an empty or one-step list always passes.
     */
    private String problem() {
        for (int k = 1; k < growth.size(); k++)
            if (growth.get(k).after <= growth.get(k - 1).after) return "growth steps must be in time order";
        return null;
    }

    /** The rule that covers this state, if any. */
    public Rule rule(BlockState state) {
        // Rules are checked in list order and the first whose block set contains the state wins,
        // so with overlapping sets the earlier rule hides the later one; null means no rule
        // applies.
        for (var r : rules) if (state.is(r.from)) return r;
        return null;
    }
}
