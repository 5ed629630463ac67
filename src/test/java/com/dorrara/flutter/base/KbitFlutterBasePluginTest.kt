package com.dorrara.flutter.base

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import com.dorrara.example.Host
import com.dorrara.flutter.aliyun_push.AliyunPushPlugin
import com.dorrara.fusion.an.MainApplication
import com.umeng.commonsdk.UMConfigure
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class KbitFlutterBasePluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var messenger: BinaryMessenger

    @Before
    fun attach() {
        // LogHelper keeps a static instance. Clearing it makes each test start without a log
        // store, which logWithBeforeLogSetup relies on.
        LogHelper.setInstance(null)
        messenger = Host.attach(app)
    }

    private fun call(method: String, arguments: Any? = null) = Host.call(messenger, "kbit_flutter_base", method, arguments)

    @Test
    fun startInitsPushAndPreInitsUmengFromTheManifest() {
        // Robolectric builds the manifest's application class, and its onCreate has already passed
        // itself to the push plugin.
        assertTrue(app is MainApplication)
        assertSame(app, AliyunPushPlugin.application)
        // No Umeng key exists here: one given in the meta-data reaches Umeng with the manifest's channel.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // The package manager returns this mutable package info, so the key added here is read by
        // the next attach.
        info.applicationInfo!!.metaData.putString("UMAppKey", "test-key")
        // Attaching again reruns plugin start-up, which reads UMAppKey and the channel from the
        // meta-data and passes them to UMConfigure.
        Host.attach(app)
        assertEquals("test-key", UMConfigure.sAppkey)
        assertEquals("fusion", UMConfigure.sChannel)
        // An app with no meta-data at all still starts.
        info.applicationInfo!!.metaData = null
        // With metaData null, start-up must skip the key lookup without throwing. The version
        // answer proves the plugins still attached.
        assertEquals("Android 15", Host.call(Host.attach(app), "kbit_flutter_base", "getPlatformVersion").value)
    }

    @Test
    fun platformVersionOnThreeChannelsAndOtherMethodsAreNotImplemented() {
        for (channel in listOf("kbit_flutter_base", "fusion_page", "fusion_view")) {
            assertEquals("Android 15", Host.call(messenger, channel, "getPlatformVersion").value)
            assertTrue(Host.call(messenger, channel, "unknown").notImplemented)
        }
    }

    @Test
    fun deviceIdIsTheMd5OfTheAndroidId() {
        val androidId = Settings.System.getString(app.contentResolver, "android_id")
        // Each byte becomes two lowercase hex digits, and a negative byte prints unsigned, so -1
        // gives "ff". The 16 bytes of the digest give 32 characters.
        val md5 = MessageDigest.getInstance("MD5").digest(androidId.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(md5, call("getDeviceId").value)
    }

    @Test
    fun emptyAndroidIdFallsBackToTheBuildUuid() {
        // The empty id set after attach leads the plugin to its fallback id. The assertNotEquals
        // proves the empty id itself was not hashed.
        Settings.System.putString(app.contentResolver, "android_id", "")
        val id = call("getDeviceId").value as String
        assertTrue(id.matches(Regex("[0-9a-f]{32}")))
        assertNotEquals(DeviceIdUtils.md5(""), id)
    }

    @Test
    fun navToNotificationSettingOpensTheAppsNotificationSettings() {
        // Robolectric records the started intent instead of opening a screen, and the plugin
        // answers "success".
        assertEquals("success", call("navToNotificationSetting").value)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals("com.dorrara.fusion.an", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun withoutANotificationSettingsScreenTheAppDetailsOpen() {
        // With checkActivities on, startActivity throws when nothing resolves the intent. No
        // screen handles the notification-settings action here, so the plugin falls back to the
        // app details screen.
        shadowOf(app).checkActivities(true)
        val details = ComponentName("com.android.settings", "com.android.settings.AppDetails")
        shadowOf(app.packageManager).addActivityIfNotPresent(details)
        // The fallback intent carries a package: URI, so the filter needs the "package" data
        // scheme and the default category to match it.
        shadowOf(app.packageManager).addIntentFilterForActivity(details, IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("package")
        })
        assertEquals("success", call("navToNotificationSetting").value)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:com.dorrara.fusion.an", intent.dataString)
    }

    @Test
    fun logWithAfterLogSetupWritesTheParamsToTheLogStore() {
        val setup = mapOf(
            "endpoint" to "https://cn-hangzhou.log.example", "project" to "fusion", "accessKeyId" to "id",
            "accessKeySecret" to "secret", "securityToken" to "token", "logStore" to "events", "ip" to "10.0.0.9"
        )
        assertEquals("success", call("logSetup", setup).value)
        // The event map goes under the key paramas. The answer is the same fixed text whether or
        // not setup ran (see the last test).
        assertEquals("调用成功", call("logWith", mapOf("paramas" to mapOf("page" to "home"))).value)
        val helper = LogHelper.getInstance()!!
        // Adding the helper's default log writes it as a second line after the event line, and
        // lines[1] checks exactly that.
        helper.client!!.addLog(helper.defaultLog)
        val lines = File(app.filesDir, "log.dat").readLines()
        assertEquals(2, lines.size)
        assertTrue(lines[0], lines[0].contains("\"page\":\"home\"") && lines[0].contains("\"__topic__\":\"TOPIC\""))
        // device_uuid equals the getDeviceId answer, so the log store and the channel report one
        // device id. The "ip" given in the setup shows up as client_ip.
        assertTrue(lines[1], lines[1].contains("\"device_uuid\":\"${call("getDeviceId").value}\""))
        assertTrue(lines[1], lines[1].contains("\"client_ip\":\"10.0.0.9\""))
    }

    @Test
    fun logWithBeforeLogSetupWritesNothingAndStillAnswers() {
        // Without logSetup there is no client, so nothing is written, yet the caller gets the same
        // answer.
        assertEquals("调用成功", call("logWith", mapOf("paramas" to mapOf("page" to "home"))).value)
        assertFalse(File(app.filesDir, "log.dat").exists())
    }
}
