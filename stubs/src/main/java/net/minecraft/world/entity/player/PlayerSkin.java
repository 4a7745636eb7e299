// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

/** A player's skin: the body texture and the arm model. */
public class PlayerSkin {
    private final TextureAsset body;
    private final PlayerModelType model;

    public PlayerSkin() {
        this(new TextureAsset(Identifier.withDefaultNamespace("entity/player/wide/steve")), PlayerModelType.WIDE);
    }

    public PlayerSkin(TextureAsset body, PlayerModelType model) {
        this.body = body;
        this.model = model;
    }

    public TextureAsset body() {
        return body;
    }

    public PlayerModelType model() {
        return model;
    }

    /** A texture by its path. */
    public record TextureAsset(Identifier texturePath) {
    }
}
