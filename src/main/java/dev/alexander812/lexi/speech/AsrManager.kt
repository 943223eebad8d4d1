package dev.alexander812.lexi.speech

import android.content.Context
import java.io.File

// Загружает модели распознавания в filesDir/asr/<id>/, оставляя из архива только файлы модели.
object AsrManager : ModelDownloads<AsrEntry>() {
    fun get(context: Context) = this

    fun download(context: Context, entry: AsrEntry) =
        download(context, entry, asrArchiveUrl(entry), File(context.filesDir, "asr/${entry.id}")) {
            // Entries sit under archiveName/. Only names listed in entry.files, after that prefix
            // is removed, are written. Anything else is skipped, including README files and deeper
            // paths.
            it.removePrefix("${entry.archiveName}/").takeIf { name -> name in entry.files }
        }
}
