/*
 * One upcoming radio entry: track identity, author details, flags and an optional battle number.
 */
package ru.dravitix.app.net

data class RadioNext(val id: Int, val title: String, val author: String, val handle: String, val air: Boolean, val battle: Int?, val explicit: Boolean)
