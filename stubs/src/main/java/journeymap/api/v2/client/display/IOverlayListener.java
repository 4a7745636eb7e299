// Stand-in for the host (the JourneyMap plug-in API): a plain replacement written from the mod's calls, not the real code.
package journeymap.api.v2.client.display;

import java.awt.geom.Point2D;

import journeymap.api.v2.client.fullscreen.ModPopupMenu;
import journeymap.api.v2.client.util.UIState;
import net.minecraft.core.BlockPos;

/** Hears clicks and menus on an overlay. */
public interface IOverlayListener {
    default void onActivate(UIState state) {
    }

    default void onDeactivate(UIState state) {
    }

    default boolean onMouseClick(UIState state, Point2D.Double point, BlockPos pos, int button, boolean doubleClick) {
        return false;
    }

    default void onOverlayMenuPopup(UIState state, Point2D.Double point, BlockPos pos, ModPopupMenu menu) {
    }
}
