/*
 * Suspending shortcut that calls Author.abView for id, always with the fixed argument "a".
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Author

suspend fun abViewA(id: Int) = Author.abView(id, "a")
