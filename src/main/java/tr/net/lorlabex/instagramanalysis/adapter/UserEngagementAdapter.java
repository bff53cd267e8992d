/*
 * Lists users ranked by likes, comments or both, paging 25 rows at a time from the repository.
 * listType selects the metric: 0 shows total, likes and comments, 1 likes only, 2 comments only.
 * It decides both which row sections are hidden at creation and which counts are filled at bind
 * time. setup checks whether an engagement run has ever finished, and that flag goes with the sort
 * order into every page query.
 */
package tr.net.lorlabex.instagramanalysis.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mts.unf.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.fragment.BaseAdFragment;
import tr.net.lorlabex.instagramanalysis.listener.OpenLinkClickListener;
import tr.net.lorlabex.instagramanalysis.viewholders.UserEngagementViewHolder;
import tr.net.lorlabex.instagramanalysis.viewholders.UserRelationViewHolder;

public class UserEngagementAdapter extends BaseUserAdapter<UserEngagementViewHolder> {

    /**
     * False when no engagement run has finished; the repository is then queried with that flag,
     * and a toast tells the user the data is partial.
     */
    private boolean calculated;

    private boolean ascending=false;

    public UserEngagementAdapter(BaseAdFragment fragment,int listType) {
        super(fragment,listType);

    }

    @Override
    protected void setup() {
        updateCalculatedState(fragment);
    }

    private void updateCalculatedState(BaseAdFragment fragment){
        // A null last successful run time means no full calculation has completed yet.
        if(repository.loadEngagementState(username).getLastSuccessfulRunTime()==null){
            showToast(fragment.getString(R.string.userEngagementPartiallyCalculated));
            calculated=false;
        }else{
            calculated=true;
        }
    }

    @Override
    protected void bindRowContent(UserEngagementViewHolder holder, int position) {
        bindEngagement((UserEngagementViewHolder)holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createEngagementHolder(parent,viewType);
    }

    public UserEngagementViewHolder createEngagementHolder(ViewGroup viewGroup,int viewType){
        View view= LayoutInflater.from(activity).inflate(R.layout.user_engagement_row,viewGroup,false);
        RelativeLayout rlLikes=(RelativeLayout)view.findViewById(R.id.rlUserEngLikes);
        RelativeLayout rlComments=(RelativeLayout)view.findViewById(R.id.rlUserEngComments);
        RelativeLayout rlTotal=(RelativeLayout)view.findViewById(R.id.rlUserEngTotal);
        // 1 shows only likes, 2 shows only comments
        if(listType==1){
            rlComments.setVisibility(View.GONE);
            rlTotal.setVisibility(View.GONE);
        }else if(listType==2){
            rlLikes.setVisibility(View.GONE);
            rlTotal.setVisibility(View.GONE);
        }
        return new UserEngagementViewHolder(view);

    }



    protected void bindEngagement(UserEngagementViewHolder holder,int position){
        User user=users.get(position);
        // Without a photo URL the image is cleared and its click listener removed, so a recycled
        // row does not keep the previous user's photo or link.
        if(user.getProfile_pic_url()!=null&&!user.getProfile_pic_url().isEmpty()){
            Picasso.with(activity)
                    .load(user.getProfile_pic_url())
                    .into(holder.getProfileHeader());
            holder.getProfileHeader().setOnClickListener(new OpenLinkClickListener(activity,user.getUsername()));

        }else{
            holder.getProfileHeader().setImageResource(android.R.color.transparent);
            holder.getProfileHeader().setOnClickListener(null);
        }
        holder.getFullNameText().setText(user.getFull_name());
        holder.getUsernameText().setText("@"+user.getUsername());
        if(listType==0){
            holder.getTotalText().setText(user.getTotalLikesAndComments().toString());
            holder.getLikesText().setText(user.getTotalLikes().toString());
            holder.getCommentsText().setText(user.getTotalComments().toString());
        }else if(listType==1){
            holder.getLikesText().setText(user.getTotalLikes().toString());
        }else{
            holder.getCommentsText().setText(user.getTotalComments().toString());
        }
    }

    public void loadFirstPage(){
        // Replaces the list with page 0, which is rows 0 to 24.
        users= fetchUsers(0,25);
    }

    @Override
    protected List<User> fetchUsers(int skip, int top) {
        // skip is a page index: fetchUsers(2, n) asks for offset 50 and 25 rows. top is not used,
        // so pages are always 25 rows.
        return repository.loadUsersByStatistics(username,skip*25,25,listType,ascending,calculated);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public boolean isAscending(){
        return ascending;
    }

    public void setAscending(boolean ascending) {
        // Changing the order does not reload anything; it takes effect on the next fetchUsers
        // call.
        this.ascending = ascending;
    }
}
