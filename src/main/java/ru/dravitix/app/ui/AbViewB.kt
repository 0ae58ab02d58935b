/*
 * Suspending shortcut that calls Author.abView for id, always with the fixed argument "b".
 */
package ru.dravitix.app.ui

import ru.dravitix.app.net.Author

suspend fun abViewB(id: Int) = Author.abView(id, "b")
