// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects the mod's datapack registries: entries read from data files when a world loads. */
public class NewDatapackRegistryEvent extends Event implements IModBusEvent {
    public record DataPackRegistryData<T>(ResourceKey<Registry<T>> key, Codec<T> codec, Codec<T> networkCodec) {
    }

    private final List<DataPackRegistryData<?>> registries = new ArrayList<>();

    public NewDatapackRegistryEvent() {
    }

    public <T> void worldRegistry(ResourceKey<Registry<T>> registryKey, Codec<T> codec) {
        worldRegistry(registryKey, codec, null);
    }

    public <T> void worldRegistry(ResourceKey<Registry<T>> registryKey, Codec<T> codec, Codec<T> networkCodec) {
        registries.add(new DataPackRegistryData<>(registryKey, codec, networkCodec));
    }

    public List<DataPackRegistryData<?>> getRegistries() {
        return registries;
    }
}
