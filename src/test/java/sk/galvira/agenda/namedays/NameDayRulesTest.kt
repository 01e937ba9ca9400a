/*
 * Tests name-day lists and their formatting: how Feb 29 is handled in a given year, and how
 * NameDayFormatter merges several countries' lists into labelled entries per date. It also tests
 * NameDayList.parse on sparse or malformed JSON, and checks that every bundled asset parses and
 * covers every key in ALL_KEYS. Days are keyed as "MM-dd" strings.
 */
package sk.galvira.agenda.namedays

import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.galvira.agenda.settings.NameDayCountry

// org.json is only present under Robolectric in this build.
@RunWith(RobolectricTestRunner::class)
class NameDayRulesTest {
    /**
     * Builds a list from "MM-dd" keys and name lists; only the days map matters to these tests.
     */
    private fun list(vararg days: Pair<String, List<String>>) = NameDayList("x", "1", "", "", mapOf(*days))

    @Test
    fun namesForFoldsFeb29IntoFeb28OnlyInNonLeapYears() {
        val l = list("02-28" to listOf("Zlatica"), "02-29" to listOf("Radomír"))
        // In a non-leap year Feb 28 also shows Feb 29's names, after its own.
        assertEquals(listOf("Zlatica", "Radomír"), l.namesFor(LocalDate.of(2023, 2, 28)))
        // In a leap year each day keeps only its own names.
        assertEquals(listOf("Zlatica"), l.namesFor(LocalDate.of(2024, 2, 28)))
        assertEquals(listOf("Radomír"), l.namesFor(LocalDate.of(2024, 2, 29)))
    }

    @Test
    fun formatterOrdersByEnumPrefixesCodesOnlyForTwoCountriesAndOmitsEmptyDates() {
        val d1 = LocalDate.of(2024, 5, 1)
        val d2 = LocalDate.of(2024, 5, 2)
        val d3 = LocalDate.of(2024, 5, 3)
        val lists = mapOf(
            NameDayCountry.CZ to list("05-01" to listOf("Svátek"), "05-02" to listOf("Zikmund")),
            NameDayCountry.SK to list("05-01" to emptyList(), "05-02" to listOf("Žigmund", "Zigmund")),
        )
        // The set lists CZ first, yet SK entries come first on May 2, so the output follows enum
        // order rather than the order of the set.
        val both = NameDayFormatter.format(lists, linkedSetOf(NameDayCountry.CZ, NameDayCountry.SK), listOf(d1, d2, d3))
        // May 3 has no names in either list and is absent from the map. On May 1 only CZ appears,
        // because SK's list for that day is empty. Several names are joined with ", ".
        assertEquals(mapOf(
            d1 to listOf(NameDayEntry("CZ", "Svátek")),
            d2 to listOf(NameDayEntry("SK", "Žigmund, Zigmund"), NameDayEntry("CZ", "Zikmund")),
        ), both)
        val skOnly = NameDayFormatter.format(lists, setOf(NameDayCountry.SK), listOf(d1, d2))
        // With one country selected, the entries carry a null code instead of a country prefix.
        assertEquals(mapOf(d2 to listOf(NameDayEntry(null, "Žigmund, Zigmund"))), skOnly)
    }

    @Test
    fun parseRejectsSparseOrMalformedAndBundledListsHaveAllDays() {
        // Builds JSON whose days map holds the first n keys of ALL_KEYS, one name each.
        fun json(n: Int) = NameDayList("sk", "1", "", "", NameDayList.ALL_KEYS.take(n).associateWith { listOf("A") }).toJson()
        // 299 days is too sparse and gives null, while 300 days is accepted.
        assertNull(NameDayList.parse(json(299)))
        assertNotNull(NameDayList.parse(json(300)))
        // Truncated JSON and a top-level array both give null rather than throwing.
        assertNull(NameDayList.parse("{\"days\": {"))
        assertNull(NameDayList.parse("[]"))

        for (code in NameDayCountry.entries.map { it.code }) {
            // Read straight from the module's source assets, relative to the working directory of
            // the test run.
            val parsed = NameDayList.parse(File("src/main/assets/namedays/$code.json").readText())
            assertNotNull(code, parsed)
            // Each bundled file has exactly the ALL_KEYS days, no fewer and no extra.
            assertEquals(code, NameDayList.ALL_KEYS.toSet(), parsed!!.days.keys)
        }
    }
}
