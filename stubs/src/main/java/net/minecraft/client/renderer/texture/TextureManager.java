// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The textures by id. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        this.textures.put(id, texture);
    }

    public AbstractTexture getTexture(Identifier id) {
        return this.textures.get(id);
    }

    /**
     * Only forgets; the game closes it.
     */
    public void release(Identifier id) {
        this.textures.remove(id);
    }
}
