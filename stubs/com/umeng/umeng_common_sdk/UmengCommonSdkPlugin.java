// Stand-in for the Android class of Umeng's Flutter plugin: keeps the context it is given.
package com.umeng.umeng_common_sdk;

import android.content.Context;

public class UmengCommonSdkPlugin {
    private static Context context;

    /**
     * The context is only stored; nothing here reads it.
     */
    public static void setContext(Context context) {
        UmengCommonSdkPlugin.context = context;
    }
}
