package com.syrobex.murimcraft.body;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.cultivation.MurimAttachments;
import com.syrobex.murimcraft.data.DataCodecs;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

/**
 * The body-training nature of an item, read from an item data map: points
 * it grants when eaten, strain, a settle boost, and its bath pigment.
 */
public record BodyNature(float external, float internal, boolean settled, float strain,
        Optional<Bath> bath, Optional<Boost> settle) {

    public enum Side {
        EXTERNAL,
        INTERNAL,
        BOTH;

        public static final Codec<Side> CODEC = DataCodecs.enumCodec(Side.class);

        public boolean external() {
            return this != INTERNAL;
        }

        public boolean internal() {
            return this != EXTERNAL;
        }
    }

    /** The pigment this item gives a bath: which side it trains and how strongly. */
    public record Bath(Side side, float potency) {
        /**
         * Potency is limited to [0, 4] at decode time. Values outside that range fail to load.
         */
        public static final Codec<Bath> CODEC = RecordCodecBuilder.create(i -> i.group(
                Side.CODEC.fieldOf("side").forGetter(Bath::side),
                Codec.floatRange(0f, 4f).fieldOf("potency").forGetter(Bath::potency)
        ).apply(i, Bath::new));
    }

    /**
     * A settle boost: for this many seconds, settling is multiplied by this
     * factor.
     */
    public record Boost(float factor, int seconds) {
        public static final Codec<Boost> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.floatRange(1f, 10f).fieldOf("factor").forGetter(Boost::factor),
                Codec.intRange(1, 3600).fieldOf("seconds").forGetter(Boost::seconds)
        ).apply(i, Boost::new));
    }

    /**
     * Every field is optional. An entry with only a bath decodes with zero points and no strain,
     * and is not eatable.
     */
    public static final Codec<BodyNature> CODEC = RecordCodecBuilder.create(i -> i.group(
            DataCodecs.NON_NEGATIVE.optionalFieldOf("external", 0f).forGetter(BodyNature::external),
            DataCodecs.NON_NEGATIVE.optionalFieldOf("internal", 0f).forGetter(BodyNature::internal),
            Codec.BOOL.optionalFieldOf("settled", false).forGetter(BodyNature::settled),
            Codec.floatRange(-100f, 100f).optionalFieldOf("strain", 0f).forGetter(BodyNature::strain),
            Bath.CODEC.optionalFieldOf("bath").forGetter(BodyNature::bath),
            Boost.CODEC.optionalFieldOf("settle").forGetter(BodyNature::settle)
    ).apply(i, BodyNature::new));

    public static final DataMapType<Item, BodyNature> ITEMS =
            DataMapType.builder(Identifier.fromNamespaceAndPath("murimcraft", "body_nature"),
                    Registries.ITEM, CODEC).synced(CODEC, false).build();

    static void register(IEventBus modBus) {
        modBus.addListener((RegisterDataMapTypesEvent e) -> e.register(ITEMS));
    }

    public static Optional<BodyNature> of(Item item) {
        return Optional.ofNullable(item.builtInRegistryHolder().getData(ITEMS));
    }

    /** Whether this item acts on eating at all — a bath-only entry does not. */
    public boolean eatable() {
        // Strain may be negative, so any non-zero strain counts as an effect on eating.
        return external > 0 || internal > 0 || strain != 0 || settle.isPresent();
    }

    /**
     * Applies an eaten item's nature. Points decay by how many pills the body
     * already took this realm; returns the factor applied, or zero if the
     * item has no eatable nature.
     */
    public static float eaten(ServerPlayer p, ItemStack stack) {
        Optional<BodyNature> nature = of(stack.getItem()).filter(BodyNature::eatable);
        if (nature.isEmpty()) return 0f;
        BodyNature n = nature.get();
        var rules = Bodies.rules(p).training();
        int realm = MurimAttachments.get(p).realm();
        float factor = 1f;
        // The pill counter only advances for items that grant points, so strain-only or boost-only
        // items do not decay later pills.
        if (n.external > 0 || n.internal > 0) {
            // The count is read before withPill increments it, so the first pill of a realm gets
            // decay^0 = 1.
            factor = BodyMath.pillFactor(Bodies.get(p).pillsIn(realm), rules.bath().pillDecay());
            Bodies.update(p, b -> b.withPill(realm));
            if (n.settled) {
                BodyTraining.settleNow(p, n.external * factor, n.internal * factor);
            } else {
                BodyTraining.add(p, "pill", n.external * factor, n.internal * factor, 0f);
            }
        }
        if (n.strain != 0) {
            // The new strain is capped at the configured maximum here, and withStrain floors it at
            // zero, so negative strain can only bring it down to nothing.
            Bodies.update(p, b -> b.withStrain(Math.min(Bodies.rules(p).strain().max(), b.strain() + n.strain)));
        }
        n.settle.ifPresent(s -> {
            var acc = BodyTraining.acc(p);
            acc.settleBoost = s.factor();
            // A new boost overwrites any running one, including its factor, rather than stacking.
            acc.settleUntil = p.level().getGameTime() + s.seconds() * 20L;
            p.sendSystemMessage(Component.translatable("murimcraft.body.settle_boost"), true);
        });
        return factor;
    }

    /** The current settle multiplier: the boost while it lasts, otherwise one. */
    static float settleBoost(ServerPlayer p) {
        var acc = BodyTraining.acc(p);
        return p.level().getGameTime() < acc.settleUntil ? acc.settleBoost : 1f;
    }
}
