// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.event;

import net.minecraft.core.RegistryAccess;
import net.neoforged.bus.api.Event;

/** Posted after tags were (re)loaded. */
public class TagsUpdatedEvent extends Event {
    public enum UpdateCause {
        SERVER_DATA_LOAD,
        CLIENT_PACKET_RECEIVED
    }

    private final RegistryAccess registries;
    private final UpdateCause cause;

    public TagsUpdatedEvent(RegistryAccess registries, UpdateCause cause) {
        this.registries = registries;
        this.cause = cause;
    }

    public RegistryAccess getRegistries() {
        return registries;
    }

    public UpdateCause getUpdateCause() {
        return cause;
    }
}
