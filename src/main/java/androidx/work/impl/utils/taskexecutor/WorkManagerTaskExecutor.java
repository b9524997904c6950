/*
 * Backs TaskExecutor with two routes. The main-thread executor posts each runnable to a Handler on
 * the main looper. Background work goes through one SerialExecutor wrapped around the
 * constructor's executor, so it runs in submission order. executeOnBackgroundThread and
 * getBackgroundExecutor share that same queue.
 */
package androidx.work.impl.utils.taskexecutor;

import android.os.Handler;
import android.os.Looper;

import androidx.work.impl.utils.SerialExecutor;

import java.util.concurrent.Executor;

public class WorkManagerTaskExecutor implements TaskExecutor {
    // Runs tasks on the main thread
    private final Executor mMainThreadExecutor = new Executor() {
        @Override
        public void execute(final Runnable runnable) {
            postToMainThread(runnable);
        }
    };
    private final SerialExecutor mBackgroundExecutor;
    /**
     * Bound to the main looper, so posted runnables run on the main thread whatever thread posts
     * them.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public WorkManagerTaskExecutor(Executor executor) {
        mBackgroundExecutor = new SerialExecutor(executor);
    }

    @Override
    public Executor getMainThreadExecutor() {
        return mMainThreadExecutor;
    }

    @Override
    public void executeOnBackgroundThread(Runnable runnable) {
        // Runs on the executor passed to the constructor, not on the main thread.
        mBackgroundExecutor.execute(runnable);
    }

    @Override
    public SerialExecutor getBackgroundExecutor() {
        return mBackgroundExecutor;
    }

    public void postToMainThread(Runnable runnable) {
        // post only queues the runnable, so it runs later even when called from the main thread
        // itself.
        mMainThreadHandler.post(runnable);
    }
}
