/*
 * Builds the shared frame of user-list screens around a subclass's content view. The frame holds a
 * RecyclerView backed by NewUserListAdapter, two popup menus whose chosen titles go to a
 * UserListController, and an optional colored description. For relation types 13 and 16 it adds a
 * collapsible panel summarizing the bulk service. createView takes all its settings from the
 * fragment arguments, so they must be set before the view is created. The summary is filled once,
 * at view creation, from AppPreferences and the database.
 */
package tr.net.lorlabex.instagramanalysis.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mts.unf.R;

import java.util.Calendar;
import java.util.Date;

import tr.net.lorlabex.instagramanalysis.activity.BaseAdActivity;
import tr.net.lorlabex.instagramanalysis.adapter.NewUserListAdapter;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;
import tr.net.lorlabex.instagramanalysis.controller.UserListController;
import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;

/**
 * Base class for fragments that display a list of Instagram users.
 */

public abstract class UserListFragment extends BaseAdFragment {
    protected RecyclerView userList;
    /**
     * Relation code from the arguments. Code 13 shows the unfollow summary, 16 the follow summary,
     * and it is also passed to the adapter.
     */
    protected int userRelationType;
    protected NewUserListAdapter userAdapter;

    protected Button actionButton;
    protected Button bulkOperationButton;
    protected LinearLayout statisticsExpand;
    protected TextView lastRunStatus;
    protected TextView lastRunTime;
    protected TextView nextRunTime;
    protected LinearLayout summaryLayout;
    protected TextView summaryText;
    protected TextView descriptionText;
    protected ImageView expandIcon;
    protected View separator;
    protected RelativeLayout summaryTitle;

    /**
     * When true, the description text also hides and shows together with the summary panel.
     */
    private boolean showDescription;
    private View rootView;

    /**
     * Receives menu titles and ad-slot clicks. It is created in createView, so neither may happen
     * before the view exists.
     */
    private UserListController actionHandler;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subclass inflates first, and every findViewById below relies on its layout having
        // these ids.
        rootView = createContentView(inflater, container, savedInstanceState);

        // gather arguments
        Bundle args = getArguments();
        userRelationType = args.getInt("KEY_USER_RELATION_TYPE");
        boolean removable = args.getBoolean("KEY_REMOVE_FROM_USER_LIST");
        // Defaults to true when the key is absent. The other booleans read here default to false.
        boolean bulkOpsVisible = args.getBoolean("KEY_BULK_OPERATIONS_VISIBLE", true);

        // init
        userList = rootView.findViewById(R.id.rvUserList);
        userAdapter = new NewUserListAdapter(this, false, userRelationType);
        userList.setAdapter(userAdapter);

        actionButton = rootView.findViewById(R.id.btnUserListAction);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUserMenu();
            }
        });

        bulkOperationButton = rootView.findViewById(R.id.btnUserListBulkOperation);
        bulkOperationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBulkMenu();
            }
        });

        // The controller shares this fragment's adapter and root view, so it acts on the same list
        // that is shown.
        actionHandler = new UserListController(R.id.rvUserList, (BaseAdActivity) getActivity(), rootView,
                removable, bulkOpsVisible, userAdapter);

        descriptionText = rootView.findViewById(R.id.tvUserListDescription);
        showDescription = args.getBoolean("KEY_USER_LIST_DESCRIPTION_VISIBLE");

        if (showDescription) {
            descriptionText.setBackgroundColor(ApiUtils.getPrimaryColor(getActivity()));

            // Read only when the description is shown, and it must name a string resource.
            int strResId = args.getInt("KEY_USER_LIST_DESCRIPTION_VISIBLE_STR_ID");
            descriptionText.setText(getString(strResId));
        } else {
            descriptionText.setVisibility(View.GONE);
        }

        // Only types 13 and 16 have the summary views bound. For other types those fields stay
        // null and are never touched.
        if (supportsBulkOperations()) {
            bindSummaryViews(rootView);

            updateSummary();
        }

        return rootView;
    }

    private boolean supportsBulkOperations() {
        return userRelationType == 13
                || userRelationType == 16;
    }

    /**
     * Starts from the follow values and replaces all five of them for type 13. The next run time
     * is the base time plus the larger of the interval setting and the API slot, in minutes.
     * Example: an interval of 60, a slot of 90 and a last run at 10:00 give 11:30. Status
     * precedence runs from highest to lowest: running, then never run, then rate limit
     * (lastBlocked other than -1), then successful.
     */
    private void updateSummary() {
        AppPreferences appPreferences = AppPreferences.getInstance(getActivity());
        AnalysisDatabase database = AnalysisDatabase.getInstance(getActivity());

        String userId = appPreferences.getCurrentUserId();
        String lastServiceRun = appPreferences.getBulkOperationsServiceRunTime(userId);
        String summaryInfo = getString(R.string.bulkFollowSummary);
        int apiSlot = ApiUtils.getFollowStatus(appPreferences, userId);
        int minimumInterval = ApiUtils.getIntSetting(database, userId, "BULK_FOLLOW_INTERVAL", 65);
        int lastBlocked = appPreferences.getBulkOperationsFollowLastBlockTime(userId);

        if (userRelationType == 13) {
            lastServiceRun = appPreferences.getBulkUnfollowOperationsServiceRunTime(userId);
            summaryInfo = getString(R.string.bulkUnfollowSummary);
            apiSlot = ApiUtils.getUnfollowStatus(appPreferences, userId);
            minimumInterval = ApiUtils.getIntSetting(database, userId, "BULK_UNFOLLOW_INTERVAL", 60);
            lastBlocked = appPreferences.getBulkOperationsUnfollowLastBlockTime(userId);
        }

        int timeMinutes = (minimumInterval > apiSlot) ? minimumInterval : apiSlot;

        String runStatus = (lastBlocked != -1) ? getString(R.string.rateLimitOccurred) : getString(R.string.successful);
        if (lastServiceRun == null) {
            runStatus = getString(R.string.neverRunBefore);
        }

        if (appPreferences.isBulkOperationsServiceRunning()) {
            runStatus = getString(R.string.running);
        }

        Date lastRunDate;
        Calendar calendar = Calendar.getInstance();

        // With no recorded run, the base is the app's first-run time. If none is stored, now is
        // recorded as the first run and used.
        if (lastServiceRun == null) {
            String appFirstRun = appPreferences.getApplicationFirstRunTime();
            if (appFirstRun != null) {
                lastRunDate = ApiUtils.parseDate(appFirstRun);
            } else {
                appPreferences.setApplicationFirstRunTime(ApiUtils.currentTimestamp());
                lastRunDate = new Date();
            }
        } else {
            lastRunDate = ApiUtils.parseDate(lastServiceRun);
        }

        // A date that fails to parse falls back to the current time.
        calendar.setTime(lastRunDate == null ? new Date() : lastRunDate);
        calendar.add(Calendar.MINUTE, timeMinutes);

        String nextTime = ApiUtils.formatDate(calendar.getTime());

        // lastServiceRun may be null here, which TextView shows as empty text.
        lastRunTime.setText(lastServiceRun);
        nextRunTime.setText(nextTime);
        lastRunStatus.setText(runStatus);
        summaryText.setText(summaryInfo);
    }

    private void bindSummaryViews(View rootView) {
        statisticsExpand = rootView.findViewById(R.id.rlBulkOperationsStatisticsExpand);
        summaryLayout = rootView.findViewById(R.id.rlBulkOperationsSummary);
        lastRunStatus = rootView.findViewById(R.id.tvLastServiceRunStatus);
        lastRunTime = rootView.findViewById(R.id.tvLastServiceRunTime);
        nextRunTime = rootView.findViewById(R.id.tvLastServiceNextRunTime);
        expandIcon = rootView.findViewById(R.id.ivBulkOperationsExpand);
        summaryText = rootView.findViewById(R.id.tvBulkOperationsSummary);
        separator = rootView.findViewById(R.id.userLayoutSeperator1);
        summaryTitle = rootView.findViewById(R.id.rlBulkOperationsSummaryTitle);

        statisticsExpand.setVisibility(View.VISIBLE);
        summaryLayout.setVisibility(View.VISIBLE);
        separator.setVisibility(View.VISIBLE);

        // A stored value of 0 is taken as no color set, and the primary color is used instead.
        int color2 = AppPreferences.getInstance(getActivity()).getColor2();
        if (color2 == 0) {
            color2 = ApiUtils.getColor(getActivity(), R.color.primary);
        }

        summaryTitle.setBackgroundColor(color2);

        setupExpandListeners();
    }

    private void setupExpandListeners() {
        statisticsExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSummary();
            }
        });
        statisticsExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSummary();
            }
        });

        // Returns false so the touch goes on to the click listener. A tap therefore calls
        // expandSummary on press and toggleSummary on release.
        statisticsExpand.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleExpandTouch(event);

                return false;
            }
        });
    }

    private void handleExpandTouch(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            expandSummary();
        }
    }

    private void toggleSummary() {
        if (summaryLayout.getVisibility() == View.VISIBLE) {
            collapseSummary();
        } else {
            expandSummary();
        }
    }

    /**
     * Slides the panel down by its height and fades it out over 300 ms. It becomes GONE only when
     * the animation ends, so until then toggleSummary still sees it as visible.
     */
    private void collapseSummary() {
        summaryLayout.animate()
                .translationY(summaryLayout.getHeight())
                .alpha(0.0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        summaryLayout.setVisibility(View.GONE);
                        expandIcon.setImageResource(R.drawable.ic_expand_more);

                        if (showDescription) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Slides back and fades in over 300 ms. Visibility and the icon change only when the animation
     * ends, so toggleSummary keeps seeing the old state until then.
     */
    private void expandSummary() {
        summaryLayout.animate()
                .translationY(0)
                .alpha(1.0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        summaryLayout.setVisibility(View.VISIBLE);
                        expandIcon.setImageResource(R.drawable.ic_expand_less);

                        if (showDescription) {
                            descriptionText.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Passes the displayed item title, so the controller has to match on the shown, resource-based
     * text.
     */
    private void showBulkMenu() {
        PopupMenu popup = new PopupMenu(getActivity(), bulkOperationButton);
        MenuInflater menuInflater = popup.getMenuInflater();
        menuInflater.inflate(R.menu.bulk_user_actions_popup_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                actionHandler.onBulkActionSelected(menuItem.getTitle().toString());
                return true;
            }
        });

        popup.show();
    }

    private void showUserMenu() {
        PopupMenu popup = new PopupMenu(getActivity(), actionButton);
        MenuInflater menuInflater = popup.getMenuInflater();
        menuInflater.inflate(R.menu.user_actions_popup_menu, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                actionHandler.onUserActionSelected(menuItem.getTitle().toString());
                return true;
            }
        });

        popup.show();
    }

    /**
     * Must return a view containing every id that createView looks up.
     */
    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onAdSlotChanged(View receiver, int slot) {
        // Hands ad-slot events straight to the controller's onItemClick with the same view and
        // slot.
        actionHandler.onItemClick(receiver, slot);
    }
}
