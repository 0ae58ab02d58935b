/*
 * Holds one warning: a short badge and its full explanation.
 */
package ru.dravitix.app.ui

data class MasterIssue(val badge: String, val text: String)
