/*
 * Converts the feed list to and from a JSON array. toJson writes each Feed as an object with its
 * color as "#RRGGBB", and adds refresh fields only when withState is true. fromJson reads such
 * arrays back leniently and fills defaults for missing fields. Private helpers turn absent or null
 * keys into Kotlin nulls and restore the opaque alpha byte that the string form drops.
 */
package sk.galvira.agenda.feeds

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON (de)serialization of the feed list. Refresh state is included
 * only when requested.
 */
object FeedJson {

    const val DEFAULT_COLOR = 0xFF8E24AA.toInt()

    fun toJson(feeds: List<Feed>, withState: Boolean = true): JSONArray {
        val arr = JSONArray()
        for (f in feeds) {
            arr.put(
                JSONObject().apply {
                    put("id", f.id)
                    put("name", f.name)
                    put("url", f.url)
                    // The alpha byte is masked off, so 0xFF8E24AA is written as "#8E24AA";
                    // parseColor puts 0xFF back on read.
                    put("color", String.format("#%06X", f.color and 0xFFFFFF))
                    put("enabled", f.enabled)
                    if (withState) {
                        f.lastSuccess?.let { put("lastSuccess", it) }
                        f.lastAttempt?.let { put("lastAttempt", it) }
                        f.error?.let { put("error", it) }
                        f.etag?.let { put("etag", it) }
                        f.lastModified?.let { put("lastModified", it) }
                    }
                }
            )
        }
        return arr
    }

    /**
     * Reads a feed array tolerantly: entries without a url are skipped, a
     * missing or malformed "#RRGGBB" color falls back to the default, and
     * refresh state is read when present.
     */
    fun fromJson(array: JSONArray?): List<Feed> {
        if (array == null) return emptyList()
        val out = ArrayList<Feed>()
        for (i in 0 until array.length()) {
            // Entries that are not objects are skipped without error.
            val o = array.optJSONObject(i) ?: continue
            val url = o.optString("url", "").trim()
            if (url.isEmpty()) continue
            // A missing id becomes 0, and a missing enabled flag becomes true.
            out.add(
                Feed(
                    id = o.optLong("id", 0),
                    name = o.optString("name", "").trim(),
                    url = url,
                    color = parseColor(o.optString("color", "")) ?: DEFAULT_COLOR,
                    enabled = o.optBoolean("enabled", true),
                    lastSuccess = o.optLongOrNull("lastSuccess"),
                    lastAttempt = o.optLongOrNull("lastAttempt"),
                    error = o.optStringOrNull("error"),
                    etag = o.optStringOrNull("etag"),
                    lastModified = o.optStringOrNull("lastModified"),
                )
            )
        }
        return out
    }

    private fun JSONObject.optLongOrNull(key: String): Long? =
        if (has(key) && !isNull(key)) optLong(key) else null

    private fun JSONObject.optStringOrNull(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).ifEmpty { null } else null

    private fun parseColor(s: String): Int? {
        val t = s.trim().removePrefix("#")
        // Validating six hex digits first means toLong(16) below cannot throw.
        if (t.length != 6 || !t.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
        // For "8e24aa", 0xFF000000 or 0x8E24AA gives 0xFF8E24AA, which toInt turns into a negative
        // Int with full alpha.
        return (0xFF000000 or t.toLong(16)).toInt()
    }
}
