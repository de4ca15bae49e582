// Stand-in for Fabric API (not the real library): events backed by an array of listeners.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {
    }

    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<T>() {
            @SuppressWarnings("unchecked")
            private T[] listeners = (T[]) Array.newInstance(type, 0);

            {
                invoker = invokerFactory.apply(listeners);
            }

            // A null listener is stored here, where Fabric API rejects it with a
            // NullPointerException.
            @Override
            public synchronized void register(T listener) {
                T[] next = java.util.Arrays.copyOf(listeners, listeners.length + 1);
                next[listeners.length] = listener;
                listeners = next;
                invoker = invokerFactory.apply(listeners);
            }
        };
    }
}
