package sk.galvira.agenda.feeds

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale

/**
 * Fetches a feed URL over HTTPS with a hard size cap and conditional
 * requests. Only https is ever used.
 */
object FeedFetcher {

    const val MAX_BYTES = 10 * 1024 * 1024
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 30_000
    private const val MAX_REDIRECTS = 5

    sealed class Outcome {
        data class Ok(val text: String, val etag: String?, val lastModified: String?) : Outcome()
        object NotModified : Outcome()
        data class Failed(val error: String) : Outcome()
    }

    /**
     * Normalizes a user-entered calendar address into an https URL.
     * Accepts http(s)/webcal(s); http is upgraded to https unconditionally.
     * Returns null when the input cannot be a remote calendar address.
     */
    fun normalize(input: String): String? {
        var s = input.trim()
        if (s.isEmpty() || s.any { it.isWhitespace() }) return null
        val lower = s.lowercase(Locale.ROOT)
        s = when {
            lower.startsWith("webcals://") -> "https://" + s.substring(10)
            lower.startsWith("webcal://") -> "https://" + s.substring(9)
            lower.startsWith("http://") -> "https://" + s.substring(7)
            lower.startsWith("https://") -> "https://" + s.substring(8)
            // Any other scheme, such as ftp, cannot be upgraded and is rejected.
            lower.contains("://") -> return null
            else -> "https://$s"
        }
        val host = runCatching { URI(s).host }.getOrNull()
        // A dotless host such as "localhost" is rejected.
        if (host.isNullOrBlank() || !host.contains('.')) return null
        return s
    }

    /** Short form for list display, e.g. "calendar.google.com/calendar…". */
    fun shortForm(url: String): String {
        val u = runCatching { URI(url) }.getOrNull() ?: return url.take(SHORT_CHARS)
        val host = u.host ?: return url.take(SHORT_CHARS)
        val path = u.rawPath.orEmpty()
        return if (path.length <= 1) host else host + path.take(SHORT_PATH_CHARS) + "…"
    }

    fun fetch(url: String, etag: String?, lastModified: String?): Outcome {
        var current = url
        // Each pass makes one request, so at most MAX_REDIRECTS requests (the original plus four
        // redirects) are made before giving up.
        repeat(MAX_REDIRECTS) {
            val conn = try {
                URL(current).openConnection() as HttpURLConnection
            } catch (e: Exception) {
                return Outcome.Failed(FeedError.INVALID_URL)
            }
            try {
                // Redirects are followed by hand so every hop passes the https check below;
                // automatic following would skip it.
                conn.instanceFollowRedirects = false
                conn.connectTimeout = CONNECT_TIMEOUT_MS
                conn.readTimeout = READ_TIMEOUT_MS
                conn.setRequestProperty("Accept", "text/calendar, */*;q=0.5")
                conn.setRequestProperty("User-Agent", "AgendaWidget")
                // Conditionals only apply to the original URL — a redirect target
                // has a different (unknown) validator.
                if (current == url) {
                    etag?.let { conn.setRequestProperty("If-None-Match", it) }
                    lastModified?.let { conn.setRequestProperty("If-Modified-Since", it) }
                }
                val code = conn.responseCode
                if (code == 304) return Outcome.NotModified
                if (code in 300..399) {
                    // Only ever follow redirects to https. A resolved http target
                    // fails as invalid URL rather than being fetched over a downgrade.
                    val location = conn.getHeaderField("Location")
                        ?: return Outcome.Failed(FeedError.http(code))
                    val next = runCatching { URL(URL(current), location).toString() }.getOrNull()
                        ?: return Outcome.Failed(FeedError.INVALID_URL)
                    if (!next.startsWith("https://", ignoreCase = true)) {
                        return Outcome.Failed(FeedError.INVALID_URL)
                    }
                    current = next
                    return@repeat
                }
                if (code !in 200..299) return Outcome.Failed(FeedError.http(code))
                val bytes = conn.inputStream.use { input ->
                    val out = ByteArrayOutputStream()
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        // The size is checked after each write, so up to one 16 KiB buffer past
                        // MAX_BYTES is held before failing; a body of exactly MAX_BYTES is
                        // accepted.
                        if (out.size() > MAX_BYTES) return Outcome.Failed(FeedError.TOO_LARGE)
                    }
                    out.toByteArray()
                }
                // Always decoded as UTF-8, whatever charset the response declares.
                val text = bytes.toString(Charsets.UTF_8)
                // An HTML error/login page must never be cached and parsed as a calendar.
                if (!IcsParser.looksLikeIcs(text)) {
                    return Outcome.Failed(FeedError.NOT_ICS)
                }
                return Outcome.Ok(
                    text,
                    conn.getHeaderField("ETag"),
                    conn.getHeaderField("Last-Modified"),
                )
            } catch (e: IOException) {
                // DNS failure, connection reset, timeout, …
                return Outcome.Failed(FeedError.NETWORK)
            } catch (e: SecurityException) {
                // Missing network permission: fail the feed visibly instead of
                // crashing mid-refresh.
                return Outcome.Failed(FeedError.NETWORK)
            } finally {
                // Runs on every exit, including the redirect continue, so each hop's connection is
                // released.
                conn.disconnect()
            }
        }
        // Reached only when every allowed request answered with a redirect.
        return Outcome.Failed(FeedError.INVALID_URL)
    }

    private const val SHORT_CHARS = 40
    private const val SHORT_PATH_CHARS = 12
}
