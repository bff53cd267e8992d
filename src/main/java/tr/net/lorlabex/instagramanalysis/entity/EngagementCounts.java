/*
 * Holds an account's five engagement totals (comments, likes, followed-bys, follows, posts), each
 * paired with a matching Dif value, for use as a Serializable bean. The totals have setters and
 * getters. The Dif values have setters only and are read back through getDifCount. Both getCount
 * and getDifCount use the same tab positions 0 to 4, so one index selects a total and its matching
 * Dif.
 */
package tr.net.lorlabex.instagramanalysis.entity;

import java.io.Serializable;

public class EngagementCounts implements Serializable{

    /**
     * All ten fields are boxed Integers, so any value that has not been set stays null, and a
     * caller that unboxes it must check for that first.
     */
    private Integer follows;
    private Integer followsDif;
    private Integer comments;
    private Integer commentsDif;
    private Integer followedBys;
    private Integer followedBysDif;
    private Integer likes;
    private Integer likesDif;
    private Integer posts;
    private Integer postsDif;

    public EngagementCounts() {
    }

    public Integer getComments() {
        return comments;
    }

    public void setComments(Integer comments) {
        this.comments = comments;
    }

    public void setCommentsDif(Integer commentsDif) {
        this.commentsDif = commentsDif;
    }


    public Integer getFollowedBys() {
        return followedBys;
    }


    public void setFollowedBys(Integer followedBys) {
        this.followedBys = followedBys;
    }

    public void setFollowedBysDif(Integer followedBysDif) {
        this.followedBysDif = followedBysDif;
    }


    public Integer getLikes() {
        return likes;
    }


    public void setLikes(Integer likes) {
        this.likes = likes;
    }

    public void setLikesDif(Integer likesDif) {
        this.likesDif = likesDif;
    }


    public Integer getPosts() {
        return posts;
    }


    public void setPosts(Integer posts) {
        this.posts = posts;
    }

    public void setPostsDif(Integer postsDif) {
        this.postsDif = postsDif;
    }

    public Integer getFollows() {
        return follows;
    }


    public void setFollows(Integer follows) {
        this.follows = follows;
    }

    public void setFollowsDif(Integer followsDif) {
        this.followsDif = followsDif;
    }

    // Returns the count shown at the given tab position, or null for an unknown position.
    public Integer getCount(int position){
        // Position is matched against each index in turn. For example, position 2 returns
        // followedBys and position 5 returns null.
        return position == 1 ? likes : position == 0 ? comments : position == 2 ? followedBys : position == 3 ? follows :
                position == 4 ? posts : null;
    }

    /**
     * Uses the same position mapping as getCount (0 comments, 1 likes, 2 followedBys, 3 follows, 4
     * posts), so paired calls line up. This is the only way to read any Dif field.
     */
    public Integer getDifCount(int position){
        return position == 1 ? likesDif : position == 0 ? commentsDif : position == 2 ? followedBysDif : position == 3 ? followsDif
                : position == 4 ? postsDif : null;
    }

}
