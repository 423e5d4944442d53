/*
 * Delays formatting a fixed millisecond count through NativeMediaPlugin.formatElapsedTime until
 * the function is invoked.
 */
package com.torridor.media

internal class ElapsedTimeLabel(
    private val elapsedMillis: Long,
) : () -> String {
    override fun invoke(): String {
        return NativeMediaPlugin.formatElapsedTime(elapsedMillis)
    }
}
