package ru.dravitix.app.ui

import ru.dravitix.app.net.Author
import ru.dravitix.app.net.MyTrack

class SetGenreAction(
    private val g: String,
    private val m: MyTrack?,
    private val id: Int,
    private val sub: String,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // The genre is only sent when it differs from the track's current one
        if (g != m?.t?.genre) Author.setGenre(id, g)
        // The subgenre is always sent after the genre, even when the genre call was skipped.
        Author.setSubgenre(id, sub)
    }
}
