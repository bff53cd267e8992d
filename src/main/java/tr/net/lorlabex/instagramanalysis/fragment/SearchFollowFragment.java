/*
 * Lets the user search accounts by keyword and queue matches to be followed later, optionally only
 * those with mutual followers or more than a set follower count. startBulkFollow checks that no
 * preparation is running and that the threshold is valid, sends message 10 to the host activity
 * and starts a worker thread. The thread calls followUsersPage repeatedly, sharing one MediaItem
 * as a progress record (like count = users examined, comment count = users queued, selected = more
 * pages may follow, active = cancelled) and a growing list of examined ids that each search
 * excludes. Each examined user sends message 12; message 11 is sent when the thread ends.
 */
package tr.net.lorlabex.instagramanalysis.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mts.unf.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.entity.MediaItem;
import tr.net.lorlabex.instagramanalysis.entitygson.InstagramUserV3;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.exception.ApiException;
import tr.net.lorlabex.instagramanalysis.exception.LoginException;
import tr.net.lorlabex.instagramanalysis.exception.ParseFailureException;
import tr.net.lorlabex.instagramanalysis.util.ApiRequester;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;
import tr.net.lorlabex.instagramanalysis.view.CustomEditText;

public class SearchFollowFragment extends Fragment implements CustomEditText.AmountListener
{
    private TextInputLayout keywordLayout;
    private EditText keywordInput;
    private Button searchButton;
    private Switch followersCountSwitch;
    private CustomEditText followersCountInput;
    private Switch mutualAccountsSwitch;
    private LinearLayout followersCountLayout;
    private TextView errorText;

    /**
     * Cached at creation; the worker thread and both message helpers read it.
     */
    private Activity activity;
    /**
     * Loaded from the database for the stored current user id; its pk keys the running check and
     * every queued operation.
     */
    private User currentUser;
    private AnalysisDatabase dataStore;
    private AppPreferences session;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.search_follow_dialog, container, false);

        this.activity = this.getActivity();
        this.dataStore = AnalysisDatabase.getInstance(this.activity);
        this.session = AppPreferences.getInstance(this.activity);
        this.currentUser = this.dataStore.loadUser(this.session.getCurrentUserId());

        this.bindViews(v);
        this.setListeners();
        this.setButtonColor();

        return v;
    }

    /**
     * Required by the amount listener interface; nothing happens when the field finishes editing.
     */
    @Override
    public void onTextDone(CustomEditText editText) {
    }

    private void bindViews(View v)
    {
        this.keywordLayout = (TextInputLayout) v.findViewById(R.id.tilSearchKeyword);
        this.keywordInput = (EditText) v.findViewById(R.id.etSearchKeyword);
        this.searchButton = (Button) v.findViewById(R.id.btnSearchFollow);
        this.errorText = (TextView) v.findViewById(R.id.tvSearchError);
        this.followersCountInput = (CustomEditText) v.findViewById(R.id.etSearchFollowersCount);
        this.followersCountSwitch = (Switch) v.findViewById(R.id.swSearchFollowersCountActive);
        this.mutualAccountsSwitch = (Switch) v.findViewById(R.id.swSearchFollowMutualAccounts);
        this.followersCountLayout = (LinearLayout) v.findViewById(R.id.llSearchFollowersCount);

        // Number keyboard, with 500 preset as the follower threshold.
        this.followersCountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        this.followersCountInput.setText(String.valueOf(500));
        this.followersCountInput.setCustomDelegate(this);
        this.keywordLayout.setHint(this.getActivity().getString(R.string.searchKeyword));
    }

    private void setListeners()
    {
        this.searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchFollowFragment.this.startBulkFollow();
            }
        });
        // Only the keyboard's Go action starts a run; other actions return false so the default
        // handling goes on.
        this.keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    SearchFollowFragment.this.startBulkFollow();
                    return true;
                }
                return false;
            }
        });
        // The threshold row is visible only while its switch is on; the same switch decides in
        // followUsersPage whether the threshold is applied.
        this.followersCountSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SearchFollowFragment.this.followersCountLayout
                        .setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Refuses to start while a preparation for this user's pk is already running, showing the
     * message in red instead.
     */
    private void startBulkFollow()
    {
        if(this.session.isBulkFollowPrepareRunning(this.currentUser.getPk())) {
            if (this.activity != null) {
                this.errorText.setTextColor(
                        ApiUtils.getColor(this.activity, R.color.holoRedLight));
                this.errorText.setText(this.activity.getString(R.string.bulkFollowAlreadyInProgress));
            }
        }
        else {

            //Check followers count if user selects
            if(this.followersCountSwitch.isChecked()) {
                String followersCount = this.followersCountInput.getText().toString();
                // An empty value or a value of 0 or less is rejected with a toast, and nothing is
                // started.
                if (followersCount.equals("") || Long.parseLong(followersCount) <= 0) {
                    Toast.makeText(this.activity, R.string.enterGreaterThanZeroFollowers, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // The start signal is sent before the thread exists, so it precedes every progress
            // (12) and end (11) message of the run.
            this.sendMessage(10);
            this.startFollowThread();
        }
    }

    private void startFollowThread()
    {
        // The keyword is read here on the UI thread, and the worker uses only this copy.
        final String searchKeyword = this.keywordInput.getText().toString();
        Thread followThread = new Thread(new Runnable()
        {
            @Override
            public void run() {
                // Fresh progress record for this run: nothing examined or queued yet, and selected
                // starts true.
                final MediaItem mediaItem = new MediaItem();
                mediaItem.setLikeCount(0);
                mediaItem.setCommentCount(0);
                mediaItem.setSelected(true);
                mediaItem.setPosition(250);

                List<String> excludedPks = new ArrayList<>();
                Gson gson = new GsonBuilder().create();
                ApiRequester requester = new ApiRequester();

                try {
                    // Pages repeat until a page reports cancellation (active), the search reports
                    // no more results (selected false), 250 users have been examined, a login
                    // error occurs, or any other exception is printed. At 50 users per page, five
                    // full pages reach 250.
                    do {
                        try {
                            SearchFollowFragment.this
                                    .followUsersPage(gson, requester, searchKeyword, 250, excludedPks, mediaItem);
                            if (mediaItem.isActive()) {
                                SearchFollowFragment.this.session.
                                        setCancelBulkFollowOperations(false);
                                break;
                            }
                        }
                        catch(LoginException exc) {
                            // A login failure asks the activity to refresh authentication on the
                            // UI thread and ends the loop.
                            if(SearchFollowFragment.this.activity != null) {
                                SearchFollowFragment.this.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((MaterialActivity) SearchFollowFragment.this.activity).refreshAuthentication();
                                    }
                                });
                            }
                            break;
                        }
                        catch(Exception exc) {
                            exc.printStackTrace();
                            break;
                        }
                    } while (mediaItem.isSelected() && mediaItem.getLikeCount() < 250);

                    /*Notify how many users were queued*/
                    if(SearchFollowFragment.this.activity != null) {
                        SearchFollowFragment.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SearchFollowFragment.this.activity,
                                        SearchFollowFragment.this.activity
                                                .getString(R.string.bulkAddedToBeFollowedList, mediaItem.getCommentCount()), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                finally {
                    // In finally, so the end signal goes out even when the loop ends through an
                    // exception.
                    SearchFollowFragment.this.sendMessage(11);
                }
            }
        });
        followThread.start();
    }

    private void followUsersPage(Gson converter, ApiRequester requester, String searchKeyword, int itemCount,
                                 List<String> excludedUsers, MediaItem progress)
                                    throws JSONException, LoginException, ApiException, ParseFailureException
    {
        // Called at the start of every page, before the search request.
        ApiUtils.followUser(this.activity, this.dataStore, this.currentUser);

        // Page size is the remainder of itemCount, capped at 50: with 230 of 250 examined it asks
        // for 20, with 100 examined it asks for 50.
        int followUserCount = itemCount - progress.getLikeCount() >= 50 ? 50 : itemCount - progress.getLikeCount();
        JSONObject response = requester.searchUsersExcluding(this.activity, this.currentUser,searchKeyword, followUserCount, excludedUsers);
        if (response != null) {
            if (response.has("users")) {
                // The users array is turned into objects with Gson before filtering.
                InstagramUserV3[] users = converter.fromJson(response.getJSONArray("users").toString(), InstagramUserV3[].class);
                List<InstagramUserV3> filteredUsers = new ArrayList<>();
                for(InstagramUserV3 u : users) {
                    // Cancellation is checked before each user. It marks the record active and
                    // stops the page, so the current and later users are neither counted nor
                    // excluded.
                    if(this.session.isCancelBulkFollowOperations()) {
                        progress.setActive(true);
                        break;
                    }
                    // A user qualifies only if it is not already waiting in this account's queue,
                    // has a friendship status and is not already followed.
                    if (!this.dataStore.hasBulkOperation(this.currentUser.getPk(), u.getPk(), "waiting-to-be-followed") &&
                            u.getFriendship_status() != null && !u.getFriendship_status().isFollowing()) {

                        boolean mutualCountOk = !mutualAccountsSwitch.isChecked() || u.getMutual_followers_count() > 0;
                        // The threshold is strict and is read again from the field for each user:
                        // with 500, an account with exactly 500 followers is skipped.
                        boolean followerCountOk = !followersCountSwitch.isChecked() || u.getFollower_count()
                                > Long.parseLong(followersCountInput.getText().toString());

                        if(mutualCountOk && followerCountOk) {
                            filteredUsers.add(u);
                            // Each match is stored right away, one at a time, so users queued
                            // before an early stop stay queued.
                            this.dataStore.insertBulkOperations(currentUser.getPk(), Arrays.asList(u), "waiting-to-be-followed");
                            progress.setCommentCount(progress.getCommentCount() + 1);
                        }
                    }
                    // Every examined user is counted and excluded from later searches, queued or
                    // not. Message 12 carries the shared record itself, not a snapshot.
                    progress.setLikeCount(progress.getLikeCount() + 1);
                    excludedUsers.add(u.getPk());
                    this.sendMessageWithData(12, progress);
                }
            } else {
                // An answer without users (a refusal) ends the search: asking again would only
                // repeat it.
                progress.setSelected(false);
            }
            // If "has_more" is missing, selected keeps its value, which is true after a page of
            // users, and the loop then stops only on the count.
            if (response.has("has_more")) {
                // When present, has_more decides whether the loop asks for another page.
                progress.setSelected(response.getBoolean("has_more"));
            }
        } else {
            // So does no answer at all.
            progress.setSelected(false);
        }
    }

    /**
     * Button text uses the second stored colour, or the primary text colour when that is 0.
     */
    private  void setButtonColor()
    {
        int color = AppPreferences.getInstance(this.getActivity()).getColor2();
        if(color == 0) {
            color = ApiUtils.getColor(this.getActivity(), R.color.text_primary);
        }
        this.searchButton.setTextColor(color);
    }

    /**
     * Sends through the host activity's handler only when the activity is a MaterialActivity;
     * otherwise the message is dropped. Handler.sendMessage may be called from the worker thread.
     */
    protected void sendMessage(int whatId)
    {
        if (this.activity != null && this.activity instanceof MaterialActivity) {
            Handler h = ((MaterialActivity) this.activity).getHandler();
            h.sendMessage(h.obtainMessage(whatId));
        }
    }
    /**
     * The same live progress record goes with every message, so the receiver sees its values at
     * handling time, which may be later than when it was sent.
     */
    protected void sendMessageWithData(int whatId, MediaItem item)
    {
        if (this.activity != null && this.activity instanceof MaterialActivity) {
            Handler h = ((MaterialActivity) this.activity).getHandler();
            h.sendMessage(h.obtainMessage(whatId, item));
        }
    }
}
