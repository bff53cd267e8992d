package tr.net.lorlabex.instagramanalysis.entity;

/**
 * Gained and lost counts of one list type since the last comparison (TOTALS_DIF).
 */
public class ListDifference {

    private Integer lostDif;
    private Integer gainedDif;
    private String listType;

    public ListDifference() {
    }

    public ListDifference(Integer lostDif, Integer gainedDif, String listType) {
        this.lostDif = lostDif;
        this.gainedDif = gainedDif;
        this.listType = listType;
    }

    public Integer getLostDif() {
        return lostDif;
    }

    public void setLostDif(int lostDif) {
        this.lostDif = lostDif;
    }

    public Integer getGainedDif() {
        return gainedDif;
    }

    public void setGainedDif(int gainedDif) {
        this.gainedDif = gainedDif;
    }

    public String getListType() {
        return listType;
    }

    public void setListType(String listType) {
        this.listType = listType;
    }

    // The lost count, which is what the lost-followers notification reports.
    public Integer getCount() {
        return lostDif;
    }
}
