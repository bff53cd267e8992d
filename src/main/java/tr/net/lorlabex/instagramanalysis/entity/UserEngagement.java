/*
 * Bean pairing a username with like and comment counts. The username can only be written, and it
 * is read back only through toString.
 */
package tr.net.lorlabex.instagramanalysis.entity;

public class UserEngagement {

    private String username;
    private int likesCount;
    private int commentsCount;

    public void setUsername(String username) {
        this.username = username;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    @Override
    public String toString() {
        // For username "a" with 3 likes and 1 comment, this gives "Username: a, Likes Count: 3,
        // Comments Count: 1".
        return "Username: " + username + ", Likes Count: " + likesCount + ", Comments Count: " + commentsCount;
    }
}
