// Stand-in for the Aliyun push SDK's OPPO channel: reports the registration on the log.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

public final class OppoRegister {
    public static boolean register(Context context, String appKey, String appSecret) {
        Log.i("OppoRegister", "register " + appKey + " " + appSecret);
        return true;
    }
}
