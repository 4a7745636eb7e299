// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

/** An advancement by id (the stand-in loads no advancement files). */
public record AdvancementHolder(Identifier id) {
}
