/*
 * Declares the no-argument accessors that ValueFacade exposes: mostly long readings plus three
 * String ones (label, tag, url). DefaultValueSource implements them, and ValueFacade reaches an
 * implementation through a Provider rather than holding one directly.
 */
package app.metrics.values;

public interface ValueSource {
    long getAge();

    long getBudget();

    long getCapacity();

    long getCost();

    long getDelay();

    long getDepth();

    long getFlags();

    long getGeneration();

    long getHeight();

    long getIndex();

    String getLabel();

    long getLevel();

    long getLimit();

    long getName();

    long getOffset();

    long getOrder();

    long getPath();

    long getPageCount();

    long getPriority();

    long getQuota();

    long getRank();

    long getRate();

    long getRetryCount();

    long getSequence();

    long getSize();

    long getStamp();

    String getTag();

    long getTimeout();

    long getWeight();

    long getWidth();

    String getUrl();

    long getMode();

    long readCount();

    long writeCount();

    long hitCount();
}
