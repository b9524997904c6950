/*
 * Keeps four cache parts, read through static package-private accessors that take the instance as
 * their argument.
 */
package app.core.store.internal.util.cache;

/**
 * The four values a CacheSpec is built from; nothing sets them yet, so each stays null.
 */
public final class CacheOptions {

	private CacheKey key;
	private CacheLoader loader;
	private CacheScope scope;
	private CacheListener listener;

	/**
	 * Returns the field as it stands, with no copy or check.
	 */
	static CacheKey key(CacheOptions options) {
		return options.key;
	}

	static CacheLoader loader(CacheOptions options) {
		return options.loader;
	}

	static CacheScope scope(CacheOptions options) {
		return options.scope;
	}

	static CacheListener listener(CacheOptions options) {
		return options.listener;
	}

}
