/*
 * Runs the app as a user would. It resolves the launcher activity from the package manager, taps
 * the connect view and logs in through Browser. It then builds the activity that the login started
 * and saves both screens with shoot. The InstagramServer is started before any activity exists and
 * is stopped in finally, so a failed step still stops it.
 */
package tr.net.lorlabex.instagramanalysis.launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import static org.robolectric.Shadows.shadowOf;

import com.mts.unf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import standin.InstagramServer;
import tr.net.lorlabex.instagramanalysis.Browser;

/**
 * Starts the app the way Android would (README's start command): starts the Instagram stand-in,
 * launches the manifest's MAIN/LAUNCHER activity, logs in as the stand-in's account (playing the
 * browser for Robolectric's WebView) and writes a PNG of each screen it reaches to
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match; if the manifest declares no MAIN/LAUNCHER activity, the
        // list is empty and this throws IndexOutOfBoundsException.
        String launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.name;
        InstagramServer server = Browser.startStandIn();
        try {
            Activity activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class),
                    main).setup().get();
            // Runs the queued main-looper tasks, so the first screen has laid out and shown its
            // starting state before the snapshot.
            ShadowLooper.idleMainLooper();
            shoot(activity, "1-connect");
            activity.findViewById(R.id.tvConnectToInstagram).performClick();
            // The account the stand-in's data file gives a password to.
            Browser.logIn("demo_user", "demo-pass");
            // Robolectric records the login's startActivity call but does not run it, so the
            // recorded intent is read here and built by hand below.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                throw new IllegalStateException("The login did not reach the main screen");
            }
            // Building the recorded intent's component is what actually opens the home screen; an
            // intent with no explicit component would fail here with a NullPointerException.
            Activity home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            // Lets pending work finish so the home screen shows its loaded state in the snapshot.
            Browser.settle();
            shoot(home, "2-home");
        } finally {
            server.stop();
        }
    }

    /**
     * Draws the activity's decor view into an ARGB_8888 bitmap of its current size and writes it
     * to target/screens/<name>.png, relative to the working directory. A view that has not been
     * laid out has zero width or height, and Bitmap.createBitmap rejects that with
     * IllegalArgumentException.
     */
    static void shoot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
