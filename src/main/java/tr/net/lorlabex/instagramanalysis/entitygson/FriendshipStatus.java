package tr.net.lorlabex.instagramanalysis.entitygson;

/**
 * The "friendship_status" object of an API user.
 */
public class FriendshipStatus {

    private boolean following;

    public boolean isFollowing() {
        return following;
    }
}
