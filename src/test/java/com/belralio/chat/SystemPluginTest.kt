/*
 * Exercises the System plugin through the web layer: updates downloaded from the local test
 * server, version and base url, and opening and copying files through content uris. It also covers
 * Sentry setup, file checks, media scanning, saving to the gallery, folder creation and writing to
 * the app log. Documents is a content provider that one test registers so that a content uri can
 * be copied.
 */
package com.belralio.chat

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A document provider: each uri's last segment is its name, and its content is cacheDir/doc.txt. */
class Documents : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, "doc.txt"), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

class SystemPluginTest : WebLayer() {
    /**
     * Waits for the first appUpdate event in the given state, skipping events in other states.
     */
    private fun update(state: String) = waitFor { events("appUpdate").firstOrNull { it.getString("state") == state } }

    @Test
    fun showUpdateDownloadsTheUpdateWithEvents() {
        // The call itself only returns result true. The file and its progress come as appUpdate
        // events: start first, progress up to 100, then success with filePath.
        assertTrue(data("System", "showUpdate", """{"url":"${Served.url}/file","versionCode":152}""").getBoolean("result"))
        val success = update("success")
        assertArrayEquals(Served.bytes, File(success.getString("filePath")).readBytes())
        val states = events("appUpdate").map { it.getString("state") }
        assertEquals("start", states.first())
        assertEquals(100.0, events("appUpdate").last { it.getString("state") == "progress" }.getDouble("progress"), 0.0)
    }

    @Test
    fun showUpdateOfAMissingUpdateReportsAnError_noUrlRejects() {
        call("System", "showUpdate", """{"url":"${Served.url}/missing"}""")
        // A 404 reaches the page as an appUpdate error event whose message holds the status, while
        // a call with no url is rejected outright.
        assertTrue(update("error").getString("message").contains("404"))
        assertEquals("url is required", error("System", "showUpdate").getString("message"))
    }

    @Test
    fun getAppVersionAndGetBaseUrl() {
        val version = data("System", "getAppVersion")
        assertEquals("4.4.1", version.getString("name"))
        // The version code comes back as a string, and baseUrl is the bridge config's server url.
        assertEquals("151", version.getString("code"))
        assertEquals("release", version.getString("env"))
        assertEquals(activity.bridge.config.serverUrl, data("System", "getBaseUrl").opt("baseUrl"))
    }

    @Test
    fun openFileViewsTheFileWithItsType_noViewerRejects() {
        val options = """{"file":"${file("a b.pdf").apply { writeText("pdf") }.toURI()}","type":"application/pdf"}"""
        assertTrue(call("System", "openFile", options).getBoolean("success"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/pdf", intent.action to intent.type)
        // The intent's data uri must read back the file's content, and read permission on it is
        // granted to the viewer.
        assertEquals("pdf", activity.contentResolver.openInputStream(intent.data!!)!!.reader().readText())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // From here on, an intent with no matching activity makes startActivity throw, so the same
        // call is rejected.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(call("System", "openFile", options).getBoolean("success"))
    }

    @Test
    fun getFilePathFromContentUriCopiesTheContent_aBadNameRejects() {
        Robolectric.setupContentProvider(Documents::class.java, "docs")
        file("doc.txt").writeText("content")
        val copy = File(activity.filesDir, "report.txt")
        assertEquals("file://${copy.path}", data("System", "getFilePathFromContentUri", """{"uri":"content://docs/d/report.txt"}""").getString("file"))
        assertEquals("content", copy.readText())
        // A display name of .. is refused with an error instead of being copied.
        assertEquals("无法获取文件", error("System", "getFilePathFromContentUri", """{"uri":"content://docs/d/.."}""").getString("message"))
    }

    @Test
    fun initMobileTrackerStartsSentry_setUserInfoSetsItsUser() {
        // Writes app.log first, so there is a log file for beforeSend to attach.
        call("System", "nlog", """{"messages":["started"]}""")
        call("System", "initMobileTracker")
        val options = Sentry.getCurrentHub().options
        assertEquals("https://examplePublicKey@o0.ingest.sentry.io/0", options.dsn)
        assertEquals(1.0, options.experimental.sessionReplay.errorSampleRate!!, 0.0)
        val hint = Hint()
        // beforeSend keeps an error-level event and adds app.log to its hint as an attachment, but
        // drops a debug-level event by returning null.
        assertTrue(options.beforeSend!!.execute(SentryEvent().apply { level = SentryLevel.ERROR }, hint) != null)
        assertEquals(listOf(File(activity.filesDir, "app.log").path), hint.attachments.map { it.pathname })
        assertNull(options.beforeSend!!.execute(SentryEvent().apply { level = SentryLevel.DEBUG }, Hint()))

        // The user's id comes from _id and the username from name.
        call("System", "setUserInfo", """{"_id":"u1","name":"Ann"}""")
        Sentry.configureScope { assertEquals("u1" to "Ann", it.user!!.id to it.user!!.username) }
        // Closing stops the started hub from carrying into later tests.
        Sentry.close()
    }

    @Test
    fun checkFileExists() {
        val exists = { path: String -> data("System", "checkFileExists", """{"path":"$path"}""").getBoolean("result") }
        assertTrue(exists(file("here").apply { writeText("") }.toURI().toString()))
        assertFalse(exists(file("gone").toURI().toString()))
        // A string that is not a uri gives false instead of a rejection.
        assertFalse(exists("not a uri"))
    }

    @Test
    fun scanFileResolvesOnceScanned_aBadPathRejects() {
        assertTrue(call("System", "scanFile", """{"path":"${file("a.png").toURI()}"}""").getBoolean("success"))
        // The MediaScanner shadow reports each path scanned at once, while a relative path is
        // rejected.
        assertFalse(call("System", "scanFile", """{"path":"relative/a.png"}""").getBoolean("success"))
    }

    @Test
    fun saveFile2GalleryCopiesIntoTheDcimFolder() {
        val source = file("clip.mp4").apply { writeText("video") }
        val options = """{"path":"${source.toURI()}","modifyTime":1700000000000,"folderName":"Chat"}"""
        // The copy goes under DCIM in folderName and keeps the source's file name.
        val copy = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Chat/clip.mp4")
        assertEquals(copy.path, data("System", "saveFile2Gallery", options).getString("filePath"))
        assertEquals("video", copy.readText())
        // modifyTime, in milliseconds, becomes the copy's last-modified time.
        assertEquals(1700000000000, copy.lastModified())
    }

    @Test
    fun mkdirIfNotExistsCreatesThePath() {
        val target = File(activity.cacheDir, "a b/c")
        // The path is given with a raw space and returned with the space encoded as %20.
        assertEquals("file://${activity.cacheDir}/a%20b/c", data("System", "mkdirIfNotExists", """{"path":"file://$target"}""").getString("path"))
        assertTrue(target.exists())
    }

    @Test
    fun nlogWritesToTheAppLog() {
        call("System", "nlog", """{"messages":["one","two"],"type":"Warn","label":"Page"}""")
        call("System", "nlog", """{"messages":["three"]}""")
        val log = File(activity.filesDir, "app.log").readText()
        assertTrue(log, log.contains("[Page-Warn]: one\n\ttwo\n"))
        // Without type and label, the line is tagged Render-Info.
        assertTrue(log, log.contains("[Render-Info]: three\n"))
    }
}
