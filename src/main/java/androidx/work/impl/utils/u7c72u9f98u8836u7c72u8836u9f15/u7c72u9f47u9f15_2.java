package androidx.work.impl.utils.u7c72u9f98u8836u7c72u8836u9f15;

import android.os.Handler;
import android.os.Looper;

import androidx.work.impl.utils.u7c72u9f47u9f98u9dd9u7229u9f15;

import java.util.concurrent.Executor;

public class u7c72u9f47u9f15_2 implements u7c72u9f47u9c45u8836u8836u9f47u7229u9f98_2 {
    // Runs tasks on the main thread
    private final Executor 籲齇鼕齇颱矡齇 = new Executor() {
        @Override
        public void execute(final Runnable runnable) {
            籲齇齇(runnable);
        }
    };
    private final u7c72u9f47u9f98u9dd9u7229u9f15 籲齇鱅蠶蠶齇爩龘;
    /**
     * Bound to the main looper, so posted runnables run on the main thread whatever thread posts
     * them.
     */
    private final Handler 籲齇鼕 = new Handler(Looper.getMainLooper());

    public u7c72u9f47u9f15_2(Executor executor) {
        籲齇鱅蠶蠶齇爩龘 = new u7c72u9f47u9f98u9dd9u7229u9f15(executor);
    }

    @Override
    public Executor 籲齇鱅蠶蠶齇爩龘() {
        return 籲齇鼕齇颱矡齇;
    }

    @Override
    public void 籲齇鼕(Runnable runnable) {
        // Runs on the executor passed to the constructor, not on the main thread.
        籲齇鱅蠶蠶齇爩龘.execute(runnable);
    }

    @Override
    public u7c72u9f47u9f98u9dd9u7229u9f15 籲齇鼕齇颱矡齇() {
        return 籲齇鱅蠶蠶齇爩龘;
    }

    public void 籲齇齇(Runnable runnable) {
        籲齇鼕.post(runnable);
    }
}
