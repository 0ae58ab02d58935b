package ru.dravitix.app.ui

import ru.dravitix.app.net.Track

internal class IndexedItemType(private val items: List<Track>) : (Int) -> Any? {
    // The items carry no content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws instead of returning null.
        items[index]
        return null
    }
}
