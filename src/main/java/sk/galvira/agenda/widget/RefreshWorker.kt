/*
 * Schedules two unique periodic WorkManager jobs: a 15-minute job that runs this worker to redraw
 * every widget, and an hourly FeedSyncWorker job that runs only while the network is connected.
 * ensureScheduled registers both jobs under fixed names, and cancel removes both by those same
 * names, so the two constants tie the methods together.
 */
package sk.galvira.agenda.widget

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Periodic work scheduler. Two separate jobs:
 *  - RefreshWorker:  once every 15 min (WorkManager minimum) redraws ALL widgets.
 *  - FeedSyncWorker: every hour, only while a network connection is available.
 */
class RefreshWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        WidgetUpdater.refreshAll(applicationContext, "periodic")
        // Success is returned whenever refreshAll returns normally, so no retry is requested.
        return Result.success()
    }

    companion object {
        private const val UNIQUE_NAME = "agenda_periodic_refresh"
        private const val FEEDS_NAME = "agenda_feeds_download"

        fun ensureScheduled(context: Context) {
            // Redraw every 15 min (WorkManager minimum).
            val redraw: PeriodicWorkRequest = PeriodicWorkRequestBuilder<RefreshWorker>(15, TimeUnit.MINUTES).build()
            // KEEP leaves an already enqueued job with this name untouched, so repeated calls to
            // ensureScheduled neither duplicate the job nor restart its 15-minute period.
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                UNIQUE_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                redraw,
            )
            // Feeds download in the background hourly, only when connected.
            val feeds: PeriodicWorkRequest = PeriodicWorkRequestBuilder<FeedSyncWorker>(1, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                FEEDS_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                feeds,
            )
        }

        fun cancel(context: Context) {
            // Cancellation matches jobs by the unique names used when enqueuing. If a constant is
            // renamed, jobs already scheduled under the old name are not cancelled.
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(UNIQUE_NAME)
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(FEEDS_NAME)
        }
    }
}
