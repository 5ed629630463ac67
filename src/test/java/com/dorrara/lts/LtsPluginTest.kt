/*
 * Calls the lts channel and checks the answers together with the lines written under the
 * HiAnalytics log tag. Test a covers calls made before any ltsInit and an ltsInit given only a
 * region. Test b gives all four ids and expects channel, log and event calls to each log one line.
 * Because the helper's instance lives for the whole process, b runs on whatever a left behind.
 */
package com.dorrara.lts

import com.dorrara.example.Host
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** LtsHelper keeps its analytics instance for the process, so the calls before ltsInit run first. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LtsPluginTest {
    private lateinit var messenger: BinaryMessenger

    @Before
    fun attach() {
        messenger = Host.attach(RuntimeEnvironment.getApplication())
    }

    private fun call(method: String, arguments: Any?) = Host.call(messenger, "lts", method, arguments).value

    @Test
    fun a_callsBeforeLtsInitAnswerFalseAndSoDoesLogWithoutEveryId() {
        assertEquals(false, call("setChannel", mapOf("channelName" to "store")))
        assertEquals(false, call("log", mapOf("params" to mapOf("k" to "v"), "content" to "hello")))
        assertEquals(false, call("event", mapOf("eventName" to "open", "params" to mapOf("k" to "v"))))
        // Calls made before init are refused without writing anything under HiAnalytics.
        assertEquals(emptyList<Any>(), ShadowLog.getLogsForTag("HiAnalytics"))
        // ltsInit with only a region answers true and enables logging. log still answers false,
        // because projectId, groupId and streamId are missing.
        assertEquals(true, call("ltsInit", mapOf("region" to "cn-north-4")))
        assertEquals(false, call("log", mapOf("params" to mapOf("k" to "v"), "content" to "hello")))
        assertEquals(listOf("log enabled"), ShadowLog.getLogsForTag("HiAnalytics").map { it.msg })
    }

    @Test
    fun b_afterLtsInitCallsReachAnalytics() {
        val ids = mapOf("region" to "cn-north-4", "projectId" to "p1", "groupId" to "g1", "streamId" to "s1")
        // This second ltsInit, now with all four ids, is the one that lets log succeed.
        assertEquals(true, call("ltsInit", ids))
        assertEquals(true, call("setChannel", mapOf("channelName" to "store")))
        assertEquals(true, call("log", mapOf("params" to mapOf("k" to "v"), "content" to "hello")))
        assertEquals(true, call("event", mapOf("eventName" to "open", "params" to mapOf("k" to "v"))))
        // The log line carries the ids from ltsInit, the params as tags and the content text. The
        // event's params arrive as a Bundle.
        assertEquals(
            listOf(
                "channel store",
                "log region=cn-north-4 project=p1 group=g1 stream=s1 tags={k=v} hello",
                "event open Bundle[{k=v}]"
            ),
            ShadowLog.getLogsForTag("HiAnalytics").map { it.msg }
        )
    }
}
