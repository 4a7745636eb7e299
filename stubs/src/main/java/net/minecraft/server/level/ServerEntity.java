// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InterpolationTracker;

/** What the server tells watching players about one entity each tick; no players to tell in the stand-in. */
public class ServerEntity {
    private final ServerLevel level;
    private final Entity entity;
    private final InterpolationTracker interpolationTracker = new InterpolationTracker();
    private int tickCount;

    public ServerEntity(ServerLevel level, Entity entity) {
        this.level = level;
        this.entity = entity;
    }

    /** The entity's changes of this tick (position, motion, data) to the watchers. */
    public void sendChanges() {
        sendDirtyEntityData();
        tickCount++;
    }

    /**
     * Empty, unlike Minecraft, which packs and sends the dirty entity data.
     */
    private void sendDirtyEntityData() {
    }

    public Entity entity() {
        return entity;
    }
}
