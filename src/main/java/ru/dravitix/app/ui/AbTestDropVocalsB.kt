/*
 * Suspending shortcut that calls Author.dropVocals for id, always with the fixed argument "b".
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Author

suspend fun dropVocalsB(id: Int) = Author.dropVocals(id, "b")
