/*
 * Drives the media plugin through the host's call entry point under Robolectric with native
 * graphics. It checks that crop and compress write files of the expected pixel size, that a picked
 * photo is measured upright from its EXIF orientation, and that the cache counts, clears and finds
 * files by scope and id. Setting pickFiles on the host decides what chooseMedia returns, and each
 * edit call names a mediaId taken from an earlier chooseMedia result. The last tests call the
 * option parsers and the upload setting store directly; the store is reached as a shared object,
 * so its values outlast a single test.
 */
package com.torridor.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.ExifInterface
import com.torridor.host.MiniProgramHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditAndCacheTest {
    /**
     * The callback ignores both of its arguments, since these tests read results and not events.
     */
    private val host = MiniProgramHost(NativeMediaPlugin()) { _, _ -> }
    private val cache = MediaCache(RuntimeEnvironment.getApplication())

    /**
     * Returns the whole answer map, including err_code and err_msg, so error cases go through this
     * helper.
     */
    @Suppress("UNCHECKED_CAST")
    private fun call(method: String, json: String) = host.call(method, JSONObject(json)) as Map<String, Any?>

    /**
     * Takes only the data entry; the cast fails when a call answers with an error and no data.
     */
    @Suppress("UNCHECKED_CAST")
    private fun data(method: String, json: String) = call(method, json)["data"] as Map<String, Any?>

    private fun pickPhoto(): String {
        // chooseMedia copies the picked file into the cache, and the copy's id is what later calls
        // name.
        host.pickFiles = listOf(File("examples/photo.jpg"))
        @Suppress("UNCHECKED_CAST")
        val list = data("chooseMedia", "{}")["mediaList"] as List<Map<String, Any?>>
        return list[0]["mediaId"] as String
    }

    private fun size(path: Any?): Pair<Int, Int> {
        // With inJustDecodeBounds only the header is read, so this measures a file without
        // decoding its pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path as String, bounds)
        return bounds.outWidth to bounds.outHeight
    }

    @Test
    fun cropWritesTheRectangleAtTheOutputWidthWithAThumbnail() {
        val source = pickPhoto()
        // The 800x600 rectangle is scaled to width 400, which keeps its 4:3 shape and gives
        // 400x300; cropScale is still reported as 1:1 because none was given.
        val crop = data("cropMedia", """{"mediaId":"$source","cropRect":{"left":100,"top":100,"width":800,"height":600},"output":{"width":400}}""")
        assertEquals(400 to 300, size(crop["cropNativePath"]))
        assertEquals(listOf(400, 300, "1:1"), listOf(crop["width"], crop["height"], crop["cropScale"]))
        // The thumbnail also keeps 4:3, at 360x270.
        assertEquals(360 to 270, size(crop["nativeThumbFilePath"]))
        // The crop now stands first among the copies of its id.
        assertEquals(File(crop["cropNativePath"] as String), cache.findMediaFile(crop["mediaId"] as String))
    }

    @Test
    fun aPhotoTurnedByItsExifOrientationIsMeasuredCroppedAndCompressedUpright() {
        // Stored 200x100, red left and blue right; orientation 6 shows it a quarter turn clockwise: red above blue.
        val photo = File.createTempFile("camera", ".jpg")
        val stored = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.BLUE)
            Canvas(this).drawRect(0f, 0f, 100f, 100f, Paint().apply { color = Color.RED })
        }
        photo.outputStream().use { stored.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        // Only the EXIF tag changes, so the stored pixels stay 200x100.
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6") }.saveAttributes()
        host.pickFiles = listOf(photo)
        @Suppress("UNCHECKED_CAST")
        val item = (data("chooseMedia", "{}")["mediaList"] as List<Map<String, Any?>>)[0]
        val id = item["mediaId"]
        // chooseMedia reports width and height swapped to the upright 100x200.
        assertEquals(listOf(100, 200), listOf(item["width"], item["height"]))
        assertEquals(100 to 200, size(item["nativeThumbFilePath"]))

        // The rectangle is in upright coordinates: top 100 with height 100 is the lower half,
        // which holds the blue pixels.
        val crop = data("cropMedia", """{"mediaId":"$id","cropRect":{"left":0,"top":100,"width":100,"height":100}}""")
        assertEquals(100 to 100, size(crop["cropNativePath"]))
        val pixel = BitmapFactory.decodeFile(crop["cropNativePath"] as String).getPixel(50, 50)
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60)
        // A maxWidth of 50 on an upright 100x200 keeps the 1:2 shape and gives 50x100.
        assertEquals(50 to 100, size(data("compressMedia", """{"mediaId":"$id","output":{"maxWidth":50}}""")["compressedNativePath"]))
        assertEquals(100 to 200, size(data("compressMedia", """{"mediaId":"$id"}""")["compressedNativePath"]))
    }

    @Test
    fun aRectangleOutsideTheImageIsClampedIntoIt() {
        // The 1600x1200 example photo bounds the rectangle. Left 5000 is pulled back so that one
        // column is left, top -5 becomes 0, and height 9000 shrinks to 1200, which gives 1x1200.
        val crop = data("cropMedia", """{"mediaId":"${pickPhoto()}","cropRect":{"left":5000,"top":-5,"width":50,"height":9000}}""")
        assertEquals(1 to 1200, size(crop["cropNativePath"]))
    }

    @Test
    fun compressDownscalesToMaxWidthAndOnlyReencodesWithoutIt() {
        val source = pickPhoto()
        // 1600x1200 halved to fit maxWidth 800 gives 800x600.
        assertEquals(800 to 600, size(data("compressMedia", """{"mediaId":"$source","output":{"maxWidth":800}}""")["compressedNativePath"]))
        assertEquals(1600 to 1200, size(data("compressMedia", """{"mediaId":"$source"}""")["compressedNativePath"]))
    }

    @Test
    fun theCacheCountsByScopeAndClearsOnlyTheScope() {
        pickPhoto()
        // The pick leaves two files: one counted in the mediaList scope and one thumbnail.
        assertEquals(2, data("getCacheStats", """{"scope":"all"}""")["fileCount"])
        assertEquals(1, data("clearCache", """{"scope":"thumbs"}""")["deletedFileCount"])
        assertEquals(0, data("getCacheStats", """{"scope":"thumbs"}""")["fileCount"])
        assertEquals(1, data("getCacheStats", """{"scope":"mediaList"}""")["fileCount"])
        // Nothing was written long enough ago to count as expired.
        assertEquals(0, data("clearCache", """{"scope":"expired"}""")["deletedFileCount"])
        assertEquals(1, data("clearCache", """{"scope":"all"}""")["deletedFileCount"])
        // Clearing every scope keeps the native_media folder itself.
        assertTrue(File(RuntimeEnvironment.getApplication().cacheDir, "native_media").isDirectory)
    }

    @Test
    fun expiredFilesGoAndFreshOnesStay() {
        val old = cache.originFile("old.jpg").apply { writeText("x") }
        // Eight days back is past the cache's expiry age, while a file written just now is not.
        old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000)
        val fresh = cache.thumbFile("fresh.jpg").apply { writeText("y") }
        assertEquals(MediaCache.CleanResult(1, 1), cache.clearScope("expired"))
        assertTrue(fresh.exists() && !old.exists())
    }

    @Test
    fun mediaIsFoundByIdCropFirstAndNeverAmongThumbs() {
        // Files are named by id plus an extension, and lookup matches the id whatever the
        // extension, so both a.png and a.jpg belong to id a.
        cache.originFile("a.png").writeText("o")
        cache.compressedFile("a.jpg").writeText("c")
        cache.thumbFile("b.jpg").writeText("t")
        // When there is no crop, a compressed copy is found before the original.
        assertEquals("compressed", cache.findMediaFile("a")!!.parentFile!!.name)
        cache.cropFile("a.jpg").writeText("k")
        assertEquals("crop", cache.findMediaFile("a")!!.parentFile!!.name)
        // A thumbnail alone does not make an id findable, and a blank id finds nothing.
        assertNull(cache.findMediaFile("b"))
        assertNull(cache.findMediaFile(" "))
    }

    @Test
    fun mistakesComeBackAsErrors() {
        // Missing or unknown input comes back as an err_msg with err_code -1, not as a thrown
        // exception.
        assertEquals("mediaId is required", call("cropMedia", """{"cropRect":{}}""")["err_msg"])
        assertEquals("media not found: nope", call("compressMedia", """{"mediaId":"nope"}""")["err_msg"])
        assertEquals("-1", call("compressMedia", "{}")["err_code"])
    }

    @Test
    fun cropOptionsFallBackFromAspectRatioToCropScaleToSquare() {
        val editor = NativeMediaEditor(RuntimeEnvironment.getApplication())
        // Each part falls back on its own: x 0 is not taken, so 16 comes from cropScale, while y 4
        // comes from aspectRatio. Quality 5 is raised to 40.
        val wide = editor.parseCropOptions(JSONObject("""{"cropScale":"16:9","aspectRatio":{"x":0,"y":4},"output":{"quality":5}}"""))
        assertEquals(listOf(16, 4, 40), listOf(wide.ratioX, wide.ratioY, wide.outputQuality))
        // A cropScale with three parts is not parsed, so the ratio becomes 1:1, but the string is
        // reported as given.
        val odd = editor.parseCropOptions(JSONObject("""{"cropScale":"16:9:1"}"""))
        assertEquals(listOf(1, 1, "16:9:1"), listOf(odd.ratioX, odd.ratioY, odd.cropScale))
        // maxWidth -3 is raised to 0, quality 101 is lowered to 100, and thumb height 9999 is
        // capped at 2048.
        val compress = editor.parseCompressOptions(JSONObject("""{"output":{"maxWidth":-3,"quality":101},"thumb":{"height":9999}}"""))
        assertEquals(listOf(0, 100, 2048), listOf(compress.maxWidth, compress.quality, compress.thumb.height))
    }

    @Test
    fun uploadSettingsAreClampedAndKeptWhenAbsentOrNotANumber() {
        // The shared store is set to known values first, so the results below do not depend on
        // earlier tests.
        UploadConfigStore.update(JSONObject("""{"concurrency":2,"imageConcurrency":2,"videoConcurrency":1}"""))
        // 20 is capped at 8.
        assertEquals(8, data("setUploadConfig", """{"concurrency":20}""")["concurrency"])
        // imageConcurrency 0 is raised to 1. The string "many" is not a number, so
        // videoConcurrency keeps its earlier 1, and concurrency, which is absent, keeps 8.
        val after = data("setUploadConfig", """{"imageConcurrency":0,"videoConcurrency":"many"}""")
        assertEquals(listOf(8, 1, 1), listOf(after["concurrency"], after["imageConcurrency"], after["videoConcurrency"]))
        assertEquals(after, data("getUploadConfig", "{}"))
        // Writes the store's concurrency values back for the tests that follow.
        UploadConfigStore.update(JSONObject("""{"concurrency":2,"imageConcurrency":2}"""))
    }
}
