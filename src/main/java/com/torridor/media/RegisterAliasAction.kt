/*
 * Starts an asynchronous PushRegisterTask for the alias. The callback is attached before execAsync
 * so the result map can reach it.
 */
package com.torridor.media

internal class RegisterAliasAction(
    private val alias: String,
    private val callback: (Any?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        PushRegisterTask(alias = alias).apply {
            setResultCallback(callback)
        }.execAsync()
    }
}
