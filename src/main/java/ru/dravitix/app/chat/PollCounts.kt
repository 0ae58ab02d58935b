/*
 * Holds three integer counts (open, closed and unvoted), each defaulting to zero.
 */
package ru.dravitix.app.chat

data class PollCounts(val open: Int = 0, val closed: Int = 0, val unvoted: Int = 0)
