package sk.galvira.agenda.ui

import sk.galvira.agenda.feeds.Feed
import sk.galvira.agenda.feeds.FeedOccurrence

/**
 * State of the feed detail: loading, feed no longer present, or ready
 * with the feed and an optional occurrence.
 */
sealed class DetailState {
    data object Loading : DetailState()
    data object FeedGone : DetailState()
    /**
     * A null occurrence still counts as Ready, because the feed itself was found.
     */
    data class Ready(
        val feed: Feed,
        val occurrence: FeedOccurrence?,
    ) : DetailState()
}
