/*
 * Drives the obs channel against a local ObsServer, which stores each uploaded object as a file
 * under objects/<bucket>/<key> in a temporary folder. Before each test a server starts on a free
 * port, the static client is cleared, a fresh messenger is attached and a sink collects the maps
 * sent on obs_progress_listener. Upload calls answer the object name at once and transfer on other
 * threads. awaitUpload polls the stored file and the events, idling the main looper so posted
 * events arrive. Photo and video info come from Android's bitmap decoder and Robolectric's
 * metadata retriever.
 */
package com.dorrara.obs

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Looper
import com.dorrara.example.Host
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import obs_server.ObsServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ObsPluginTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: HttpServer
    private lateinit var messenger: BinaryMessenger
    /**
     * The sink below fills this list only while idle() runs posted events, so it is filled and
     * read on the test thread.
     */
    private val events = mutableListOf<Map<*, *>>()
    /**
     * 2,500,000 random bytes, created once per test on first use. This is more than two 1 MiB
     * parts, and random bytes decode as no video.
     */
    private val local by lazy { folder.newFile("local.bin").apply { writeBytes(Random.nextBytes(2_500_000)) } }

    @Before
    fun start() {
        // Port 0 picks a free port, and init reads it back from server.address.
        server = ObsServer.start(0, folder.newFolder("objects"))
        // Clearing the static client makes each test start with no client, which the first
        // obsClose and uploadsAnswerEmptyWithoutClient rely on.
        ObsHelper.obsClient = null
        messenger = Host.attach(RuntimeEnvironment.getApplication())
        messenger.listen("obs_progress_listener", null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events += event as Map<*, *>
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = Unit
            override fun endOfStream() = Unit
        })
    }

    @After
    fun stop() {
        server.stop(0)
    }

    private fun call(method: String, arguments: Any? = null) = Host.call(messenger, "obs", method, arguments).value

    /**
     * more is added last, so an entry in it replaces a default with the same key.
     */
    private fun init(more: Map<String, Any> = emptyMap()) = call("obsInit", mapOf(
        "endPoint" to "http://127.0.0.1:${server.address.port}", "accessKey" to "ak", "secretKey" to "sk",
        "securityToken" to "token"
    ) + more)

    /** Waits for the object to hold the local file's bytes and, where asked, for its last progress event. */
    private fun awaitUpload(key: String, progress: Boolean) {
        val stored = File(folder.root, "objects/bucket/$key")
        val expected = local.readBytes()
        val deadline = System.currentTimeMillis() + 30_000
        // A partly written object does not count. With progress, some event for this key must also
        // give transferredBytes equal to the file length as a Long; an Int 2500000 would not be
        // equal to it.
        fun done() = stored.isFile && stored.readBytes().contentEquals(expected) &&
            (!progress || events.any { it["objectName"] == key && it["transferredBytes"] == local.length() })
        // Idling after each sleep delivers progress events. After 30 s the asserts below report
        // what was actually stored.
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertArrayEquals(expected, stored.readBytes())
        // The last event for this key must give the whole file length as totalBytes.
        if (progress) assertEquals(local.length(), events.last { it["objectName"] == key }["totalBytes"])
    }

    @Test
    fun clientInitCloseAndLogging() {
        // With no client yet, obsClose answers false.
        assertEquals(false, call("obsClose"))
        assertEquals(true, init())
        assertEquals(true, call("obsEnableLog", mapOf("enable" to true)))
        val logDir = folder.newFolder("logs").path
        val config = mapOf("level" to 6, "fileRolloverCount" to 2, "fileSize" to 4096, "fileDir" to logDir)
        // obsLoggingConfig answers with Unit rather than a boolean.
        assertEquals(Unit, call("obsLoggingConfig", config))
        assertEquals(true, call("obsClose"))
    }

    @Test
    fun obsInitWithConfigParamsTakesIntsAndRefusesOtherValues() {
        val params = mapOf("maxIdleConnections" to 2, "maxConnections" to 4, "maxErrorRetry" to 1, "cname" to false)
        assertEquals(true, init(mapOf("configParams" to params)))
        // The string "4" where an Int is expected makes obsInit answer false.
        assertEquals(false, init(mapOf("configParams" to mapOf("maxConnections" to "4"))))
    }

    @Test
    fun uploadsAnswerEmptyWithoutClient() {
        val args = mapOf("bucketName" to "bucket", "objectName" to "a.bin", "localFile" to local.path, "url" to local.toURI().toString())
        // With no client, every upload method answers an empty string instead of the object name.
        assertEquals("", call("obsUploadFile", args))
        assertEquals("", call("obsUploadUrl", args))
        assertEquals("", call("obsUploadFileCheckPoint", args))
    }

    @Test
    fun uploadFileStoresTheFileAndReportsProgress() {
        init()
        assertEquals("a.bin", call("obsUploadFile", mapOf("bucketName" to "bucket", "objectName" to "a.bin", "localFile" to local.path)))
        awaitUpload("a.bin", progress = true)
    }

    @Test
    fun uploadUrlStoresWhatTheUrlGives() {
        init()
        // The url is the local file's file: URI, so what it yields can be compared with local. No
        // progress events are expected for this upload.
        val args = mapOf("bucketName" to "bucket", "objectName" to "u.bin", "url" to local.toURI().toString())
        assertEquals("u.bin", call("obsUploadUrl", args))
        awaitUpload("u.bin", progress = false)
    }

    @Test
    fun resumableUploadStoresThePartsInOrderAndReportsProgress() {
        init()
        // 1 MiB parts on two tasks: 2,500,000 bytes give parts of 1,048,576, 1,048,576 and 402,848
        // bytes, and the stored object must join them in order.
        val args = mapOf(
            "bucketName" to "bucket", "objectName" to "c.bin", "localFile" to local.path,
            "partSize" to 1024 * 1024, "taskNum" to 2
        )
        assertEquals("c.bin", call("obsUploadFileCheckPoint", args))
        awaitUpload("c.bin", progress = true)
    }

    @Test
    fun backgroundUploadFailuresStayInTheirThreads() {
        // Collects exceptions that no thread caught. The list is safe to add to from the upload
        // threads.
        val uncaught = CopyOnWriteArrayList<Throwable>()
        val before = Thread.getAllStackTraces().keys
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            // With maxErrorRetry 0, a failed request is not retried, so the threads end quickly.
            init(mapOf("configParams" to mapOf("maxErrorRetry" to 0)))
            // Once the server stops, the background requests fail, but the calls below still
            // answer their object names.
            server.stop(0)
            val args = mapOf("bucketName" to "bucket", "localFile" to local.path, "url" to local.toURI().toString())
            assertEquals("u.bin", call("obsUploadUrl", args + ("objectName" to "u.bin")))
            assertEquals("c.bin", call("obsUploadFileCheckPoint", args + ("objectName" to "c.bin")))
            val deadline = System.currentTimeMillis() + 30_000
            // Waits up to 30 s for every non-daemon thread started during the test, so their
            // failures happen while the handler is still set.
            while (Thread.getAllStackTraces().keys.any { it.isAlive && !it.isDaemon && it !in before } &&
                System.currentTimeMillis() < deadline) Thread.sleep(50)
        } finally {
            // Resetting the handler to null keeps exceptions from later tests out of this list.
            Thread.setDefaultUncaughtExceptionHandler(null)
        }
        // An empty list means each upload thread dealt with its own failure.
        assertEquals(emptyList<Throwable>(), uncaught)
    }

    @Test
    fun photoInfoAsTheDecoderReportsIt() {
        val photo = folder.newFile("photo.png")
        // NATIVE graphics mode makes compress write a real 7 by 5 PNG for the plugin to decode.
        photo.outputStream().use { Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val info = call("getPhotoInfo", mapOf("url" to photo.path))
        assertEquals(mapOf("width" to 7, "height" to 5, "mimeType" to "image/png", "format" to "png"), info)
    }

    @Test
    fun videoInfoFromTheRetrieverAndNullWhenUnreadable() {
        // The random bytes hold no video metadata, so the answer is null.
        assertNull(call("getVideoInfo", mapOf("url" to local.path)))
        val video = folder.newFile("clip.mp4").path
        // Robolectric's retriever answers only the metadata registered for this data source.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video), MediaMetadataRetriever.METADATA_KEY_DURATION, "2500")
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4")
        val info = call("getVideoInfo", mapOf("url" to video))
        // A retriever duration of 2500 comes back as the Long 2,500,000, which is 1000 times
        // larger.
        assertEquals(mapOf("duration" to 2_500_000L, "mimeType" to "video/mp4", "format" to "mp4"), info)
    }
}
