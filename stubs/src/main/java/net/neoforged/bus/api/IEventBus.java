// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.bus.api;

import java.util.function.Consumer;

import net.neoforged.bus.EventBus;

public interface IEventBus {
    static IEventBus create() {
        return new EventBus();
    }

    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(Class<T> type, Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> listener);

    <T extends Event> void addListener(boolean receiveCanceled, Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, Class<T> type, Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type,
            Consumer<T> listener);

    /** Registers the static {@link SubscribeEvent} methods of a class, or the instance ones of an object. */
    void register(Object target);

    /** Removes a listener given to addListener, or everything a register call added for that target. */
    void unregister(Object target);

    <T extends Event> T post(T event);
}
