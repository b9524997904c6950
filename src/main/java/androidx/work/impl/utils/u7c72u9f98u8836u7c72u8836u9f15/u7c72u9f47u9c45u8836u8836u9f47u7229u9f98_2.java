package androidx.work.impl.utils.u7c72u9f98u8836u7c72u8836u9f15;

import androidx.work.impl.utils.u7c72u9f47u9f98u9dd9u7229u9f15;

import java.util.concurrent.Executor;

/**
 * Implementations decide which thread each returned executor and the runnable method use.
 */
public interface u7c72u9f47u9c45u8836u8836u9f47u7229u9f98_2 {
    Executor 籲齇鱅蠶蠶齇爩龘();

    void 籲齇鼕(Runnable runnable);

    u7c72u9f47u9f98u9dd9u7229u9f15 籲齇鼕齇颱矡齇();
}
