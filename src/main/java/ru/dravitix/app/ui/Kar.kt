/*
 * Pairs a list of text lines with an optional list of timings.
 */
package ru.dravitix.app.ui

data class Kar(val lines: List<String>, val times: List<Double>?)
