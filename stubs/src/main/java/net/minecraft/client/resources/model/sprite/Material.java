// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.resources.Identifier;

/** A texture by id, and whether it is forced translucent. */
public record Material(Identifier texture, boolean forceTranslucent) {
    public Material(Identifier texture) {
        this(texture, false);
    }
}
