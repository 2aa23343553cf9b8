/*
 * Gives BrowserServiceConnection a second name; both names refer to the same class.
 */
package support

typealias ActivityConnection = BrowserServiceConnection
