/*
 * On creation, the app hands itself to AliyunPushPlugin.init before anything else.
 */
package com.dorrara.fusion.an

import android.app.Application
import com.dorrara.flutter.aliyun_push.AliyunPushPlugin

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AliyunPushPlugin.init(this)
    }
}
