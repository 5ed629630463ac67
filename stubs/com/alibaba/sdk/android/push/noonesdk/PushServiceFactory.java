// Stand-in for the Aliyun push SDK: init makes this install's device id once and keeps it.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;
import com.alibaba.sdk.android.push.CloudPushService;
import java.util.UUID;

public final class PushServiceFactory {
    private static CloudPushService service = new CloudPushService(null);

    public static void init(Context context) {
        SharedPreferences store = CloudPushService.store(context);
        if (!store.contains(CloudPushService.DEVICE_ID)) {
            store.edit().putString(CloudPushService.DEVICE_ID, UUID.randomUUID().toString().replace("-", "")).commit();
        }
        service = new CloudPushService(context);
    }

    public static CloudPushService getCloudPushService() {
        return service;
    }
}
