package com.torridor.host

import com.torridor.media.NativeMediaPlugin
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File
import kotlin.system.exitProcess

/**
 * The host example: plays the mini-program host for NativeMediaPlugin under Robolectric. It reads
 * a script, one line a step, and prints every callback result, plugin event and toast as one JSON
 * line on standard output (Android's log goes to standard error). A step is a JS API call,
 * `methodName {json}`, or a host step: `host.pick ["file", ...]` (the picker's next answer; files
 * are relative to the script), `host.grant false` (the user's next permission answers),
 * `host.metaData {...}` (the host app's manifest meta-data) or `host.wait MILLIS`. In a call,
 * `$mediaId1`, `$uploadId2`, `$batchId1`... stand for the ids that earlier results returned, in
 * order. The Qiniu stub server runs on 127.0.0.1:80 for the run, storing in target/qiniu-stub.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostExample {
    private val ids = linkedMapOf<String, MutableList<String>>()

    @Test
    fun run() {
        ShadowLog.stream = System.err
        val script = File(System.getProperty("host.script"))
        val host = MiniProgramHost(NativeMediaPlugin()) { kind, value -> print(JSONObject().put(kind, JSONObject.wrap(value))) }
        val server = try {
            QiniuStubServer(File("target/qiniu-stub"), 80)
        } catch (error: Exception) {
            System.err.println("Qiniu stub server not started: $error")
            null
        }
        try {
            script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                val name = line.substringBefore(' ')
                val argument = substitute(line.substringAfter(' ', "").trim())
                when (name) {
                    "host.pick" -> host.pickFiles = JSONArray(argument).let { files ->
                        (0 until files.length()).map { File(script.absoluteFile.parentFile, files.getString(it)) }
                    }
                    "host.grant" -> host.grant = argument.toBoolean()
                    "host.metaData" -> host.setMetaData(JSONObject(argument))
                    "host.wait" -> host.idleFor(argument.toLong())
                    else -> {
                        val result = host.call(name, if (argument.isEmpty()) JSONObject() else JSONObject(argument))
                        collectIds(result)
                        print(JSONObject().put("call", name).put("result", JSONObject.wrap(result)))
                    }
                }
            }
        } finally {
            server?.close()
        }
    }

    private fun print(line: JSONObject) = synchronized(this) { println(line) }

    private fun substitute(text: String): String =
        Regex("""\$(mediaId|uploadId|batchId)(\d+)""").replace(text) { match ->
            ids[match.groupValues[1]]?.getOrNull(match.groupValues[2].toInt() - 1) ?: match.value
        }

    private fun collectIds(value: Any?) {
        when (value) {
            is Map<*, *> -> value.forEach { (key, item) ->
                if (key in listOf("mediaId", "uploadId", "batchId") && item is String && item.isNotEmpty()) {
                    val seen = ids.getOrPut(key as String) { mutableListOf() }
                    if (item !in seen) seen += item
                }
                collectIds(item)
            }
            is Iterable<*> -> value.forEach(::collectIds)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("host.script", args[0])
            val result = JUnitCore.runClasses(HostExample::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
