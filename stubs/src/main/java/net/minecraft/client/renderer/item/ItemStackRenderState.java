// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** An item ready to draw: which stack, in which display context. Submitting draws nothing. */
public class ItemStackRenderState {
    ItemStack stack = ItemStack.EMPTY;
    ItemDisplayContext displayContext = ItemDisplayContext.NONE;

    public boolean isEmpty() {
        return this.stack.isEmpty();
    }

    public void clear() {
        this.stack = ItemStack.EMPTY;
        this.displayContext = ItemDisplayContext.NONE;
    }

    public ItemStack stack() {
        return this.stack;
    }

    public ItemDisplayContext displayContext() {
        return this.displayContext;
    }

    /** Submits the item's quads (the stand-in's items have none) at the pose. */
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        if (!isEmpty()) {
            collector.submitItem(pose, this.displayContext, light, overlay, outlineColor, new int[0], ItemQuads.EMPTY,
                    null, false);
        }
    }
}
