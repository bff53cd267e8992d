/*
 * Drives the app's screens in Robolectric tests the way a person would, so a test can reach a
 * logged-in main screen and then act on popups and dialogs. logIn chains the connect screen,
 * Browser.logIn and the intent the connect screen started into a running MaterialActivity. choose,
 * confirm and latestMessage each act on the most recent popup menu or alert dialog Robolectric
 * recorded, so each must be called after the step that showed it. The click helpers idle the main
 * looper so that posted UI work runs before the caller's next check.
 */
package tr.net.lorlabex.instagramanalysis;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.PopupMenu;

import com.mts.unf.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import tr.net.lorlabex.instagramanalysis.activity.MainAuthenticatorActivity;
import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;

/** What a person does on the screens: log in, pick from a popup menu, answer a dialog. */
public class Screens {

    /** Logs in as the stand-in's account and returns the loaded main screen. */
    public static MaterialActivity logIn() throws Exception {
        MainAuthenticatorActivity start = Robolectric.buildActivity(MainAuthenticatorActivity.class).setup().get();
        start.findViewById(R.id.tvConnectToInstagram).performClick();
        Browser.logIn("demo_user", "demo-pass");
        // The successful login leaves the intent for the main screen queued on the connect
        // activity, and the main screen is built from that same intent.
        Intent next = shadowOf(start).getNextStartedActivity();
        MaterialActivity activity = Robolectric.buildActivity(MaterialActivity.class, next).setup().get();
        Browser.settle();
        return activity;
    }

    /**
     * Clicks the first item of the latest popup menu whose title equals title exactly, by calling
     * the menu's click listener directly rather than through a view; if no title matches it throws
     * IllegalArgumentException, so a wrong or differently worded title fails the test.
     */
    public static void choose(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new IllegalArgumentException("No menu item " + title);
    }

    /** Presses "yes" on the latest dialog that asks. */
    public static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the message text of the most recent alert dialog Robolectric recorded.
     */
    public static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }
}
