/*
 * Sets the app icon badge number through Umeng's PushAgent in the main process and reports the
 * outcome to a client-side callback. The task carries its badge number and two error fields
 * through writeToParcel and CREATOR. runInMainProcess fills those fields with "1"/"success" or
 * "-1" and the exception message. runInClientProcess hands them to the stored lambda as a map.
 */
package com.torridor.media

import android.app.Application
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.tencent.luggage.wxa.SaaA.plugin.NativePluginMainProcessTask
import com.umeng.message.PushAgent

class BadgePlugin(
    private val badgeNum: Int,
    private var errCode: String? = null,
    private var errMsg: String? = null
) : NativePluginMainProcessTask() {

    /**
     * The lambda is not written to the parcel, so only the instance it was set on holds it; while
     * it is null the client result is dropped.
     */
    private var callback: ((Any?) -> Unit)? = null
    private val logTag = "AcmeNativePlugin"

    fun setCallback(callback: (Any?) -> Unit) {
        this.callback = callback
    }

    override fun runInClientProcess() {
        // Null error fields become "", so the map never holds null values.
        callback?.invoke(hashMapOf("badgeNum" to badgeNum, "err_code" to (errCode ?: ""), "err_msg" to (errMsg ?: "")))
    }

    override fun runInMainProcess() {
        try {
            val activityThread = Class.forName("android.app.ActivityThread")
            // Gets the process Application reflectively through ActivityThread.currentApplication;
            // a missing class or method throws into the catch below.
            val application = activityThread.getMethod("currentApplication").invoke(null) as Application
            Log.i(logTag, "set umeng badge number=$badgeNum")
            PushAgent.getInstance(application).setBadgeNum(badgeNum)
            errCode = "1"
            errMsg = "success"
        } catch (e: Exception) {
            Log.e(logTag, "set umeng badge failed", e)
            errCode = "-1"
            errMsg = e.message ?: "set badge failed"
        } finally {
            // Sits in finally, so it runs after both success and failure; it takes no argument, so
            // it is not the nullable lambda field above.
            callback()
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order must match the reads in createFromParcel: the int first, then the two
        // nullable strings.
        parcel.writeInt(badgeNum)
        parcel.writeString(errCode)
        parcel.writeString(errMsg)
    }

    class BadgePluginCreator : Parcelable.Creator<BadgePlugin> {
        override fun createFromParcel(parcel: Parcel): BadgePlugin {
            return BadgePlugin(parcel.readInt(), parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<BadgePlugin?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BadgePlugin> = BadgePluginCreator()
    }
}
