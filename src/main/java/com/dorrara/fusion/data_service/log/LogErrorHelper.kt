/*
 * Wraps one Aliyun log producer client for error logs. setUp builds a LogProducerConfig with fixed
 * packet, buffer, thread and disk persistence settings, then creates the client with this object
 * as its callback. After that, statistics turns each string map into one log record and queues it.
 * statistics does nothing while client is null, so setUp must succeed first. onCall then receives
 * send results and writes them to the debug log.
 */
package com.dorrara.fusion.data_service.log

import android.content.Context
import android.util.Log
import com.aliyun.sls.android.producer.LogProducerCallback
import com.aliyun.sls.android.producer.LogProducerClient
import com.aliyun.sls.android.producer.LogProducerConfig
import com.aliyun.sls.android.producer.LogProducerResult
import com.dorrara.fusion.data_service.utils.SingletonHolder

class LogErrorHelper private constructor(context: Context) :
    LogProducerCallback {
    private val mContext: Context
    private var client: LogProducerClient? = null
    private var clientIp = ""

    /**
     * The private constructor is handed to SingletonHolder, which takes a Context, so instances
     * are reached through the companion object.
     */
    companion object : SingletonHolder<LogErrorHelper, Context>(::LogErrorHelper)

    init {
        mContext = context
    }

    /**
     * 初始化阿里云日志
     *
     * @param endpoint        阿里云日志服务的数据中心入口域名
     * @param project         阿里云日志服务的项目名称
     * @param logStore        阿里云日志服务的日志仓库名称
     * @param accessKeyId     阿里云账号的AccessKey ID
     * @param accessKeySecret 阿里云账号的AccessKey Secret
     * @param securityToken   STS方式获取到的Token
     * @param ip              客户端IP
     */
    fun setUp(
        endpoint: String,
        project: String,
        logStore: String,
        accessKeyId: String,
        accessKeySecret: String,
        securityToken: String,
        ip: String
    ) {
        // An exception while building the config or client is logged and swallowed, and client
        // keeps its previous value, so a failed first setUp leaves statistics a no-op.
        try {
            val config = LogProducerConfig(
                mContext,
                endpoint,
                project,
                logStore,
                accessKeyId,
                accessKeySecret,
                securityToken
            )
            config.setTopic("TOPIC")
            config.addTag("device_system", "android")
            config.setPacketLogBytes(1024 * 1024)
            config.setPacketLogCount(1024)
            config.setPacketTimeout(3000)
            // The in-memory buffer is capped at 64 * 1024 * 1024 = 67108864 bytes, and five
            // threads send packets.
            config.setMaxBufferLimit(64 * 1024 * 1024)
            config.setSendThreadCount(5)
            config.setPersistent(1)
            // The cache lives at filesDir/<packageName>_log_error.dat, apart from the _log.dat
            // file that LogHelper uses.
            config.setPersistentFilePath(mContext.filesDir.absolutePath + "/" + mContext.packageName + "_log_error.dat")
            config.setPersistentForceFlush(1)
            config.setPersistentMaxFileCount(10)
            config.setPersistentMaxFileSize(1024 * 1024)
            config.setPersistentMaxLogCount(65536)
            // Passing this registers onCall for the results of each send.
            client = LogProducerClient(config, this)
            clientIp = ip
        } catch (e: Exception) {
            Log.e("阿里云 error log", e.message.toString())
        }
    }

    /**
     * 发送统计日志
     *
     * @param params 统计日志里的字段列表
     */
    fun statistics(params: Map<String, String>?) {
        // Calls made before a successful setUp are dropped without any notice.
        if (client == null) return

        with(com.aliyun.sls.android.producer.Log()) {
            params?.forEach { putContent(it.key, it.value) }

            client!!.addLog(this)
        }

    }

    override fun onCall(
        resultCode: Int,
        reqId: String,
        errorMessage: String,
        logBytes: Int,
        compressedBytes: Int
    ) {
        // The result name, request id, error message, raw byte count and compressed byte count are
        // joined with single spaces.
        val res = String.format(
            "%s %s %s %s %s",
            LogProducerResult.fromInt(resultCode),
            reqId,
            errorMessage,
            logBytes,
            compressedBytes
        )
        Log.d("LogProducerCallback", res)
    }
}
