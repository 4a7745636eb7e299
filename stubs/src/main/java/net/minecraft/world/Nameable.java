// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

/** Something with a name that may be set by hand. */
public interface Nameable {
    Component getName();

    default Component getCustomName() {
        return null;
    }

    default boolean hasCustomName() {
        return getCustomName() != null;
    }

    default Component getDisplayName() {
        return getName();
    }
}
