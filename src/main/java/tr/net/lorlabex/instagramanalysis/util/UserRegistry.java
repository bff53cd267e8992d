/*
 * Keeps user and session records in memory, in two HashMaps keyed by username and by session key.
 * Adding a record whose key is already present replaces the old record.
 */
package tr.net.lorlabex.instagramanalysis.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserRegistry {
    Map<String, SessionRecord> sessionsByKey = new HashMap();
    Map<String, UserRecord> usersByName = new HashMap();

    UserRegistry() {}

    public UserRecord getUser(String username) {
        return usersByName.get(username);
    }

    void addSession(SessionRecord session) {
        sessionsByKey.put(session.getKey(), session);
    }

    void addUser(UserRecord user) {
        usersByName.put(user.getName(),user);
    }

    /**
     * Scans every user in map order, with no defined ordering; a record with a null owner throws
     * NullPointerException.
     */
    List<String> getUsernamesOwnedBy(String owner) {
        List<String> list = new ArrayList<>();

        for (UserRecord record : usersByName.values()) {
            if (record.getOwner().equals(owner)) {
                list.add(record.getName());
            }
        }

        return list;
    }

}
