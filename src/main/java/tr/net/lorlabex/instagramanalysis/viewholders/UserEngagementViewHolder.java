/*
 * Caches the views of one user engagement row: a round profile picture, full name, username, and
 * total, likes and comments figures, each with an icon and a row layout. It extends
 * UserRelationViewHolder, so the outgoing, incoming and list-number texts and click handling come
 * from there, and they are set only after bind is called. The constructor fills its own fields
 * right after the superclass constructor returns. Getters expose the picture and the five text
 * views, while the icons and row layouts are kept without getters.
 */
package tr.net.lorlabex.instagramanalysis.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mts.unf.R;

import tr.net.lorlabex.instagramanalysis.view.CircularImageView;

public class UserEngagementViewHolder extends UserRelationViewHolder {

    private CircularImageView profileHeader;
    private TextView fullNameText;
    private TextView usernameText;

    private ImageView totalIcon;
    private ImageView likesIcon;
    private ImageView commentsIcon;
    private TextView totalText;
    private TextView likesText;
    private TextView commentsText;
    private RelativeLayout totalRow;
    private RelativeLayout likesRow;
    private RelativeLayout commentsRow;


    public UserEngagementViewHolder(View itemView) {
        super(itemView);
        // The view under this id must be a CircularImageView, or this cast throws; the other
        // lookups accept any TextView, ImageView or RelativeLayout.
        profileHeader = (CircularImageView) itemView.findViewById(R.id.ivUserEngProfileHeader);
        totalIcon = (ImageView) itemView.findViewById(R.id.ivUserEngTotal);
        likesIcon = (ImageView) itemView.findViewById(R.id.ivUserEngLikes);
        commentsIcon = (ImageView) itemView.findViewById(R.id.ivUserEngComments);
        fullNameText = (TextView) itemView.findViewById(R.id.tvUserEngFullName);
        usernameText = (TextView) itemView.findViewById(R.id.tvUserEngUsername);
        totalText = (TextView) itemView.findViewById(R.id.tvUserEngTotal);
        likesText = (TextView) itemView.findViewById(R.id.tvUserEngLikes);
        commentsText = (TextView) itemView.findViewById(R.id.tvUserEngComments);
        totalRow = (RelativeLayout) itemView.findViewById(R.id.rlUserEngTotal);
        likesRow = (RelativeLayout) itemView.findViewById(R.id.rlUserEngLikes);
        commentsRow = (RelativeLayout) itemView.findViewById(R.id.rlUserEngComments);
    }

    public CircularImageView getProfileHeader() {
        return profileHeader;
    }

    public TextView getFullNameText() {
        return fullNameText;
    }

    public TextView getUsernameText() {
        return usernameText;
    }

    public TextView getTotalText() {
        return totalText;
    }

    public TextView getLikesText() {
        return likesText;
    }

    public TextView getCommentsText() {
        return commentsText;
    }
}
