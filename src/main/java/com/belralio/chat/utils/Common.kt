/*
 * File helpers that take file: URI strings. One creates a file together with its parent
 * directories, and the other splits an image into horizontal strips saved as PNG files in the
 * cache directory.
 */
package com.belralio.chat.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File
import java.io.FileOutputStream
import java.net.URI
import kotlin.math.ceil

fun forceCreateFile(path: String): File {
    val uri = URI(path)
    val imageFile = File(uri)
    imageFile.parentFile?.mkdirs()
    imageFile.createNewFile()
    return imageFile
}

fun cutImageByHeight(context: Context, filePath: String, segmentHeight: Int): List<String> {

    val file = File(URI(filePath))
    val bitmap = BitmapFactory.decodeFile(file.absolutePath)

    // 计算需要生成的片段数
    val segmentCount = ceil(bitmap.height.toDouble() / segmentHeight).toInt()

    val files = mutableListOf<String>()
    for (i in 0 until segmentCount) {
        val y = i * segmentHeight
        // Only the last strip can be shorter than segmentHeight, and this keeps it inside the
        // bitmap.
        val height = minOf(segmentHeight, bitmap.height - y)

        // 生成片段
        val segment = Bitmap.createBitmap(bitmap, 0, y, bitmap.width, height)

        // 保存片段
        val segmentFile = File(context.cacheDir, "segment$i.png")
        FileOutputStream(segmentFile).use { outputStream ->
            segment.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        }
        files.add(segmentFile.path)
    }

    return files
}
