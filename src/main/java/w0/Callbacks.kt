/*
 * Delivers DataUpdater's cached copy to the page once the message channel opens, and turns each
 * message from the page into a notification.
 */
package w0

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle

import androidx.browser.customtabs.CustomTabsCallback

import norvinix.org.twa.MainActivity

import sync.DataUpdater

/**
 * Session callbacks: hand the stored data to the page and show the page's messages.
 */
class Callbacks(val activity: MainActivity) : CustomTabsCallback() {
    override fun onMessageChannelReady(extras: Bundle?) {
        // Nothing is posted when no data has been stored yet.
        DataUpdater.latest(activity)?.let { activity.helper.postMessage(it, null) }
    }

    override fun onPostMessage(message: String, extras: Bundle?) {
        // The fixed id 1 makes each new message replace the previous notification.
        activity.getSystemService(NotificationManager::class.java)?.notify(1, Notification.Builder(activity, "channel_id")
            .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(activity.postMessageTag).setContentText(message).build())
    }
}
