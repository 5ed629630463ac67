// Stand-in for the Aliyun push SDK's Huawei channel: reports the registration on the log.
package com.alibaba.sdk.android.push.huawei;

import android.app.Application;
import android.util.Log;

public final class HuaWeiRegister {
    public static boolean register(Application application) {
        Log.i("HuaWeiRegister", "register " + application.getPackageName());
        return true;
    }
}
