/*
 * Binds stored users to list rows showing photo, names, creation date and five status icons. The
 * base adapter supplies the users list and owning activity and calls bindRowContent, which
 * forwards to bindUser. onCreateViewHolder inflates new_user_list_row and wraps it in a
 * UserListViewHolder. The inflater and context come from the fragment's activity in the
 * constructor, so that activity must be attached when the adapter is built.
 */
package tr.net.lorlabex.instagramanalysis.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mts.unf.R;
import com.squareup.picasso.Picasso;

import tr.net.lorlabex.instagramanalysis.entitygson.User;
import tr.net.lorlabex.instagramanalysis.fragment.BaseAdFragment;
import tr.net.lorlabex.instagramanalysis.listener.OpenLinkClickListener;
import tr.net.lorlabex.instagramanalysis.util.ApiUtils;
import tr.net.lorlabex.instagramanalysis.viewholders.UserListViewHolder;
import tr.net.lorlabex.instagramanalysis.viewholders.UserRelationViewHolder;

public class NewUserListAdapter extends BaseUserAdapter<UserListViewHolder> {

    private LayoutInflater inflater;
    private Context context;
    private boolean showBadges;

    @Override
    protected void bindRowContent(UserListViewHolder holder, int position) {
        bindUser((UserListViewHolder)holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createUserHolder(parent,viewType);
    }

    public NewUserListAdapter(BaseAdFragment fragment,boolean showBadges,int type) {
        super(fragment,type);
        // Runs after super so the base fields are set first; init needs fragment.getActivity() to
        // be non-null.
        init(fragment.getActivity(),showBadges);
    }

    private void init(Context context,boolean showBadges) {
        this.context = context;
        inflater= LayoutInflater.from(context);
        this.showBadges=showBadges;
    }

    public UserListViewHolder createUserHolder(ViewGroup viewGroup,int viewType){
        View view= inflateRow(viewGroup);
        return new UserListViewHolder(view);
    }

    /**
     * Protected so a subclass can swap the row layout while reusing createUserHolder.
     */
    protected View inflateRow(ViewGroup viewGroup){
        return inflater.inflate(R.layout.new_user_list_row,viewGroup,false);
    }

    protected void bindUser(UserListViewHolder holder, int position){
        User user=users.get(position);
        // Tapping the photo opens a link built from the username.
        holder.getProfileHeader().setOnClickListener(new OpenLinkClickListener(activity,user.getUsername()));
        Picasso.with(this.context)
                .load(user.getProfile_pic_url())
                .into(holder.getProfileHeader());
        holder.getFullNameText().setText(user.getFull_name());
        // Prefixes "@", so "jane" shows as "@jane".
        holder.getUsernameText().setText("@"+user.getUsername());
        if(user.isInWhiteList()){
            holder.getIcon().setImageResource(R.drawable.ic_safe_24);
        }else{
            // Rows are recycled, so each icon is cleared when its flag is off; otherwise an icon
            // from a previously bound user would stay visible. The same holds for the four icons
            // below.
            holder.getIcon().setImageBitmap(null);
        }
        if(user.isAutoUnfollowed()){
            holder.getAutoUnfollowIcon().setImageResource(R.drawable.ic_auto_unfollow);
        }else{
            holder.getAutoUnfollowIcon().setImageBitmap(null);
        }
        if(user.isToBeUnfollowed()){
            holder.getToBeUnfollowedIcon().setImageResource(R.drawable.ic_to_be_unfollowed);
        }else{
            holder.getToBeUnfollowedIcon().setImageBitmap(null);
        }
        if(user.isToBeFollowed()){
            holder.getToBeFollowedIcon().setImageResource(R.drawable.ic_to_be_followed);
        }else{
            holder.getToBeFollowedIcon().setImageBitmap(null);
        }
        if(user.isWelcomeMessageSent()){
            holder.getSentMessageIcon().setImageResource(R.drawable.ic_message);
        }else{
            holder.getSentMessageIcon().setImageBitmap(null);
        }
        holder.getCreationDateText().setText(ApiUtils.formatDate(user.getCreationDate()));
    }

}
