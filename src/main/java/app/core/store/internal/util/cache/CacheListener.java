/*
 * Reads four settings from a CacheSpecBuilder into final fields through the builder's static
 * getters; only code in this package can construct one.
 */
package app.core.store.internal.util.cache;

/**
 * Immutable result of CacheSpecBuilder.build: the builder's four properties as they were at that
 * call.
 */
public final class CacheListener {

	private final CacheKeyStrength keyStrength;
	private final CacheRemovalCause removalCause;
	private final CacheExpiryPolicy expiryPolicy;
	private final CacheReferenceType referenceType;

	/**
	 * Each value is read once here, so reassigning a builder field afterwards does not reach this
	 * object.
	 */
	CacheListener(CacheSpecBuilder builder, CacheContext context) {
		this.keyStrength = CacheSpecBuilder.getKeyStrength(builder);
		this.removalCause = CacheSpecBuilder.getRemovalCause(builder);
		this.expiryPolicy = CacheSpecBuilder.getExpiryPolicy(builder);
		this.referenceType = CacheSpecBuilder.getReferenceType(builder);
	}

}
