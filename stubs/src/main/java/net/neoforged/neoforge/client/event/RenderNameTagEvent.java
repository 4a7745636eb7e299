// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.minecraft.util.TriState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

public abstract class RenderNameTagEvent extends Event {
    private final Entity entity;
    private Component content;

    protected RenderNameTagEvent(Entity entity, Component content) {
        this.entity = entity;
        this.content = content;
    }

    public Entity getEntity() {
        return entity;
    }

    public Component getContent() {
        return content;
    }

    public void setContent(Component content) {
        this.content = content;
    }

    /** Decides whether the entity's name plate shows, and what it says. */
    public static class CanRender extends RenderNameTagEvent {
        private TriState canRender = TriState.DEFAULT;

        public CanRender(Entity entity, Component content) {
            super(entity, content);
        }

        public TriState canRender() {
            return canRender;
        }

        public void setCanRender(TriState canRender) {
            this.canRender = canRender;
        }
    }
}
