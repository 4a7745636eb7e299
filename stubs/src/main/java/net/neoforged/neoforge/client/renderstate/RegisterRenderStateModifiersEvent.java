// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.client.renderstate;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects code that adds data to entity render states as they are filled. */
public class RegisterRenderStateModifiersEvent extends Event implements IModBusEvent {
    public record Modifier(Class<?> rendererClass, BiConsumer<?, ?> modifier) {
    }

    private final List<Modifier> modifiers = new ArrayList<>();

    public RegisterRenderStateModifiersEvent() {
    }

    @SuppressWarnings("rawtypes")
    public <E extends Entity, S extends EntityRenderState> void registerEntityModifier(
            Class<? extends EntityRenderer> rendererClass, BiConsumer<E, S> modifier) {
        modifiers.add(new Modifier(rendererClass, modifier));
    }

    public List<Modifier> getModifiers() {
        return modifiers;
    }
}
