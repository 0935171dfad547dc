/*
 * Writes log lines both to Logcat and to app.log in the app's files directory, and keeps one
 * rotated app.old.log. initialize must run first, because it sets the directory and the default
 * label, and nativeLog throws IllegalStateException otherwise. Each level method passes its
 * varargs to nativeLog, which puts a timestamp on the first item, tab-indents the rest, and
 * appends each item as its own line. getLogFiles returns whichever of the two files exist, current
 * file first.
 */
package unnamed

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Logger {
    private lateinit var logDirectoryPath: String
    /**
     * Serves as nativeLog's default label and as the tag for file-write errors.
     */
    private var label = "Default"
    private const val logFileName = "app.log"
    private const val oldLogFileName = "app.old.log"
    /**
     * The size is checked before each append, so the file can grow past 2 MB by one message. A
     * file of exactly 2097152 bytes still takes the next line, and only the line after that
     * triggers rotation.
     */
    private const val logFileLimit = 1024 * 1024 * 2 // 2MB

    fun initialize(context: Context, label: String) {
        Logger.label = label
        logDirectoryPath = context.filesDir.absolutePath
    }

    fun debug(vararg items: Any?) {
        nativeLog(items, "Debug")
    }

    fun warn(vararg items: Any?) {
        nativeLog(items, "Warn")
    }

    fun info(vararg items: Any?) {
        nativeLog(items, "Info")
    }

    fun error(vararg items: Any?) {
        nativeLog(items, "Error")
    }

    fun log(vararg items: Any?) {
        nativeLog(items, "Log")
    }

    fun nativeLog(messages: Array<out Any?>, type: String = "Info", label: String = this.label) {
        if (!::logDirectoryPath.isInitialized) {
            throw IllegalStateException("Logger must be initialized before use")
        }

        // Each item becomes its own line, and a call with no items writes nothing.
        messages.forEachIndexed { i, message ->
            val formattedMessage = if (i == 0) {
                val currentTime = Date()
                // A new formatter is built per call and uses the default locale and time zone.
                val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val timeString = formatter.format(currentTime)
                "[$timeString][${label}-$type]: $message"
            } else {
                "\t$message"
            }

            appendToLogFile(formattedMessage)
            // Logcat always gets Log.i; the level shows only in the tag, e.g. "Default-Error".
            Log.i("$label-$type", formattedMessage)
        }
    }

    fun getLogFiles(): List<File> {
        val files = mutableListOf<File>()
        val logFile = getLogFile()
        if (logFile.exists()) {
            files.add(logFile)
        }

        val oldLogFile = getLogFile(oldLogFileName)
        if (oldLogFile.exists()) {
            files.add(oldLogFile)
        }

        return files
    }

    private fun getLogFile(fileName: String = logFileName): File {
        return File(logDirectoryPath, fileName)
    }

    /**
     * Runs once per line, so every line repeats the directory and file checks and the size check,
     * and opens and closes the file.
     */
    private fun appendToLogFile(message: String) {
        val logDir = File(logDirectoryPath)
        if (!logDir.exists()) {
            logDir.mkdirs()
        }

        val logFile = getLogFile()
        val oldLogFile = getLogFile(oldLogFileName)

        if (!logFile.exists()) {
            logFile.createNewFile()
        }

        // Rotate: keep a single previous log file once the limit is exceeded
        if (logFile.length() > logFileLimit) {
            if (oldLogFile.exists()) {
                // Removing the older copy first leaves room for the rename, so only one past file
                // ever remains.
                oldLogFile.delete()
            }
            logFile.renameTo(oldLogFile)
            // After the rename, app.log no longer exists, so this starts an empty current file.
            logFile.createNewFile()
        }

        try {
            // With append set to true, earlier lines are kept; the bytes use the platform's
            // default charset.
            FileOutputStream(logFile, true).use { fos ->
                fos.write("$message\n".toByteArray())
            }
        } catch (e: IOException) {
            // Write failures go only to Logcat and never reach the caller.
            Log.e(label, "Error writing to log file", e)
        }
    }
}
