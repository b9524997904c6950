/*
 * A single-method interface, so an anonymous class or a lambda can implement it.
 */
package app.metrics.values;

/**
 * Hands out a value each time get is called.
 */
public interface Provider<T> {
    T get();
}
