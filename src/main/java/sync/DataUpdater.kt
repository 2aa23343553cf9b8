/*
 * Downloads the text at the stored "url" and caches it under "data", where latest reads it.
 */
package sync

import android.content.Context
import android.util.Log

import java.io.IOException
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the site's data and keeps the latest copy in the "data" preferences.
 */
object DataUpdater {
    suspend fun update(context: Context) {
        val prefs = context.getSharedPreferences("data", Context.MODE_PRIVATE)
        try {
            // Without a stored "url", the built-in address is fetched; a failed read throws
            // IOException and leaves the previous copy in place.
            val body = withContext(Dispatchers.IO) { URL(prefs.getString("url", "https://app.example/data")).readText() }
            prefs.edit().putString("data", body).apply()
        } catch (e: IOException) {
            Log.w("DataUpdater", "Update failed", e)
        }
    }

    /**
     * Null until the first successful update.
     */
    fun latest(context: Context) = context.getSharedPreferences("data", Context.MODE_PRIVATE).getString("data", null)
}
