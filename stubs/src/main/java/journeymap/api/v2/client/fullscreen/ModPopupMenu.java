// Stand-in for the host (the JourneyMap plug-in API): a plain replacement written from the mod's calls, not the real code.
package journeymap.api.v2.client.fullscreen;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;

/** The right-click menu of the fullscreen map. */
public interface ModPopupMenu {
    ModPopupMenu addMenuItem(String label, Consumer<BlockPos> action);
}
