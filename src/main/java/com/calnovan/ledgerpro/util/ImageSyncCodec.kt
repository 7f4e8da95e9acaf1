package com.calnovan.ledgerpro.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Moves pictures between local Uris and data URLs ("data:<mime>;base64,<bytes>"), the form in
 * which backups and cloud snapshots carry them. Every failure gives null.
 */
object ImageSyncCodec {
    fun readUriAsDataUrl(context: Context, uri: String?): String? {
        if (uri.isNullOrBlank()) return null
        return runCatching {
            val parsed = Uri.parse(uri)
            val bytes = context.contentResolver.openInputStream(parsed)?.use { it.readBytes() } ?: return null
            val mime = context.contentResolver.getType(parsed) ?: mimeOfName(uri)
            "data:$mime;base64,${Base64.encodeToString(bytes, Base64.NO_WRAP)}"
        }.getOrNull()
    }

    /** Writes the picture to the app's files as <name>.<ext> and returns its file Uri. */
    fun writeDataUrlToAppFile(context: Context, dataUrl: String, name: String): String? {
        val header = dataUrl.substringBefore(",", "")
        if (!header.startsWith("data:") || !header.endsWith(";base64")) return null
        return runCatching {
            val bytes = Base64.decode(dataUrl.substringAfter(","), Base64.DEFAULT)
            val extension = when (header.removePrefix("data:").removeSuffix(";base64")) {
                "image/png" -> "png"
                "image/webp" -> "webp"
                else -> "jpg"
            }
            val file = File(context.filesDir, "$name.$extension")
            file.writeBytes(bytes)
            Uri.fromFile(file).toString()
        }.getOrNull()
    }

    /** A centred square of the picture, at most [size] pixels wide, as a JPEG data URL. */
    fun readUriAsSquareCompressedDataUrl(context: Context, uri: String, size: Int = 256): String? {
        return runCatching {
            val bitmap = context.contentResolver.openInputStream(Uri.parse(uri))
                ?.use { BitmapFactory.decodeStream(it) } ?: return null
            val side = minOf(bitmap.width, bitmap.height)
            val square = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
            val scaled = if (side > size) Bitmap.createScaledBitmap(square, size, size, true) else square
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
            "data:image/jpeg;base64,${Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)}"
        }.getOrNull()
    }

    private fun mimeOfName(uri: String): String = when (uri.substringAfterLast('.').lowercase()) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        else -> "image/jpeg"
    }
}
