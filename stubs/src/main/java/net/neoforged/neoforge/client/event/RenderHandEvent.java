// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted before a first-person hand is drawn; cancelling it hides the hand. */
public class RenderHandEvent extends Event implements ICancellableEvent {
    private final InteractionHand hand;
    private final float partialTick;
    private final ItemStack stack;

    public RenderHandEvent(InteractionHand hand, float partialTick, ItemStack stack) {
        this.hand = hand;
        this.partialTick = partialTick;
        this.stack = stack;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public ItemStack getItemStack() {
        return stack;
    }
}
