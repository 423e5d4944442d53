/*
 * Shows a toast for an exception. A null or blank message falls back to the default text. That
 * default, or a message with identical text, gets the dedicated unsupported-format toast; any
 * other message is shown as a plain toast.
 */
package com.torridor.media

import android.app.Activity

internal class UnsupportedFormatToastAction(
    private val exception: Exception,
    private val activity: Activity,
) : () -> Unit {
    override fun invoke() {
        val message = exception.message?.takeIf { it.isNotBlank() } ?: "暂不支持该格式"
        if (message == "暂不支持该格式") {
            ToastHelper.showUnsupportedFormatToast(activity)
        } else {
            ToastHelper.showMessage(activity, message)
        }
    }
}
