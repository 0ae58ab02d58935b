package ru.dravitix.app.ui

// Maps a lazy list index to the content type of the item at that index.
class PollsDialogItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The selector receives the item itself; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
