// Stand-in for the host (the JEI plug-in API): a plain replacement written from the mod's calls, not the real code.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import net.minecraft.world.item.ItemStack;

/** Makes drawables. */
public interface IGuiHelper {
    IDrawable createDrawableItemStack(ItemStack stack);
}
