/*
 * Runs NativeMediaPicker.pickMedia with a captured intent and options, then returns the resulting
 * media list. When any item was counted as unsupported, it also schedules a toast through
 * NativeMediaPlugin.
 */
package com.torridor.media

import android.app.Activity
import android.content.Intent

internal class PickMediaAction(
    private val picker: NativeMediaPicker,
    private val intent: Intent,
    private val options: NativeMediaPicker.ChooseOptions,
    private val plugin: NativeMediaPlugin,
    private val activity: Activity,
) : () -> List<Map<String, Any?>> {
    override fun invoke(): List<Map<String, Any?>> {
        val result = picker.pickMedia(intent, options)
        if (result.unsupportedCount > 0) {
            // The toast goes through runOnMainThreadStatic rather than being shown directly. The
            // media list is returned whether or not anything was unsupported.
            NativeMediaPlugin.runOnMainThreadStatic(
                plugin,
                PartialFormatToastAction(activity)
            )
        }
        return result.mediaList
    }
}
