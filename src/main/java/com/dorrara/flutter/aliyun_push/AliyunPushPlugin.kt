/*
 * Connects Flutter to the Aliyun cloud push SDK and the vendor push channels it supports (Huawei,
 * Xiaomi, OPPO, vivo), and creates Android notification channels. The host app must call
 * AliyunPushPlugin.init with its Application first, because the Huawei and OPPO registrations read
 * that stored Application. When the plugin is attached it opens a method channel and an event
 * channel, and onMethodCall routes each method name to a registration or channel-setup step. The
 * event sink from the Dart listener is kept in a top-level property.
 */
package com.dorrara.flutter.aliyun_push

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.Log
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.huawei.HuaWeiRegister
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.alibaba.sdk.android.push.register.MiPushRegister
import com.alibaba.sdk.android.push.register.OppoRegister
import com.alibaba.sdk.android.push.register.VivoRegister
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * These are top-level properties, so there is one of each per process. Each new attach overwrites
 * them.
 */
lateinit var mChannel: MethodChannel
lateinit var eChannel: EventChannel
/**
 * This is set only once Dart listens with a non-null sink, so reading it before then throws.
 */
lateinit var eSink: EventSink

/// 阿里云推送工具
class AliyunPushPlugin : FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler {

    private val TAG = "AliyunPushPlugin"

    companion object {
        /**
         * This has to run before any registration method reaches registerHW or the OPPO path, or
         * the lateinit application is read before it is set.
         */
        fun init(app: Application) {
            application = app
            PushServiceFactory.init(application.applicationContext)
        }

        lateinit var application: Application
    }

    /**
     * The binding's application context, passed to the SDK calls that take a plain Context.
     */
    private lateinit var app: Context
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        app = binding.applicationContext
        mChannel = MethodChannel(binding.binaryMessenger, "aliyun_push_method_channel")
        mChannel.setMethodCallHandler(this)
        eChannel = EventChannel(binding.binaryMessenger, "aliyun_push_event_channel")
        eChannel.setStreamHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        mChannel.setMethodCallHandler(null)
    }

    /**
     * A null sink is ignored, so any sink set earlier stays in place.
     */
    override fun onListen(arguments: Any?, events: EventSink?) {
        if (events != null) {
            eSink = events
        }
    }

    override fun onCancel(arguments: Any?) {
    }


    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "register_push" -> {
                // This catch only covers exceptions thrown synchronously while starting
                // registration. Those get the failure string as a success value instead of a
                // platform error.
                try {
                    register(call,result)
                }catch (_:IllegalStateException){ result.success("注册失败") }
            }
            "register_hw" -> { registerHW(); result.success(null) }
            "register_mi" -> { registerMI(call); result.success(null) }
            "register_oppo" -> { registerOPPO(call); result.success(null) }
            "register_vivo" -> { registerVIVO(); result.success(null) }
            "init_notification_channel" -> { initNotificationChannel(call.argument("channel_id")); result.success(null) }
            else -> { Log.e(TAG, "onMethodCall: 没有方法: ${call.method} 的实现"); result.notImplemented() }
        }

    }

    /**
     * The reply is sent from the SDK callback, not on return. On success, vivo, OPPO and Xiaomi
     * register only if their arguments are present, Huawei always registers, and the reply is the
     * device id.
     */
    private fun register(call: MethodCall, result: Result) {
        Log.e(TAG, "注册推送")
        val pushService = PushServiceFactory.getCloudPushService()
        // This makes sure the Result is answered at most once. A second callback is ignored rather
        // than replying twice.
        var isReady = true
        pushService.register(app, object : CommonCallback {
            override fun onSuccess(response: String?) {
                Log.e(TAG, "onSuccess: 推送注册成功")
                //vivo注册
                if (call.hasArgument("VIVO_KEY")) {
                    registerVIVO()
                }
                //oppo注册
                if (call.hasArgument("OPPO_KEY") && call.hasArgument("OPPO_SECRET")) {
                    // OPPO is given the stored Application, while Xiaomi is given the binding
                    // context.
                    OppoRegister.register(application, call.argument("OPPO_KEY"), call.argument("OPPO_SECRET"))
                }
                if (call.hasArgument("XIAOMI_ID") && call.hasArgument("XIAOMI_KEY")) {
                    //小米注册
                    MiPushRegister.register(app, call.argument("XIAOMI_ID"), call.argument("XIAOMI_KEY"))
                }
                //华为
                registerHW()
                Log.e(TAG, "设备ID: ${PushServiceFactory.getCloudPushService().deviceId}")
                if (isReady) {
                    isReady = false;
                    result.success(PushServiceFactory.getCloudPushService().deviceId)
                }
            }

            override fun onFailed(eCode: String?, eMsg: String?) {
                Log.e(TAG, "onFailed: 推送注册失败: $eCode - $eMsg")

                if (isReady) {
                    isReady = false;
                    result.success("注册失败")
                }
            }

        })
    }


    /**
     * A null id falls back to the app_name string for the channel id. For example, a null id with
     * app name "Shop" creates a channel whose id and name are both "Shop".
     */
    private fun initNotificationChannel(id: String?) {
        Log.e("渠道", id ?: app.getString(R.string.app_name))
        // Notification channels exist only from API 26. Below that, only the log line runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                id ?: app.getString(R.string.app_name),
                app.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.description = app.getString(R.string.app_name)
            // 配置通知渠道的属性
            //闪光
            channel.enableLights(true)
            channel.lightColor = Color.RED;
            //震动
            channel.enableVibration(true)
            // The values alternate between off and on times in milliseconds. Here that means wait
            // 100, vibrate 200, pause 300, and so on.
            channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500, 400, 300, 200, 400)

            // 创建通知渠道
            notificationManager.createNotificationChannel(channel)

        }
    }

    private fun registerVIVO() {
        VivoRegister.register(app)
    }

    /**
     * This reads the keys "app_key" and "app_secret", not the OPPO_KEY and OPPO_SECRET names used
     * by register_push.
     */
    private fun registerOPPO(call: MethodCall) {
        OppoRegister.register(
            application,
            call.argument("app_key"),
            call.argument("app_secret")
        )
    }

    private fun registerHW() {
        HuaWeiRegister.register(application)
    }

    private fun registerMI(call: MethodCall) {
        // This reads the keys "xiao_mi_id" and "xiao_mi_key", not the XIAOMI_ID and XIAOMI_KEY
        // names used by register_push.
        MiPushRegister.register(app, call.argument("xiao_mi_id"), call.argument("xiao_mi_key"))
    }
}
