/*
 * Holds the status of one engagement run: when it last updated, when it last succeeded, how many
 * posts it processed and whether it is running. It has no logic, and until set the fields keep the
 * Java defaults of null dates, 0 and false.
 */
package tr.net.lorlabex.instagramanalysis.entity;

import java.util.Date;

public class EngagementState {
    private Date lastUpdateTime;
    private Date lastSuccessfulRunTime;
    private int processedMediaCount;
    private boolean inProgress;

    public Date getLastSuccessfulRunTime() {
        return lastSuccessfulRunTime;
    }

    public void setLastSuccessfulRunTime(Date lastSuccessfulRunTime) {
        this.lastSuccessfulRunTime = lastSuccessfulRunTime;
    }

    public int getProcessedMediaCount() {
        return processedMediaCount;
    }

    public void setProcessedMediaCount(int processedMediaCount) {
        this.processedMediaCount = processedMediaCount;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
