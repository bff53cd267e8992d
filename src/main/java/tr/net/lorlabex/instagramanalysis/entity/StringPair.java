/*
 * Pair of strings fixed by the constructor. No setters exist, so the values cannot change after
 * creation.
 */
package tr.net.lorlabex.instagramanalysis.entity;

public class StringPair {
    private String first;
    private String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
