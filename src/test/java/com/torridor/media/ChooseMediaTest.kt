/*
 * Robolectric tests of chooseMedia and of the picker's option, intent, list and MIME rules, run
 * against files in the examples folder. Most tests go through MiniProgramHost, given the plugin
 * and a listener that records each toast value. The permission test calls chooseMedia directly and
 * answers through host.grant and host.idleFor.
 */
package com.torridor.media

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torridor.host.MiniProgramHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode lets Robolectric decode and draw images with real pixels, which the width
 * and thumbnail checks read.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChooseMediaTest {
    private val toasts = mutableListOf<Any?>()
    private val plugin = NativeMediaPlugin()
    /**
     * Only events of kind toast are kept, in the order they arrive.
     */
    private val host = MiniProgramHost(plugin) { kind, value -> if (kind == "toast") toasts += value }
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Paths are relative to the directory the tests run in.
     */
    private fun examples(vararg names: String) = names.map { File("examples", it) }

    @Suppress("UNCHECKED_CAST")
    private fun data(result: Any?) = (result as Map<String, Any?>)["data"] as Map<String, Any?>

    /**
     * Collects the text of every TextView under the view, depth first, to check what is on screen.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun choosesSupportedItemsIntoTheCacheAndToastsThePartialFormat() {
        host.pickFiles = examples("photo.jpg", "sketch.png", "notes.txt")
        val result = host.call("chooseMedia", JSONObject("""{"mediaType":"image","includeOriginPath":true}"""))

        @Suppress("UNCHECKED_CAST")
        val items = data(result)["mediaList"] as List<Map<String, Any?>>
        // err_code 1 is a success even though one of the three files is unsupported.
        assertEquals("1", (result as Map<*, *>)["err_code"])
        // notes.txt is left out and the two images keep their pick order.
        assertEquals(listOf("photo.jpg" to 1600, "sketch.png" to 800), items.map { it["fileName"] to it["width"] })
        for (item in items) {
            assertEquals(File(item["originNativePath"] as String), MediaCache(context).findMediaFile(item["mediaId"] as String))
            assertTrue(File(item["nativeThumbFilePath"] as String).length() > 0)
            assertTrue((item["nativeThumbPath"] as String).startsWith("content://com.torridor.media.native_media_fileprovider/"))
        }
        assertEquals(listOf("部分图片格式不支持"), toasts)
        // The partial-format message goes out only as a toast, never as a view in the window.
        assertFalse(texts(host.activity.window.decorView).contains("部分图片格式不支持"))
    }

    @Test
    fun onlyUnsupportedItemsGiveAnErrorAndTheUnsupportedToast() {
        host.pickFiles = examples("notes.txt")
        val result = host.call("chooseMedia", JSONObject("""{"mediaType":"image"}""")) as Map<*, *>
        assertEquals("-1" to "暂不支持该格式", result["err_code"] to result["err_msg"])
        assertEquals(listOf("暂不支持该格式"), toasts)
    }

    @Test
    fun anotherFailureIsToastedWithItsOwnMessage() {
        host.pickFiles = examples("missing.jpg")
        val result = host.call("chooseMedia", JSONObject("""{"mediaType":"image"}""")) as Map<*, *>
        assertEquals("-1", result["err_code"])
        // A missing file is a different failure: its own message, naming the file, is both the
        // result and the toast.
        assertEquals(listOf(result["err_msg"]), toasts)
        assertTrue((result["err_msg"] as String).contains("missing.jpg"))
    }

    @Test
    fun theRationaleShowsWhileThePermissionIsAskedAndADenialEndsTheCall() {
        var answer: Any? = null
        // Called directly rather than through host.call, so the rationale can be checked while the
        // permission request is still open.
        plugin.chooseMedia(JSONObject("""{"permissionRationale":{"title":"Why","desc":"To pick"}}"""), { answer = it }, host.activity)
        assertTrue(texts(host.activity.window.decorView).containsAll(listOf("Why", "To pick")))

        // The denial is delivered once the host lets the looper run.
        host.grant = false
        host.idleFor(50)
        assertEquals("permission denied", (answer as Map<*, *>)["err_msg"])
        assertFalse(texts(host.activity.window.decorView).contains("Why"))
    }

    @Test
    fun backingOutOfThePickerCancels() {
        // No pickFiles are set here, and an empty options object is enough to reach the picker.
        val result = host.call("chooseMedia", JSONObject()) as Map<*, *>
        assertEquals("-1" to "canceled", result["err_code"] to result["err_msg"])
    }

    @Test
    fun optionsAreClampedAndLookedUpInOrder() {
        val picker = NativeMediaPicker(context)
        val defaults = picker.parseOptions(null)
        // Defaults: image, 50 items, thumb width 360 at quality 80, compressed width 1280.
        assertEquals(listOf("image", 50, 360, 80, 1280), listOf(defaults.mediaType, defaults.maxCount, defaults.thumb.width, defaults.thumb.quality, defaults.compressedWidth))
        assertTrue(defaults.traceId.startsWith("native-"))

        val options = picker.parseOptions(JSONObject("""{"traceId":" ","maxCount":80,"thumb":{"width":10,"quality":200},
            "output":{"width":5000},"compressed":{"width":400},"style":{"themeColor":" #fff "},"permissionTitle":"T"}"""))
        // 80 is capped at 50, thumb width 10 raised to 64, quality 200 capped at 100, and
        // output.width 5000, taken over compressed.width 400, capped at 4096; the theme color is
        // trimmed.
        assertEquals(listOf(50, 64, 100, 4096, "#fff", "T"), listOf(options.maxCount, options.thumb.width, options.thumb.quality,
            options.compressedWidth, options.themeColor, options.permissionRationaleTitle))
        // A blank traceId is replaced with a generated one.
        assertTrue(options.traceId.startsWith("native-"))
        // A maxCount of 0 is raised to 1.
        assertEquals(1, picker.parseOptions(JSONObject("""{"maxCount":0}""")).maxCount)
    }

    @Test
    fun theIntentAsksThePhotoPickerForTheTypeAndLimit() {
        val picker = NativeMediaPicker(context)
        val single = picker.buildChooseIntent(picker.parseOptions(JSONObject("""{"maxCount":1,"mediaType":"video"}""")))
        assertEquals("android.provider.action.PICK_IMAGES" to "video/*", single.action to single.type)
        // A single pick sets no maximum extra, and a mixed type below sets no MIME type.
        assertFalse(single.hasExtra("android.provider.extra.PICK_IMAGES_MAX"))
        val many = picker.buildChooseIntent(picker.parseOptions(JSONObject("""{"maxCount":9,"mediaType":"mixed"}""")))
        assertEquals(9, many.getIntExtra("android.provider.extra.PICK_IMAGES_MAX", 0))
        assertNull(many.type)
    }

    @Test
    fun theListStopsAtMaxCountAndKeepsClipOrderWithoutRepeats() {
        val picker = NativeMediaPicker(context)
        val uris = examples("sketch.png", "photo.jpg").map { Uri.fromFile(it.absoluteFile) }
        val intent = Intent().setData(uris[0]).apply {
            clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) }
        }
        // The data uri is also the clip's first item, yet it appears once, in clip order.
        val all = picker.pickMedia(intent, picker.parseOptions(null))
        assertEquals(listOf("sketch.png", "photo.jpg"), all.mediaList.map { it["fileName"] })
        assertEquals(1, picker.pickMedia(intent, picker.parseOptions(JSONObject("""{"maxCount":1}"""))).mediaList.size)
        // A null intent yields an empty list rather than an error.
        assertEquals(0, picker.pickMedia(null, picker.parseOptions(null)).mediaList.size)
    }

    @Test
    fun mimeRulesDecideTypeExtensionAndSupport() {
        // The extension is matched case-insensitively and only the part after the last dot counts.
        assertEquals("image/jpeg", MimeUtil.mimeTypeOf(null, "a.b.JPG"))
        // A given MIME type wins over the file name, and its case and parameters are dropped.
        assertEquals("image/png", MimeUtil.mimeTypeOf("Image/PNG; q=1", "x.jpg"))
        // The file's own extension wins over the MIME type; unknown types fall back to mp4 or jpg
        // by media kind.
        assertEquals("jpeg", MimeUtil.extensionFor("p.JPEG", "image/png", "image"))
        assertEquals(listOf("mov", "mp4", "jpg"), listOf(MimeUtil.extensionFor("v", "video/quicktime", "video"),
            MimeUtil.extensionFor("v", "video/x-unknown", "video"), MimeUtil.extensionFor("i", "image/x-unknown", "image")))
        assertTrue(MimeUtil.isMediaTypeAllowed("video/mp4", "mixed"))
        assertFalse(MimeUtil.isMediaTypeAllowed("video/mp4", "image"))
        // webm is rejected even for video, as is text under mixed.
        assertFalse(MimeUtil.isMediaTypeAllowed("video/webm", "video"))
        assertFalse(MimeUtil.isMediaTypeAllowed("text/plain", "mixed"))
        // Durations round up to whole seconds: 0 gives 0, 1000 gives 1 and 1001 gives 2.
        assertEquals(listOf(0L, 1L, 2L), listOf(0L, 1000L, 1001L).map { NativeMediaPicker.MediaMetadata(1, 1, it).durationSeconds })
    }
}
