/*
 * Turns a system media-picker result into a list of cached media descriptions for a caller.
 * parseOptions first turns a JSON argument object into clamped ChooseOptions, which every later
 * step reads. buildChooseIntent then builds the picker request, and pickMedia or buildMediaList
 * take the returned URIs. For each URI, buildMediaItem copies the content into a cache file and
 * reads its size or video metadata. It may re-encode an image as JPEG, writes a JPEG thumbnail and
 * returns a map of fields. A failure carrying ERROR_UNSUPPORTED_FORMAT skips only that item, while
 * any other failure aborts the whole list.
 */
package com.torridor.media

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/**
 * Keeps only the Context between calls; cache handles, decoders and retrievers are created fresh
 * inside each method.
 */
internal class NativeMediaPicker(
    private val context: Context
) {
    /**
     * Instances normally come from parseOptions, so every number is already clamped;
     * rawOptionsJson holds the whole argument object as text, or an empty JSON object's text when
     * there were no arguments.
     */
    data class ChooseOptions(
        val traceId: String,
        val mediaType: String,
        val maxCount: Int,
        val thumb: ThumbOptions,
        val includeOriginPath: Boolean,
        val preferOriginal: Boolean,
        val compressedWidth: Int,
        val themeColor: String?,
        val permissionRationaleTitle: String,
        val permissionRationaleContent: String,
        val rawOptionsJson: String
    )

    /**
     * Bounding box and JPEG quality for thumbnails; parseOptions keeps width and height in
     * 64..2048 and quality in 40..100.
     */
    data class ThumbOptions(
        val width: Int,
        val height: Int,
        val quality: Int
    )

    /**
     * mediaList holds one map per item that succeeded, in selection order; unsupportedCount counts
     * items skipped with the ERROR_UNSUPPORTED_FORMAT sentinel.
     */
    data class BuildMediaListResult(
        val mediaList: List<Map<String, Any?>>,
        val unsupportedCount: Int
    )

    data class MediaMetadata(
        val width: Int,
        val height: Int,
        val durationMs: Long
    ) {
        /**
         * Rounds up to whole seconds: 1000 ms gives 1, 1001 ms gives 2, and zero or negative gives
         * 0.
         */
        val durationSeconds: Long
            get() = if (durationMs <= 0L) 0L else (durationMs + 999L) / 1000L
    }

    /**
     * A null argument object yields all defaults. Every number read is clamped, so a maxCount of 0
     * becomes 1 and 80 becomes 50. A blank or missing traceId is replaced by one built from the
     * boot-relative clock, so log lines of one call can still be grouped.
     */
    fun parseOptions(arguments: JSONObject?): ChooseOptions {
        // A missing "thumb" object leaves thumbJson null, and the elvis defaults give a 360x360
        // thumbnail at quality 80.
        val thumbJson = arguments?.optJSONObject("thumb")
        return ChooseOptions(
            traceId = arguments?.optString("traceId", "")
                ?.takeIf { it.isNotBlank() }
                ?: "native-${SystemClock.elapsedRealtime()}",
            mediaType = arguments?.optString("mediaType", "image") ?: "image",
            maxCount = arguments?.optInt("maxCount", 50)?.coerceIn(1, 50) ?: 50,
            thumb = ThumbOptions(
                width = thumbJson?.optInt("width", 360)?.coerceIn(64, 2048) ?: 360,
                height = thumbJson?.optInt("height", 360)?.coerceIn(64, 2048) ?: 360,
                quality = thumbJson?.optInt("quality", 80)?.coerceIn(40, 100) ?: 80
            ),
            includeOriginPath = arguments?.optBoolean("includeOriginPath", false) ?: false,
            preferOriginal = resolvePreferOriginal(arguments),
            compressedWidth = resolveCompressedWidth(arguments),
            themeColor = resolveThemeColor(arguments),
            permissionRationaleTitle = resolvePermissionRationaleTitle(arguments),
            permissionRationaleContent = resolvePermissionRationaleContent(arguments),
            rawOptionsJson = arguments?.toString() ?: JSONObject().toString()
        )
    }

    fun buildChooseIntent(options: ChooseOptions): Intent {
        // Clamped again so options built without parseOptions still stay within 1..50.
        val maxCount = options.maxCount.coerceIn(1, 50)
        // API 33 and later use the photo-picker action named in the companion; older levels fall
        // back to the document picker.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent(ACTION_PICK_IMAGES).apply {
                // With a limit of one, no limit extra is sent at all.
                if (maxCount > 1) {
                    putExtra(EXTRA_PICK_IMAGES_MAX, maxCount)
                }
                // Any mediaType other than "image" or "video" leaves the type unset on this path.
                when (options.mediaType) {
                    "image" -> setType("image/*")
                    "video" -> setType("video/*")
                }
            }
        } else {
            Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                // Multiple selection is switched on only when more than one item is allowed.
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)
                when (options.mediaType) {
                    "image" -> setType("image/*")
                    "video" -> setType("video/*")
                    else -> {
                        // A mixed request opens every type and then narrows it with
                        // EXTRA_MIME_TYPES to images and videos.
                        setType("*/*")
                        putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                    }
                }
            }
        }
        Log.i(
            TAG,
            "buildChooseIntent mediaType=${options.mediaType}, maxCount=$maxCount, " +
                "thumb=${options.thumb.width}x${options.thumb.height}/q${options.thumb.quality}, " +
                "action=${intent.action}, type=${intent.type}, traceId=${options.traceId}"
        )
        return intent
    }

    /**
     * Passes preferOriginal through as forceOriginal, so that option alone decides whether images
     * skip re-encoding in buildMediaItem.
     */
    fun pickMedia(data: Intent?, options: ChooseOptions): BuildMediaListResult {
        return buildMediaList(
            sourceUris = getSelectedUris(data),
            options = options,
            forceOriginal = options.preferOriginal
        )
    }

    /**
     * Handles each URI in turn on the calling thread. Input beyond maxCount is dropped, so 60 URIs
     * with maxCount 50 process only the first 50. Each item runs inside runCatching, so its
     * outcome is decided in onFailure.
     */
    fun buildMediaList(
        sourceUris: List<Uri>,
        options: ChooseOptions,
        forceOriginal: Boolean
    ): BuildMediaListResult {
        val startTime = SystemClock.elapsedRealtime()
        val selectedUris = sourceUris.take(options.maxCount)
        Log.i(
            TAG,
            "buildMediaList[${options.traceId}] selectedUriCount=${selectedUris.size}, " +
                "maxCount=${options.maxCount}, useOriginal=$forceOriginal, " +
                "elapsed=${elapsedSince(startTime)}, thread=${Thread.currentThread().name}"
        )
        val result = mutableListOf<Map<String, Any?>>()
        var unsupportedCount = 0
        selectedUris.forEachIndexed { index, sourceUri ->
            runCatching {
                Log.i(
                    TAG,
                    "process selected media[${options.traceId}] index=$index, uri=$sourceUri, " +
                        "elapsed=${elapsedSince(startTime)}"
                )
                result.add(buildMediaItem(sourceUri, options, index, forceOriginal))
            }.onFailure { error ->
                if (error is IllegalStateException && error.message == ERROR_UNSUPPORTED_FORMAT) {
                    unsupportedCount += 1
                    Log.w(
                        TAG,
                        "skip unsupported media[${options.traceId}] index=$index, uri=$sourceUri, " +
                            "elapsed=${elapsedSince(startTime)}",
                        error
                    )
                    // Leaves only the onFailure lambda, so the loop goes on with the next URI.
                    return@onFailure
                }
                throw error
            }
        }
        // Fails the whole call only when every item was unsupported; an empty selection leaves
        // both counts at zero and returns an empty result.
        if (result.isEmpty() && unsupportedCount > 0) {
            throw IllegalStateException(ERROR_UNSUPPORTED_FORMAT)
        }
        Log.i(
            TAG,
            "buildMediaList[${options.traceId}] finished count=${result.size}, " +
                "unsupportedCount=$unsupportedCount, elapsed=${elapsedSince(startTime)}"
        )
        return BuildMediaListResult(result, unsupportedCount)
    }

    /**
     * A null intent yields an empty list. Clip items come first, in clip order, and data.data is
     * appended last.
     */
    private fun getSelectedUris(data: Intent?): List<Uri> {
        if (data == null) return emptyList()
        val result = mutableListOf<Uri>()
        val clipData = data.clipData
        if (clipData != null) {
            for (index in 0 until clipData.itemCount) {
                val item = clipData.getItemAt(index)
                item?.uri?.let(result::add)
            }
        }
        // The contains check keeps a URI that appears in both clipData and data from being
        // processed twice.
        data.data?.let { uri ->
            if (!result.contains(uri)) result.add(uri)
        }
        return result
    }

    /**
     * Steps run in a fixed order: display name, type check, copy to cache, metadata, optional JPEG
     * re-encode, thumbnail, result map. Each check that throws the sentinel makes buildMediaList
     * skip this item, while other exceptions propagate.
     */
    private fun buildMediaItem(
        sourceUri: Uri,
        options: ChooseOptions,
        index: Int,
        forceOriginal: Boolean
    ): Map<String, Any?> {
        val startTime = SystemClock.elapsedRealtime()
        val resolver = context.contentResolver
        Log.i(TAG, "createMedia[${options.traceId}] query name start index=$index, uri=$sourceUri")
        val sourceName = resolver.queryDisplayName(sourceUri)
        Log.i(
            TAG,
            "createMedia[${options.traceId}] query name success index=$index, " +
                "sourceName=$sourceName, elapsed=${elapsedSince(startTime)}"
        )
        Log.i(TAG, "createMedia[${options.traceId}] get type start index=$index, uri=$sourceUri")
        val mimeType = MimeUtil.mimeTypeOf(resolver.getType(sourceUri), sourceName)
        Log.i(
            TAG,
            "createMedia[${options.traceId}] get type success index=$index, " +
                "mimeType=$mimeType, elapsed=${elapsedSince(startTime)}"
        )
        // The type checks run before any copying, so a rejected item leaves no cache file behind.
        if (!MimeUtil.isMediaTypeAllowed(mimeType, options.mediaType)) {
            throw IllegalStateException(ERROR_UNSUPPORTED_FORMAT)
        }
        // Only TYPE_VIDEO is compared later; every other type value takes the image branches for
        // metadata and thumbnails.
        val type = MimeUtil.mediaTypeOf(mimeType)
            ?: throw IllegalStateException(ERROR_UNSUPPORTED_FORMAT)
        // One random id names every cache file of this item ($id.$ext, $id.jpg and
        // ${id}_thumb.jpg), so items of one batch never share a file name.
        val id = UUID.randomUUID().toString()
        val ext = MimeUtil.extensionFor(sourceName, mimeType, type)
        val originFile = MediaCache(context).originFile("$id.$ext")
        Log.i(
            TAG,
            "copy selected media start traceId=${options.traceId}, index=$index, " +
                "mediaId=$id, type=$type, mimeType=$mimeType, " +
                "sourceName=$sourceName, target=${originFile.absolutePath}"
        )
        Log.i(
            TAG,
            "openInputStream start traceId=${options.traceId}, index=$index, " +
                "mediaId=$id, uri=$sourceUri"
        )
        // A null stream counts as unsupported rather than as a hard failure.
        val inputStream = resolver.openInputStream(sourceUri)
            ?: throw IllegalStateException(ERROR_UNSUPPORTED_FORMAT)
        Log.i(
            TAG,
            "openInputStream success traceId=${options.traceId}, index=$index, " +
                "mediaId=$id, elapsed=${elapsedSince(startTime)}"
        )
        // The nested use blocks close both streams even when the copy throws; the output closes
        // first, then the input.
        inputStream.use { input ->
            FileOutputStream(originFile).use { output ->
                Log.i(
                    TAG,
                    "copy stream start traceId=${options.traceId}, index=$index, mediaId=$id"
                )
                input.copyTo(output)
                Log.i(
                    TAG,
                    "copy stream success traceId=${options.traceId}, index=$index, " +
                        "mediaId=$id, elapsed=${elapsedSince(startTime)}"
                )
            }
        }
        Log.i(
            TAG,
            "copy selected media success traceId=${options.traceId}, index=$index, mediaId=$id, " +
                "size=${originFile.length()}(${formatFileSize(originFile.length())}), " +
                "elapsed=${elapsedSince(startTime)}"
        )
        // Read right after the copy and before any re-encoding, so originalSize stays the copied
        // byte count even though the origin file may be deleted later.
        val originalSize = originFile.length()
        Log.i(TAG, "read origin metadata start traceId=${options.traceId}, index=$index, mediaId=$id")
        // Videos are measured through MediaMetadataRetriever and everything else through bitmap
        // bounds; readMediaSize throws the sentinel when no size can be found.
        val metadata = if (type == TYPE_VIDEO) {
            readVideoMetadata(originFile)
        } else {
            readMediaSize(originFile)
        }
        Log.i(
            TAG,
            "read origin metadata success traceId=${options.traceId}, index=$index, " +
                "mediaId=$id, width=${metadata.width}, height=${metadata.height}, " +
                "duration=${metadata.durationSeconds}s, durationMs=${metadata.durationMs}, " +
                "elapsed=${elapsedSince(startTime)}"
        )
        // Videos and GIFs are always kept as copied, since re-encoding decodes one Bitmap to JPEG
        // and so would keep only one frame of an animation.
        val isOriginal = forceOriginal ||
            type == TYPE_VIDEO ||
            mimeType == "image/gif"
        var finalFile = originFile
        var finalMetadata = metadata
        var finalMimeType = mimeType
        if (!isOriginal) {
            // The compressed file is always named .jpg whatever the source extension, and
            // finalMimeType is set to image/jpeg below to match.
            finalFile = MediaCache(context).compressedFile("$id.jpg")
            Log.i(
                TAG,
                "create choose compressed image start traceId=${options.traceId}, index=$index, " +
                    "mediaId=$id, targetWidth=${options.compressedWidth}, quality=85"
            )
            finalMetadata = compressImage(
                sourceFile = originFile,
                outFile = finalFile,
                maxWidth = options.compressedWidth,
                quality = 85
            )
            // The origin copy is removed once the compressed file exists; a failed delete is only
            // logged. originNativePath is never reported for a compressed item.
            if (!originFile.delete()) {
                Log.w(
                    TAG,
                    "delete choose origin cache failed traceId=${options.traceId}, " +
                        "mediaId=$id, file=${originFile.absolutePath}"
                )
            }
            Log.i(
                TAG,
                "create choose compressed image success traceId=${options.traceId}, index=$index, " +
                    "mediaId=$id, compressed=${finalFile.absolutePath}, " +
                    "size=${finalFile.length()}(${formatFileSize(finalFile.length())}), " +
                    "width=${finalMetadata.width}, height=${finalMetadata.height}, " +
                    "elapsed=${elapsedSince(startTime)}"
            )
            finalMimeType = "image/jpeg"
        }
        // The thumbnail is made from finalFile, so a compressed image is thumbnailed from its
        // smaller JPEG rather than the original.
        val thumbFile = MediaCache(context).thumbFile("${id}_thumb.jpg")
        Log.i(TAG, "create thumbnail start traceId=${options.traceId}, index=$index, mediaId=$id")
        if (type == TYPE_VIDEO) {
            createVideoThumb(finalFile, thumbFile, options.thumb)
        } else {
            createImageThumb(finalFile, thumbFile, options.thumb)
        }
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // is declared and its paths cover the thumbnail directory.
        val thumbPath = buildThumbUri(thumbFile)
        Log.i(
            TAG,
            "create thumbnail success traceId=${options.traceId}, index=$index, mediaId=$id, " +
                "thumbFile=${thumbFile.absolutePath}, thumbSize=${thumbFile.length()}" +
                "(${formatFileSize(thumbFile.length())}), thumbUri=$thumbPath, " +
                "elapsed=${elapsedSince(startTime)}"
        )
        // duration is whole seconds rounded up, and durationMs the raw value; size is the length
        // of the file actually kept, compressed or original.
        return hashMapOf<String, Any?>(
            "mediaId" to id,
            "type" to type,
            "mimeType" to finalMimeType,
            "width" to finalMetadata.width,
            "height" to finalMetadata.height,
            "duration" to finalMetadata.durationSeconds,
            "durationMs" to finalMetadata.durationMs,
            "size" to finalFile.length(),
            "originalSize" to originalSize,
            "isOriginal" to isOriginal,
            "fileName" to sourceName,
            "nativeThumbPath" to thumbPath,
            "nativeThumbFilePath" to thumbFile.absolutePath
        ).apply {
            // The origin path is added only on request and only when that file was kept; a
            // compressed item reports compressedNativePath instead.
            if (isOriginal && options.includeOriginPath) {
                put("originNativePath", originFile.absolutePath)
            }
            if (!isOriginal) {
                put("compressedNativePath", finalFile.absolutePath)
            }
        }
    }

    /**
     * Reads bounds without decoding pixels, picks a power-of-two sample size, decodes, scales to
     * fit the thumbnail box and writes JPEG. Example: a 4000x3000 image into a 360x360 box samples
     * by 8 to 500x375, then scales to 360x270.
     */
    private fun createImageThumb(sourceFile: File, outFile: File, options: ThumbOptions) {
        Log.i(TAG, "createImageThumb bounds start file=${sourceFile.absolutePath}")
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(sourceFile.absolutePath, bounds)
        Log.i(
            TAG,
            "createImageThumb bounds success width=${bounds.outWidth}, height=${bounds.outHeight}"
        )
        // BitmapFactory reports non-positive bounds for formats it cannot read, so ImageDecoder is
        // tried for the size before the item is given up as unsupported.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            val fallbackSize = getImageSize(sourceFile)
            if (fallbackSize.first > 0 && fallbackSize.second > 0) {
                bounds.outWidth = fallbackSize.first
                bounds.outHeight = fallbackSize.second
            } else {
                throw IllegalStateException(ERROR_UNSUPPORTED_FORMAT)
            }
        }
        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = calculateSampleSize(
                width = bounds.outWidth,
                height = bounds.outHeight,
                maxWidth = options.width,
                maxHeight = options.height
            )
        }
        Log.i(
            TAG,
            "createImageThumb decode start inSampleSize=${decodeOptions.inSampleSize}"
        )
        val sampledBitmap = decodeSampled(sourceFile, decodeOptions.inSampleSize)
            ?: throw IllegalStateException(ERROR_UNSUPPORTED_FORMAT)
        Log.i(
            TAG,
            "createImageThumb scale start source=${sampledBitmap.width}x${sampledBitmap.height}, " +
                "target=${options.width}x${options.height}"
        )
        val bitmap = scaleBitmap(sampledBitmap, options.width, options.height)
        outFile.outputStream().use {
            Log.i(
                TAG,
                "createImageThumb compress start scaled=${bitmap.width}x${bitmap.height}, " +
                    "quality=${options.quality}"
            )
            bitmap.compress(Bitmap.CompressFormat.JPEG, options.quality, it)
        }
        // scaleBitmap hands back the same instance when no scaling was needed, so the scaled copy
        // is recycled only when it is a separate bitmap.
        if (bitmap !== sampledBitmap) {
            bitmap.recycle()
        }
        sampledBitmap.recycle()
    }

    /**
     * Returns 0 to 0 below API 28 and on any decode error; callers treat a zero side as "size
     * unknown". The real size is captured from the header info before the target size is set.
     */
    private fun getImageSize(file: File): Pair<Int, Int> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return 0 to 0
        val size = IntArray(2)
        return try {
            val source = ImageDecoder.createSource(file)
            val bitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                size[0] = info.size.width
                size[1] = info.size.height
                // Shrinking the target to 1x1 keeps the decode that is needed to reach the header
                // callback cheap in memory.
                decoder.setTargetSize(1, 1)
            }
            // Only the sizes captured in the callback matter, so the tiny bitmap is freed at once.
            bitmap.recycle()
            size[0].coerceAtLeast(0) to size[1].coerceAtLeast(0)
        } catch (error: Exception) {
            Log.w(
                TAG,
                "decodeImageDecoderSize failed file=${file.absolutePath}",
                error
            )
            0 to 0
        }
    }

    /**
     * Tries BitmapFactory first and on API 28 or later falls back to ImageDecoder with the same
     * sample size; returns null when both fail, and callers turn that into the sentinel. Either way
     * the bitmap is upright: BitmapFactory's is turned by the file's EXIF orientation, and
     * ImageDecoder applies it itself.
     */
    private fun decodeSampled(file: File, sampleSize: Int): Bitmap? {
        val options = BitmapFactory.Options().apply {
            // A sample size below 1 is raised to 1, meaning full resolution.
            inSampleSize = sampleSize.coerceAtLeast(1)
        }
        BitmapFactory.decodeFile(file.absolutePath, options)?.let { return NativeMediaEditor.upright(file, it) }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        return try {
            val source = ImageDecoder.createSource(file)
            ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
                // 按采样率解码，并使用软件位图分配器
                decoder.setTargetSampleSize(sampleSize.coerceAtLeast(1))
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } catch (error: Exception) {
            Log.w(
                TAG,
                "decodeImageBitmap failed file=${file.absolutePath}",
                error
            )
            null
        }
    }

    /**
     * Caps only the width; the height follows the aspect ratio. Example: 4000x3000 with maxWidth
     * 1280 gives a ratio of 0.32 and a 1280x960 target. The image is sampled by 2 to 2000x1500 and
     * then scaled down exactly.
     */
    private fun compressImage(
        sourceFile: File,
        outFile: File,
        maxWidth: Int,
        quality: Int
    ): MediaMetadata {
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(sourceFile.absolutePath, bounds)
        NativeMediaEditor.orientBounds(sourceFile, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            val fallbackSize = getImageSize(sourceFile)
            if (fallbackSize.first > 0 && fallbackSize.second > 0) {
                bounds.outWidth = fallbackSize.first
                bounds.outHeight = fallbackSize.second
            } else {
                throw IllegalStateException(ERROR_UNSUPPORTED_FORMAT)
            }
        }
        // An image narrower than maxWidth keeps its width, so the ratio is 1 and it is only
        // re-encoded, never enlarged.
        val targetWidth = min(bounds.outWidth, maxWidth)
        val ratio = targetWidth.toFloat() / bounds.outWidth.toFloat()
        // Clamped to at least 1 so a very wide, thin image still gets a valid bitmap height.
        val targetHeight = max((bounds.outHeight * ratio).toInt(), 1)
        val sampledBitmap = decodeSampled(
            file = sourceFile,
            sampleSize = calculateSampleSize(
                width = bounds.outWidth,
                height = bounds.outHeight,
                maxWidth = targetWidth,
                maxHeight = targetHeight
            )
        ) ?: throw IllegalStateException(ERROR_UNSUPPORTED_FORMAT)
        // Sampling alone can hit the target exactly, for example a 2560x1920 source sampled by 2
        // to 1280x960; then no extra bitmap is made.
        val bitmap = if (sampledBitmap.width == targetWidth && sampledBitmap.height == targetHeight) {
            sampledBitmap
        } else {
            Bitmap.createScaledBitmap(sampledBitmap, targetWidth, targetHeight, true)
        }
        outFile.outputStream().use {
            // Quality is clamped to 40..100 here as well, whatever the caller passes.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(40, 100), it)
        }
        if (bitmap !== sampledBitmap) {
            bitmap.recycle()
        }
        sampledBitmap.recycle()
        // Reports the planned target size rather than reading the written file back.
        return MediaMetadata(
            width = targetWidth,
            height = targetHeight,
            durationMs = 0
        )
    }

    /**
     * Takes a MINI_KIND frame from the video, fits it into the thumbnail box and writes it as
     * JPEG; a null frame counts as unsupported.
     */
    private fun createVideoThumb(sourceFile: File, outFile: File, options: ThumbOptions) {
        Log.i(TAG, "createVideoThumb decode start file=${sourceFile.absolutePath}")
        val bitmap = ThumbnailUtils
            .createVideoThumbnail(sourceFile.absolutePath, MediaStore.Images.Thumbnails.MINI_KIND)
            ?: throw IllegalStateException(ERROR_UNSUPPORTED_FORMAT)
        Log.i(
            TAG,
            "createVideoThumb scale start source=${bitmap.width}x${bitmap.height}, " +
                "target=${options.width}x${options.height}"
        )
        val scaledBitmap = scaleBitmap(bitmap, options.width, options.height)
        outFile.outputStream().use {
            Log.i(
                TAG,
                "createVideoThumb compress start scaled=${scaledBitmap.width}x${scaledBitmap.height}, " +
                    "quality=${options.quality}"
            )
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, options.quality, it)
        }
        // As with images, the scaled copy is recycled only when it is a separate bitmap from the
        // source frame.
        if (scaledBitmap !== bitmap) {
            scaledBitmap.recycle()
        }
        bitmap.recycle()
    }

    /**
     * A failed bounds decode leaves negative sizes, which max clamps to 0. Either zero side
     * switches to the ImageDecoder fallback, and a zero from that throws the sentinel.
     */
    private fun readMediaSize(file: File): MediaMetadata {
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        NativeMediaEditor.orientBounds(file, bounds)
        val width = max(bounds.outWidth, 0)
        val height = max(bounds.outHeight, 0)
        if (width > 0 && height > 0) {
            return MediaMetadata(
                width = width,
                height = height,
                durationMs = 0
            )
        }
        val fallbackSize = getImageSize(file)
        if (fallbackSize.first <= 0 || fallbackSize.second <= 0) {
            throw IllegalStateException(ERROR_UNSUPPORTED_FORMAT)
        }
        return MediaMetadata(
            width = fallbackSize.first,
            height = fallbackSize.second,
            durationMs = 0
        )
    }

    /**
     * Missing or non-numeric fields become 0 instead of failing. An exception from setDataSource
     * is not the sentinel, so buildMediaList rethrows it.
     */
    private fun readVideoMetadata(file: File): MediaMetadata {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            MediaMetadata(
                width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    ?.toIntOrNull() ?: 0,
                height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    ?.toIntOrNull() ?: 0,
                durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: 0L
            )
        } finally {
            // Released in finally so the retriever's native resources are freed on both success
            // and failure.
            retriever.release()
        }
    }

    private fun buildThumbUri(thumbFile: File): String {
        val authority = "${context.packageName}$FILE_PROVIDER_AUTHORITY_SUFFIX"
        return FileProvider.getUriForFile(context, authority, thumbFile).toString()
    }

    /**
     * Doubles the sample size until both sides fit within twice the box, so the result is always a
     * power of two and the decoded bitmap stays at least about the box size. Non-positive sizes
     * give 1.
     */
    private fun calculateSampleSize(
        width: Int,
        height: Int,
        maxWidth: Int,
        maxHeight: Int
    ): Int {
        if (width <= 0 || height <= 0) return 1
        var sampleSize = 1
        while (width / sampleSize > maxWidth * 2 || height / sampleSize > maxHeight * 2) {
            sampleSize *= 2
        }
        return sampleSize
    }

    /**
     * Fits the bitmap inside the box while keeping its aspect ratio and never enlarges it.
     * Example: 1000x500 into 360x360 uses min(0.36, 0.72) and gives 360x180.
     */
    private fun scaleBitmap(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        if (width <= maxWidth && height <= maxHeight) return bitmap
        val scale = min(maxWidth.toFloat() / width.toFloat(), maxHeight.toFloat() / height.toFloat())
        val targetWidth = max((width * scale).toInt(), 1)
        val targetHeight = max((height * scale).toInt(), 1)
        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
    }

    private fun resolvePreferOriginal(arguments: JSONObject?): Boolean {
        return true
    }

    /**
     * Tries top-level keys first, then the "output" object, then the "compressed" object, and
     * falls back to DEFAULT_COMPRESS_WIDTH. Zero or negative values count as absent, and any hit
     * is clamped to 320..4096, so 5000 becomes 4096 and 100 becomes 320.
     */
    private fun resolveCompressedWidth(arguments: JSONObject?): Int {
        if (arguments == null) return DEFAULT_COMPRESS_WIDTH
        val direct = firstPositive(
            arguments.optInt("compressedWidth", 0),
            arguments.optInt("compressWidth", 0)
        )
        if (direct != null) return direct.coerceIn(320, 4096)
        val output = arguments.optJSONObject("output")
        val nested = firstPositive(
            output?.optInt("compressedWidth", 0) ?: 0,
            output?.optInt("compressWidth", 0) ?: 0,
            output?.optInt("width", 0) ?: 0
        )
        if (nested != null) return nested.coerceIn(320, 4096)
        val compressed = arguments.optJSONObject("compressed")
        val nestedCompressed = firstPositive(
            compressed?.optInt("width", 0) ?: 0,
            compressed?.optInt("maxWidth", 0) ?: 0
        )
        return (nestedCompressed ?: DEFAULT_COMPRESS_WIDTH).coerceIn(320, 4096)
    }

    /**
     * Top-level color keys win over those inside "style"; the value is returned trimmed, and null
     * means no key held a non-blank string.
     */
    private fun resolveThemeColor(arguments: JSONObject?): String? {
        if (arguments == null) return null
        arguments.firstNonBlank(
            "themeColor",
            "primaryColor",
            "accentColor"
        )?.let { return it }
        val style = arguments.optJSONObject("style")
        return style?.firstNonBlank("themeColor", "primaryColor", "accentColor")
    }

    /**
     * Top-level title keys win over "permissionRationale.title", and the built-in default is used
     * when none is non-blank.
     */
    private fun resolvePermissionRationaleTitle(arguments: JSONObject?): String {
        if (arguments == null) return DEFAULT_PERMISSION_TITLE
        val rationale = arguments.optJSONObject("permissionRationale")
        return arguments.firstNonBlank(
            "permissionTitle",
            "permissionRationaleTitle"
        ) ?: rationale?.firstNonBlank("title")
            ?: DEFAULT_PERMISSION_TITLE
    }

    /**
     * Same lookup order as the title, with "content" then "desc" read inside
     * "permissionRationale".
     */
    private fun resolvePermissionRationaleContent(arguments: JSONObject?): String {
        if (arguments == null) return DEFAULT_PERMISSION_CONTENT
        val rationale = arguments.optJSONObject("permissionRationale")
        return arguments.firstNonBlank(
            "permissionContent",
            "permissionRationaleContent"
        ) ?: rationale?.firstNonBlank("content", "desc")
            ?: DEFAULT_PERMISSION_CONTENT
    }

    /**
     * Returns the first value above zero in argument order, so earlier keys take priority; null
     * when none are positive.
     */
    private fun firstPositive(vararg values: Int): Int? {
        for (value in values) {
            if (value > 0) return value
        }
        return null
    }

    /**
     * A missing key reads as an empty string and so is skipped; the first non-blank value wins and
     * is returned trimmed.
     */
    private fun JSONObject.firstNonBlank(vararg keys: String): String? {
        for (key in keys) {
            val value = optString(key, "")
            if (value.isNotBlank()) return value.trim()
        }
        return null
    }

    /**
     * Never returns a blank name. File URIs use their last path segment directly. Other URIs ask
     * the provider for DISPLAY_NAME, with query errors logged and swallowed, then fall back to the
     * path's last segment and finally to "media".
     */
    private fun ContentResolver.queryDisplayName(uri: Uri): String {
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            val fileName = uri.path?.let { File(it).name }
            if (!fileName.isNullOrBlank()) return fileName
        }
        try {
            query(uri, null, null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0 && cursor.moveToFirst()) {
                    val name = cursor.getString(index)
                    if (!name.isNullOrBlank()) return name
                }
            }
        } catch (error: Exception) {
            Log.w(TAG, "queryDisplayName failed uri=$uri", error)
        }
        val pathName = uri.path?.let { File(it).name }
        if (!pathName.isNullOrBlank()) return pathName
        return "media"
    }

    /**
     * Uses binary units and the default locale: 1536 gives "1.5 KB" and 1048576 gives "1.00 MB".
     */
    private fun formatFileSize(size: Long): String {
        return when {
            size >= 1024 * 1024 -> {
                "%.2f MB".format(size.toDouble() / 1024.0 / 1024.0)
            }
            size >= 1024 -> {
                "%.1f KB".format(size.toDouble() / 1024.0)
            }
            else -> "$size B"
        }
    }

    /**
     * Measured on the boot-relative clock, so wall-clock changes don't skew the logged durations.
     */
    private fun elapsedSince(startTime: Long): String {
        return "${SystemClock.elapsedRealtime() - startTime}ms"
    }

    private companion object {
        private const val ACTION_PICK_IMAGES = "android.provider.action.PICK_IMAGES"
        private const val EXTRA_PICK_IMAGES_MAX = "android.provider.extra.PICK_IMAGES_MAX"
        private const val TAG = "NativeMediaPicker"
        private const val TYPE_VIDEO = "video"
        /**
         * Serves both as the exception message and as the sentinel that buildMediaList matches by
         * equality, so every throw of the skip case must use this constant.
         */
        private const val ERROR_UNSUPPORTED_FORMAT = "\u6682\u4e0d\u652f\u6301\u8be5\u683c\u5f0f"
        /**
         * Lies inside the 320..4096 range that resolveCompressedWidth enforces, so the clamp
         * leaves it unchanged.
         */
        private const val DEFAULT_COMPRESS_WIDTH = 1280
        private const val DEFAULT_PERMISSION_TITLE = "\u6743\u9650\u4f7f\u7528\u8bf4\u660e"
        private const val DEFAULT_PERMISSION_CONTENT =
            "\u5b58\u50a8\u6743\u9650\u4f7f\u7528\u8bf4\u660e\uff1a\u7528\u4e8e\u4e0a\u4f20/\u4fdd\u5b58\u56fe\u7247"
        /**
         * Appended to the package name to form the FileProvider authority, which must match the
         * provider declared for the thumbnail files.
         */
        private const val FILE_PROVIDER_AUTHORITY_SUFFIX = ".native_media_fileprovider"
    }
}
