/*
 * Uploads media files from the app's media cache to Qiniu storage, singly or in batches, on
 * background threads, and reports progress, success and failure through a callback supplied by the
 * caller. startUpload and startBatchUpload register state objects under random UUIDs in maps held
 * by the companion, return a status snapshot at once, and hand the work to a shared thread pool;
 * getUploadStatus and getBatchStatus read those maps. Every upload runs through performUpload,
 * which builds an SDK configuration, blocks on a latch until the SDK's completion callback fires,
 * then sets the task's final status and the batch counters. cancelUpload and cancelBatch set flags
 * that the SDK's cancellation signal and the wait loop poll, and cancelBatch also cancels the
 * child futures it holds. A scheduled job drops states that have had no touch for more than five
 * minutes.
 */
package com.torridor.media

import android.content.Context
import android.util.Log
import java.io.File
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONArray
import org.json.JSONObject

import com.qiniu.android.common.AutoZone
import com.qiniu.android.common.FixedZone
import com.qiniu.android.http.ResponseInfo
import com.qiniu.android.storage.Configuration
import com.qiniu.android.storage.UploadManager
import com.qiniu.android.storage.UploadOptions
import com.qiniu.android.storage.persistent.FileRecorder

/**
 * Context is used only to build MediaCache, for finding media files and for the directory of
 * resume records. All state lives in the companion, so status and cancel calls see uploads started
 * through any instance.
 */
class NativeQiniuUploader(private val context: Context) {
    companion object {
        private const val TAG = "NativeQiniuUploader"
        /**
         * 5 * 60 * 1000 = 300000 ms, used both as the period of the cleanup job and as the idle
         * age after which a touched state is dropped.
         */
        private const val CACHE_MAX_AGE_MS = 5 * 60 * 1000L
        /**
         * 15 * 60 * 1000 = 900000 ms, measured from the last SDK progress callback, not from the
         * start of the upload.
         */
        private const val UPLOAD_HARD_TIMEOUT_MS = 15 * 60 * 1000L
        /**
         * Keyed by uploadId and holds both single uploads and batch children, so getUploadStatus
         * also works for an id taken from a batch.
         */
        private val activeUploads = ConcurrentHashMap<String, UploadTaskState>()
        private val activeBatches = ConcurrentHashMap<String, BatchState>()
        /**
         * A cached pool makes threads as needed: one runs each single upload and one coordinates
         * each batch, while batch children run on a fixed pool of their own.
         */
        private val executor = Executors.newCachedThreadPool()

        init {
            // Created once, when the companion is first initialized; the first cleanup runs five
            // minutes later and then every five minutes.
            Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(
                { cleanup() },
                CACHE_MAX_AGE_MS,
                CACHE_MAX_AGE_MS,
                TimeUnit.MILLISECONDS
            )
        }

        /**
         * A state is dropped only after it has been touched and then stayed idle for more than
         * 300000 ms, so states still queued or uploading, whose lastActivityAt is 0, stay.
         * remove(key, value) removes an entry only if the key still maps to the same object.
         * Example: a task touched at t=0 survives a run at t=300000, because the test is strictly
         * greater, and is removed by the run at t=600000.
         */
        private fun cleanup() {
            val now = System.currentTimeMillis()
            activeUploads.entries.filter { it.value.lastActivityAt > 0 && now - it.value.lastActivityAt > CACHE_MAX_AGE_MS }.forEach {
                activeUploads.remove(it.key, it.value)
            }
            activeBatches.entries.filter { it.value.lastActivityAt > 0 && now - it.value.lastActivityAt > CACHE_MAX_AGE_MS }.forEach {
                activeBatches.remove(it.key, it.value)
            }
        }
    }

    /**
     * Blank strings mean "not given": validateOptions rejects a blank mediaId or token, and for
     * batch items uploadItem replaces blank token, uploadHost and domain with the batch's root
     * values.
     */
    data class UploadRequestOptions(
        val mediaId: String,
        val token: String = "",
        val uploadHost: String = "",
        val domain: String = "",
        val extra: JSONObject? = null
    )

    data class UploadTaskState(
        val uploadId: String,
        val mediaId: String,
        val batchId: String? = null
    ) {
        @Volatile var status = "queued"
        @Volatile var progress = 0
        @Volatile var result: Map<String, Any?>? = null
        @Volatile var error = ""
        @Volatile var key = ""
        @Volatile var hash = ""
        @Volatile var size = 0L
        @Volatile var isCanceled = false
        /**
         * Stays 0 until touchTask runs on a final status or a cancel, and cleanup skips any state
         * whose value is still 0.
         */
        @Volatile var lastActivityAt = 0L
    }

    /**
     * uploadIds is fixed when the batch starts and gives the order of results in batchToMap; the
     * child task states live in activeUploads.
     */
    data class BatchState(
        val batchId: String,
        val uploadIds: List<String>
    ) {
        @Volatile var status = "queued"
        /**
         * Atomic because children on parallel threads increment them; a canceled child counts as
         * failed.
         */
        val successCount = AtomicInteger(0)
        val failedCount = AtomicInteger(0)
        @Volatile var isCanceled = false
        @Volatile var lastActivityAt = 0L
        /**
         * Reads and writes are synchronized on the list itself.
         */
        val futures: MutableList<Future<Map<String, Any?>>> = ArrayList()
    }

    /**
     * Parsing and validation run on the caller's thread, so a missing mediaId or token throws to
     * the caller before any state is registered. The returned snapshot normally shows "queued",
     * but it can already show "uploading" if the worker has started.
     */
    fun startUpload(request: JSONObject?, emitEvent: (Map<String, Any?>) -> Unit): Map<String, Any?> {
        val options = parseOptions(request)
        validateOptions(options)
        val uploadId = UUID.randomUUID().toString()
        val taskState = UploadTaskState(uploadId = uploadId, mediaId = options.mediaId)
        activeUploads[uploadId] = taskState
        taskState.status = "queued"
        executor.submit {
            try {
                // Exceptions from performUpload, such as a missing file, a cancel or an idle
                // timeout, land here; failTask keeps a "canceled" status and turns any other into
                // "failed".
                performUpload(options, taskState, null, emitEvent)
            } catch (error: Exception) {
                failTask(taskState, error.message ?: "upload failed", emitEvent)
                Log.e(TAG, "qiniu upload async failed uploadId=$uploadId", error)
            }
        }
        return taskStatus(taskState)
    }

    /**
     * Ids that were never issued, or were dropped by cleanup, give a not_found map instead of
     * throwing.
     */
    fun getUploadStatus(uploadId: String): Map<String, Any?> {
        val taskState = activeUploads[uploadId]
            ?: return mapOf(
                "uploadId" to uploadId,
                "status" to "not_found",
                "progress" to 0,
                "error" to "upload task not found"
            )
        return taskStatus(taskState)
    }

    /**
     * parseItems throws on the caller's thread when neither items nor mediaIds yields an entry,
     * but each item is validated only when it runs, so an item with no token fails alone and the
     * rest still upload.
     */
    fun startBatchUpload(request: JSONObject?, emitEvent: (Map<String, Any?>) -> Unit): Map<String, Any?> {
        val batchId = UUID.randomUUID().toString()
        val options = parseItems(request)
        // Batch-level token, host and domain act as defaults for items that leave these fields
        // blank.
        val rootToken = request?.optString("token", "").orEmpty()
        val rootHost = request?.optString("uploadHost", "").orEmpty()
        val rootDomain = request?.optString("domain", "").orEmpty()
        val concurrency = resolveConcurrency(request)
        val uploadIds = ArrayList<String>(options.size)
        // Ids are made up front so the returned map already lists them in item order; their
        // results read not_found until the coordinator registers the child states.
        repeat(options.size) {
            uploadIds += UUID.randomUUID().toString()
        }
        val batchState = BatchState(
            batchId = batchId,
            uploadIds = uploadIds
        )
        batchState.status = "queued"
        activeBatches[batchId] = batchState
        executor.submit {
            // The child pool is sized by resolveConcurrency, so at most 1 to 4 items upload at
            // once within this batch.
            val uploadExecutor = Executors.newFixedThreadPool(concurrency)
            try {
                batchState.status = "uploading"
                val futures = ArrayList<Future<Map<String, Any?>>>(options.size)
                options.forEachIndexed { index, item ->
                    val uploadId = uploadIds[index]
                    val taskState = UploadTaskState(
                        uploadId = uploadId,
                        mediaId = item.mediaId,
                        batchId = batchId
                    )
                    activeUploads[uploadId] = taskState
                    // uploadItem rethrows failures, so the matching get() below throws for a
                    // failed child.
                    futures += uploadExecutor.submit<Map<String, Any?>> {
                        uploadItem(item, taskState, batchState, emitEvent, rootToken, rootHost, rootDomain)
                    }
                }
                // Published only after every child has been submitted, and cancelBatch cancels
                // whatever this list holds when it runs.
                synchronized(batchState.futures) { batchState.futures.addAll(futures) }
                // Waits for every child in item order; failures and CancellationException from
                // canceled futures are logged and do not stop the wait for later children.
                futures.forEach {
                    try {
                        it.get()
                    } catch (error: Exception) {
                        Log.e(TAG, "qiniu batch child future failed batchId=$batchId", error)
                    }
                }
                // Canceled ranks above failed, which ranks above done. Example: three items, one
                // failed, batch not canceled, gives "failed".
                batchState.status = if (batchState.isCanceled) {
                    "canceled"
                } else if (batchState.failedCount.get() > 0) {
                    "failed"
                } else {
                    "done"
                }
                touchBatch(batchState)
            } catch (error: Exception) {
                batchState.status = "failed"
                touchBatch(batchState)
                Log.e(TAG, "qiniu batch upload async failed batchId=$batchId", error)
            } finally {
                // Runs on every path, interrupting any child still running and freeing the pool's
                // threads.
                uploadExecutor.shutdownNow()
            }
        }
        return batchToMap(batchState)
    }

    /**
     * Unknown or cleaned-up batch ids give a not_found map with empty uploadIds and results.
     */
    fun getBatchStatus(batchId: String): Map<String, Any?> {
        val batchState = activeBatches[batchId]
            ?: return mapOf(
                "batchId" to batchId,
                "status" to "not_found",
                "uploadIds" to emptyList<String>(),
                "results" to emptyList<Any>(),
                "error" to "batch upload task not found"
            )
        return batchToMap(batchState)
    }

    /**
     * The flag is set even on a finished task, but status changes only while it is not done or
     * failed. "canceled" in the reply is true whenever the id is known, even if the upload had
     * already ended. A running upload notices through the SDK cancellation signal or at the next
     * 30-second check in performUpload.
     */
    fun cancelUpload(uploadId: String): Map<String, Any?> {
        val taskState = activeUploads[uploadId]
        if (taskState != null) {
            taskState.isCanceled = true
            if (taskState.status != "done" && taskState.status != "failed") {
                taskState.status = "canceled"
                taskState.error = "canceled"
                touchTask(taskState)
            }
        }
        return mapOf(
            "uploadId" to uploadId,
            "canceled" to (taskState != null)
        )
    }

    /**
     * Marks the batch and every registered child as canceled; children that are already done or
     * failed keep their status, and ids not yet in activeUploads are skipped.
     */
    fun cancelBatch(batchId: String): Map<String, Any?> {
        val batchState = activeBatches[batchId]
        if (batchState != null) {
            batchState.isCanceled = true
            if (batchState.status != "done" && batchState.status != "failed") {
                batchState.status = "canceled"
                touchBatch(batchState)
            }
            batchState.uploadIds.forEach { uploadId ->
                activeUploads[uploadId]?.let { uploadState ->
                    uploadState.isCanceled = true
                    if (uploadState.status != "done" && uploadState.status != "failed") {
                        uploadState.status = "canceled"
                        uploadState.error = "canceled"
                        touchTask(uploadState)
                    }
                }
            }
            // cancel(true) interrupts running children, and an interrupt during the latch wait in
            // performUpload sets the task's cancel flag and rethrows.
            synchronized(batchState.futures) { batchState.futures.forEach { it.cancel(true) } }
        }
        return mapOf(
            "batchId" to batchId,
            "canceled" to (batchState != null),
            "uploadIds" to (batchState?.uploadIds ?: emptyList())
        )
    }

    // touchTask / touchBatch 记录“最后活动时间”，供定期清理长时间不活跃的上传/批次状态。
    private fun touchTask(taskState: UploadTaskState) {
        taskState.lastActivityAt = System.currentTimeMillis()
    }

    private fun touchBatch(batchState: BatchState) {
        batchState.lastActivityAt = System.currentTimeMillis()
    }

    /**
     * Blank item fields take the batch defaults. Example: item token "" with root token "t1" gives
     * "t1", while an item token "t2" is kept. Then it runs performUpload on this child thread.
     */
    private fun uploadItem(
        item: UploadRequestOptions,
        taskState: UploadTaskState,
        batchState: BatchState,
        emitEvent: (Map<String, Any?>) -> Unit,
        rootToken: String,
        rootHost: String,
        rootDomain: String
    ): Map<String, Any?> {
        val effective = UploadRequestOptions(
            mediaId = item.mediaId,
            token = item.token.ifBlank { rootToken },
            uploadHost = item.uploadHost.ifBlank { rootHost },
            domain = item.domain.ifBlank { rootDomain },
            extra = item.extra
        )
        try {
            return performUpload(effective, taskState, batchState, emitEvent)
        } catch (error: Exception) {
            // Failures that already went through the failed branch are not counted again. An
            // exception thrown after a cancel request set the status to "canceled" is counted, as
            // the canceled branch counts it.
            if (taskState.status != "failed") {
                batchState.failedCount.incrementAndGet()
            }
            failTask(taskState, error.message ?: "upload failed", emitEvent)
            throw error
        }
    }

    /**
     * Throws IllegalArgumentException for an invalid, missing or empty media file,
     * IllegalStateException for a cancel or idle timeout during the wait, and InterruptedException
     * when interrupted. Otherwise it returns the result map even when the final status is canceled
     * or failed. It bumps the batch counters only on that return path, while uploadItem counts the
     * thrown ones.
     */
    private fun performUpload(
        options: UploadRequestOptions,
        taskState: UploadTaskState,
        batchState: BatchState?,
        emitEvent: (Map<String, Any?>) -> Unit
    ): Map<String, Any?> {
        // Repeated here because batch items are not checked before they run.
        validateOptions(options)
        val mediaCache = MediaCache(context)
        val file = mediaCache.findMediaFile(options.mediaId)
            ?: throw IllegalArgumentException("media not found: ${options.mediaId}")
        // A zero-length file is rejected along with a missing one, so the SDK never receives an
        // empty upload.
        if (!file.exists() || file.length() <= 0L) {
            throw IllegalArgumentException("media file is empty: ${options.mediaId}")
        }
        taskState.size = file.length()
        taskState.status = "uploading"
        val configuration = createConfiguration(options.uploadHost)
        val uploadManager = UploadManager(configuration)
        // First event, sent before the SDK starts, carries the task's current progress, which is 0
        // for a new task.
        emitEvent(progressEvent(taskState, file.length(), options.extra))
        // lastProgress and lastProgressEventAt are used only inside the progress callback;
        // lastSdkActivityAt is atomic because the callback writes it and the wait loop on this
        // thread reads it.
        var lastProgress = 0
        var lastProgressEventAt = System.currentTimeMillis()
        val lastSdkActivityAt = AtomicLong(lastProgressEventAt)
        // Arguments are custom params (none), MIME type, CRC check off, progress handler, and a
        // cancellation signal that the SDK polls.
        val uploadOptions = UploadOptions(
            null,
            mimeTypeOf(file),
            false,
            { _, percent ->
                val value = (percent * 100).toInt().coerceIn(0, 100)
                taskState.progress = value
                val now = System.currentTimeMillis()
                lastSdkActivityAt.set(now)
                // Emits at 100, after a rise of at least 5 points, or after any rise once 500 ms
                // have passed since the last event. Example: with 40 sent at t=0, 43 at t=200 is
                // held, 43 at t=600 is sent, and 45 at t=100 is sent.
                val shouldEmit = value == 100 ||
                    value - lastProgress >= 5 ||
                    (value > lastProgress && now - lastProgressEventAt >= 500)
                if (shouldEmit) {
                    lastProgress = value
                    lastProgressEventAt = now
                    emitEvent(progressEvent(taskState, file.length(), options.extra))
                }
            },
            {
                // Makes the SDK stop when either this task or its batch is canceled.
                taskState.isCanceled || batchState?.isCanceled == true
            }
        )
        // Turns the SDK's asynchronous completion callback into a blocking wait, so this thread
        // returns only when the upload has ended.
        val done = CountDownLatch(1)
        val completedInfo = AtomicReference<ResponseInfo?>()
        val completedResponse = AtomicReference<JSONObject?>()
        // The key argument is null, and the stored key is read back from the server response in
        // buildResult.
        uploadManager.put(
            file,
            null,
            options.token,
            { _, info, response ->
                completedInfo.set(info)
                completedResponse.set(response)
                done.countDown()
            },
            uploadOptions
        )
        var info: ResponseInfo
        try {
            // Wakes every 30 s to check for a cancel and for idleness. Example: with the last
            // progress callback at t, the idle timeout throws at the first check on or after t +
            // 900000 ms.
            while (!done.await(30000, TimeUnit.MILLISECONDS)) {
                if (taskState.isCanceled || batchState?.isCanceled == true) {
                    throw IllegalStateException("qiniu upload canceled")
                }
                if (System.currentTimeMillis() - lastSdkActivityAt.get() >= UPLOAD_HARD_TIMEOUT_MS) {
                    // Setting the cancel flag also makes the SDK's cancellation signal stop the
                    // transfer still in flight.
                    taskState.isCanceled = true
                    throw IllegalStateException("qiniu upload idle timeout")
                }
            }
            info = completedInfo.get() ?: throw IllegalStateException("qiniu upload completion missing")
        } catch (error: InterruptedException) {
            // Restores the interrupt flag that await cleared, so callers higher up still see the
            // interrupt.
            Thread.currentThread().interrupt()
            taskState.isCanceled = true
            throw error
        }
        // Prefers the response passed to the completion callback, then the one on ResponseInfo,
        // then an empty object, so buildResult always has a JSONObject.
        val response = completedResponse.get() ?: info.response ?: JSONObject()
        val resultMap = buildResult(options, taskState.uploadId, file, info, response)
        taskState.result = resultMap
        taskState.key = resultMap["key"]?.toString().orEmpty()
        taskState.hash = resultMap["hash"]?.toString().orEmpty()
        taskState.error = resultMap["error"]?.toString().orEmpty()
        // A cancel is checked first, so a cancel that arrives as the upload finishes reports
        // "canceled" even when info.isOK() is true.
        when {
            taskState.isCanceled || batchState?.isCanceled == true || info.isCancelled() -> {
                taskState.status = "canceled"
                taskState.error = "canceled"
                // Canceled uploads are marked retryable; server failures below are not.
                emitEvent(failureEvent(taskState, retryable = true, extra = options.extra))
                touchTask(taskState)
                batchState?.failedCount?.incrementAndGet()
            }
            info.isOK() -> {
                taskState.status = "done"
                taskState.progress = 100
                emitEvent(successEvent(taskState, resultMap, options.extra))
                touchTask(taskState)
                batchState?.successCount?.incrementAndGet()
            }
            else -> {
                taskState.status = "failed"
                emitEvent(failureEvent(taskState, retryable = false, extra = options.extra))
                touchTask(taskState)
                batchState?.failedCount?.incrementAndGet()
            }
        }
        return resultMap
    }

    /**
     * FileRecorder keeps chunk progress in the upload directory so an interrupted upload of the
     * same file can resume. Chunks are 4 * 1024 * 1024 = 4194304 bytes, with at most 2 retries.
     */
    private fun createConfiguration(uploadHost: String): Configuration {
        val mediaCache = MediaCache(context)
        val recorder = FileRecorder(mediaCache.uploadDir().absolutePath)
        val builder = Configuration.Builder()
        builder.recorder(recorder)
        builder.chunkSize(4 * 1024 * 1024)
        builder.retryMax(2)
        val host = extractHost(uploadHost)
        if (host.isNotBlank()) {
            builder.zone(FixedZone(arrayOf(host)))
            builder.useHttps(!uploadHost.startsWith("http://"))
        } else {
            builder.zone(AutoZone())
            builder.useHttps(true)
        }
        return builder.build()
    }

    private fun extractHost(uploadHost: String): String {
        val value = uploadHost.trim()
        if (value.isBlank()) return ""
        return try {
            URI(if (value.startsWith("http")) value else "https://$value")
                .host
                ?: value.removePrefix("https://").removePrefix("http://").substringBefore("/")
        } catch (error: Exception) {
            value.removePrefix("https://").removePrefix("http://").substringBefore("/")
        }
    }

    /**
     * A null request gives all-blank options, which validateOptions then rejects with "mediaId is
     * required".
     */
    private fun parseOptions(request: JSONObject?): UploadRequestOptions {
        return UploadRequestOptions(
            mediaId = request?.optString("mediaId", "").orEmpty(),
            token = request?.optString("token", "").orEmpty(),
            uploadHost = request?.optString("uploadHost", "").orEmpty(),
            domain = request?.optString("domain", "").orEmpty(),
            extra = request?.optJSONObject("extra")
        )
    }

    /**
     * Entries of items that are not objects are skipped. mediaIds is read only when items gives
     * nothing, and blank ids are skipped. Example: no items and mediaIds ["a", ""] give one entry
     * for "a" with no token, which fails when it runs unless the batch has a root token.
     */
    private fun parseItems(request: JSONObject?): List<UploadRequestOptions> {
        val result = ArrayList<UploadRequestOptions>()
        val items = request?.optJSONArray("items")
        if (items != null) {
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                result += UploadRequestOptions(
                    mediaId = item.optString("mediaId", ""),
                    token = item.optString("token", ""),
                    uploadHost = item.optString("uploadHost", ""),
                    domain = item.optString("domain", ""),
                    extra = item.optJSONObject("extra")
                )
            }
        }
        val mediaIds = request?.optJSONArray("mediaIds")
        if (result.isEmpty() && mediaIds != null) {
            for (index in 0 until mediaIds.length()) {
                val mediaId = mediaIds.optString(index, "")
                if (mediaId.isNotBlank()) {
                    result += UploadRequestOptions(mediaId = mediaId)
                }
            }
        }
        if (result.isEmpty()) {
            throw IllegalArgumentException("items or mediaIds is required")
        }
        return result
    }

    /**
     * A positive request value is clamped to 1..4, so 10 becomes 4. Otherwise the value stored
     * under "concurrency" in UploadConfigStore.current() is used, but only when it is an Int, else
     * 2, clamped the same way.
     */
    private fun resolveConcurrency(request: JSONObject?): Int {
        val requested = request?.optInt("concurrency", 0) ?: 0
        if (requested > 0) {
            return requested.coerceIn(1, 4)
        }
        val saved = UploadConfigStore.current()["concurrency"] as? Int
        return (saved ?: 2).coerceIn(1, 4)
    }

    private fun validateOptions(options: UploadRequestOptions) {
        if (options.mediaId.isBlank()) {
            throw IllegalArgumentException("mediaId is required")
        }
        if (options.token.isBlank()) {
            throw IllegalArgumentException("token is required")
        }
    }

    /**
     * success reflects info.isOK(); a "url" entry is added only when both domain and the response
     * key are non-blank, and the whole server response is copied as a nested map.
     */
    private fun buildResult(
        options: UploadRequestOptions,
        uploadId: String,
        file: File,
        info: ResponseInfo,
        response: JSONObject
    ): Map<String, Any?> {
        val key = response.optString("key", "")
        val result = linkedMapOf<String, Any?>(
            "success" to info.isOK(),
            "uploadId" to uploadId,
            "mediaId" to options.mediaId,
            "key" to key,
            "hash" to response.optString("hash", ""),
            "size" to file.length(),
            "statusCode" to info.statusCode,
            "error" to (info.error ?: ""),
            "reqId" to (info.reqId ?: ""),
            "host" to (info.host ?: ""),
            "domain" to options.domain
        )
        if (options.domain.isNotBlank() && key.isNotBlank()) {
            result["url"] = buildUrl(options.domain, key)
        }
        result["response"] = jsonToMap(response)
        return result
    }

    private fun buildUrl(domain: String, key: String): String {
        val base = if (domain.startsWith("http://") || domain.startsWith("https://")) {
            domain.trimEnd('/')
        } else {
            "https://${domain.trimEnd('/')}"
        }
        return "$base/$key"
    }

    /**
     * The nested "result" entry appears only once an upload has ended or failTask has run.
     */
    private fun taskStatus(taskState: UploadTaskState): Map<String, Any?> {
        val result = linkedMapOf<String, Any?>(
            "uploadId" to taskState.uploadId,
            "mediaId" to taskState.mediaId,
            "batchId" to (taskState.batchId ?: ""),
            "status" to taskState.status,
            "progress" to taskState.progress,
            "size" to taskState.size,
            "key" to taskState.key,
            "hash" to taskState.hash,
            "error" to taskState.error
        )
        taskState.result?.let { result["result"] = it }
        return result
    }

    /**
     * Results follow uploadIds order, with not_found for children not yet registered or already
     * dropped by cleanup; the counters are read one at a time, not as one atomic snapshot.
     */
    private fun batchToMap(batchState: BatchState): Map<String, Any?> {
        val results = batchState.uploadIds.map { uploadId ->
            activeUploads[uploadId]?.let { taskStatus(it) }
                ?: mapOf("uploadId" to uploadId, "status" to "not_found")
        }
        return mapOf(
            "batchId" to batchState.batchId,
            "uploadIds" to batchState.uploadIds,
            "status" to batchState.status,
            "successCount" to batchState.successCount.get(),
            "failedCount" to batchState.failedCount.get(),
            "count" to batchState.uploadIds.size,
            "results" to results
        )
    }

    /**
     * "progress" and "percent" carry the same value, and uploadedBytes is estimated from the
     * percentage. Example: 1000 bytes at 43 gives 430.
     */
    private fun progressEvent(taskState: UploadTaskState, totalBytes: Long, extra: JSONObject?): Map<String, Any?> {
        return mapOf(
            "event" to "mediaUploadProgress",
            "uploadId" to taskState.uploadId,
            "batchId" to (taskState.batchId ?: ""),
            "mediaId" to taskState.mediaId,
            "progress" to taskState.progress,
            "percent" to taskState.progress,
            "uploadedBytes" to ((totalBytes * taskState.progress / 100.0).toLong()),
            "totalBytes" to totalBytes,
            "extra" to (if (extra == null) emptyMap() else jsonToMap(extra))
        )
    }

    /**
     * Flattens the main fields of the result map into the event and also carries the full map
     * under "result".
     */
    private fun successEvent(
        taskState: UploadTaskState,
        result: Map<String, Any?>,
        extra: JSONObject?
    ): Map<String, Any?> {
        return mapOf(
            "event" to "mediaUploadSuccess",
            "uploadId" to taskState.uploadId,
            "batchId" to (taskState.batchId ?: ""),
            "mediaId" to taskState.mediaId,
            "key" to (result["key"] ?: ""),
            "hash" to (result["hash"] ?: ""),
            "size" to (result["size"] ?: 0),
            "domain" to (result["domain"] ?: ""),
            "url" to (result["url"] ?: ""),
            "statusCode" to (result["statusCode"] ?: 0),
            "reqId" to (result["reqId"] ?: ""),
            "host" to (result["host"] ?: ""),
            "response" to (result["response"] ?: emptyMap<String, Any?>()),
            "result" to result,
            "extra" to (if (extra == null) emptyMap() else jsonToMap(extra))
        )
    }

    /**
     * err_code is "-2" for canceled, otherwise the HTTP status code when it is non-zero, otherwise
     * "-1". A result built by failTask has no statusCode, so such failures report "-1" unless
     * canceled.
     */
    private fun failureEvent(taskState: UploadTaskState, retryable: Boolean, extra: JSONObject?): Map<String, Any?> {
        val result = taskState.result ?: emptyMap<String, Any?>()
        val statusCode = (result["statusCode"] as? Number)?.toInt() ?: 0
        return mapOf(
            "event" to "mediaUploadFail",
            "uploadId" to taskState.uploadId,
            "batchId" to (taskState.batchId ?: ""),
            "mediaId" to taskState.mediaId,
            "err_code" to when {
                taskState.status == "canceled" -> "-2"
                statusCode != 0 -> statusCode.toString()
                else -> "-1"
            },
            "err_msg" to taskState.error.ifBlank { if (taskState.status == "canceled") "canceled" else "upload failed" },
            "statusCode" to statusCode,
            "key" to (result["key"] ?: ""),
            "hash" to (result["hash"] ?: ""),
            "reqId" to (result["reqId"] ?: ""),
            "host" to (result["host"] ?: ""),
            "response" to (result["response"] ?: emptyMap<String, Any?>()),
            "result" to result,
            "retryable" to retryable,
            "extra" to (if (extra == null) emptyMap() else jsonToMap(extra))
        )
    }

    /**
     * Replaces any earlier result with a minimal map, always sends retryable false, and passes a
     * null extra, so the event's extra is an empty map.
     */
    private fun failTask(taskState: UploadTaskState, message: String, emitEvent: (Map<String, Any?>) -> Unit) {
        // A status that a cancel request set to "canceled" stays; any other becomes "failed".
        taskState.status = if (taskState.status == "canceled") "canceled" else "failed"
        taskState.error = message
        taskState.result = mapOf(
            "success" to false,
            "uploadId" to taskState.uploadId,
            "mediaId" to taskState.mediaId,
            "error" to message
        )
        emitEvent(failureEvent(taskState, retryable = false, extra = null))
        touchTask(taskState)
    }

    /**
     * Nested objects and arrays are converted recursively, and JSON null becomes "" so callers
     * never get JSONObject.NULL.
     */
    private fun jsonToMap(value: JSONObject): Map<String, Any?> {
        val map = linkedMapOf<String, Any?>()
        value.keys().forEach { key ->
            map[key] = when (val item = value.get(key)) {
                is JSONObject -> jsonToMap(item)
                is JSONArray -> jsonArrayToList(item)
                JSONObject.NULL -> ""
                else -> item
            }
        }
        return map
    }

    /**
     * Applies the same conversion as jsonToMap to each element, keeping order.
     */
    private fun jsonArrayToList(value: JSONArray): List<Any?> {
        val list = ArrayList<Any?>()
        for (index in 0 until value.length()) {
            val item = value.get(index)
            list += when (item) {
                is JSONObject -> jsonToMap(item)
                is JSONArray -> jsonArrayToList(item)
                JSONObject.NULL -> ""
                else -> item
            }
        }
        return list
    }

    /**
     * Only five extensions are mapped, case-insensitively; any other extension, or none, is sent
     * as image/jpeg.
     */
    private fun mimeTypeOf(file: File): String {
        return when (file.extension.lowercase()) {
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "mp4" -> "video/mp4"
            "mov" -> "video/quicktime"
            else -> "image/jpeg"
        }
    }
}
