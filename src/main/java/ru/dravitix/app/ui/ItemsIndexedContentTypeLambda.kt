package ru.dravitix.app.ui

import ru.dravitix.app.net.Track

class ItemsIndexedContentTypeLambda(
    private val items: List<Track>,
) : (Int) -> Any? {
    // Touches the item at the index but gives no content type.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here.
        items[index]
        // Null leaves every item with the same default content type.
        return null
    }
}
