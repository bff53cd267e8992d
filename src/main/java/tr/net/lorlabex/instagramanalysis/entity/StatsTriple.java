/*
 * Mutable holder for three ints, each 0 until set, with matching getters and setters and no logic
 * of its own.
 */
package tr.net.lorlabex.instagramanalysis.entity;

public class StatsTriple {
    private int first;
    private int second;
    private int third;

    public int getFirst() {
        return first;
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public int getThird() {
        return third;
    }

    public void setThird(int third) {
        this.third = third;
    }
}
