/*
 * Wraps the static NativeMediaPlugin.clearRationaleStatic call as a no-argument function bound to
 * one plugin and one activity.
 */
package com.torridor.media

import android.app.Activity

internal class ClearRationaleAction(
    private val plugin: NativeMediaPlugin,
    private val activity: Activity,
) : () -> Unit {
    override fun invoke() {
        NativeMediaPlugin.clearRationaleStatic(plugin, activity)
    }
}
