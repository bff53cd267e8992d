/*
 * Pairs a user id with a name. Equality and hashing use the id when it is present, so entries with
 * the same id match in sets and maps.
 */
package tr.net.lorlabex.instagramanalysis.entity;

public class UserEntry {
    private String name;
    private String id;

    public UserEntry(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        String theirID = ((UserEntry) o).getId();
        // Compares by id only when both ids are non-null. Otherwise it falls back to object
        // identity.
        return id != null && theirID != null ? id.equals(theirID) : super.equals(o);
    }

    @Override
    public int hashCode() {
        // Hashes the id when present, so equal ids give equal hashes. A null id uses the identity
        // hash.
        return id != null ? id.hashCode() : super.hashCode();
    }
}
