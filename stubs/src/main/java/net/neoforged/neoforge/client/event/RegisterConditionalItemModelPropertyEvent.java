// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperty;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects the codecs of the mod's conditional item model properties, by id. */
public class RegisterConditionalItemModelPropertyEvent extends Event implements IModBusEvent {
    private final Map<Identifier, MapCodec<? extends ConditionalItemModelProperty>> codecs = new HashMap<>();

    public RegisterConditionalItemModelPropertyEvent() {
    }

    public void register(Identifier id, MapCodec<? extends ConditionalItemModelProperty> codec) {
        codecs.put(id, codec);
    }

    public Map<Identifier, MapCodec<? extends ConditionalItemModelProperty>> getCodecs() {
        return codecs;
    }
}
