package dev.alexander812.lexi.speech

// Движок распознавания.
enum class AsrEngine { NEMO_CTC, WHISPER }
