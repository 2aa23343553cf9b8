/*
 * Sets up the app's launch screen. It creates a high-importance notification channel, looks for a
 * Custom Tabs service in the default browser and binds to it, then schedules background data
 * refreshes through WorkManager and starts one refresh right away. The browser lookup decides the
 * bind target, and the bind result is kept in bound so that onDestroy unbinds only a connection
 * that was actually made. Three uniquely named jobs all run PeriodicDataWorker: an hourly one, a
 * single run at the next 17:01 UTC, and a daily one first delayed to that same moment.
 */
package norvinix.org.twa

import support.ActivityConnection

import sync.DataUpdater

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSession

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import w0.Callbacks

class MainActivity : AppCompatActivity() {
    lateinit var helper: CustomTabsSession
    var started = false
    var bound = false
    lateinit var callbacks: Callbacks

    /**
     * All three URIs refer to the same parsed Uri object.
     */
    val siteUri = Uri.parse("https://app.example")
    val homeUri = siteUri
    val fallbackUri = homeUri
    val postMessageTag = "PostMessageDemo"
    val serviceConnection = ActivityConnection(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val channelId = "channel_id"
        val name = "PostMessage Demo"
        val descriptionText = "A channel to send post message demo notification"
        val importance = NotificationManager.IMPORTANCE_HIGH
        val mChannel = NotificationChannel(channelId, name, importance)
        mChannel.description = descriptionText
        // Register the channel with the system
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists keeps the importance that channel already
        // has, so every onCreate may repeat this call.
        notificationManager.createNotificationChannel(mChannel)

        // The candidate list holds at most the one package that handles a plain http VIEW intent,
        // so only the default browser is checked. The block yields null when there is no default
        // handler or when that handler offers no Custom Tabs service.
        val defaultBrowserPackage: String? = packageManager.run {
            val activityIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
            val defaultViewHandlerInfo: ResolveInfo? = resolveActivity(activityIntent, 0)
            val packageNames = ArrayList<String>()
            if (defaultViewHandlerInfo != null) {
                packageNames.add(defaultViewHandlerInfo.activityInfo.packageName)
            }

            // Pick the first candidate that provides a Custom Tabs service
            val serviceIntent = Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
            var browserPackage: String? = null
            for (packageName in packageNames) {
                serviceIntent.setPackage(packageName)
                if (resolveService(serviceIntent, 0) != null) {
                    browserPackage = packageName
                    break
                }
            }
            if (browserPackage == null) {
                Log.w(
                    "CustomTabsClient",
                    "Unable to find any Custom Tabs packages, you may need to add a <queries> element to your manifest. See the docs for CustomTabsClient#getPackageName."
                )
            }
            browserPackage
        }
        // When no package was found, the toast reads "Binding to null".
        Toast.makeText(this, "Binding to " + defaultBrowserPackage, Toast.LENGTH_SHORT).show()

        serviceConnection.appContext = applicationContext

        val intent = Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        if (!TextUtils.isEmpty(defaultBrowserPackage)) {
            // Bind to a specific browser package
            intent.setPackage(defaultBrowserPackage)
        }
        // The && short-circuits, so bindService is never called without a target package and bound
        // stays false. onDestroy relies on this because unbindService throws for a connection that
        // was never bound.
        bound = intent.`package` != null && bindService(intent, serviceConnection, BIND_AUTO_CREATE or BIND_WAIVE_PRIORITY)

        val periodicWorkRequest = PeriodicWorkRequestBuilder<PeriodicDataWorker>(
            60, TimeUnit.MINUTES // Trigger every 1hr
        ).build()
        // KEEP leaves an existing hourly job untouched, so reopening the activity does not restart
        // its hour.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("PeriodicDataWorker", ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest)

        // Calculate the delay until the next 17:01 UTC
        val currentUTCTime: Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val next17UTC: Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            set(Calendar.HOUR_OF_DAY, 17)
            set(Calendar.MINUTE, 1)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Example: at 09:00 UTC the delay is 8 h 1 min. At 18:30 UTC the delay is negative, so the
        // target moves to tomorrow and the delay becomes 22 h 31 min.
        var delayUntil17 = next17UTC.timeInMillis - currentUTCTime.timeInMillis
        if (delayUntil17 < 0) {
            // Add one day if the time has already passed
            next17UTC.add(Calendar.DAY_OF_MONTH, 1)
            delayUntil17 = next17UTC.timeInMillis - currentUTCTime.timeInMillis
        }
        // Run once at 17:01 UTC
        val oneTimeWorkRequest17UTC = OneTimeWorkRequestBuilder<PeriodicDataWorker>()
            .setInitialDelay(delayUntil17, TimeUnit.MILLISECONDS)
            .build()
        // REPLACE cancels any pending one-time run from an earlier launch and enqueues this one
        // with the freshly computed delay.
        WorkManager.getInstance(this).enqueueUniqueWork("DailyUpdateAt1701UTC", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest17UTC)
        // Schedule the PeriodicWorkRequest for 17:01 UTC
        val periodicWorkRequest17UTC = PeriodicWorkRequestBuilder<PeriodicDataWorker>(
            1, TimeUnit.DAYS // Trigger every 24 hours
        )
            .setInitialDelay(delayUntil17, TimeUnit.MILLISECONDS)
        .build()
        // UPDATE changes an existing daily schedule's spec instead of cancelling and re-enqueuing it.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("DailyPeriodicUpdateAt1701UTC", ExistingPeriodicWorkPolicy.UPDATE, periodicWorkRequest17UTC)

        // Dispatchers.Main dispatches the launch, so this immediate refresh starts after onCreate
        // returns instead of blocking it.
        CoroutineScope(Dispatchers.Main).launch {
            DataUpdater.update(this@MainActivity)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (bound) unbindService(serviceConnection)
    }
}
