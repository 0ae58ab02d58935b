/*
 * Holds the track attached to a chat message; cover may be null.
 */
package ru.dravitix.app.chat

data class MsgTrack(val id: Int, val title: String, val author: String, val cover: String?)
