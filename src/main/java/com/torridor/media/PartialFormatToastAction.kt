/*
 * Shows one fixed message through ToastHelper.showMessage on the captured activity.
 * PickMediaAction schedules it when some picked items were unsupported.
 */
package com.torridor.media

import android.app.Activity

internal class PartialFormatToastAction(
    private val activity: Activity,
) : () -> Unit {
    override fun invoke() {
        ToastHelper.showMessage(activity, "部分图片格式不支持")
    }
}
