/*
 * Mutable bean for one media item. It holds a string code, like and comment counts, selected and
 * active flags, a position index and a timestamp, each read and written through its own getter and
 * setter.
 */
package tr.net.lorlabex.instagramanalysis.entity;

public class MediaItem {
    private String code;
    private int likeCount;
    private int commentCount;
    /**
     * The selected flag and the active flag are set independently, and nothing in this class keeps
     * them in step.
     */
    private boolean selected;
    private int position;
    /**
     * Boxed Long, so it stays null until setTimestamp is called, while the primitive fields start
     * at 0 or false.
     */
    private Long timestamp;
    private boolean active;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }
}
