/*
 * Exposes media picking, cropping, compression, cache, upload, push and badge calls to a
 * mini-program as annotated JS APIs. chooseMedia works on the calling activity: it asks for
 * missing media permissions under a rationale overlay, launches the system picker, and hands the
 * pick to onChosen, which copies the items on a shared thread pool under a loading overlay. The
 * system's answers come back through onRequestPermissionsResult and onActivityResult, which take
 * and clear pendingPermission and pendingChoose. Most other APIs go through answer, which runs
 * their work on the same pool and wraps the returned map for the callback.
 */
package com.torridor.media

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.tencent.luggage.wxa.SaaA.plugin.JsApi
import com.tencent.luggage.wxa.SaaA.plugin.NativePluginBase
import com.tencent.luggage.wxa.SaaA.plugin.NativePluginInterface
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * The plugin that the mini-program host creates and calls by each JS API's methodName. Every API
 * answers through its callback with a ResultBuilder map; uploads also send their progress, success
 * and failure to the mini-program as plugin events.
 */
class NativeMediaPlugin : NativePluginBase(), NativePluginInterface {
    /**
     * The APIs without an activity work in the application, looked up as the main-process tasks do.
     */
    private val context: Context by lazy {
        // currentApplication is a static method, hence invoke(null); the lookup runs when an API
        // first reads context.
        Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as Application
    }
    /**
     * Built on the first upload call and then shared by every upload, status and cancel call of
     * this plugin.
     */
    private val uploader by lazy { NativeQiniuUploader(context) }
    /**
     * Lets pool threads post overlay and toast work to the main thread through
     * runOnMainThreadStatic.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Waits for the activity's answer to the media permission request, then for the picker. */
    private var pendingPermission: ((Boolean) -> Unit)? = null
    /**
     * Set when the picker starts and taken by onActivityResult; only one pick can wait at a time,
     * and a later launch replaces it.
     */
    private var pendingChoose: ((Int, Intent?) -> Unit)? = null

    override fun getPluginID(): String = "native-media"

    @JsApi(methodName = "chooseMedia")
    fun chooseMedia(data: JSONObject?, callback: (Any?) -> Unit, activity: Activity) {
        val startTime = SystemClock.elapsedRealtime()
        val options = NativeMediaPicker(activity).parseOptions(data)
        // Any mediaType other than image or video, such as mixed, gets the combined title.
        val title = when (options.mediaType) {
            "image" -> "选择图片"
            "video" -> "选择视频"
            else -> "选择图片或视频"
        }
        val launch = LaunchSelectorAction(
            this, activity, options, title,
            ElapsedTimeText(SystemClock.elapsedRealtime() - startTime), callback
        )
        // Only permissions not yet granted are requested; if none are missing, the picker starts
        // at once with no rationale.
        val missing = mediaPermissions(options.mediaType).filter {
            activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            launch()
            return
        }
        // The rationale stays on screen while the system asks, and goes with the answer.
        showOverlay(activity, RATIONALE_TAG, rationaleView(activity, options), ViewGroup.LayoutParams.WRAP_CONTENT)
        val clearRationale = ClearRationaleAction(this, activity)
        // The rationale is removed on either answer, before the picker starts or the denial is
        // reported.
        pendingPermission = { granted ->
            clearRationale()
            if (granted) launch() else callback(ResultBuilder.buildResult("-1", "permission denied"))
        }
        activity.requestPermissions(missing.toTypedArray(), REQUEST_PERMISSION)
    }

    @JsApi(methodName = "cropMedia")
    fun cropMedia(data: JSONObject?, callback: (Any?) -> Unit) = answer(callback) {
        val editor = NativeMediaEditor(context)
        val rect = data?.optJSONObject("cropRect")
        // A side left out takes the rest of the image; cropMedia clamps the rectangle to it.
        editor.cropMedia(
            editor.parseCropOptions(data),
            NativeMediaEditor.CropRect(
                left = rect?.optInt("left", 0) ?: 0,
                top = rect?.optInt("top", 0) ?: 0,
                width = rect?.optInt("width", Int.MAX_VALUE) ?: Int.MAX_VALUE,
                height = rect?.optInt("height", Int.MAX_VALUE) ?: Int.MAX_VALUE
            )
        )
    }

    @JsApi(methodName = "compressMedia")
    fun compressMedia(data: JSONObject?, callback: (Any?) -> Unit) = answer(callback) {
        val editor = NativeMediaEditor(context)
        editor.compressMedia(editor.parseCompressOptions(data))
    }

    @JsApi(methodName = "getCacheStats")
    fun getCacheStats(data: JSONObject?, callback: (Any?) -> Unit) = answer(callback) {
        val scope = scopeOf(data)
        val stats = MediaCache(context).getStats(scope)
        mapOf("scope" to scope, "totalSize" to stats.totalSize, "fileCount" to stats.fileCount)
    }

    @JsApi(methodName = "clearCache")
    fun clearCache(data: JSONObject?, callback: (Any?) -> Unit) = answer(callback) {
        val scope = scopeOf(data)
        val result = MediaCache(context).clearScope(scope)
        mapOf("scope" to scope, "deletedSize" to result.deletedSize, "deletedFileCount" to result.deletedFileCount)
    }

    @JsApi(methodName = "getUploadConfig")
    fun getUploadConfig(data: JSONObject?, callback: (Any?) -> Unit) = answer(callback) {
        UploadConfigStore.current()
    }

    @JsApi(methodName = "setUploadConfig")
    fun setUploadConfig(data: JSONObject?, callback: (Any?) -> Unit) = answer(callback) {
        UploadConfigStore.update(data)
    }

    @JsApi(methodName = "startUpload")
    fun startUpload(data: JSONObject?, callback: (Any?) -> Unit) = answer(callback) {
        // sendMiniPluginEvent is passed as the reporter, so the uploader can send its events while
        // the callback answers only the start call.
        uploader.startUpload(data, ::sendMiniPluginEvent)
    }

    @JsApi(methodName = "getUploadStatus")
    fun getUploadStatus(data: JSONObject?, callback: (Any?) -> Unit) = answer(callback) {
        // A missing uploadId becomes an empty string rather than null before it reaches the
        // uploader.
        uploader.getUploadStatus(data?.optString("uploadId").orEmpty())
    }

    @JsApi(methodName = "startBatchUpload")
    fun startBatchUpload(data: JSONObject?, callback: (Any?) -> Unit) = answer(callback) {
        uploader.startBatchUpload(data, ::sendMiniPluginEvent)
    }

    @JsApi(methodName = "getBatchStatus")
    fun getBatchStatus(data: JSONObject?, callback: (Any?) -> Unit) = answer(callback) {
        uploader.getBatchStatus(data?.optString("batchId").orEmpty())
    }

    @JsApi(methodName = "cancelUpload")
    fun cancelUpload(data: JSONObject?, callback: (Any?) -> Unit) = answer(callback) {
        uploader.cancelUpload(data?.optString("uploadId").orEmpty())
    }

    @JsApi(methodName = "cancelBatch")
    fun cancelBatch(data: JSONObject?, callback: (Any?) -> Unit) = answer(callback) {
        uploader.cancelBatch(data?.optString("batchId").orEmpty())
    }

    @JsApi(methodName = "registerPush")
    fun registerPush(data: JSONObject?, callback: (Any?) -> Unit) {
        // Not wrapped in answer: the action runs on the calling thread and answers the callback
        // itself.
        RegisterAliasAction(data?.optString("alias").orEmpty(), callback)()
    }

    @JsApi(methodName = "setBadge")
    fun setBadge(data: JSONObject?, callback: (Any?) -> Unit) {
        // A missing badgeNum, or no data at all, sends 0.
        BadgePlugin(data?.optInt("badgeNum", 0) ?: 0).apply { setCallback(callback) }.execAsync()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Results for other request codes, or arriving with nothing pending, are ignored.
        if (requestCode != REQUEST_PERMISSION) return
        val pending = pendingPermission ?: return
        // Cleared before the call, so a repeated result cannot answer twice and the action may set
        // a new pending request.
        pendingPermission = null
        // An empty grantResults, as when the request is interrupted, counts as denied; otherwise
        // every requested permission must be granted.
        pending(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CHOOSE) return
        val pending = pendingChoose ?: return
        // Taken and cleared the same way as pendingPermission.
        pendingChoose = null
        pending(resultCode, data)
    }

    /**
     * The picker's answer: the items are copied and measured off the main thread under a loading
     * overlay. Some unsupported items only bring a toast; all unsupported, or any other failure,
     * bring the unsupported-format toast and an error result.
     */
    private fun onChosen(
        activity: Activity,
        options: NativeMediaPicker.ChooseOptions,
        data: Intent?,
        callback: (Any?) -> Unit
    ) {
        val startTime = SystemClock.elapsedRealtime()
        // Full height and clickable, so the page under it takes no taps while the items are
        // copied.
        showOverlay(activity, LOADING_TAG, loadingView(activity), ViewGroup.LayoutParams.MATCH_PARENT)
        executor.execute {
            val result = try {
                // A null result intent is replaced by an empty one rather than passed on.
                val mediaList = PickMediaAction(NativeMediaPicker(activity), data ?: Intent(), options, this, activity)()
                ResultBuilder.buildSuccess(mapOf("mediaList" to mediaList))
            } catch (error: Exception) {
                Log.w(TAG, "chooseMedia[${options.traceId}] failed", error)
                // The toast is posted to the main thread; the error result is still built here on
                // the pool thread.
                runOnMainThreadStatic(this, UnsupportedFormatToastAction(error, activity))
                ResultBuilder.buildResult("-1", error.message ?: "choose media failed")
            }
            // The removal is posted on success and failure alike, and before the callback runs.
            runOnMainThreadStatic(this, ClearLoadingOverlayAction(this, activity))
            Log.i(TAG, "chooseMedia[${options.traceId}] done, elapsed=${ElapsedTimeText(SystemClock.elapsedRealtime() - startTime)()}")
            // The callback runs on the pool thread, not on the main thread.
            callback(result)
        }
    }

    /** Runs the job off the main thread and answers with its data, or with the failure's message. */
    private fun answer(callback: (Any?) -> Unit, job: () -> Map<String, Any?>) {
        executor.execute {
            val result = try {
                // Null values are dropped from the job's map: {a=1, b=null} goes out as {a=1}; a
                // job that throws gives the error result instead.
                ResultBuilder.buildSuccess(buildMap { job().forEach { (key, value) -> if (value != null) put(key, value) } })
            } catch (error: Exception) {
                Log.w(TAG, "js api failed", error)
                // A failure without a message falls back to its toString, so the error text is
                // never null.
                ResultBuilder.buildResult("-1", error.message ?: error.toString())
            }
            callback(result)
        }
    }

    /**
     * Both a null data and a missing scope key give all.
     */
    private fun scopeOf(data: JSONObject?): String = data?.optString("scope", "all") ?: "all"

    /**
     * Below Android 13 one storage permission covers both kinds; from 13 on, mixed needs both
     * READ_MEDIA_IMAGES and READ_MEDIA_VIDEO.
     */
    private fun mediaPermissions(mediaType: String): List<String> = when {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        mediaType == "image" -> listOf(Manifest.permission.READ_MEDIA_IMAGES)
        mediaType == "video" -> listOf(Manifest.permission.READ_MEDIA_VIDEO)
        else -> listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    }

    private fun rationaleView(activity: Activity, options: NativeMediaPicker.ChooseOptions): View {
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            // Padding is in pixels, not scaled by screen density.
            setPadding(48, 36, 48, 36)
            addView(TextView(activity).apply {
                text = options.permissionRationaleTitle
                textSize = 17f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(Color.rgb(39, 38, 54))
            })
            addView(TextView(activity).apply {
                text = options.permissionRationaleContent
                textSize = 14f
                setTextColor(Color.rgb(90, 90, 102))
            })
        }
    }

    private fun loadingView(activity: Activity): View {
        return FrameLayout(activity).apply {
            // Alpha 96 of 255 makes a translucent black scrim over the page.
            setBackgroundColor(Color.argb(96, 0, 0, 0))
            isClickable = true
            addView(ProgressBar(activity), FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
            ))
        }
    }

    companion object {
        private const val TAG = "NativeMediaPlugin"
        /**
         * Distinct request codes let the two result callbacks ignore each other's answers.
         */
        private const val REQUEST_PERMISSION = 0x4d50
        private const val REQUEST_CHOOSE = 0x4d43
        private const val RATIONALE_TAG = "native_media_rationale"
        private const val LOADING_TAG = "native_media_loading"
        /**
         * One cached pool shared by every plugin instance; it makes threads as needed and reuses
         * idle ones.
         */
        private val executor = Executors.newCachedThreadPool()

        /**
         * No unit conversion: 125 gives 125ms.
         */
        fun formatElapsedTime(elapsedMillis: Long): String = "${elapsedMillis}ms"

        fun runOnMainThreadStatic(plugin: NativeMediaPlugin, action: () -> Unit) {
            // Runs inline when already on the main thread, keeping order with the caller;
            // otherwise it is posted to the plugin's handler.
            if (Looper.myLooper() == Looper.getMainLooper()) action() else plugin.mainHandler.post(action)
        }

        fun clearRationaleStatic(plugin: NativeMediaPlugin, activity: Activity) {
            runOnMainThreadStatic(plugin) { removeOverlay(activity, RATIONALE_TAG) }
        }

        fun clearLoadingOverlay(plugin: NativeMediaPlugin, activity: Activity) {
            runOnMainThreadStatic(plugin) { removeOverlay(activity, LOADING_TAG) }
        }

        /** Starts the system picker; its answer comes back through onActivityResult. */
        internal fun launchNativeSelectorStatic(
            plugin: NativeMediaPlugin,
            activity: Activity,
            options: NativeMediaPicker.ChooseOptions,
            title: String,
            elapsed: () -> String,
            callback: (Any?) -> Unit
        ) {
            val intent = NativeMediaPicker(activity).buildChooseIntent(options)
            Log.i(TAG, "launch selector[${options.traceId}] title=$title, elapsed=${elapsed()}")
            // Set before startActivityForResult so the answer finds it.
            plugin.pendingChoose = { resultCode, data ->
                if (resultCode == Activity.RESULT_OK) {
                    plugin.onChosen(activity, options, data, callback)
                } else {
                    // Any result other than RESULT_OK, such as backing out, ends the call as
                    // canceled.
                    callback(ResultBuilder.buildResult("-1", "canceled"))
                }
            }
            activity.startActivityForResult(intent, REQUEST_CHOOSE)
        }

        private fun showOverlay(activity: Activity, tag: String, view: View, height: Int) {
            view.tag = tag
            // Overlays go on the content frame at full width; with no content view nothing is
            // added.
            activity.findViewById<ViewGroup>(android.R.id.content)
                ?.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
        }

        private fun removeOverlay(activity: Activity, tag: String) {
            val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
            // Removes the first view carrying the tag, if any; a second overlay with the same tag
            // would stay.
            content.findViewWithTag<View>(tag)?.let(content::removeView)
        }
    }
}
