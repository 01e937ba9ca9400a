/*
 * Immutable record of one component's name, license and link, plus resource IDs for a note string
 * and an optional raw license file.
 */
package sk.galvira.agenda.ui

import androidx.annotation.RawRes
import androidx.annotation.StringRes

/**
 * Both version and licenseRes may be null, and licenseRes is null when no value is passed.
 */
internal data class Component(
    val name: String,
    val version: String?,
    val license: String,
    val url: String,
    @StringRes val note: Int,
    @RawRes val licenseRes: Int? = null
)
