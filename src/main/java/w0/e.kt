package w0

typealias e = androidx.browser.customtabs.CustomTabsSession
