/*
 * Copies four settings from a CacheOptions object into final fields at construction, so a spec
 * cannot change afterward; the getters return those references as stored.
 */
package app.core.store.internal.util.cache;

public final class CacheSpec {

	private final CacheKey key;
	private final CacheLoader loader;
	private final CacheScope scope;
	private final CacheListener listener;

	/**
	 * Package-private, so only code in this package can create a spec.
	 */
	CacheSpec(CacheOptions options, CacheContext context) {
		this.key = CacheOptions.key(options);
		this.loader = CacheOptions.loader(options);
		this.scope = CacheOptions.scope(options);
		this.listener = CacheOptions.listener(options);
	}

	@Tagged(61)
	public final CacheScope getScope() {
		return scope;
	}

	@Tagged(2)
	public final CacheLoader getLoader() {
		return loader;
	}

	@Tagged(21)
	public final CacheListener getListener() {
		return listener;
	}

	@Tagged(1)
	public final CacheKey getKey() {
		return key;
	}

}
