package tr.net.lorlabex.instagramanalysis.entity;

import java.util.Date;

public class TimeSpan {
    private Date start;
    private Date end;
    /**
     * Kept separately from start and end. Nothing here derives it from them or checks it against
     * them.
     */
    private int duration;
    private boolean selected;

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * isEnabled and setEnabled read and write the selected field.
     */
    public boolean isEnabled() {
        return selected;
    }

    public void setEnabled(boolean enabled) {
        this.selected = enabled;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }
}
