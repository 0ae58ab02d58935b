package ru.dravitix.app.chat

import kotlin.comparisons.compareValues

/** Orders messages by ascending id. */
internal class MsgIdComparator : Comparator<Msg> {
    /**
     * Equal ids compare as 0; there is no secondary key to break ties.
     */
    override fun compare(a: Msg, b: Msg) = compareValues(a.id, b.id)
}
