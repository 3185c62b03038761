package com.ixravio.careaware.ibus.core.observable;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Class used to manage event listeners
 *
 */
public final class Observers {

    /**
     * This set is static and shared by all callers. Copy-on-write lets observers add or remove
     * during notify without ConcurrentModificationException, and adding an equal observer twice
     * has no effect.
     */
    private static final Set<Observer> observers = new CopyOnWriteArraySet<>();

    public static final void add(Observer observer) {
        observers.add(observer);
    }

    public static final void remove(Observer observer) {
        observers.remove(observer);
    }

    public static final Set<Observer> get() {
        // This is a read-only view, so it shows later additions and removals.
        return Collections.unmodifiableSet(observers);
    }

    /**
     * Removes all observers for every caller in this class loader.
     */
    public static final void reset() {
        observers.clear();
    }

    /**
     * Notifies all {@link Observer}s that an event has occurred
     *
     * @param observable The object which was observed
     * @param <T>        The observable type
     * @return The observable
     */
    public static final <T> T notify(T observable) {
        for (Observer<T> observer : observers) {
            // Only observers whose type accepts the object are called. A null observable matches
            // none of them. An exception from an observer stops the remaining notifications.
            if (observer.getObservableType().isInstance(observable)) {
                observer.notify(observable);
            }

        }

        return observable;
    }

    /**
     * Interface for listening to events
     *
     * @param <T> The type of object that this observer looks to notify itself of
     */
    public interface Observer<T> {
        /**
         * Acts on an observable event
         *
         * @param observable The event object
         */
        void notify(T observable);

        /**
         *
         * @return An object describing the type of Observable this Observer looks to notify itself of
         */
        Class<T> getObservableType();
    }
}
