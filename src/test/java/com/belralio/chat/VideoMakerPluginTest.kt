/*
 * Exercises the VideoMaker plugin through the web layer: media permission checks and requests,
 * cache folder cleanup, and writing base64 and split images to files. It also covers downloads
 * from the local test server and FFmpeg runs with progress, failure and cancellation. Permission
 * requests are answered by hand through the activity's onRequestPermissionsResult, and long tasks
 * are awaited through their responses.
 */
package com.belralio.chat

import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class VideoMakerPluginTest : WebLayer() {
    /**
     * The three media read permissions that the storage alias asks for in these tests.
     */
    private val media = arrayOf(READ_MEDIA_IMAGES, READ_MEDIA_AUDIO, READ_MEDIA_VIDEO)

    @Test
    fun checkPermissionsWhenGranted() {
        shadowOf(activity.application).grantPermissions(*media)
        assertTrue(data("VideoMaker", "checkPermissions", """{"alias":"storage"}""").getBoolean("result"))
    }

    @Test
    fun checkPermissionsAsksForStorage13AndResolvesTheAnswer() {
        val id = post("VideoMaker", "checkPermissions", """{"alias":"storage"}""")
        val request = waitFor { shadowOf(activity).lastRequestedPermission }
        assertEquals(media.toSet(), request.requestedPermissions.toSet())
        shadowOf(activity.application).grantPermissions(*media)
        // The grants are set on the application and also delivered as the request's result, with
        // three granted entries for the three permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3) { PERMISSION_GRANTED })
        assertTrue(response(id).getJSONObject("data").getBoolean("result"))
    }

    @Test
    fun clearCacheFolderAndPrepareDeleteTheirFoldersAndTmp() {
        val folders = listOf("a", "b", "tmp", "kept").map { file("$it/x").apply { parentFile!!.mkdirs(); writeText("") }.parentFile!! }
        assertTrue(data("VideoMaker", "clearCacheFolder", """{"folders":["a"]}""").getBoolean("result"))
        // clearCacheFolder removes the named folder a and also tmp, leaving b and kept.
        assertEquals(listOf(false, true, false, true), folders.map { it.exists() })
        file("tmp/y").apply { parentFile!!.mkdirs(); writeText("") }
        assertTrue(data("VideoMaker", "prepare").getBoolean("result"))
        // prepare removes only tmp, which was made again above; a is already gone, and b and kept
        // stay.
        assertEquals(listOf(false, true, false, true), folders.map { it.exists() })
    }

    @Test
    fun getHardwareSupportInfoResolves() {
        assertTrue(call("VideoMaker", "getHardwareSupportInfo").getBoolean("success"))
    }

    @Test
    fun saveBase64AsFileWritesTheBytes() {
        call("VideoMaker", "saveBase64AsFile", """{"path":"${file("d/b.bin").toURI()}","base64":"AAEC/w=="}""")
        // The four expected bytes end in 255, which a signed Kotlin byte shows as -1, and the
        // missing d folder is created.
        assertArrayEquals(byteArrayOf(0, 1, 2, -1), file("d/b.bin").readBytes())
    }

    @Test
    fun splitImageByHeightCutsSegments_noHeightRejects() {
        val image = file("tall.png")
        image.outputStream().use { Bitmap.createBitmap(30, 250, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val result = data("VideoMaker", "splitImageByHeight", """{"file":"${image.toURI()}","segmentHeight":100}""").getJSONArray("result")
        val heights = (0 until result.length()).map { BitmapFactory.decodeFile(result.getString(it)).height }
        // 250 rows cut at 100 give two full segments and a 50-row remainder, saved as segment0
        // onward in the same folder as the source.
        assertEquals(listOf(100, 100, 50), heights)
        assertEquals(file("segment2.png").path, result.getString(2))
        assertFalse(call("VideoMaker", "splitImageByHeight", """{"file":"${image.toURI()}"}""").getBoolean("success"))
    }

    @Test
    fun saveFileDownloadsThroughARedirectWithProgress_anExistingFileNeedsNoRequest() {
        val target = file("dl/a.bin")
        // /redirect answers 302 with a relative Location, which must be followed to /file, and the
        // progress events end at 100.
        call("VideoMaker", "saveFile", """{"url":"${Served.url}/redirect","file":"${target.toURI()}","option":{"progress":true}}""")
        assertArrayEquals(Served.bytes, target.readBytes())
        assertEquals(100.0, events("downloadProgress").last().getDouble("progress"), 0.0)

        val requests = Served.requests.get()
        assertTrue(call("VideoMaker", "saveFile", """{"url":"${Served.url}/file","file":"${target.toURI()}"}""").getBoolean("success"))
        // With the target file already present, the second call succeeds without any request
        // reaching the server.
        assertEquals(requests, Served.requests.get())
    }

    @Test
    fun saveFileRejectsAnHttpErrorAndAMissingUrl() {
        val target = file("dl/b.bin").toURI()
        assertEquals("Download failed with response code: 404", error("VideoMaker", "saveFile", """{"url":"${Served.url}/none","file":"$target"}""").getString("message"))
        assertEquals("url and file parameters are required", error("VideoMaker", "saveFile", """{"file":"$target"}""").getString("message"))
    }

    @Test
    fun execFFmpegMakesTheClipWithProgress() {
        val clip = file("clip.mp4")
        // A one-second test pattern at 10 fps gives 10 frames in all, matching length 1000 ms and
        // totalFrames 10, and the output path is quoted.
        val cmd = "-f lavfi -i testsrc=duration=1:size=64x64:rate=10 -y '${clip.path}'"
        assertEquals("ok", data("VideoMaker", "execFFmpeg", """{"cmd":"$cmd","length":1000,"totalFrames":10}""").getString("result"))
        assertTrue(clip.length() > 0)
        assertTrue(events("exportingProgress").isNotEmpty())
    }

    @Test
    fun execFFmpegRejectsARefusedCommandWithItsLastLines() {
        val id = post("VideoMaker", "execFFmpeg", """{"cmd":"-i /no/such/input.mp4 out.mp4"}""")
        val error = response(id).getJSONObject("error")
        // A failed run must answer only once, with code FfmpegError and FFmpeg's own error text in
        // the message.
        assertEquals(1, responses().count { it.getString("callbackId") == id })
        assertEquals("FfmpegError", error.getString("code"))
        assertTrue(error.getString("message"), error.getString("message").contains("No such file or directory"))
    }

    @Test
    fun stopTasksCancelsARunningFFmpeg() {
        // -re reads the source in real time for 60 seconds, so the run is still going after the
        // one-second sleep.
        val id = post("VideoMaker", "execFFmpeg", """{"cmd":"-re -f lavfi -i testsrc=rate=10 -t 60 -f null -"}""")
        Thread.sleep(1000)
        assertTrue(call("VideoMaker", "stopTasks").getBoolean("success"))
        // A stopped run resolves with result cancel instead of rejecting.
        assertEquals("cancel", response(id).getJSONObject("data").getString("result"))
    }
}
