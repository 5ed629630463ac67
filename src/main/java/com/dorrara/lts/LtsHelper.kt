/*
 * Keeps one HiAnalytics instance and the LTS target (region, project, log group, log stream) for
 * the whole process. ltsInit must run first: it creates the instance once and fills each target
 * field only from its first non-null value. log then builds an HALogConfig from those fields to
 * write a line, while setChannel and event pass straight to the instance. Each call returns false
 * instead of throwing when the instance is missing or the SDK call fails.
 */
package com.dorrara.lts

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.huawei.hms.analytics.HiAnalytics
import com.huawei.hms.analytics.HiAnalyticsInstance
import com.huawei.hms.analytics.HiAnalyticsTools
import com.huawei.hms.analytics.type.HALogConfig

object LtsHelper {
    var TAG = "LtsHelper"
    /**
     * These fields are set once by ltsInit and never replaced, so a later ltsInit with new values
     * leaves the old ones in place.
     */
    lateinit var region: String
    lateinit var projectId: String
    lateinit var groupId: String
    lateinit var streamId: String
    private var instance: HiAnalyticsInstance? = null

    /**
     * 初始化华为分析服务，并保存首次传入的LTS配置
     *
     * @param region    区域
     * @param projectId 项目ID
     * @param groupId   日志组ID
     * @param streamId  日志流ID
     * @return 是否初始化成功
     */
    fun ltsInit(
        context: Context,
        region: String?,
        projectId: String?,
        groupId: String?,
        streamId: String?
    ): Boolean {
        try {
            // Log output is enabled and the instance is fetched only on the first call, and later
            // calls reuse it.
            if (instance == null) {
                HiAnalyticsTools.enableLog()
                instance = HiAnalytics.getInstance(context)
            }
            // For example, ltsInit with region null and then with "r" sets region to "r", and a
            // third call with another region still keeps "r".
            if (region != null && !this::region.isInitialized) {
                this.region = region
            }
            if (projectId != null && !this::projectId.isInitialized) {
                this.projectId = projectId
            }
            if (groupId != null && !this::groupId.isInitialized) {
                this.groupId = groupId
            }
            if (streamId != null && !this::streamId.isInitialized) {
                this.streamId = streamId
            }
            Log.e(LtsHelper.TAG, "华为云初始化成功")
            // The result is true even when some target fields are still unset, and log then fails
            // on them.
            return true
        } catch (e: java.lang.Exception) {
            Log.e(LtsHelper.TAG, "华为云初始化失败 ${e.message}")
        }
        return false
    }

    /**
     * 设置channel
     *
     * @param channelName 渠道名
     * @return 是否已初始化
     */
    fun setChannel(channelName: String?): Boolean {
        // The result tells the caller whether ltsInit has created the instance, not whether the
        // SDK accepted the channel.
        if (instance != null) {
            instance!!.setChannel(channelName)
            return true
        }
        return false
    }

    /**
     * 上传LTS日志
     *
     * @param params  日志标签
     * @param content 日志内容
     */
    fun log(params: Map<String, String?>?, content: String): Boolean {
        if (instance != null) {
            try {
                val halogConfig = HALogConfig()
                // If ltsInit never set one of these fields, reading it throws
                // UninitializedPropertyAccessException, and the catch below returns false.
                halogConfig.setRegion(region)
                halogConfig.setProjectId(projectId)
                halogConfig.setLogGroupId(groupId)
                halogConfig.setLogStreamId(streamId)
                halogConfig.setTags(params)
                instance!!.writeLog(halogConfig, content)
                return true
            } catch (e: java.lang.Exception) {
                Log.e(TAG, "华为云上传log出错了 $e")
            }
        }
        return false
    }


    /**
     * 上传事件
     *
     * @param eventName 事件名
     * @param params    事件参数
     */
    fun event(eventName: String, params: Map<String, String?>?): Boolean {
        if (instance != null) {
            val bundle = Bundle()
            // map is used only for its side effect, and null values are stored as null strings. A
            // null params gives an empty Bundle.
            params?.map { bundle.putString(it.key, it.value) }
            try {
                instance!!.onEvent(eventName, bundle)
                return true
            } catch (e: java.lang.Exception) {
                Log.e(TAG, "华为云上传event出错了 $e")
            }
        }
        return false
    }
}
