// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.fml.event;

/** Marks an event that is posted on a mod's own bus rather than on the game bus. */
public interface IModBusEvent {
}
