/*
 * Provides five TotalsPagerFragment pages that all carry the same EngagementCounts, and reshapes
 * neighbouring pages while the pager scrolls. getItem creates each fragment, with page 1 at full
 * scale and the rest at 0.7. onPageScrolled looks up the layouts from position-1 to position+2
 * through findPageLayout, which finds each fragment by the tag from getPageTag. It then passes
 * values derived from the squared scroll offset to setScaleBoth and to com.a.c.a_2. onPageSelected
 * records the direction of travel that onPageScrolled reads, and the layout fields are scratch
 * state refreshed on every scroll callback.
 */
package tr.net.lorlabex.instagramanalysis.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.mts.unf.R;

import tr.net.lorlabex.instagramanalysis.activity.MaterialActivity;
import tr.net.lorlabex.instagramanalysis.entity.EngagementCounts;
import tr.net.lorlabex.instagramanalysis.fragment.TotalsPagerFragment;
import tr.net.lorlabex.instagramanalysis.view.MyRelativeLayout;

public class MainPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener
{
    /**
     * Side-page scale and offset; other classes can read them through the static getters.
     */
    private static float sideScale = 0.6f;
    private static float centerScale = 1f;
    private static float sideOffset = 60;
    private FragmentManager fragmentManager;
    private MaterialActivity activity;
    private boolean scrollingForward = false;
    /**
     * Starts at 9, above every page index from 0 to 4, so the first onPageSelected sets
     * scrollingForward to false.
     */
    private int lastPosition = 9;
    private EngagementCounts totals;


    /**
     * Layouts of the pages around the scroll position; each is null while its fragment or view
     * does not exist.
     */
    private MyRelativeLayout currentLayout = null;
    private MyRelativeLayout nextLayout = null;
    private MyRelativeLayout previousLayout = null;
    private MyRelativeLayout firstLayout = null;
    private MyRelativeLayout nextNextLayout = null;
    private int position = 0;
    private boolean isEdgePage;
    private float pageScale;

    public MainPagerAdapter(EngagementCounts totals, MaterialActivity activity, FragmentManager fragmentManager)
    {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.activity = activity;
        this.totals = totals;
        // Pushes the totals into fragments that are already registered; pages created later get
        // them through newInstance in getItem.
        updateTotals(totals);
    }

    public static float getSideOffset()
    {
        return sideOffset;
    }

    public static float getSideScale()
    {
        return sideScale;
    }

    private void updateTotals(EngagementCounts totals)
    {
        for (int i = 0; i < getCount(); i++) {
            String fragTag = getPageTag(i);
            Fragment frag = fragmentManager.findFragmentByTag(fragTag);
            // Pages whose fragment is not yet in the manager are skipped.
            if (frag != null) {
                frag.getArguments().putSerializable("totals", totals);
            }
        }
    }

    @Override
    public Fragment getItem(int position)
    {
        // Page 1 is created at full scale and all others at 0.7, as edge pages.
        if(position == 1) {
            pageScale = 1f;
            isEdgePage = false;
        }
        else {
            pageScale = 0.7f;
            isEdgePage = true;
        }
        Log.d("position", String.valueOf(position));
        Fragment fragment = TotalsPagerFragment.newInstance(totals, activity, position, pageScale, isEdgePage);
        // FragmentPagerAdapter calls getItem only when no fragment is registered under this page's
        // tag, so currentLayout is null here; onPageScrolled looks all the layouts up again.
        currentLayout = findPageLayout(position);
        nextLayout = findPageLayout(position + 1);
        previousLayout = findPageLayout(position - 1);
        return fragment;
    }

    @Override
    public int getCount()
    {
        // Always five pages, matching the loop bound in updateTotals.
        return 5;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        if (positionOffset >= 0f && positionOffset <= 1f) {
            // Squaring eases the change. For example, 0.5 becomes 0.25: the current page gets
            // setScaleBoth 0.925 and 0.875 for its first a_2 call, the next page gets 0.775 and
            // 0.725, and the translation values become 15 and -45.
            positionOffset *= positionOffset;
            currentLayout = findPageLayout(position);
            nextLayout = findPageLayout(position + 1);
            previousLayout = findPageLayout(position - 1);
            nextNextLayout = findPageLayout(position + 2);
            com.a.c.a_2.a(currentLayout, centerScale - 0.5f * positionOffset);
            com.a.c.a_2.a(nextLayout, sideScale + 0.5f * positionOffset);
            if(previousLayout != null) {
                com.a.c.a_2.a(previousLayout, sideScale + 0.5f * positionOffset);
            }
            if (nextNextLayout != null) {
                // The page two ahead always gets the side scale and -sideOffset, whatever the
                // offset.
                com.a.c.a_2.a(nextNextLayout, sideScale);
                com.a.c.a_2.b(nextNextLayout, (-sideOffset));
            }

            if (currentLayout != null) {
                currentLayout.setScaleBoth(1 - (0.3f * positionOffset));
                com.a.c.a_2.b(currentLayout, 0f);
            }
            if (nextLayout != null) {
                nextLayout.setScaleBoth(0.7f + (0.3f * positionOffset));
                com.a.c.a_2.b(nextLayout, (-sideOffset));
            }
            if (previousLayout != null) {
                com.a.c.a_2.b(previousLayout, sideOffset);
            }
            if (scrollingForward) {

                if (nextLayout != null) {
                    com.a.c.a_2.b(nextLayout, (-sideOffset + sideOffset * positionOffset));
                }

                if (currentLayout != null) {
                    com.a.c.a_2.b(currentLayout, (sideOffset * positionOffset + 0f));
                }


            } else {
                if (nextLayout != null) {
                    com.a.c.a_2.b(nextLayout, -sideOffset + sideOffset * positionOffset);
                }
                if (currentLayout != null) {
                    com.a.c.a_2.b(currentLayout, (sideOffset * positionOffset + 0f));
                }
            }
        }
        // This uses the squared offset, so it runs only when the raw offset was already 1 or more.
        if(positionOffset >= 1 ) {
            com.a.c.a_2.a(currentLayout, centerScale);
        }
    }

    @Override
    public void onPageSelected(int position)
    {
        // An unchanged position counts as forward.
        if (lastPosition <= position) {
            scrollingForward = true;
        } else if (lastPosition > position) {
            scrollingForward = false;
        }
        lastPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    /**
     * Returns null when the page's fragment is not registered; any exception thrown during the
     * lookup, such as from a missing view or a layout of another type, is caught and also gives
     * null.
     */
    private MyRelativeLayout findPageLayout(int position)
    {
        MyRelativeLayout layout = null;
        try {
            String fragTag = getPageTag(position);
            Fragment frag = fragmentManager.findFragmentByTag(fragTag);
            if (frag != null) {
                layout = (MyRelativeLayout) frag.getView().findViewById(R.id.mllTotalPagerLayout);
            }

        } catch (Exception e) {
        }
        return layout;
    }

    // Tag under which FragmentPagerAdapter registers the fragment of the given page
    private String getPageTag(int position)
    {
        return activity != null ? "android:switcher:" + activity.getMainFragment().getTotalsPager().getId() + ":" + position : "";
    }
}
