/*
 * Pairs a main-thread executor with one SerialExecutor, so background tasks submitted through it
 * run one after another in submission order.
 */
package androidx.work.impl.utils.taskexecutor;

import androidx.work.impl.utils.SerialExecutor;

import java.util.concurrent.Executor;

/**
 * Implementations decide which thread each returned executor and the runnable method use.
 */
public interface TaskExecutor {
    Executor getMainThreadExecutor();

    void executeOnBackgroundThread(Runnable runnable);

    SerialExecutor getBackgroundExecutor();
}
