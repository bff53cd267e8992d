/*
 * Shows media statistics as a pager of StatisticsPagerAdapter pages with a tab strip tinted by the
 * user's stored second color. The view is built in createView under BaseAdFragment. Because
 * shouldShowAds is not overridden, the base returns false and no ad is requested.
 */
package tr.net.lorlabex.instagramanalysis.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mts.unf.R;

import tr.net.lorlabex.instagramanalysis.activity.BaseAdActivity;
import tr.net.lorlabex.instagramanalysis.adapter.StatisticsPagerAdapter;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;
import tr.net.lorlabex.instagramanalysis.view.PagerSlidingTabStrip;

public class MediaStatisticsFragment extends BaseAdFragment {

    private ViewPager mediaStatsPager;
    private PagerSlidingTabStrip mediaStatsTabs;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.media_statistics_fragment, container, false);

        mediaStatsPager = (ViewPager) view.findViewById(R.id.vpMediaStats);
        // The hosting activity must be a BaseAdActivity, or this cast fails.
        mediaStatsPager.setAdapter(new StatisticsPagerAdapter((BaseAdActivity)getActivity()));

        mediaStatsTabs = (PagerSlidingTabStrip) view.findViewById(R.id.mediaStatsSlidingTab);
        mediaStatsTabs.setViewPager(mediaStatsPager);

        final int color2 = AppPreferences.getInstance(getActivity()).getColor2();

        // A stored value of 0 means no color was chosen, so the primary color is used.
        if (color2 != 0) {
            mediaStatsTabs.setBackgroundColor(color2);
        }
        else {
            mediaStatsTabs.setBackgroundColor(ApiUtils.getColor(getActivity(), R.color.primary));
        }

        return view;
    }
}
