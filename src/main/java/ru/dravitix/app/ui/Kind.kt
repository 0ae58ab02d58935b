/*
 * Bundles eight string fields for one kind, which callers read by property name.
 */
package ru.dravitix.app.ui

internal data class Kind(
    val k: String, val name: String,
    val occ: String, val occPh: String,
    val whoL: String, val whoPh: String,
    val aboutL: String, val aboutPh: String,
)
