/*
 * Runs ApiRequester against the InstagramServer held by the StandIn rule. Most tests sign in as
 * demo_user through Browser and parse the answer into a User with ApiUtils. They then check follow
 * and unfollow against the followers count and cursor paging through the follows edge. The last
 * test checks that a request carrying no session is refused.
 */
package tr.net.lorlabex.instagramanalysis.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tr.net.lorlabex.instagramanalysis.Browser;
import tr.net.lorlabex.instagramanalysis.StandIn;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.util.ApiRequester;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;

/** The app's API wrapper against the Instagram stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InstagramServerTest {

    @Rule
    public final StandIn standIn = new StandIn();
    /**
     * JUnit builds a new test instance for each test, so this requester carries nothing over from
     * one test to the next.
     */
    private final ApiRequester requester = new ApiRequester();

    @Before
    public void setUp() throws Exception {
        ApiUtils.loadConfig(RuntimeEnvironment.getApplication());
    }


    /**
     * Signs in with the account's password and turns the sign-in answer into the User that later
     * requests are sent as.
     */
    private User demoUser() throws Exception {
        return ApiUtils.parseUserResponse(RuntimeEnvironment.getApplication(), "demo_user", Browser.signIn("demo_user", "demo-pass"));
    }

    /**
     * Digs down to the edge_followed_by object, whose count is the number of followers of pk.
     */
    private JSONObject followersPage(User user, String pk, String cursor) throws Exception {
        return requester.getGraphqlPage(user, pk, cursor, 17851374694183129L, 50).getJSONObject("data")
                .getJSONObject("user").getJSONObject("edge_followed_by");
    }

    @Test
    public void followAndUnfollowChangeTheEdgeAndTheFollowersPage() throws Exception {
        User user = demoUser();

        JSONObject follow = requester.friendshipAction(RuntimeEnvironment.getApplication(), user, "1025", "follow");
        assertTrue(follow.getJSONObject("friendship_status").getBoolean("following"));
        assertTrue(standIn.server().follows("1000", "1025"));
        // 1025 had no followers before, so the follow brings its count to exactly 1 and the
        // unfollow brings it back to 0.
        assertEquals(1, followersPage(user, "1025", null).getInt("count"));

        JSONObject unfollow = requester.friendshipAction(RuntimeEnvironment.getApplication(), user, "1025", "unfollow");
        assertFalse(unfollow.getJSONObject("friendship_status").getBoolean("following"));
        assertEquals(0, followersPage(user, "1025", null).getInt("count"));
    }

    @Test
    public void followsPagesContinueFromTheirCursor() throws Exception {
        User user = demoUser();
        // The first page is requested with no cursor; its end_cursor is passed back to fetch the
        // next page.
        JSONObject first = requester.getGraphqlPage(user, "1000", null, 17874545323001329L, 15)
                .getJSONObject("data").getJSONObject("user").getJSONObject("edge_follow");
        String cursor = first.getJSONObject("page_info").getString("end_cursor");
        JSONObject second = requester.getGraphqlPage(user, "1000", cursor, 17874545323001329L, 15)
                .getJSONObject("data").getJSONObject("user").getJSONObject("edge_follow");

        // The stand-in's pages hold at most 12 nodes.
        assertEquals(12, first.getJSONArray("edges").length());
        JSONArray rest = second.getJSONArray("edges");
        // Account 1000 follows 20 users: 12 come on the first page and the other 8 on the second,
        // which starts at 1013 and reports has_next_page false.
        assertEquals(8, rest.length());
        assertEquals("1013", rest.getJSONObject(0).getJSONObject("node").getString("id"));
        assertFalse(second.getJSONObject("page_info").getBoolean("has_next_page"));
    }

    @Test
    public void requestsWithoutASessionAreRefused() throws Exception {
        // Built directly with null fields instead of from a sign-in, so the request carries no
        // session.
        User stranger = new User("1000", null, "demo_user", "Demo User", null);

        JSONObject answer = requester.getGraphqlPage(stranger, "1000", null, 17874545323001329L, 15);

        assertTrue(ApiUtils.isLoginRequired(answer));
    }
}
