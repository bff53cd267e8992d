/*
 * Cycles a layout's background through a list of drawables on the main thread. start shows the
 * drawable at the current index and schedules the runnable. Each period the runnable cross-fades
 * from the current drawable to the next one and schedules itself again. stop removes the pending
 * run, so the cycle halts on whichever background was set last.
 */
package tr.net.lorlabex.instagramanalysis.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.widget.RelativeLayout;

/**
 * Cycles a layout's background through the given drawables, cross-fading from one to the next.
 */
public class GradientBackground {

    private static final int PERIOD_MS = 4000;

    private final RelativeLayout layout;
    private final int[] drawableIds;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int index;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            Drawable from = ContextCompat.getDrawable(layout.getContext(), drawableIds[index]);
            // The index wraps around, so with three drawables it goes 0, 1, 2, 0. The fade takes
            // half of the 4000 ms period (2000 ms), and the new drawable then stays for the rest
            // of the period.
            index = (index + 1) % drawableIds.length;
            Drawable to = ContextCompat.getDrawable(layout.getContext(), drawableIds[index]);
            TransitionDrawable transition = new TransitionDrawable(new Drawable[]{from, to});
            layout.setBackground(transition);
            transition.startTransition(PERIOD_MS / 2);
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public GradientBackground(RelativeLayout layout, int[] drawableIds) {
        this.layout = layout;
        this.drawableIds = drawableIds;
    }

    public void start() {
        layout.setBackgroundResource(drawableIds[index]);
        handler.postDelayed(next, PERIOD_MS);
    }

    public void stop() {
        handler.removeCallbacks(next);
    }
}
