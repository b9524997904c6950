/*
 * Gathers four cache settings through chainable setters, each returning this same builder so calls
 * can be strung together, then hands the builder to a new CacheListener in build.
 */
package app.core.store.internal.util.cache;

public final class CacheSpecBuilder {

	private CacheKeyStrength keyStrength;
	private CacheRemovalCause removalCause;
	private CacheExpiryPolicy expiryPolicy;
	private CacheReferenceType referenceType;

	/**
	 * These static package-private readers let other classes in the package read the collected
	 * settings; a setting never set stays null, and a repeated setter call replaces the earlier
	 * value.
	 */
	static CacheKeyStrength getKeyStrength(CacheSpecBuilder builder) {
		return builder.keyStrength;
	}

	static CacheRemovalCause getRemovalCause(CacheSpecBuilder builder) {
		return builder.removalCause;
	}

	static CacheExpiryPolicy getExpiryPolicy(CacheSpecBuilder builder) {
		return builder.expiryPolicy;
	}

	static CacheReferenceType getReferenceType(CacheSpecBuilder builder) {
		return builder.referenceType;
	}

	public final CacheSpecBuilder expiryPolicy(CacheExpiryPolicy expiryPolicy) {
		this.expiryPolicy = expiryPolicy;
		return this;
	}

	public final CacheSpecBuilder referenceType(CacheReferenceType referenceType) {
		this.referenceType = referenceType;
		return this;
	}

	public final CacheSpecBuilder keyStrength(CacheKeyStrength keyStrength) {
		this.keyStrength = keyStrength;
		return this;
	}

	public final CacheSpecBuilder removalCause(CacheRemovalCause removalCause) {
		this.removalCause = removalCause;
		return this;
	}

	/**
	 * Returns a CacheListener, not a spec; each call creates a new one from the builder's current
	 * settings.
	 */
	public final CacheListener build() {
		return new CacheListener(this, null);
	}

}
