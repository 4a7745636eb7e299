package com.syrobex.murimcraft.client.item;

import com.mojang.serialization.MapCodec;
import com.syrobex.murimcraft.item.ChainWeaponItem;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Whether a chain weapon is out, fed into {@code chain_out} item models.
 *
 * <p>The renderer of a flying weapon head marks its owner on every frame it extracts; the held item counts as
 * out on the marked tick and the one after it.
 *
 * <p>Everything here runs on the client thread, so a plain map is sufficient.
 */
public final class ChainOut {

    /** The game tick at which each entity's weapon head was last marked. */
    private static final Int2LongOpenHashMap LAST = new Int2LongOpenHashMap();

    private ChainOut() {}

    /** Records that {@code owner}'s weapon head is out at {@code gameTime}. */
    static void mark(Entity owner, long gameTime) {
        // One entry per entity ever seen would pile up over a session; bound that by erasing only entries
        // that are too old, or from a later tick than this one.
        if (LAST.size() > 64) {
            // Prunes only once more than 64 entities are tracked; an entry 41 or more ticks old,
            // or ahead of gameTime (as after a world change resets the clock), can never count as
            // out again.
            LAST.int2LongEntrySet().removeIf(e -> gameTime - e.getLongValue() > 40 || e.getLongValue() > gameTime);
        }
        // Overwrites any earlier tick for this entity, so repeated marks within a frame or tick
        // keep one entry.
        LAST.put(owner.getId(), gameTime);
    }

    /** Whether {@code owner}'s weapon is turned out at {@code gameTime}. */
    static boolean out(Entity owner, long gameTime) {
        // Checked first because the map returns its default value for a missing key, which would
        // otherwise be read as a real tick.
        if (!LAST.containsKey(owner.getId())) {
            return false;
        }
        // For example, marked at 100: out at 100 and 101, not at 102; a clock behind the mark
        // gives a negative age.
        long age = gameTime - LAST.get(owner.getId());
        // Only the marked tick and the next one count; a negative age shows nothing.
        return age >= 0 && age <= 1;
    }

    /**
     * The {@code chain_out} condition: true for the held chain weapon while its head is out. Carries no data.
     */
    public record Property() implements ConditionalItemModelProperty {

        /**
         * Has no fields, so one shared instance serves every decode.
         */
        public static final MapCodec<Property> MAP_CODEC = MapCodec.unit(new Property());

        @Override
        public boolean get(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity owner, int seed,
                ItemDisplayContext context) {
            // The level can be null when the item is drawn outside a world, such as in a GUI; then
            // the model is never out.
            if (owner == null || level == null || !out(owner, level.getGameTime())) {
                return false;
            }
            // Only the stack in the hand that holds the chain weapon.
            InteractionHand hand = ChainWeaponItem.heldHand(owner);
            // Compares by identity, so only the very stack in that hand turns out, not an equal
            // copy elsewhere in the inventory.
            return hand != null && owner.getItemInHand(hand) == stack;
        }

        @Override
        public MapCodec<Property> type() {
            return MAP_CODEC;
        }
    }
}
