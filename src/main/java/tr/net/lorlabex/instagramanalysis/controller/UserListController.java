/*
 * Drives a user list screen. It binds a RecyclerView to a BaseUserAdapter, forwards endless-scroll
 * loads and item clicks (which toggle selection) to the adapter, and turns menu labels into bulk
 * dialogs or per-user actions. A per-user action goes from onUserActionSelected, which maps the
 * label to an action key, through showConfirmDialog to executeUserAction, which walks the selected
 * rows on a background thread. History writes are batched after that loop, and view changes are
 * posted to the UI thread.
 */
package tr.net.lorlabex.instagramanalysis.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mts.unf.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tr.net.lorlabex.instagramanalysis.adapter.BaseUserAdapter;
import tr.net.lorlabex.instagramanalysis.adapter.UserActionResultAdapter;
import tr.net.lorlabex.instagramanalysis.activity.BaseAdActivity;
import tr.net.lorlabex.instagramanalysis.decoration.LineDividerDecoration;
import tr.net.lorlabex.instagramanalysis.exception.ApiException;
import tr.net.lorlabex.instagramanalysis.exception.ChallengeException;
import tr.net.lorlabex.instagramanalysis.exception.TimeoutException;
import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.entity.UserActionResultEntity;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.fragment.BulkFollowDialog;
import tr.net.lorlabex.instagramanalysis.fragment.BulkOperationDialog;
import tr.net.lorlabex.instagramanalysis.fragment.UserActionResultDialog;
import tr.net.lorlabex.instagramanalysis.listener.EndlessScrollListener;
import tr.net.lorlabex.instagramanalysis.util.ApiRequester;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;

public class UserListController {

    private BaseAdActivity activity;
    private AnalysisDatabase userStore;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private BaseUserAdapter adapter;
    /**
     * Id of the logged-in account, read from AppPreferences at construction; it scopes every
     * database lookup and write below.
     */
    private String currentUserPk;
    /**
     * Loaded once from the database by that id and passed to every friendship request.
     */
    private User currentUser;
    /**
     * When true, a successful remove-from-white-list also removes the row from this list.
     */
    private boolean allowWhiteListRemoval;

    /**
     * parentView must contain the recycler view, both buttons and the follow action layout,
     * because they are looked up here and used without null checks.
     */
    public UserListController(int recyclerViewId, BaseAdActivity activity, View parentView, boolean allowWhiteListRemoval, boolean allowSelection, BaseUserAdapter adapter) {
        userStore = AnalysisDatabase.getInstance(activity);
        this.adapter = adapter;
        this.activity = activity;
        this.allowWhiteListRemoval = allowWhiteListRemoval;

        currentUserPk = AppPreferences.getInstance(activity).getCurrentUserId();
        currentUser = userStore.loadUser(currentUserPk);

        recyclerView = (RecyclerView) parentView.findViewById(recyclerViewId);
        recyclerView.addItemDecoration(new LineDividerDecoration(parentView.getContext()));

        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        Button btnAction = (Button) parentView.findViewById(R.id.btnUserListAction);
        Button btnBulkOperation = (Button) parentView.findViewById(R.id.btnUserListBulkOperation);
        RelativeLayout llFollowAction = (RelativeLayout) parentView.findViewById(R.id.rlFollowActionLayout);

        // Checked only once, at construction: an adapter that is empty now hides the action
        // layout, and nothing in this class shows it again.
        if (adapter.getItemCount() <= 0) {
            llFollowAction.setVisibility(View.GONE);
        }

        // Both buttons take the primary colour that ApiUtils resolves for this activity.
        int primaryColor = ApiUtils.getPrimaryColor(activity);

        btnAction.setTextColor(primaryColor);
        btnBulkOperation.setTextColor(primaryColor);

        if (!allowSelection) {
            btnBulkOperation.setVisibility(View.GONE);
        }

        setupScrollListener();
    }

    private void setupScrollListener() {
        // EndlessScrollListener tracks the page count itself and calls onLoadMore with the next
        // page number and the current item count; the adapter does the loading.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                adapter.loadMoreItems(page, totalItemsCount);
            }
        });
    }

    public void onItemClick(View view, int position) {
        // The row is taken from the clicked view's layout position in the RecyclerView, and its
        // selection is toggled in the adapter.
        int selectedPos = recyclerView.getChildLayoutPosition(view);
        adapter.toggleSelection(selectedPos);
    }

    public void onBulkActionSelected(String actionName) {
        // Labels are compared with localized strings, so an action is identified by its displayed
        // text. The two follow-all labels open BulkFollowDialog with the list key follows or
        // followed-by; every other label opens BulkOperationDialog.
        if (actionName.equals(activity.getString(R.string.followAllOfUsersFollowings))) {
            showBulkFollowDialog("follows");
        } else if (actionName.equals(activity.getString(R.string.followAllOfUsersFollowers))) {
            showBulkFollowDialog("followed-by");
        } else {
            BulkOperationDialog dialog = new BulkOperationDialog();
            // Default for labels that match none of the checks below, so an unrecognised label is
            // treated as unfollow.
            int stringId = R.string.unfollowAction;

            if (actionName.equals(activity.getString(R.string.addToWhiteListAll))) {
                stringId = R.string.addToWhiteList;
            } else if (actionName.equals(activity.getString(R.string.removeToBeUnfollowedAction))) {
                stringId = R.string.removeToBeUnfollowed;
            } else if (actionName.equals(activity.getString(R.string.removeFromWhiteListAll))) {
                stringId = R.string.removeFromWhiteList;
            } else if (actionName.equals(activity.getString(R.string.followAllAction))) {
                stringId = R.string.followAction;
            } else if (actionName.equals(activity.getString(R.string.removeToBeFollowedAction))) {
                stringId = R.string.removeFromToBeFollowedList;
            }

            // The dialog receives the displayed text of the single-user action, not a key. For
            // example, addToWhiteListAll becomes the text of addToWhiteList.
            String actionType = activity.getString(stringId);

            Bundle bundle = new Bundle();
            bundle.putString("action_type", actionType);
            bundle.putInt("list_type", adapter.getListType());
            bundle.putString("user_id", currentUserPk);
            // Together these keys give the dialog the list type, the account and the adapter's
            // current search text.
            bundle.putString("key_search_filter", adapter.getSearchText());

            dialog.setArguments(bundle);

            dialog.show(activity.getFragmentManager(), "BULK_OPERATION_RESULT_FRAGMENT");
        }
    }

    public void onUserActionSelected(String actionName) {
        String action;
        // Only the block branch keeps this initial value; a label that matches no branch falls
        // through to follow.
        int stringId = R.string.blockAction;

        if (actionName.equals(activity.getString(R.string.unfollowAction))) {
            action = "unfollow";
            stringId = R.string.unfollowAction;
        } else if (actionName.equals(activity.getString(R.string.blockAction))) {
            action = "block";
        } else if (actionName.equals(activity.getString(R.string.unblockAction))) {
            action = "unblock";
            stringId = R.string.unblockAction;
        } else if (actionName.equals(activity.getString(R.string.addToWhiteList))) {
            action = "add-to-white-list";
            stringId = R.string.addToWhiteList;
        } else if (actionName.equals(activity.getString(R.string.removeFromWhiteList))) {
            action = "remove-from-white-list";
            stringId = R.string.removeFromWhiteList;
        } else if (actionName.equals(activity.getString(R.string.removeFromToBeFollowedList))) {
            action = "remove-from-to-be-followed-list";
            stringId = R.string.removeFromToBeFollowedList;
        } else {
            action = "follow";
            stringId = R.string.followAction;
        }

        showConfirmDialog(action, stringId);
    }

    private void showBulkFollowDialog(String action) {
        List<Integer> positions = adapter.getSelectedPositions();
        // Exactly one user must be selected, because the dialog works from that single user's
        // followings or followers. Zero or several selections show an error instead.
        if (positions.size() == 1) {
            BulkFollowDialog dialog = new BulkFollowDialog();
            Bundle bundle = new Bundle();
            bundle.putString("user_id", adapter.getItem(positions.get(0)).getPk());
            bundle.putString("action_type", action);
            dialog.setArguments(bundle);
            dialog.show(activity.getFragmentManager(), "BULK_FOLLOW_FRAGMENT");
        } else {
            showErrorDialog(activity.getString(R.string.selectExactlyOneUser));
        }
    }

    private void showConfirmDialog(final String action, final int actionStringId) {
        int selectedCount = adapter.getSelectedCount();

        if (selectedCount > 0) {
            // The message is filled with the lower-cased action label and the number of selected
            // users, for example the unfollow text with 3.
            String text = activity.getString(R.string.userActionText, activity.getString(actionStringId).toLowerCase(), selectedCount);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Not cancelable, so the user must answer yes or no; only yes starts the action.
            builder.setMessage(text)
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            executeUserAction(actionStringId, action, currentUserPk);
                        }
                    })
                    .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // With nothing selected, no dialog is built and no thread starts.
            showErrorDialog(activity.getString(R.string.selectAtLeastOneUser));
        }
    }

    private void executeUserAction(final int actionStringId, final String action, final String currentUserPk) {
        // The dialog is shown here, on the UI thread. The actions run on a new thread because they
        // make network requests; all adapter changes are posted back to the UI thread.
        final UserActionResultDialog resultDialog = new UserActionResultDialog();
        // The dialog stays non-cancelable while users are processed and becomes cancelable again
        // once the loop and the history writes finish.
        resultDialog.setCancelable(false);
        resultDialog.show(activity.getFragmentManager(), "USER_ACTION_RESULT_FRAGMENT");
        new Thread(new Runnable() {
            public void run() {

                // The selected positions are read once here and reused for the whole loop and for
                // the progress total.
                final List<Integer> positions = adapter.getSelectedPositions();
                int success = 0;

                List<String> usersAffected = new ArrayList<>();
                List<UserActionResultEntity> resultEntities = new ArrayList<>();

                // Local list changes are collected here and written to the database in one call
                // per list after the loop.
                List<String> addedToWhiteList = new ArrayList<>();
                List<String> removedFromWhiteList = new ArrayList<>();
                List<User> removedFromToBeFollowedList = new ArrayList<>();

                // These flags decide which notices the result dialog adds at the end.
                boolean warningExists = false;
                boolean tempBlocked = false;
                boolean tooMany = false;
                boolean removeFromList = false;

                // Only remove-from-white-list, with allowWhiteListRemoval set, removes rows from
                // this list. The value is fixed for the whole run.
                boolean removeAfterAction = allowWhiteListRemoval && isRemoveFromWhiteList(action);

                // Runs from the last selected entry to the first. When positions are in ascending
                // order, removing a row at a higher position does not shift the lower positions
                // still to be handled.
                for (int j = positions.size() - 1; j >= 0; j--) {
                    final int position = positions.get(j);

                    User user = adapter.getItem(position);
                    // A non-null result means the stored state already shows the action as done or
                    // not applicable. The user is then reported with that message, and no request
                    // or local change is made.
                    UserActionResultEntity result = getPreActionResult(currentUserPk, user, action);

                    if (result == null) {
                        boolean isAddWhiteList = action.equals("add-to-white-list");
                        boolean isRemoveWhiteList = action.equals("remove-from-white-list");
                        boolean isRemoveToBeFollowed = action.equals("remove-from-to-be-followed-list");

                        // These three actions change only local lists. No request is sent, and the
                        // user is queued for the batched database writes after the loop.
                        if (isAddWhiteList || isRemoveWhiteList || isRemoveToBeFollowed) {
                            int stringId;
                            if (isAddWhiteList) {
                                addedToWhiteList.add(user.getPk());
                                stringId = R.string.addedToWhiteList;
                                // The in-memory User flag changes here; the stored white-list
                                // history changes only after the loop.
                                user.setInWhiteList(true);
                            } else if (isRemoveWhiteList) {
                                removedFromWhiteList.add(user.getPk());
                                stringId = R.string.removedFromWhiteList;
                                user.setInWhiteList(false);
                            } else {
                                removedFromToBeFollowedList.add(user);
                                stringId = R.string.removedFromToBeFollowedList;
                            }

                            // Local changes always report the done icon, but they do not raise
                            // success, so they do not advance the progress value.
                            result = new UserActionResultEntity(user.getUsername(), activity.getString(stringId), Integer.toString(R.drawable.ic_done_black_24dp));

                            removeFromList = true;
                        } else {
                            ApiRequester requester = new ApiRequester();

                            // Network state is checked before each request, so a connection lost
                            // mid-run turns each remaining user into a noInternet entry.
                            if (ApiUtils.isNetworkAvailable(activity)) {
                                try {
                                    JSONObject response = requester.friendshipAction(activity, currentUser, user.getPk(), action);

                                    // Responses are classified in this order: temporary block, too
                                    // many requests, account limit, no response, then the
                                    // friendship status. Only the first match applies.
                                    boolean isTempBlocked = ApiUtils.isTemporarilyBlocked(response);
                                    boolean isTooManyRequests = ApiUtils.isTooManyRequests(response);

                                    if (isTempBlocked) {
                                        result = new UserActionResultEntity(user.getUsername(), activity.getString(R.string.tooManyRequestTemporarilyBlocked), Integer.toString(R.drawable.ic_error_black_24dp));
                                        // tempBlocked and tooMany only add a notice to the final
                                        // dialog; the loop goes on with the next user.
                                        tempBlocked = true;
                                    } else if (isTooManyRequests) {
                                        result = new UserActionResultEntity(user.getUsername(), activity.getString(R.string.tooManyRequestOccurredOnAction), Integer.toString(R.drawable.ic_error_black_24dp));
                                        tooMany = true;
                                    } else if (ApiUtils.isMaxAccountsReached(response)) {
                                        result = new UserActionResultEntity(user.getUsername(), activity.getString(R.string.maxLimitsOfAccountReached), Integer.toString(R.drawable.ic_error_black_24dp));
                                    } else if (response == null) {
                                        result = new UserActionResultEntity(user.getUsername(), activity.getString(R.string.errorOccurred), Integer.toString(R.drawable.ic_error_black_24dp));
                                    } else {
                                        // resolveResultMessage maps the response to a message id.
                                        // errorOccurred gets the error icon and no success. A
                                        // follow request gets the warning icon and counts as
                                        // success. Any other message counts as success and also
                                        // sets warningExists, which makes the dialog call
                                        // showWarning.
                                        int stringId = resolveResultMessage(response, action);

                                        recordSuccessfulUser(usersAffected, user, stringId, action);

                                        int drawableId = R.drawable.ic_done_black_24dp;

                                        if (stringId == R.string.errorOccurred) {
                                            drawableId = R.drawable.ic_error_black_24dp;
                                        } else if (stringId == R.string.youSuccessfullyFollowRequested) {
                                            drawableId = R.drawable.ic_warning_black_24dp;
                                            success++;
                                        } else {
                                            success++;
                                            warningExists = true;
                                        }

                                        String message = activity.getString(stringId);

                                        result = new UserActionResultEntity(user.getUsername(), message, Integer.toString(drawableId));
                                        // For follow, the user's id is removed from the
                                        // auto-unfollowed history for every parsed response,
                                        // including one resolved to errorOccurred, and the row is
                                        // marked for deselection.
                                        if (action.equals("follow")) {
                                            userStore.updateHistoryEntries(currentUserPk, new ArrayList<String>(), Arrays.asList(user.getPk()), "auto-unfollowed");
                                            removeFromList = true;
                                        }
                                    }
                                } catch (TimeoutException e) {
                                    // A timeout is reported like a rate limit and raises the same
                                    // dialog notice as a temporary block.
                                    result = new UserActionResultEntity(user.getUsername(), activity.getString(R.string.tooManyRequestOccurredOnAction), Integer.toString(R.drawable.ic_error_black_24dp));
                                    tempBlocked = true;
                                } catch (ApiException e) {
                                    result = new UserActionResultEntity(user.getUsername(), activity.getString(R.string.errorOccurred), Integer.toString(R.drawable.ic_error_black_24dp));
                                } catch (ChallengeException e) {
                                    result = new UserActionResultEntity(user.getUsername(), activity.getString(R.string.errorOccurred), Integer.toString(R.drawable.ic_error_black_24dp));
                                }
                            } else {
                                // Without a network, no request is made for this user and the
                                // entry reads noInternet.
                                result = new UserActionResultEntity(user.getUsername(), activity.getString(R.string.noInternet), Integer.toString(R.drawable.ic_error_black_24dp));
                            }
                        }

                        // The anonymous Runnable can read only final locals, and these flags may
                        // still change on later iterations.
                        final boolean finalRemoveFromList = removeFromList;
                        final boolean finalRemoveAfterAction = removeAfterAction;

                        // Deselection is posted before removal, so the toggle still finds the row
                        // at position.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (finalRemoveFromList) {
                                    adapter.toggleSelection(position);
                                }

                                if (finalRemoveAfterAction) {
                                    adapter.removeItem(position);
                                }
                            }
                        });
                    }

                    // Progress counts successful requests, not rows handled: with 4 selected users
                    // and 3 successes it reads 75.
                    resultDialog.setProgress(calculateProgress(success, positions.size()));

                    if (result != null) {
                        resultEntities.add(result);
                    }
                }

                // updateHistoryEntries takes the ids to add first and the ids to remove second.
                // Successful blocks are added to you-blocked, while successful unblocks and
                // follows are removed from it.
                if (usersAffected.size() > 0) {
                    if (action.equals("block")) {
                        userStore.updateHistoryEntries(currentUserPk, usersAffected, new ArrayList<String>(), "you-blocked");
                    } else if (action.equals("unblock") || action.equals("follow")) {
                        userStore.updateHistoryEntries(currentUserPk, new ArrayList<String>(), usersAffected, "you-blocked");
                    }
                }

                // Ids added to the white list are also removed from waiting-to-be-unfollowed;
                // removals from the white list put nobody back there.
                if ((addedToWhiteList.size() > 0) || (removedFromWhiteList.size() > 0)) {
                    userStore.updateHistoryEntries(currentUserPk, addedToWhiteList, removedFromWhiteList, "white-list");
                    userStore.updateHistoryEntries(currentUserPk, new ArrayList<String>(), addedToWhiteList, "waiting-to-be-unfollowed");
                }

                if (removedFromToBeFollowedList.size() > 0) {
                    // To-be-followed entries are stored as bulk operations and are deleted using
                    // the full User objects, not ids.
                    userStore.deleteBulkOperations(currentUserPk, "waiting-to-be-followed", removedFromToBeFollowedList);
                }


                resultDialog.setCancelable(true);

                // Called from the worker thread; the method posts its view changes to the UI
                // thread itself.
                updateResultDialog(resultDialog, warningExists, tempBlocked, tooMany, actionStringId);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each handled user normally adds one entry, so the list is empty only
                        // when no position was selected; in that case the dialog is closed rather
                        // than shown empty.
                        if (resultEntities.size() > 0) {
                            resultDialog.setAdapter(new UserActionResultAdapter(resultDialog.getActivity(), resultEntities));
                        } else {
                            resultDialog.dismiss();
                        }

                        // The selection is cleared after every run, whatever the outcome for each
                        // user.
                        adapter.clearSelection();
                    }
                });
            }
        }).start();
    }

    /**
     * Starts from errorOccurred and changes only when status is ok, friendship_status exists and
     * the flag matches the action. For example, follow with following false and outgoing_request
     * true yields youSuccessfullyFollowRequested. A missing flag makes getBoolean throw
     * JSONException, which is caught and leaves errorOccurred.
     */
    private int resolveResultMessage(JSONObject response, String action) {
        int stringId = R.string.errorOccurred;
        try {
            if (response.has("status")) {
                String responseStatus = response.getString("status");
                if (responseStatus != null && responseStatus.equals("ok") && response.has("friendship_status")) {
                    JSONObject friendshipStatus = response.getJSONObject("friendship_status");
                    boolean actionFollow = action.equals("follow");
                    boolean actionUnfollow = action.equals("unfollow");
                    boolean actionUnblock = action.equals("unblock");
                    boolean actionBlock = action.equals("block");
                    if (actionFollow) {
                        if (friendshipStatus.getBoolean("following")) {
                            stringId = R.string.youSuccessfullyFollowed;
                        } else if (friendshipStatus.getBoolean("outgoing_request")) {
                            stringId = R.string.youSuccessfullyFollowRequested;
                        }
                    } else if (actionUnfollow && !friendshipStatus.getBoolean("following")) {
                        stringId = R.string.youSuccessfullyUnfollowed;
                    } else if (actionUnblock && !friendshipStatus.getBoolean("blocking")) {
                        stringId = R.string.youSuccessfullyUnblocked;
                    } else if (actionBlock && friendshipStatus.getBoolean("blocking")) {
                        stringId = R.string.youSuccessfullyBlocked;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stringId;
    }

    private boolean isRemoveFromWhiteList(String action) {
        return action.equals("remove-from-white-list");
    }

    /**
     * The result view replaces the progress view first; then each notice whose flag is set is
     * added, in this order.
     */
    private void updateResultDialog(final UserActionResultDialog resultDialog, final boolean warningExists, final boolean tempBlocked, final boolean tooMany, final int actionStringId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resultDialog.hideProgress();
                resultDialog.showResult();
                if (warningExists) {
                    resultDialog.showWarning();
                }
                if (tooMany) {
                    resultDialog.showTooManyRequests(actionStringId);
                }
                if (tempBlocked) {
                    resultDialog.showRateLimitWarning(actionStringId);
                }
            }
        });
    }

    /**
     * A listSize of zero gives 100 instead of dividing by zero. Integer division rounds down, so 1
     * of 3 gives 33.
     */
    private int calculateProgress(int success, int listSize) {
        return listSize == 0 ? 100 : success * 100 / listSize;
    }

    /**
     * Collects only block, unblock and follow ids whose message is not errorOccurred; unfollow
     * successes are not written to any history by this class.
     */
    private void recordSuccessfulUser(List<String> usersAffected, User user, int stringId, String action) {
        boolean success = stringId != R.string.errorOccurred;
        if (success && (action.equals("block") || action.equals("unblock") || action.equals("follow"))) {
            usersAffected.add(user.getPk());
        }
    }

    /**
     * Returns an error entry when the stored state shows the action has nothing to do, or null to
     * go ahead. An action matching none of the named keys is checked against the
     * waiting-to-be-followed bulk operations.
     */
    private UserActionResultEntity getPreActionResult(String currentUserPk, User user, String action) {
        if (action.equals("block")) {
            return alreadyBlockedResult(currentUserPk, user);
        } else if (action.equals("unblock")) {
            return alreadyUnblockedResult(currentUserPk, user);
        } else if (action.equals("follow")) {
            return alreadyFollowingResult(currentUserPk, user);
        } else if (action.equals("unfollow")) {
            return notFollowingResult(currentUserPk, user);
        } else if (action.equals("add-to-white-list")) {
            return alreadyWhiteListedResult(currentUserPk, user);
        } else if (action.equals("remove-from-white-list")) {
            return notInWhiteListResult(currentUserPk, user);
        } else {
            return notInToBeFollowedResult(currentUserPk, user);
        }
    }

    private UserActionResultEntity alreadyWhiteListedResult(String currentUserPk, User user) {
        // White-list state comes from the current account's white-list history, which
        // executeUserAction updates after each run.
        if (userStore.isInHistory(currentUserPk, user.getPk(), "white-list")) {
            return new UserActionResultEntity(user.getUsername(), activity.getString(R.string.youAlreadyAddedWhiteList), Integer.toString(R.drawable.ic_error_black_24dp));
        } else {
            return null;
        }
    }

    private UserActionResultEntity notInWhiteListResult(String currentUserPk, User user) {
        if (!userStore.isInHistory(currentUserPk, user.getPk(), "white-list")) {
            return new UserActionResultEntity(user.getUsername(), activity.getString(R.string.youAlreadyNotInWhiteList), Integer.toString(R.drawable.ic_error_black_24dp));
        } else {
            return null;
        }
    }

    private UserActionResultEntity notInToBeFollowedResult(String currentUserPk, User user) {
        if (!userStore.hasBulkOperation(currentUserPk, user.getPk(), "waiting-to-be-followed")) {
            return new UserActionResultEntity(user.getUsername(), activity.getString(R.string.youAlreadyNotInToBeFollowedList), Integer.toString(R.drawable.ic_error_black_24dp));
        } else {
            return null;
        }
    }

    private UserActionResultEntity alreadyBlockedResult(String currentUserPk, User user) {
        // Block state comes from the you-blocked history, which executeUserAction keeps up to date
        // after each run.
        if (userStore.isInHistory(currentUserPk, user.getPk(), "you-blocked")) {
            return new UserActionResultEntity(user.getUsername(), activity.getString(R.string.youAlreadyBlockedUser), Integer.toString(R.drawable.ic_error_black_24dp));
        } else {
            return null;
        }
    }

    private UserActionResultEntity alreadyUnblockedResult(String currentUserPk, User user) {
        if (!userStore.isInHistory(currentUserPk, user.getPk(), "you-blocked")) {
            return new UserActionResultEntity(user.getUsername(), activity.getString(R.string.youAlreadyUnblockedUser), Integer.toString(R.drawable.ic_error_black_24dp));
        } else {
            return null;
        }
    }

    private UserActionResultEntity alreadyFollowingResult(String currentUserPk, User user) {
        // Follow state comes from the stored follows list of the current account, not from the
        // network, so it is only as current as that stored list.
        if (userStore.isInUserList(currentUserPk, user.getPk(), "follows")) {
            return new UserActionResultEntity(user.getUsername(), activity.getString(R.string.youAlreadyFollowing), Integer.toString(R.drawable.ic_error_black_24dp));
        } else {
            return null;
        }
    }

    private UserActionResultEntity notFollowingResult(String currentUserPk, User user) {
        if (!userStore.isInUserList(currentUserPk, user.getPk(), "follows")) {
            return new UserActionResultEntity(user.getUsername(), activity.getString(R.string.youAlreadyNotFollowing), Integer.toString(R.drawable.ic_error_black_24dp));
        } else {
            return null;
        }
    }

    private void showErrorDialog(final String message) {
        // Posted to the UI thread, so this method can be called from the worker thread as well as
        // from the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message);
                builder.setNeutralButton(activity.getString(R.string.ok), null);

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    public BaseUserAdapter getAdapter() {
        return adapter;
    }
}
