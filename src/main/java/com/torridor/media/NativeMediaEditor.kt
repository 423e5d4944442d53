/*
 * Makes a new JPEG from a cached image looked up by id: either a cropped copy that can also be
 * resized, or a recompressed copy that can also be narrowed. A thumbnail is written beside it.
 * Callers first turn a JSON object into options with parseCropOptions or parseCompressOptions,
 * then pass them to cropMedia or compressMedia. Both paths decode the source, turn it upright by
 * its EXIF orientation and write the JPEG under a fresh random id. They then build the thumbnail
 * from that written file, read the file's bounds back, and return a map that includes a content
 * URI for the thumbnail. Each bitmap is recycled once it is written or has been copied.
 */
package com.torridor.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.HashMap
import java.util.UUID
import kotlin.math.min
import org.json.JSONObject

/**
 * Keeps only the Context, used to open the cache and to build the FileProvider authority; nothing
 * else carries over between calls.
 */
class NativeMediaEditor(private val context: Context) {
    data class ImageMetadata(val width: Int, val height: Int)

    data class CropRect(val left: Int, val top: Int, val width: Int, val height: Int)

    data class CropOptions(
        val mediaId: String,
        val cropScale: String,
        val ratioX: Int,
        val ratioY: Int,
        val outputQuality: Int,
        val outputWidth: Int,
        val outputHeight: Int,
        val thumb: ThumbOptions,
    )

    data class ThumbOptions(val width: Int, val height: Int, val quality: Int)

    data class CompressOptions(
        val mediaId: String,
        val maxWidth: Int,
        val quality: Int,
        val thumb: ThumbOptions,
    )

    /**
     * Fills gaps with defaults. A missing mediaId becomes empty, which cropMedia rejects. Each
     * ratio part comes from aspectRatio when positive, otherwise from cropScale, otherwise 1. For
     * example, cropScale "4:3" with aspectRatio {x:16} gives 16:3. A blank cropScale is rebuilt
     * from the ratio, for example "1:1".
     */
    fun parseCropOptions(json: JSONObject?): CropOptions {
        val mediaId = json?.optString("mediaId", "").orEmpty()
        val cropScale = json?.optString("cropScale", "").orEmpty()
        val aspectRatio = json?.optJSONObject("aspectRatio")
        val scalePair = parseDimensions(cropScale)
        val ratioX = aspectRatio?.optInt("x", 0)?.takeIf { it > 0 } ?: scalePair.first
        val ratioY = aspectRatio?.optInt("y", 0)?.takeIf { it > 0 } ?: scalePair.second
        val output = json?.optJSONObject("output")
        val thumb = json?.optJSONObject("thumb")
        return CropOptions(
            mediaId = mediaId,
            cropScale = cropScale.ifBlank { "$ratioX:$ratioY" },
            ratioX = ratioX,
            ratioY = ratioY,
            outputQuality = output?.optInt("quality", 92)?.coerceIn(40, 100) ?: 92,
            outputWidth = output?.optInt("width", 0)?.coerceAtLeast(0) ?: 0,
            outputHeight = output?.optInt("height", 0)?.coerceAtLeast(0) ?: 0,
            thumb = ThumbOptions(
                width = thumb?.optInt("width", 360)?.coerceIn(64, 2048) ?: 360,
                height = thumb?.optInt("height", 360)?.coerceIn(64, 2048) ?: 360,
                quality = thumb?.optInt("quality", 80)?.coerceIn(40, 100) ?: 80,
            ),
        )
    }

    /**
     * A missing or negative maxWidth becomes 0, which tells compressMedia to keep the full size
     * and only re-encode.
     */
    fun parseCompressOptions(json: JSONObject?): CompressOptions {
        val output = json?.optJSONObject("output")
        val thumb = json?.optJSONObject("thumb")
        return CompressOptions(
            mediaId = json?.optString("mediaId", "").orEmpty(),
            maxWidth = output?.optInt("maxWidth", 0)?.coerceAtLeast(0) ?: 0,
            quality = output?.optInt("quality", 85)?.coerceIn(40, 100) ?: 85,
            thumb = ThumbOptions(
                width = thumb?.optInt("width", 360)?.coerceIn(64, 2048) ?: 360,
                height = thumb?.optInt("height", 360)?.coerceIn(64, 2048) ?: 360,
                quality = thumb?.optInt("quality", 80)?.coerceIn(40, 100) ?: 80,
            ),
        )
    }

    /**
     * Throws IllegalArgumentException for a blank id, a non-positive ratio or an unknown id, and
     * IllegalStateException when decoding fails. The ratio only has to be positive here; the
     * pixels taken come from cropRect alone.
     */
    fun cropMedia(options: CropOptions, cropRect: CropRect): Map<String, Any?> {
        if (options.mediaId.isBlank()) throw IllegalArgumentException("mediaId is required")
        if (options.ratioX <= 0 || options.ratioY <= 0) {
            throw IllegalArgumentException("crop ratio is invalid")
        }
        val cache = MediaCache(context)
        val source = cache.findMediaFile(options.mediaId)
            ?: throw IllegalArgumentException("media not found: ${options.mediaId}")
        // A random id per call means repeated crops of the same source write separate files rather
        // than overwriting one.
        val outputMediaId = UUID.randomUUID().toString()
        val cropFile = cache.cropFile("$outputMediaId.jpg")
        Log.i(TAG, "cropMedia start sourceMediaId=${options.mediaId}, " +
            "source=${source.absolutePath}, sourceSize=${source.length()}(${formatSize(source.length())}), " +
            "ratio=${options.ratioX}:${options.ratioY}, cropRect=$cropRect, outputMediaId=$outputMediaId")

        // The image is turned upright before clamping, so cropRect is read in the coordinates of
        // the image as shown, not as stored.
        val original = BitmapFactory.decodeFile(source.absolutePath)
            ?.let { upright(source, it) }
            ?: throw IllegalStateException("decode source media failed")
        // For example, on a 100x50 image a rect with left 120 and width 40 becomes left 99 and
        // width 1.
        val clamped = clampCropRect(cropRect, original.width, original.height)
        val cropped = Bitmap.createBitmap(original, clamped.left, clamped.top, clamped.width, clamped.height)
        // With both output sizes 0, scaleBitmap hands back cropped itself; recycleIfDifferent then
        // skips it.
        val scaled = scaleBitmap(cropped, options.outputWidth, options.outputHeight)
        FileOutputStream(cropFile).use { out ->
            scaled.compress(Bitmap.CompressFormat.JPEG, options.outputQuality, out)
        }
        // Recycling runs from the newest bitmap back to the original, and each comparison is
        // against that bitmap's own source, so no bitmap is recycled twice.
        recycleIfDifferent(scaled, cropped)
        recycleIfDifferent(cropped, original)
        original.recycle()

        // The thumbnail is decoded from the written JPEG, which already holds upright pixels, so
        // writeThumbnail applies no rotation.
        val thumbFile = cache.thumbFile("${outputMediaId}_thumb.jpg")
        writeThumbnail(cropFile, thumbFile, options.thumb)
        val thumbUri = toContentUri(thumbFile)
        // The reported width and height are read back from the written file rather than taken from
        // the scaled bitmap.
        val cropMetadata = readImageBounds(cropFile)
        Log.i(TAG, "cropMedia success outputMediaId=$outputMediaId, crop=${cropFile.absolutePath}, " +
            "cropSize=${cropFile.length()}(${formatSize(cropFile.length())}), width=${cropMetadata.width}, height=${cropMetadata.height}, " +
            "thumb=${thumbFile.absolutePath}, thumbSize=${thumbFile.length()}(${formatSize(thumbFile.length())}), thumbUri=$thumbUri")

        // The keys match those built in compressMedia except for cropNativePath and cropScale;
        // duration is 0 because the output is always a still image.
        return HashMap<String, Any?>().apply {
            put("mediaId", outputMediaId)
            put("sourceMediaId", options.mediaId)
            put("type", "image")
            put("mimeType", "image/jpeg")
            put("width", cropMetadata.width)
            put("height", cropMetadata.height)
            put("duration", 0L)
            put("durationMs", 0L)
            put("size", cropFile.length())
            put("fileName", cropFile.name)
            put("nativeThumbPath", thumbUri)
            put("nativeThumbFilePath", thumbFile.absolutePath)
            put("cropNativePath", cropFile.absolutePath)
            put("cropScale", options.cropScale)
        }
    }

    fun compressMedia(options: CompressOptions): Map<String, Any?> {
        if (options.mediaId.isBlank()) throw IllegalArgumentException("mediaId is required")
        val cache = MediaCache(context)
        val source = cache.findMediaFile(options.mediaId)
            ?: throw IllegalArgumentException("media not found: ${options.mediaId}")
        val outputMediaId = UUID.randomUUID().toString()
        val compressedFile = cache.compressedFile("$outputMediaId.jpg")
        Log.i(TAG, "compressMedia start sourceMediaId=${options.mediaId}, " +
            "source=${source.absolutePath}, sourceSize=${source.length()}(${formatSize(source.length())}), " +
            "maxWidth=${options.maxWidth}, quality=${options.quality}, outputMediaId=$outputMediaId")

        // For a positive maxWidth, the source is sampled down while decoding instead of being
        // decoded at full size.
        if (options.maxWidth > 0) {
            downscaleAndCompress(source, compressedFile, options.maxWidth, options.quality)
        } else {
            // With no width limit, the whole image is decoded at full size and only its JPEG
            // quality changes.
            val original = BitmapFactory.decodeFile(source.absolutePath)
                ?.let { upright(source, it) }
                ?: throw IllegalStateException("decode source media failed")
            FileOutputStream(compressedFile).use { out ->
                original.compress(Bitmap.CompressFormat.JPEG, options.quality, out)
            }
            original.recycle()
        }

        val thumbFile = cache.thumbFile("${outputMediaId}_thumb.jpg")
        writeThumbnail(compressedFile, thumbFile, options.thumb)
        val thumbUri = toContentUri(thumbFile)
        val metadata = readImageBounds(compressedFile)
        Log.i(TAG, "compressMedia success outputMediaId=$outputMediaId, compressed=${compressedFile.absolutePath}, " +
            "compressedSize=${compressedFile.length()}(${formatSize(compressedFile.length())}), width=${metadata.width}, height=${metadata.height}, " +
            "thumb=${thumbFile.absolutePath}, thumbSize=${thumbFile.length()}(${formatSize(thumbFile.length())}), thumbUri=$thumbUri")

        return HashMap<String, Any?>().apply {
            put("mediaId", outputMediaId)
            put("sourceMediaId", options.mediaId)
            put("type", "image")
            put("mimeType", "image/jpeg")
            put("width", metadata.width)
            put("height", metadata.height)
            put("duration", 0L)
            put("durationMs", 0L)
            put("size", compressedFile.length())
            put("fileName", compressedFile.name)
            put("nativeThumbPath", thumbUri)
            put("nativeThumbFilePath", thumbFile.absolutePath)
            put("compressedNativePath", compressedFile.absolutePath)
        }
    }

    /**
     * For example, an upright 4000x3000 source with maxWidth 1080 gets a target of 1080x810. It is
     * decoded with sample 2 to 2000x1500 and then scaled to the target. Because targetWidth is the
     * smaller of the image width and maxWidth, an image is never enlarged.
     */
    private fun downscaleAndCompress(source: File, target: File, maxWidth: Int, quality: Int) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.absolutePath, bounds)
        // Bounds are swapped before the target is computed, so maxWidth limits the width as shown.
        // A stored 4000x3000 image marked as turned 90 degrees counts as 3000x4000.
        orientBounds(source, bounds)
        // BitmapFactory leaves outWidth and outHeight at -1 when it cannot read the file, which
        // this check catches.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IllegalStateException("decode source image bounds failed")
        }
        val targetWidth = min(bounds.outWidth, maxWidth)
        val targetHeight = maxOf((bounds.outHeight * (targetWidth.toFloat() / bounds.outWidth)).toInt(), 1)
        val sample = BitmapFactory.Options().apply {
            inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, targetWidth, targetHeight)
        }
        // The sampled bitmap is turned upright, so its width and height follow the same
        // orientation as the swapped bounds used for the target.
        val decoded = BitmapFactory.decodeFile(source.absolutePath, sample)
            ?.let { upright(source, it) }
            ?: throw IllegalStateException("decode source image failed")
        // When sampling already hits the exact target, the decoded bitmap is written as is and not
        // rescaled.
        val resized = if (decoded.width == targetWidth && decoded.height == targetHeight) {
            decoded
        } else {
            Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true)
        }
        FileOutputStream(target).use { out ->
            resized.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(40, 100), out)
        }
        recycleIfDifferent(resized, decoded)
        decoded.recycle()
    }

    // A missing dimension is derived from the other one, keeping the aspect ratio.
    private fun scaleBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        // Returns the same bitmap, which callers detect with recycleIfDifferent.
        if (width <= 0 && height <= 0) return bitmap
        val targetWidth: Int
        val targetHeight: Int
        // When both sizes are given, the image is stretched to them without keeping its ratio.
        if (width > 0 && height > 0) {
            targetWidth = width
            targetHeight = height
        } else if (width > 0) {
            targetWidth = width
            // For example, an 800x600 bitmap with width 400 gets height 300.
            targetHeight = maxOf((bitmap.height * (width.toFloat() / bitmap.width.toFloat())).toInt(), 1)
        } else {
            targetHeight = height
            targetWidth = maxOf((bitmap.width * (height.toFloat() / bitmap.height.toFloat())).toInt(), 1)
        }
        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
    }

    // Keeps the crop rectangle inside the bitmap and at least one pixel in size.
    private fun clampCropRect(cropRect: CropRect, width: Int, height: Int): CropRect {
        val left = cropRect.left.coerceIn(0, maxOf(width - 1, 0))
        val top = cropRect.top.coerceIn(0, maxOf(height - 1, 0))
        // The width is capped by what remains right of left. For example, left 90 on a 100-wide
        // image allows at most 10.
        val cropWidth = cropRect.width.coerceIn(1, maxOf(width - left, 1))
        val cropHeight = cropRect.height.coerceIn(1, maxOf(height - top, 1))
        return CropRect(left, top, cropWidth, cropHeight)
    }

    /**
     * The source is decoded at full size with no sampling, so memory use follows the size of the
     * written output.
     */
    private fun writeThumbnail(source: File, target: File, options: ThumbOptions) {
        val original = BitmapFactory.decodeFile(source.absolutePath)
            ?: throw IllegalStateException("decode crop image failed")
        val thumb = fitBitmap(original, options.width, options.height)
        FileOutputStream(target).use { out ->
            thumb.compress(Bitmap.CompressFormat.JPEG, options.quality, out)
        }
        recycleIfDifferent(thumb, original)
        original.recycle()
    }

    /**
     * Never enlarges. A bitmap already inside the box is returned unchanged; otherwise it shrinks
     * by the tighter ratio. For example, 1600x900 into 360x360 uses 0.225 and gives 360x202.
     */
    private fun fitBitmap(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        val originalWidth = bitmap.width
        val originalHeight = bitmap.height
        if (originalWidth <= maxWidth && originalHeight <= maxHeight) return bitmap
        val ratio = min(maxWidth / originalWidth.toFloat(), maxHeight / originalHeight.toFloat())
        val targetWidth = maxOf((originalWidth * ratio).toInt(), 1)
        val targetHeight = maxOf((originalHeight * ratio).toInt(), 1)
        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
    }

    private fun readImageBounds(file: File): ImageMetadata {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        // A failed read reports 0 rather than the -1 left by BitmapFactory.
        return ImageMetadata(maxOf(options.outWidth, 0), maxOf(options.outHeight, 0))
    }

    // Doubles the sample size until the decoded image is at most twice the requested size.
    private fun calculateInSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        // Non-positive sizes fall back to 1 so the loop below always has real dimensions to
        // divide.
        if (width <= 0 || height <= 0) return 1
        var sample = 1
        // For example, 4000x3000 with a request of 500x375 gives 2000 at sample 2, then 1000 at
        // sample 4, which is no longer above 1000, so the result is 4.
        while (width / sample > reqWidth * 2 || height / sample > reqHeight * 2) {
            sample *= 2
        }
        return sample
    }

    // Parses "x:y"; anything else falls back to 1:1.
    private fun parseDimensions(value: String): Pair<Int, Int> {
        // For example, "16:9" gives 16 to 9. "16:0", "a:b" and "4:3:2" all give 1 to 1.
        val parts = value.split(":")
        if (parts.size != 2) return 1 to 1
        val x = parts[0].toIntOrNull() ?: 0
        val y = parts[1].toIntOrNull() ?: 0
        return if (x > 0 && y > 0) x to y else 1 to 1
    }

    private fun recycleIfDifferent(bitmap: Bitmap, original: Bitmap) {
        // Takes the derived bitmap first and its source second. A call that handed back its input
        // is therefore left for the caller, who recycles the source itself.
        if (bitmap != original) bitmap.recycle()
    }

    private fun toContentUri(file: File): String {
        // The authority must match a FileProvider declared with this suffix, and that provider's
        // paths must cover the thumbnail directory; otherwise getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.native_media_fileprovider",
            file,
        ).toString()
    }

    private fun formatSize(size: Long): String {
        return when {
            // For example, 1536 bytes prints as 1.5 KB and 1048576 bytes as 1.00 MB.
            size >= 1024 * 1024 -> "%.2f MB".format(size / 1024.0 / 1024.0)
            size >= 1024 -> "%.1f KB".format(size / 1024.0)
            else -> "$size B"
        }
    }

    companion object {
        private const val TAG = "NativeMediaEditor"

        /**
         * Degrees clockwise that the file's EXIF orientation turns its stored pixels by to show them
         * upright; 0 when it names no turn or can't be read. BitmapFactory ignores it.
         */
        internal fun exifRotation(file: File): Int {
            // Only IOException is caught; if the file cannot be opened, the image is treated as
            // unturned.
            val orientation = try {
                ExifInterface(file.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } catch (error: IOException) {
                ExifInterface.ORIENTATION_NORMAL
            }
            // Mirrored and transposed orientations fall to 0, so such images are neither flipped
            // nor turned here.
            return when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        }

        // Bounds decoded from a file shown a quarter turn round are swapped, so they read as shown.
        internal fun orientBounds(file: File, bounds: BitmapFactory.Options) {
            // The also idiom swaps the two fields in one statement: outHeight takes the old width,
            // and outWidth takes the old height.
            if (exifRotation(file) % 180 != 0) bounds.outWidth = bounds.outHeight.also { bounds.outHeight = bounds.outWidth }
        }

        // A bitmap decoded from the file, turned upright; the stored one is recycled once turned.
        internal fun upright(file: File, bitmap: Bitmap): Bitmap {
            val rotation = exifRotation(file)
            if (rotation == 0) return bitmap
            // A quarter turn gives a bitmap with width and height swapped; the true flag filters
            // the pixels as they are resampled.
            val turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotation.toFloat()) }, true)
            // Compares by identity and recycles the stored bitmap only when a new one was made.
            if (turned !== bitmap) bitmap.recycle()
            return turned
        }
    }
}
