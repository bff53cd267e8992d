/*
 * Shows the settings as pages in a ViewPager with a sliding tab strip bound to it. The strip is
 * tinted with the stored second colour, or the primary colour when none is stored, and the ad view
 * is enabled.
 */
package tr.net.lorlabex.instagramanalysis.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mts.unf.R;

import tr.net.lorlabex.instagramanalysis.adapter.SettingsPagerAdapter;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;
import tr.net.lorlabex.instagramanalysis.view.PagerSlidingTabStrip;

public class SettingsFragment extends BaseAdFragment
{
    private SettingsPagerAdapter pagerAdapter;
    private ViewPager pager;
    private PagerSlidingTabStrip tabStrip;

    @Override
    protected boolean shouldShowAds() {
        return true;
    }

    @Override
    protected int getAdViewId() {
        return R.id.avSettings;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.settings_fragment, container, false);


        this.pager = (ViewPager) v.findViewById(R.id.vpSettings);
        // The adapter is given this fragment itself.
        this.pagerAdapter = new SettingsPagerAdapter(this);
        this.pager.setAdapter(this.pagerAdapter);

        this.tabStrip = (PagerSlidingTabStrip) v.findViewById(R.id.settingsSlidingTab);
        // The strip is bound after the pager has its adapter.
        this.tabStrip.setViewPager(this.pager);

        // A stored 0 means no colour was chosen.
        int color = AppPreferences.getInstance(this.getActivity()).getColor2();
        if(color == 0)
        {
            color = ApiUtils.getColor(this.getActivity(), R.color.primary);
        }
        this.tabStrip.setBackgroundColor(color);

        return v;
    }

}
