/*
 * Checks push registration, badge setting and the two parcelable tasks of the media plugin under
 * Robolectric. Registration reads its keys from the meta data set on the host. Each vendor
 * channel's registration is seen only through the messages ShadowLog captured under that
 * register's tag. The parcel test writes both tasks into one Parcel and reads them back in the
 * same order, then runs each one and inspects the map handed to its callback.
 */
package com.torridor.media

import android.os.Parcel
import com.torridor.host.MiniProgramHost
import com.umeng.message.PushAgent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val host = MiniProgramHost(NativeMediaPlugin()) { _, _ -> }

    /**
     * Each registration asks for the alias user-42.
     */
    private fun register() = host.call("registerPush", JSONObject("""{"alias":"user-42"}""")) as Map<*, *>

    @Test
    fun registrationWithTheAppsKeysAnswersATokenAndRegistersTheVendorChannels() {
        // The app key and message secret enable registration. The XM_ prefix is stripped from the
        // vendor values, as the register log below shows appId=123 and appKey=456.
        host.setMetaData(JSONObject("""{"UMENG_APPKEY":"key","UMENG_MESSAGE_SECRET":"secret","XIAOMI_APPID":"XM_123","XIAOMI_APPKEY":"XM_456"}"""))
        val result = register()
        // Success is reported as code "1" with the message "oK" exactly as spelled.
        assertEquals("1" to "oK", result["err_code"] to result["err_msg"])
        assertTrue((result["token"] as String).isNotEmpty())
        assertEquals(listOf("register appId=123, appKey=456"), ShadowLog.getLogsForTag("MiPushRegistar").map { it.msg })
        // The alias is set with type uid.
        assertEquals(listOf("setAlias alias=user-42, type=uid"), ShadowLog.getLogsForTag("PushAgent").map { it.msg })
        // OPPO needs both of its values.
        assertEquals(0, ShadowLog.getLogsForTag("OppoRegister").size)
        // Another register tag logs once even though the meta data carries no entry for it.
        assertEquals(1, ShadowLog.getLogsForTag("VivoRegister").size)
    }

    @Test
    fun registrationWithoutTheKeysFails() {
        // Without the message secret, registration fails before any vendor channel is registered.
        host.setMetaData(JSONObject("""{"UMENG_APPKEY":"key"}"""))
        val result = register()
        // A failure still answers with a token entry, set to the empty string.
        assertEquals("-1" to "", result["err_code"] to result["token"])
        assertTrue((result["err_msg"] as String).startsWith("register failed! code:"))
        assertEquals(0, ShadowLog.getLogsForTag("MiPushRegistar").size)
    }

    @Test
    fun theBadgeNumberReachesThePushAgent() {
        val result = host.call("setBadge", JSONObject("""{"badgeNum":5}""")) as Map<*, *>
        assertEquals(listOf(5, "1", "success"), listOf(result["badgeNum"], result["err_code"], result["err_msg"]))
        // The badge number lands on the push agent singleton, not only in the answer map.
        assertEquals(5, PushAgent.getInstance(RuntimeEnvironment.getApplication()).badgeNum)
    }

    @Test
    fun bothTasksCrossTheParcelInTheOrderTheyWrite() {
        val parcel = Parcel.obtain()
        // Both tasks go into one Parcel back to back, so they must be read in that same order.
        PushRegisterTask("alias", "token", "message", "code").writeToParcel(parcel, 0)
        BadgePlugin(7, "1", "fine").writeToParcel(parcel, 0)
        // The position is rewound to 0 so reading starts at the first task.
        parcel.setDataPosition(0)
        var push: Any? = null
        // The asserts run after runInClientProcess returns, so here the callback has already fired
        // by then.
        PushRegisterTask.CREATOR.createFromParcel(parcel).apply { setResultCallback { push = it } }.runInClientProcess()
        var badge: Any? = null
        BadgePlugin.CREATOR.createFromParcel(parcel).apply { setCallback { badge = it } }.runInClientProcess()
        // The parcel is recycled only after both tasks are read from it.
        parcel.recycle()
        assertEquals(mapOf("token" to "token", "err_msg" to "message", "err_code" to "code"), push)
        assertEquals(mapOf("badgeNum" to 7, "err_code" to "1", "err_msg" to "fine"), badge)
    }
}
