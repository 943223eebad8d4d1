package dev.alexander812.lexi.ocr

/**
 * Result of a single OCR scan attempt: the recognized text with its
 * confidence, a cancellation, or a failure with a reason.
 */
sealed interface ScanOutcome {
    /**
     * Confidence is a plain Int; this type enforces no range or scale on it.
     */
    data class Success(
        val text: String,
        val confidence: Int,
    ) : ScanOutcome

    data object Cancelled : ScanOutcome

    /**
     * Reason is free text with no fixed set of values.
     */
    data class Failure(val reason: String) : ScanOutcome
}
