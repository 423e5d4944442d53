/*
 * Runs uploads from the media plugin against a local stub server that stores files in a temporary
 * folder, and polls the status calls until a task or batch leaves the queued and uploading states.
 * Events reach the host callback from upload threads, so they are collected under a lock. Tests
 * idle the host before reading events, because an event can arrive after the status has ended.
 * media() writes random bytes under a fresh id into the cache's origin folder, which is where
 * uploads find them by id. Each stored file is compared byte for byte with what was sent, and
 * against the stub's etag for its hash.
 */
package com.torridor.media

import com.torridor.host.MiniProgramHost
import com.torridor.host.QiniuStubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files
import java.util.Random
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val events = mutableListOf<Map<*, *>>()
    /**
     * Only callbacks of kind event are kept.
     */
    private val host = MiniProgramHost(NativeMediaPlugin()) { kind, value -> if (kind == "event") synchronized(events) { events += value as Map<*, *> } }
    /**
     * The stub listens on port 80, so the uploadHost below needs no port.
     */
    private val server = QiniuStubServer(Files.createTempDirectory("qiniu").toFile(), 80)
    /**
     * The stub server accepts this token; the error test uses a different one that it refuses.
     */
    private val token = "AK:SIGN:eyJzY29wZSI6ImRlbW8iLCJkZWFkbGluZSI6NDEwMjQ0NDgwMH0="
    /**
     * The fragment has no braces, so each test can splice it into a larger JSON body.
     */
    private val target = """"token":"$token","uploadHost":"http://127.0.0.1""""

    @After
    fun stopServer() = server.close()

    private fun media(size: Int): Pair<String, ByteArray> {
        val id = UUID.randomUUID().toString()
        // Seeding with the size makes the bytes the same for a given size in every run.
        val bytes = ByteArray(size).also { Random(size.toLong()).nextBytes(it) }
        MediaCache(RuntimeEnvironment.getApplication()).originFile("$id.jpg").writeBytes(bytes)
        return id to bytes
    }

    @Suppress("UNCHECKED_CAST")
    private fun call(method: String, json: String) = host.call(method, JSONObject(json)) as Map<String, Any?>

    @Suppress("UNCHECKED_CAST")
    private fun data(method: String, json: String) = call(method, json)["data"] as Map<String, Any?>

    /** Asks for the status until the task or batch has ended. */
    private fun ended(method: String, json: String): Map<String, Any?> {
        // Allows up to 300 polls with 100 ms of idle time between them before giving up.
        repeat(300) {
            val status = data(method, json)
            // Any other status, such as done, failed, canceled or not_found, counts as ended.
            if (status["status"] !in listOf("queued", "uploading")) return status
            host.idleFor(100)
        }
        throw AssertionError("$method $json did not end")
    }

    private fun eventsOf(uploadId: Any?, name: String) = synchronized(events) { events.filter { it["uploadId"] == uploadId && it["event"] == name } }

    private fun assertStored(result: Map<*, *>, bytes: ByteArray) {
        val stored = server.fileOf(result["key"] as String).readBytes()
        assertArrayEquals(bytes, stored)
        // The reported hash must equal the stub's etag of the bytes it actually stored.
        assertEquals(QiniuStubServer.etag(stored), result["hash"])
    }

    @Test
    fun anUploadSendsThrottledProgressThenSuccessAndStoresTheFile() {
        val (id, bytes) = media(3_000_000)
        // Giving a domain makes the result carry an https URL on that domain.
        val uploadId = data("startUpload", """{"mediaId":"$id",$target,"domain":"cdn.example.com"}""")["uploadId"]
        val status = ended("getUploadStatus", """{"uploadId":"$uploadId"}""")

        assertEquals("done", status["status"])
        assertStored(status, bytes)
        // No key was given, so the key is the file's hash.
        assertEquals(status["key"], status["hash"])
        assertEquals("https://cdn.example.com/${status["key"]}", (status["result"] as Map<*, *>)["url"])
        // Lets the trailing events arrive before they are read.
        host.idleFor(50)
        val progress = eventsOf(uploadId, "mediaUploadProgress").map { it["progress"] as Int }
        assertEquals(100, progress.last())
        // Progress never goes backwards.
        assertEquals(progress.sorted(), progress)
        // A 3,000,000-byte upload sends at most 25 progress events, so progress is throttled.
        assertTrue("${progress.size} progress events", progress.size <= 25)
        assertEquals(status["key"], eventsOf(uploadId, "mediaUploadSuccess").single()["key"])
    }

    @Test
    fun aFileAbove4MiBGoesInBlocks() {
        val (id, bytes) = media(9_000_000)
        val uploadId = data("startUpload", """{"mediaId":"$id",$target}""")["uploadId"]
        val status = ended("getUploadStatus", """{"uploadId":"$uploadId"}""")
        assertEquals("done", status["status"])
        assertStored(status, bytes)
        assertTrue((status["hash"] as String).startsWith("l"))
    }

    @Test
    fun aBatchUploadsEveryItemWithItsOwnValuesOverTheRequestOnes() {
        val (first, firstBytes) = media(20_000)
        val (second, _) = media(30_000)
        // The first item's own domain overrides the root domain, while the second item inherits
        // the root one.
        val batchId = data("startBatchUpload", """{"items":[{"mediaId":"$first","domain":"item.example"},{"mediaId":"$second"}],
            $target,"domain":"root.example","concurrency":2}""")["batchId"]
        val batch = ended("getBatchStatus", """{"batchId":"$batchId"}""")

        assertEquals(listOf("done", 2, 0), listOf(batch["status"], batch["successCount"], batch["failedCount"]))
        val results = (batch["results"] as List<*>).map { (it as Map<*, *>)["result"] as Map<*, *> }
        assertStored(results[0], firstBytes)
        assertEquals(listOf("item.example", "root.example"), results.map { it["domain"] })
    }

    @Test
    fun cancelingStopsAnUploadInProgressAndABatch() {
        // The file is large enough that the cancel arrives while the upload is still running.
        val (id, _) = media(20_000_000)
        val uploadId = data("startUpload", """{"mediaId":"$id",$target}""")["uploadId"]
        assertEquals(true, data("cancelUpload", """{"uploadId":"$uploadId"}""")["canceled"])
        assertEquals("canceled", ended("getUploadStatus", """{"uploadId":"$uploadId"}""")["status"])
        host.idleFor(500)
        // A canceled upload fails with err_code -2.
        assertEquals("-2", eventsOf(uploadId, "mediaUploadFail").single()["err_code"])

        // The mediaIds form may repeat an id. With concurrency 1 the second copy waits, so the
        // whole batch can be canceled.
        val batchId = data("startBatchUpload", """{"mediaIds":["$id","$id"],$target,"concurrency":1}""")["batchId"]
        assertEquals(true, data("cancelBatch", """{"batchId":"$batchId"}""")["canceled"])
        assertEquals("canceled", ended("getBatchStatus", """{"batchId":"$batchId"}""")["status"])
        // An unknown uploadId answers canceled false instead of an error.
        assertEquals(false, data("cancelUpload", """{"uploadId":"nope"}""")["canceled"])
    }

    @Test
    fun mistakesComeBackAsErrorsOrFailedTasks() {
        val (id, _) = media(1000)
        assertEquals("token is required", call("startUpload", """{"mediaId":"$id"}""")["err_msg"])
        assertEquals("mediaId is required", call("startUpload", """{"token":"$token"}""")["err_msg"])
        // A blank id and a non-object item are dropped, which leaves nothing to upload and so
        // gives an error.
        assertEquals("items or mediaIds is required", call("startBatchUpload", """{"mediaIds":[" "],"items":[7]}""")["err_msg"])
        // An unknown batch answers with status not_found rather than an error.
        assertEquals("not_found", data("getBatchStatus", """{"batchId":"nope"}""")["status"])

        // An unknown media id still gets an uploadId. The task then fails later, with the message
        // in its status and err_code -1 in its fail event.
        val unknown = data("startUpload", """{"mediaId":"nope",$target}""")["uploadId"]
        assertEquals("media not found: nope", ended("getUploadStatus", """{"uploadId":"$unknown"}""")["error"])
        host.idleFor(50)
        assertEquals("-1", eventsOf(unknown, "mediaUploadFail").single()["err_code"])

        val expired = "AK:SIGN:eyJzY29wZSI6ImRlbW8iLCJkZWFkbGluZSI6MX0="
        val refused = data("startUpload", """{"mediaId":"$id","token":"$expired","uploadHost":"http://127.0.0.1"}""")["uploadId"]
        assertEquals("failed", ended("getUploadStatus", """{"uploadId":"$refused"}""")["status"])
        host.idleFor(50)
        // The stub answers this token with HTTP 401, and that status code becomes the event's
        // err_code.
        assertEquals("401", eventsOf(refused, "mediaUploadFail").single()["err_code"])

        // An item without a mediaId is kept and fails alone; the batch then fails.
        val batch = data("startBatchUpload", """{"items":[{"mediaId":""},{"mediaId":"$id"}],$target}""")
        val ended = ended("getBatchStatus", """{"batchId":"${batch["batchId"]}"}""")
        // One item failed and one succeeded, so the batch as a whole is failed.
        assertEquals(listOf("failed", 1, 1), listOf(ended["status"], ended["successCount"], ended["failedCount"]))
    }

    @Test
    fun concurrencyComesFromTheCallOrTheSettingWithin1To4() {
        // resolveConcurrency is private, so it is reached through reflection.
        val resolve = NativeQiniuUploader::class.java.getDeclaredMethod("resolveConcurrency", JSONObject::class.java)
            .apply { isAccessible = true }
        val uploader = NativeQiniuUploader(RuntimeEnvironment.getApplication())
        fun resolved(json: String) = resolve.invoke(uploader, JSONObject(json))
        UploadConfigStore.update(JSONObject("""{"concurrency":8}"""))
        // 9 from the call is capped at 4, 3 is kept, and with no value in the call the setting of
        // 8 is used and capped at 4.
        assertEquals(listOf(4, 3, 4), listOf(resolved("""{"concurrency":9}"""), resolved("""{"concurrency":3}"""), resolved("{}")))
        UploadConfigStore.update(JSONObject("""{"concurrency":1}"""))
        // 0 in the call is raised to 1.
        assertEquals(1, resolved("""{"concurrency":0}"""))
        // Writes back a setting of 2 for later tests.
        UploadConfigStore.update(JSONObject("""{"concurrency":2}"""))
    }
}
