// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.item.component;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.component.DataComponentType;

/** Which parts of a tooltip are hidden. */
public record TooltipDisplay(boolean hideTooltip, Set<DataComponentType<?>> hiddenComponents) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false, Set.of());

    public TooltipDisplay withHidden(DataComponentType<?> type, boolean hidden) {
        Set<DataComponentType<?>> out = new LinkedHashSet<>(hiddenComponents);
        if (hidden) {
            out.add(type);
        } else {
            out.remove(type);
        }
        return new TooltipDisplay(hideTooltip, Set.copyOf(out));
    }

    public boolean shows(DataComponentType<?> type) {
        return !hideTooltip && !hiddenComponents.contains(type);
    }
}
