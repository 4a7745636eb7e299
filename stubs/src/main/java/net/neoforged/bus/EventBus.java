// Stand-in for the host (NeoForge): a plain replacement written from the mod's calls, not the real code.
package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

/**
 * Dispatches a posted event to the listeners of its type and supertypes, HIGHEST priority first, in order of
 * registration within a priority. A cancelled event skips listeners that do not receive cancelled events.
 *
 * <p>A listener given as a bare lambda or method reference has its event type found from its parameter type:
 * the first time an event of a class it does not take reaches it, the cast in the lambda fails before its body
 * runs, and the failed cast names the parameter type.
 */
public class EventBus implements IEventBus {
    private static final class Listener {
        final EventPriority priority;
        final boolean receiveCanceled;
        final Object owner;
        final Consumer<Event> consumer;
        volatile Class<?> type;
        final Map<Class<?>, Boolean> takes = new ConcurrentHashMap<>();

        Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Object owner, Consumer<Event> consumer) {
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.type = type;
            this.owner = owner;
            this.consumer = consumer;
        }
    }

    private final List<Listener> listeners = new ArrayList<>();
    /** The listeners that may take each event class, in dispatch order; rebuilt when listeners change. */
    private final Map<Class<?>, Listener[]> dispatch = new ConcurrentHashMap<>();

    private synchronized void add(Listener listener) {
        int i = 0;
        while (i < listeners.size() && listeners.get(i).priority.ordinal() <= listener.priority.ordinal()) {
            i++;
        }
        listeners.add(i, listener);
        dispatch.clear();
    }

    private synchronized Listener[] candidates(Class<?> cls) {
        List<Listener> out = new ArrayList<>();
        for (Listener l : listeners) {
            Class<?> type = l.type;
            if (type != null ? type.isAssignableFrom(cls) : l.takes.get(cls) != Boolean.FALSE) {
                out.add(l);
            }
        }
        return out.toArray(Listener[]::new);
    }

    @SuppressWarnings("unchecked")
    private void add(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<?> consumer) {
        add(new Listener(priority, receiveCanceled, type, consumer, (Consumer<Event>) consumer));
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        // The type stays unknown until a post probes the listener; the real bus resolves it from
        // the lambda when the listener is added, and never calls the listener with an event of
        // another class.
        add(EventPriority.NORMAL, false, null, listener);
    }

    @Override
    public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) {
        add(EventPriority.NORMAL, false, type, listener);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> listener) {
        add(priority, false, null, listener);
    }

    @Override
    public <T extends Event> void addListener(boolean receiveCanceled, Consumer<T> listener) {
        add(EventPriority.NORMAL, receiveCanceled, null, listener);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Class<T> type, Consumer<T> listener) {
        add(priority, false, type, listener);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> listener) {
        add(priority, receiveCanceled, null, listener);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type,
            Consumer<T> listener) {
        add(priority, receiveCanceled, type, listener);
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        for (Method m : cls.getDeclaredMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) {
                continue;
            }
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take one event");
            }
            m.setAccessible(true);
            Object receiver = statics ? null : target;
            add(new Listener(sub.priority(), sub.receiveCanceled(), m.getParameterTypes()[0], target,
                    event -> invoke(m, receiver, event)));
        }
    }

    /** Adds the {@link SubscribeEvent} methods of a class whose events pass the filter (used by the start). */
    public void register(Class<?> cls, java.util.function.Predicate<Class<?>> eventFilter) {
        for (Method m : cls.getDeclaredMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null || !Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1
                    || !eventFilter.test(m.getParameterTypes()[0])) {
                continue;
            }
            m.setAccessible(true);
            add(new Listener(sub.priority(), sub.receiveCanceled(), m.getParameterTypes()[0], cls,
                    event -> invoke(m, null, event)));
        }
    }

    private static void invoke(Method m, Object receiver, Event event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            throw EventBus.<RuntimeException>sneaky(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <X extends Throwable> X sneaky(Throwable t) throws X {
        throw (X) t;
    }

    @Override
    public synchronized void unregister(Object target) {
        listeners.removeIf(l -> l.owner == target);
        dispatch.clear();
    }

    /** When set, a listener that throws is reported here and the other listeners still run. */
    private volatile java.util.function.BiConsumer<Event, Throwable> failureHandler;

    /** Used by the start, so that a listener of a mod class that failed to load does not stop the game. */
    public void setFailureHandler(java.util.function.BiConsumer<Event, Throwable> handler) {
        this.failureHandler = handler;
    }

    @Override
    public <T extends Event> T post(T event) {
        java.util.function.BiConsumer<Event, Throwable> handler = failureHandler;
        return post(event, handler == null ? null : t -> handler.accept(event, t));
    }

    /**
     * Posts the event; with a failure handler, a listener that throws is reported to it and the other listeners
     * still run (what the start uses, so that one broken listener does not stop loading).
     */
    public <T extends Event> T post(T event, java.util.function.Consumer<Throwable> onFailure) {
        Class<?> cls = event.getClass();
        Listener[] targets = dispatch.get(cls);
        if (targets == null) {
            targets = candidates(cls);
            dispatch.put(cls, targets);
        }
        for (Listener l : targets) {
            if (!l.receiveCanceled && event instanceof ICancellableEvent c && c.isCanceled()) {
                continue;
            }
            try {
                if (l.type != null || l.takes.get(cls) == Boolean.TRUE) {
                    l.consumer.accept(event);
                } else if (!probe(l, event, cls)) {
                    // It takes another type: the next post of this class leaves it out.
                    dispatch.remove(cls);
                }
            } catch (RuntimeException | Error e) {
                if (onFailure == null) {
                    throw e;
                }
                onFailure.accept(e);
            }
        }
        return event;
    }

    /** Runs a listener of unknown type; a failed cast at its entry means it takes another type (false). */
    private boolean probe(Listener l, Event event, Class<?> cls) {
        try {
            l.consumer.accept(event);
            l.takes.put(cls, Boolean.TRUE);
            return true;
        } catch (ClassCastException e) {
            StackTraceElement[] trace = e.getStackTrace();
            boolean atEntry = trace.length == 0
                    || (trace[0].getClassName().equals(EventBus.class.getName()) && trace[0].getMethodName().equals("probe"))
                    || trace[0].getClassName().contains("$$Lambda");
            if (!atEntry) {
                throw e;
            }
            l.takes.put(cls, Boolean.FALSE);
            Class<?> named = castTarget(e.getMessage(), l.consumer.getClass().getClassLoader());
            if (named != null && Event.class.isAssignableFrom(named) && !named.isInstance(event)) {
                l.type = named;
            }
            return false;
        }
    }

    private static Class<?> castTarget(String message, ClassLoader loader) {
        if (message == null) {
            return null;
        }
        int at = message.indexOf("cannot be cast to class ");
        if (at < 0) {
            return null;
        }
        String rest = message.substring(at + "cannot be cast to class ".length());
        int end = rest.indexOf(' ');
        String name = end < 0 ? rest : rest.substring(0, end);
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
