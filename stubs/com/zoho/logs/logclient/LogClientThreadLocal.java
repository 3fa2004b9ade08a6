package com.zoho.logs.logclient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the log-shipping client's per-thread context: the request id, the user (a request
 * or user id and the ZUID), the org id (ZOID) and extra fields of the work the current thread is
 * doing. Each thread has its own values; a new thread starts empty.
 */
public final class LogClientThreadLocal
{
    private static final class Context
    {
        String requestID;
        String userID;
        long zuid;
        String zoid;
        final Map<String, Object> customFields = new HashMap<>();
    }

    private static final ThreadLocal<Context> CONTEXT = ThreadLocal.withInitial(Context::new);

    private LogClientThreadLocal()
    {
    }

    public static void setRequestID(String requestID)
    {
        CONTEXT.get().requestID = requestID;
    }

    public static String getRequestID()
    {
        return CONTEXT.get().requestID;
    }

    public static void setUserInfo(String userID, long zuid)
    {
        Context context = CONTEXT.get();
        context.userID = userID;
        context.zuid = zuid;
    }

    public static void setZOID(String zoid)
    {
        CONTEXT.get().zoid = zoid;
    }

    /** Replaces the thread's extra fields by these. */
    public static void setCustomFields(Map<String, Object> fields)
    {
        Map<String, Object> customFields = CONTEXT.get().customFields;
        customFields.clear();
        customFields.putAll(fields);
    }

    public static void clearCustomFields()
    {
        CONTEXT.get().customFields.clear();
    }
}
