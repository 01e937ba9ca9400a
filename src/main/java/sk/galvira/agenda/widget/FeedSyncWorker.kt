/*
 * Runs as a WorkManager coroutine job. It skips all work when no feed is enabled, otherwise runs a
 * non-forced sync tagged "hourly", and redraws the widgets with reason "feeds" only when syncAll
 * returns true.
 */
package sk.galvira.agenda.widget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import sk.galvira.agenda.feeds.FeedRepository

/**
 * Background feed sync: syncs the due feeds (not forced) and, if anything was saved,
 * redraws all widget instances.
 */
class FeedSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Nothing to sync when no feed is enabled.
        if (FeedRepository.enabledFeeds(applicationContext).isEmpty()) return Result.success()

        if (FeedRepository.syncAll(applicationContext, force = false, reason = "hourly")) {
            WidgetUpdater.refreshAll(applicationContext, "feeds")
        }
        // It reports success on every path, so WorkManager never retries this run, even when
        // nothing was saved.
        return Result.success()
    }
}
