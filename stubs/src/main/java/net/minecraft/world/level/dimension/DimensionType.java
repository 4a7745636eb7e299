// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.dimension;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.clock.WorldClock;

/** What kind of dimension a level is: whether it has a ceiling, a fixed time and which clock it runs on. */
public record DimensionType(boolean hasCeiling, boolean hasFixedTime, Optional<Holder<WorldClock>> defaultClock) {
}
