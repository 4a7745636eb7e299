// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.registries.datamaps;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects the mod's data map types. */
public class RegisterDataMapTypesEvent extends Event implements IModBusEvent {
    private final List<DataMapType<?, ?>> types = new ArrayList<>();

    public RegisterDataMapTypesEvent() {
    }

    public <T, R> void register(DataMapType<R, T> type) {
        types.add(type);
    }

    public List<DataMapType<?, ?>> getTypes() {
        return types;
    }
}
