/*
 * Keeps the list of subscribed calendar feeds as a JSON file and one cached iCalendar text per
 * feed, and turns the cached text into day instances for rendering. The list only changes through
 * edit, which rereads the file, applies a block and writes it back through a temp-file rename
 * while holding both the coroutine mutex and the object monitor. Only add and syncAll call
 * FeedFetcher. instances and find work from cache files alone. Parsed occurrences are memoized per
 * feed, and writeCache changes the file's mtime, so the next render reparses after a refresh.
 */
package sk.galvira.agenda.feeds

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.fortuna.ical4j.data.ParserException
import org.json.JSONObject
import sk.galvira.agenda.diag.DiagLog
import sk.galvira.agenda.model.EventInstance
import java.io.File
import java.io.IOException
import java.net.URI

/**
 * Synced-file feeds: the feed list (tiny JSON in filesDir) plus one cached
 * .ics per feed (in noBackupFilesDir).
 *
 * The day-rendering path trusts the cache: instances() parses whatever is on
 * disk and never touches the network. Parsed results are memoized on
 * (file mtime, day) so repeated renders don't re-parse.
 */
object FeedRepository {

    const val LIST_FILE = "ics_feeds.json"
    private const val CACHE_DIR = "feeds"
    /**
     * One day in milliseconds. It sets the memo's day bucket and pads the parse windows.
     */
    private const val DAY_MS = 86_400_000L
    /** Minimum spacing between automatic background refreshes of one feed. */
    const val SYNC_INTERVAL_MS = 55 * 60_000L

    /**
     * Serializes suspending list writers. edit is not a suspend function, so this non-reentrant
     * lock is never taken twice by the same caller.
     */
    private val mutex = Mutex()
    // Parse memo keyed per feed: feed id -> (file mtime, window day, occurrences).
    private val memo = HashMap<Long, Memo>()

    /**
     * A hit needs both the cache file's lastModified and the floored window day to match.
     */
    private class Memo(val stamp: Long, val day: Long, val occurrences: List<FeedOccurrence>)

    // ---- list ----------------------------------------------------------------

    fun feeds(context: Context): List<Feed> = synchronized(this) { readList(context).second }

    /**
     * Reads and parses the list file on every call.
     */
    fun enabledFeeds(context: Context): List<Feed> = feeds(context).filter { it.enabled }

    /**
     * Failed carries a FeedError value.
     */
    sealed class AddResult {
        data class Added(val feed: Feed) : AddResult()
        data object InvalidUrl : AddResult()
        data object AlreadyAdded : AddResult()
        data class Failed(val error: String) : AddResult()
    }

    /**
     * Normalize → dedupe → fetch once (also the validation) → cache → list.
     */
    suspend fun add(context: Context, input: String, name: String, color: Int): AddResult =
        withContext(Dispatchers.IO) {
            // A null from normalize rejects the input before any network access.
            val url = FeedFetcher.normalize(input) ?: return@withContext AddResult.InvalidUrl
            // Compares the normalized URL with the stored URLs case-insensitively.
            if (feeds(context).any { it.url.equals(url, ignoreCase = true) }) {
                return@withContext AddResult.AlreadyAdded
            }
            // Passing no validators asks for the full body, which is needed to validate and cache
            // it.
            val outcome = FeedFetcher.fetch(url, etag = null, lastModified = null)
            if (outcome !is FeedFetcher.Outcome.Ok) {
                // Any non-Ok outcome that is not Failed, such as NotModified, is reported as a
                // network error.
                val error = (outcome as? FeedFetcher.Outcome.Failed)?.error ?: FeedError.NETWORK
                DiagLog.log(context, "feed add failed: $error")
                return@withContext AddResult.Failed(error)
            }
            // A thrown parse error becomes a PARSE failure. The result also supplies the fallback
            // name and the occurrence count for the log.
            val parsed = runCatching { parseWide(outcome.text, System.currentTimeMillis()) }.getOrNull()
                ?: return@withContext AddResult.Failed(FeedError.PARSE)
            val now = System.currentTimeMillis()
            // writeCache runs inside the same locked edit, so the cache file exists before the new
            // feed appears in the list.
            val feed = mutex.withLock {
                edit(context) { list, nextId ->
                    val f = Feed(
                        id = nextId,
                        name = name.trim().ifEmpty { parsed.name ?: hostOf(url) },
                        url = url,
                        color = color,
                        lastSuccess = now, lastAttempt = now,
                        etag = outcome.etag, lastModified = outcome.lastModified,
                    )
                    writeCache(context, f.id, outcome.text)
                    (list + f) to f
                }
            }
            // The count covers only parseWide's window, from one day before now to 33 days after.
            DiagLog.log(context, "feed added #${feed.id}: ${parsed.occurrences.size} occurrence(s) in the next weeks")
            AddResult.Added(feed)
        }

    fun hostOf(url: String): String =
        runCatching { URI(url).host }.getOrNull()?.removePrefix("www.") ?: url

    suspend fun remove(context: Context, id: Long) = withContext(Dispatchers.IO) {
        // Removing an id that is not present rewrites the list unchanged.
        mutex.withLock { edit(context) { list, _ -> list.filterNot { it.id == id } to Unit } }
        // Once the file is gone, occurrences returns empty even without the memo removal below,
        // which only frees the entry.
        cacheFile(context, id).delete()
        synchronized(memo) { memo.remove(id) }
        DiagLog.log(context, "feed removed #$id")
    }

    suspend fun update(context: Context, id: Long, transform: (Feed) -> Feed) =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // transform runs under both locks and only on the entry with the matching id.
                edit(context) { list, _ -> list.map { if (it.id == id) transform(it) else it } to Unit }
            }
        }

    /**
     * Imported feeds: dedupe by url (case-insensitive), assign fresh ids and
     * return how many were added.
     */
    suspend fun addImported(context: Context, imported: List<Feed>): Int =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                edit(context) { list, nextId ->
                    var next = nextId
                    // URLs added in this batch join the set, so duplicates inside the imported
                    // list are skipped too.
                    val known = list.map { it.url.lowercase() }.toMutableSet()
                    val added = ArrayList<Feed>()
                    for (f in imported) {
                        // Unusable URLs are skipped silently and are not counted.
                        val url = FeedFetcher.normalize(f.url) ?: continue
                        if (!known.add(url.lowercase())) continue
                        // Imported ids and sync state are dropped. For example, with ids 1 and 2
                        // stored and one of three imports a duplicate, the new feeds get ids 3 and
                        // 4 and the method returns 2.
                        added += Feed(
                            id = next++,
                            name = f.name.ifEmpty { hostOf(url) },
                            url = url,
                            color = f.color,
                            enabled = f.enabled,
                        )
                    }
                    (list + added) to added.size
                }
            }
        }

    // ---- refresh -------------------------------------------------------------

    /**
     * Refresh every enabled feed whose last attempt is older than
     * [SYNC_INTERVAL_MS] (or all of them when [force]). Each feed's result is
     * persisted before the next one is fetched; returns whether any cache file
     * changed. The whole pass is logged as one diag line.
     */
    suspend fun syncAll(context: Context, force: Boolean, reason: String): Boolean =
        withContext(Dispatchers.IO) {
            val now = System.currentTimeMillis()
            val due = enabledFeeds(context).filter {
                // With the last attempt at 10:00 and now at 10:54, 54 minutes is under 55, so the
                // feed is skipped.
                force || it.lastAttempt == null || now - it.lastAttempt >= SYNC_INTERVAL_MS
            }
            // Nothing due means no fetch and no log line.
            if (due.isEmpty()) return@withContext false
            var changed = false
            val report = StringBuilder()
            for (feed in due) {
                val t0 = System.currentTimeMillis()
                val outcome = FeedFetcher.fetch(feed.url, feed.etag, feed.lastModified)
                // This moment is used as the fetch duration's end, the stored timestamp and the
                // parse window start.
                val attempt = System.currentTimeMillis()
                var readMs = 0L
                val updated = when (outcome) {
                    is FeedFetcher.Outcome.Ok -> {
                        // A feed that can't be read must not overwrite a working
                        // cache. The failure is recorded, the old cache kept.
                        val ok = runCatching { parseWide(outcome.text, attempt) }.isSuccess
                        // Measures parsing only, not the download.
                        readMs = System.currentTimeMillis() - attempt
                        if (ok) {
                            writeCache(context, feed.id, outcome.text)
                            changed = true
                            feed.copy(lastSuccess = attempt, lastAttempt = attempt, error = null,
                                etag = outcome.etag, lastModified = outcome.lastModified)
                        } else {
                            feed.copy(lastAttempt = attempt, error = FeedError.PARSE)
                        }
                    }
                    // The server confirmed the cached copy, so this counts as a success while the
                    // stored etag and lastModified are kept.
                    FeedFetcher.Outcome.NotModified ->
                        feed.copy(lastSuccess = attempt, lastAttempt = attempt, error = null)
                    is FeedFetcher.Outcome.Failed ->
                        feed.copy(lastAttempt = attempt, error = outcome.error)
                }
                val status = when (outcome) {
                    is FeedFetcher.Outcome.Ok -> "new"
                    FeedFetcher.Outcome.NotModified -> "same"
                    is FeedFetcher.Outcome.Failed -> outcome.error
                }
                // Fetch and read times are reported separately.
                report.append(" #${feed.id}=").append(status)
                    .append(" (").append(attempt - t0).append(" ms")
                    .append(if (readMs > 0) ", read $readMs ms" else "").append(")")
                // Persist this feed's result before the next one downloads.
                mutex.withLock {
                    // Only the sync fields are copied onto the freshly read entry. A rename or
                    // color change made by update during the fetch is kept, and a feed removed
                    // meanwhile matches nothing and stays removed.
                    edit(context) { list, _ ->
                        list.map {
                            if (it.id != feed.id) it else it.copy(
                                lastSuccess = updated.lastSuccess, lastAttempt = updated.lastAttempt,
                                error = updated.error, etag = updated.etag, lastModified = updated.lastModified,
                            )
                        } to Unit
                    }
                }
            }
            DiagLog.log(context, "feeds sync '$reason':$report")
            // True only when some cache file was rewritten. NotModified and failed feeds leave it
            // false.
            changed
        }

    // ---- rendering -----------------------------------------------------------

    /** Occurrences for [window] across [feeds], rendered as day instances. */
    fun instances(context: Context, window: LongRange, feeds: List<Feed> = enabledFeeds(context)): List<EventInstance> {
        val out = ArrayList<EventInstance>()
        for (feed in feeds) {
            // The memo day comes from window.first, and only occurrences parsed between one day
            // before and 33 days after it can be returned.
            for (o in occurrences(context, feed, window.first)) {
                // With a window of 1000..1999, an occurrence 500..1000 is skipped, while a
                // zero-length one at 1000..1000 is kept.
                if (o.end <= window.first && !(o.end == o.begin && o.begin == window.first)) continue
                // window.last is inclusive, so an occurrence beginning at 1999 is kept and one
                // beginning at 2000 is not.
                if (o.begin > window.last) continue
                out += toInstance(feed, o)
            }
        }
        return out
    }

    /**
     * Re-find one occurrence by uid and start after a fresh parse of the
     * cached file (no memo). Returns the feed too.
     */
    fun find(context: Context, feedId: Long, uid: String, begin: Long): Pair<Feed, FeedOccurrence?>? {
        val feed = feeds(context).firstOrNull { it.id == feedId } ?: return null
        // A feed with no cache file still returns the feed, paired with null.
        val text = readCache(context, feedId) ?: return feed to null
        // A two-day window around begin is enough for an exact begin match. A parse failure yields
        // a null occurrence rather than an exception.
        val parsed = runCatching { IcsParser.parse(text, begin - DAY_MS, begin + DAY_MS) }.getOrNull()
        return feed to parsed?.occurrences?.firstOrNull { it.uid == uid && it.begin == begin }
    }

    /**
     * Deterministic, negative synthetic id, stable per occurrence.
     */
    fun toInstance(feed: Feed, o: FeedOccurrence): EventInstance {
        // Mixes the feed id, the uid hash and the start in seconds, so the same occurrence always
        // gives the same key. Long overflow wraps silently.
        val key = (feed.id * 1_000_003L + o.uid.hashCode().toLong()) * 1_000_033L + o.begin / 1000
        // Taking the remainder and adding one keeps the result away from zero before it is
        // negated.
        val rowId = -(Math.abs(key) % (Long.MAX_VALUE / 2) + 1)
        return EventInstance(
            eventId = 0L,
            instanceId = rowId,
            calendarId = feed.calendarId,
            title = o.title,
            location = o.location,
            begin = o.begin,
            end = o.end,
            allDay = o.allDay,
            calendarColor = feed.color,
            feedUid = o.uid,
        )
    }

    private fun occurrences(context: Context, feed: Feed, windowStart: Long): List<FeedOccurrence> {
        val file = cacheFile(context, feed.id)
        if (!file.exists()) return emptyList()
        val stamp = file.lastModified()
        // floorDiv keeps times before the epoch in the earlier day. For example, 1_700_000_000_000
        // maps to day 19675.
        val day = Math.floorDiv(windowStart, DAY_MS)
        synchronized(memo) {
            val cached = memo[feed.id]
            // The lock is released before parsing, so two threads can both parse and the last
            // store wins.
            if (cached != null && cached.stamp == stamp && cached.day == day) return cached.occurrences
        }
        val parsed = runCatching { parseWide(file.readText(), windowStart) }
            .getOrElse { e ->
                DiagLog.log(context, "feed #${feed.id} unreadable", e)
                // A failed parse is not memoized, so the next render tries again.
                return emptyList()
            }
        synchronized(memo) { memo[feed.id] = Memo(stamp, day, parsed.occurrences) }
        return parsed.occurrences
    }

    /** Parse window from one day before [from] to 33 days after it. */
    @Throws(IOException::class, ParserException::class)
    private fun parseWide(text: String, from: Long): ParsedCalendar =
        IcsParser.parse(text, from - DAY_MS, from + 33 * DAY_MS)

    // ---- storage -------------------------------------------------------------

    private fun listFile(context: Context) =
        File(context.applicationContext.filesDir, LIST_FILE)

    /**
     * The cache file is named after the feed id, in a subdirectory of noBackupFilesDir.
     */
    fun cacheFile(context: Context, id: Long) =
        File(File(context.applicationContext.noBackupFilesDir, CACHE_DIR), "$id.ics")

    /**
     * Returns null when the file is missing.
     */
    private fun readCache(context: Context, id: Long): String? =
        cacheFile(context, id).takeIf { it.exists() }?.readText()

    internal fun writeCache(context: Context, id: Long, text: String) {
        val file = cacheFile(context, id)
        file.parentFile?.mkdirs()
        // Writing to a temp file first keeps a reader from seeing half-written text.
        val tmp = File(file.parentFile, "$id.tmp")
        tmp.writeText(text)
        // If the rename fails, the target is deleted and the rename retried once.
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
    }

    private fun readList(context: Context): Pair<Long, List<Feed>> {
        val file = listFile(context)
        // A missing list starts ids at 1.
        if (!file.exists()) return 1L to emptyList()
        // A list file that is not valid JSON is treated like a missing one.
        val parsed = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return 1L to emptyList()
        val feeds = FeedJson.fromJson(parsed.optJSONArray("feeds"))
            .filter { it.id > 0 }
        // For example, a stored nextId of 3 next to a feed with id 7 yields 8.
        val nextId = maxOf(parsed.optLong("nextId", 1), (feeds.maxOfOrNull { it.id } ?: 0L) + 1)
        return nextId to feeds
    }

    /** Read-modify-write under the class lock; atomic file swap so a torn
     *  write can never lose the feed list. */
    private fun <T> edit(context: Context, block: (List<Feed>, Long) -> Pair<List<Feed>, T>): T =
        synchronized(this) {
            val (nextId, feeds) = readList(context)
            val (newFeeds, result) = block(feeds, nextId)
            // newNext never decreases, so ids of removed feeds are not reused. Removing id 3 from
            // ids 1..3 keeps nextId at 4.
            val newNext = maxOf(nextId, (newFeeds.maxOfOrNull { it.id } ?: 0L) + 1)
            val json = JSONObject().put("version", 1).put("nextId", newNext)
                .put("feeds", FeedJson.toJson(newFeeds))
            val file = listFile(context)
            val tmp = File(file.parentFile, "$LIST_FILE.tmp")
            // The version field and two-space indentation are written on every edit.
            tmp.writeText(json.toString(2))
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
            result
        }
}
