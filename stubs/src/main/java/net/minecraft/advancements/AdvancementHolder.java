// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.advancements;

import java.util.List;
import net.minecraft.resources.Identifier;

/** An advancement by id, with the names of its criteria (all of them make it done). */
public record AdvancementHolder(Identifier id, List<String> criteria) {
}
