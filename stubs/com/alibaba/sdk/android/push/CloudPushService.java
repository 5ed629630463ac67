// Stand-in for the Aliyun push SDK: registration answers with the device id that init made for
// this install, and fails when init never ran for it.
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.SharedPreferences;

public class CloudPushService {
    public static final String DEVICE_ID = "device_id";
    private final Context context;

    public CloudPushService(Context context) {
        this.context = context;
    }

    public static SharedPreferences store(Context context) {
        return context.getSharedPreferences("aliyun_push", Context.MODE_PRIVATE);
    }

    public void register(Context context, CommonCallback callback) {
        String deviceId = store(context).getString(DEVICE_ID, null);
        if (deviceId == null) callback.onFailed("NOT_INITIALIZED", "PushServiceFactory.init was not called");
        else callback.onSuccess(deviceId);
    }

    public String getDeviceId() {
        return context == null ? null : store(context).getString(DEVICE_ID, null);
    }
}
