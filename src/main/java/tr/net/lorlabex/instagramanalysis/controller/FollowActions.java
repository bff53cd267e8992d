/*
 * Reads the account's follows, followers and posts from Instagram's graphql pages into temporary
 * tables. It then makes them current, records what was gained and lost, and saves totals and a
 * chart; showOnHome reads all of that back onto Home. start runs update and then showOnHome on a
 * new thread. Order matters in update: storeLists must fill the current tables before commit
 * compares them, and compareFollows must run before compareFollowedBys, which uses the lost ids it
 * finds. Each paged fetch returns 1, 0 or -1; on 0 the cursor and rate-limit flag stay saved so
 * checkStatus or checkMediaStatus can continue later.
 */
package tr.net.lorlabex.instagramanalysis.controller;

import android.content.Context;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mts.unf.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import tr.net.lorlabex.instagramanalysis.entity.EngagementCounts;
import tr.net.lorlabex.instagramanalysis.entity.ListDifference;
import tr.net.lorlabex.instagramanalysis.entity.IntPair;
import tr.net.lorlabex.instagramanalysis.entity.StatsTriple;
import tr.net.lorlabex.instagramanalysis.entity.MediaDetail;
import tr.net.lorlabex.instagramanalysis.entitygson.InstagramUserWrapper;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.exception.ApiException;
import tr.net.lorlabex.instagramanalysis.exception.LoginException;
import tr.net.lorlabex.instagramanalysis.exception.ParseFailureException;
import tr.net.lorlabex.instagramanalysis.fragment.HomeFragment;
import tr.net.lorlabex.instagramanalysis.util.ApiRequester;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;

/**
 * Loads the account's follows, followers and posts from Instagram into the database, records what
 * changed since the first load and fills Home with the result. A rate-limited list keeps its
 * cursor and flag, so ApiRateLimitExceedService can resume it with checkStatus.
 */
public class FollowActions extends UserActionTask {

    private static final long FOLLOWS_QUERY_ID = 17874545323001329L;
    private static final long FOLLOWED_BY_QUERY_ID = 17851374694183129L;
    private static final long MEDIA_QUERY_ID = 17888483320059182L;
    /**
     * Items asked for per page; for example, a list of 450 needs at least three requests, ending
     * when has_next_page is false.
     */
    private static final int PAGE_SIZE = 200;

    private final ApiRequester requester = new ApiRequester();
    /**
     * False for the Home redraw from MaterialActivity's handler, which only shows stored data.
     */
    private final boolean updateFromInstagram;
    /**
     * Null when built with the Context constructor; showOnHome then does nothing.
     */
    private HomeFragment homeFragment;
    /**
     * Filled by compareFollows and read by compareFollowedBys, so that call order is required; it
     * is empty until then.
     */
    private List<String> newlyLostFollowers = new ArrayList<>();

    public FollowActions(User user, HomeFragment fragment, boolean updateFromInstagram) {
        super(user, fragment);
        this.homeFragment = fragment;
        this.updateFromInstagram = updateFromInstagram;
    }

    public FollowActions(User user, Context context, boolean updateFromInstagram) {
        super(user, context);
        this.updateFromInstagram = updateFromInstagram;
    }

    /**
     * In the background: loads the account from Instagram when asked to, then shows the stored
     * data on Home.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (updateFromInstagram) {
                    update();
                }
                // Runs whether or not update succeeded, so Home shows whatever the database holds.
                showOnHome();
            }
        }).start();
    }

    private void update() {
        // Set for the whole run and cleared in finally, even when a LoginException ends it.
        userSession.setUpdateInProgress(true);
        try {
            int follows = fetchList("follows");
            int followedBys = fetchList("followed-by");
            // The lists become current only when both were read to the end; otherwise the current
            // tables and the history are left as they were.
            if (follows == 1 && followedBys == 1) {
                storeLists();
                // prepareUserTables runs only on the account's first load, after its lists are
                // stored.
                if (!userStore.getUserFlag(userPk, "FIRST_LOGIN_MADE")) {
                    userStore.prepareUserTables(userPk);
                }
                commit();
            }
            // Posts are fetched even when a list fetch failed; passing null starts from the first
            // page after clearing the temp media.
            if (fetchMedia(null) == 1) {
                userStore.promoteTempMedia(userPk);
            }
            // Totals and the chart are recomputed from the current tables whatever the fetches
            // returned.
            refresh();
        } catch (LoginException e) {
            // 9 is the code that MaterialActivity's handler answers by calling
            // refreshAuthentication.
            postHandlerMessage(9, 3);
        } finally {
            userSession.setUpdateInProgress(false);
        }
    }

    /** Fetches a whole list ("follows" or "followed-by") anew; 1 when complete. */
    public int fetchList(String listType) throws LoginException {
        // The temp table is cleared first, so a fresh fetch does not mix with rows from an earlier
        // fetch; checkStatus skips this step to keep them.
        userStore.resetTmpListTable(listType, userPk);
        return fetchPages(listType, null);
    }

    /** Resumes a list stopped by the rate limit and stores it once complete; 1 when complete. */
    public int checkStatus(String listType) throws LoginException {
        // Starts from the cursor saved by isStopped and adds to the temp rows already fetched.
        int status = fetchPages(listType, userStore.getNextCursor(userPk, listType));
        if (status == 1) {
            // Only the resumed list is stored; nothing here runs commit, so a caller that wants
            // the changes recorded must call it afterwards.
            storeList(listType);
        }
        return status;
    }

    /** Resumes the posts stopped by the rate limit and stores them once complete. */
    public int checkMediaStatus() throws LoginException {
        int status = fetchMedia(userStore.getNextCursor(userPk, "media"));
        if (status == 1) {
            userStore.promoteTempMedia(userPk);
        }
        return status;
    }

    // 1 when the last page was read, 0 when stopped by the rate limit, -1 on another failure.
    private int fetchPages(String listType, String cursor) throws LoginException {
        // Any listType other than "follows" reads the followers query and edge.
        boolean follows = listType.equals("follows");
        try {
            // Each page's users are saved before the next request, so a stop keeps everything up
            // to the page that was refused.
            do {
                JSONObject page = requester.getGraphqlPage(targetUser, userPk, cursor,
                        follows ? FOLLOWS_QUERY_ID : FOLLOWED_BY_QUERY_ID, PAGE_SIZE);
                // cursor is the one that requested this page, so saving it repeats the refused
                // page on resume.
                if (isStopped(page, listType, cursor)) {
                    return 0;
                }
                JSONObject edge = page.getJSONObject("data").getJSONObject("user")
                        .getJSONObject(follows ? "edge_follow" : "edge_followed_by");
                userStore.saveTmpUsers(new Gson().fromJson(edge.getJSONArray("edges").toString(),
                        InstagramUserWrapper[].class), listType, userPk);
                // A null cursor after the last page ends the loop.
                cursor = nextCursor(edge);
            } while (cursor != null);
        } catch (ApiException | JSONException e) {
            e.printStackTrace();
            return -1;
        }
        // Reached only after the last page; it clears the saved cursor and the rate-limit flag.
        finishUpdate(listType);
        return 1;
    }

    private int fetchMedia(String cursor) throws LoginException {
        // Only a fresh fetch clears the temp media; a resumed one appends to it.
        if (cursor == null) {
            userStore.resetTempMediaLists(userPk);
        }
        try {
            do {
                // Paged like fetchPages, with the account id passed as the "id" variable.
                JSONObject page = requester.getGraphqlPageWithVariables(targetUser, "id", userPk, MEDIA_QUERY_ID, cursor, PAGE_SIZE);
                if (isStopped(page, "media", cursor)) {
                    return 0;
                }
                JSONObject edge = page.getJSONObject("data").getJSONObject("user").getJSONObject("edge_owner_to_timeline_media");
                JSONArray edges = edge.getJSONArray("edges");
                List<MediaDetail> media = new ArrayList<>();
                for (int i = 0; i < edges.length(); i++) {
                    media.add(readMedia(edges.getJSONObject(i).getJSONObject("node")));
                }
                userStore.saveTempMedia(media, userPk);
                cursor = nextCursor(edge);
            } while (cursor != null);
        } catch (ApiException | JSONException e) {
            e.printStackTrace();
            return -1;
        }
        finishUpdate("media");
        return 1;
    }

    // A post as AnalysisDatabase stores media rows.
    private MediaDetail readMedia(JSONObject node) throws JSONException {
        MediaDetail item = new MediaDetail();
        item.setMediaId(node.getString("id"));
        item.setLikesCount(node.getJSONObject("edge_media_preview_like").getInt("count"));
        item.setCommentsCount(node.getJSONObject("edge_media_to_comment").getInt("count"));
        // 1 for a photo and 2 for a video; a missing is_video counts as a photo.
        item.setType(node.optBoolean("is_video") ? 2 : 1);
        item.setStandardResolutionUrl(node.getString("display_url"));
        item.setLowResolutionUrl(node.getString("thumbnail_src"));
        return item;
    }

    private String nextCursor(JSONObject edge) throws JSONException {
        JSONObject pageInfo = edge.getJSONObject("page_info");
        // end_cursor is read only when another page exists; null stops the callers' loops.
        return pageInfo.getBoolean("has_next_page") ? pageInfo.getString("end_cursor") : null;
    }

    // A rate-limited page keeps its cursor and flags the list; an expired session needs a login.
    private boolean isStopped(JSONObject page, String listType, String cursor) throws LoginException {
        // Login is checked before the rate limit, so a page that reports both throws.
        if (ApiUtils.isLoginRequired(page)) {
            throw new LoginException();
        }
        if (ApiUtils.isTooManyRequests(page)) {
            // The saved cursor is null when the first page was refused, so the resume starts over
            // from the top.
            userStore.setNextCursor(userPk, listType, cursor);
            setRateLimit(listType, true);
            return true;
        }
        return false;
    }

    private void finishUpdate(String listType) {
        userStore.setNextCursor(userPk, listType, null);
        setRateLimit(listType, false);
    }

    private void setRateLimit(String listType, boolean limited) {
        if (listType.equals("follows")) {
            userStore.setFollowsUpdateRateLimit(userPk, limited);
        } else if (listType.equals("followed-by")) {
            userStore.setFollowedBysUpdateRateLimit(userPk, limited);
        } else {
            userStore.setMediasUpdateRateLimit(userPk, limited);
        }
    }

    /** Makes both fetched lists the current ones. */
    public void storeLists() {
        storeList("follows");
        storeList("followed-by");
    }

    private void storeList(String listType) {
        // Each list has a temp table and a current table, named by a fixed prefix plus the account
        // id.
        String tmpTable = (listType.equals("follows") ? "TMP_FOLLOWS_USER_LISTS_" : "TMP_FOLLOWED_BYS_USER_LISTS_") + userPk;
        // The current list is emptied and refilled with the temp ids, then user rows are upserted
        // from the temp table.
        userStore.resetListTable(userPk, listType, 0);
        userStore.copyUserIdsInto((listType.equals("follows") ? "CUR_FOLLOWS_USER_LISTS_" : "CUR_FOLLOWED_BYS_USER_LISTS_") + userPk, tmpTable);
        userStore.upsertAllUserLists(userPk, tmpTable);
    }

    /** Records the follows and followers gained and lost since the first load. */
    public void compareFollows() {
        // The lost follower ids are read before recordListChanges runs, and compareFollowedBys
        // then checks each of them.
        newlyLostFollowers = userStore.loadListChangeIds(userPk, "followed-by", 0, true);
        userStore.recordListChanges(userPk);
    }

    /**
     * Sorts the followers lost in this comparison that cannot be seen any more: one that still
     * shows to a visitor without a session has blocked the account, one that shows to nobody has
     * closed. Then counts the mutual, fan and not-following-back relations.
     */
    public void compareFollowedBys() {
        List<String> blockers = new ArrayList<>();
        List<String> closed = new ArrayList<>();
        for (String id : newlyLostFollowers) {
            // A lost follower whose profile still loads with this session is skipped; because
            // isVisible returns true on errors, a failed request never marks anyone.
            if (isVisible(id)) {
                continue;
            }
            // Asked again without the session: a profile that shows here but not to the session
            // counts as a blocker, and anything else, including a null answer, counts as closed.
            JSONObject publicInfo = requester.fetchPublicUserInfo(id);
            (publicInfo != null && publicInfo.has("user") ? blockers : closed).add(id);
        }
        // Both history updates run even when their lists are empty.
        userStore.updateHistoryEntries(userPk, blockers, new ArrayList<String>(), "block");
        userStore.updateHistoryEntries(userPk, closed, new ArrayList<String>(), "closed");
        userStore.saveUserListsCount(userPk, userStore.countMutualFollows(userPk),
                userStore.countOneSidedTotal(userPk, "FANS"), userStore.countOneSidedTotal(userPk, "NOT_FOLLOWED_BY"));
    }

    private boolean isVisible(String id) {
        try {
            return requester.getUserInfo(context, targetUser, id).has("user");
        } catch (ApiException | ParseFailureException e) {
            return true;
        }
    }

    /** Records the changes after the current lists were edited. */
    public void commit() {
        compareFollows();
        compareFollowedBys();
    }

    /** Saves the account's totals and the chart of its last seven posts. */
    public void refresh() {
        // The first value is total likes and the second is total comments, as refresh and
        // buildChartData read them.
        IntPair media = userStore.loadMediaTotals(userPk);
        EngagementCounts totals = new EngagementCounts();
        totals.setLikes(media.getFirst());
        totals.setComments(media.getSecond());
        totals.setFollows(userStore.countRowsInTable("CUR_FOLLOWS_USER_LISTS_" + userPk));
        totals.setFollowedBys(userStore.countRowsInTable("CUR_FOLLOWED_BYS_USER_LISTS_" + userPk));
        // The post count is also the chart's size limit and the divisor for the average.
        int posts = userStore.countRowsInTable("CUR_MEDIA_LISTS_" + userPk);
        totals.setPosts(posts);
        userStore.saveTotals(userPk, totals);
        userStore.saveGraphData(userPk, buildChartData(posts, media), "MEDIA");
    }

    // "label&-&likes&-&comments&-&average" per post, oldest of the last seven first, where the
    // average is the account's likes per post.
    private String buildChartData(int posts, IntPair media) {
        // Example: 20 posts and 1000 likes give take 7 and average 50, with rows read from offset
        // 13 and labelled #7 down to #1, as in "#7&-&60&-&4&-&50=-=#6&-&...".
        int take = Math.min(posts, 7);
        // Integer division; zero posts gives 0 instead of dividing by zero.
        int average = posts == 0 ? 0 : media.getFirst() / posts;
        StringBuilder data = new StringBuilder();
        List<MediaDetail> lastPosts = userStore.loadCurMedia(userPk, posts - take, take);
        for (int i = 0; i < lastPosts.size(); i++) {
            MediaDetail post = lastPosts.get(i);
            if (i > 0) {
                data.append("=-=");
            }
            data.append("#").append(take - i).append("&-&").append(post.getLikesCount()).append("&-&")
                    .append(post.getCommentsCount()).append("&-&").append(average);
        }
        // Null when no posts were read; that null is what saveGraphData receives.
        return data.length() == 0 ? null : data.toString();
    }

    /** Empties the fetched lists once they are stored. */
    public void cleanUp() {
        // update does not call this, so the temp rows stay after a store until a caller runs it.
        userStore.resetTmpListTable("follows", userPk);
        userStore.resetTmpListTable("followed-by", userPk);
    }

    private void showOnHome() {
        // Runs built from a Context have no Home to fill.
        if (homeFragment == null || activity == null) {
            return;
        }
        // All database reads happen on this background thread; only the final values reach the UI
        // thread.
        final EngagementCounts totals = userStore.loadTotals(userPk);
        final StatsTriple relations = userStore.loadUserListsCount(userPk);
        final ListDifference follows = userStore.loadListDifference(userPk, "follows");
        final ListDifference followedBys = userStore.loadListDifference(userPk, "followed-by");
        // Indexes: 0 follows gained, 1 follows lost, 2 followers gained, 3 followers lost, 4
        // blockers, each counted from the history.
        final int[] lists = {userStore.countHistoryUsers(userPk, "follows", 1), userStore.countHistoryUsers(userPk, "follows", 0),
                userStore.countHistoryUsers(userPk, "followed-by", 1), userStore.countHistoryUsers(userPk, "followed-by", 0),
                userStore.countHistoryUsers(userPk, "block", 1)};
        final String chart = userStore.loadGraphData(userPk, "MEDIA");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached, or its views not yet created, while the
                // reads ran; in that case nothing is drawn.
                if (!homeFragment.isAdded() || homeFragment.getTextNewFollows() == null) {
                    return;
                }
                show(homeFragment.getTextNewFollows(), follows.getGainedDif());
                show(homeFragment.getTextNewFollowsTotal(), lists[0]);
                show(homeFragment.getTextLostFollows(), follows.getLostDif());
                show(homeFragment.getTextLostFollowsTotal(), lists[1]);
                show(homeFragment.getTextNewFollowedBys(), followedBys.getGainedDif());
                show(homeFragment.getTextNewFollowedBysTotal(), lists[2]);
                show(homeFragment.getTextLostFollowedBys(), followedBys.getLostDif());
                show(homeFragment.getTextLostFollowedBysTotal(), lists[3]);
                show(homeFragment.getTextMutual(), relations.getFirst());
                show(homeFragment.getTextFans(), relations.getSecond());
                show(homeFragment.getTextFollowsNotFollowedBy(), relations.getThird());
                show(homeFragment.getTextBlockers(), lists[4]);
                homeFragment.showTotals(totals);
                homeFragment.showStatisticsChart(activity.getString(R.string.lastSevenPostsStats), chart);
            }
        });
    }

    private static void show(TextView view, Integer value) {
        // A null count, such as an unset difference, shows as 0.
        view.setText(String.valueOf(value == null ? 0 : value));
    }
}
