/*
 * Builds one page of a totals carousel, showing for the metric chosen by pos its count, its change
 * and a matching label and icons. newInstance packs the position, scale, edge flag and counts into
 * an arguments bundle, and onCreateView reads them back, fills the texts and icons and scales the
 * layout. Missing counts or null values show as 0.
 */
package tr.net.lorlabex.instagramanalysis.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mts.unf.R;
import com.squareup.picasso.Picasso;

import tr.net.lorlabex.instagramanalysis.adapter.MainPagerAdapter;
import tr.net.lorlabex.instagramanalysis.entity.EngagementCounts;
import tr.net.lorlabex.instagramanalysis.view.MyRelativeLayout;

public class TotalsPagerFragment extends Fragment
{
    /**
     * Fragment.instantiate attaches the bundle as the fragment's arguments, which onCreateView
     * reads back. The counts go in as a Serializable.
     */
    public static Fragment newInstance(EngagementCounts counts, Context context, int pos, float scale, boolean isEdgePage)
    {
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        args.putFloat("scale", scale);
        args.putBoolean("isEdgePage", isEdgePage);
        args.putSerializable("totals", counts);
        return Fragment.instantiate(context, TotalsPagerFragment.class.getName(), args);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Without a container there is nowhere to attach the page, so no view is created.
        if (container == null) {
            return null;
        }
        LinearLayout page = (LinearLayout) inflater
                .inflate(R.layout.totals_pager_layout, container, false);

        int pos = this.getArguments().getInt("pos");
        EngagementCounts counts = (EngagementCounts) this.getArguments().getSerializable("totals");

        TextView total = (TextView) page.findViewById(R.id.tvPagerTotal);
        TextView trend = (TextView) page.findViewById(R.id.tvPagerTotalTrend);
        TextView description = (TextView) page.findViewById(R.id.tvPagerTotalDescription);

        ImageView totalImage = (ImageView) page.findViewById(R.id.ivPagerTotal);
        ImageView trendImage = (ImageView) page.findViewById(R.id.ivPagerTotalTrend);

        // Both start at 0 and are replaced only by non-null values from counts for this position.
        Integer totalValue = 0;
        Integer trendValue = 0;
        if (counts != null) {
            if (counts.getCount(pos) != null) {
                totalValue = counts.getCount(pos);
            }
            if (counts.getDifCount(pos) != null) {
                trendValue = counts.getDifCount(pos);
            }
        }
        total.setText(totalValue == null ? "0" : totalValue.toString());
        // The change is shown without its sign, and the arrow icon gives the direction: -7 shows
        // "7" with the red downward arrow.
        trend.setText(trendValue == null ? "0" : "" + Math.abs(trendValue));
        description.setText(getLabel(pos));
        // Picasso loads the chosen drawable resources into the two image views.
        Picasso.with(getActivity()).load(getTrendIconResource(trendValue == null ? 0 : trendValue)).into(trendImage);
        Picasso.with(getActivity()).load(getIconResource(pos)).into(totalImage);

        final MyRelativeLayout layout = (MyRelativeLayout) page.findViewById(R.id.mllTotalPagerLayout);
        // The scale from the arguments is applied to the layout on both axes.
        layout.setScaleBoth(this.getArguments().getFloat("scale"));

        // The layout is passed to these calls only when the fragment was created with isEdgePage
        // set.
        if (this.getArguments().getBoolean("isEdgePage")) {
            // Edge pages also get the side scale and side offset from MainPagerAdapter applied to
            // the layout.
            com.a.c.a_2.a(layout, MainPagerAdapter.getSideScale());
            com.a.c.a_2.b(layout, MainPagerAdapter.getSideOffset());
        }

        return page;
    }

    /**
     * Position 0 is comments, 1 likes, 2 followed-bys, 3 follows, and every other position gets
     * the posts label.
     */
    private String getLabel(int number)
    {
        return number == 1 ? this.getString(R.string.totalLikes) :
                number == 0 ? this.getString(R.string.totalComents) :
                        number == 2 ? this.getString(R.string.totalFollowedBys) :
                                number == 3 ? this.getString(R.string.totalFollows) : this.getString(R.string.totalPosts);
    }

    /**
     * Same mapping as getLabel for 0 to 3; 4 gets the posts icon and any other position a refresh
     * icon, even though it carries the posts label.
     */
    private int getIconResource(int number)
    {
        return number == 1 ? R.drawable.ic_favorite_border_black_24dp :
                number == 0 ? R.drawable.ic_chat_bubble_outline_green_24dp :
                        number == 2 ? R.drawable.ic_perm_identity_orange_24dp :
                               number == 3 ? R.drawable.ic_perm_identity_purple_24dp :
                                       number == 4 ? R.drawable.ic_collections_pink_24dp : R.drawable.ic_autorenew_black_24dp;
    }
    /**
     * A change of 0 gets a gray up arrow, a negative one a red down arrow and a positive one a
     * green up arrow.
     */
    private int getTrendIconResource(int number)
    {
        return number == 0 ? R.drawable.ic_arrow_upward_gray_24dp :
                number < 0 ? R.drawable.ic_arrow_downward_red_24dp : R.drawable.ic_arrow_upward_green_24dp;
    }

}
