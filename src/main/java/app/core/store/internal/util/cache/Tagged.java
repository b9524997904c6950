/*
 * Carries one int; with no @Retention, reflection cannot read it at run time.
 */
package app.core.store.internal.util.cache;

/**
 * Marks a CacheSpec getter with its field number.
 */
public @interface Tagged {

	int value();

}
