// Stand-in for the Aliyun push SDK's Xiaomi channel: reports the registration on the log.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

public final class MiPushRegister {
    public static boolean register(Context context, String xiaomiId, String xiaomiKey) {
        Log.i("MiPushRegister", "register " + xiaomiId + " " + xiaomiKey);
        return true;
    }
}
