/*
 * Connects the "obs" method channel to ObsHelper and the "obs_progress_listener" event channel to
 * upload progress. onAttachedToEngine must run first to create both channels. onMethodCall then
 * sends each call by method name, converts its arguments and replies with the helper's result, and
 * it also reads image and video metadata from local paths. The only shared state is the event
 * sink: onListen sets it and onCancel clears it. Each upload call passes on the sink current at
 * that moment, so Dart sees progress only if it was listening before the upload began.
 */
package com.dorrara.obs

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.Log
import android.webkit.MimeTypeMap
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class ObsPlugin : FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler {

    private lateinit var channel: MethodChannel
    private lateinit var eventChannel: EventChannel
    var TAG = "ObsPlugin"
    /**
     * Non-null only between onListen and onCancel, and read by the three upload branches.
     */
    private var eventSink: EventSink? = null
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "obs")
        eventChannel =
            EventChannel(flutterPluginBinding.binaryMessenger, "obs_progress_listener")
        channel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "obsInit" -> {
                // toString turns a missing argument into the text "null" instead of failing here.
                val endPoint = call.argument<Any?>("endPoint").toString()
                val accessKeyId = call.argument<Any?>("accessKey").toString()
                val accessKeySecret = call.argument<Any?>("secretKey").toString()
                val securityToken = call.argument<Any?>("securityToken").toString()
                // A null map sends obsInit down its default-configuration path.
                val configParams = call.argument<Map<String, Any>?>("configParams")
                val initOk = ObsHelper.obsInit(
                    endPoint,
                    accessKeyId,
                    accessKeySecret,
                    securityToken,
                    configParams
                )
                result.success(initOk)
            }
            "obsClose" -> {
                val closed = ObsHelper.obsClose()
                result.success(closed)
            }
            "obsEnableLog" -> {
                val enable = call.argument<Boolean>("enable")
                // Comparing with true maps a missing or null argument to false.
                val enabled = ObsHelper.obsEnableLog(enable == true)
                result.success(enabled)
            }
            "obsLoggingConfig" -> {
                val level = call.argument<Int?>("level")

                val fileRolloverCount = call.argument<Int?>("fileRolloverCount")
                val fileSize = call.argument<Int?>("fileSize")
                val fileDir = call.argument<String?>("fileDir")
                ObsHelper.obsLoggingConfig(level, fileRolloverCount, fileSize, fileDir)
                result.success(Unit)
            }
            "obsUploadFile" -> {
                val bucketName = call.argument<Any>("bucketName").toString()
                val objectName = call.argument<Any>("objectName").toString()
                val localFile = call.argument<Any>("localFile").toString()
                val objectNameLocal = ObsHelper.obsUploadFile(bucketName, objectName, localFile, eventSink)
                result.success(objectNameLocal)
            }
            "obsUploadUrl" -> {
                val bucketName = call.argument<Any>("bucketName").toString()
                val objectName = call.argument<Any>("objectName").toString()
                val url = call.argument<Any>("url").toString()
                val objectNameLocal = ObsHelper.obsUploadUrl(bucketName, objectName, url)
                result.success(objectNameLocal)
            }
            "obsUploadFileCheckPoint" -> {
                val bucketName = call.argument<Any>("bucketName").toString()
                val objectName = call.argument<Any>("objectName").toString()
                val localFile = call.argument<Any>("localFile").toString()
                // Defaults are 10 * 1024 * 1024 = 10485760 bytes per part and 5 threads.
                val partSize = call.argument<Int?>("partSize") ?: 10 * 1024 * 1024
                val taskNum = call.argument<Int?>("taskNum") ?: 5
                val objectNameLocal = ObsHelper.obsUploadFileCheckPoint(bucketName, objectName, localFile, partSize, taskNum,eventSink)
                result.success(objectNameLocal)
            }
            "getPhotoInfo" -> {
                // A missing url becomes an empty path, which getPhotoInfo and getVideoInfo handle
                // in their own ways.
                val path = call.argument<String?>("url")?:""
                Log.d("图片路径", "onMethodCall: path $path")
                val infoDic = getPhotoInfo(path)
                result.success(infoDic)
            }
            "getVideoInfo" -> {
                val path = call.argument<String?>("url")?:""
                Log.d("视频路径", "onMethodCall: path $path")
                val infoDic = getVideoInfo(path)
                result.success(infoDic)
            }
            else -> {
                result.notImplemented()
            }
        }
    }


    /**
     * Channels stop routing here; the event sink is cleared only by onCancel.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
    }

    override fun onListen(arguments: Any?, events: EventSink?) {
        // The stored sink is handed to uploads started after this point.
        eventSink = events!!
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }


    fun getPhotoInfo(path: String): Map<String, Any?>? {
        var result: HashMap<String, Any?>? = null
        try{

            val opt = BitmapFactory.Options()
            opt.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, opt)
            // With inJustDecodeBounds only the header is read and no pixels are allocated; if
            // decoding fails, outWidth and outHeight are -1 and outMimeType stays null.
            val width = opt.outWidth
            val height = opt.outHeight
            val mimeType = opt.outMimeType
            // Takes the text after the last dot, so "a/b.jpg" gives "jpg"; with no dot,
            // lastIndexOf gives -1, and the +1 makes it return the whole path.
            val format = path.substring(path.lastIndexOf(".") + 1)
            result = HashMap()
            result["width"] = width
            result["height"] = height
            result["mimeType"] = mimeType
            result["format"] = format
            Log.d("图片信息", "onMethodCall: infoDic $result ")
        }catch (e: Exception){
            e.printStackTrace()
        }
        // Null only if something in the try block threw; otherwise a map is returned, even for an
        // unreadable file.
        return result
    }

    fun getVideoInfo(path: String?): Map<String, Any?>? {
        val retriever = MediaMetadataRetriever()
        var result: HashMap<String, Any?>? = null
        //获取时长（转换为微秒）
        try {
            //设置数据源
            retriever.setDataSource(path)
            //毫秒
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            val mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
            // Maps the MIME type to an extension, so "video/mp4" gives "mp4"; an unknown or null
            // type gives null.
            val format = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
            // Duration is in milliseconds, so "1500" becomes 1500000. A missing duration throws
            // NullPointerException and a non-numeric one throws NumberFormatException; both are
            // RuntimeExceptions, so the method returns null.
            val videoDurationTimeLong = duration!!.toLong() * 1000
            result = HashMap()
            result["duration"] = videoDurationTimeLong
            result["mimeType"] = mimeType
            result["format"] = format
            Log.d("视频信息", "onMethodCall: infoDic $result ")
        } catch (ex: RuntimeException) {
            // 处理或忽略
            ex.printStackTrace()
        } finally {
            try {
                // Runs on every path so the retriever's native resources are freed even when
                // reading metadata fails.
                retriever.release()
            } catch (ex: RuntimeException) {
                // 忽略失败
                ex.printStackTrace()
            }
        }
        return  result
    }
}
