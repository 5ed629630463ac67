/*
 * Holds one process-wide Aliyun SLS log producer. getInstance(context) lazily creates the
 * singleton, and setUp builds the LogProducerClient from the endpoint and credentials. statistics
 * turns a string map into one log record and queues it on that client. The device id is computed
 * once, when the helper is constructed, and defaultLog packs it with Build and IP details into a
 * separate record. Until setUp succeeds, client stays null and statistics discards its input.
 */
package com.dorrara.flutter.base

import android.content.Context
import android.os.Build
import android.util.Log
import com.aliyun.sls.android.producer.LogProducerClient
import com.aliyun.sls.android.producer.LogProducerConfig

class LogHelper(private val mContext: Context) {
    var client: LogProducerClient? = null
    var deviceId: String = DeviceIdUtils.getDeviceId(mContext)
    var client_ip: String? = ""
    fun setUp(
        endpoint: String?,
        project: String?,
        logStore: String?,
        accessKeyId: String?,
        accessKeySecret: String?,
        securityToken: String?,
        ip: String?
    ) {
        // If creating the config or the client throws, the error is logged and both client and
        // client_ip keep their previous values.
        try {
            val config = LogProducerConfig(
                endpoint,
                project,
                logStore,
                accessKeyId,
                accessKeySecret,
                securityToken
            )
            config.topic = "TOPIC" // 设置Topic
            config.addTag("device_system", "android") // 添加自定义Tag

            //参数配置
            config.packetLogBytes = 1024 * 1024                  // Package log bytes(byte).
            config.packetLogCount = 1024                   // Package log through(count).
            config.packetTimeout = 3000                   // Package timeout(millisecond).
            // 64 * 1024 * 1024 = 67,108,864 bytes, while each packet above is capped at 1,048,576
            // bytes or 1024 logs.
            config.maxBufferLimit = 64 * 1024 * 1024          // Sending cache log bytes max 64MB(64 * 1024 * 1024).
            config.sendThreadCount = 5                    // Sending thread concurrent count.
            config.persistent = 1
            // Cached logs go to log.dat in the app's private files directory, with up to 10 files
            // of at most 1,048,576 bytes each and 65,536 logs.
            config.persistentFilePath = mContext.filesDir.absolutePath + "/log.dat"
            config.persistentForceFlush = 1
            config.persistentMaxFileCount = 10
            config.persistentMaxFileSize = 1024 * 1024
            config.persistentMaxLogCount = 65536

            client = LogProducerClient(config)
            client_ip = ip
        } catch (e: Exception) {
            Log.e("阿里云", e.message.toString())
        }
    }

    fun statistics(params: Map<String, String>?) {
        if (client == null) {
            return;
        }
        val log = com.aliyun.sls.android.producer.Log()
        // A null map still queues a log, just one with no content fields.
        if (params != null) {
            for ((key, value) in params) {
                log.putContent(key, value)
            }
        }
        client!!.addLog(log)
    }

    /**
     * Builds a fresh record on every read. The timestamp is in whole seconds, e.g. 12345678 ms
     * becomes "12345", and client_ip may be null if setUp received none.
     */
    val defaultLog: com.aliyun.sls.android.producer.Log
        get() {
            val log = com.aliyun.sls.android.producer.Log()
            log.putContent("device_uuid", deviceId)
            log.putContent("device_model", Build.MODEL)
            log.putContent("device_brand", Build.BRAND)
            log.putContent("device_system", "android")
            log.putContent(
                "timestamp",
                (System.currentTimeMillis() / 1000).toString()
            )
            log.putContent("client_ip", client_ip)
            return log
        }

    companion object {
        private var instance: LogHelper? = null
        fun getInstance(): LogHelper? {
            return instance
        }

        fun setInstance(instance: LogHelper?) {
            Companion.instance = instance
        }

        /**
         * Only the first call's context is used, and later calls return the existing instance.
         * After setInstance(null), the next call builds a new one.
         */
        fun getInstance(context: Context): LogHelper? {
            if (getInstance() == null) {
                setInstance(LogHelper(context))
            }
            return getInstance()
        }
    }
}
