package tr.net.lorlabex.instagramanalysis.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.mts.unf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainAuthenticatorActivityTest {

    @Test
    public void freshInstallShowsTheConnectScreen() {
        MainAuthenticatorActivity activity = Robolectric.buildActivity(MainAuthenticatorActivity.class).setup().get();

        View connect = activity.findViewById(R.id.tvConnectToInstagram);
        assertNotNull(connect);
        assertEquals(View.VISIBLE, connect.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
