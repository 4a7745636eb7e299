// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item;

/** An item and count from which stacks are made. */
public record ItemStackTemplate(Item item, int count) {
    public ItemStackTemplate(Item item) {
        this(item, 1);
    }

    public ItemStack create() {
        return new ItemStack(item, count);
    }
}
