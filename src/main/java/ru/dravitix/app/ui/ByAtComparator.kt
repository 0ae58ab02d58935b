/*
 * Sorts JSON objects ascending by their numeric "at"; a missing value reads as NaN and sorts last.
 */
package ru.dravitix.app.ui

import kotlin.comparisons.compareValues
import org.json.JSONObject

// Порядок по числовому полю «at»
internal class ByAtComparator<T> : Comparator<JSONObject> {
    override fun compare(p1: JSONObject, p2: JSONObject): Int = compareValues(p1.optDouble("at"), p2.optDouble("at"))
}
