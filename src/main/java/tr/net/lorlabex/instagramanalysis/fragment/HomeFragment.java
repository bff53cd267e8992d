/*
 * Shows the home screen: eight cards with relation counts, a pager of totals, and a tabbed chart
 * pager inside a sliding panel. createView binds the views, reads the stored user and calls
 * refreshData. refreshData either starts a FollowActions load from Instagram or posts a message to
 * the activity's handler, and showTotals and showStatisticsChart then fill the pagers. A tap on a
 * card opens SearchableUserListFragment for that relation, while a long press opens a popup whose
 * choice reaches showBulkOperationDialog through HomeMenuClickListener. Ads are requested two
 * seconds after the view is built.
 */
package tr.net.lorlabex.instagramanalysis.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mts.unf.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.Arrays;
import java.util.List;

import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.adapter.ChartPagerAdapter;
import tr.net.lorlabex.instagramanalysis.adapter.MainPagerAdapter;
import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.entity.EngagementCounts;
import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.controller.FollowActions;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;
import tr.net.lorlabex.instagramanalysis.view.PagerSlidingTabStrip;

public class HomeFragment extends BaseAdFragment {

    private CardView cardNewFollows, cardNewFollowedBys;
    private CardView cardLostFollows, cardLostFollowedBys;
    private CardView cardFollowsNotFollowedBy, cardFans;
    private CardView cardMutual;
    private CardView cardBlockers;
    private ViewPager totalsPager;
    private ViewPager chartPager;
    private PagerSlidingTabStrip tabStrip;
    private ChartPagerAdapter chartAdapter;
    private MainPagerAdapter totalsAdapter;
    private TextView textNewFollows;
    private TextView textNewFollowsTotal;
    private TextView textLostFollows, textLostFollowsTotal;
    private TextView textNewFollowedBys, textNewFollowedBysTotal;
    private TextView textLostFollowedBys, textLostFollowedBysTotal;
    private TextView textFollowsNotFollowedBy;
    private TextView textMutual;
    private TextView textFans;
    private TextView textBlockers;
    private AnalysisDatabase accountStore;
    /**
     * Set only when refreshData starts a load from Instagram, so getUserLoader returns null until
     * then.
     */
    private FollowActions userLoader;
    private String userId;
    private boolean updateFromInstagram;
    private SlidingUpPanelLayout slidingPanel;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.new_home_fragment, container, false);

        // Any exception while building the screen is printed and swallowed, so the inflated view
        // is still returned, possibly without data or listeners.
        try {
            accountStore = AnalysisDatabase.getInstance(view.getContext());
            // Only the int value 1 asks for a load from Instagram. A missing key reads as 0, which
            // means no Instagram load. It is taken once: a return to Home shows the stored data.
            updateFromInstagram = getArguments().getInt("UPDATE_DATA_FROM_INSTAGRAM") == 1 ? true : false;
            getArguments().putInt("UPDATE_DATA_FROM_INSTAGRAM", 0);
            bindViews(view);
            // The id is kept because the bulk dialog sends it as user_id.
            userId = AppPreferences.getInstance(getActivity()).getCurrentUserId();
            User u = accountStore.loadUser(userId);
            refreshData(updateFromInstagram, u);

            // One listener serves all eight cards and tells them apart by view id.
            HomeClickListener lst = new HomeClickListener();
            cardNewFollows.setOnClickListener(lst);
            cardNewFollowedBys.setOnClickListener(lst);
            cardLostFollows.setOnClickListener(lst);
            cardLostFollowedBys.setOnClickListener(lst);
            cardFollowsNotFollowedBy.setOnClickListener(lst);
            cardFans.setOnClickListener(lst);
            cardMutual.setOnClickListener(lst);
            cardBlockers.setOnClickListener(lst);

            // A long press offers the bulk actions on the card's list; blockers have none.
            final List<CardView> bulkCards = Arrays.asList(cardNewFollows, cardNewFollowedBys, cardLostFollows,
                    cardLostFollowedBys, cardFollowsNotFollowedBy, cardFans, cardMutual);
            View.OnLongClickListener bulkMenu = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    PopupMenu popup = new PopupMenu(getActivity(), v);
                    popup.getMenuInflater().inflate(R.menu.home_bulk_actions_popup_menu, popup.getMenu());
                    HomeMenuClickListener menuListener = new HomeMenuClickListener();
                    menuListener.fragment = HomeFragment.this;
                    // The list order is the same as the relation type order in HomeClickListener,
                    // so the index is that type: a long press on cardFans gives 5, the same number
                    // a tap on it opens.
                    menuListener.listType = bulkCards.indexOf(v);
                    popup.setOnMenuItemClickListener(menuListener);
                    popup.show();
                    // Returning true consumes the long press, so the card's click does not also
                    // fire.
                    return true;
                }
            };
            for (CardView card : bulkCards) {
                card.setOnLongClickListener(bulkMenu);
            }

        }
        catch (Exception ex){ex.printStackTrace();}

        return view;
    }

    @Override
    protected int getAdViewId() {
        // Names the AdView the base class loads into; because shouldShowAds returns true, this
        // screen requests ads once its delay runs out.
        return R.id.avHomeFragment;
    }

    @Override
    protected boolean shouldShowAds() {
        return true;
    }

    /**
     * Maps each card to its count text view, list title, relation type 0 to 7 and whether bulk
     * operations show; only blockers, type 7, hide them.
     */
    private class HomeClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {

            switch (v.getId()){

                case R.id.cvHomeNewFollows:
                    openRelationList(v, R.id.tvHomeNewFollowsTotal, getString(R.string.newFollows), 0, true);
                    break;

                case R.id.cvHomeNewFollowedBys:
                    openRelationList(v, R.id.tvHomeNewFollowedBysTotal, getString(R.string.newFollowedBys), 1, true);
                    break;

                case R.id.cvHomeLostFollows:
                    openRelationList(v, R.id.tvHomeLostFollowsTotal, getString(R.string.lostFollows), 2, true);
                    break;

                case R.id.cvHomeLostFollowedBys:
                    openRelationList(v, R.id.tvHomeLostFollowedBysTotal, getString(R.string.lostFollowedBys), 3, true);
                    break;

                case R.id.cvHomeFollowsNotFollowedBy:
                    openRelationList(v, R.id.tvHomeFollowsNotFollowedBy, getString(R.string.notFollowedBys), 4, true);
                    break;

                case R.id.cvHomeFans:
                    openRelationList(v, R.id.tvHomeFans, getString(R.string.notFollows), 5, true);
                    break;

                case R.id.cvHomeMutual:
                    openRelationList(v, R.id.tvHomeMutual, getString(R.string.mutuallFriendships), 6, true);
                    break;

                case R.id.cvHomeBlockers:
                    openRelationList(v, R.id.tvHomeBlockers, getString(R.string.blockers), 7, false);
                    break;
            }
        }
    }



    /**
     * Rebuilds the totals pager for the given counts, and does nothing while the pager is unbound.
     */
    public void showTotals(EngagementCounts t) {

        if (totalsPager != null){

            // From API 17 the adapter's pages live in this fragment's child manager, and earlier
            // levels use the fragment's own manager, the same split as the field BaseAdFragment
            // clears on detach.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                totalsAdapter = new MainPagerAdapter(t, (MaterialActivity) getActivity(), getChildFragmentManager());
            } else {
                totalsAdapter = new MainPagerAdapter(t, (MaterialActivity) getActivity(), getFragmentManager());
            }

            try {
                totalsPager.setAdapter(totalsAdapter);
                // The pager starts on the second page, index 1. Old page listeners are cleared
                // before the new adapter is added, so repeated calls do not stack listeners.
                totalsPager.setCurrentItem(1);
                totalsPager.clearOnPageChangeListeners();
                totalsPager.addOnPageChangeListener(totalsAdapter);
                totalsPager.setOffscreenPageLimit(3);
                // This fallback applies when display metrics can't be read. The page margin is
                // minus 70 percent of the width, so 600 gives -420 and a 1080 pixel screen gives
                // -756.
                int width = 600;

                if (getActivity() != null && getActivity().getWindowManager() != null && getActivity().
                        getWindowManager().getDefaultDisplay() != null){

                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    width = metrics.widthPixels;
                }

                // Negative margin lets the neighbouring pages show beside the current one
                totalsPager.setPageMargin(-(int)(width * 0.7));
                totalsPager.setVisibility(View.VISIBLE);
            }
            catch (IllegalStateException ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * Looks up every card, count text, pager and tab strip by id; the sliding panel is set up only
     * when display metrics are available.
     */
    private void bindViews(View view){

        cardNewFollows = (CardView) view.findViewById(R.id.cvHomeNewFollows);
        cardNewFollowedBys = (CardView) view.findViewById(R.id.cvHomeNewFollowedBys);
        cardLostFollows = (CardView) view.findViewById(R.id.cvHomeLostFollows);
        cardLostFollowedBys = (CardView) view.findViewById(R.id.cvHomeLostFollowedBys);
        cardFollowsNotFollowedBy = (CardView) view.findViewById(R.id.cvHomeFollowsNotFollowedBy);
        cardFans = (CardView) view.findViewById(R.id.cvHomeFans);
        cardMutual = (CardView) view.findViewById(R.id.cvHomeMutual);
        cardBlockers = (CardView) view.findViewById(R.id.cvHomeBlockers);

        textNewFollows = (TextView) view.findViewById(R.id.tvHomeNewFollows);
        textNewFollowsTotal = (TextView) view.findViewById(R.id.tvHomeNewFollowsTotal);
        textLostFollows = (TextView) view.findViewById(R.id.tvHomeLostFollows);
        textLostFollowsTotal = (TextView) view.findViewById(R.id.tvHomeLostFollowsTotal);
        textNewFollowedBys = (TextView) view.findViewById(R.id.tvHomeNewFollowedBys);
        textNewFollowedBysTotal = (TextView) view.findViewById(R.id.tvHomeNewFollowedBysTotal);
        textLostFollowedBys = (TextView) view.findViewById(R.id.tvHomeLostFollowedBys);
        textLostFollowedBysTotal = (TextView) view.findViewById(R.id.tvHomeLostFollowedBysTotal);
        textFollowsNotFollowedBy = (TextView) view.findViewById(R.id.tvHomeFollowsNotFollowedBy);
        textMutual = (TextView) view.findViewById(R.id.tvHomeMutual);
        textFans = (TextView) view.findViewById(R.id.tvHomeFans);
        textBlockers = (TextView) view.findViewById(R.id.tvHomeBlockers);

        totalsPager = (ViewPager) view.findViewById(R.id.vpTotals);
        chartPager = (ViewPager) view.findViewById(R.id.vpStatisticsChart);
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.sliding_tabs);

        if (getActivity() != null && getActivity().getWindowManager() != null && getActivity().
                getWindowManager().getDefaultDisplay() != null) {

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            final int comboHeight = (int) getResources().getDimension(R.dimen.comboChartHeight);
            final int toolbarHeight = (int) getResources().getDimension(R.dimen.mdToolbarHeight);
            final int paddingBottom = ApiUtils.convertDpToPx(getActivity(), 27);

            slidingPanel = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout);
            // The collapsed panel gets the screen height left after the combo chart, toolbar and
            // 27 dp padding. For example, 1920 - (800 + 168 + 81) = 871 pixels at a density where
            // 27 dp is 81 pixels.
            slidingPanel.setPanelHeight(metrics.heightPixels - (comboHeight + toolbarHeight + paddingBottom));
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * Chooses the data source. True builds and starts a FollowActions for the user with this
     * fragment. False sends the activity's handler a message with what 0, arg1 30 and arg2 22, and
     * the activity must be a MaterialActivity for the cast.
     */
    public void refreshData(boolean updateFromInstagram, User u){

        if (updateFromInstagram) {

            userLoader = new FollowActions(u, this, updateFromInstagram);
            userLoader.start();
        }
        else  {

            Handler handler = ((MaterialActivity)getActivity()).getHandler();
            handler.sendMessage(handler.obtainMessage(0,30, 22));
        }
    }

    /**
     * Replaces the chart adapter for the given chart data and title, reattaches the tabs, selects
     * the first tab and recolours the strip.
     */
    public void showStatisticsChart(String title, String chartData){

        chartAdapter = new ChartPagerAdapter(chartData, title, this);
        chartPager.setAdapter(chartAdapter);
        tabStrip.setViewPager(chartPager);
        chartPager.setCurrentItem(0);
        updateTabColor();
    }

    /**
     * A stored second color of 0 counts as unset and falls back to the primary color; the strip is
     * left alone if it is not yet bound.
     */
    public void updateTabColor(){

        int color2 = AppPreferences.getInstance(getActivity()).getColor2();

        if (color2 == 0)
            color2 = ApiUtils.getColor(getActivity(), R.color.primary);

        if (tabStrip != null){

            tabStrip.setBackgroundColor(color2);
        }
    }

    /**
     * Reads the count shown in the tapped card's own text view and opens the list only for a
     * positive count, so empty or zero cards do nothing. Text that is not a plain integer makes
     * parseInt throw.
     */
    private void openRelationList(View view, int textViewId, String title, int relationType, boolean visible){

        TextView countText = (TextView) view.findViewById(textViewId);
        CharSequence count = countText.getText();

        if (count != null && !count.toString().isEmpty() && Integer.parseInt(String.valueOf(count)) > 0){

            SearchableUserListFragment fragment = new SearchableUserListFragment();

            Bundle b = new Bundle();
            b.putInt("KEY_USER_RELATION_TYPE", relationType);
            b.putString("KEY_TITLE", title);
            b.putBoolean("KEY_BULK_OPERATIONS_VISIBLE", visible);
            fragment.setArguments(b);
            replaceFragment(fragment, "USER_RELATION_FRAGMENT");
        }
    }

    /**
     * Turns the popup item's title into the dialog's action string by comparing it with the menu
     * strings, and any other title falls to unfollowAction. For example, choosing the
     * addToWhiteListAll item sends the addToWhiteList string as action_type.
     */
    public void showBulkOperationDialog(final int listType, String title){

        BulkOperationDialog dialog = new BulkOperationDialog();

        int titleId = R.string.unfollowAction;
        if (title.equals(getString(R.string.addToWhiteListAll))){
            titleId = R.string.addToWhiteList;
        }
        else if (title.equals(getString(R.string.removeToBeUnfollowedAction))) {
            titleId = R.string.removeToBeUnfollowed;
        }
        else if (title.equals(getString(R.string.removeFromWhiteListAll)))
            titleId = R.string.removeFromWhiteList;

        title = getString(titleId);

        Bundle b = new Bundle();
        b.putString("action_type", title);
        b.putInt("list_type", listType);
        b.putString("user_id", userId);
        // From this screen the filter is always empty.
        b.putString("key_search_filter", "");

        dialog.setArguments(b);
        dialog.show(getFragmentManager(), "BULK_OPERATION_RESULT_FRAGMENT");
    }

    /**
     * Swaps the main fragment container for the new fragment with fade in and out and no pop
     * animations. The transaction is recorded on the back stack under the tag, so Back returns to
     * Home.
     */
    private void replaceFragment(Fragment newFragment, String tag){

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, 0, 0);
        transaction.replace(R.id.fragment, newFragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    // Loads the ads only after a two second delay
    @Override
    protected void loadAds(final View view) {

        // A 2000 ms countdown with 50 ms ticks; the ticks do nothing, and only onFinish runs the
        // base class's ad checks and request against this view.
        CountDownTimer cnt = new CountDownTimer(2000, 50) {

            public void onTick(long millisUntilFinished) {}

            public void onFinish() {

                HomeFragment.super.loadAds(view);
            }
        };

        cnt.start();
    }

    /**
     * Null unless refreshData was called with true.
     */
    public FollowActions getUserLoader() {

        return userLoader;
    }

    /**
     * The text getters hand out views bound in bindViews, and each is null before createView has
     * run.
     */
    public TextView getTextNewFollows() {
        return textNewFollows;
    }

    public TextView getTextNewFollowsTotal() {
        return textNewFollowsTotal;
    }

    public TextView getTextLostFollows() {
        return textLostFollows;
    }

    public TextView getTextLostFollowsTotal() {
        return textLostFollowsTotal;
    }

    public TextView getTextNewFollowedBys() {
        return textNewFollowedBys;
    }

    public TextView getTextNewFollowedBysTotal() {
        return textNewFollowedBysTotal;
    }

    public TextView getTextLostFollowedBys() {
        return textLostFollowedBys;
    }

    public TextView getTextLostFollowedBysTotal() {
        return textLostFollowedBysTotal;
    }

    public TextView getTextBlockers() {return textBlockers;}

    public TextView getTextFollowsNotFollowedBy() {
        return textFollowsNotFollowedBy;
    }

    public TextView getTextMutual() {
        return textMutual;
    }

    public TextView getTextFans() {
        return textFans;
    }

    public ViewPager getTotalsPager() {
        return totalsPager;
    }
}
