/*
 * Holds the state shared by a queued sync request and the equal requests waiting on it, guarded by
 * this object's monitor: the response code, a status that changes from "Waiting" to "Notified",
 * and a fallback flag.
 */
package com.zoho.columnardb.sync.exist;

public class AlreadyInQueueNotifyObject {

    private int response = 0;
    private String notifyStatus = "Waiting";
    private boolean isMaterializeViewFallBack = false;

    public void setResponse(int response) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    public void setNotifyStatus(String notifyStatus) {
        this.notifyStatus = notifyStatus;
    }

    public String getNotifyStatus() {
        return notifyStatus;
    }

    public void setMaterializeViewFallBackStatus(boolean isMaterializeViewFallBack) {
        this.isMaterializeViewFallBack = isMaterializeViewFallBack;
    }

    public boolean isMaterializeViewFallBack() {
        return isMaterializeViewFallBack;
    }
}
