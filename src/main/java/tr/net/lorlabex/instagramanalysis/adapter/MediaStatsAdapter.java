/*
 * Shows the current account's media statistics from the analysis database, one row per media item
 * with its thumbnail, a rank number and like and comment counts. statsType chooses which counts
 * are shown. Pages hold 25 items and are read by offset pageNumber*25 in the order set by
 * reversed. reload replaces the list with page 0 without notifying the view, so the caller must
 * refresh it, while loadMoreItems appends and announces only the new range.
 */
package tr.net.lorlabex.instagramanalysis.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mts.unf.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import tr.net.lorlabex.instagramanalysis.database.AnalysisDatabase;
import tr.net.lorlabex.instagramanalysis.entity.MediaDetail;
import tr.net.lorlabex.instagramanalysis.listener.ImageDialogClickListener;
import tr.net.lorlabex.instagramanalysis.util.AppPreferences;
import tr.net.lorlabex.instagramanalysis.viewholders.MediaStatsViewHolder;

public class MediaStatsAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<MediaDetail> mediaStats;
    /**
     * Passed to every page query. Changing it has no effect until reload is called.
     */
    private boolean reversed=false;
    // 0: likes and comments, 1: just likes, 2: just comments
    private int statsType;
    private AnalysisDatabase repository;
    private String username;


    public MediaStatsAdapter(Context context,int statsType) {
        this.context=context;
        this.statsType=statsType;
        this.repository=AnalysisDatabase.getInstance(context);
        this.username= AppPreferences.getInstance(context).getCurrentUserId();
        // Loads synchronously so mediaStats is never null when getItemCount is called.
        reload();
    }

    private List<MediaDetail> fetchPage(int pageNumber){
        // Page 2, for example, reads 25 items from offset 50.
        return repository.loadMediaPage(username,pageNumber*25,25,reversed,statsType);
    }


    public void reload(){
        this.mediaStats=fetchPage(0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent,viewType);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MediaStatsViewHolder vh= (MediaStatsViewHolder) holder;
        bindViewHolder(vh, position);
    }

    public MediaStatsViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(context)
                .inflate(R.layout.media_statistics_row, parent, false);

        RelativeLayout llMediaStatsLikesRow= (RelativeLayout) v.findViewById(R.id.llMediaStatsLikesRow);
        RelativeLayout llMediaStatsCommentsRow= (RelativeLayout) v.findViewById(R.id.llMediaStatsCommentsRow);
        RelativeLayout llMediaStatsTotalRow=(RelativeLayout) v.findViewById(R.id.llMediaStatsTotalRow);

        // With statsType 0 all three rows stay visible. Hiding happens when the view is created,
        // so each holder's layout is fixed to this adapter's statsType.
        if(statsType==1) {
            llMediaStatsCommentsRow.setVisibility(View.GONE);
            llMediaStatsTotalRow.setVisibility(View.GONE);
        }else if(statsType==2){
            llMediaStatsLikesRow.setVisibility(View.GONE);
            llMediaStatsTotalRow.setVisibility(View.GONE);
        }

        return new MediaStatsViewHolder(v);
    }

    public void bindViewHolder(MediaStatsViewHolder holder, int position) {
        final MediaDetail media=this.mediaStats.get(position);

        // The low resolution image shows in the row; the standard resolution one opens on tap.
        Picasso.with(context).load(media.getLowResolutionUrl()).into(holder.getMediaStatsIcon());
        holder.getMediaStatsIcon().setOnClickListener(new ImageDialogClickListener(context,media.getStandardResolutionUrl()) {
            @Override
            public int getLayoutResId() {
                return R.layout.media_view_dialog;
            }

            @Override
            public int getImageViewId() {
                return R.id.ivMediaViewDialog;
            }
        });

        // Only the counts whose rows are visible for this statsType are filled in.
        if(this.statsType== 0) {
            int total = media.getLikesCount() + media.getCommentsCount();
            holder.getTotalText().setText("" + total);
            holder.getLikeText().setText(media.getLikesCount().toString());
            holder.getCommentText().setText(media.getCommentsCount().toString());
        }else if(this.statsType== 1){
            holder.getLikeText().setText(media.getLikesCount().toString());
        }else{
            holder.getCommentText().setText(media.getCommentsCount().toString());
        }

        // One-based rank: position 0 shows "1".
        holder.getNumberText().setText(""+(position+1));
    }

    @Override
    public int getItemCount() {
        return this.mediaStats.size();
    }

    public void loadMoreItems(int page, int totalItemsCount){
        // The page number comes from the scroll listener and becomes an offset in fetchPage. An
        // empty page leaves the list and the view untouched.
        List<MediaDetail> pageItems=fetchPage(page);
        if(pageItems.size()>0){
            int startIndex=this.getItemCount();
            mediaStats.addAll(pageItems);
            this.notifyItemRangeInserted(startIndex,pageItems.size());
        }
    }

    public boolean isReversed() {
        return reversed;
    }

    /**
     * Does not refetch. The caller must call reload and then refresh the view.
     */
    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }
}
