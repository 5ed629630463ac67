/*
 * Bridges the "kbit_flutter_base" method channel to native helpers. On attach it keeps the
 * application context, registers itself as the handler, and pre-initializes the Umeng SDK with a
 * key and channel read from manifest meta-data. Incoming calls are dispatched by name to the
 * platform version, an MD5 device id from DeviceIdUtils, the LogHelper singleton, or the
 * notification settings screen. logSetup has to run before logWith, because logWith only reaches
 * an instance that already exists.
 */
package com.dorrara.flutter.base

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.umeng.commonsdk.UMConfigure
import com.umeng.umeng_common_sdk.UmengCommonSdkPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class KbitFlutterBasePlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  /**
   * Assigned in onAttachedToEngine and read by every handler branch, so no call may be handled
   * before attach.
   */
  private lateinit var context  : Context;


  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "kbit_flutter_base")
    this.context = flutterPluginBinding.getApplicationContext();
    channel.setMethodCallHandler(this)

    // A missing UMAppKey yields an empty key, and a missing UMChannel yields "rmChannel".
    val appKey = getAppMetaDataString(flutterPluginBinding.applicationContext, "UMAppKey", "");
    val umChannel = getAppMetaDataString(flutterPluginBinding.applicationContext, "UMChannel", "rmChannel");
    //初始化友盟SDK
    UMConfigure.preInit(context, appKey, umChannel)
    UMConfigure.setLogEnabled(true)//友盟SDK 日志开启


    UmengCommonSdkPlugin.setContext(context)

    Log.i("UMLog", "onCreate@MainActivity")

  }

  private fun getAppMetaDataString(
    context: Context,
    metaName: String,
    defaultString: String
  ): String {

    var defaultValue = defaultString
    try {

      // 要读取meta-data中的字段，必须要在配置清单文件中的application标记内声明
      val ai = context.packageManager.getApplicationInfo(
        context.packageName,
        PackageManager.GET_META_DATA
      )
      // If the package lookup fails or the app has no meta-data, the caller's default is returned
      // unchanged.
      defaultValue = ai.metaData?.getString(metaName, defaultString) ?: defaultString

    } catch (e: PackageManager.NameNotFoundException) {
      // The stack trace is only printed, and defaultValue still holds the caller's default.
      e.printStackTrace()
    }

    return defaultValue
  }



  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${android.os.Build.VERSION.RELEASE}")
    } else if (call.method == "getDeviceId") {
      result.success(DeviceIdUtils.getDeviceId(this.context))
    } else if (call.method == "logSetup") {
      // Any argument the Dart side omits arrives as null and is passed to setUp as-is.
      val endpoint = call.argument<String>("endpoint")
      val project = call.argument<String>("project")
      val accessKeyId = call.argument<String>("accessKeyId")
      val accessKeySecret = call.argument<String>("accessKeySecret")
      val securityToken = call.argument<String>("securityToken") // STS鉴权模式下需要传的token
      val logStore = call.argument<String>("logStore")
      val ip = call.argument<String>("ip")
      // This context is used only if no LogHelper exists yet. A second logSetup reuses the first
      // instance and replaces its client.
      LogHelper.getInstance(context)
        ?.setUp(endpoint, project, logStore, accessKeyId, accessKeySecret, securityToken, ip)
      result.success("success")

    } else if (call.method == "logWith") {
      // Reads the key "paramas" exactly as spelled here, so the Dart side must send that key.
      val params = call.argument<Map<String, String>?>("paramas");

      // Without a prior logSetup, getInstance() returns null and the call is skipped, yet the
      // reply below still reports success.
      LogHelper.getInstance()?.statistics(params)

      result.success("调用成功")
      // Android 日志服务上传参数
    } else if (call.method == "navToNotificationSetting") {

      navToNotificationSetting()
      result.success("success")
    } else {
      result.notImplemented()
    }
  }

  /**
   * Only the handler is cleared; the stored context and the LogHelper singleton keep their state.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }


  private fun navToNotificationSetting() {
    val intent = Intent()
    // NEW_TASK is required because the activity is started from the application context rather
    // than from an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
      intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
      intent.putExtra(
        "android.provider.extra.APP_PACKAGE",
        context.applicationInfo.packageName
      )
      intent.putExtra("android.provider.extra.CHANNEL_ID", context.applicationInfo.uid)
      intent.putExtra("app_package", context.applicationInfo.packageName)
      intent.putExtra("app_uid", context.applicationInfo.uid)
      context.startActivity(intent)
    } catch (e: Exception) {
      e.printStackTrace()
      // Fall back to the app details screen
      intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
      intent.putExtra("package", context.applicationInfo.packageName)
      intent.data = Uri.fromParts("package", context.applicationInfo.packageName, null)
      context.startActivity(intent)
    }


  }

}
