package dev.alexander812.lexi.speech

// Голос для озвучивания: язык, название и имя архива в релизе tts-models.
data class VoiceEntry(val lang: String, val title: String, val archiveName: String)

// По одному голосу на каждый язык каталога ASR.
val VOICE_CATALOG = listOf(
    VoiceEntry("en", "Английский голос", "vits-piper-en_US-amy-low"),
    VoiceEntry("es", "Испанский голос", "vits-piper-es_ES-davefx-medium"),
    VoiceEntry("fr", "Французский голос", "vits-piper-fr_FR-tom-medium"),
    VoiceEntry("ru", "Русский голос", "vits-piper-ru_RU-irina-medium")
)
