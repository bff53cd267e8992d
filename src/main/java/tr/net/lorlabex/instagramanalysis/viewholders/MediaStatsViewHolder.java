/*
 * Caches the views of one media statistics row in a RecyclerView list so binding code can fill
 * them without looking them up again. The constructor finds each view once by resource id and
 * casts it to its widget type. The getters hand out the main icon and the four text views, while
 * the like icon and the three row layouts are looked up and kept without a getter.
 */
package tr.net.lorlabex.instagramanalysis.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mts.unf.R;

public class MediaStatsViewHolder extends RecyclerView.ViewHolder {

    private ImageView mediaStatsIcon;
    private ImageView mediaStatsLikeIcon;
    private TextView likeText;
    private TextView commentText;
    private TextView totalText;
    private TextView numberText;
    private RelativeLayout likesRow;
    private RelativeLayout commentsRow;
    private RelativeLayout totalRow;


    /**
     * Each cast assumes the layout holds a view of that type under that id: a missing id leaves
     * the field null, and a view of another type throws ClassCastException here.
     */
    public MediaStatsViewHolder(View itemView) {
        super(itemView);
        mediaStatsIcon = (ImageView) itemView.findViewById(R.id.ivMediaStats);
        mediaStatsLikeIcon = (ImageView) itemView.findViewById(R.id.ivMediaStatsLike);
        likeText = (TextView) itemView.findViewById(R.id.tvMediaStatsLike);
        commentText = (TextView) itemView.findViewById(R.id.tvMediaStatsComment);
        totalText = (TextView) itemView.findViewById(R.id.tvMediaStatsTotal);
        numberText = (TextView) itemView.findViewById(R.id.tvMediaStatsNumber);
        likesRow = (RelativeLayout) itemView.findViewById(R.id.llMediaStatsLikesRow);
        commentsRow = (RelativeLayout) itemView.findViewById(R.id.llMediaStatsCommentsRow);
        totalRow = (RelativeLayout) itemView.findViewById(R.id.llMediaStatsTotalRow);
    }

    public TextView getNumberText() {
        return numberText;
    }

    public ImageView getMediaStatsIcon() {
        return mediaStatsIcon;
    }

    public TextView getLikeText() {
        return likeText;
    }

    public TextView getCommentText() {
        return commentText;
    }

    public TextView getTotalText() {
        return totalText;
    }
}
