/*
 * Builds a scrolling column of buttons, with the ASR entries first and the voices after them. A
 * tap hands that entry to AsrManager or VoiceManager, which starts the background download and
 * DownloadService.
 */
package dev.alexander812.lexi

import android.Manifest
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import dev.alexander812.lexi.speech.ASR_ENTRIES
import dev.alexander812.lexi.speech.AsrManager
import dev.alexander812.lexi.speech.VOICE_CATALOG
import dev.alexander812.lexi.speech.VoiceManager

// Стартовый экран: кнопка на каждую модель распознавания и каждый голос; нажатие начинает загрузку.
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        fun add(text: String, onClick: () -> Unit) =
            list.addView(Button(this).apply { this.text = text; setOnClickListener { onClick() } })
        ASR_ENTRIES.forEach {
            // Integer division by 1,048,576 gives whole mebibytes rounded down, so 1,500,000 bytes
            // shows as 1 МБ.
            add("${it.title}\n${it.description}\n${it.sizeBytes / 1_048_576} МБ") { AsrManager.get(this).download(this, it) }
        }
        VOICE_CATALOG.forEach { add(it.title) { VoiceManager.get(this).download(this, it) } }
        setContentView(ScrollView(this).apply { addView(list) })
        // The permission is only requested from API 33 on, where posting the download progress
        // notification needs it.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
    }
}
