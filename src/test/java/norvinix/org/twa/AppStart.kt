/*
 * Robolectric tests that start MainActivity against the stub browser and the stub site. They check
 * or print the toast, the launched intent, the scheduled unique works, the stored data and the
 * notifications. idleUntil drives the main looper while asynchronous work completes.
 */
package norvinix.org.twa

import android.app.NotificationManager
import android.os.Looper

import androidx.browser.customtabs.TrustedWebUtils
import androidx.startup.InitializationProvider
import androidx.work.*

import kotlinx.coroutines.runBlocking

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import stubs.*

import sync.DataUpdater

val app get() = RuntimeEnvironment.getApplication()
val workManager get() = WorkManager.getInstance(app)
/**
 * Unique work names that a launch should enqueue, each exactly once.
 */
val works = listOf("PeriodicDataWorker", "DailyUpdateAt1701UTC", "DailyPeriodicUpdateAt1701UTC")
/**
 * Renders each notification as "channelId: text", for example "channel_id: The page got stored".
 */
val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map { it.channelId + ": " + it.extras.getString("android.text") }

/**
 * Runs the androidx.startup initializers so that WorkManager is initialized before the tests use
 * it.
 */
fun startWorkManager() = Robolectric.setupContentProvider(InitializationProvider::class.java, "norvinix.org.twa.androidx-startup")

fun launch(): MainActivity {
    startWorkManager()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

// Idles the main looper until done, for ten seconds at most.
fun idleUntil(done: () -> Boolean) = repeat(500) { if (!done()) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(20) } }

/** Starts the app and prints what it showed. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        // Stores the local server's address as "url", so updates fetch the given text from it.
        Site("The site's data", app)
        Browser.install(app)
        val activity = launch()
        idleUntil { DataUpdater.latest(app) != null }
        println("Toast: " + ShadowToast.getTextOfLatestToast())
        println("Started: " + shadowOf(activity).nextStartedActivity)
        for (name in works) println("$name: " + workManager.getWorkInfosForUniqueWork(name).get())
        println("Data: " + DataUpdater.latest(app))
        println("Notifications: $notifications")
    }
}

/** The launch, with nothing listening at the data "url". */
@RunWith(RobolectricTestRunner::class)
class BrowserConnectionTest {
    @Test
    fun launchOpensTheWebAppSchedulesTheWorksAndNotifiesThePageAnswer() {
        // Stops the server at once, so any fetch fails and the preset copy "stored" is what
        // reaches the page.
        Site("", app).server.stop(0)
        app.getSharedPreferences("data", 0).edit().putString("data", "stored").commit()
        launch()
        // This first launch happens before any browser is installed.
        assertEquals("Binding to null", ShadowToast.getTextOfLatestToast())
        Browser.install(app)
        val activity = launch()
        assertEquals("Binding to stand.in.browser", ShadowToast.getTextOfLatestToast())
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(activity.homeUri, started.data)
        assertEquals("stand.in.browser", started.`package`)
        assertTrue(started.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false))
        // The stub page answers the posted copy with "The page got stored".
        assertEquals(listOf("channel_id: The page got stored"), notifications)
        // The second launch must not duplicate any unique work.
        for (name in works) assertEquals(name, 1, workManager.getWorkInfosForUniqueWork(name).get().size)
    }
}

/** The data updates, in a JVM of their own: WorkManager keeps the application that starts it. */
@RunWith(RobolectricTestRunner::class)
class DataUpdaterTest {
    @Test
    fun workerStoresTheServedDataAndAFailedUpdateKeepsIt() {
        val site = Site("served", app)
        startWorkManager()
        val request = OneTimeWorkRequest.from(PeriodicDataWorker::class.java)
        // Re-queries the WorkInfo on each call, so idleUntil sees the state change.
        val state = { workManager.getWorkInfoById(request.id).get().state }
        workManager.enqueue(request)
        idleUntil { state().isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, state())
        // With the server gone, the direct update fails, so "served" can only be the copy the
        // worker stored.
        site.server.stop(0)
        runBlocking { DataUpdater.update(app) }
        assertEquals("served", DataUpdater.latest(app))
    }
}
