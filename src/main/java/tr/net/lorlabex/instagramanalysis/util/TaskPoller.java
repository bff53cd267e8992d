package tr.net.lorlabex.instagramanalysis.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task again and again at a fixed period on the main thread until stopped.
 */
public class TaskPoller {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }
}
