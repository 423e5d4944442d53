package com.torridor.host

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.tencent.luggage.wxa.SaaA.plugin.JsApi
import com.tencent.luggage.wxa.SaaA.plugin.NativePluginBase
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * Stand-in for the mini-program host (the host app can't be had), run under Robolectric as Android.
 * It loads a plugin into its activity, calls the plugin's JS APIs by their methodName, plays the
 * system picker with the files it is given and answers permission requests. Plugin events and the
 * text of every toast go to [listener] as ("event", map) and ("toast", text).
 */
class MiniProgramHost(private val plugin: NativePluginBase, private val listener: (String, Any?) -> Unit) {
    val activity: HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    /** Files the picker answers with; none means the user backs out of it. */
    var pickFiles: List<File> = emptyList()

    /** Whether the user grants the permissions the plugin asks for. */
    var grant = true

    private var toastsSeen = 0

    init {
        // A host starts as a new process would: Robolectric gives each run a new data folder but
        // keeps statics within one JVM, and FileProvider caches the folders of its roots.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        activity.plugins += plugin
        plugin.setEventSink { event -> listener("event", event) }
    }

    /** Sets the host app's manifest meta-data, as the app that embeds the plugin declares it. */
    fun setMetaData(values: JSONObject) {
        val app = RuntimeEnvironment.getApplication()
        val bundle = Bundle().apply { values.keys().forEach { putString(it, values.getString(it)) } }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = bundle
    }

    /** Calls a JS API as the mini-program does and returns what its callback answered. */
    fun call(methodName: String, data: JSONObject?, timeoutMs: Long = 60_000): Any? {
        val method = plugin.javaClass.methods.firstOrNull { it.getAnnotation(JsApi::class.java)?.methodName == methodName }
            ?: throw IllegalArgumentException("no JS API $methodName")
        if (method.getAnnotation(JsApi::class.java).sync) {
            return method.invoke(plugin, data)
        }
        val answer = AtomicReference<Any?>(NO_ANSWER)
        val callback: (Any?) -> Unit = { answer.set(it) }
        if (method.parameterCount == 3) method.invoke(plugin, data, callback, activity) else method.invoke(plugin, data, callback)
        val deadline = System.currentTimeMillis() + timeoutMs
        while (answer.get() === NO_ANSWER) {
            check(System.currentTimeMillis() < deadline) { "$methodName gave no answer in $timeoutMs ms" }
            pump()
            Thread.sleep(5)
        }
        pump()
        return answer.get()
    }

    /** Lets the main thread run for a while, as the host does between calls. */
    fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            pump()
            Thread.sleep(5)
        }
        pump()
    }

    /** Runs what is due on the main thread and plays the user for the system dialogs. */
    private fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        val shadow = shadowOf(activity)
        while (true) {
            val started = shadow.nextStartedActivityForResult ?: break
            val (resultCode, data) = if (started.intent.action == REQUEST_PERMISSIONS) {
                permissionAnswer(started.intent)
            } else {
                pickerAnswer()
            }
            shadow.receiveResult(started.intent, resultCode, data)
        }
        shadowOf(Looper.getMainLooper()).idle()
        val toasts = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        while (toastsSeen < toasts.size) {
            listener("toast", textOf(toasts[toastsSeen++].view))
        }
    }

    /** The system's permission dialog: the user grants all or none. */
    private fun permissionAnswer(request: Intent): Pair<Int, Intent> {
        val permissions = request.getStringArrayExtra("${REQUEST_PERMISSIONS_EXTRA}_NAMES") ?: emptyArray()
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        return Activity.RESULT_OK to Intent()
            .putExtra("${REQUEST_PERMISSIONS_EXTRA}_NAMES", permissions)
            .putExtra("${REQUEST_PERMISSIONS_EXTRA}_RESULTS", IntArray(permissions.size) { result })
    }

    /** The system picker: the user picks the files, or backs out when there are none. */
    private fun pickerAnswer(): Pair<Int, Intent> {
        val uris = pickFiles.map { Uri.fromFile(it.absoluteFile) }
        val data = Intent()
        if (uris.isEmpty()) return Activity.RESULT_CANCELED to data
        data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        return Activity.RESULT_OK to data
    }

    private fun textOf(view: View?): String = when (view) {
        is TextView -> view.text.toString()
        is ViewGroup -> (0 until view.childCount).joinToString("") { textOf(view.getChildAt(it)) }
        else -> ""
    }

    /** The host's activity: it hands its results on to the plugins loaded in it. */
    class HostActivity : Activity() {
        val plugins = mutableListOf<NativePluginBase>()

        @Deprecated("the host still takes results this way")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            plugins.forEach { it.onActivityResult(requestCode, resultCode, data) }
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            plugins.forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
        }
    }

    private companion object {
        val NO_ANSWER = Any()
        const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        const val REQUEST_PERMISSIONS_EXTRA = "android.content.pm.extra.REQUEST_PERMISSIONS"
    }
}
