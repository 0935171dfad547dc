/*
 * Copies the content behind a content URI into the app's files directory and percent-encodes URI
 * strings. The copy is named after the provider's display name and is returned as a file: URI.
 */
package com.belralio.chat.utils

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

fun getRealPathFromUriQ(context: Context, uri: Uri): String? {
    val displayName: String = queryName(context, uri)
    // Only the last path element of the display name is kept, and . or .. are rejected, so the
    // copy lands directly inside filesDir.
    val fileName = File(displayName).name
    if (fileName == "." || fileName == "..") {
        return null
    }
    val tempFile = File(context.filesDir, fileName)
    // Returns null when the resolver gives no stream; an existing file with the same name is
    // overwritten.
    val iStream: InputStream = context.contentResolver.openInputStream(uri) ?: return null
    val oStream: OutputStream = FileOutputStream(tempFile)
    // The nested use blocks close both streams, even when the copy fails.
    iStream.use { oStream.use { iStream.copyTo(oStream) } }
    return "file://${tempFile.absolutePath}"
}

@SuppressLint("Range")
private fun queryName(context: Context, uri: Uri): String {
    val returnCursor: Cursor? =
        context.contentResolver.query(uri, null, null, null, null)
    return if (returnCursor != null) {
        val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // Reads the display name from the first row only.
        returnCursor.moveToFirst()
        val name = returnCursor.getString(nameIndex)
        returnCursor.close()
        name
    } else {
        ""
    }
}

/**
 * Null input throws. Otherwise characters in safeCharacters are kept, existing %XX escapes are
 * copied unchanged, and everything else is percent-encoded byte by byte; for example, "a b%41"
 * becomes "a%20b%41".
 */
fun encodeURI(uri: String?): String {

    if (uri == null) {
        throw Exception("文件路径不存在！")
    }
    val safeCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.!~*'();/?:@&=+\$,#"
    val sb = StringBuilder()
    var i = 0
    while (i < uri.length) {
        val c = uri[i]
        when (c) {
            '%' -> {
                if (i + 2 < uri.length && isHexDigit(uri[i + 1]) && isHexDigit(uri[i + 2])) {
                    sb.append(c).append(uri[i + 1]).append(uri[i + 2])
                    i += 2
                } else {
                    // a '%' that does not start an escape is itself escaped
                    sb.append("%25")
                }
            }
            else -> {
                if (safeCharacters.contains(c)) {
                    sb.append(c)
                } else {
                    // Each byte of the character becomes %XX, e.g. a space gives %20. A character
                    // outside the basic plane takes both halves of its surrogate pair.
                    val end = uri.offsetByCodePoints(i, 1)
                    val bytes = uri.substring(i, end).toByteArray()
                    // Moves i to the last char of this code point, so the i++ below steps past the
                    // whole character.
                    i = end - 1
                    for (b in bytes) {
                        sb.append('%').append(String.format("%02X", b))
                    }
                }
            }
        }
        i++
    }
    return sb.toString()
}

fun isHexDigit(c: Char): Boolean {
    return c in '0'..'9' || c in 'A'..'F' || c in 'a'..'f'
}
