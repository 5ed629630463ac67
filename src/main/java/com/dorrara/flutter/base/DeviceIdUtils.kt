/*
 * Derives a per-device identifier string. getDeviceId prefers the Android ID setting; only when
 * that is empty does it fall back to a UUID built from the lengths of Build fields. Whichever
 * value is chosen is then hashed with MD5 into lowercase hex.
 */
package com.dorrara.flutter.base

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import java.security.MessageDigest
import java.util.UUID

@SuppressLint("HardwareIds")
object DeviceIdUtils {


    private fun getUUID(): String {
        // The result is "35" followed by twelve single digits, each a field length mod 10; for
        // example, a BOARD of length 13 contributes the digit 3.
        var devIdShort = "35" + Build.BOARD.length % 10 + Build.BRAND.length % 10 + Build.DEVICE.length % 10 + Build.DISPLAY.length % 10 + Build.HOST.length % 10 + Build.ID.length % 10 + Build.MANUFACTURER.length % 10 + Build.MODEL.length % 10 + Build.PRODUCT.length % 10 + Build.TAGS.length % 10 + Build.TYPE.length % 10 + Build.USER.length % 10
        // The serial is never read here, so the fallback below is always taken
        val serial: String? = null
        var uniqueId = ""
        try {
            uniqueId = UUID(devIdShort.hashCode().toLong(), serial!!.hashCode().toLong()).toString()
        } catch (e: Exception) {
            // Both halves of this UUID come from devIdShort's hashCode and a fixed constant, so
            // devices whose Build field lengths match get the same value.
            uniqueId = UUID(devIdShort.hashCode().toLong(), 3285186L).toString()
        }
        return uniqueId
    }

    fun getSerial(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Build.getSerial()
        } else {
            @Suppress("DEPRECATION")
            Build.SERIAL
        }
    }

    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String {
        return Settings.System.getString(context.contentResolver, "android_id")
    }


    fun getDeviceId(context: Context): String {

        val androidId = getAndroidId(context)
        // TextUtils.isEmpty treats null and "" alike, so either one routes to the Build-derived
        // UUID.
        val uuid = if (TextUtils.isEmpty(androidId)) {
            getUUID()
        } else {
            androidId
        }

        return md5(uuid)
    }

    fun md5(content: String): String {
        val md5 = MessageDigest.getInstance("MD5")
        val bytes = md5.digest(content.toByteArray())
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // A negative byte widens to a negative int, so toHexString gives eight chars such as
            // "ffffff80", and the last two yield "80". Bytes 0..15 give one char, e.g. 10 → "a" →
            // "0a". Negative bytes also get the "0" prefix, which the substring then drops.
            var s = Integer.toHexString(b.toInt())
            if (b < 16) {
                s = "0$s"
            }
            s = s.substring(s.length - 2)
            sb.append(s)
        }
        return sb.toString()
    }


}
