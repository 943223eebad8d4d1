/*
 * Downloads a voice archive into filesDir/tts/<lang> and keeps every entry with the archive's top
 * folder stripped. Progress state is keyed by the language code, not by the entry.
 */
package dev.alexander812.lexi.speech

import android.content.Context
import java.io.File

// Загружает голоса целиком (.onnx, tokens.txt, espeak-ng-data/) в filesDir/tts/<lang>/.
object VoiceManager : ModelDownloads<String>() {
    fun get(context: Context) = this

    fun download(context: Context, entry: VoiceEntry) = download(
        context, entry.lang,
        "https://github.com/k2-fsa/sherpa-onnx/releases/download/tts-models/${entry.archiveName}.tar.bz2",
        File(context.filesDir, "tts/${entry.lang}")
    ) { it.removePrefix("${entry.archiveName}/") }
}
