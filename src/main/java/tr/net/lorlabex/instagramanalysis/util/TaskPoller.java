package tr.net.lorlabex.instagramanalysis.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Work posted to the main thread; stop removes whatever is still pending.
 */
public class TaskPoller {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }
}
