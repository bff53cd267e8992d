/*
 * Checks the ApiUtils answer classifiers against hand-built JSON answers. With the default time
 * zone switched, it also checks that dates survive a format and parse round trip. The same block
 * checks that AnalysisDatabase history updates land inside SQLite's recent-time window.
 */
package tr.net.lorlabex.instagramanalysis.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import tr.net.lorlabex.instagramanalysis.Browser;
import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;

/** The rules the jobs rest on: answer classifiers, stored dates and history updates. */
@RunWith(RobolectricTestRunner.class)
public class ApiUtilsTest {

    @Test
    public void answersAreClassified() throws Exception {
        JSONObject ok = new JSONObject("{\"status\":\"ok\",\"friendship_status\":{\"following\":true}}");
        JSONObject blocked = new JSONObject("{\"status\":\"fail\",\"message\":\"feedback_required\",\"spam\":true}");
        JSONObject limited = new JSONObject("{\"status\":\"fail\",\"message\":\"Please wait a few minutes before you try again.\"}");
        JSONObject full = new JSONObject("{\"status\":\"fail\",\"message\":\"You have reached the maximum of accounts you can follow.\"}");

        // A null answer must be classified like a success, as neither blocked nor limited.
        for (JSONObject answer : Arrays.asList(ok, null)) {
            assertFalse(ApiUtils.isTemporarilyBlocked(answer));
            assertFalse(ApiUtils.isRequestLimited(answer));
        }
        assertTrue(ApiUtils.isTemporarilyBlocked(blocked));
        // A feedback_required spam answer counts as blocked but not as a request limit.
        assertFalse(ApiUtils.isRequestLimited(blocked));
        assertTrue(ApiUtils.isTooManyRequests(limited));
        assertFalse(ApiUtils.isMaxAccountsReached(limited));
        assertTrue(ApiUtils.isMaxAccountsReached(full));
        // Reaching the follow maximum counts both as max-accounts-reached and as a request limit,
        // while the wait message only counts as too many requests.
        assertTrue(ApiUtils.isRequestLimited(full));
    }

    @Test
    public void storedDatesRoundTripAndFallInSqlitesTimeWindows() throws Exception {
        Browser.resetApp();
        TimeZone zone = TimeZone.getDefault();
        // New York differs from UTC, so code that formats in one zone and compares in another
        // would shift the times and break both the round trip and the -1 hour window.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // The time is cut to whole seconds, so the round trip can compare equal with a format
            // that keeps no milliseconds; for example, 5,678 ms becomes 5,000 ms.
            Date now = new Date(new Date().getTime() / 1000 * 1000);
            assertEquals(now, ApiUtils.parseDate(ApiUtils.formatDate(now)));
            assertNull(ApiUtils.parseDate("yesterday"));

            AnalysisDatabase database = AnalysisDatabase.getInstance(RuntimeEnvironment.getApplication());
            database.createAllUserTables("1");
            database.updateHistoryEntries("1", Arrays.asList("7", "8"), Collections.<String>emptyList(), "followed-by");
            // Both rows were written just now, so both fall inside the last hour.
            assertEquals(2, database.countRecentHistory("1", "followed-by", 1, "-1 hour"));

            // An id both added and removed ends with one entry; a removed one has none.
            database.updateHistoryEntries("1", Arrays.asList("8"), Arrays.asList("7", "8"), "followed-by");
            // After the second update, 8 has one entry and 7 has none, which leaves one recent
            // row.
            assertEquals(1, database.countRecentHistory("1", "followed-by", 1, "-1 hour"));
            assertFalse(database.isInHistory("1", "7", "followed-by"));
        } finally {
            // Restores the default zone even if a check fails, since the setting is shared by
            // every later test in the JVM.
            TimeZone.setDefault(zone);
        }
    }
}
