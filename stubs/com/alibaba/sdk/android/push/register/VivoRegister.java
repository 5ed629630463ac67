// Stand-in for the Aliyun push SDK's vivo channel: reports the registration on the log.
package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

public final class VivoRegister {
    public static boolean register(Context context) {
        Log.i("VivoRegister", "register " + context.getPackageName());
        return true;
    }
}
