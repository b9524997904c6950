/*
 * Copies a builder's weight and name into final fields when constructed; the package-private
 * constructor keeps creation inside this package.
 */
package app.core.store.internal.util.cache;

/**
 * Immutable result of CacheConfigBuilder.build: the builder's fields as they were at that call.
 */
public final class CacheConfig {

	private final Float weight;
	private final String name;

	CacheConfig(CacheConfigBuilder builder, CacheContext context) {
		this.weight = CacheConfigBuilder.getWeight(builder);
		this.name = CacheConfigBuilder.getName(builder);
	}

}
