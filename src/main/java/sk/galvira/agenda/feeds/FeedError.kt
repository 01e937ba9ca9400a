package sk.galvira.agenda.feeds

/**
 * Stable error codes saved in [Feed.error].
 *
 * HTTP errors are encoded as "http:<code>" (see [FeedError.http]).
 */
object FeedError {
    const val NETWORK = "network"
    const val INVALID_URL = "invalid_url"
    const val NOT_ICS = "not_ics"
    const val TOO_LARGE = "too_large"
    const val PARSE = "parse"

    fun http(code: Int): String = "http:$code"
    /**
     * "http:404" gives 404. "network", "http:abc" and null give null.
     */
    fun httpCode(error: String?): Int? =
        error?.removePrefix("http:")?.takeIf { error.startsWith("http:") }?.toIntOrNull()
}
