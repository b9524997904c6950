// Stand-in for the licence/status client the chat screen creates (ChatFragment's apiClient): there is
// no licence server here, so this stand-in always refuses. checkStatus answers StatusCallback.onError
// with REFUSED (on the main thread, as a network answer would come back), never onSuccess; after
// shutdown nothing more is answered.
package core.net.api.client.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ApiClient {

    public static final int REFUSED = 403;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private volatile boolean shutDown;

    public ApiClient(Context context, Policy policy) {
    }

    public void checkStatus(final StatusCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!shutDown) {
                    callback.onError(REFUSED);
                }
            }
        });
    }

    public void shutdown() {
        shutDown = true;
        handler.removeCallbacksAndMessages(null);
    }
}
