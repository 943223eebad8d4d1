/*
 * Drives MainActivity under Robolectric against the ReleaseServer stub. The first test publishes a
 * fake English model, taps the first button and starts the captured DownloadService intent by
 * hand. It checks the progress notification, then waits for the download to end and expects the
 * service stopped and the notification gone. The second test starts the service with nothing
 * queued and expects it to stop at once with no notification.
 */
package dev.alexander812.lexi

import android.app.NotificationManager
import android.view.ViewGroup
import dev.alexander812.lexi.speech.ASR_EN_ENTRY
import dev.alexander812.lexi.speech.AsrManager
import dev.alexander812.lexi.speech.DownloadService
import dev.alexander812.lexi.speech.awaitDone
import dev.alexander812.lexi.speech.publishArchive
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.ReleaseServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val notifications =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))

    @Test
    fun tapDownloadsWithProgressNotification() {
        publishArchive(ASR_EN_ENTRY.archiveName, ASR_EN_ENTRY.files.associateWith { ByteArray(1000) })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Holding the ReleaseServer monitor makes the HTTP response wait, so the download is still
        // running while the notification is checked. The first button is expected to be the
        // English ASR entry.
        val service = synchronized(ReleaseServer) {
            val scroll = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
            (scroll.getChildAt(0) as ViewGroup).getChildAt(0).performClick()
            val intent = shadowOf(activity).nextStartedService
            assertEquals(DownloadService::class.java.name, intent.component!!.className)
            // Robolectric only records started services, so the service is built and started with
            // the captured intent.
            val service = Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1).get()
            val notification = shadowOf(notifications.allNotifications.single())
            assertEquals("Загрузка: Английская модель", notification.contentTitle)
            assertTrue(notification.contentText.matches(Regex("\\d+%.*")))
            service
        }
        AsrManager.awaitDone(ASR_EN_ENTRY)
        // Advances the main looper by a second, so that work posted there by DownloadService runs
        // before the checks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun serviceWithNothingToDownloadStops() {
        val service = Robolectric.buildService(DownloadService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
