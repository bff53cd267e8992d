/*
 * Hosts a tabbed pager of user lists. Each time the view is created, it starts the engagement
 * service, attaches a pager adapter to a ViewPager, and binds a sliding tab strip colored with the
 * saved color. Ad slot changes from the base fragment are handed on to the pager adapter.
 */
package tr.net.lorlabex.instagramanalysis.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mts.unf.R;

import tr.net.lorlabex.instagramanalysis.adapter.UserListPagerAdapter;
import tr.net.lorlabex.instagramanalysis.service.UserEngagementService;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;
import tr.net.lorlabex.instagramanalysis.view.PagerSlidingTabStrip;

public class UserEngagementFragment extends BaseAdFragment {

    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private UserListPagerAdapter pagerAdapter;

    public UserEngagementFragment() {
    }

    @Override
    protected View createView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {
        // The service is started on every view creation, not just the first one.
        getActivity().startService(new Intent(getActivity(), UserEngagementService.class));

        View view = layoutInflater.inflate(R.layout.user_engagement_fragment, parent, false);

        viewPager = (ViewPager) view.findViewById(R.id.vpUserEng);
        // The adapter receives this fragment, and the same instance later gets ad slot changes in
        // onAdSlotChanged.
        pagerAdapter = new UserListPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.userEngSlidingTab);
        // The pager's adapter is set before this line, so the tab strip binds to a pager that
        // already has pages.
        tabStrip.setViewPager(viewPager);

        int userColor = AppPreferences.getInstance(getActivity()).getColor2();
        // A stored color of 0 means none has been chosen, so the primary color resource is used
        // instead.
        if (userColor == 0)
            userColor = ApiUtils.getColor(getActivity(), R.color.primary);

        tabStrip.setBackgroundColor(userColor);

        return view;
    }

    @Override
    public void onAdSlotChanged(View adView, int visibility) {
        // Relies on createView having run first, because pagerAdapter is still null until then.
        pagerAdapter.forwardItemAction(adView, visibility);
    }
}
