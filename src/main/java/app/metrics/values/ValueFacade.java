package app.metrics.values;

/**
 * Static front over one shared ValueSource provider. Each static getter forwards exactly one
 * method of the source it is handed on that call.
 */
public final class ValueFacade implements Provider<ValueSource> {
    private static final ValueFacade INSTANCE;

    static {
        // Built once during class initialization, which the JVM runs under a lock, so every thread
        // sees this same instance. If the constructor throws, the class fails to initialize and
        // every later use of it fails as well.
        INSTANCE = new ValueFacade();
    }

    private final Provider<ValueSource> provider;

    /**
     * Public, so other instances can be made, but the static getters only ever use INSTANCE.
     */
    public ValueFacade() {
        ValueSource source = new DefaultValueSource();
        Provider<ValueSource> baseProvider = ValueFactory.newProvider(source);
        // Only the wrapped provider is kept; the base provider and source are reachable only
        // through it.
        this.provider = ValueFactory.wrapProvider(baseProvider);
    }

    public static long getQuota() {
        // The source is fetched on each call rather than held here, so each getter returns from
        // whatever source the provider hands out at that moment.
        ValueSource source = INSTANCE.get();
        return source.getQuota();
    }

    public static long getSequence() {
        ValueSource source = INSTANCE.get();
        return source.getSequence();
    }

    public static long getPriority() {
        ValueSource source = INSTANCE.get();
        return source.getPriority();
    }

    public static long getAge() {
        ValueSource source = INSTANCE.get();
        return source.getAge();
    }

    public static long getOrder() {
        ValueSource source = INSTANCE.get();
        return source.getOrder();
    }

    public static long getLevel() {
        ValueSource source = INSTANCE.get();
        return source.getLevel();
    }

    public static long getMode() {
        ValueSource source = INSTANCE.get();
        return source.getMode();
    }

    public static long getRate() {
        ValueSource source = INSTANCE.get();
        return source.getRate();
    }

    public static String getUrl() {
        ValueSource source = INSTANCE.get();
        return source.getUrl();
    }

    public static long getGeneration() {
        ValueSource source = INSTANCE.get();
        return source.getGeneration();
    }

    public static long readCount() {
        ValueSource source = INSTANCE.get();
        return source.readCount();
    }

    public static long writeCount() {
        ValueSource source = INSTANCE.get();
        return source.writeCount();
    }

    public static long hitCount() {
        ValueSource source = INSTANCE.get();
        return source.hitCount();
    }

    public static String getLabel() {
        ValueSource source = INSTANCE.get();
        return source.getLabel();
    }

    public static String getTag() {
        ValueSource source = INSTANCE.get();
        return source.getTag();
    }

    public static long getDelay() {
        ValueSource source = INSTANCE.get();
        return source.getDelay();
    }

    public static long getCost() {
        ValueSource source = INSTANCE.get();
        return source.getCost();
    }

    public static long getLimit() {
        ValueSource source = INSTANCE.get();
        return source.getLimit();
    }

    public static long getSize() {
        ValueSource source = INSTANCE.get();
        return source.getSize();
    }

    public static long getOffset() {
        ValueSource source = INSTANCE.get();
        return source.getOffset();
    }

    public static long getCapacity() {
        ValueSource source = INSTANCE.get();
        return source.getCapacity();
    }

    public static long getBudget() {
        ValueSource source = INSTANCE.get();
        return source.getBudget();
    }

    public static long getIndex() {
        ValueSource source = INSTANCE.get();
        return source.getIndex();
    }

    public static long getStamp() {
        ValueSource source = INSTANCE.get();
        return source.getStamp();
    }

    public static long getFlags() {
        ValueSource source = INSTANCE.get();
        return source.getFlags();
    }

    public static long getTimeout() {
        ValueSource source = INSTANCE.get();
        return source.getTimeout();
    }

    public static long getWidth() {
        ValueSource source = INSTANCE.get();
        return source.getWidth();
    }

    public static long getName() {
        ValueSource source = INSTANCE.get();
        return source.getName();
    }

    public static long getPageCount() {
        ValueSource source = INSTANCE.get();
        return source.getPageCount();
    }

    public static long getWeight() {
        ValueSource source = INSTANCE.get();
        return source.getWeight();
    }

    public static long getRetryCount() {
        ValueSource source = INSTANCE.get();
        return source.getRetryCount();
    }

    public static long getDepth() {
        ValueSource source = INSTANCE.get();
        return source.getDepth();
    }

    public static long getPath() {
        ValueSource source = INSTANCE.get();
        return source.getPath();
    }

    public static long getRank() {
        ValueSource source = INSTANCE.get();
        return source.getRank();
    }

    public static long getHeight() {
        ValueSource source = INSTANCE.get();
        return source.getHeight();
    }

    @Override
    public final ValueSource get() {
        // Every static getter goes through here, so any change to how the source is obtained
        // belongs in the provider built by the constructor.
        return provider.get();
    }
}
