/*
 * Holds one account record as private fields, each read and written only through its own getter
 * and setter, with no checks or derived values between them. Profile data (id, pk, names, picture
 * link, two counts and a FriendshipStatus) sits in the same object as three session values:
 * sessionId, csrfToken and mid. Nothing ties the two groups together, so setting one group leaves
 * the other untouched.
 */
package tr.net.lorlabex.instagramanalysis.entitygson;

public class InstagramUserV3 {

    private String id;
    private String profile_pic_url;
    private String username;
    private String full_name;
    /**
     * Integer rather than int, so a count that was never set reads back as null, not 0; callers
     * that unbox it must check for null first.
     */
    private Integer follower_count;
    private Integer mutual_followers_count;
    /**
     * Null until set, and kept exactly as given.
     */
    private FriendshipStatus friendship_status;
    /**
     * pk is a String held apart from id; nothing here keeps the two equal.
     */
    private String pk;

    /**
     * These session values share their names with those in User, but this class has no method that
     * joins them into one string.
     */
    private String sessionId;
    private String csrfToken;
    private String mid;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getFollower_count() {
        return follower_count;
    }

    public void setFollower_count(Integer follower_count) {
        this.follower_count = follower_count;
    }

    public Integer getMutual_followers_count() {
        return mutual_followers_count;
    }

    public void setMutual_followers_count(Integer mutual_followers_count) {
        this.mutual_followers_count = mutual_followers_count;
    }

    public FriendshipStatus getFriendship_status() {
        return friendship_status;
    }

    public void setFriendship_status(FriendshipStatus friendship_status) {
        this.friendship_status = friendship_status;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getCsrfToken() {
        return csrfToken;
    }

    public void setCsrfToken(String csrfToken) {
        this.csrfToken = csrfToken;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getProfile_pic_url() {
        return profile_pic_url;
    }

    public void setProfile_pic_url(String profile_pic_url) {
        this.profile_pic_url = profile_pic_url;
    }

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFull_name() {
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }
}
