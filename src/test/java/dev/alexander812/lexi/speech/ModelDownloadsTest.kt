/*
 * Tests ModelDownloads through both managers against the ReleaseServer stub. publishArchive writes
 * a real tar.bz2 whose entries sit under the archive's name. awaitDone polls state until the
 * background thread clears it. The tests check three things: ASR downloads keep only the listed
 * model files, voice downloads keep every file and subfolder, and a missing archive deletes the
 * target folder, old files included.
 */
package dev.alexander812.lexi.speech

import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ReleaseServer
import java.io.File
import kotlin.random.Random

// Кладёт на заглушку релизов архив <name>.tar.bz2 с файлами в папке name.
fun publishArchive(name: String, files: Map<String, ByteArray>) =
    TarArchiveOutputStream(BZip2CompressorOutputStream(File(ReleaseServer.root, "$name.tar.bz2").outputStream())).use { tar ->
        files.forEach { (path, data) ->
            tar.putArchiveEntry(TarArchiveEntry("$name/$path").apply { size = data.size.toLong() })
            // The bytes written must match the size set on the entry just above.
            tar.write(data)
            // Each entry is closed before the next one is put.
            tar.closeArchiveEntry()
        }
    }

/**
 * Polls up to 1000 times at 20 ms, so it waits about 20 seconds at most. It returns silently if
 * the download is still running by then.
 */
fun <K> ModelDownloads<K>.awaitDone(key: K) {
    repeat(1000) { if (state(key).downloading) Thread.sleep(20) }
}

@RunWith(RobolectricTestRunner::class)
class ModelDownloadsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun asrArchiveKeepsOnlyModelFiles() {
        val entry = ASR_MULTILINGUAL_ENTRY
        val files = entry.files.associateWith { Random.nextBytes(300_000) }
        // README.md is not in entry.files, so the AsrManager mapper drops it.
        publishArchive(entry.archiveName, files + ("README.md" to byteArrayOf(1)))
        AsrManager.download(context, entry)
        AsrManager.awaitDone(entry)

        val dir = File(context.filesDir, "asr/${entry.id}")
        assertEquals(entry.files.toSet(), dir.list()!!.toSet())
        files.forEach { (name, data) -> assertArrayEquals(data, File(dir, name).readBytes()) }
        assertFalse(AsrManager.state(entry).downloading)
    }

    @Test
    fun voiceArchiveIsKeptWhole() {
        val entry = VOICE_CATALOG[1]
        publishArchive(entry.archiveName, mapOf("model.onnx" to byteArrayOf(1), "espeak-ng-data/phontab" to byteArrayOf(2)))
        VoiceManager.download(context, entry)
        VoiceManager.awaitDone(entry.lang)

        assertArrayEquals(byteArrayOf(2), File(context.filesDir, "tts/es/espeak-ng-data/phontab").readBytes())
        assertArrayEquals(byteArrayOf(1), File(context.filesDir, "tts/es/model.onnx").readBytes())
    }

    @Test
    fun missingAssetLeavesNoFolder() {
        // No French archive is published, so the stub answers 404. Opening the stream then throws,
        // and the folder with its old model.onnx is deleted.
        val entry = VOICE_CATALOG[2]
        val dir = File(context.filesDir, "tts/fr").apply { mkdirs() }
        File(dir, "model.onnx").writeText("old")
        VoiceManager.download(context, entry)
        VoiceManager.awaitDone(entry.lang)

        assertFalse(dir.exists())
        assertFalse(VoiceManager.state(entry.lang).downloading)
    }
}
