/*
 * Streams a .tar.bz2 archive from a URL on a new thread and unpacks into dir only the entries that
 * the target mapper names. It keeps a DownloadState per key, which callers poll through state. The
 * first call for a key marks it downloading, and later calls return at once until the thread
 * resets the state after success or failure. Each accepted call also starts DownloadService.
 */
package dev.alexander812.lexi.speech

import android.content.Context
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import java.io.File
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

// Состояние загрузки: идёт ли она и доля полученного архива (0..1).
data class DownloadState(val downloading: Boolean = false, val progress: Float = 0f)

// Загрузка архивов .tar.bz2, общая для AsrManager и VoiceManager.
open class ModelDownloads<K> {
    private val states = ConcurrentHashMap<K, DownloadState>()

    fun state(key: K) = states[key] ?: DownloadState()

    // target даёт путь файла архива внутри dir или null, если файл не нужен.
    protected fun download(context: Context, key: K, url: String, dir: File, target: (String) -> String?) {
        // The check and the set happen under one lock, so two taps on the same key start a single
        // thread.
        synchronized(states) {
            if (state(key).downloading) return
            states[key] = DownloadState(true)
        }
        thread {
            try {
                val connection = URL(url).openConnection()
                val total = connection.contentLengthLong.toFloat()
                val bz = BZip2CompressorInputStream(connection.getInputStream().buffered())
                TarArchiveInputStream(bz).use { tar ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val entry = tar.nextEntry ?: break
                        val name = target(entry.name)
                        if (entry.isDirectory || name == null) continue
                        val file = File(dir, name)
                        file.parentFile!!.mkdirs()
                        file.outputStream().use {
                            var n: Int
                            while (tar.read(buffer).also { n = it } >= 0) {
                                it.write(buffer, 0, n)
                                // Progress is the compressed bytes consumed over the HTTP length,
                                // so 500,000 of 2,000,000 gives 0.25.
                                states[key] = DownloadState(true, bz.compressedCount / total)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure, such as a missing archive, removes the whole folder, including
                // files left by an earlier download.
                dir.deleteRecursively()
            }
            states[key] = DownloadState()
        }
        DownloadService.start(context)
    }
}
