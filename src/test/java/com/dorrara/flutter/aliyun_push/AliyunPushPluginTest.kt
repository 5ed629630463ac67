/*
 * Sends calls on the push plugin's channel through Host and checks the answers together with the
 * lines each vendor register class logs under its own tag. register_push answers a device id and
 * registers vendors according to the keys it is given, the register_hw, register_mi, register_oppo
 * and register_vivo methods each register one vendor, and init_notification_channel creates a
 * notification channel. A fresh messenger is attached before each test.
 */
package com.dorrara.flutter.aliyun_push

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import com.dorrara.example.Host
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AliyunPushPluginTest {
    private lateinit var messenger: BinaryMessenger

    @Before
    fun attach() {
        messenger = Host.attach(RuntimeEnvironment.getApplication())
    }

    private fun call(method: String, arguments: Any? = null) =
        Host.call(messenger, "aliyun_push_method_channel", method, arguments)

    /**
     * These are the messages logged under the tag; each register call leaves one line.
     */
    private fun registered(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    private fun assertEachVendorRegisteredOnce() {
        // HuaWeiRegister and VivoRegister log the package name, while MiPushRegister and
        // OppoRegister log the two values passed to them. Each line therefore shows which keys
        // reached which vendor.
        assertEquals(listOf("register com.dorrara.fusion.an"), registered("HuaWeiRegister"))
        assertEquals(listOf("register mi-id mi-key"), registered("MiPushRegister"))
        assertEquals(listOf("register oppo-key oppo-secret"), registered("OppoRegister"))
        assertEquals(listOf("register com.dorrara.fusion.an"), registered("VivoRegister"))
    }

    @Test
    fun registerPushAnswersTheDeviceIdAndRegistersTheNamedVendors() {
        // VivoRegister takes no key, so VIVO_KEY's value appears in no log. The next test shows
        // that vivo is skipped when VIVO_KEY is absent.
        val keys = mapOf(
            "VIVO_KEY" to "vivo", "OPPO_KEY" to "oppo-key", "OPPO_SECRET" to "oppo-secret",
            "XIAOMI_ID" to "mi-id", "XIAOMI_KEY" to "mi-key"
        )
        val deviceId = call("register_push", keys).value as String
        // 32 lowercase hex digits is the form of a UUID with its hyphens removed, which is how
        // PushServiceFactory.init stores the id.
        assertTrue(deviceId.matches(Regex("[0-9a-f]{32}")))
        assertEachVendorRegisteredOnce()
    }

    @Test
    fun registerPushWithoutVendorKeysRegistersHuaweiAlone() {
        // Giving only one key of each OPPO and Xiaomi pair registers neither of them.
        val deviceId = call("register_push", mapOf("OPPO_KEY" to "oppo-key", "XIAOMI_ID" to "mi-id")).value
        // The second call answers the same id. Huawei registers on every register_push, with keys
        // or without, hence the two lines.
        assertEquals(deviceId, call("register_push", emptyMap<String, String>()).value)
        assertEquals(2, registered("HuaWeiRegister").size)
        assertTrue(registered("VivoRegister").isEmpty())
        assertTrue(registered("OppoRegister").isEmpty())
        assertTrue(registered("MiPushRegister").isEmpty())
    }

    /**
     * With a plain Application, MainApplication.onCreate never runs, so push init never ran. The
     * failure comes back as a fixed text through success, not through error.
     */
    @Test
    @Config(application = Application::class)
    fun registerPushBeforePushInitAnswersFailure() {
        assertEquals("注册失败", call("register_push").value)
    }

    @Test
    fun vendorChannelsRegisterWithTheKeysTheyRead() {
        // register_hw and register_vivo take no arguments, and the Xiaomi and OPPO keys here use
        // different names from register_push's.
        val replies = listOf(
            call("register_hw"),
            call("register_mi", mapOf("xiao_mi_id" to "mi-id", "xiao_mi_key" to "mi-key")),
            call("register_oppo", mapOf("app_key" to "oppo-key", "app_secret" to "oppo-secret")),
            call("register_vivo")
        )
        assertEachVendorRegisteredOnce()
        assertTrue(replies.all { it.answered && !it.notImplemented })
        // An unknown method ends in notImplemented rather than an error.
        assertTrue(call("unknown").notImplemented)
    }

    @Test
    fun initNotificationChannelCreatesTheGivenChannelOrOneNamedForTheApp() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The first call names its channel "orders". The second call, with no arguments, makes a
        // channel with id "Fusion", and "Fusion" is also the name given to both channels.
        assertTrue(call("init_notification_channel", mapOf("channel_id" to "orders")).answered)
        call("init_notification_channel")
        val orders = manager.getNotificationChannel("orders")
        assertEquals("Fusion", orders.name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, orders.importance)
        assertEquals("Fusion", manager.getNotificationChannel("Fusion").name)
    }
}
