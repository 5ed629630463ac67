/*
 * Checks the data-service LogHelper and LogErrorHelper. Each one writes statistics as JSON to its
 * own file in filesDir, named after the package, and the error helper also reports every send
 * through LogProducerCallback, which is observed here as one log line per send. Both setUp methods
 * take the same seven values in the same order, so one loop configures both.
 */
package com.dorrara.fusion.data_service.log

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DataServiceLogTest {
    @Test
    fun helpersWriteStatisticsToTheirStoresAndErrorHelperReportsEachSend() {
        val app = RuntimeEnvironment.getApplication()
        val log = LogHelper.getInstance(app)
        val errorLog = LogErrorHelper.getInstance(app)
        // Later getInstance calls give back the object made by the first one.
        assertSame(log, LogHelper.getInstance(app))
        for (helper in listOf(log::setUp, errorLog::setUp)) {
            helper("https://cn-hangzhou.log.example", "fusion", "events", "id", "secret", "token", "10.0.0.9")
        }
        log.statistics(mapOf("page" to "home"))
        errorLog.statistics(mapOf("error" to "timeout"))

        // Besides the given fields, the line carries a __tag__:device_system field with the value
        // "android".
        val stored = File(app.filesDir, "com.dorrara.fusion.an_log.dat").readText()
        assertTrue(stored, stored.contains("\"page\":\"home\"") && stored.contains("\"__tag__:device_system\":\"android\""))
        val errors = File(app.filesDir, "com.dorrara.fusion.an_log_error.dat").readLines()
        assertEquals(1, errors.size)
        assertTrue(errors[0], errors[0].contains("\"error\":\"timeout\""))
        val reports = ShadowLog.getLogsForTag("LogProducerCallback").map { it.msg }
        assertEquals(1, reports.size)
        assertTrue(reports[0], reports[0].startsWith("LOG_PRODUCER_OK "))
        // Both byte counts equal the stored line's length plus one for its line break, so a
        // 40-character line ends the report with " 41 41".
        assertTrue(reports[0], reports[0].endsWith(" ${errors[0].length + 1} ${errors[0].length + 1}"))
    }
}
