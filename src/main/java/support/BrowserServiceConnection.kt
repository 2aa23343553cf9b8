/*
 * Binds MainActivity to a browser's Custom Tabs service. On connecting, it creates a session that
 * uses fresh Callbacks and stores the session as activity.helper. It then requests a message
 * channel and launches homeUri as a Trusted Web Activity, at most once. If no session is granted,
 * it opens fallbackUri in a plain view instead.
 */
package support

import android.content.ComponentName
import android.content.Context
import android.content.Intent

import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.trusted.TrustedWebActivityIntentBuilder

import norvinix.org.twa.MainActivity

import w0.Callbacks

/**
 * Connection to the browser's Custom Tabs service: opens the web app in a session.
 */
class BrowserServiceConnection(val activity: MainActivity) : CustomTabsServiceConnection() {
    var appContext: Context? = null
        set(value) {
            field = value
            // Package-private: only CustomTabsClient's binding sets it.
            CustomTabsServiceConnection::class.java.getDeclaredMethod("setApplicationContext", Context::class.java).apply { isAccessible = true }.invoke(this, value)
        }

    override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
        activity.callbacks = Callbacks(activity)
        // newSession gives null when the browser refuses the session, and the view intent then
        // goes to whichever app handles fallbackUri.
        val session = client.newSession(activity.callbacks) ?: return activity.startActivity(Intent(Intent.ACTION_VIEW, activity.fallbackUri))
        // helper has to be set before the channel request, because the stub browser calls
        // onMessageChannelReady inside requestPostMessageChannel and Callbacks posts through
        // activity.helper.
        activity.helper = session
        session.requestPostMessageChannel(activity.siteUri)
        // A second connection, while started is true, keeps the session but does not launch the
        // page again.
        if (!activity.started) {
            TrustedWebActivityIntentBuilder(activity.homeUri).build(session).launchTrustedWebActivity(activity)
            activity.started = true
        }
    }

    override fun onServiceDisconnected(name: ComponentName) {}
}
