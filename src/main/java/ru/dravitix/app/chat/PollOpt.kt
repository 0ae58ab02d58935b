/*
 * One entry of a poll's options list: its text and count n.
 */
package ru.dravitix.app.chat

data class PollOpt(val text: String, val n: Int)
