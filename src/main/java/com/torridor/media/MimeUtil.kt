/*
 * Normalizes MIME types, infers types and file extensions from file names, and checks a type
 * against a fixed allow-list for each media kind. mimeTypeOf strips parameters and case from a
 * given type and falls back to a guess from the name. mediaTypeOf maps a type to "image" or
 * "video", and isMediaTypeAllowed combines that with the requested kind and the two sets below.
 */
package com.torridor.media

import java.util.Locale

object MimeUtil {

    /**
     * Includes nonstandard aliases such as image/jpg and image/x-ms-bmp, which mimeTypeForFileName
     * never returns but which pass the check when supplied directly.
     */
    private val IMAGE_MIME_TYPES = setOf(
        "image/avif",
        "image/gif",
        "image/heic",
        "image/heic-sequence",
        "image/heif",
        "image/heif-sequence",
        "image/jpeg",
        "image/jpg",
        "image/png",
        "image/webp",
        "image/bmp",
        "image/x-bmp",
        "image/x-ms-bmp",
        "image/tiff",
        "image/x-tiff"
    )

    private val VIDEO_MIME_TYPES = setOf(
        "video/mp4",
        "video/quicktime"
    )

    fun mimeTypeForFileName(fileName: String): String {
        // Only the text after the last dot counts, compared case-insensitively; no dot or an
        // unknown extension gives "". Example: "IMG.Final.HEIC" yields "heic" and then
        // "image/heic".
        return when (fileName.substringAfterLast('.', "").lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "avif" -> "image/avif"
            "heic" -> "image/heic"
            "heif" -> "image/heif"
            "bmp" -> "image/bmp"
            "tif", "tiff" -> "image/tiff"
            "mp4", "m4v" -> "video/mp4"
            "mov" -> "video/quicktime"
            else -> ""
        }
    }

    fun baseMimeType(mimeType: String?): String {
        // Example: " Image/JPEG; charset=x" becomes "image/jpeg"; null becomes "".
        return mimeType
            ?.substringBefore(';')
            ?.trim()
            ?.lowercase()
            .orEmpty()
    }

    fun mediaTypeOf(mimeType: String): String? {
        return when {
            // The prefix check is case-sensitive, so pass a type already normalized by
            // baseMimeType.
            mimeType.startsWith("image/") -> "image"
            mimeType.startsWith("video/") -> "video"
            else -> null
        }
    }

    fun mimeTypeOf(mimeType: String?, fileName: String): String {
        // The given MIME type normalized, otherwise one inferred from the name, possibly "".
        val baseMimeType = baseMimeType(mimeType)
        return baseMimeType.ifBlank { mimeTypeForFileName(fileName) }
    }

    fun extensionFor(fileName: String, mimeType: String, mediaType: String): String {
        val extension = fileName.substringAfterLast('.', "").lowercase()
        // The name's own extension always wins, even against mimeType; for example, "clip.MOV"
        // gives "mov" whatever type is passed.
        if (extension.isNotBlank()) return extension

        return when (mimeType) {
            "image/avif" -> "avif"
            "image/heic", "image/heic-sequence" -> "heic"
            "image/heif", "image/heif-sequence" -> "heif"
            "image/jpeg", "image/jpg" -> "jpg"
            "image/tiff", "image/x-tiff" -> "tiff"
            "image/webp" -> "webp"
            "image/bmp", "image/x-bmp", "image/x-ms-bmp" -> "bmp"
            "image/gif" -> "gif"
            "image/png" -> "png"
            "video/quicktime" -> "mov"
            "video/mp4" -> "mp4"
            else -> when (mediaType) {
                "video" -> "mp4"
                else -> "jpg"
            }
        }
    }

    fun isMediaTypeAllowed(mimeType: String, requestedMediaType: String): Boolean {
        val actualMediaType = mediaTypeOf(mimeType) ?: return false
        // "mixed" accepts either kind; any other request must match exactly.
        if (requestedMediaType != "mixed" && actualMediaType != requestedMediaType) {
            return false
        }
        val supportedMimeTypes = when (actualMediaType) {
            "image" -> IMAGE_MIME_TYPES
            "video" -> VIDEO_MIME_TYPES
            else -> return false
        }
        // Example: "video/webm" passes the kind check for "video" but is not in VIDEO_MIME_TYPES,
        // so the result is false.
        return mimeType in supportedMimeTypes
    }
}
