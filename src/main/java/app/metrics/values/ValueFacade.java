/*
 * Exposes every ValueSource reading as a static method backed by one shared instance. The static
 * initializer builds that instance when the class is first initialized, so it exists before any
 * static getter can run. Each getter calls get(), which asks the stored provider for a ValueSource
 * and forwards one read to it. Nothing is cached here, so what repeated calls see depends on what
 * the provider returns each time. The provider chain is fixed at construction: a
 * DefaultValueSource goes to ValueFactory.newProvider, and that result is wrapped by
 * ValueFactory.wrapProvider.
 */
package app.metrics.values;

public final class ValueFacade implements Provider<ValueSource> {
    /**
     * Used by all static getters; being final, it is set once during class initialization.
     */
    private static final ValueFacade INSTANCE;

    static {
        INSTANCE = new ValueFacade();
    }

    /**
     * Assigned only in the constructor and never replaced.
     */
    private final Provider<ValueSource> provider;

    public ValueFacade() {
        ValueSource source = new DefaultValueSource();
        Provider<ValueSource> baseProvider = ValueFactory.newProvider(source);
        // Only the wrapped provider is stored; this class keeps no other reference to the base
        // provider or the source.
        this.provider = ValueFactory.wrapProvider(baseProvider);
    }

    public static long getQuota() {
        // Every static getter follows this pattern: a fresh get() on the shared instance, then one
        // call on the returned source, so two getters called in a row may read from different
        // sources.
        return INSTANCE.get().getQuota();
    }

    public static long getSequence() {
        return INSTANCE.get().getSequence();
    }

    public static long getPriority() {
        return INSTANCE.get().getPriority();
    }

    public static long getAge() {
        return INSTANCE.get().getAge();
    }

    public static long getOrder() {
        return INSTANCE.get().getOrder();
    }

    public static long getLevel() {
        return INSTANCE.get().getLevel();
    }

    public static long getMode() {
        return INSTANCE.get().getMode();
    }

    public static long getRate() {
        return INSTANCE.get().getRate();
    }

    public static String getUrl() {
        return INSTANCE.get().getUrl();
    }

    public static long getGeneration() {
        return INSTANCE.get().getGeneration();
    }

    public static long readCount() {
        return INSTANCE.get().readCount();
    }

    public static long writeCount() {
        return INSTANCE.get().writeCount();
    }

    public static long hitCount() {
        return INSTANCE.get().hitCount();
    }

    public static String getLabel() {
        return INSTANCE.get().getLabel();
    }

    public static String getTag() {
        return INSTANCE.get().getTag();
    }

    public static long getDelay() {
        return INSTANCE.get().getDelay();
    }

    public static long getCost() {
        return INSTANCE.get().getCost();
    }

    public static long getLimit() {
        return INSTANCE.get().getLimit();
    }

    public static long getSize() {
        return INSTANCE.get().getSize();
    }

    public static long getOffset() {
        return INSTANCE.get().getOffset();
    }

    public static long getCapacity() {
        return INSTANCE.get().getCapacity();
    }

    public static long getBudget() {
        return INSTANCE.get().getBudget();
    }

    public static long getIndex() {
        return INSTANCE.get().getIndex();
    }

    public static long getStamp() {
        return INSTANCE.get().getStamp();
    }

    public static long getFlags() {
        return INSTANCE.get().getFlags();
    }

    public static long getTimeout() {
        return INSTANCE.get().getTimeout();
    }

    public static long getWidth() {
        return INSTANCE.get().getWidth();
    }

    public static long getName() {
        return INSTANCE.get().getName();
    }

    public static long getPageCount() {
        return INSTANCE.get().getPageCount();
    }

    public static long getWeight() {
        return INSTANCE.get().getWeight();
    }

    public static long getRetryCount() {
        return INSTANCE.get().getRetryCount();
    }

    public static long getDepth() {
        return INSTANCE.get().getDepth();
    }

    public static long getPath() {
        return INSTANCE.get().getPath();
    }

    public static long getRank() {
        return INSTANCE.get().getRank();
    }

    public static long getHeight() {
        return INSTANCE.get().getHeight();
    }

    @Override
    public final ValueSource get() {
        return provider.get();
    }
}
