/*
 * Implements ValueSource with no state: every getter returns a constant, 0L for each long getter
 * and the empty string for getLabel, getTag and getUrl. Because nothing is stored, repeated calls
 * always give the same answers and a caller never has to handle null from this source. The
 * counters readCount, writeCount and hitCount follow the same rule as the getters.
 */
package app.metrics.values;

/**
 * The ValueSource ValueFacade starts with: every long value is 0 and every String is empty.
 */
public final class DefaultValueSource implements ValueSource {
    @Override
    public long getAge() {
        return 0L;
    }

    @Override
    public long getBudget() {
        return 0L;
    }

    @Override
    public long getCapacity() {
        return 0L;
    }

    @Override
    public long getCost() {
        return 0L;
    }

    @Override
    public long getDelay() {
        return 0L;
    }

    @Override
    public long getDepth() {
        return 0L;
    }

    @Override
    public long getFlags() {
        return 0L;
    }

    @Override
    public long getGeneration() {
        return 0L;
    }

    @Override
    public long getHeight() {
        return 0L;
    }

    @Override
    public long getIndex() {
        return 0L;
    }

    /**
     * Empty rather than null, like getTag and getUrl, so the result can be used directly, for
     * example for its length, which is 0.
     */
    @Override
    public String getLabel() {
        return "";
    }

    @Override
    public long getLevel() {
        return 0L;
    }

    @Override
    public long getLimit() {
        return 0L;
    }

    /**
     * ValueSource declares getName with a long return type, so it answers 0 like the other numeric
     * getters.
     */
    @Override
    public long getName() {
        return 0L;
    }

    @Override
    public long getOffset() {
        return 0L;
    }

    @Override
    public long getOrder() {
        return 0L;
    }

    /**
     * Also long-typed in ValueSource, so it returns 0 here as well.
     */
    @Override
    public long getPath() {
        return 0L;
    }

    @Override
    public long getPageCount() {
        return 0L;
    }

    @Override
    public long getPriority() {
        return 0L;
    }

    @Override
    public long getQuota() {
        return 0L;
    }

    @Override
    public long getRank() {
        return 0L;
    }

    @Override
    public long getRate() {
        return 0L;
    }

    @Override
    public long getRetryCount() {
        return 0L;
    }

    @Override
    public long getSequence() {
        return 0L;
    }

    @Override
    public long getSize() {
        return 0L;
    }

    @Override
    public long getStamp() {
        return 0L;
    }

    @Override
    public String getTag() {
        return "";
    }

    @Override
    public long getTimeout() {
        return 0L;
    }

    @Override
    public long getWeight() {
        return 0L;
    }

    @Override
    public long getWidth() {
        return 0L;
    }

    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public long getMode() {
        return 0L;
    }

    /**
     * No count is kept behind readCount, writeCount or hitCount, so each call returns 0 no matter
     * how often it is asked.
     */
    @Override
    public long readCount() {
        return 0L;
    }

    @Override
    public long writeCount() {
        return 0L;
    }

    @Override
    public long hitCount() {
        return 0L;
    }
}
