/*
 * Queues runnables and hands them to the wrapped executor one at a time. Each queued task is
 * wrapped so that, when it ends, it passes the next queued task on. active holds the task
 * currently handed on, and both methods lock on the instance.
 */
package androidx.work.impl.utils;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs the runnables given to execute one at a time, in the order given, on the executor passed to
 * the constructor.
 */
public class SerialExecutor implements Executor {
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private final Executor executor;
    private Runnable active;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(final Runnable runnable) {
        tasks.add(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    // In finally so a task that throws still releases the next one; otherwise
                    // active would stay set and every later execute would only queue.
                    scheduleNext();
                }
            }
        });
        if (active == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        // poll gives null on an empty queue, which clears active so the next execute starts the
        // chain again.
        active = tasks.poll();
        if (active != null) {
            executor.execute(active);
        }
    }
}
