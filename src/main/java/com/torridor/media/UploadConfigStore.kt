/*
 * Holds three upload concurrency limits for the whole process; they are updated from JSON and read
 * back as fresh maps. Both update and current lock the object, so a snapshot never mixes old and
 * new values. Each limit stays within 1..8.
 */
package com.torridor.media

import org.json.JSONObject

internal object UploadConfigStore {
    private const val minConcurrency = 1
    private const val maxConcurrency = 8

    @Volatile
    private var concurrency = 2

    @Volatile
    private var imageConcurrency = 2

    @Volatile
    private var videoConcurrency = 1

    fun current(): MutableMap<String, Any?> = synchronized(this) { snapshot() }

    fun update(json: JSONObject?): MutableMap<String, Any?> = synchronized(this) {
        concurrency = clamp(json, "concurrency", concurrency)
        imageConcurrency = clamp(json, "imageConcurrency", imageConcurrency)
        videoConcurrency = clamp(json, "videoConcurrency", videoConcurrency)
        snapshot()
    }

    /**
     * A null json or an absent key keeps the current value. A present key goes through optInt, so
     * a non-numeric value falls back, 20 becomes 8 and 0 becomes 1.
     */
    private fun clamp(json: JSONObject?, key: String, fallback: Int): Int {
        if (json == null || !json.has(key)) {
            return fallback
        }
        return json.optInt(key, fallback).coerceIn(minConcurrency, maxConcurrency)
    }

    /**
     * Builds a new map on each call, so a caller can change it without touching the stored limits.
     */
    private fun snapshot(): MutableMap<String, Any?> = hashMapOf(
        "concurrency" to concurrency,
        "imageConcurrency" to imageConcurrency,
        "videoConcurrency" to videoConcurrency,
    )
}
