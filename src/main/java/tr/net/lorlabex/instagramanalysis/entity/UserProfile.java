package tr.net.lorlabex.instagramanalysis.entity;

import java.io.Serializable;

public class UserProfile implements Serializable {

    private String username;
    private String fullName;
    private String bio;
    /**
     * rank and mediaCount are boxed and may be null. followerCount and followingCount are
     * primitives and default to 0.
     */
    private Integer rank;
    private Integer mediaCount;
    private int followerCount;
    private int followingCount;


    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    /**
     * May return null if setMediaCount was never called, so unboxing it straight into an int would
     * throw.
     */
    public Integer getMediaCount() {
        return mediaCount;
    }

    public void setMediaCount(Integer mediaCount) {
        this.mediaCount = mediaCount;
    }

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }
}
