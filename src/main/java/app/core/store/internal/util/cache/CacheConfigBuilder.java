/*
 * Collects a cache name through a chainable setter, then passes the builder itself to a new
 * CacheConfig; static package-private getters expose its fields.
 */
package app.core.store.internal.util.cache;

public final class CacheConfigBuilder {

	private Float weight;
	private String name;

	static Float getWeight(CacheConfigBuilder builder) {
		return builder.weight;
	}

	static String getName(CacheConfigBuilder builder) {
		return builder.name;
	}

	public final CacheConfigBuilder name(String name) {
		this.name = name;
		return this;
	}

	public final CacheConfig build() {
		return new CacheConfig(this, null);
	}

}
