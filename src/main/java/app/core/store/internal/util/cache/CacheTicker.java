/*
 * Final class whose only members override equals and hashCode from Object.
 */
package app.core.store.internal.util.cache;

public final class CacheTicker {

	@Override
	public final boolean equals(Object o) {
		throw null;
	}

	@Override
	public final int hashCode() {
		throw null;
	}

}
