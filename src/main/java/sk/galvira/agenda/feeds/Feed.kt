package sk.galvira.agenda.feeds

/**
 * A subscribed ICS feed.
 */
data class Feed(
    val id: Long,
    val name: String,
    val url: String,
    val color: Int,
    val enabled: Boolean = true,
    /** Time of the last successful sync. */
    val lastSuccess: Long? = null,
    /** Time of the last sync attempt. */
    val lastAttempt: Long? = null,
    /** Stable code of the last failure — see [FeedError]. */
    val error: String? = null,
    val etag: String? = null,
    val lastModified: String? = null,
) {
    /**
     * Feed ids must be positive for the sign test to work. Feed 5 maps to calendar -5, and
     * feedId(-5) gives 5 back.
     */
    companion object {
        /**
         * Feed calendars use a negative calendar id, so "is this a feed" is a sign test.
         */
        fun isFeedCalendar(calendarId: Long): Boolean = calendarId < 0

        /** Inverse of [calendarId]. Only for ids where [isFeedCalendar] holds. */
        fun feedId(calendarId: Long): Long = -calendarId
    }

    /** Calendar id of this feed: the negated feed id. */
    val calendarId: Long get() = -id
}
