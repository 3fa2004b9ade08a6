/*
 * Keeps a status string and an ordered set of waiting request times, so that among requests
 * waiting on the same lock object the one with the earliest time can be picked to go next.
 */
package com.zoho.columnardb.sync.lock;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Base of the in-memory lock objects that requests wait on. The status goes from "Waiting" to
 * "Notified" when the object leaves its map, and the waiting request times are kept in ascending
 * order. Nothing here synchronizes: callers hold this object's monitor.
 */
public class SyncLockNotifyObject {

    /**
     * A TreeSet keeps the times ascending and holds each value once, so two requests with the same
     * millisecond share one entry, and removing either removes it for both.
     */
    protected SortedSet<Long> waitingTimeSortedSet = new TreeSet<Long>();

    private String notifyStatus = "Waiting";

    public String getNotifyStatus() {
        return notifyStatus;
    }

    public void setNotifyStatus(String notifyStatus) {
        this.notifyStatus = notifyStatus;
    }

    public void addWaitingObject(Long requestTime) {
        waitingTimeSortedSet.add(requestTime);
    }

    public void removeWaitingObject(Long requestTime) {
        waitingTimeSortedSet.remove(requestTime);
    }

    /**
     * True when nobody waits or the given request has waited longest.
     */
    public boolean isItLongestWaitingObject(Long requestTime) {
        // Example: with {100, 250} waiting, request 100 gets true and 250 gets false; once 100 is
        // removed, 250 gets true.
        return waitingTimeSortedSet.isEmpty() || waitingTimeSortedSet.first().equals(requestTime);
    }

    /**
     * The earliest waiting request time, or null when nobody waits.
     */
    public Long getLongestWaitingObjectRequestTime() {
        return waitingTimeSortedSet.isEmpty() ? null : waitingTimeSortedSet.first();
    }
}
