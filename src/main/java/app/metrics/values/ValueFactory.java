/*
 * Static helpers that build Provider instances, returning either one fixed value or the cached
 * first result of another provider; the private constructor stops instantiation.
 */
package app.metrics.values;

/**
 * Makes the providers ValueFacade is built from.
 */
public final class ValueFactory {
    private ValueFactory() {
    }

    /**
     * A provider that always hands out the given value.
     */
    public static <T> Provider<T> newProvider(final T value) {
        return new Provider<T>() {
            @Override
            public T get() {
                return value;
            }
        };
    }

    /**
     * Asks the given provider once, on the first get, and hands out that same value from then on.
     */
    public static <T> Provider<T> wrapProvider(final Provider<T> delegate) {
        return new Provider<T>() {
            private T value;

            // synchronized so two threads calling get together ask the delegate only once.
            @Override
            public synchronized T get() {
                // A null from the delegate is not kept, so the delegate is asked again on every
                // later get until it returns non-null.
                if (value == null) {
                    value = delegate.get();
                }
                return value;
            }
        };
    }
}
