/*
 * Shares one mutable integer state, starting at zero, through a singleton object.
 */
package ru.dravitix.app.ui

import kotlinx.coroutines.flow.MutableStateFlow

object Hangout {
    val part = MutableStateFlow(0)
}
