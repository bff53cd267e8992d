package tr.net.lorlabex.instagramanalysis.entity;

import java.io.Serializable;

public class MediaDetail implements Serializable {

    private String lowResolutionUrl;
    private String mediaId;
    private String standardResolutionUrl;
    /**
     * commentsCount and likesCount are boxed and may be null. type and id are primitives and
     * default to 0.
     */
    private Integer commentsCount;
    private Integer likesCount;
    private int type;
    private int id;


    public void setId(int id) {
        this.id = id;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getLowResolutionUrl() {
        return lowResolutionUrl;
    }

    public void setLowResolutionUrl(String lowResolutionUrl) {
        this.lowResolutionUrl = lowResolutionUrl;
    }

    public String getStandardResolutionUrl() {
        return standardResolutionUrl;
    }

    public void setStandardResolutionUrl(String standardResolutionUrl) {
        this.standardResolutionUrl = standardResolutionUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * May return null if setLikesCount was never called, so unboxing it straight into an int would
     * throw.
     */
    public Integer getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(Integer likesCount) {
        this.likesCount = likesCount;
    }

    public Integer getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(Integer commentsCount) {
        this.commentsCount = commentsCount;
    }
}
