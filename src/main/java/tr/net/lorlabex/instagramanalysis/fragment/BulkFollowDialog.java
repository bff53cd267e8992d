/*
 * Shows a dialog that lets the user pick how many entries from another account's following or
 * follower list to walk through, then queues the suitable ones as waiting-to-be-followed on a
 * background thread. On creation it reads user_id and action_type from the arguments and loads the
 * signed-in account from the database. It then fetches the target's counts on a worker thread,
 * which sets maxCount and only afterwards wires up the seek bar and the text listeners. The seek
 * bar, the number field, the follow-all checkbox and taps on the view all go through setCount.
 * Confirming starts startBulkFollow, whose loop calls fetchPage once per page and keeps its
 * progress in a MediaItem, while handler messages 10, 11 and 12 reach a hosting MaterialActivity.
 */
package tr.net.lorlabex.instagramanalysis.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.mts.unf.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.entity.MediaItem;
import tr.net.lorlabex.instagramanalysis.entitygson.InstagramUserV3;
import tr.net.lorlabex.instagramanalysis.entitygson.InstagramUserWrapper;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.exception.ApiException;
import tr.net.lorlabex.instagramanalysis.exception.LoginException;
import tr.net.lorlabex.instagramanalysis.exception.RateLimitException;
import tr.net.lorlabex.instagramanalysis.util.ApiRequester;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;
import tr.net.lorlabex.instagramanalysis.view.CustomEditText;

/**
 * Receives onTextDone from the CustomEditText it registers itself with, in addition to the editor,
 * focus and click listeners.
 */
public class BulkFollowDialog extends DialogFragment implements CustomEditText.AmountListener {

    private String userId;
    private String actionType;
    /**
     * Upper bound for count: the target's following or follower count, capped at 500000. It stays
     * 0 until loadUserInfo's worker sets it, so setCount rejects every value before then.
     */
    private int maxCount;
    /**
     * Number of entries to walk through; it starts at 0 and only changes through setCount or the
     * follow-all checkbox.
     */
    private int count;

    private CustomEditText untilPointInput;
    private SeekBar untilPointSeekBar;
    private TextView summaryUsername;
    private TextView summaryTotal;
    private Button actionButton;
    private Button cancelButton;
    private LinearLayout summaryLayout;
    private AnalysisDatabase database;
    private ProgressDialog progressDialog;
    private User user;
    private AppPreferences preferences;
    private RelativeLayout indexLayout;
    /**
     * Captured in onCreateDialog and used by the worker threads to post to the UI thread and to
     * reach the activity's handler.
     */
    private Activity activity;
    private CheckBox followAllCheckBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View inflatedView = inflater.inflate(R.layout.bulk_follow_layout, container, false);

        database = AnalysisDatabase.getInstance(getActivity());
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the user cannot close it while loadUserInfo is still fetching.
        progressDialog.setCancelable(false);

        Bundle bundle = getArguments();
        userId = bundle.getString("user_id");
        actionType = bundle.getString("action_type");
        // This is the signed-in account, not the target; its pk keys every database lookup and
        // insert and the running-prepare check.
        user = database.loadUser(AppPreferences.getInstance(getActivity()).getCurrentUserId());

        summaryUsername = (TextView) inflatedView.findViewById(R.id.tvBulkFollowSummaryUsername);
        summaryTotal = (TextView) inflatedView.findViewById(R.id.tvBulkFollowSummaryTotal);
        untilPointInput = (CustomEditText) inflatedView.findViewById(R.id.etUntilThisPoint);
        untilPointSeekBar = (SeekBar) inflatedView.findViewById(R.id.sbUntilThisPoint);
        cancelButton = (Button) inflatedView.findViewById(R.id.btnBulkFollowActionCancel);
        actionButton = (Button) inflatedView.findViewById(R.id.btnBulkFollowAction);
        summaryLayout = (LinearLayout) inflatedView.findViewById(R.id.rlBulkFollowSummary);
        indexLayout = (RelativeLayout) inflatedView.findViewById(R.id.rlBulkFollowIndex);
        followAllCheckBox = (CheckBox) inflatedView.findViewById(R.id.cbFollowAll);

        untilPointInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The numeric keyboard narrows what readCount has to parse, and the delegate routes
        // onTextDone here.
        untilPointInput.setCustomDelegate(this);

        preferences = AppPreferences.getInstance(getActivity());
        int headerColor = preferences.getColor2();
        // A stored color of 0 falls back to the primary color resource.
        headerColor = headerColor == 0 ? ApiUtils.getColor(getActivity(), R.color.primary) : headerColor;
        summaryLayout.setBackgroundColor(headerColor);

        initCancelButton();
        initActionButton();
        initFollowAllCheckBox();

        // Tapping anywhere on the content commits whatever number is typed in the field.
        inflatedView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCount(readCount(untilPointInput));
                }
            }
        );

        // The seek bar and field listeners are attached only when this fetch succeeds.
        loadUserInfo();

        return inflatedView;
    }

    private void initFollowAllCheckBox() {
        followAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked) {
                    indexLayout.setVisibility(View.VISIBLE);
                } else {
                    indexLayout.setVisibility(View.GONE);
                    // Assigning count directly skips setCount's range check, so count equals
                    // maxCount even while maxCount is still 0; setCount then only refreshes the
                    // field and seek bar.
                    count = maxCount;
                    setCount(count);
                }
            }
        });
    }

    /**
     * Called on the UI thread from loadUserInfo once maxCount is known; an editor action, such as
     * the keyboard's done key, and losing focus both commit the typed number.
     */
    private void initInputListeners() {
        untilPointInput.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                setCount(readCount(untilPointInput));
                    // Returning true consumes the editor action.
                    return true;
                }
            }
        );

        untilPointInput.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    setCount(readCount(untilPointInput));
                }
            }
        });

    }

    private void initCancelButton() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void initActionButton() {
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commits any typed value first, so the confirmation text shows the same count the
                // worker will use.
                setCount(readCount(untilPointInput));
                String message = getString(R.string.bulkFollowConfirmation, count, getString(R.string.waitingToBeFollowedTitle).toLowerCase());

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                AppPreferences preferences = AppPreferences.getInstance(getActivity());
                                // If a prepare run is flagged for this account, nothing starts;
                                // either way this dialog closes.
                                if(preferences.isBulkFollowPrepareRunning(user.getPk())) {
                                    showMessage(getString(R.string.bulkFollowAlreadyInProgress));
                                } else {
                                    // Message 10 is sent before the worker starts, and
                                    // startBulkFollow sends 11 from its finally block once its
                                    // thread runs.
                                    sendMessage(10);
                                    startBulkFollow();
                                }
                                BulkFollowDialog.this.dismiss();

                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    private void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setNeutralButton(getString(R.string.ok), null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    // Pages through the list in the background and queues users to be followed
    private void startBulkFollow() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The MediaItem serves as the progress record: code holds the next page cursor,
                // null for the first request, likeCount the entries counted, commentCount the
                // users actually queued, position the chosen count, and active the cancel signal.
                MediaItem mediaItem = new MediaItem();
                mediaItem.setCode(null);
                mediaItem.setLikeCount(0);
                mediaItem.setCommentCount(0);
                mediaItem.setPosition(count);

                ApiRequester requester = new ApiRequester();
                try {
                    // The loop ends once likeCount reaches count, after the last page, or on
                    // cancellation, login failure or any other exception.
                    do {
                        try {
                            // Each call handles one page and advances the cursor. For example,
                            // with count 150 and pages of 100 entries, the first page leaves
                            // likeCount at 100 and a cursor, and the second stops counting at 150,
                            // so the loop ends.
                            mediaItem = fetchPage(requester, userId, actionType, mediaItem);

                            if(mediaItem.isActive()) {
                                // fetchPage sets active when it sees the cancel preference;
                                // clearing the preference here lets the next run start
                                // uncancelled.
                                preferences.setCancelBulkFollowOperations(false);
                                break;
                            }
                        } catch (LoginException le) {
                            // A login failure asks the activity to refresh authentication on the
                            // UI thread and stops paging; the toast below still reports what was
                            // queued.
                            if(activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((MaterialActivity) activity).refreshAuthentication();
                                    }
                                });
                            }
                            break;
                        } catch (Exception e) {
                            // Any other failure, such as a malformed answer, stops paging after
                            // one more count is added.
                            e.printStackTrace();
                            mediaItem.setLikeCount(mediaItem.getLikeCount() + 1);
                            break;
                        }
                    } while(mediaItem.getLikeCount() < count && mediaItem.getCode() != null);

                    // Only commentCount is reported, because entries already queued or already
                    // followed count toward likeCount without being added.
                    final int added = mediaItem.getCommentCount();
                    if(activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, activity.getString(R.string.bulkAddedToBeFollowedList, added), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } finally {
                    // Sent also when the thread leaves through an uncaught exception.
                    sendMessage(11);
                }
            }
        }).start();
    }

    /**
     * Fetches one page after mediaItem's cursor, moves the cursor on, and inserts new entries
     * until likeCount reaches count. It mutates and returns the same MediaItem.
     */
    private MediaItem fetchPage(ApiRequester requester, String userId, String actionType, MediaItem mediaItem) throws JSONException, LoginException, ApiException {
        ApiUtils.followUser(activity, database, user);
        // One of two fixed query hashes is chosen by actionType; any value other than follows
        // selects the second.
        Long queryHash = Long.valueOf(actionType.equals("follows") ? 17874545323001329L : 17851374694183129L);
        // Passes the cursor from mediaItem.code, which is null on the first call, and a fixed
        // 2000.
        JSONObject jsonObject = requester.getGraphqlPage(user, userId, mediaItem.getCode(), queryHash, 2000);

        // Uses the same actionType choice as the query hash to pick which edge object of the
        // answer to read.
        String targetString = actionType.equals("follows") ? "edge_follow" : "edge_followed_by";

        // The list is read only when the whole data.user.<edge> path is present.
        if(jsonObject != null && jsonObject.has("data") && jsonObject.getJSONObject("data").has("user") && jsonObject.getJSONObject("data").getJSONObject("user").has(targetString)) {
            JSONObject followObject = jsonObject.getJSONObject("data").getJSONObject("user").getJSONObject(targetString);

            // A cursor is stored only when has_next_page is true and end_cursor exists; otherwise
            // code becomes null and startBulkFollow stops after this page.
            if(followObject.has("page_info") && followObject.getJSONObject("page_info").has("has_next_page") && followObject.getJSONObject("page_info").getBoolean("has_next_page")
                    && followObject.getJSONObject("page_info").has("end_cursor")) {

                mediaItem.setCode(followObject.getJSONObject("page_info").getString("end_cursor"));
            } else {
                // no more data
                mediaItem.setCode(null);
            }

            JSONArray jsonArray = followObject.getJSONArray("edges");
            if (jsonArray != null) {

                // Gson maps the edges array into wrappers whose node holds each listed user.
                InstagramUserWrapper[] iUsers = new GsonBuilder().create().fromJson(jsonArray.toString(), InstagramUserWrapper[].class);

                List<InstagramUserV3> userList = new ArrayList<InstagramUserV3>();
                for(InstagramUserWrapper wrapper : iUsers) {

                    // Checked for every entry, so a cancel takes effect mid-page and stops the
                    // loop in startBulkFollow.
                    if(preferences.isCancelBulkFollowOperations()) {
                        mediaItem.setActive(true);
                        break;
                    }

                    // The signed-in account's own entry is neither counted nor queued, though
                    // progress is still sent for it.
                    if(!wrapper.getNode().getId().equals(user.getPk())) {
                        boolean alreadyFollowQueue = database.hasBulkOperation(user.getPk(), wrapper.getNode().getId(), "waiting-to-be-followed");
                        boolean alreadyFollowing = database.hasListEntry(user.getPk(), wrapper.getNode().getId(), "follows");

                        // Once likeCount reaches count, the remaining entries are only reported.
                        // For example, with count 3 and entries A (already queued), B and C,
                        // likeCount ends at 3 and commentCount at 2.
                        if(mediaItem.getLikeCount() < count) {
                            mediaItem.setLikeCount(mediaItem.getLikeCount() + 1);
                            if(!alreadyFollowQueue && !alreadyFollowing) {
                                database.insertBulkOperations(user.getPk(), Arrays.asList(wrapper.getNode()), "waiting-to-be-followed");
                                mediaItem.setCommentCount(mediaItem.getCommentCount() + 1);
                            }
                        }
                    }

                    // Passes the same MediaItem object, so the handler reads whatever its fields
                    // hold at that moment.
                    sendProgress(12, mediaItem);
                }

                if(iUsers.length == 0) {
                    // An empty page sets likeCount to maxCount; count is never above maxCount, so
                    // the loop ends.
                    mediaItem.setLikeCount(maxCount);
                }
            }
        } else {
            // An answer without the list, such as a rate limit, has no next page either.
            mediaItem.setCode(null);
        }

        return mediaItem;
    }

    /**
     * Out-of-range values, including 0 from an empty field, keep the previous count but still
     * rewrite the field and the seek bar, so the visible number always shows the kept count. For
     * example, with maxCount 300 and count 150, typing 500 shows 150 again.
     */
    private void setCount(int count) {
        if(count >= 1 && count <= maxCount) {
            this.count = count;
        }
        untilPointInput.setText(String.valueOf(this.count));
        // The seek bar's listener calls setCount with this same value, and setting an unchanged
        // progress does not notify again, so the round trip ends.
        untilPointSeekBar.setProgress(this.count);
    }

    private void initSeekBar() {

        untilPointSeekBar.setMax(maxCount);
        // Defaults to half of maxCount, for example 301 gives 150; with maxCount 1 this gives 0,
        // which setCount rejects, so count stays 0.
        setCount(maxCount / 2);

        untilPointSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for drags and for programmatic changes alike.
                setCount(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Reads the field as an int for setCount to validate; it does not check the range itself.
     */
    private int readCount(EditText editText) {

        String fieldValue = editText.getText().toString();
        int number;

        if(fieldValue.isEmpty()) {
            // An empty field becomes 0, which setCount then rejects.
            fieldValue = "0";
        }

        try {
            number = Integer.parseInt(fieldValue);
        } catch(Exception e) {
            // Text that cannot be parsed, such as a number too large for an int, falls back to
            // half of maxCount.
            number = (maxCount / 2);
        }

        return number;
    }

    private void loadUserInfo() {

        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean error = false;
                try {
                    final User fetched = ApiUtils.fetchUser(activity, userId);
                    // Uses the target's following count for follows and its follower count for
                    // anything else.
                    maxCount = actionType.equals("follows") ? fetched.getFollowing_count() : fetched.getFollower_count();

                    // cap the selectable amount
                    if(maxCount > 500000) {
                        // Caps the range of the seek bar and setCount, while the summary text
                        // still shows the uncapped total.
                        maxCount = 500000;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            summaryUsername.setText("@" + fetched.getUsername());
                            summaryTotal.setText(activity.getString(R.string.totalFollowingsSummary, String.valueOf(actionType.equals("follows") ? fetched.getFollowing_count() : fetched.getFollower_count())));
                            initSeekBar();
                            // The seek bar and the input listeners are set up only on this success
                            // path, after maxCount has its value.
                            initInputListeners();
                        }
                    });
                } catch(RateLimitException | ApiException ise) {
                    // A rate-limit or API failure disables the action button, so nothing can start
                    // without known counts.
                    error = true;
                }
                if(error) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            actionButton.setEnabled(false);
                        }
                    });
                }
                // Reached on both the success path and the caught-failure path, so the loading
                // dialog closes.
                if(progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }).start();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // The dialog has no title bar; the layout from onCreateView supplies the content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity = getActivity();
        return dialog;
    }

    @Override
    public void onTextDone(CustomEditText editText) {
        int number = readCount(editText);
        // Only the until-point field is handled; other editors that report here are ignored.
        if(editText == untilPointInput) {
            setCount(number);
        }
    }

    protected void sendMessage(int messageCode) {
        // Messages reach the handler only when the host is a MaterialActivity; otherwise they are
        // dropped.
        if(activity != null && activity instanceof MaterialActivity) {
            Handler handler = ((MaterialActivity) activity).getHandler();
            Message message = handler.obtainMessage(messageCode);
            handler.sendMessage(message);
        }
    }

    protected void sendProgress(int messageCode, MediaItem mediaItem) {
        if(activity != null && activity instanceof MaterialActivity) {
            Handler handler = ((MaterialActivity) activity).getHandler();
            // The MediaItem rides along as the message's obj.
            Message message = handler.obtainMessage(messageCode, mediaItem);
            handler.sendMessage(message);
        }
    }
}
