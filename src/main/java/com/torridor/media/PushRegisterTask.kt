/*
 * Registers the device for Umeng push in the main process and reports the outcome to a result
 * callback as a map. runInMainProcess initializes Umeng from manifest meta-data and registers with
 * PushAgent. On success it sets the alias, if one is given, and registers vendor channels. Both
 * register callbacks fill the token and error fields and then call callback(). runInClientProcess
 * passes those fields to resultCallback. writeToParcel, parseFromParcel and CREATOR all use the
 * same string order: alias, token, message, code.
 */
package com.torridor.media

import android.app.Application
import android.content.pm.PackageManager
import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import com.tencent.luggage.wxa.SaaA.plugin.NativePluginMainProcessTask
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent
import com.umeng.message.api.UPushRegisterCallback
import com.umeng.message.common.UPushNotificationChannel

import org.android.agoo.huawei.HuaWeiRegister
import org.android.agoo.oppo.OppoRegister
import org.android.agoo.vivo.VivoRegister
import org.android.agoo.xiaomi.MiPushRegistar

class PushRegisterTask(
    alias: String? = null,
    xgToken: String? = null,
    xgErrMsg: String? = null,
    xgErrCode: String? = null,
) : NativePluginMainProcessTask() {
    private val logTag = "ExampleNativePlugin"
    /**
     * Constructor values are held in vars because the register callbacks and parseFromParcel
     * overwrite them after construction.
     */
    private var alias: String? = alias
    private var xgToken: String? = xgToken
    private var xgErrMsg: String? = xgErrMsg
    private var xgErrCode: String? = xgErrCode

    /**
     * This is never written to the parcel, so a task built by CREATOR starts without one, and
     * parseFromParcel leaves it as it is.
     */
    private var resultCallback: ((Any?) -> Unit)? = null

    fun setResultCallback(callback: (Any?) -> Unit) {
        resultCallback = callback
    }

    override fun runInMainProcess() {
        // The Application is reached by reflection on ActivityThread.currentApplication. A failed
        // lookup, or a null result, throws here.
        val application = Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as Application

        Log.i(logTag, "umeng register main process, hasAlias=${!alias.isNullOrBlank()}")

        UMConfigure.setLogEnabled(false)
        val appKey = readMetaData("UMENG_APPKEY")
        val messageSecret = readMetaData("UMENG_MESSAGE_SECRET")
        val channel = readMetaData("UMENG_CHANNEL")
        Log.i(logTag, "umeng preInit config hasAppKey=${!appKey.isNullOrBlank()}, hasMessageSecret=${!messageSecret.isNullOrBlank()}")

        // preInit runs before init with the same key and channel. Meta-data values that are
        // missing are passed on as null.
        UMConfigure.preInit(application, appKey, channel)
        UMConfigure.init(
            application,
            appKey,
            channel,
            UMConfigure.DEVICE_TYPE_PHONE,
            messageSecret
        )

        UPushNotificationChannel.getDefaultMode(application)
        UPushNotificationChannel.getSilenceMode(application)

        val mPushAgent = PushAgent.getInstance(application)
        mPushAgent.setPackageListenerEnable(false)
        // Both outcomes end in callback(). Success sets the code to "1", the message to "oK" and
        // the token. Failure sets the code to "-1" and puts the Umeng code and description in the
        // message, leaving xgToken as it was.
        mPushAgent.register(object : UPushRegisterCallback {
            override fun onSuccess(deviceToken: String) {
                Log.i(logTag, "umeng register success, hasDeviceToken=${deviceToken.isNotBlank()}")
                // The alias is bound under type "uid" only when it is non-empty; a blank alias
                // such as " " still passes this check. The alias result is only logged and does
                // not hold back the reported outcome.
                if (!alias.isNullOrEmpty()) {
                    val mPushAgentForAlias = PushAgent.getInstance(application)
                    mPushAgentForAlias.setAlias(alias, "uid") { isSuccess, _ ->
                        Log.i(logTag, "set alias result isSuccess=$isSuccess")
                    }
                }
                // Vendor channels are registered only after Umeng registration succeeds, and
                // before the result fields are filled.
                registerChannels(application)
                xgErrCode = "1"
                xgErrMsg = "oK"
                xgToken = deviceToken
                callback()
            }

            override fun onFailure(errCode: String, errDesc: String) {
                Log.e(logTag, "register failed! code:$errCode,desc:$errDesc")
                xgErrCode = "-1"
                xgErrMsg = "register failed! code:$errCode,desc:$errDesc"
                callback()
            }
        })
    }

    /**
     * Xiaomi and OPPO are registered only when both of their meta-data values are non-empty.
     * Huawei and Vivo are always registered.
     */
    private fun registerChannels(application: Application) {
        val xiaomiAppId = readMetaData("XIAOMI_APPID")
        val xiaomiAppKey = readMetaData("XIAOMI_APPKEY")
        if (!xiaomiAppId.isNullOrEmpty() && !xiaomiAppKey.isNullOrEmpty()) {
            // Skip the first three characters of each stored value
            val appKey = xiaomiAppKey.substring(3)
            // Each value must have at least three characters or substring throws. For example, a
            // stored "abcdef" yields "def".
            val appId = xiaomiAppId.substring(3)
            Log.i(logTag, "xiaomi push channel configured")
            MiPushRegistar.register(
                application,
                appId,
                appKey
            )
        }

        HuaWeiRegister.register(application)

        val oppoAppKey = readMetaData("OPPO_APPKEY")
        val oppoAppSecret = readMetaData("OPPO_APPSECRET")
        Log.i(logTag, "oppo push channel configured=${!oppoAppKey.isNullOrBlank() && !oppoAppSecret.isNullOrBlank()}")
        if (!oppoAppKey.isNullOrEmpty() && !oppoAppSecret.isNullOrEmpty()) {
            OppoRegister.register(application, oppoAppKey, oppoAppSecret)
        }

        VivoRegister.register(application)
    }

    /**
     * Reads the key from the application's manifest meta-data bundle. It returns null when the key
     * is absent, when the bundle is null, when the value is not stored as a String
     * (Bundle.getString gives null for a number) or when the package is not found. Only
     * NameNotFoundException is caught, so reflection failures propagate.
     */
    private fun readMetaData(key: String): String? {
        return try {
            val application = Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication")
                .invoke(null) as Application
            val info = application.packageManager.getApplicationInfo(
                application.packageName,
                PackageManager.GET_META_DATA
            )
            info.metaData?.getString(key)
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * Null fields are reported as empty strings, so the map always carries token, err_code and
     * err_msg. Nothing happens if no resultCallback was set.
     */
    override fun runInClientProcess() {
        Log.i(logTag, "umeng register client process, hasToken=${!xgToken.isNullOrBlank()}, errCode=${xgErrCode ?: ""}")
        Log.i(logTag, "umeng register client process, hasAlias=${!alias.isNullOrBlank()}")
        resultCallback?.invoke(
            hashMapOf(
                "token" to (xgToken ?: ""),
                "err_code" to (xgErrCode ?: ""),
                "err_msg" to (xgErrMsg ?: ""),
            )
        )
    }

    /**
     * Reads the four strings in the order writeToParcel writes them. A null parcel sets all four
     * fields to null, including alias.
     */
    override fun parseFromParcel(mainProcessData: Parcel?) {
        alias = mainProcessData?.readString()
        xgToken = mainProcessData?.readString()
        xgErrMsg = mainProcessData?.readString()
        xgErrCode = mainProcessData?.readString()
        Log.i(logTag, "umeng parse parcel, hasToken=${!xgToken.isNullOrBlank()}, errCode=${xgErrCode ?: ""}")
    }

    /**
     * This order must match parseFromParcel and CREATOR; reordering it would swap the values
     * between fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(alias)
        parcel.writeString(xgToken)
        parcel.writeString(xgErrMsg)
        parcel.writeString(xgErrCode)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PushRegisterTask> = object : Parcelable.Creator<PushRegisterTask> {
            override fun createFromParcel(parcel: Parcel): PushRegisterTask {
                // Kotlin evaluates these named arguments in the written order, so the reads follow
                // writeToParcel's order.
                return PushRegisterTask(
                    alias = parcel.readString(),
                    xgToken = parcel.readString(),
                    xgErrMsg = parcel.readString(),
                    xgErrCode = parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<PushRegisterTask?> {
                return arrayOfNulls(size)
            }
        }
    }
}
