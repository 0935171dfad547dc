/*
 * Checks three small helpers on Robolectric without a web layer: encodeURI's escaping, the
 * Logger's file format and its 2 MB rotation into app.old.log, and DeviceDetector's matching of
 * text against Build fields.
 */
package com.belralio.chat

import com.belralio.chat.utils.encodeURI
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import unnamed.DeviceDetector
import unnamed.DeviceDetector.DeviceField
import unnamed.Logger

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun encodeURIEscapesLikeJavaScript() {
        // Spaces and non-ASCII characters become UTF-8 escapes, and URI delimiters stay. A valid
        // escape such as %20 is kept, while a % without two hex digits becomes %25.
        assertEquals("file:///a%20b/%E5%9B%BE.png?x=%20&y=%25zz#t", encodeURI("file:///a b/图.png?x=%20&y=%zz#t"))
        assertEquals("100%25", encodeURI("100%"))
        assertThrows(Exception::class.java) { encodeURI(null) }
    }

    @Test
    fun loggerRotatesPast2MbAndListsTheCurrentFileFirst() {
        val context = RuntimeEnvironment.getApplication()
        Logger.initialize(context, "T")
        val log = File(context.filesDir, "app.log")
        val old = File(context.filesDir, "app.old.log")
        Logger.warn("a", "b")
        // A call writes its label and level, then the first message, then each further message on
        // a tab-indented line.
        assertTrue(log.readText().endsWith("[T-Warn]: a\n\tb\n"))
        assertEquals(listOf(log), Logger.getLogFiles())

        log.writeText("x".repeat(2 * 1024 * 1024))
        // The write made when the file holds exactly 2 MB still appends; the next write moves the
        // file to app.old.log and starts a new app.log.
        Logger.info("still here")
        assertEquals(listOf(log), Logger.getLogFiles())
        Logger.info("rotated")
        assertEquals(listOf(log, old), Logger.getLogFiles())
        assertTrue(old.readText().endsWith("still here\n"))
        assertTrue(log.readText().endsWith("[T-Info]: rotated\n") && log.length() < 100)
    }

    @Test
    fun deviceDetectorMatchesSubstringsOfTheCheckedFields() {
        ShadowBuild.setBrand("Honor-Magic")
        ShadowBuild.setHardware("kirin")
        // Patterns are trimmed and matched case-insensitively as substrings. By default the brand
        // is checked but the hardware is not, and an empty field set matches nothing.
        assertTrue(DeviceDetector.isDeviceMatch(arrayOf(" HONOR ")))
        assertFalse(DeviceDetector.isDeviceMatch(arrayOf("honor"), emptySet()))
        assertFalse(DeviceDetector.isDeviceMatch(arrayOf("kirin")))
        assertTrue(DeviceDetector.isDeviceMatch(arrayOf("kirin"), setOf(DeviceField.HARDWARE)))
        assertEquals("Honor-Magic", DeviceDetector.getAllDeviceInfo()["brand"])
        assertEquals("brand: Honor-Magic", DeviceDetector.printDeviceInfo().lines()[1])
    }
}
