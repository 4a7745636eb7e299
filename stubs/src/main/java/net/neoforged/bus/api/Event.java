// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.bus.api;

public abstract class Event {
    /** Kept here so that {@link ICancellableEvent}'s default methods have somewhere to store it. */
    boolean canceled;

    protected Event() {
    }
}
