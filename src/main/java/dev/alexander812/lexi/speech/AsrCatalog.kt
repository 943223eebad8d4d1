/*
 * Defines the two available speech recognition models and the lookups that choose among them by
 * language or id. preferredAsrEntries filters the catalog through coversLanguage and puts narrower
 * models first, so for "en" the English entry (one language) comes before the multilingual one
 * (four).
 */
package dev.alexander812.lexi.speech

/**
 * Uses a single model file, so encoder and decoder stay null and files lists two names.
 */
val ASR_EN_ENTRY = AsrEntry(
    id = "nemo-en-conformer-small",
    title = "Английская модель",
    description = "NeMo Conformer CTC: заметно точнее для английских слов",
    sizeBytes = 76_482_338L,
    languages = setOf("en"),
    archiveName = "sherpa-onnx-nemo-ctc-en-conformer-small",
    engine = AsrEngine.NEMO_CTC,
    tokenFile = "tokens.txt",
    modelFile = "model.int8.onnx"
)

/**
 * Whisper takes an encoder and decoder instead of modelFile, so files lists three names.
 */
val ASR_MULTILINGUAL_ENTRY = AsrEntry(
    id = "whisper-tiny-multilingual",
    title = "Мультиязычная модель",
    description = "Whisper tiny: распознавание на русском, испанском, французском и английском",
    sizeBytes = 116_204_861L,
    languages = setOf("en", "es", "fr", "ru"),
    archiveName = "sherpa-onnx-whisper-tiny",
    engine = AsrEngine.WHISPER,
    tokenFile = "tiny-tokens.txt",
    encoderFile = "tiny-encoder.int8.onnx",
    decoderFile = "tiny-decoder.int8.onnx"
)

/**
 * Order matters: findAsrEntryById returns the first entry for an unknown or null id, and the
 * stable sortedBy keeps this order between models with equal language counts.
 */
val ASR_ENTRIES = listOf(
    ASR_EN_ENTRY,
    ASR_MULTILINGUAL_ENTRY
)

fun coversLanguage(entry: AsrEntry, language: String): Boolean = language in entry.languages

// Подходящие модели, сначала самые узкоспециализированные (меньше языков).
fun preferredAsrEntries(language: String): List<AsrEntry> =
    ASR_ENTRIES.filter { coversLanguage(it, language) }.sortedBy { it.languages.size }

// Если модель с таким id не найдена, возвращается первая из каталога.
fun findAsrEntryById(id: String?): AsrEntry? =
    ASR_ENTRIES.firstOrNull { it.id == id } ?: ASR_ENTRIES.firstOrNull()

fun asrArchiveUrl(entry: AsrEntry): String =
    "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/${entry.archiveName}.tar.bz2"
