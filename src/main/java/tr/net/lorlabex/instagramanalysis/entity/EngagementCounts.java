package tr.net.lorlabex.instagramanalysis.entity;

import java.io.Serializable;

public class EngagementCounts implements Serializable{

    private Integer likes;
    private Integer likesAlt;
    private Integer comments;
    private Integer commentsAlt;
    private Integer followers;
    private Integer followersAlt;
    private Integer tags;
    private Integer tagsAlt;
    private Integer posts;
    private Integer postsAlt;

    public EngagementCounts() {
    }

    public Integer getLikes() {
        return comments;
    }

    public void setLikes(Integer likes) {
        this.comments = likes;
    }

    public void setLikesAlt(Integer likesAlt) {
        this.commentsAlt = likesAlt;
    }


    public Integer getComments() {
        return followers;
    }


    public void setComments(Integer comments) {
        this.followers = comments;
    }

    public void setCommentsAlt(Integer commentsAlt) {
        this.followersAlt = commentsAlt;
    }


    public Integer getFollowers() {
        return tags;
    }


    public void setFollowers(Integer likes) {
        this.tags = likes;
    }

    public void setFollowersAlt(Integer followersAlt) {
        this.tagsAlt = followersAlt;
    }


    public Integer getTags() {
        return posts;
    }


    public void setTags(Integer likes) {
        this.posts = likes;
    }

    public void setTagsAlt(Integer tagsAlt) {
        this.postsAlt = tagsAlt;
    }

    public Integer getPosts() {
        return likes;
    }


    public void setPosts(Integer posts) {
        this.likes = posts;
    }

    public void setPostsAlt(Integer postsAlt) {
        this.likesAlt = postsAlt;
    }

    // Returns the count shown at the given tab position, or null for an unknown position.
    public Integer getCount(int position){
        // Maps tab positions 0 to 4 onto the stored counts. Any other position gives null, so
        // callers must handle null.
        return position == 1 ? tags : position == 0 ? comments : position == 2 ? followers : position == 3 ? likes :
                position == 4 ? posts : null;
    }

    /**
     * Uses the same 0 to 4 position mapping as getCount and returns null outside it.
     */
    public Integer getAltCount(int position){
        return position == 1 ? tagsAlt : position == 0 ? commentsAlt : position == 2 ? followersAlt : position == 3 ? likesAlt
                : position == 4 ? postsAlt : null;
    }

}
