/*
 * Key function that returns null for every item it is given.
 */
package ru.dravitix.app.ui

private val NullItemKey: (Any?) -> Nothing? = { null }
