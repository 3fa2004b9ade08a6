/*
 * Tracks which hours of the day each user is active in, so the sync scheduler can skip a
 * customer's DBs outside those hours. Requests call updateUserActiveHourMap, which marks the
 * current hour in a shared in-memory map of unsaved hours. At most once per clock hour,
 * updateUserActiveHoursIntoTable drains that map into the admin DB. It then reads back recent
 * hours for the given customers into a map that replaces the old one in a single step.
 * isDBSyncSkipped and isRequestTimeWithinUserActiveHours read both maps, so an hour marked since
 * the last flush already counts as active.
 */
package com.zoho.columnardb.controller.util;

import com.zoho.columnardb.controller.framework.ReUseRowStoreAdapter;
import com.zoho.columnardb.controller.vw.ChangeDataController;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The hours of the day (0-23, server time) in which a user sends sync requests. Each request marks
 * the current hour for its user; the sync scheduler writes the marks to the admin DB once an hour
 * and loads back, for the customers of this node, the hours they were active in within the last
 * coldb.user.active.hours.days days (7).
 */
public class UserActiveHoursInfoUtil {

    private static final Logger LOGGER = Logger.getLogger(UserActiveHoursInfoUtil.class.getName());

    /** Hours marked by requests and not yet written to the admin DB, per user. */
    private static final Map<Long, Set<Integer>> UNSAVED_ACTIVE_HOURS = new ConcurrentHashMap<Long, Set<Integer>>();

    /** Active hours per customer of this node, as last loaded from the admin DB. */
    private static volatile Map<Long, Set<Integer>> userActiveHoursMap = new HashMap<Long, Set<Integer>>();

    /**
     * The per-user set is a concurrent key set, so request threads can add to it while the
     * scheduler drains the map. Marking the same hour twice leaves the set unchanged.
     */
    public static void updateUserActiveHourMap(long zuId) {
        UNSAVED_ACTIVE_HOURS.computeIfAbsent(zuId, id -> ConcurrentHashMap.newKeySet()).add(getCurrentHour());
    }

    /**
     * Writes the marked hours and reloads the customers' active hours, unless lastUpdateTime (0 on
     * the first run) lies in the current clock hour.
     */
    public static void updateUserActiveHoursIntoTable(long lastUpdateTime, List<Object[]> customerList) throws Exception {
        long now = System.currentTimeMillis();
        // Both times are cut down to the start of their hour in the server zone. For example, a
        // last run at 10:15 and now at 10:59 both give 10:00, so the method returns; at 11:01 it
        // goes on.
        if (lastUpdateTime != 0 && getClockHour(lastUpdateTime).equals(getClockHour(now))) {
            return;
        }
        // The new map is built locally and published only at the end, so readers never see a
        // half-filled map.
        Map<Long, Set<Integer>> activeHours = new HashMap<Long, Set<Integer>>();
        ReUseRowStoreAdapter adminAdapter = new ReUseRowStoreAdapter(ChangeDataController.adminCredential);
        try {
            for (Long zuId : UNSAVED_ACTIVE_HOURS.keySet()) {
                // Each user's entry is removed before its hours are written. A request that marks
                // an hour after this removal starts a fresh set, and that set is written on the
                // next run.
                for (Integer hour : UNSAVED_ACTIVE_HOURS.remove(zuId)) {
                    String query = QueryUtil.getSQLString("InsertOrUpdateUserActiveHour", new Object[][]{{"ZUID", zuId}, {"ACTIVE_HOUR", hour}, {"LAST_ACTIVE_TIME", now}}, true);
                    SQLQueryAPI.executeUpdate(query, adminAdapter);
                }
            }

            if (!customerList.isEmpty()) {
                List<Object> zuIds = new ArrayList<Object>();
                for (Object[] customer : customerList) {
                    zuIds.add(customer[0]);
                }
                // The days property is parsed as a long, so the product is computed in long
                // arithmetic. The default of 7 gives 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms
                // before now.
                long since = now - Long.parseLong(System.getProperty("coldb.user.active.hours.days", "7")) * 24 * 60 * 60 * 1000;
                String query = QueryUtil.getSQLString("GetUserActiveHours", new Object[][]{{"ZUIDS", zuIds}, {"SINCE", since}});
                for (Object[] row : SQLQueryAPI.getAsListOfArray(query, adminAdapter)) {
                    // Column 0 is the user and column 1 the hour. Both go through toString, so any
                    // numeric type the driver returns can be parsed.
                    long zuId = Long.parseLong(row[0].toString());
                    activeHours.computeIfAbsent(zuId, id -> new HashSet<Integer>()).add(Integer.parseInt(row[1].toString()));
                }
            }
        } finally {
            adminAdapter.closeReUsedCon();
        }
        // If any step above throws, this assignment is skipped and the previous map stays in
        // place. Users missing from customerList drop out of the new map, and an empty list
        // empties it.
        userActiveHoursMap = activeHours;
        LOGGER.log(Level.INFO, "Active hours loaded for {0} users", activeHours.size());
    }

    /**
     * With coldb.scheduler.skip.inactive.hours on, the scheduler skips a customer's DBs in the
     * hours the customer is known to be inactive. A customer with no recorded hours is synced.
     */
    public static boolean isDBSyncSkipped(long zuId) {
        if (!Boolean.parseBoolean(System.getProperty("coldb.scheduler.skip.inactive.hours", "false"))) {
            return false;
        }
        Set<Integer> hours = userActiveHoursMap.get(zuId);
        // Only loaded hours decide whether a user is known. A user who has only unsaved marks is
        // therefore never skipped.
        return hours != null && !hours.isEmpty() && !isRequestTimeWithinUserActiveHours(zuId);
    }

    /**
     * Whether the current hour is one of the user's active hours. A user with no recorded hours
     * counts as active.
     */
    public static boolean isRequestTimeWithinUserActiveHours(long zuId) {
        Set<Integer> hours = userActiveHoursMap.get(zuId);
        Set<Integer> unsavedHours = UNSAVED_ACTIVE_HOURS.get(zuId);
        // The user counts as active when neither the loaded map nor the unsaved map has any hour
        // for them.
        if ((hours == null || hours.isEmpty()) && (unsavedHours == null || unsavedHours.isEmpty())) {
            return true;
        }
        int currentHour = getCurrentHour();
        return (hours != null && hours.contains(currentHour)) || (unsavedHours != null && unsavedHours.contains(currentHour));
    }

    private static int getCurrentHour() {
        // Uses the JVM default zone, the same zone getClockHour uses, so marked hours and the
        // hourly check agree.
        return LocalDateTime.now().getHour();
    }

    private static LocalDateTime getClockHour(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).truncatedTo(ChronoUnit.HOURS);
    }
}
