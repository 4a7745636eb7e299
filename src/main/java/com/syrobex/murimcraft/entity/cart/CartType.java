package com.syrobex.murimcraft.entity.cart;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.syrobex.murimcraft.data.DataCodecs;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

/**
 * One cart's data.
 * {@code problem(..)} rejects out-of-range values at load time, so a wrong number is a load error
 * instead of a broken cart.
 */
public record CartType(int slots,
                       float width, float length,
                       int minPullers, int maxPullers,
                       int seats, int beds,
                       float speed, float teamSpeed,
                       float health,
                       Identifier model, Identifier pullers) {
    /** Slot count of the built-in merchant wagon: 24 rows of 9. */
    public static final int MERCHANT_SLOTS = 9 * 24;

    /** Puller tag id of the built-in horse team. */
    public static final Identifier HORSE_PULLERS =
            Identifier.fromNamespaceAndPath("murimcraft", "horse_team");
    /** Puller tag id for carts hauled by hand. */
    public static final Identifier PLAYER_PULLERS =
            Identifier.fromNamespaceAndPath("murimcraft", "cart_hauler");

    /** Id of the built-in merchant wagon. */
    public static final Identifier MERCHANT_ID =
            Identifier.fromNamespaceAndPath("murimcraft", "merchant_wagon");

    /** Id of the built-in handcart. */
    public static final Identifier HAND_CART_ID =
            Identifier.fromNamespaceAndPath("murimcraft", "hand_cart");

    /** Id of the built-in armoured wagon. */
    public static final Identifier ARMOURED_ID =
            Identifier.fromNamespaceAndPath("murimcraft", "armoured_wagon");

    /**
     * 216 slots, 1.5 by 3 blocks, one or two pullers, 2 seats and 1 bed, speeds 0.85 and 1.0, 50
     * health; these values pass every check in problem.
     */
    public static final CartType MERCHANT = new CartType(MERCHANT_SLOTS, 1.5F, 3F, 1, 2, 2, 1,
            0.85F, 1.0F, 50F,
            MERCHANT_ID, HORSE_PULLERS);

    /**
     * Decoding runs problem on each type, so a type read from data is in range by the time it is
     * built.
     */
    public static final Codec<CartType> CODEC = DataCodecs.strict(RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("slots").forGetter(CartType::slots),
            Codec.FLOAT.fieldOf("width").forGetter(CartType::width),
            Codec.FLOAT.fieldOf("length").forGetter(CartType::length),
            Codec.INT.fieldOf("min_pullers").forGetter(CartType::minPullers),
            Codec.INT.fieldOf("max_pullers").forGetter(CartType::maxPullers),
            Codec.INT.fieldOf("seats").forGetter(CartType::seats),
            Codec.INT.fieldOf("beds").forGetter(CartType::beds),
            Codec.FLOAT.fieldOf("speed").forGetter(CartType::speed),
            Codec.FLOAT.fieldOf("team_speed").forGetter(CartType::teamSpeed),
            Codec.FLOAT.fieldOf("health").forGetter(CartType::health),
            Identifier.CODEC.fieldOf("model").forGetter(CartType::model),
            Identifier.CODEC.fieldOf("pullers").forGetter(CartType::pullers)
    ).apply(i, CartType::new)), CartType::problem);

    /** Entity tag of the mobs that may pull this cart. */
    public TagKey<EntityType<?>> pullerTag() {
        // Builds a new key on each call from the pullers id; the id is not checked against any
        // registered tag here.
        return TagKey.create(Registries.ENTITY_TYPE, pullers);
    }

    /** How tall a cart stands, derived from its width and capped at 2.1 blocks. */
    public float height() {
        // Scales with width up to the cap: width 1.5 gives 2.1, width 1.0 gives 1.4, and anything
        // from 1.5 up stays at 2.1.
        return Math.min(2.1F, width * 1.4F);
    }

    /** Travel speed for this cart with {@code pullers} hitched, at load {@code fill}.
     * See {@link CartPhysics#travelSpeed}. */
    public float travelSpeed(int pullers, float fill) {
        return CartPhysics.travelSpeed(pullers, fill, speed, teamSpeed);
    }

    /** Null if the type is usable, otherwise why it is rejected. */
    private static String problem(CartType t) {
        // Checks run in order and only the first failure is reported, so fixing one value can
        // reveal the next.
        if (t.slots < 1 || t.slots > 1024) {
            return "slots must be 1..1024";
        }
        if (t.width < 0.5F || t.width > 4.0F || t.length < 0.5F || t.length > 8.0F) {
            return "size out of range";
        }
        // Zero minimum pullers is allowed; the maximum must be at least the minimum and no more
        // than 4.
        if (t.minPullers < 0 || t.maxPullers < t.minPullers || t.maxPullers > 4) {
            return "pullers out of range";
        }
        // Beds may exceed seats by at most two, so 0 seats allows up to 2 beds.
        if (t.seats < 0 || t.beds < 0 || t.beds > t.seats + 2) {
            return "seats or beds out of range";
        }
        // Both speeds must be strictly positive, so a cart can never be configured to stand still.
        if (t.speed <= 0.0F || t.speed > 2.0F || t.teamSpeed <= 0.0F || t.teamSpeed > 2.0F) {
            return "speed out of range";
        }
        if (t.health <= 0.0F || t.health > 1000.0F) {
            return "health out of range";
        }
        return null;
    }
}
