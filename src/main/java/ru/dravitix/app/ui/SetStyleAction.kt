/*
 * Suspend action that sends style v for id through Author.setStyle.
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Author

class SetStyleAction(
    private val id: Int,
    private val v: String,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        Author.setStyle(id, v)
    }
}
