/*
 * Holds one account as the app keeps it: profile data, counts, engagement totals, flags for follow
 * and unfollow handling, dates, three relation values and session values. Almost every member is a
 * plain getter and setter pair. The logic sits in getAccessString, which joins the session values
 * into one cookie-style string, and in equals and hashCode, which define identity by pk first,
 * then username. Under that rule, two User objects built from different sources count as the same
 * user when they share a pk.
 */
package tr.net.lorlabex.instagramanalysis.entitygson;

import java.util.Date;

public class User {

    /**
     * mid, csrfToken and sessionId are the three values joined by getAccessString. Changing their
     * meaning changes the string it returns.
     */
    private String sessionId;
    private String csrfToken;
    /**
     * Example: mid "m1", csrfToken "c2" and sessionId "s3" make getAccessString return "mid=m1;
     * csrftoken=c2; sessionid=s3".
     */
    private String mid;
    private String pk;
    private String profile_pic_url;
    private String username;
    private String full_name;
    /**
     * follower_count, media_count and following_count are int and start at 0, so an unset count
     * can't be told from a real zero, unlike the Integer totals below.
     */
    private int follower_count;
    private int media_count;
    private int following_count;
    /**
     * The boolean flags here and below all start as false and change only through their setters.
     */
    private boolean welcomeMessageSent;
    /**
     * Kept apart from autoUnfollowActive; setting one changes neither the other nor any date.
     */
    private Date autoUnfollowActivateDate;
    private boolean autoUnfollowActive;
    /**
     * totalComments, totalLikes, totalLikesAndComments and previousNumber are Integer and stay
     * null until set; nothing here keeps totalLikesAndComments equal to the sum of the other two.
     */
    private Integer totalComments;
    private Date creationDate;
    private Date lastUnfollowRunTime;
    private Integer previousNumber;
    private boolean alwaysUpdateFromInstagram;
    private boolean autoUnfollowed;
    private boolean toBeUnfollowed;
    private boolean toBeFollowed;
    private boolean inWhiteList;
    private Integer totalLikes;
    private Integer totalLikesAndComments;
    private String accessString;
    private boolean firstLoginMade;
    private boolean calculate;
    private String accessCode;
    private boolean settings;
    /**
     * Package-private, unlike the other fields, so classes in this package can read and write it
     * directly as well as through its accessors; starts at 0.
     */
    int primaryKey;
    /**
     * Three separate values, each null until set; nothing here derives relationStatus from
     * incomingRelation and outgoingRelation or checks that they agree.
     */
    private RelationStatus relationStatus;
    private RelationStatus incomingRelation;
    private RelationStatus outgoingRelation;

    public User() {
    }

    /**
     * Sets only these five fields; counts stay 0, flags false, and every other reference field,
     * the session values included, stays null, so getAccessString would give "null" in all three
     * slots.
     */
    public User(String pk, String profile_pic_url, String username, String full_name, Integer totalLikes) {
        this.pk = pk;
        this.profile_pic_url = profile_pic_url;
        this.username = username;
        this.full_name = full_name;
        this.totalLikes = totalLikes;
    }

    public boolean isWelcomeMessageSent() {
        return welcomeMessageSent;
    }

    public void setWelcomeMessageSent(boolean welcomeMessageSent) {
        this.welcomeMessageSent = welcomeMessageSent;
    }

    public int getMedia_count() {
        return media_count;
    }

    public void setMedia_count(int media_count) {
        this.media_count = media_count;
    }

    public int getFollower_count() {
        return follower_count;
    }

    public void setFollower_count(int follower_count) {
        this.follower_count = follower_count;
    }

    public int getFollowing_count() {
        return following_count;
    }

    public void setFollowing_count(int following_count) {
        this.following_count = following_count;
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

    public boolean isAutoUnfollowed() {
        return autoUnfollowed;
    }

    public void setAutoUnfollowed(boolean autoUnfollowed) {
        this.autoUnfollowed = autoUnfollowed;
    }

    public boolean isAlwaysUpdateFromInstagram() {
        return alwaysUpdateFromInstagram;
    }

    public void setAlwaysUpdateFromInstagram(boolean alwaysUpdateFromInstagram) {
        this.alwaysUpdateFromInstagram = alwaysUpdateFromInstagram;
    }

    public Date getLastUnfollowRunTime() {
        return lastUnfollowRunTime;
    }

    public void setLastUnfollowRunTime(Date lastUnfollowRunTime) {
        this.lastUnfollowRunTime = lastUnfollowRunTime;
    }

    public boolean isFirstLoginMade() {
        return firstLoginMade;
    }

    public void setFirstLoginMade(boolean firstLoginMade) {
        this.firstLoginMade = firstLoginMade;
    }

    public boolean isSettings() {
        return settings;
    }

    public void setSettings(boolean settings) {
        this.settings = settings;
    }

    public boolean isCalculate() {
        return calculate;
    }

    public void setCalculate(boolean calculate) {
        this.calculate = calculate;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public int getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(int primaryKey) {
        this.primaryKey = primaryKey;
    }

    public RelationStatus getIncomingRelation() {
        return incomingRelation;
    }

    public void setIncomingRelation(RelationStatus incomingRelation) {
        this.incomingRelation = incomingRelation;
    }

    public RelationStatus getOutgoingRelation() {
        return outgoingRelation;
    }

    public void setOutgoingRelation(RelationStatus outgoingRelation) {
        this.outgoingRelation = outgoingRelation;
    }

    public Integer getTotalLikesAndComments() {
        return totalLikesAndComments;
    }

    public void setTotalLikesAndComments(Integer totalLikesAndComments) {
        this.totalLikesAndComments = totalLikesAndComments;
    }

    public RelationStatus getRelationStatus() {
        return relationStatus;
    }

    public void setRelationStatus(RelationStatus relationStatus) {
        this.relationStatus = relationStatus;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Integer getTotalComments() {
        return totalComments;
    }

    public void setTotalComments(Integer totalComments) {
        this.totalComments = totalComments;
    }

    public Integer getPreviousNumber() {
        return previousNumber;
    }

    public void setPreviousNumber(Integer previousNumber) {
        this.previousNumber = previousNumber;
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

    public Integer getTotalLikes() {
        return totalLikes;
    }

    public void setTotalLikes(Integer totalLikes) {
        this.totalLikes = totalLikes;
    }

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public String getProfile_pic_url() {
        return profile_pic_url;
    }

    public void setProfile_pic_url(String profile_pic_url) {
        this.profile_pic_url = profile_pic_url;
    }

    public boolean isInWhiteList() {
        return inWhiteList;
    }

    public void setInWhiteList(boolean inWhiteList) {
        this.inWhiteList = inWhiteList;
    }

    public boolean isAutoUnfollowActive() {
        return autoUnfollowActive;
    }

    public void setAutoUnfollowActive(boolean autoUnfollowActive) {
        this.autoUnfollowActive = autoUnfollowActive;
    }

    public Date getAutoUnfollowActivateDate() {
        return autoUnfollowActivateDate;
    }

    public void setAutoUnfollowActivateDate(Date autoUnfollowActivateDate) {
        this.autoUnfollowActivateDate = autoUnfollowActivateDate;
    }

    public boolean isToBeUnfollowed() {
        return toBeUnfollowed;
    }

    public void setToBeUnfollowed(boolean toBeUnfollowed) {
        this.toBeUnfollowed = toBeUnfollowed;
    }

    public boolean isToBeFollowed() {
        return toBeFollowed;
    }

    public void setToBeFollowed(boolean toBeFollowed) {
        this.toBeFollowed = toBeFollowed;
    }

    // Cookie string built from the stored session values
    public String getAccessString() {
        // Built fresh on every call from mid, csrfToken and sessionId. If one of them is null, the
        // literal text "null" lands in that slot.
        return "mid=" + mid + "; csrftoken=" + csrfToken + "; sessionid=" + sessionId;
    }

    public void setAccessString(String accessString) {
        this.accessString = accessString;
    }

    // Compares by pk when both have one, otherwise by username, otherwise by identity
    @Override
    public boolean equals(Object o) {
        User user = (User) o;
        String pk = user.getPk();
        // Example: pk "1" against pk "1" gives true even when usernames differ; pk "1" against a
        // null pk falls through to the username test.
        if (this.pk != null && pk != null) {
            return this.pk.equals(pk);
        } else if (username != null && user.getUsername() != null) {
            return username.equals(user.getUsername());
        } else {
            // Object.equals, so true only when o is this very object.
            return super.equals(o);
        }
    }

    // Follows equals: by pk, otherwise by username, otherwise by identity. A user without a pk
    // that equals one with a pk by username hashes apart from it.
    @Override
    public int hashCode() {
        return pk != null ? pk.hashCode() : (username != null ? username.hashCode() : super.hashCode());
    }


    /**
     * Reordering these constants changes their ordinal values, and any code that turns them to or
     * from text must match each name exactly as written.
     */
    public enum RelationStatus {
        FOLLOWS,
        FOlLOWED_BY,
        MUTUAL,
        BLOCKED,
        CLOSED,
        NOT_FOLLOWS,
        NOT_FOlLOWED_BY,
        YOU_BLOCKED
    }
}
