// Stand-in for Huawei's analytics kit: the switch for its own logging.
package com.huawei.hms.analytics;

import android.util.Log;

public final class HiAnalyticsTools {
    /**
     * Only logs a line; turns nothing on.
     */
    public static void enableLog() {
        Log.i("HiAnalytics", "log enabled");
    }
}
