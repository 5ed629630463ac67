// Stand-in for Huawei's analytics kit: hands out the analytics instance.
package com.huawei.hms.analytics;

import android.content.Context;

public final class HiAnalytics {
    /**
     * Ignores the context; each call makes a new instance.
     */
    public static HiAnalyticsInstance getInstance(Context context) {
        return new HiAnalyticsInstance();
    }
}
