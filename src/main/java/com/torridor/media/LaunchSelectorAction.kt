/*
 * Captures every argument of NativeMediaPlugin.launchNativeSelectorStatic, so a selector launch
 * can be passed around and run later as a plain no-argument function. The elapsed and callback
 * functions are forwarded as they are, without being invoked here.
 */
package com.torridor.media

import android.app.Activity

internal class LaunchSelectorAction(
    private val plugin: NativeMediaPlugin,
    private val activity: Activity,
    private val options: NativeMediaPicker.ChooseOptions,
    private val title: String,
    private val elapsed: () -> String,
    private val callback: (Any?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        NativeMediaPlugin.launchNativeSelectorStatic(
            plugin = plugin,
            activity = activity,
            options = options,
            title = title,
            elapsed = elapsed,
            callback = callback
        )
    }
}
