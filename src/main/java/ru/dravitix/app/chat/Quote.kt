/*
 * Immutable value holding an id, an author name and body text.
 */
package ru.dravitix.app.chat

data class Quote(val id: Int, val author: String, val body: String)
