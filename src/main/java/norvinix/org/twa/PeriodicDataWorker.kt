/*
 * Runs DataUpdater.update as the body of each scheduled WorkManager job and reports success or
 * failure.
 */
package norvinix.org.twa

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import sync.DataUpdater

/**
 * A periodic background work that runs every interval
 */
class PeriodicDataWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            DataUpdater.update(applicationContext)
            Result.success()
        } catch (e: Exception) {
            Result.failure()
        }
    }
}
