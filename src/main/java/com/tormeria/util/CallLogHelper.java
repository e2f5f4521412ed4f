/*
 * Queries every call-log entry's cached name, number, date, duration and type into a list of
 * CallLogInfo. callLogInfoList reloads the list on each call, so every call costs a full provider
 * query.
 */
package com.tormeria.util;

import android.database.Cursor;
import android.provider.CallLog;

import com.tormeria.BaseApplication;
import com.tormeria.data.bean.CallLogInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The system call log, newest first, read into memory.
 */
public class CallLogHelper {
    private static CallLogHelper instance = new CallLogHelper();
    private List<CallLogInfo> callLogInfos;

    public static CallLogHelper getInstance() {
        return instance;
    }

    public void loadCallLogs() {
        List<CallLogInfo> list = new ArrayList<>();
        try (Cursor cursor = BaseApplication.appContext.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE},
                null, null, CallLog.Calls.DATE + " DESC")) {
            // The null check sits in the loop because the provider may return no cursor;
            // try-with-resources skips closing a null resource.
            while (cursor != null && cursor.moveToNext()) {
                CallLogInfo info = new CallLogInfo();
                info.name = cursor.getString(0);
                info.number = cursor.getString(1);
                info.date = cursor.getLong(2);
                info.duration = cursor.getLong(3);
                info.type = cursor.getInt(4);
                list.add(info);
            }
        } catch (SecurityException e) {
            // Without call-log permission the query throws SecurityException, and the list is then
            // stored empty, not null.
            Log.w("no call log permission");
        }
        callLogInfos = list;
    }

    public List<CallLogInfo> callLogInfoList() {
        loadCallLogs();
        return callLogInfos;
    }
}
