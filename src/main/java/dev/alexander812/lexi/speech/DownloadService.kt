package dev.alexander812.lexi.speech

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import dev.alexander812.lexi.MainActivity
import kotlin.math.roundToInt

/**
 * Держит загрузки моделей (ASR + голоса) живыми, когда экран погашен.
 *
 * Сервис периодически опрашивает состояние менеджеров (ASR/Voice) и обновляет уведомление
 * с прогрессом; когда активных загрузок не остаётся, он останавливается.
 */
class DownloadService : Service() {

    /**
     * Main-looper handler, so every tick runs on the main thread, and onStartCommand, finish and
     * onDestroy all cancel it through this same handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Polling loop: each run re-reads the managers, refreshes the notification and schedules
     * itself again one interval later, until no download is active.
     */
    private val tick = object : Runnable {
        override fun run() {
            val active = activeDownload()
            // Nothing is downloading any more, so the loop ends without rescheduling and the
            // service leaves the foreground.
            if (active == null) {
                finish()
                return
            }
            notify(active.title, active.progress)
            handler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    /**
     * Snapshot of the single download shown in the notification; progress is treated as a fraction
     * and clamped to 0..1 when the notification is built.
     */
    private data class ActiveDownload(val title: String, val progress: Float)

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    /**
     * Each start call checks the state again; with nothing downloading, the service stops at once
     * instead of going foreground.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val active = activeDownload()
        if (active == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        startForeground(NOTIFICATION_ID, buildNotification(active.title, active.progress))
        // Removing the pending tick first keeps repeated start calls from running several polling
        // loops in parallel.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, PROGRESS_INTERVAL_MS)
        // Not sticky: if the process is killed, the system does not recreate the service, so
        // another start call is needed.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        super.onDestroy()
    }

    private fun finish() {
        handler.removeCallbacks(tick)
        // Removes the progress notification along with the foreground state, so no stale progress
        // bar stays behind.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * ASR entries are scanned before voices and the first downloading entry wins, so only one
     * download is reported even when several run.
     */
    private fun activeDownload(): ActiveDownload? {
        AsrManager.get(this).let { m ->
            ASR_ENTRIES.forEach { entry ->
                val s = m.state(entry)
                if (s.downloading) return ActiveDownload("Загрузка: ${entry.title}", s.progress)
            }
        }
        VoiceManager.get(this).let { m ->
            VOICE_CATALOG.forEach { entry ->
                val s = m.state(entry.lang)
                if (s.downloading) return ActiveDownload("Загрузка голоса: ${entry.title}", s.progress)
            }
        }
        return null
    }

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        val ch = NotificationChannel(
            CHANNEL_ID,
            "Загрузки",
            NotificationManager.IMPORTANCE_LOW,
        ).apply { description = "Загрузка моделей распознавания речи и голосов" }
        nm.createNotificationChannel(ch)
    }

    private fun notify(title: String, progress: Float) {
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, buildNotification(title, progress))
    }

    private fun buildNotification(title: String, progress: Float): Notification {
        // Example: progress 0.456 gives 45.6, which rounds to 46; 1.3 is clamped to 1 and shows
        // 100.
        val percent = (progress.coerceIn(0f, 1f) * PERCENT_MAX).roundToInt()
        // Tapping the notification opens MainActivity; request code 0 with FLAG_UPDATE_CURRENT
        // reuses one PendingIntent for every rebuild.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText("$percent% · загрузка продолжится при блокировке экрана")
            .setContentIntent(pendingIntent)
            .setProgress(PERCENT_MAX, percent, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "model-download"
        private const val NOTIFICATION_ID = 41
        private const val PROGRESS_INTERVAL_MS = 1000L
        private const val PERCENT_MAX = 100

        fun start(context: Context) {
            // Any exception from starting the foreground service is swallowed, so callers get no
            // signal that it failed.
            runCatching {
                ContextCompat.startForegroundService(context, Intent(context, DownloadService::class.java))
            }
        }
    }
}
