// Stand-in for the phone's Custom Tabs browser, which this machine lacks: its page answers what is posted to it.
package stubs

import android.app.Application
import android.content.*
import android.net.Uri
import android.os.Bundle

import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken as Token

import org.robolectric.Shadows.shadowOf

class Browser : CustomTabsService() {
    override fun warmup(flags: Long) = true
    override fun newSession(session: Token) = true
    override fun mayLaunchUrl(session: Token, url: Uri?, extras: Bundle?, others: List<Bundle>?) = false
    override fun extraCommand(command: String, args: Bundle?): Bundle? = null
    override fun updateVisuals(session: Token, bundle: Bundle?) = false
    override fun validateRelationship(session: Token, relation: Int, origin: Uri, extras: Bundle?) = false
    override fun receiveFile(session: Token, uri: Uri, purpose: Int, extras: Bundle?) = false
    override fun requestPostMessageChannel(session: Token, origin: Uri) = true.also { session.callback?.onMessageChannelReady(Bundle()) }
    /**
     * Answers each posted message itself, immediately, with "The page got " prefixed; a real
     * Custom Tabs browser relays the message to the loaded page instead.
     */
    override fun postMessage(session: Token, message: String, extras: Bundle?) = RESULT_SUCCESS.also { session.callback?.onPostMessage("The page got $message", Bundle()) }

    companion object {
        fun install(app: Application) {
            val browser = ComponentName("stand.in.browser", "Browser")
            shadowOf(app.packageManager).run {
                addActivityIfNotPresent(browser)
                addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http") })
                addServiceIfNotPresent(browser)
                addIntentFilterForService(browser, IntentFilter(ACTION_CUSTOM_TABS_CONNECTION))
            }
            shadowOf(app).setComponentNameAndServiceForBindService(browser, Browser().onBind(Intent()))
        }
    }
}
