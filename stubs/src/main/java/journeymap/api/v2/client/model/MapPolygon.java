// Stand-in for the host (the JourneyMap plug-in API): a plain replacement written from the mod's calls, not the real code.
package journeymap.api.v2.client.model;

import java.util.List;

import net.minecraft.core.BlockPos;

/** A closed outline of block positions. */
public record MapPolygon(List<BlockPos> points) {
}
