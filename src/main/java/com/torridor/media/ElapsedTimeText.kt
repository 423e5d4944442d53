/*
 * Delays formatting a fixed millisecond count through NativeMediaPlugin.formatElapsedTime until
 * invoked; it behaves the same as ElapsedTimeLabel.
 */
package com.torridor.media

internal class ElapsedTimeText(
    private val elapsedMillis: Long,
) : () -> String {
    override fun invoke(): String {
        return NativeMediaPlugin.formatElapsedTime(elapsedMillis)
    }
}
