// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.level.storage;

/** A folder or file of a saved world, by its relative name. */
public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource DATA = new LevelResource("data");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
