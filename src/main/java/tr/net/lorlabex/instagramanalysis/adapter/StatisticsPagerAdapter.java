/*
 * ViewPager adapter with three fixed pages of media statistics. Each page's position is passed to
 * MediaStatsAdapter as its statsType, so page 0 shows likes and comments, page 1 likes and page 2
 * comments, matching getPageTitle. Each page inflates its layout, adds a divider and a layout
 * manager, and sets up a rounded reverse-order button in the saved color plus an endless scroll
 * listener that appends further pages. Layout managers and reverse buttons are stored in maps
 * keyed by page position, and creating a page again at the same position replaces both entries.
 */
package tr.net.lorlabex.instagramanalysis.adapter;

import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mts.unf.R;

import java.util.HashMap;
import java.util.Map;

import tr.net.lorlabex.instagramanalysis.activity.BaseAdActivity;
import tr.net.lorlabex.instagramanalysis.decoration.LineDividerDecoration;
import tr.net.lorlabex.instagramanalysis.listener.EndlessScrollListener;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;

public class StatisticsPagerAdapter extends PagerAdapter{
    private BaseAdActivity activity;
    private Map<Integer,LinearLayoutManager> layoutManagers=new HashMap<>();
    private Map<Integer,Button> reverseButtons=new HashMap<>();

    public StatisticsPagerAdapter(BaseAdActivity activity){
        this.activity=activity;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View layout = this.activity.getLayoutInflater().inflate(R.layout.media_statistics_layout, container, false);
        // The inflated layout is both added to the container and returned as the page key, which
        // isViewFromObject matches by identity.
        container.addView(layout);


        RecyclerView media_stats_view = (RecyclerView) layout.findViewById(R.id.rvMediaStats);
        media_stats_view.addItemDecoration(new LineDividerDecoration(activity));

        LinearLayoutManager llm = new LinearLayoutManager(activity);
        media_stats_view.setLayoutManager(llm);
        layoutManagers.put(position,llm);

        final Button reverseBtn = (Button) layout.findViewById(R.id.btnMediaStatsReverse);
        int color3 = AppPreferences.getInstance(activity).getColor3();
        // A saved value of 0 falls back to the app's primary color.
        if(color3==0){
            color3 = ApiUtils.getColor(activity, R.color.primary);
        }

        GradientDrawable reverseBackground = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{color3, color3});
        reverseBackground.setCornerRadius(100f);

        // The page position serves as the statsType, so a new adapter loads page 0 of that stats
        // type right away.
        final MediaStatsAdapter adapter = new MediaStatsAdapter(activity, position);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            reverseBtn.setBackground(reverseBackground);
        else
            reverseBtn.setBackgroundDrawable(reverseBackground);
        // The starting label fits reversed being false, the adapter's initial state.
        reverseBtn.setText(activity.getString(R.string.maximumAtTop));
        reverseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button reverseButton=reverseButtons.get(position);
                // The label is chosen from the state before toggling. On the first tap reversed is
                // false, so the label becomes minimumAtTop and reversed becomes true.
                if (adapter.isReversed())
                    reverseButton.setText(activity.getString(R.string.maximumAtTop));
                else
                    reverseButton.setText(activity.getString(R.string.minimumAtTop));
                adapter.setReversed(!adapter.isReversed());
                // reload only replaces the list, so notifyDataSetChanged is needed to redraw the
                // rows in the new order.
                adapter.reload();
                adapter.notifyDataSetChanged();
            }
        });
        reverseButtons.put(position,reverseBtn);
        media_stats_view.setAdapter(adapter);

        // Each page number the listener reports is turned into an offset of page*25 inside the
        // adapter.
        media_stats_view.addOnScrollListener(new EndlessScrollListener(llm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                adapter.loadMoreItems(page, totalItemsCount);
            }
        });

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Remove the view from the ViewPager
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Fixed at three, one page for each statsType value 0, 1 and 2.
        return 3;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object == view;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Any position above 1 gets the comments title.
        if(position==0) return activity.getString(R.string.likesAndComments);
        else if(position==1) return  activity.getString(R.string.justLikes);
        else return activity.getString(R.string.justComments);
    }
}
