/*
 * Builds a four-page pager for one fragment: pages 0 to 2 show user engagement lists with a
 * reversible order, and page 3 shows a user list once a stored analysis has run. Each created page
 * registers a UserListController in pageHolders under its position, and setPrimaryItem records the
 * visible page. The popup menus, the search box and forwardItemAction therefore send their input
 * to the visible page's controller through currentHolder. Each list loads further rows through an
 * EndlessScrollListener that forwards to its adapter. The host activity must be a BaseAdActivity,
 * since every controller is built with that cast.
 */
package tr.net.lorlabex.instagramanalysis.adapter;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mts.unf.R;

import java.util.HashMap;
import java.util.Map;

import tr.net.lorlabex.instagramanalysis.activity.BaseAdActivity;
import tr.net.lorlabex.instagramanalysis.controller.UserListController;
import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.fragment.BaseAdFragment;
import tr.net.lorlabex.instagramanalysis.listener.EndlessScrollListener;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;

public class UserListPagerAdapter extends PagerAdapter
{
    private BaseAdFragment fragment;
    private Activity activity;
    private String username;
    private AnalysisDatabase followerStore;
    /**
     * Reverse-order button of each engagement page, keyed by page index.
     */
    private Map<Integer, Button> reverseButtons = new HashMap<Integer, Button>();
    /**
     * Controllers keyed by page position; destroyItem leaves entries in place, and a rebuilt page
     * replaces its own entry.
     */
    private HashMap<Integer, UserListController> pageHolders;
    /**
     * Position last passed to setPrimaryItem; it is 0 until the first call.
     */
    private int currentPage;

    public UserListPagerAdapter(BaseAdFragment fragment)
    {
        this.fragment = fragment;
        activity = fragment.getActivity();
        followerStore = AnalysisDatabase.getInstance(activity);
        // Current user id from preferences, used as the key for the stored engagement state.
        username = AppPreferences.getInstance(activity).getCurrentUserId();
        pageHolders = new HashMap<>();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position)
    {
        // Positions 0, 1 and 2 get engagement pages, matching the titles in getPageTitle, and
        // position 3 gets the user list.
        return position != 3 ? createEngagementPage(collection, position) : createUserListPage(collection, position);
    }

    @NonNull
    private Object createUserListPage(ViewGroup collection, int position)
    {
        View page = activity.getLayoutInflater().inflate(R.layout.new_user_list_layout, collection, false);
        collection.addView(page);
        final TextView tvTitle = (TextView) page.findViewById(R.id.tvUserListTitle);
        tvTitle.setVisibility(View.GONE);
        TextView tvDescription = (TextView) page.findViewById(R.id.tvUserListDescription);
        tvDescription.setVisibility(View.GONE);

        // The list is built only when the stored state has a last successful run time. Otherwise a
        // toast is shown, the follow-action area is hidden and no controller is registered, so
        // currentHolder returns null on this page and actions there are dropped.
        if (followerStore.loadEngagementState(this.username).getLastSuccessfulRunTime() != null) {
            RecyclerView rvUserList = (RecyclerView) page.findViewById(R.id.rvUserList);
            LinearLayoutManager llm = new LinearLayoutManager(fragment.getActivity());
            rvUserList.setLayoutManager(llm);
            final NewUserListAdapter newUserListAdapter = new NewUserListAdapter(fragment, true, 8);
            rvUserList.setAdapter(newUserListAdapter);
            rvUserList.addOnScrollListener(new EndlessScrollListener(llm)
            {
                @Override
                public void onLoadMore(int page, int totalItemsCount)
                {
                    newUserListAdapter.loadMoreItems(page, totalItemsCount);
                }
            });
            setupListButtons(page);
            setupSearchBox(page);
            // This differs from the engagement pages' controllers in its fifth argument and in the
            // list adapter it receives.
            pageHolders.put(position, new UserListController(R.id.rvUserList, (BaseAdActivity) activity, page, false, true, newUserListAdapter));
        } else {
            showToast(fragment.getString(R.string.ghostNotReady));
            RelativeLayout rlFollowActionLayout = (RelativeLayout) page.findViewById(R.id.rlFollowActionLayout);
            rlFollowActionLayout.setVisibility(View.GONE);
        }
        return page;
    }

    /**
     * Whichever page owns a button, the chosen menu item goes to the controller of the page
     * currently shown.
     */
    private void setupListButtons(View view)
    {
        final Button actionButton = (Button) view.findViewById(R.id.btnUserListAction);
        actionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showActionMenu(actionButton);
            }
        });
        final Button bulkOperationButton = (Button) view.findViewById(R.id.btnUserListBulkOperation);
        bulkOperationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showBulkMenu(bulkOperationButton);
            }
        });
    }

    /**
     * The search field, title bar and search button are each skipped when absent from the layout;
     * the title bar and button get the primary colour.
     */
    private void setupSearchBox(View page)
    {
        final EditText etSearch = (EditText) page.findViewById(R.id.etSearch);
        if (etSearch != null) {
            etSearch.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Runs on every keystroke and passes the full current text to the visible
                    // page's adapter.
                    UserListController currentPageListController = currentHolder();
                    if (currentPageListController != null) {
                        currentPageListController.getAdapter().setSearchText(s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s)
                {

                }
            });
        }
        RelativeLayout rlTitle = (RelativeLayout) page.findViewById(R.id.rlTitle);
        if (rlTitle != null) {
            int color = ApiUtils.getPrimaryColor(activity);
            rlTitle.setBackgroundColor(color);
            ImageButton ivSearch = (ImageButton) page.findViewById(R.id.ivSearch);
            if(ivSearch != null) {
                ivSearch.setBackgroundColor(color);
            }
        }
    }

    private void showBulkMenu(Button bulkOperationButton)
    {
        PopupMenu popup = new PopupMenu(activity, bulkOperationButton);
        popup.getMenuInflater().inflate(R.menu.bulk_user_actions_popup_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                UserListController holder = currentHolder();
                if (holder != null) {
                    // The controller receives the item's displayed title text, not its menu id.
                    holder.onBulkActionSelected(item.getTitle().toString());
                }
                // Returning true marks the click as handled even when the current page has no
                // controller.
                return true;
            }
        });

        popup.show();
    }

    private void showActionMenu(Button button)
    {
        PopupMenu popup = new PopupMenu(activity, button);
        popup.getMenuInflater().inflate(R.menu.user_actions_popup_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                UserListController holder = currentHolder();
                if (holder != null) {
                    holder.onUserActionSelected(item.getTitle().toString());
                }
                return true;
            }
        });

        popup.show();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        super.setPrimaryItem(container, position, object);
        // Keeps currentHolder pointing at the visible page.
        currentPage = position;
    }

    /**
     * Entry point for row clicks; the click is ignored when the current page has no controller.
     */
    public void forwardItemAction(View v, int position)
    {
        UserListController holder = currentHolder();
        if(holder != null) {
            holder.onItemClick(v, position);
        }
    }

    private UserListController currentHolder() {
        return pageHolders.get(currentPage);
    }

    @NonNull
    private Object createEngagementPage(ViewGroup collection, int position)
    {
        final int pageIndex = position;
        View page = activity.getLayoutInflater().inflate(R.layout.user_engagement_layout, collection, false);
        collection.addView(page);
        RecyclerView rvList = (RecyclerView) page.findViewById(R.id.rvUserEng);

        final Button reverseButton = (Button) page.findViewById(R.id.btnUserEngReverse);
        int cardListColor = AppPreferences.getInstance(activity).getColor3();
        // A zero colour from preferences counts as unset and falls back to the primary colour.
        if(cardListColor == 0) cardListColor = ApiUtils.getColor(activity, R.color.primary);
        // Two equal colours give a flat fill, and a corner radius of 100 rounds the button's ends.
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{cardListColor, cardListColor});
        gd.setCornerRadius(100);
        // setBackground exists from API 16; older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            reverseButton.setBackground(gd);
        } else {
            reverseButton.setBackgroundDrawable(gd);
        }
        reverseButtons.put(pageIndex, reverseButton);
        final UserEngagementAdapter adapter = new UserEngagementAdapter(fragment, position);
        LinearLayoutManager llm = new LinearLayoutManager(fragment.getActivity());
        rvList.setLayoutManager(llm);
        rvList.setAdapter(adapter);
        rvList.addOnScrollListener(new EndlessScrollListener(llm)
        {
            @Override
            public void onLoadMore(int page, int totalItemsCount)
            {
                adapter.loadMoreItems(page, totalItemsCount);
            }
        });
        reverseButton.setText(fragment.getString(R.string.maximumSupporterAtTop));
        reverseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The label and the order flag below come from two separate isAscending calls.
                boolean maxAtTop = adapter.isAscending();
                // If isAscending is true, the label becomes the maximum-at-top text and the order
                // becomes false; if it is false, the label becomes the minimum-at-top text and the
                // order becomes true.
                if (maxAtTop) {
                    reverseButton.setText(fragment.getString(R.string.maximumSupporterAtTop));
                } else {
                    reverseButton.setText(fragment.getString(R.string.minimumSupporterAtTop));
                }
                adapter.setAscending(!adapter.isAscending());
                // After the order flips, the first page is reloaded and the list redrawn.
                adapter.loadFirstPage();
                adapter.notifyDataSetChanged();
            }
        });
        // Engagement pages get the same action and bulk buttons, but setupSearchBox is not called
        // for them.
        setupListButtons(page);
        UserListController holder = new UserListController(R.id.rvUserEng, (BaseAdActivity) activity, page, false, false, adapter);
        pageHolders.put(position, holder);
        return page;
    }

    private void showToast(final String message)
    {
        // Posts to the UI thread, so the toast can be requested from any thread.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view)
    {
        // Only the view is removed; the controller and reverse-button entries for this position
        // remain.
        container.removeView((View) view);
    }

    @Override
    public int getCount()
    {
        // Three engagement pages plus the user list page.
        return 4;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return object == view;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // 0 is likes and comments, 1 likes only, 2 comments only, and any other position gets the
        // ghostFollowedBys string.
        return position == 0 ? fragment.getString(R.string.likesAndComments) :
                (position == 1 ? fragment.getString(R.string.justLikes) :
                        (position == 2 ? fragment.getString(R.string.justComments) : fragment.getString(R.string.ghostFollowedBys)));
    }


}
