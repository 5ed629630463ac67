/*
 * Keeps one shared OBS client for a Flutter plugin and wraps setup, logging and uploads around it.
 * obsInit builds the client, the upload methods read it, and obsClose closes it and clears it.
 * Each upload method returns the object key at once while the transfer runs on a new thread.
 * Progress callbacks are posted to the main looper and sent through the caller's event sink as
 * maps of object name, transferred bytes and total bytes. Any upload called before a successful
 * obsInit, or after obsClose, returns an empty string.
 */
package com.dorrara.obs

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obs.services.LogConfigurator
import com.obs.services.ObsClient
import com.obs.services.ObsConfiguration
import com.obs.services.model.ProgressListener
import com.obs.services.model.ProgressStatus
import com.obs.services.model.PutObjectRequest
import com.obs.services.model.UploadFileRequest
import io.flutter.plugin.common.EventChannel
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL
import kotlin.concurrent.thread

object ObsHelper {

    /**
     * Shared by every method here; null until obsInit succeeds and again after a successful
     * obsClose.
     */
    var obsClient: ObsClient? = null

    var TAG = "ObsHelper"
    /**
     * Progress callbacks arrive on SDK worker threads, and Flutter event sinks must be called on
     * the main thread, so each callback is re-posted through this handler.
     */
    val uiThreadHandler = Handler(Looper.getMainLooper())
    /**
     * Returns true once a client is built and false if any step throws. If it fails, the
     * assignment is skipped, so any client from an earlier call stays in place.
     */
    fun obsInit(
        endPoint: String,
        accessKey: String,
        secretKey: String,
        securityToken: String,
        configParams: Map<String, Any>?
    ): Boolean {
        try {
            if (configParams != null) {
                // The 30 s socket and 10 s connect timeouts apply only in this branch; a null
                // configParams uses the endpoint-only constructor with the SDK's own defaults.
                val configuration = ObsConfiguration()
                // 设置Socket超时时间和连接超时时间
                configuration.socketTimeout = 30000
                configuration.connectionTimeout = 10000
                // 设置永久连接的空闲连接数
                if (configParams.containsKey("maxIdleConnections")) {
                    val maxIdleConnections = configParams["maxIdleConnections"]
                    // A value of another type throws ClassCastException here, which the outer
                    // catch turns into a false result.
                    configuration.maxIdleConnections = maxIdleConnections as Int
                }
                // 设置连接池中最大的HTTP连接数
                if (configParams.containsKey("maxConnections")) {
                    val maxConnections = configParams["maxConnections"]
                    configuration.maxConnections = maxConnections as Int
                }
                // 设置客户端重试连接的次数
                if (configParams.containsKey("maxErrorRetry")) {
                    val maxErrorRetry = configParams["maxErrorRetry"]
                    configuration.maxErrorRetry = maxErrorRetry as Int
                }
                // 设置是否启用校验自定义域名
                if (configParams.containsKey("cname")) {
                    val cname = configParams["cname"]
                    // A non-Boolean "cname" value fails the same way as the Int casts above.
                    configuration.isCname = cname as Boolean
                }
                // 设置endpoint, 可以是域名, 也可以是IP
                configuration.endPoint = endPoint
                obsClient = ObsClient(
                    accessKey, // 配置用户的证书和ID,可以从管理控制台获取
                    secretKey,
                    securityToken,
                    configuration
                )
            } else {
                obsClient = ObsClient(
                    accessKey, // 配置用户的证书和ID,可以从管理控制台获取
                    secretKey,
                    securityToken,
                    endPoint
                )
            }
        } catch (e: Exception) {
            return false
        }
        return true
    }

    // 日志开关
    fun obsEnableLog(enable: Boolean): Boolean {
        // Passing false leaves the current logging state as it is, and the method returns true
        // either way.
        if (enable) {
            LogConfigurator.enableLog()
        }
        return true
    }

    // level: 1 OFF, 2 TRACE, 3 DEBUG, 4 INFO, 5 WARN, 6 ERROR, 其它 WARN
    fun obsLoggingConfig(
        level: Int?,
        fileRolloverCount: Int?,
        fileSize: Int?,
        fileDir: String?
    ) {
        // Null or out-of-range levels fall to the else branch, so both level 7 and a missing level
        // give WARN.
        when (level) {
            1 -> LogConfigurator.setLogLevel(LogConfigurator.OFF)
            2 -> LogConfigurator.setLogLevel(LogConfigurator.TRACE)
            3 -> LogConfigurator.setLogLevel(LogConfigurator.DEBUG)
            4 -> LogConfigurator.setLogLevel(LogConfigurator.INFO)
            5 -> LogConfigurator.setLogLevel(LogConfigurator.WARN)
            6 -> LogConfigurator.setLogLevel(LogConfigurator.ERROR)
            else -> LogConfigurator.setLogLevel(LogConfigurator.WARN)
        }

        // A null argument leaves that SDK setting unchanged.
        if (fileRolloverCount != null) {
            LogConfigurator.setLogFileRolloverCount(fileRolloverCount)
        }
        if (fileSize != null) {
            LogConfigurator.setLogFileSize(fileSize)
        }
        if (fileDir != null) {
            LogConfigurator.setLogFileDir(fileDir)
        }
        // Logging is always switched on at the end, so calling this alone is enough to enable it.
        obsEnableLog(true)
    }

    /**
     * Returns false when there is no client or when close throws IOException; in the second case
     * the client field stays set.
     */
    fun obsClose(): Boolean {
        var closed = false
        if (obsClient != null) {
            try {
                // 关闭obsClient
                obsClient!!.close()
                obsClient = null
                closed = true
            } catch (e: IOException) {
            }
        }
        return closed
    }


    // 上传文件（监听进度）
    fun obsUploadFile(
        bucketName: String,
        objectName: String,
        localFile: String,
        listenerEvent: EventChannel.EventSink?
    ): String {
        if (obsClient != null) {
            try {
                val request: PutObjectRequest =
                    PutObjectRequest(bucketName, objectName)
                // The path is not checked here, so a missing file only shows up on the worker
                // thread, where it is logged.
                request.file = File(localFile)
                request.progressListener = object : ProgressListener {
                    override fun progressChanged(status: ProgressStatus) {
                        uiThreadHandler.post {
                            // The sink is the one passed in when the upload started, so progress
                            // is dropped if none was listening at that moment.
                            if (listenerEvent != null) {
                                val dic = mapOf(
                                    "objectName" to request.objectKey,
                                    "transferredBytes" to status.transferredBytes,
                                    "totalBytes" to status.totalBytes,
                                )
                                listenerEvent.success(dic)
                            }
                        }
                    }
                }
                // 每上传1MB数据反馈上传进度
                request.progressInterval = 1024 * 1024.toLong()
                // The thread starts and this method returns without waiting, so the putObject
                // result is discarded and failures are only logged.
                thread(start = true) {
                    try {
                        obsClient!!.putObject(request)
                    } catch (e: Exception) {
                        Log.d("上传失败", "obsUploadFile:  $e")
                    }
                }
                // A returned key means the upload was started, not that it finished.
                return request.objectKey
            } catch (e: Exception) {
                Log.e(TAG, e.message.toString())
                return ""
            }
        } else {
            return ""
        }
    }


    // 上传文件（根据链接地址）
    fun obsUploadUrl(bucketName: String, objectName: String, url: String): String {
        try {
            if (obsClient != null) {
                // The URL is opened on the calling thread, so a bad URL or connection error throws
                // here and yields an empty string; the open stream is then read by the worker
                // thread.
                val inputStream: InputStream = URL(url).openStream()
                thread(start = true) {
                    try {
                        obsClient!!.putObject(bucketName, objectName, inputStream)
                    } catch (e: Exception) {
                        Log.d("上传失败", "obsUploadUrl:  $e")
                    }
                }
                return objectName
            }
            return ""
        } catch (e: Exception) {
            return ""
        }
    }

    // 断点续传 （监听进度）
    fun obsUploadFileCheckPoint(
        bucketName: String,
        objectName: String,
        localFile: String,
        partSize: Int,
        taskNum: Int,
        listenerEvent: EventChannel.EventSink?
    ): String {
        if (obsClient != null) {
            // The file is split into parts of partSize bytes and sent by taskNum threads; for
            // example, a 25 MB file with 10 MB parts gives three parts of 10, 10 and 5 MB.
            val request: UploadFileRequest =
                UploadFileRequest(bucketName, objectName)
            // 待上传的本地文件
            request.uploadFile = localFile
            // 上传并发线程数
            request.taskNum = taskNum
            // 分段大小, 单位:字节
            request.partSize = partSize.toLong()
            // 设置进度监听
            request.progressListener = object : ProgressListener {
                override fun progressChanged(status: ProgressStatus) {
                    uiThreadHandler.post {
                        if (listenerEvent != null) {
                            val dic = mapOf(
                                "objectName" to objectName,
                                "transferredBytes" to status.transferredBytes,
                                "totalBytes" to status.totalBytes,
                            )

                            listenerEvent.success(dic)
                        }
                    }
                }
            }
            // 每上传1MB数据反馈上传进度
            request.progressInterval = 1024 * 1024.toLong()
            // The checkpoint records finished parts, so a later call for the same file and object
            // can resume instead of starting again.
            request.isEnableCheckpoint = true
            // This catch only sees failures to start the thread. Errors from uploadFile are caught
            // and logged on the new thread.
            try {
                thread(start = true) {
                    try {
                        obsClient!!.uploadFile(request)
                    } catch (e: Exception) {
                        Log.d("上传失败", "obsUploadFileCheckPoint:  $e")
                    }
                }
                return request.objectKey
            } catch (e: Exception) {
                return ""
            }
        } else {
            return ""
        }
    }
}
