/*
 * Abstract fragment that takes a keyword and an amount, then pages through a GraphQL search on a
 * worker thread and queues the owners of the returned posts as "waiting-to-be-followed" in the
 * database. Subclasses supply the keyword lookup, the query pieces and the JSON keys. The amount
 * lives in maxAmount; setAmount keeps the text field and the seek bar in step with it. One
 * MediaItem serves as the run's progress record. Progress reaches the host MaterialActivity's
 * Handler as message 10 at start, 12 per post and 11 at the end. onCreateView must run first,
 * because it sets activity, database, session and user.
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
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mts.unf.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.exception.ApiException;
import tr.net.lorlabex.instagramanalysis.exception.ParseFailureException;
import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.entity.MediaItem;
import tr.net.lorlabex.instagramanalysis.entitygson.InstagramUserV3;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.util.ApiRequester;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;
import tr.net.lorlabex.instagramanalysis.view.CustomEditText;

public abstract class LocationFollowFragment extends Fragment implements CustomEditText.AmountListener {

    protected Activity activity;
    protected EditText keywordInput;
    protected User user;
    private TextInputLayout keywordLayout;
    private Button followButton;
    private CustomEditText amountInput;
    private SeekBar amountSeekBar;
    private AppPreferences session;
    private AnalysisDatabase database;
    /**
     * Upper limit on how many posts a run examines; setAmount accepts only 1 to 50000, and 2500 is
     * the default.
     */
    private int maxAmount = 2500;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.location_follow_dialog, container, false);

        activity = getActivity();
        database = AnalysisDatabase.getInstance(activity);
        session = AppPreferences.getInstance(activity);
        user = database.loadUser(session.getCurrentUserId());

        bindViews(view);
        bindListeners();
        applyButtonColor();
        initSeekBar();

        return view;
    }

    private void initSeekBar() {
        // This maximum matches the upper bound that setAmount accepts.
        amountSeekBar.setMax(50000);
        amountSeekBar.setProgress(maxAmount);
    }

    private void applyButtonColor() {
        followButton.setTextColor(ApiUtils.getPrimaryColor(activity));
    }

    private void bindListeners() {
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFollow();
            }
        });

        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action first commits the typed amount, so pressing Go follows with
                // the value just entered.
                setAmount(parseAmount(amountInput));
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    startFollow();
                    return true;
                } else {
                    return false;
                }
            }
        });

        amountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is rejected by setAmount, so dragging the bar to 0 snaps it back to
                // the previous maxAmount.
                setAmount(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        amountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    setAmount(parseAmount(amountInput));
                }
            }
        });
    }

    private void startFollow() {
        // The amount is parsed again here so that a typed value applies even if the field never
        // lost focus.
        setAmount(parseAmount(amountInput));

        if (session.isBulkFollowPrepareRunning(user.getPk())) {
            if (activity != null) {
                Toast.makeText(activity, activity.getString(R.string.bulkFollowAlreadyInProgress), Toast.LENGTH_LONG).show();
            }
        } else if (keywordInput.getText().toString().equals("")) {
            Toast.makeText(activity, activity.getString(R.string.locationSearchEnterOneCharacter, getString(getHintResId())), Toast.LENGTH_LONG).show();
        } else {
            // Message 10 goes out before the thread starts; message 11 is sent from the thread's
            // finally block, so each start is paired with an end.
            sendMessage(10);
            followInBackground();
        }
    }

    private void followInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fields of the progress record: likeCount counts posts examined, commentCount
                // counts users queued, code holds the paging cursor, selected means another page
                // exists, and active means a cancel was seen. position keeps the amount the run
                // started with, while the loop reads maxAmount live.
                final MediaItem item = new MediaItem();
                item.setLikeCount(0);
                item.setCommentCount(0);
                item.setSelected(true);
                item.setPosition(maxAmount);

                com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                ApiRequester apiRequester = new ApiRequester();

                try {
                    // getKeyword runs on this worker thread. An empty result means nothing
                    // matched, and that case shows a toast and then still falls through to the
                    // summary toast, which reports 0.
                    String code = getKeyword();
                    if (!"".equals(code)) {
                        // Paging continues while a next page exists and fewer than maxAmount posts
                        // have been examined. For example, with maxAmount 2500 and 200 owned posts
                        // per page, 12 pages reach 2400. A 13th page runs, and the count ends at
                        // 2600, because posts past the limit are still counted but not queued.
                        do {
                            try {
                                followPage(code, gson, apiRequester, item);
                                if (item.isActive()) {
                                    // The cancel flag is cleared once it has been seen, so the
                                    // next run does not stop at once.
                                    session.setCancelBulkFollowOperations(false);
                                    break;
                                }
                            } catch (Exception e) {
                                // Any failure ends paging, but the summary toast and message 11
                                // still follow.
                                e.printStackTrace();
                                break;
                            }
                        } while (item.isSelected() && item.getLikeCount() < maxAmount);
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, activity.getString(R.string.noLocationFound, activity.getString(getHintResId()), keywordInput.getText().toString()), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The summary reports commentCount, the number of users newly
                                // queued in this run.
                                Toast.makeText(activity, activity.getString(R.string.bulkAddedToBeFollowedList, item.getCommentCount()), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    sendMessage(11);
                }
            }
        }).start();
    }

    private void followPage(String keyword, com.google.gson.Gson gson, ApiRequester apiRequester, MediaItem item) throws JSONException, ApiException {
        // The cursor saved from the previous page is sent as item.getCode(), so each call
        // continues where the last one stopped.
        JSONObject object = apiRequester.getGraphqlPageWithVariables(user, getQueryKey(), keyword, getQueryId(), item.getCode(), 200);
        List<String> targetedIds = new ArrayList<>();
        String container = getRootKey();
        // The posts must sit under data, then the subclass's root key, then its container key.
        if (object != null && object.has("data") && object.getJSONObject("data").has(container) && object.getJSONObject("data").getJSONObject(container).has(getContainerKey())) {
            JSONObject data = object.getJSONObject("data").getJSONObject(container).getJSONObject(getContainerKey());
            // The cursor is saved and paging kept alive only when has_next_page is true and
            // end_cursor is present. Otherwise both are cleared, so the do-while stops after this
            // page.
            if (data.has("page_info") && data.getJSONObject("page_info").has("has_next_page") && data.getJSONObject("page_info").getBoolean("has_next_page") && data.getJSONObject("page_info").has("end_cursor")) {
                item.setCode(data.getJSONObject("page_info").getString("end_cursor"));
                item.setSelected(data.getJSONObject("page_info").getBoolean("has_next_page"));
            } else {
                item.setCode(null);
                item.setSelected(false);
            }

            // org.json throws JSONException if "edges" is absent. It propagates to the caller's
            // catch and ends the run.
            JSONArray posts = data.getJSONArray("edges");
            if (posts != null) {
                for (int i = 0; i < posts.length(); i++) {
                    // The cancel flag is checked before each post; setting active tells the caller
                    // to stop and reset the flag.
                    if (session.isCancelBulkFollowOperations()) {
                        item.setActive(true);
                        break;
                    }

                    JSONObject post = posts.getJSONObject(i);
                    if (post.has("node") && post.getJSONObject("node").has("owner")) {
                        String pk = post.getJSONObject("node").getJSONObject("owner").getString("id");

                        // Owners already queued, or already in this user's "follows" list, are
                        // skipped. An owner seen again on a later page is counted but not queued
                        // twice.
                        boolean followed = database.hasBulkOperation(user.getPk(), pk, "waiting-to-be-followed");
                        boolean userFollowed = database.isInUserList(user.getPk(), pk, "follows");
                        if (item.getLikeCount() < maxAmount && !followed && !userFollowed) {
                            try {
                                // The owner comes from the first item's user in the media-info
                                // reply and is converted by Gson. commentCount rises only after
                                // the insert succeeds. A ParseFailureException skips just this
                                // post, while an ApiException or JSONException ends the run.
                                JSONObject media = apiRequester.getMediaInfo(activity, user, post.getJSONObject("node").getString("id"));
                                InstagramUserV3 instagramUser = gson.fromJson(media.getJSONArray("items").getJSONObject(0).getJSONObject("user").toString(), InstagramUserV3.class);
                                database.insertBulkOperations(user.getPk(), Arrays.asList(instagramUser), "waiting-to-be-followed");
                                item.setCommentCount(item.getCommentCount() + 1);
                            } catch (ParseFailureException e) {
                                e.printStackTrace();
                            }
                        }
                        // Every post with an owner counts toward the limit, whether it was queued
                        // or skipped.
                        item.setLikeCount(item.getLikeCount() + 1);
                    }

                    // Sent for every edge, including those without an owner, and it carries the
                    // same MediaItem instance that this thread keeps changing.
                    sendEntityMessage(12, item);
                }
            }
        } else {
            // No answer, or one without the posts (a refusal), ends the search: asking again
            // would only repeat it.
            item.setSelected(false);
        }
    }

    /**
     * Hooks for subclasses: getKeyword resolves the search term for the request, the next three
     * name the query and its variable, and the two key getters locate the posts in the reply.
     */
    abstract String getKeyword();

    abstract String getQueryKey();

    abstract Long getQueryId();

    abstract String getRootKey();

    abstract String getContainerKey();

    private void bindViews(View view) {
        keywordLayout = (TextInputLayout) view.findViewById(R.id.tilLocationKeyword);
        keywordInput = (EditText) view.findViewById(R.id.etLocationKeyword);
        followButton = (Button) view.findViewById(R.id.btnLocationFollow);
        amountInput = (CustomEditText) view.findViewById(R.id.etLocationFollowAmount);
        amountSeekBar = (SeekBar) view.findViewById(R.id.sbLocationFollowAmount);

        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        // The hint is built from the string resource returned by getHintResId; the same resource
        // is used in the error toasts.
        keywordLayout.setHint(getActivity().getString(R.string.locationKeyword, getString(getHintResId())));

        // Registers this fragment as the amount field's listener, so onTextDone fires when typing
        // ends.
        amountInput.setCustomDelegate(this);
    }

    abstract int getHintResId();

    protected void sendMessage(int key) {
        // Does nothing when there is no activity or the host is not a MaterialActivity. Posting
        // through the Handler lets the worker thread report progress without touching views.
        if (activity != null && activity instanceof MaterialActivity) {
            MaterialActivity actionsActivity = (MaterialActivity) activity;
            Handler messageHandler = actionsActivity.getHandler();
            messageHandler.sendMessage(messageHandler.obtainMessage(key));
        }
    }

    protected void sendEntityMessage(int key, MediaItem mediaItem) {
        if (activity != null && activity instanceof MaterialActivity) {
            MaterialActivity actionsActivity = (MaterialActivity) activity;
            Handler messageHandler = actionsActivity.getHandler();
            messageHandler.sendMessage(messageHandler.obtainMessage(key, mediaItem));
        }
    }

    @Override
    public void onTextDone(CustomEditText editText) {
        int amount = parseAmount(editText);
        // The text is parsed for any field, but only the amount field changes maxAmount.
        if (editText == amountInput) {
            setAmount(amount);
        }
    }

    private void setAmount(int amount) {
        // Values outside 1 to 50000, including the 0 that comes from an empty field, leave
        // maxAmount unchanged. Both views are then rewritten with it: typing 60000 while maxAmount
        // is 2500 resets the field to 2500.
        if (amount != 0 && amount >= 1 && amount <= 50000) {
            maxAmount = amount;
        }

        amountInput.setText(String.valueOf(maxAmount));
        amountSeekBar.setProgress(maxAmount);
    }

    private int parseAmount(EditText editText) {
        String amountText = editText.getText().toString();
        // An empty field becomes 0, which setAmount rejects, so the previous amount stays.
        if (amountText.equals("")) {
            amountText = "0";
        }

        int amount;
        try {
            amount = Integer.parseInt(amountText);
        } catch (Exception exception) {
            exception.printStackTrace();
            // Unparseable text becomes the maximum. With the number-only input type this mostly
            // means overflow: "99999999999" fails to parse and sets the amount to 50000.
            amount = 50000;
        }

        return amount;
    }
}
