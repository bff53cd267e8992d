/*
 * Shows a picker for applying one action to a chosen slice of a filtered user list. onCreateView
 * reads the action label, list type, user id and search filter from the arguments. It then sizes
 * both seek bars to the row count of that list and wires the bars, the select-all box and the two
 * buttons. The bars keep fromIndex and untilIndex current. The action button turns those into a
 * start bound (countTargetUsers) and a row limit, then asks the database how many rows would
 * change. Only after a yes in a confirmation dialog does it run the matching insert or delete.
 * Every branch is chosen by comparing the action text with string resources, so the action
 * argument has to equal one of those resource strings.
 */
package tr.net.lorlabex.instagramanalysis.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mts.unf.R;

import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;

public class BulkOperationDialog extends DialogFragment {
    private String userId;
    /**
     * Set by the check box. While true, the action button skips its range check, because the
     * indices then already cover the whole list.
     */
    private boolean selectAll = false;

    /**
     * Row count of the chosen list. It is the maximum of both bars and becomes untilIndex when
     * select-all is checked. A list code that initSeekBars does not match leaves it at 0.
     */
    private int maxCount;
    private String action;
    /**
     * Track the bar positions and start at 0 and maxCount, so the full list is selected until a
     * bar moves.
     */
    private int fromIndex;
    private int untilIndex;
    /**
     * Numeric list code that picks which count and bound queries run, both here and in
     * countTargetUsers.
     */
    private int listType;
    private String keySearchFilter;
    /**
     * Assigned only at the end of onCreateView. It is read in click handlers, which run after that
     * method has returned.
     */
    private Activity activity;
    private AnalysisDatabase userDatabase;

    private RelativeLayout fromRow;
    private RelativeLayout untilRow;

    private Button actionButton;
    private Button cancelButton;

    private SeekBar fromSeekBar;
    private TextView fromProgressText;
    private SeekBar untilSeekBar;
    private TextView untilProgressText;
    private CheckBox unfollowAllCheckBox;
    private TextView checkBoxLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bulk_operation_layout, container, false);

        // Taken before initSeekBars, which runs its count query against it.
        userDatabase = AnalysisDatabase.getInstance(getActivity());

        Bundle bundle = getArguments();
        action = bundle.getString("action_type");
        // Bundle.getInt gives 0 when list_type is absent, and 0 selects the follows history
        // branch.
        listType = bundle.getInt("list_type");
        userId = bundle.getString("user_id");
        keySearchFilter = bundle.getString("key_search_filter");

        fromRow = rootView.findViewById(R.id.rlFromSeekBar);
        untilRow = rootView.findViewById(R.id.rlUntilSeekBar);

        actionButton = rootView.findViewById(R.id.btnBulkAction);
        cancelButton = rootView.findViewById(R.id.btnBulkActionCancel);
        actionButton.setText(action);

        int mainColor = ApiUtils.getPrimaryColor(getActivity());
        actionButton.setTextColor(mainColor);
        cancelButton.setTextColor(mainColor);

        fromProgressText = (TextView) rootView.findViewById(R.id.tvFromSeekBarProgress);
        fromProgressText.setTextColor(Color.BLACK);
        untilProgressText = (TextView) rootView.findViewById(R.id.tvUntilSeekBarProgress);
        untilProgressText.setTextColor(Color.BLACK);

        checkBoxLabel = rootView.findViewById(R.id.tvBulkActionCheckBox);
        // The label text is the string resource with the action name formatted into it.
        checkBoxLabel.setText(getString(R.string.unfollowAllCheckBox, action));

        unfollowAllCheckBox = (CheckBox) rootView.findViewById(R.id.cbUnfollowAll);

        fromSeekBar = (SeekBar) rootView.findViewById(R.id.sbFrom);
        untilSeekBar = (SeekBar) rootView.findViewById(R.id.sbUntil);

        // Runs before the bar listeners are attached, so its setProgress calls reach no listener.
        // That is why it sets fromIndex and untilIndex directly.
        initSeekBars();

        setupSelectAllCheckBox();
        setupFromSeekBar();
        setupUntilSeekBar();
        setupActionButton();
        setupCancelButton();

        // Places the labels only once layout has happened, because before that the thumb bounds
        // are empty and the labels would sit at the left edge.
        setupLayoutListener(rootView);

        activity = getActivity();

        return rootView;
    }

    /**
     * Moves and refills both labels on every layout pass. The listener is never removed, so it
     * also keeps them in place after later re-layouts.
     */
    private void setupLayoutListener(final View rootView) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateFromProgressLabel(fromIndex);
                updateUntilProgressLabel(untilIndex);
            }
        });
    }

    /**
     * Counts the rows of the list selected by listType, with the search filter applied, and sets
     * up a full-range selection. Example: a list of 40 rows gives both bars a maximum of 40, the
     * from bar at 0 and the until bar at 40. Codes matched by none of the branches leave maxCount
     * at its previous value, which is 0 on first use.
     */
    private void initSeekBars() {
        if (listType == 6) {
            maxCount = userDatabase.countMutualUsers(userId, 0, Integer.MAX_VALUE, keySearchFilter);
        } else if (listType == 5) {
            maxCount = userDatabase.countOneSidedUsers(userId, "FANS", Integer.MAX_VALUE, Integer.MAX_VALUE, keySearchFilter);
        } else if (listType == 4) {
            maxCount = userDatabase.countOneSidedUsers(userId, "NOT_FOLLOWED_BY", Integer.MAX_VALUE, Integer.MAX_VALUE, keySearchFilter);
        } else if (listType == 1) {
            maxCount = userDatabase.countFilteredHistoryUsers(userId, "followed-by", 1, keySearchFilter);
        } else if (listType == 0) {
            maxCount = userDatabase.countFilteredHistoryUsers(userId, "follows", 1, keySearchFilter);
        } else if (listType == 3) {
            maxCount = userDatabase.countFilteredHistoryUsers(userId, "followed-by", 0, keySearchFilter);
        } else if (listType == 2) {
            maxCount = userDatabase.countFilteredHistoryUsers(userId, "follows", 0, keySearchFilter);
        } else if (listType == 8) {
            maxCount = userDatabase.countUsersWithoutStats(userId, keySearchFilter);
        } else if (listType == 11) {
            maxCount = userDatabase.countFilteredHistoryUsers(userId, "white-list", 1, keySearchFilter);
        } else if (listType == 13) {
            maxCount = userDatabase.countFilteredHistoryUsers(userId, "waiting-to-be-unfollowed", 1, keySearchFilter);
        } else if (listType == 16) {
            maxCount = userDatabase.countBulkRows(userId, keySearchFilter);
        } else if (listType == 14) {
            maxCount = userDatabase.countUsersByType(userId, "follows", 0, Integer.MAX_VALUE, keySearchFilter);
        } else if (listType == 15) {
            maxCount = userDatabase.countUsersByType(userId, "followed-by", 0, Integer.MAX_VALUE, keySearchFilter);
        }

        // The from bar starts at 0 and the until bar at the top, so an untouched dialog acts on
        // the whole list.
        fromSeekBar.setMax(maxCount);
        fromSeekBar.setProgress(0);
        fromIndex = 0;

        untilSeekBar.setMax(maxCount);
        untilSeekBar.setProgress(maxCount);
        untilIndex = maxCount;
    }

    /**
     * Stores the value and moves the label with the thumb; a progress change lays nothing out,
     * so the layout listener alone would leave the label behind.
     */
    private void setupUntilSeekBar() {
        untilSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                untilIndex = progress;
                updateUntilProgressLabel(progress);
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
     * Puts the label 25 px left of the thumb's center and shows the value. Below API 16 (Jelly
     * Bean) the label is neither moved nor given new text.
     */
    private void updateUntilProgressLabel(int progress) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Rect progressBounds = untilSeekBar.getThumb().getBounds();
            untilProgressText.setX(progressBounds.centerX() - 25);
            untilProgressText.setText(String.valueOf(progress));
        }
    }

    private void setupCancelButton() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes only this dialog. Nothing has been written to the database at this point.
                dismiss();
            }
        });
    }

    private void setupActionButton() {
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Rejects a reversed range, such as from 30 until 10, with a message and keeps the
                // dialog open.
                if (untilIndex < fromIndex && !selectAll) {
                    showMessage(activity.getString(R.string.fromIndexSmallerThanUntil));
                } else {
                    final String targetList;
                    final int targetCount;
                    final int limit;
                    final int affectedCount;
                    final boolean removeAction = isRemoveAction();

                    // Positions count from 1, and 0 means "from the first row". So 0..10 and 1..10
                    // both give a limit of 10, and 5..10 gives 6 because both ends are included.
                    if (fromIndex == 0) {
                        limit = untilIndex - fromIndex;
                    } else {
                        limit = untilIndex - fromIndex + 1;
                    }

                    // The list name and start bound are computed once and held in finals. This way
                    // the yes handler runs exactly the query whose count the user was shown.
                    targetList = getTargetListName();
                    targetCount = countTargetUsers();
                    // Four cases. Removing from the to-be-followed list uses the bulk waiting
                    // rows, and other removals delete from a history list. Follow uses the bulk
                    // selection, and other actions copy query rows into a history list.
                    if (removeAction) {
                        if (!isRemoveFromFollowList()) {
                            affectedCount = userDatabase.countDeletableHistory(userId, targetList, listType, targetCount, limit, keySearchFilter);
                        } else {
                            affectedCount = userDatabase.countBulkWaitingDistinct(userId, targetCount, limit, keySearchFilter);
                        }
                    } else {
                        if (!isFollowAction()) {
                            affectedCount = userDatabase.countHistoryFromQuery(userId, targetList, listType, targetCount, limit, keySearchFilter);
                        } else {
                            affectedCount = userDatabase.countBulkSelection(userId, listType, targetCount, limit, keySearchFilter);
                        }
                    }

                    // Asks for confirmation only when at least one row would change. Otherwise it
                    // reports that no users fit and leaves the range dialog open.
                    if (affectedCount > 0) {
                        String message = activity.getString(R.string.bulkOperationConfirmation, affectedCount, action.toLowerCase());

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (removeAction) {
                                            if (!isRemoveFromFollowList()) {
                                                userDatabase.deleteHistory(userId, targetList, listType, targetCount, limit, keySearchFilter);
                                            } else {
                                                userDatabase.deleteWaitingBulk(userId, targetCount, limit, keySearchFilter);
                                            }
                                        } else {
                                            if (!isFollowAction()) {
                                                userDatabase.insertHistoryFromQuery(userId, targetList, listType, targetCount, limit, keySearchFilter);
                                                // Adding to the white list also deletes the same
                                                // range, using the same bound and limit, from the
                                                // waiting-to-be-unfollowed list.
                                                if (action.equals(activity.getString(R.string.addToWhiteList))) {
                                                    userDatabase.deleteHistory(userId, "waiting-to-be-unfollowed", listType, targetCount, limit, keySearchFilter);
                                                }
                                            } else {
                                                userDatabase.insertBulkFromSelection(userId, listType, targetCount, limit, keySearchFilter);
                                            }
                                        }

                                        // The result message uses affectedCount from the earlier
                                        // count query, not a count taken after the write.
                                        dismiss();
                                        showMessage(activity.getString(getConfirmationMessageId(), affectedCount));
                                    }
                                })
                                .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Closes only the confirmation, so the user can change the
                                        // range and try again.
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        showMessage(activity.getString(R.string.bulkOperationNoSuitableUsers, action.toLowerCase()));
                    }
                }
            }
        });
    }

    /**
     * True only for the action whose rows live in the bulk tables and are removed with
     * deleteWaitingBulk.
     */
    private boolean isRemoveFromFollowList() {
        return action.equals(activity.getString(R.string.removeFromToBeFollowedList));
    }

    private boolean isFollowAction() {
        return action.equals(activity.getString(R.string.followAction));
    }

    /**
     * Maps the action text to its result message. Any text that matches none of the first five
     * actions gets the removed-from-white-list message.
     */
    private int getConfirmationMessageId() {
        return action.equals(activity.getString(R.string.unfollowAction)) ? R.string.bulkAddedToBeUnfollowed :
                (action.equals(activity.getString(R.string.removeToBeUnfollowed)) ? R.string.bulkRemovedFromToBeUnfollowed :
                        (action.equals(activity.getString(R.string.addToWhiteList)) ? R.string.bulkAddedToWhiteList :
                                (action.equals(activity.getString(R.string.followAction)) ? R.string.bulkAddedToBeFollowedList :
                                        (action.equals(activity.getString(R.string.removeFromToBeFollowedList)) ? R.string.bulkRemovedFromBeFollowedList : R.string.bulkRemovedFromWhiteList))));
    }

    /**
     * Turns fromIndex into the bound value passed to the database as targetCount. For a start at 0
     * or 1 no lookup is made: codes 6, 8, 14 and 15 get 0 and every other code gets
     * Integer.MAX_VALUE. Otherwise the database is asked for the bound at position fromIndex in
     * the chosen list. The last else covers code 13 and any other code not named, and it uses the
     * waiting-to-be-unfollowed history list.
     */
    private int countTargetUsers() {
        int targetCount;
        if (fromIndex <= 1) {
            targetCount = (listType == 6
                    || listType == 8
                    || listType == 14
                    || listType == 15) ? 0 : Integer.MAX_VALUE;
        } else {
            if (listType == 6) {
                targetCount = userDatabase.findMutualUsersBoundId(userId, fromIndex, keySearchFilter);
            } else if (listType != 5
                    && listType != 4) {
                if (listType == 8) {
                    targetCount = userDatabase.findUsersWithoutStatsBoundId(userId, fromIndex, keySearchFilter);
                } else if (listType == 1) {
                    targetCount = userDatabase.findHistoryBoundId(userId, "followed-by",
                            1, fromIndex, keySearchFilter);
                } else if (listType == 0) {
                    targetCount = userDatabase.findHistoryBoundId(userId, "follows",
                            1, fromIndex, keySearchFilter);
                } else if (listType == 3) {
                    targetCount = userDatabase.findHistoryBoundId(userId, "followed-by",
                            0, fromIndex, keySearchFilter);
                } else if (listType == 2) {
                    targetCount = userDatabase.findHistoryBoundId(userId, "follows",
                            0, fromIndex, keySearchFilter);
                } else if (listType == 11) {
                    targetCount = userDatabase.findHistoryBoundId(userId, "white-list",
                            1, fromIndex, keySearchFilter);
                } else if (listType == 16) {
                    targetCount = userDatabase.findBulkBoundId(userId, fromIndex, keySearchFilter);
                } else if (listType == 14) {
                    targetCount = userDatabase.findUsersByTypeBoundId(userId, "follows", fromIndex, keySearchFilter);
                } else if (listType == 15) {
                    targetCount = userDatabase.findUsersByTypeBoundId(userId, "followed-by", fromIndex, keySearchFilter);
                } else {
                    targetCount = userDatabase.findHistoryBoundId(userId, "waiting-to-be-unfollowed",
                            1, fromIndex, keySearchFilter);
                }
            } else {
                // Codes 5 and 4 share one lookup and differ only in the relation type string.
                String type = listType == 5 ? "FANS" : "NOT_FOLLOWED_BY";
                targetCount = userDatabase.findOneSidedBoundId(userId, type, fromIndex, keySearchFilter);
            }
        }
        return targetCount;
    }

    /**
     * The three actions that delete rows. Every other action inserts rows.
     */
    private boolean isRemoveAction() {
        return action.equals(activity.getString(R.string.removeToBeUnfollowed)) ||
                action.equals(activity.getString(R.string.removeFromWhiteList)) ||
                action.equals(activity.getString(R.string.removeFromToBeFollowedList));
    }

    /**
     * Unfollow and remove-to-be-unfollowed work on the waiting-to-be-unfollowed list. All other
     * actions get white-list.
     */
    private String getTargetListName() {
        if (action.equals(activity.getString(R.string.unfollowAction)) ||
                action.equals(activity.getString(R.string.removeToBeUnfollowed))) {
            return "waiting-to-be-unfollowed";
        } else {
            return "white-list";
        }
    }

    /**
     * Checking hides both range rows and resets the indices to the full range. Unchecking shows
     * the rows again and takes the indices back from the bars.
     */
    private void setupSelectAllCheckBox() {
        unfollowAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Unchecking takes the indices back from the bars because the bars kept their
                // positions while hidden.
                selectAll = b;
                if (!b) {
                    fromRow.setVisibility(View.VISIBLE);
                    untilRow.setVisibility(View.VISIBLE);
                    fromIndex = fromSeekBar.getProgress();
                    untilIndex = untilSeekBar.getProgress();
                } else {
                    fromRow.setVisibility(View.GONE);
                    untilRow.setVisibility(View.GONE);
                    fromIndex = 0;
                    untilIndex = maxCount;
                }
            }
        });
    }

    private void setupFromSeekBar() {
        fromSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Stores the value and updates the label as the thumb moves, for the same reason
                // given for the until bar.
                fromIndex = progress;
                updateFromProgressLabel(progress);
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
     * Same placement as the until label: 25 px left of the thumb center, and only on API 16 and
     * above.
     */
    private void updateFromProgressLabel(int progress) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Rect progressBounds = fromSeekBar.getThumb().getBounds();
            fromProgressText.setX(progressBounds.centerX() - 25);
            fromProgressText.setText(String.valueOf(progress));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A plain Dialog without a title. Its content is the view returned by onCreateView.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Shows a message with one OK button. The null listener means the button only closes the
     * message.
     */
    private void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setNeutralButton(activity.getString(R.string.ok), null);

        AlertDialog alert = builder.create();
        alert.show();
    }
}
