/*
 * Holds one chat video entry with an optional thumbnail and a tall flag.
 */
package ru.dravitix.app.ui

internal data class ChatVid(val name: String, val src: String, val url: String,
                            val thumb: String? = null, val tall: Boolean = false)
