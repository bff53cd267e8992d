package tr.net.lorlabex.instagramanalysis.util;

/**
 * A user known to UserRegistry, by name, with the account that owns it.
 */
public class UserRecord {

    private final String name;
    private final String owner;

    public UserRecord(String name, String owner) {
        this.name = name;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }
}
