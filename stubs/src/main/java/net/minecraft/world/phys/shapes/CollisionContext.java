// Stand-in for the host (Minecraft): a plain replacement written from the mod's calls, not the real code.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() {
        return new CollisionContext() {
        };
    }

    static CollisionContext of(Entity entity) {
        // The entity is ignored here, unlike in the real one.
        return empty();
    }
}
