/*
 * Checks the login flow from the connect screen. With the right password, the app starts
 * MaterialActivity, stores the user id, the session user and the list tables, and a later start
 * goes straight to the main screen. With a wrong password, no activity starts and no session is
 * stored. Each test gets its own server through the StandIn rule and opens the login with
 * connect().
 */
package tr.net.lorlabex.instagramanalysis.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mts.unf.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tr.net.lorlabex.instagramanalysis.Browser;
import tr.net.lorlabex.instagramanalysis.StandIn;
import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final StandIn standIn = new StandIn();



    /**
     * Builds and sets up the connect screen, then presses its connect link, leaving the activity
     * ready for Browser.logIn.
     */
    private MainAuthenticatorActivity connect() {
        MainAuthenticatorActivity activity = Robolectric.buildActivity(MainAuthenticatorActivity.class).setup().get();
        activity.findViewById(R.id.tvConnectToInstagram).performClick();
        return activity;
    }

    @Test
    public void loginStoresASessionAndOpensTheMainScreen() throws Exception {
        MainAuthenticatorActivity activity = connect();

        assertTrue(Browser.logIn("demo_user", "demo-pass"));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MaterialActivity.class.getName(), next.getComponent().getClassName());
        // After login, demo_user's id 1000 is kept as the current user, and the same id names the
        // list tables checked below.
        assertEquals("1000", AppPreferences.getInstance(activity).getCurrentUserId());
        AnalysisDatabase database = AnalysisDatabase.getInstance(activity);
        assertEquals("demo_user", database.loadSessionUsers().get(0).getUsername());
        assertTrue(database.hasAllListTables("1000"));

        // The next start goes straight to the main screen.
        MainAuthenticatorActivity again = Robolectric.buildActivity(MainAuthenticatorActivity.class).setup().get();
        // A fresh connect screen with a stored session starts MaterialActivity during setup,
        // before anything is clicked.
        assertEquals(MaterialActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordStaysOnTheConnectScreen() throws Exception {
        MainAuthenticatorActivity activity = connect();

        assertFalse(Browser.logIn("demo_user", "wrong"));

        // assertNull shows that no activity was started at all, not merely a different one.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(AnalysisDatabase.getInstance(RuntimeEnvironment.getApplication()).loadSessionUsers().isEmpty());
    }
}
