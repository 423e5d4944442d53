/*
 * Manages files under a native_media folder in the app cache. It hands out paths in fixed
 * subfolders, finds a media file by bare name, reports size and count totals, and deletes files by
 * scope or by age. Each path getter calls ensureDirs first, so the subfolders exist before a
 * caller writes. getStats and clearScope map a scope name to a folder through resolveScopeDir and
 * then walk it recursively. The "expired" scope instead removes files older than the cutoff and
 * prunes emptied subfolders.
 */
package com.torridor.media

import android.content.Context
import java.io.File

/**
 * 媒体文件缓存管理器，管理缓存目录中的文件生命周期和统计。
 */
class MediaCache(context: Context) {

    private val cacheDir = File(context.cacheDir, "native_media")

    fun originFile(fileName: String): File {
        ensureDirs()
        // Only the parent folder is created; the returned file itself may not exist yet, so
        // callers can write to it directly.
        return File(File(cacheDir, "origin"), fileName)
    }

    fun thumbFile(fileName: String): File {
        ensureDirs()
        return File(File(cacheDir, "thumb"), fileName)
    }

    fun cropFile(fileName: String): File {
        ensureDirs()
        return File(File(cacheDir, "crop"), fileName)
    }

    fun compressedFile(fileName: String): File {
        ensureDirs()
        return File(File(cacheDir, "compressed"), fileName)
    }

    fun uploadDir(): File {
        ensureDirs()
        return File(cacheDir, "upload")
    }

    fun findMediaFile(mediaId: String): File? {
        if (mediaId.isBlank()) return null

        // Folders are searched in the order crop, compressed, origin, so an edited copy wins over
        // the original. For example, mediaId "a1" matches "a1.jpg" in crop before "a1.png" in
        // origin. Thumb and upload are never searched.
        return listOf("crop", "compressed", "origin")
            .flatMap { type ->
                File(cacheDir, type).listFiles()?.toList() ?: emptyList()
            }
            .firstOrNull { file ->
                file.isFile && file.nameWithoutExtension == mediaId
            }
    }

    fun getStats(scope: String): CacheStats {
        return computeStats(resolveScopeDir(scope))
    }

    fun clearScope(scope: String): CleanResult {
        // "expired" is the only scope that filters by age; every other scope deletes the whole
        // resolved folder.
        return when (scope) {
            "expired" -> clearExpiredFiles()
            else -> deleteRecursive(resolveScopeDir(scope), preserveRoot = scope == "all")
        }
    }

    // ── 内部方法 ───────────────────────────────────────────────

    fun ensureDirs() {
        // mkdirs also creates cacheDir when missing and does nothing for existing folders; its
        // result is ignored.
        listOf("origin", "thumb", "crop", "compressed", "upload", "temp").forEach { dirName ->
            File(cacheDir, dirName).mkdirs()
        }
    }

    private fun resolveScopeDir(scope: String): File {
        // Unknown scope names fall back to the whole cache root, the same as "all".
        return when (scope) {
            "thumbs" -> File(cacheDir, "thumb")
            "compressed" -> File(cacheDir, "compressed")
            "all", "mediaList" -> cacheDir
            else -> cacheDir
        }
    }

    private fun computeStats(dir: File): CacheStats {
        var totalSize = 0L
        var fileCount = 0

        // This local recursive function adds to the enclosing counters; a folder whose listFiles
        // returns null contributes nothing.
        fun walk(file: File) {
            if (!file.exists()) return
            if (file.isFile) {
                totalSize += file.length()
                fileCount++
            } else {
                file.listFiles()?.forEach { walk(it) }
            }
        }

        walk(dir)
        return CacheStats(totalSize, fileCount)
    }

    /**
     * Only files whose delete succeeds are counted in the result; folders add nothing, and a
     * failed folder delete is ignored.
     */
    private fun deleteRecursive(dir: File, preserveRoot: Boolean): CleanResult {
        if (!dir.exists()) return CleanResult(0, 0)

        var deletedSize = 0L
        var deletedCount = 0

        if (dir.isFile) {
            val size = dir.length()
            val deleted = dir.delete()
            return if (deleted) CleanResult(size, 1) else CleanResult(0, 0)
        }

        dir.listFiles()?.forEach { child ->
            val result = deleteRecursive(child, preserveRoot = false)
            deletedSize += result.deletedSize
            deletedCount += result.deletedFileCount
        }

        if (!preserveRoot) {
            dir.delete()
        }

        return CleanResult(deletedSize, deletedCount)
    }

    private fun clearExpiredFiles(): CleanResult {
        if (!cacheDir.exists()) return CleanResult(0, 0)
        // 7 days
        val cutoff = System.currentTimeMillis() - 604_800_000L
        return deleteExpired(cacheDir, cutoff)
    }

    private fun deleteExpired(file: File, cutoff: Long): CleanResult {
        if (!file.exists()) return CleanResult(0, 0)

        if (file.isFile) {
            // The comparison is strict, so a file modified exactly at the cutoff is kept.
            if (file.lastModified() < cutoff) {
                val size = file.length()
                return if (file.delete()) CleanResult(size, 1) else CleanResult(0, 0)
            }
            return CleanResult(0, 0)
        }

        var deletedSize = 0L
        var deletedCount = 0
        file.listFiles()?.forEach { child ->
            val result = deleteExpired(child, cutoff)
            deletedSize += result.deletedSize
            deletedCount += result.deletedFileCount
        }

        // cacheDir itself is never removed. Any subfolder left empty is deleted, including one
        // that was empty before this pass, such as an unused "temp".
        if (file != cacheDir && file.listFiles()?.isEmpty() == true) {
            file.delete()
        }

        return CleanResult(deletedSize, deletedCount)
    }

    data class CacheStats(val totalSize: Long, val fileCount: Int) {
        /**
         * Prints "Stats" in place of the data class's default "CacheStats" prefix.
         */
        override fun toString(): String = "Stats(totalSize=$totalSize, fileCount=$fileCount)"
    }

    data class CleanResult(val deletedSize: Long, val deletedFileCount: Int)
}
