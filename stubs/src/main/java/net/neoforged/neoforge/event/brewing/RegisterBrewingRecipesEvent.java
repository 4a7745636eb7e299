// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.neoforge.event.brewing;

import net.neoforged.bus.api.Event;

/** Posted when the brewing stand's recipes are built; the stand-in has no brewing, so it carries nothing. */
public class RegisterBrewingRecipesEvent extends Event {
    public RegisterBrewingRecipesEvent() {
    }
}
