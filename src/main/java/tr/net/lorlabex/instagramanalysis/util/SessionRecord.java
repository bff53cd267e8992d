package tr.net.lorlabex.instagramanalysis.util;

/**
 * A session known to UserRegistry, by its key.
 */
public class SessionRecord {

    private final String key;

    public SessionRecord(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
