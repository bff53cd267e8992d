/*
 * Caches the views of one user list row: profile picture, full name, username, creation date text,
 * a general icon and four state icons for auto unfollow, to be unfollowed, to be followed and sent
 * message. The constructor looks up each of these once. The outgoing, incoming and list-number
 * texts inherited from UserRelationViewHolder stay null until bind runs, so code filling a row
 * should call bind before using those getters.
 */
package tr.net.lorlabex.instagramanalysis.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mts.unf.R;

public class UserListViewHolder extends UserRelationViewHolder {

    private ImageView profileHeader;
    private TextView fullNameText;
    private TextView usernameText;
    private TextView creationDateText;
    private ImageView icon;
    private ImageView autoUnfollowIcon;
    private ImageView toBeUnfollowedIcon;
    private ImageView toBeFollowedIcon;
    private ImageView sentMessageIcon;

    public UserListViewHolder(View itemView) {
        super(itemView);
        // Typed as a plain ImageView, so any ImageView subclass in the layout passes this cast.
        profileHeader = (ImageView) itemView.findViewById(R.id.ivUserListProfileHeader);
        fullNameText = (TextView) itemView.findViewById(R.id.tvUserFullName);
        usernameText = (TextView) itemView.findViewById(R.id.tvUserListUsername);
        creationDateText = (TextView) itemView.findViewById(R.id.tvUserListCreationDate);
        icon = (ImageView) itemView.findViewById(R.id.ivUserListIcon);
        autoUnfollowIcon = (ImageView) itemView.findViewById(R.id.ivUserListAutoUnfollow);
        toBeUnfollowedIcon = (ImageView) itemView.findViewById(R.id.ivUserListToBeUnfollowed);
        toBeFollowedIcon = (ImageView) itemView.findViewById(R.id.ivUserListToBeFollowed);
        sentMessageIcon = (ImageView) itemView.findViewById(R.id.ivUserSentMessage);
    }

    public ImageView getAutoUnfollowIcon() {
        return autoUnfollowIcon;
    }

    public TextView getCreationDateText() {
        return creationDateText;
    }

    public TextView getUsernameText() {
        return usernameText;
    }

    public ImageView getProfileHeader() {
        return profileHeader;
    }

    public TextView getFullNameText() {
        return fullNameText;
    }

    public ImageView getIcon() {
        return icon;
    }

    public ImageView getToBeUnfollowedIcon() {
        return toBeUnfollowedIcon;
    }

    public ImageView getToBeFollowedIcon() {
        return toBeFollowedIcon;
    }

    public ImageView getSentMessageIcon() {
        return sentMessageIcon;
    }
}
