package app.core.store.internal.util.cache;

/**
 * Final and memberless, like CacheCounter: it holds no state and cannot be subclassed.
 */
public final class CacheLoader {

}
