// Stand-in for Huawei's analytics kit: reports on the log what each call got.
package com.huawei.hms.analytics;

import android.os.Bundle;
import android.util.Log;
import com.huawei.hms.analytics.type.HALogConfig;

/**
 * Sends nothing anywhere; every call only writes one info line to logcat.
 */
public class HiAnalyticsInstance {
    private static final String TAG = "HiAnalytics";

    public void setChannel(String channel) {
        Log.i(TAG, "channel " + channel);
    }

    public void writeLog(HALogConfig config, String content) {
        Log.i(TAG, "log " + config + " " + content);
    }

    public void onEvent(String eventName, Bundle params) {
        Log.i(TAG, "event " + eventName + " " + params);
    }
}
