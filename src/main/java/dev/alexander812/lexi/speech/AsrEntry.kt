package dev.alexander812.lexi.speech

// Модель для распознавания речи.
data class AsrEntry(
    val id: String,
    val title: String,
    val description: String,
    val sizeBytes: Long,
    val languages: Set<String>,
    val archiveName: String,
    val engine: AsrEngine,
    val tokenFile: String,
    val modelFile: String? = null,
    val encoderFile: String? = null,
    val decoderFile: String? = null
) {
    // Все файлы этой модели, которые нужно скачать (без пустых ссылок).
    val files: List<String> = listOfNotNull(modelFile, encoderFile, decoderFile, tokenFile)
}
