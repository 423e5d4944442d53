/*
 * Wraps the static NativeMediaPlugin.clearLoadingOverlay call as a no-argument function bound to
 * one plugin and one activity.
 */
package com.torridor.media

import android.app.Activity

internal class ClearLoadingOverlayAction(
    private val plugin: NativeMediaPlugin,
    private val activity: Activity,
) : () -> Unit {
    override fun invoke() {
        NativeMediaPlugin.clearLoadingOverlay(plugin, activity)
    }
}
